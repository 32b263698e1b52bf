import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The full-screen canvas and its loop thread. It also serves the texts, fonts, save record, sounds
 * and keys that GameScreen and the stages use through its static members.
 */
public final class GameEngine extends Canvas implements Runnable {
    static int screenWidth;
    static int screenHeight;
    static Random random = new Random();
    // 1 menu, 24 match, 25 recall, 42 result confirmed, 14 graph.
    static int state = 0;
    // 28 while the opening wipe of a stage runs, 0 otherwise.
    static int effectState = 0;
    // Names of the languages that have a text file, indexed by GameScreen's selectedIndex.
    static String[] languages = {"English"};
    static int fontHeight = 0;
    static int currentFont = -1;

    // Menu entries, indexed by game number: recall is game 0, match is game 1.
    private static final int[] STAGE_TEXTS = {35, 34};
    private static final int TITLE_TEXT = 0;
    private static final String STORE_NAME = "GameData";

    private static Font[] fonts;
    private static String[] texts;
    private static Player[] players;
    // Key bits pressed since the game thread last looked; digit n is 1 << n.
    private static int pendingKeys = 0;

    private GameScreen screen;
    MatchStage matchStage;
    ItemStage itemStage;
    private int menuIndex = 0;
    Thread thread;
    private volatile boolean running = true;

    GameEngine() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        fonts = new Font[] {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)};
        currentFont = -1;
        effectState = 0;
        screen = new GameScreen();
        screen.load();
        texts = loadTexts("/" + languages[screen.getSelectedIndex()] + ".txt");
        // Calendar months are 0-based, as updateDate() expects.
        Calendar calendar = Calendar.getInstance();
        screen.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));
        screen.initBand();
        state = 1;
        thread = new Thread(this);
        thread.start();
    }

    final void stop() {
        running = false;
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            update(now - last);
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One pass of the game: the keys pressed since the last pass, then the current state.
     */
    final void update(long delta) {
        int keys;
        synchronized (GameEngine.class) {
            keys = pendingKeys;
            pendingKeys = 0;
        }
        for (int bit = 1; bit <= 524288; bit <<= 1) {
            if ((keys & bit) != 0) {
                handleKey(bit);
            }
        }
        switch (state) {
        case 24:
        case 25:
            if (state == 24) {
                matchStage.update(delta);
            } else {
                itemStage.update(delta);
            }
            screen.updateParticles();
            if (effectState == 28 && screen.updateWipe(1, delta)) {
                effectState = 0;
            }
            break;

        case 42:
            // Row 30 holds each curve's count; the plot starts with the newest point in view.
            for (int i = 0; i < screen.percentHistory.length; i++) {
                screen.percentHistory[i][0] = screen.getHistoryValue(i, 0);
                screen.percentHistory[i][1] = screen.getHistoryValue(i, 1);
            }
            for (int i = 0; i < screen.barPoints[2].length; i++) {
                screen.barPoints[2][i] = -1;
                screen.barPoints[3][i] = -1;
            }
            screen.setScrollOffset(Math.max(graphCount() - 6, 0));
            state = 14;
            break;

        case 14:
            screen.clock += delta;
            break;
        }
    }

    private void handleKey(int key) {
        int digit = -1;
        for (int n = 1; n <= 9; n++) {
            if (key == 1 << n) {
                digit = n;
            }
        }
        switch (state) {
        case 1:
            if (key == 4 || key == 131072) {
                menuIndex = (menuIndex + STAGE_TEXTS.length - 1) % STAGE_TEXTS.length;
            } else if (key == 256 || key == 262144) {
                menuIndex = (menuIndex + 1) % STAGE_TEXTS.length;
            } else if (key == 32 || key == 4096 || key == 16384) {
                startStage(menuIndex);
            } else if (key == 32768) {
                GameManager.instance.destroyApp(true);
                GameManager.instance.notifyDestroyed();
            }
            break;

        case 24:
            if (matchStage.state == 7) {
                screen.handleKey(key, matchStage.score, 0, matchStage.level);
            } else if (key == 32768) {
                MatchStage.releaseSounds();
                state = 1;
            } else if (matchStage.state == 5 && digit > 0) {
                // Tiles are row-major, like the keypad.
                matchStage.target = digit - 1;
                matchStage.pressed = true;
            }
            break;

        case 25:
            if (itemStage.phase == 5) {
                screen.handleKey(key, itemStage.score, 0, itemStage.level);
            } else if (key == 32768) {
                ItemStage.releaseSounds();
                state = 1;
            } else if (itemStage.phase == 4 && itemStage.selected == -1 && digit > 0) {
                itemStage.selected = digit;
            }
            break;

        case 14:
            if ((key == 16 || key == 65536) && screen.getScrollOffset() > 0) {
                screen.setScrollOffset(screen.getScrollOffset() - 1);
            } else if ((key == 64 || key == 524288) && screen.getScrollOffset() < graphCount() - 6) {
                screen.setScrollOffset(screen.getScrollOffset() + 1);
            } else if (key == 32 || key == 4096 || key == 16384) {
                state = 1;
            }
            break;
        }
    }

    /**
     * Starts game 0 (recall) or 1 (match) at the level its unlock flag gives, behind the opening
     * wipe.
     */
    private void startStage(int game) {
        GameManager.instance.currentGame = game;
        GameManager.instance.currentChallenge = game;
        int level = 0;
        if (screen.unlockFlags[0][game][1]) {
            level = 1;
        }
        if (game == 0) {
            itemStage = new ItemStage(screen, level);
            state = 25;
        } else {
            matchStage = new MatchStage(screen, level);
            state = 24;
        }
        // A stage left early may have left the popup part way.
        screen.resetPopup();
        screen.startWipe();
        effectState = 28;
    }

    private int graphCount() {
        return Math.max(screen.percentHistory[30][0], screen.percentHistory[30][1]);
    }

    protected final void paint(Graphics g) {
        GameScreen.resetClip(g);
        switch (state) {
        case 1:
            screen.drawMenuBackground(g);
            screen.drawHeader(g, "", TITLE_TEXT, false);
            setFont(0);
            for (int i = 0; i < STAGE_TEXTS.length; i++) {
                int y = (screenHeight >> 1) + (2 * i - 1) * fontHeight;
                drawText(g, STAGE_TEXTS[i], screenWidth >> 1, y, 3);
                if (i == menuIndex) {
                    screen.drawArrowButton(g, 3, screenWidth >> 2, y);
                }
            }
            screen.drawSoftkeys(g, true, true, 1, 4, true);
            break;

        case 24:
        case 25:
            if (state == 24) {
                matchStage.paintStage(g);
            } else {
                itemStage.paintStage(g);
            }
            screen.drawParticles(g);
            if (effectState == 28) {
                screen.drawWipe(g);
            }
            break;

        case 14:
            screen.drawMenuBackground(g);
            screen.drawHeader(g, "", STAGE_TEXTS[GameManager.instance.currentGame], false);
            screen.drawGraphGrid(g, GameManager.instance.currentGame, false);
            screen.drawGraphCurves(g);
            screen.drawSoftkeys(g, true, false, 1, -1, true);
            break;
        }
    }

    protected final void keyPressed(int keyCode) {
        int bit = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bit = 1 << (keyCode - KEY_NUM0);
        } else if (keyCode == -6) {
            bit = 16384;
        } else if (keyCode == -7) {
            bit = 32768;
        } else {
            switch (getGameAction(keyCode)) {
            case FIRE:
                bit = 4096;
                break;
            case LEFT:
                bit = 65536;
                break;
            case UP:
                bit = 131072;
                break;
            case DOWN:
                bit = 262144;
                break;
            case RIGHT:
                bit = 524288;
                break;
            }
        }
        if (bit != 0) {
            synchronized (GameEngine.class) {
                pendingKeys |= bit;
            }
        }
    }

    /**
     * Drops the pending keys in mask; the key GameScreen passes is not kept.
     */
    static void resetKey(int mask, int key) {
        synchronized (GameEngine.class) {
            pendingKeys &= ~mask;
        }
    }

    // Texts: line n of the language's file is text id n.
    private static String[] loadTexts(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = GameEngine.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            for (int end = all.indexOf('\n', start); end != -1; end = all.indexOf('\n', start)) {
                lines.addElement(all.substring(start, end));
                start = end + 1;
            }
            lines.addElement(all.substring(start));
        } catch (IOException e) {
            // Without the file every text is empty.
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static void setFont(int font) {
        currentFont = font;
        fontHeight = fonts[font].getHeight();
    }

    /**
     * MIDP allows no VCENTER for text, so a VCENTER anchor becomes TOP half a line higher.
     */
    static void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= fontHeight / 2;
        }
        g.setFont(fonts[currentFont]);
        g.setColor(0);
        g.drawString(s, x, y, anchor);
    }

    static void drawText(Graphics g, int textId, int x, int y, int anchor) {
        drawString(g, texts[textId], x, y, anchor);
    }

    /**
     * Draws the text wrapped to width w from line scroll on, as many lines as fit in h, clipped to
     * the box. Anchor 20 puts the box's top left at x, y; anchor 3 centres the block on x, y.
     */
    static void drawWrappedText(Graphics g, int textId, int x, int y, int w, int h, int scroll,
            int anchor) {
        Vector lines = wrap(texts[textId], w);
        int shown = Math.min(lines.size() - scroll, h / fontHeight);
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left = x - w / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= shown * fontHeight / 2;
        }
        g.clipRect(left, y, w, h);
        for (int i = 0; i < shown; i++) {
            drawString(g, (String) lines.elementAt(scroll + i), x, y + i * fontHeight,
                anchor & ~Graphics.VCENTER | Graphics.TOP);
        }
    }

    // The number of lines the text takes when wrapped to width w.
    static int getTextHeight(int textId, int w) {
        return wrap(texts[textId], w).size();
    }

    // Greedy word wrap in the current font; a word wider than the box stays on a line of its own.
    private static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            if (line.length() == 0) {
                line = word;
            } else if (fonts[currentFont].stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        return lines;
    }

    // Record index is kept as record id index + 1 of the game's one store.
    static void saveRecord(int index, ByteArrayOutputStream bytes) throws RecordStoreException {
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            if (store.getNumRecords() < index + 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(index + 1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    static ByteArrayInputStream loadRecord(int index) throws RecordStoreException {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            if (store.getNumRecords() < index + 1) {
                return null;
            }
            return new ByteArrayInputStream(store.getRecord(index + 1));
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Makes the players of sounds 32769..32773 once. One that cannot be made stays silent.
     */
    static void loadSounds() {
        if (players != null) {
            return;
        }
        players = new Player[5];
        for (int i = 0; i < players.length; i++) {
            try {
                players[i] = Manager.createPlayer(
                    GameEngine.class.getResourceAsStream("/" + (32769 + i) + ".wav"), "audio/x-wav");
                players[i].realize();
            } catch (Exception e) {
                // A MediaException, an IOException, or, on a host with no audio line, an
                // IllegalArgumentException from the player.
                players[i] = null;
            }
        }
    }

    // loops is how many times to play, -1 for ever.
    static void playSound(int id, int loops) {
        Player player = players[id - 32769];
        if (player == null || !GameScreen.instance.isSoundOn()) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0L);
            player.setLoopCount(loops);
            player.start();
        } catch (MediaException e) {
            // No audio device: the game goes on silent.
        }
    }

    static void playOnce(int id) {
        playSound(id, 1);
    }

    static void stopSound(int id) {
        Player player = players[id - 32769];
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {
            // Stopping a player that cannot play changes nothing.
        }
    }
}
