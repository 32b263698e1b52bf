/*
 * Runs a memory round game: a set of random glyphs appears on tiles, vanishes, then one returns
 * blinking and the player answers how many tiles held that glyph, for 25 points a round over four
 * rounds. update advances the shared phase by accumulated time and answers, setupStage builds the
 * items matrix for each round, and paintStage draws whatever the phase and visibility flags allow.
 * update must have run setupStage before paintStage reaches phases 2 to 4, which index items. At
 * the end the score goes to the screen history and the result screen takes over.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemStage {
    GameScreen screen;
    int phase = 0;
    // Items on screen (10..15).
    int itemCount = 0;
    private int kind = 0;
    private int variant = 0;
    private int spriteId = 0;

    /**
     * Set on a wrong answer; while true, each paint in phases 2 and 4 spawns one random particle
     * inside the screen's band.
     */
    boolean shaking;
    // Item blinking during phase 4.
    int blinkIndex = 0;

    int step = 0;

    /**
     * Holds the player's answer count; update treats any value other than -1 as an answer and
     * compares it with the true count.
     */
    int selected = -1;
    // Minimum spacing between two identical items.
    int margin;

    /**
     * Rows per item: 0 = x centre, 1 = y centre, 2 = glyph 0..15, 3 = hidden flag (0 drawn, 1 not
     * drawn).
     */
    int[][] items;
    int level = 0;
    // Current recall round.
    int round = 0;
    int index = 0;

    long elapsed = 0L;
    // Per level: [itemCount, kind, variant].
    // kind: 0 = any of the 16 glyphs, 1 = glyphs 0..9, 2 = glyphs 10..15.
    // variant: sprite set id.
    int[][] configs = {
        {10, 0, 0}, {10, 1, 0}, {15, 2, 0}, {15, 0, 0},
        {10, 0, 4}, {10, 1, 2}, {15, 2, 2}, {15, 0, 1}
    };

    /**
     * Per glyph 0..15: [x, y, width, height] of its cell in the sprite sheet, used as the
     * drawRegion source.
     */
    int[][] spriteRects = {
        {0, 0, 5, 9}, {5, 0, 3, 9}, {8, 0, 6, 9}, {14, 0, 5, 9},
        {19, 0, 7, 9}, {26, 0, 5, 9}, {32, 0, 5, 9}, {37, 0, 6, 9},
        {43, 0, 7, 9}, {50, 0, 6, 9}, {56, 0, 9, 11}, {65, 0, 12, 9},
        {77, 0, 11, 9}, {88, 0, 9, 11}, {97, 0, 9, 9}, {107, 0, 16, 9}
    };

    boolean done = false;
    boolean revealAll = false;
    boolean finished = false;
    int score = 0;

    public ItemStage(GameScreen screen, int level) {
        this.screen = screen;
        phase = 0;
        this.level = level;
        // The widest glyph cell is 16 px, so identical glyphs end at least 16 px apart.
        margin = 8;
        GameEngine.loadSounds();
    }

    /**
     * Four rounds: learn the items (phase 2), an empty board (3), then key how many items had the
     * glyph that blinks alone (4). After round four the result screen shows (5).
     */
    public final void update(long delta) {
        elapsed += delta;
        switch(phase) {
        case 0:
        case 1:
            // Rounds after the first wait for their popup to be gone.
            if(round > 0 && !screen.updatePopup(delta)) {
                return;
            }
            // configs holds four rounds for each level.
            setupStage(level * 4 + round);
            // setupStage leaves every item hidden, so all are unhidden here for the learning
            // phase.
            for(int j = 0; j < itemCount; j++) {
                items[3][j] = 0;
            }
            selected = -1;
            revealAll = false;
            shaking = false;
            phase = 2;
            return;

        case 2:
            if(elapsed > 3000L) {
                for(int j = 0; j < itemCount; j++) {
                    items[3][j] = 1;
                }
                elapsed = 0L;
                phase = 3;
            }
            return;

        case 3:
            if(elapsed > 1000L) {
                // Masking the sign bit keeps the remainder in 0..itemCount-1.
                blinkIndex = (GameEngine.random.nextInt() & 0x7fffffff) % itemCount;
                // Only this item is unhidden, so paintStage blinks it alone during phase 4.
                items[3][blinkIndex] = 0;
                elapsed = 0L;
                phase = 4;
            }
            return;

        case 4:
            if(finished) {
                // The round ends only once updateWipe reports true; until then phase stays 4 with
                // finished set.
                if(screen.updateWipe(0, delta)) {
                    round++;
                    if(round < 4) {
                        // Phase 1 lets the next update wait for the popup and then build the next
                        // round.
                        phase = 1;
                    } else {
                        // Four rounds of 25 keep the score within 100, so it fits in a byte.
                        screen.addHistory(0, (byte)score, level);
                        releaseSounds();
                        GameScreen.resetSoftKey();
                        phase = 5;
                    }
                }
            } else if(revealAll) {
                if(elapsed > 1500L) {
                    finished = true;
                    screen.startWipe();
                }
            } else if(selected != -1) {
                // The count includes the blinked item itself; if its glyph 3 sits on items 2, 5
                // and 7, count is 3 and an answer of 3 scores.
                int count = 0;
                for(int j = 0; j < itemCount; j++) {
                    if(items[2][j] == items[2][blinkIndex]) {
                        count++;
                    }
                    // Unhiding every item here lets the whole board show for the 1.5 s before the
                    // wipe starts.
                    items[3][j] = 0;
                }
                if(selected == count) {
                    score += 25;
                    GameEngine.playOnce(32769);
                } else {
                    GameEngine.playOnce(32770);
                    shaking = true;
                }
                revealAll = true;
                elapsed = 0L;
            }
            return;
        }
    }

    public final void paintStage(Graphics g) {
        switch(phase) {
        case 1:
            GameScreen.resetClip(g);
            // The line at screenHeight - 14 marks the ground that setupStage keeps items above.
            g.setColor(0xe82c1);
            g.drawLine(0, GameEngine.screenHeight - 14, GameEngine.screenWidth, GameEngine.screenHeight - 14);
            screen.drawBackground(g);
            if(round > 0) {
                screen.drawScorePopup(g, round + 1);
            }
            GameScreen.resetClip(g);
            screen.drawSoftkeys(g, false, true, -1, 4, true);
            screen.drawHeader(g, (round + 1) + "/4", 56, false);
            return;

        case 5:
            screen.drawResultScreen(g, score);
            return;

        case 2:
        case 4:
            GameScreen.resetClip(g);
            g.setColor(0xe82c1);
            g.drawLine(0, GameEngine.screenHeight - 14, GameEngine.screenWidth, GameEngine.screenHeight - 14);
            screen.drawBackground(g);
            for(int j = 0; j < itemCount; j++)
                if(items[3][j] == 0 && (phase == 2 || revealAll || phase == 4 && (elapsed % 1000L > 500L && j == blinkIndex || j != blinkIndex) || (finished))) {
                    // Anchor 3 centres both the tile and its glyph on the item's x and y.
                    g.drawImage(screen.getImage(GameScreen.numeroCaseIndex), items[0][j], items[1][j], 3);
                    GameScreen.drawRegion(g, screen.getImage(spriteId), spriteRects[items[2][j]][0], spriteRects[items[2][j]][1], spriteRects[items[2][j]][2], spriteRects[items[2][j]][3], 0, items[0][j], items[1][j], 3);
                }

            if(shaking) {
                // x falls in 0..screenWidth, y between the two band bounds inclusive, and the
                // particle type in 0..3.
                screen.spawnParticle((GameEngine.random.nextInt() & 0x7fffffff) % (GameEngine.screenWidth + 1), screen.getBandBound(0) + (GameEngine.random.nextInt() & 0x7fffffff) % (screen.getBandBound(1) - screen.getBandBound(0) + 1), (byte)((GameEngine.random.nextInt() & 0x7fffffff) % 4));
            }
            GameScreen.resetClip(g);
            screen.drawSoftkeys(g, false, true, -1, 4, true);
            screen.drawHeader(g, (round + 1) + "/4", 56, false);
            if(finished) {
                screen.drawWipe(g);
            }
            return;

        case 3:
            GameScreen.resetClip(g);
            g.setColor(0xe82c1);
            g.drawLine(0, GameEngine.screenHeight - 14, GameEngine.screenWidth, GameEngine.screenHeight - 14);
            screen.drawBackground(g);
            for(int k = 0; k < itemCount; k++)
                if(items[3][k] == 0) {
                    g.drawImage(screen.getImage(GameScreen.numeroCaseIndex), items[0][k], items[1][k], 3);
                    GameScreen.drawRegion(g, screen.getImage(spriteId), spriteRects[items[2][k]][0], spriteRects[items[2][k]][1], spriteRects[items[2][k]][2], spriteRects[items[2][k]][3], 0, items[0][k], items[1][k], 3);
                }

            GameScreen.resetClip(g);
            screen.drawSoftkeys(g, false, true, -1, 4, true);
            screen.drawHeader(g, (round + 1) + "/4", 56, false);
            if(finished) {
                screen.drawWipe(g);
            }
            return;
        }
    }

    final void setupStage(int row) {
        int x = 0;
        int y = 0;
        itemCount = configs[row][0];
        kind = configs[row][1];
        variant = configs[row][2];
        if(items != null) {
            items = null;
        }
        // A fresh matrix each round, sized to this round's item count.
        items = new int[4][itemCount];
        for(int item = 0; item < itemCount; item++) {
            switch(kind) {
            case 0:
                // kind 0 draws from all 16 glyphs, kind 1 from 0..9, kind 2 from 10..15.
                items[2][item] = (GameEngine.random.nextInt() & 0x7fffffff) % 16;
                break;

            case 1:
                items[2][item] = (GameEngine.random.nextInt() & 0x7fffffff) % 10;
                break;

            case 2:
                items[2][item] = (GameEngine.random.nextInt() & 0x7fffffff) % 6 + 10;
                break;
            }
            // The variant picks which sprite sheet supplies the glyph cells; every item of a round
            // uses the same sheet.
            switch(variant) {
            case 0:
                spriteId = GameScreen.typoIndex;
                break;

            case 1:
                spriteId = GameScreen.typo0Index;
                break;

            case 2:
                spriteId = GameScreen.typo2Index;
                break;

            case 4:
                spriteId = GameScreen.typo4Index;
                break;
            }
            // Retry random positions until no identical item lies within margin.
            boolean placed = false;
            while(!placed) {
                placed = true;
                // x runs from 5 + w/2 to screenWidth - 5 - w/2, w being the item's tile; with width
                // 176 and w 16 that is 13..163. The screen must be wider than w + 10.
                x = 5 + (GameEngine.random.nextInt() & 0x7fffffff) % (GameEngine.screenWidth - screen.getImageWidth(GameScreen.numeroCaseIndex) - 5 - 5 + 1) + (screen.getImageWidth(GameScreen.numeroCaseIndex) >> 1);
                // y runs from 18 + w/2 to screenHeight - 19 - w/2, which keeps items above the ground
                // line drawn at screenHeight - 14.
                y = 5 + (GameEngine.random.nextInt() & 0x7fffffff) % (GameEngine.screenHeight - 13 - 14 - screen.getImageWidth(GameScreen.numeroCaseIndex) - 5 - 5 + 1) + 13 + (screen.getImageWidth(GameScreen.numeroCaseIndex) >> 1);
                for(int other = 0; other < item; other++) {
                    // A candidate is rejected when an earlier item with the same glyph lies less
                    // than 2 * margin (16 px) away on both axes; with another at (50, 60), a
                    // candidate at (62, 70) is 12 and 10 px off and is redrawn. Different glyphs
                    // may overlap.
                    if(items[2][item] == items[2][other] && x + margin > items[0][other] - margin && x - margin < items[0][other] + margin && y + margin > items[1][other] - margin && y - margin < items[1][other] + margin) {
                        placed = false;
                        break;
                    }
                }
            }
            items[0][item] = x;
            items[1][item] = y;
            // Items start hidden; update unhides them right after setup.
            items[3][item] = 1;
        }
        // Clearing the timer and finished makes each round start its phase 2 countdown from zero
        // without a pending wipe.
        blinkIndex = 0;
        step = 0;
        elapsed = 0L;
        finished = false;
    }

    /**
     * Stops the three sound ids this stage uses for feedback; update calls it before the result
     * screen.
     */
    static void releaseSounds() {
        GameEngine.stopSound(32769);
        GameEngine.stopSound(32770);
        GameEngine.stopSound(32771);
    }
}
