/*
 * Draws the game's shared screen furniture and keeps the player's saved progress. The furniture
 * covers framed boxes, soft-key icons, the header strip, tooltip bars, a score graph, a column
 * wipe and corner sparkles. Images load lazily by index into imagePaths and stay cached until
 * unloadImage drops them; each piece is cut from a sprite sheet using {x, y, width, height} rows
 * of the rect tables. Score and history arrays keep their entry count in their last slot, and save
 * and load move them, with settings, dates and unlock flags, as one byte record in a fixed order.
 * Many methods use the scratch array and bar fields as working storage, and timed effects advance
 * only when the caller runs updateWipe, updatePopup or updateParticles before drawing each frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores itself in the static instance field, so the last GameScreen built is the
 * one other code reaches. The sprite indices are static so callers can pass them to getImage
 * without holding that instance.
 */
public final class GameScreen {


    /**
     * Each ...Index field is a position in imagePaths. For example, logoEnIndex 3 selects
     * "/logo_en.png" and typoBlueIndex 29 selects "/typo_blue.png", counting from the empty entry
     * at position 0.
     */
    public static int logoIp4uIndex = 1;


    public static int logoEnIndex = 3;
    public static int logoFrIndex = 4;
    public static int logoItIndex = 5;
    public static int logoDeIndex = 6;
    public static int logoEsIndex = 7;


    public static int buttonOffIndex = 8;


    public static int buttonOnIndex = 9;


    private static int softkeyIndex = 10;

    private static int arrowsIndex = 11;


    private static int cadreIndex = 12;


    private static int fondMenuIndex = 13;


    public static int fondIndex = 14;


    public static int bordureUpIndex = 16;
    private static int bordureDownIndex = 17;


    public static int compteurIndex = 18;

    public static int balleIndex = 19;

    public static int cadrePetitIndex = 20;
    public static int cadreMoyenIndex = 21;

    public static int cadreGrandIndex = 22;

    public static int numeroCaseIndex = 23;


    public static int typoIndex = 24;
    public static int typo0Index = 25;
    public static int typo2Index = 26;
    public static int typo4Index = 27;

    public static int typoBlueIndex = 29;

    private static int toolTipIndex = 45;


    public static int symbolesIndex = 46;

    public static int cadreHitIndex = 47;
    public static int cadreMissIndex = 48;

    public static int calendarIndex = 49;
    private static int pictoIndex = 68;


    public static int sauteursIndex = 85;


    public static int symbolMemoryIndex = 86;

    public static int caseIndex = 87;

    public static int flecheIndex = 88;

    public static int arrowMenuIndex = 96;

    public static int pictoCadenaIndex = 97;


    public static int cadreGraphIndex = 98;

    public static int puceIndex = 99;


    public static int case2Index = 102;


    public static int cibleIndex = 104;
    public static int caracsIndex = 105;

    private static int scintilleIndex = 106;
    public static int caseRougeIndex = 108;

    public static int dailySelectIndex = 109;
    /**
     * The order of this list fixes every index constant above. Inserting or removing a path shifts
     * all later positions, so the affected constants must be renumbered with it. Entries are
     * resource names handed to Image.createImage.
     */
    private String[] imagePaths = {"",

            "/logo_ip4u.png",
            "/logo.png",

            "/logo_en.png",
            "/logo_fr.png",
            "/logo_it.png",
            "/logo_de.png",
            "/logo_es.png",

            "/bouton_off.png",

            "/bouton_on.png",

            "/softkey.png",

            "/arrows.png",

            "/cadre.png",

            "/fond_menu.png",

            "/fond.png",
            "/coach.png",


            "/bordure_up.png",

            "/bordure_down.png",

            "/compteur.png",

            "/balle.png",

            "/cadre_petit.png",

            "/cadre_moyen.png",

            "/cadre_grand.png",

            "/numero_case.png",

            "/typo.png",
            "/typo0.png",
            "/typo2.png",
            "/typo4.png",
            "/typo_yellow.png",

            "/typo_blue.png",


            "/snowTremplin.png",
            "/snowDecor.png",
            "/snowDecor2.png",
            "/snowPiste.png",
            "/snowPlayer.png",
            "/snowPnj.png",
            "/compteur2.png",

            "/tremplin_arrow.png",

            "/blueFlag.png",

            "/redFlag.png",

            "/flagJaune.png",

            "/miniflag.png",

            "/curseur.png",
            "/coude.png",

            "/wrong.png",

            "/toolTip.png",


            "/symboles.png",

            "/cadre_hit.png",
            "/cadre_miss.png",

            "/calendar.png",

            "/danceFloor.png",
            "/danceValid.png",
            "/danceExplose.png",
            "/danceStar.png",
            "/danceTouches.png",
            "/danceTouches2.png",
            "/dancePublique.png",
            "/danceCorps.png",
            "/objets.png",


            "/basket-decor.png",
            "/basket-jauge.png",
            "/basket-joueur.png",
            "/basket-panneau.png",
            "/basketball.png",
            "/basket-filet.png",
            "/basket-balls.png",
            "/basket-cadran.png",
            "/basket-fleche.png",

            "/picto.png",

            "/cadre_selection.png",


            "/tennis-decor.png",
            "/tennis-ball.png",
            "/tennis-jauge.png",
            "/tennis-jauge2.png",
            "/tennis-Rond.png",
            "/tennis-Rond2.png",

            "/danceStar2.png",

            "/diff-boule.png",
            "/diff-cheveux.png",
            "/diff-coach.png",
            "/diff-objetsgris.png",
            "/diff-pomme.png",
            "/diff-tatouage.png",
            "/diff-bodyparts.png",

            "/gravity-barre.png",

            "/sauteurs.png",
            "/symbolememory.png",
            "/case.png",
            "/fleche.png",
            "/tab.png",
            "/bigframe.png",
            "/mediumframe.png",
            "/formes.png",
            "/bigwhitebox.png",
            "/lettreNoir.png",
            "/lettreBlanc.png",


            "/arrow_menu.png",
            "/pictoCadena.png",

            "/cadre_graph.png",
            "/puce.png",

            "/carrezarb.png",
            "/cacheur2.png",
            "/case2.png",
            "/select2.png",

            "/cible.png",
            "/caracs.png",
            "/scintille.png",
            "/chrono.png",
            "/caserouge.png",

            "/dailySelect.png",

            "/smiley.png", "/postit.png",

            "/memoryFleche.png",
    };
    /**
     * Parallel cache to imagePaths: a null slot means not loaded yet, or released by unloadImage.
     */
    private Image[] images = new Image[imagePaths.length];
    public static GameScreen instance;
    /**
     * Current width in pixels of each of the six wipe columns. updateWipe writes it and drawWipe
     * paints it.
     */
    private int[] wipeWidths;
    private long wipeTime = 0;
    private long[] wipeElapsed;
    private int columnWidth = 0;
    private int wipeHeight = 0;
    /**
     * Starts true, so a wipe runs from construction until updateWipe reports it finished.
     * startWipe arms it again.
     */
    private boolean wiping = true;
    /**
     * Rows are {x, y, width, height} regions of cadre.png. Row 0 is the 14x11 body tile, row 1 the
     * 5x11 side, row 2 the 14x4 edge, row 3 the 5x4 lower corner and row 5 the 5x3 upper corner.
     * drawBox and drawSmallBox build frames from these, and getBoxHeight uses rows 0 and 5.
     */
    public int[][] boxRects = {

            {0, 0, 14, 11},

            {15, 0, 5, 11}, //1

            {0, 12, 14, 4}, //2

            {15, 12, 5, 4}, //3

            {0, 17, 1, 1}, //4

            {15, 17, 5, 3} //5
    };

    /**
     * Regions of softkey.png: row 0 is the 15x10 frame drawn behind an icon, and rows 1 to 4 are
     * the icons that drawSoftkeys selects with leftIcon and rightIcon.
     */
    private int[][] softkeyRects = {

            {0, 0, 15, 10},

            {15, 0, 9, 7},

            {24, 0, 7, 7},

            {15, 7, 11, 7},

            {26, 7, 6, 6}
    };

    /**
     * Regions of arrows.png: row 0 is the 13x10 plate, and rows 1 to 4 are the arrow marks that
     * drawArrowButton lays over it by type.
     */
    private int[][] panelRects = {
            {0, 0, 13, 10},

            {13, 0, 7, 4},

            {13, 5, 7, 4},

            {20, 0, 4, 6},

            {25, 0, 4, 6}
    };

    /**
     * Regions of toolTip.png, all 26 pixels tall. Rows 0 and 1 are 2-pixel end caps, and rows 2 to
     * 6 are 7-pixel middle pieces picked by the type passed to drawCounterBar.
     */
    private int[][] counterRects = {
            {0, 0, 2, 26},

            {3, 0, 2, 26},

            {6, 0, 7, 26},

            {14, 0, 7, 26},

            {22, 0, 7, 26},

            {30, 0, 7, 26},

            {38, 0, 7, 26}
    };

    /**
     * Two 32x13 regions of compteur.png. drawHeader takes its source from row 0 and its width from
     * row 1; both widths are 32.
     */
    private int[][] headerRects = {
            {0, 0, 32, 13},

            {0, 13, 32, 13}
    };


    /**
     * Glyph regions in typo_blue.png, indexed by digit value 0 to 9. Row 10 is a 14-pixel-wide
     * extra glyph drawn after the digits, and row 11 is empty (width 0), used to hide leading
     * zeros.
     */
    private int[][] digitRects = {
            {0, 0, 7, 12},

            {7, 0, 5, 12},

            {12, 0, 6, 12},

            {18, 0, 7, 12},

            {25, 0, 8, 12},

            {33, 0, 7, 12},

            {40, 0, 6, 12},

            {46, 0, 7, 12},

            {53, 0, 8, 12},

            {61, 0, 6, 12},

            {67, 0, 14, 12},

            {0, 0, 0, 0}

    };

    /**
     * getButtonWidth reports row 2's width, 10 pixels, after making sure the picto sheet is
     * loaded.
     */
    private int[][] buttonRects = {

            {0, 19, 10, 11},

            {0, 11, 11, 8},

            {0, 0, 10, 11},

            {0, 30, 5, 10},

            {10, 19, 10, 11},

            {11, 11, 11, 8},

            {10, 0, 9, 11},

            {5, 30, 5, 10},
    };

    /**
     * Regions of cadre_graph.png for the score graph: row 1 is the 17x13 label cell, row 2 the
     * 14x4 edge, row 3 the 5x4 lower corner, row 4 the 17x13 grid cell and row 5 the 5x3 upper
     * corner.
     */
    private int[][] gridRects = {
            {0, 0, 0, 0},

            {0, 0, 17, 13},

            {0, 14, 14, 4},

            {15, 14, 5, 4},

            {18, 0, 17, 13},

            {21, 14, 5, 3}
    };
    public int[] lastIndices = {9, 9};
    public byte currentSlot;
    /**
     * A challenge score at or above this value (80) sets the challenge's unlock flag in
     * submitScore.
     */
    private byte unlockThreshold = 80;
    private boolean justUnlocked = false;
    private boolean flagged = false;
    public static byte[] slotSelection = new byte[2];
    /**
     * Indexed [0][challenge][pair]. A missing save sets entry 0 of each pair true and entry 1
     * false, and submitScore sets entry 1 when a score reaches unlockThreshold. save and load
     * write and read all ten booleans.
     */
    public boolean[][][] unlockFlags = new boolean[1][5][2];
    public boolean loaded = false;
    /**
     * Indexed [game][entry][mode] for 20 games and two modes. Entries 0 to 29 hold values and
     * entry 30 holds how many have been added, capped at 29 by addHistory.
     */
    private byte[][][] historyData = new byte[20][31][2];
    /**
     * Four score rows that commitScores fills together. Indices 0 to 29 hold one commit each, and
     * index 30 of every row holds the shared count.
     */
    private byte[][] scoreHistory = new byte[4][31];
    /**
     * Scores queued by submitScore while locked, one per slot, until commitScores copies them into
     * scoreHistory.
     */
    private byte[] pendingScores = new byte[4];
    /**
     * Per-commit value of daysSince, stored as a byte at the same index as the matching
     * scoreHistory column. The last slot holds the count.
     */
    private byte[] ratingHistory = new byte[31];
    /**
     * Indexed [point][curve], with values read as percentages by drawGraphCurves. Row 30 holds,
     * per curve, how many points exist, which limits the lines and dots drawn.
     */
    public byte[][] percentHistory = new byte[31][2];
    private String[] scoreLabels = {"100", "80", "60", "40", "20", "0"};

    private int scrollOffset = 0;
    public boolean saveDisabled = false;
    private int tierIndex = 0;
    private int scrollPos = 0;
    private int pressCount = 0;
    /**
     * Month lengths indexed from 0. February is 28, so updateDate counts every year as 365 days.
     */
    private byte[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private byte selectedIndex = 0;
    private boolean soundOn = true;
    private boolean vibrationOn = true;
    /**
     * Year, month and day of the last commit; -1 in all three means none. The month is compared
     * with Calendar.MONTH in load, so it is zero-based.
     */
    public int[] savedDate = {-1, -1, -1};
    /**
     * -1 means not yet computed; updateDate computes it only while it holds -1.
     */
    public int daysSince = -1;
    private boolean finished = false;
    private boolean unsaved = false;
    private byte level;
    public boolean playedToday;

    /**
     * Maps a particle's frame counter (1 to 5) to a row of particleFrames: small, big, big, big,
     * small. Its length also sets how many updates a particle lives.
     */
    private static final byte[] frameSequence = {0, 0, 1, 1, 1, 0};

    public short originX;   // Grid origin X (pixels)
    public short originY;   // Grid origin Y (pixels)
    /**
     * Inclusive bounds of a new particle's initial speed, so spawnParticle picks 1, 2 or 3 pixels
     * per update.
     */
    private byte[] speedRange = {1, 3};

    // Particle effect system
    private short[][] particles = new short[24][5]; // [x, y, frame, direction, speed]
    private boolean particlesActive = false;
    private byte flashState;
    /**
     * Sparkle regions in scintille.png: row 0 is a 3x3 pixel patch at (9,0), and row 1 is the 9x9
     * image at (0,0).
     */
    private static short[][] particleFrames = {
            {9, 0, 3, 3},
            {0, 0, 9, 9}};
    private int[] digits = new int[4];
    /**
     * Shared loop and result storage. recolorImage, the particle methods, drawGraphGrid,
     * updateDate, computeAverageScore and the save, load and reset loops all overwrite entries 0
     * and 1. A method must not call another of these while its own value is still needed.
     */
    private int[] scratch = new int[4];
    private long tickAccum = 0;
    public long clock = 0;
    public int highlightRow;


    private static int lastFont = -1;

    private int speedUnit;
    private int speed;
    private int scrollY;
    private int digitOffset;
    private byte score;
    private int hudHeight;
    private short lastYear;
    private short lastMonth;
    private short lastDay;
    /**
     * Rows: [0] point x, [1] target y of the curve being drawn, [2] and [3] animated y of curves 0
     * and 1. A value of -1 in rows 2 or 3 marks a point not yet placed.
     */
    public int[][] barPoints = new int[4][7];

    private int barLeft;
    private int barTop;
    private int barHeight;
    private int barRight;
    private int rowWidth;
    private boolean animating;
    private boolean fresh = true;
    private boolean locked = false;
    private boolean saveRequested = false;
    /**
     * Top and bottom y of the play band between the 13-pixel header and the 14-pixel soft-key
     * strip, set by initBand.
     */
    private short[] bandBounds = new short[2];
    private short bandHeight = 0;
    private boolean showArrows = false;


    /**
     * Sizes come from the screen. For a 176x208 screen, speedUnit is 7 and the popup speed 14. The
     * box origin is ((176 - 5 - 112) >> 1) = 29 across and ((208 - 13 - 14 - 94) >> 1) + 13 = 56
     * down, which centres an eight-row box between header and soft keys.
     */
    public GameScreen() {
        speedUnit = GameEngine.screenWidth / 24;
        speed = speedUnit << 1;

        instance = this;
        wipeWidths = new int[6];
        wipeElapsed = new long[6];

        originX = (short) ((GameEngine.screenWidth - boxRects[3][2] - 8 * boxRects[0][2]) >> 1);
        originY = (short) (((GameEngine.screenHeight - 13 - 14 - getBoxHeight(8)) >> 1) + 13);
    }

    /**
     * Loads on first use only. If the resource can't be read, the IOException is swallowed and the
     * slot stays null, so the next call tries again.
     */
    public final void loadImage(int index) {
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(imagePaths[index]);
                return;
            } catch (IOException e) {
                return;
            }
        }
    }

    public final void unloadImage(int index) {
        if (images[index] != null) {
            images[index] = null;
        }
    }

    /**
     * Loads on demand, so callers never need to call loadImage first. Memory stays in use until
     * unloadImage releases the slot.
     */
    public final Image getImage(int index) {
        loadImage(index);
        return images[index];
    }

    public final int getImageWidth(int index) {
        loadImage(index);
        return images[index].getWidth();
    }

    public final int getImageHeight(int index) {
        loadImage(index);
        return images[index].getHeight();
    }

    public final int getButtonWidth() {
        loadImage(pictoIndex);
        return buttonRects[2][2];
    }

    // Returns a copy of the image with every colour of "from" replaced by the matching colour of "to"
    public final Image recolorImage(Image image, int[] from, int[] to) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        scratch[0] = 0;
        while (scratch[0] < pixels.length) {
            scratch[1] = 0;
            while (scratch[1] < from.length) {
                if (pixels[scratch[0]] == from[scratch[1]]) {
                    pixels[scratch[0]] = to[scratch[1]];
                }
                scratch[1]++;
            }
            scratch[0]++;
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    public static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * The border tiles bordure_down along the bottom edge. Each icon sits on a softkey frame
     * centred in the 14-pixel bottom strip at y = height - 7. Anchors follow MIDP: 36 is
     * BOTTOM|LEFT, 6 LEFT|VCENTER, 10 RIGHT|VCENTER and 3 centred. A side passed as false ignores
     * its icon index, which is why callers pass -1.
     */
    public final void drawSoftkeys(Graphics graphics, boolean left, boolean right, int leftIcon, int rightIcon,
            boolean border) {
        if (border) {
            // Tiles from x = 0 and adds one extra tile, so a width that isn't a multiple of the
            // tile width is still covered.
            for (int i = 0; i < GameEngine.screenWidth / getImageWidth(bordureDownIndex) + 1; i++) {
                graphics.drawImage(getImage(bordureDownIndex), getImageWidth(bordureDownIndex) * i,
                        GameEngine.screenHeight, 36);
            }
        }
        if (left) {
            // In "14 - softkeyRects[0][3] >> 1" the subtraction binds first, so the frame starts
            // at (14 - 10) / 2 = 2. Its icon is centred at 2 + 15 / 2 = 9.
            drawRegion(graphics, getImage(softkeyIndex), softkeyRects[0][0], softkeyRects[0][1], softkeyRects[0][2],
                    softkeyRects[0][3], 0, 14 - softkeyRects[0][3] >> 1, GameEngine.screenHeight - 7, 6);
            drawRegion(graphics, getImage(softkeyIndex), softkeyRects[leftIcon][0], softkeyRects[leftIcon][1],
                    softkeyRects[leftIcon][2], softkeyRects[leftIcon][3], 0,
                    (14 - softkeyRects[0][3] >> 1) + (softkeyRects[0][2] >> 1), GameEngine.screenHeight - 7, 3);
        }
        if (right) {
            // Mirror of the left key: the frame is right-anchored at width - 2 and the icon
            // centred at width - 9.
            drawRegion(graphics, getImage(softkeyIndex), softkeyRects[0][0], softkeyRects[0][1], softkeyRects[0][2],
                    softkeyRects[0][3], 0, GameEngine.screenWidth - (14 - softkeyRects[0][3] >> 1),
                    GameEngine.screenHeight - 7, 10);
            drawRegion(graphics, getImage(softkeyIndex), softkeyRects[rightIcon][0], softkeyRects[rightIcon][1],
                    softkeyRects[rightIcon][2], softkeyRects[rightIcon][3], 0,
                    GameEngine.screenWidth - (14 - softkeyRects[0][3] >> 1) - (softkeyRects[0][2] >> 1),
                    GameEngine.screenHeight - 7, 3);
        }
    }

    /**
     * Draws the plate first and then the arrow mark of the given type (1 to 4) centred on the same
     * point, so the mark lands on top.
     */
    public final void drawArrowButton(Graphics graphics, int type, int x, int y) {
        drawRegion(graphics, getImage(arrowsIndex), panelRects[0][0], panelRects[0][1], panelRects[0][2],
                panelRects[0][3], 0, x, y, 3);
        drawRegion(graphics, getImage(arrowsIndex), panelRects[type][0], panelRects[type][1], panelRects[type][2],
                panelRects[type][3], 0, x, y, 3);
    }

    /**
     * The box is eight 14-pixel tiles wide, and rows sets its interior height in 11-pixel rows.
     * White fills go down first, then one band of body tiles, the lower edge under the last row,
     * and the corners and sides. Transform 2 is TRANS_MIRROR, so the left pieces are the right
     * pieces flipped. getBoxHeight(rows) gives the matching outer height.
     */
    public final void drawBox(Graphics graphics, int x, int y, int cols, int rows) {
        // Four fills cover the interior, the strip between the top corners, and the left and right
        // columns under the corners. The frame pieces drawn afterwards then sit on white.
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x + (boxRects[5][2] >> 1), y + boxRects[5][3], 8 * boxRects[0][2], rows * boxRects[0][3]);
        graphics.fillRect(x + (boxRects[5][2] >> 1), y, 8 * boxRects[0][2], boxRects[5][3]);
        graphics.fillRect(x, y + boxRects[5][3], boxRects[5][2], rows * boxRects[0][3]);
        graphics.fillRect(x + 8 * boxRects[0][2], y + boxRects[5][3], boxRects[3][2], rows * boxRects[0][3]);
        for (int i = 0; i < 8; i++) {
            drawRegion(graphics, getImage(cadreIndex), boxRects[0][0], boxRects[0][1], boxRects[0][2],
                    boxRects[0][3], 0, x + (boxRects[5][2] >> 1) + i * boxRects[0][2], y + boxRects[5][3], 20);
            drawRegion(graphics, getImage(cadreIndex), boxRects[2][0], boxRects[2][1], boxRects[2][2],
                    boxRects[2][3], 0, x + (boxRects[5][2] >> 1) + i * boxRects[0][2],
                    y + boxRects[5][3] + rows * boxRects[0][3], 20);
        }
        drawRegion(graphics, getImage(cadreIndex), boxRects[5][0], boxRects[5][1], boxRects[5][2], boxRects[5][3], 2,
                x, y, 20);
        drawRegion(graphics, getImage(cadreIndex), boxRects[5][0], boxRects[5][1], boxRects[5][2], boxRects[5][3], 0,
                x + 8 * boxRects[0][2], y, 20);
        drawRegion(graphics, getImage(cadreIndex), boxRects[1][0], boxRects[1][1], boxRects[1][2], boxRects[1][3], 2,
                x, y + boxRects[5][3], 20);
        drawRegion(graphics, getImage(cadreIndex), boxRects[1][0], boxRects[1][1], boxRects[1][2], boxRects[1][3], 0,
                x + 8 * boxRects[0][2], y + boxRects[5][3], 20);
        drawRegion(graphics, getImage(cadreIndex), boxRects[3][0], boxRects[3][1], boxRects[3][2], boxRects[3][3], 2,
                x, y + boxRects[5][3] + rows * boxRects[0][3], 20);
        drawRegion(graphics, getImage(cadreIndex), boxRects[3][0], boxRects[3][1], boxRects[3][2], boxRects[3][3], 0,
                x + 8 * boxRects[0][2], y + boxRects[5][3] + rows * boxRects[0][3], 20);
    }

    /**
     * Draws a frame two tiles wide and one row tall using the same pieces turned 180 degrees
     * (transform 3, TRANS_ROT180, and 1, TRANS_MIRROR_ROT180), so the edge runs along the top. It
     * writes barHeight (11) and barRight (28), fields that the graph methods also reuse.
     */
    public final void drawSmallBox(Graphics graphics, int x, int y, int width) {
        barHeight = 1 * boxRects[0][3];
        barRight = 2 * boxRects[0][2];
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x, y + boxRects[3][3], barRight + (boxRects[3][2] << 1), barHeight);
        graphics.fillRect(x + boxRects[5][2], y + boxRects[3][3] + barHeight,
                barRight + (boxRects[3][2] - boxRects[5][2] << 1), boxRects[5][3]);
        // Steps 14 pixels from x + 5 while below x + 5 + 28, so it draws exactly two edge tiles.
        for (int i = x + boxRects[3][2]; i < x + boxRects[3][2] + barRight; i += boxRects[0][2]) {
            drawRegion(graphics, getImage(cadreIndex), boxRects[2][0], boxRects[2][1], boxRects[2][2],
                    boxRects[2][3], 3, i, y, 20);
        }
        drawRegion(graphics, getImage(cadreIndex), boxRects[3][0], boxRects[3][1], boxRects[3][2], boxRects[3][3], 3,
                x, y, 20);
        drawRegion(graphics, getImage(cadreIndex), boxRects[3][0], boxRects[3][1], boxRects[3][2], boxRects[3][3], 1,
                x + boxRects[3][2] + barRight, y, 20);
        drawRegion(graphics, getImage(cadreIndex), boxRects[5][0], boxRects[5][1], boxRects[5][2], boxRects[5][3], 3,
                x, y + boxRects[3][3] + barHeight, 20);
        drawRegion(graphics, getImage(cadreIndex), boxRects[5][0], boxRects[5][1], boxRects[5][2], boxRects[5][3], 1,
                x + boxRects[5][2] + barRight, y + boxRects[3][3] + barHeight, 20);
    }

    /**
     * Text starts 5 pixels in and one 11-pixel row below the top corner, inside a width of cols *
     * 14 + 5 and a height of rows * 11. scroll is handed on as the wrapped text's starting offset.
     */
    public final void drawBoxText(Graphics graphics, int textId, int scroll, int x, int y, int cols, int rows) {
        GameEngine.setFont(1);
        GameEngine.drawWrappedText(graphics, textId, x + boxRects[5][2], y + boxRects[5][3] + boxRects[0][3],
                cols * boxRects[0][2] + boxRects[5][2], rows * boxRects[0][3], scroll, 20);
        resetClip(graphics);
    }

    /**
     * y follows scrollY, which updatePopup moves. Subtracting height / 16 offsets the resting
     * point: updatePopup holds scrollY at height / 2 + height / 16, so the popup settles at the
     * screen's centre line. It draws a nine-piece type-5 bar, text 44 half a font height above the
     * centre and the value half a font height below.
     */
    public final void drawScorePopup(Graphics graphics, int value) {
        drawCounterBar(graphics, 5, GameEngine.screenWidth >> 1, scrollY - (GameEngine.screenHeight >> 4), 9);
        GameEngine.setFont(0);
        GameEngine.drawText(graphics, 44, GameEngine.screenWidth >> 1,
                scrollY - (GameEngine.fontHeight >> 1) + 2 - (GameEngine.screenHeight >> 4), 3);
        GameEngine.drawString(graphics, "" + value, GameEngine.screenWidth >> 1,
                scrollY + (GameEngine.fontHeight >> 1) - (GameEngine.screenHeight >> 4), 3);
        resetClip(graphics);
    }

    /**
     * Same placement as drawScorePopup, but on a nine-piece type-6 bar with the type-6 caps and a
     * single centred text line.
     */
    public final void drawMessagePopup(Graphics graphics, int textId) {
        drawCounterBar(graphics, 6, GameEngine.screenWidth >> 1, scrollY - (GameEngine.screenHeight >> 4), 9);
        GameEngine.setFont(1);
        GameEngine.drawText(graphics, textId, GameEngine.screenWidth >> 1, scrollY - (GameEngine.screenHeight >> 4),
                3);
        resetClip(graphics);
    }

    /**
     * Shows the result box with text tierIndex, a count-up of the score, and the scroll arrows.
     * showArrows ends true only when the reader is at the end of the text and the count has
     * reached target. The confirm soft key and handleKey's submission both depend on it.
     */
    public final void drawResultScreen(Graphics graphics, int target) {
        drawMenuBackground(graphics);
        GameEngine.setFont(1);
        drawBox(graphics, originX, originY, 8, 8);
        // pressCount counts pages scrolled down, so a value above 0 means text lies above. "Height
        // minus scrollPos greater than one page" means text lies below. With text on both sides
        // both arrows show; with only one side a single arrow sits at originX + 107. The
        // showArrows flag is set only when nothing lies below.
        if (pressCount > 0 && getTextBoxHeight(tierIndex, 7) - scrollPos > getVisibleLines(6)) {
            drawArrowButton(graphics, 1, originX + 107 - 14, originY + getBoxHeight(7) + 4);
            drawArrowButton(graphics, 2, originX + 107, originY + getBoxHeight(7) + 4);
            showArrows = false;
        } else if (pressCount > 0) {
            drawArrowButton(graphics, 1, originX + 107, originY + getBoxHeight(7) + 4);
            showArrows = true;
        } else if (getTextBoxHeight(tierIndex, 7) - scrollPos > getVisibleLines(6)) {
            drawArrowButton(graphics, 2, originX + 107, originY + getBoxHeight(7) + 4);
            showArrows = false;
        } else {
            showArrows = true;
        }
        drawBoxText(graphics, tierIndex, scrollPos, originX, originY, 7, 6);
        // Count the displayed score up towards the target
        if (score != target) {
            // Advances 5 per frame and stops exactly on target. For example, target 73 gives 5,
            // 10, ... 70, 73, and showArrows stays false on every frame that still moved.
            score = (byte) Math.min(score + 5, target);
            showArrows = false;
        }
        // Splits the score into hundreds, tens and units, then adds the wide glyph 10 as a fourth
        // symbol. For example, 73 becomes 0, 7, 3, 10.
        digits[0] = score / 100;
        digits[1] = (score - digits[0] * 100) / 10;
        digits[2] = score - digits[0] * 100 - digits[1] * 10;
        digits[3] = 10;
        // Total width is the four glyph widths plus 3 pixels of one-pixel gaps. For 73 that is 7 +
        // 7 + 7 + 14 + 3 = 38.
        scratch[0] = digitRects[digits[0]][2] + digitRects[digits[1]][2] + digitRects[digits[2]][2]
                + digitRects[digits[3]][2] + 3;
        // For a selected language whose name starts with D or F, an extra half-digit gap (7 / 2 =
        // 3 pixels) is put before the last glyph and added to the width.
        switch (GameEngine.languages[selectedIndex].charAt(0)) {
            case 'D':
            case 'F':
                scratch[0] += digitRects[0][2] / 2;
                scratch[1] = 1;
                break;
            default:
                scratch[1] = 0;
                break;
        }
        // Hide leading zeros
        if (digits[0] == 0) {
            // Glyph 11 has width 0, and each hidden zero takes 8 pixels (its 7 plus the gap) off
            // the width. For 73 the width drops from 38 to 30; for 5 both zeros are hidden and it
            // drops to 22.
            digits[0] = 11;
            scratch[0] -= digitRects[0][2] + 1;
            if (digits[1] == 0) {
                digits[1] = 11;
                scratch[0] -= digitRects[0][2] + 1;
            }
        }
        // The row is centred on the box middle, originX + 5 + 56, by starting scratch[0] / 2 to
        // its left. For 73 the first visible glyph lands 14 pixels left of centre, because the
        // empty glyph still advances 1.
        digitOffset = 0;
        for (int i = 0; i < 4; i++) {
            drawRegion(graphics, getImage(typoBlueIndex), digitRects[digits[i]][0], digitRects[digits[i]][1],
                    digitRects[digits[i]][2], digitRects[digits[i]][3], 0,
                    originX + boxRects[5][2] + 8 * boxRects[0][2] / 2 - scratch[0] / 2 + digitOffset,
                    originY - 6 + boxRects[5][3] + 8 * boxRects[0][3], 6);
            digitOffset += digitRects[digits[i]][2] + 1;
            if (i == 2 && scratch[1] == 1) {
                digitOffset += digitRects[0][2] / 2;
            }
        }
        // The left soft key with icon 1 appears only when showArrows allows confirming.
        if (showArrows) {
            drawSoftkeys(graphics, true, false, 1, -1, false);
        } else {
            drawSoftkeys(graphics, false, false, -1, -1, false);
        }
        GameEngine.setFont(0);
        // State 25 selects text 35 for the title line; any other state uses text 34.
        if (GameEngine.state == 25) {
            GameEngine.drawText(graphics, 35, originY / 4, originY / 2, 6);
            return;
        }
        GameEngine.drawText(graphics, 34, originY / 4, originY / 2, 6);
    }

    public final void drawCounter(Graphics graphics, int type, int x, int y) {
        drawCounterBar(graphics, type, x, y, 3);
    }

    /**
     * Bar width is two 2-pixel caps plus count middle pieces of 7 pixels, centred on x with y as
     * the vertical middle. For count 3 at x = 88: width 25, left cap at 76, pieces at 78, 85 and
     * 92, mirrored right cap at 99. rowWidth is left set for callers.
     */
    private void drawCounterBar(Graphics graphics, int type, int x, int y, int count) {
        rowWidth = (counterRects[0][2] << 1) + counterRects[2][2] * count;
        // Type 6 uses cap row 1 instead of row 0; the right cap is always the left cap mirrored
        // (transform 2).
        if (type == 6) {
            drawRegion(graphics, getImage(toolTipIndex), counterRects[1][0], counterRects[1][1], counterRects[1][2],
                    counterRects[1][3], 0, x - (rowWidth >> 1), y, 6);
            drawRegion(graphics, getImage(toolTipIndex), counterRects[1][0], counterRects[1][1], counterRects[1][2],
                    counterRects[1][3], 2, x - (rowWidth >> 1) + counterRects[0][2] + counterRects[2][2] * count, y,
                    6);
        } else {
            drawRegion(graphics, getImage(toolTipIndex), counterRects[0][0], counterRects[0][1], counterRects[0][2],
                    counterRects[0][3], 0, x - (rowWidth >> 1), y, 6);
            drawRegion(graphics, getImage(toolTipIndex), counterRects[0][0], counterRects[0][1], counterRects[0][2],
                    counterRects[0][3], 2, x - (rowWidth >> 1) + counterRects[0][2] + counterRects[2][2] * count, y,
                    6);
        }
        for (int i = 0; i < count; i++) {
            drawRegion(graphics, getImage(toolTipIndex), counterRects[type][0], counterRects[type][1],
                    counterRects[type][2], counterRects[type][3], 0,
                    x - (rowWidth >> 1) + counterRects[0][2] + i * counterRects[2][2], y, 6);
        }
    }

    /**
     * Tiles bordure_up across the top, puts the 32x13 counter plate in the top-right corner
     * (anchor 24, TOP|RIGHT), draws text textId at the left in font 1 and centres title on the
     * plate in font 0.
     */
    public final void drawHeader(Graphics graphics, String title, int textId, boolean unused) {
        for (int i = 0; i < GameEngine.screenWidth / getImageWidth(bordureUpIndex) + 1; i++) {
            graphics.drawImage(getImage(bordureUpIndex), getImageWidth(bordureUpIndex) * i, 0, 20);
        }
        drawRegion(graphics, getImage(compteurIndex), headerRects[0][0], headerRects[0][1], headerRects[1][2],
                headerRects[0][3], 0, GameEngine.screenWidth, 0, 24);
        GameEngine.setFont(1);
        GameEngine.drawText(graphics, textId, 2, 6, 6);
        GameEngine.setFont(0);
        GameEngine.drawString(graphics, title, GameEngine.screenWidth - (headerRects[0][2] >> 1),
                headerRects[0][3] >> 1, 3);
        resetClip(graphics);
    }

    /**
     * Builds a frame with a label column and a 6 x 5 grid of 17x13 cells, which overlap by one
     * pixel so neighbouring borders share a line. Then it adds paging arrows and the 100-to-0
     * labels. barLeft, barTop, barRight and barHeight are written here as x and y edges, not
     * sizes.
     */
    public final void drawGraphGrid(Graphics graphics, int game, boolean overall) {
        // For 176x208: barLeft = (176 - 122) / 2 = 27, barTop = ((208 - 27 - 95) >> 1) + 13 = 56,
        // barRight = 27 + 5 + 112 = 144, and barHeight, the bottom edge y, = 56 + 3 + 91 = 150.
        barLeft = (GameEngine.screenWidth - (gridRects[5][2] + gridRects[5][2] + 7 * (gridRects[4][2] - 1))) / 2;
        barTop = (GameEngine.screenHeight - 13 - 14
                - (7 * (gridRects[4][3] - 1) + gridRects[2][3] + 1 + 2 * gridRects[5][3]) >> 1) + 13;
        barRight = barLeft + gridRects[5][2] + 7 * (gridRects[4][2] - 1);
        barHeight = barTop + gridRects[5][3] + 7 * gridRects[4][3];
        graphics.setColor(255, 255, 255);
        graphics.fillRect(barLeft, barTop + gridRects[5][3], barRight - barLeft + gridRects[5][2],
                barHeight - barTop - gridRects[5][3]);
        // Edge tiles run from just past the left corner to barRight. The last one is cropped by
        // Math.min when the span isn't a multiple of 14; at width 176 the eight tiles fit exactly.
        // Each pass draws the top edge turned 180 degrees and the bottom edge upright.
        for (int i = barLeft + gridRects[5][2]; i < barRight; i += gridRects[2][2]) {
            drawRegion(graphics, getImage(cadreGraphIndex), gridRects[2][0], gridRects[2][1],
                    Math.min(gridRects[2][2], barRight - i), gridRects[2][3], 3, i, barTop, 20);
            drawRegion(graphics, getImage(cadreGraphIndex), gridRects[2][0], gridRects[2][1],
                    Math.min(gridRects[2][2], barRight - i), gridRects[2][3], 0, i, barHeight, 20);
        }
        for (int i = 0; i < 6; i++) {
            drawRegion(graphics, getImage(cadreGraphIndex), gridRects[1][0], gridRects[1][1], gridRects[1][2],
                    gridRects[1][3], 0, barLeft + gridRects[5][2],
                    barTop + gridRects[4][3] / 2 + gridRects[5][3] + i * (gridRects[4][3] - 1), 20);
        }
        // Cells start at column 1 and row 1, leaving column 0 for the label cells drawn above.
        // Each step is 16 across and 12 down, the cell size minus the shared pixel.
        for (int row = 1; row < 6; row++) {
            for (int col = 1; col < 7; col++) {
                drawRegion(graphics, getImage(cadreGraphIndex), gridRects[4][0], gridRects[4][1], gridRects[4][2],
                        gridRects[4][3], 0, barLeft + gridRects[5][2] + col * (gridRects[4][2] - 1),
                        barTop + gridRects[5][3] + row * (gridRects[4][3] - 1), 20);
            }
        }
        drawRegion(graphics, getImage(cadreGraphIndex), gridRects[5][0], gridRects[5][1], gridRects[5][2],
                gridRects[5][3], 2, barLeft, barTop, 20);
        drawRegion(graphics, getImage(cadreGraphIndex), gridRects[5][0], gridRects[5][1], gridRects[5][2],
                gridRects[5][3], 0, barRight, barTop, 20);
        drawRegion(graphics, getImage(cadreGraphIndex), gridRects[3][0], gridRects[3][1], gridRects[3][2],
                gridRects[3][3], 2, barLeft, barTop + gridRects[5][3] + 7 * gridRects[4][3], 20);
        drawRegion(graphics, getImage(cadreGraphIndex), gridRects[3][0], gridRects[3][1], gridRects[3][2],
                gridRects[3][3], 0, barRight, barTop + gridRects[5][3] + 7 * gridRects[4][3], 20);
        // scratch[0] becomes the number of stored points. For the overall graph that is the score
        // count; otherwise it is the larger of the game's two mode counts, so the arrows follow
        // the longer curve.
        if (overall) {
            scratch[0] = getScoreCount();
        } else {
            scratch[0] = getHistoryCount(game, 0);
            if (scratch[0] < getHistoryCount(game, 1)) {
                scratch[0] = getHistoryCount(game, 1);
            }
        }
        // The left arrow (type 4) shows when scrolled past the start, and the right arrow (type 3)
        // when at least six points lie from scrollOffset on. For example, count 9 at offset 2
        // shows both, side by side; a single arrow is centred.
        if (scrollOffset > 0 && scratch[0] >= 6 + scrollOffset) {
            drawArrowButton(graphics, 4, (GameEngine.screenWidth >> 1) - (gridRects[4][2] >> 1),
                    barTop + gridRects[5][3] + 6 * (gridRects[4][3] - 1) + (gridRects[4][3] + (gridRects[2][3] << 1) >> 1));
            drawArrowButton(graphics, 3, (GameEngine.screenWidth >> 1) + (gridRects[4][2] >> 1),
                    barTop + gridRects[5][3] + 6 * (gridRects[4][3] - 1) + (gridRects[4][3] + (gridRects[2][3] << 1) >> 1));
        } else {
            if (scrollOffset > 0) {
                drawArrowButton(graphics, 4, GameEngine.screenWidth >> 1,
                        barTop + gridRects[5][3] + 6 * (gridRects[4][3] - 1) + (gridRects[4][3] + (gridRects[2][3] << 1) >> 1));
            }
            if (scratch[0] >= 6 + scrollOffset) {
                drawArrowButton(graphics, 3, GameEngine.screenWidth >> 1,
                        barTop + gridRects[5][3] + 6 * (gridRects[4][3] - 1) + (gridRects[4][3] + (gridRects[2][3] << 1) >> 1));
            }
        }
        GameEngine.setFont(0);
        // Labels descend in 12-pixel steps, one per label-cell row, centred in the label column.
        for (int i = 0; i < 6; i++) {
            GameEngine.drawString(graphics, scoreLabels[i], barLeft + gridRects[5][2] + (gridRects[1][2] >> 1),
                    barTop + gridRects[5][3] + gridRects[1][3] + i * (gridRects[1][3] - 1), 3);
        }
        resetClip(graphics);
    }

    /**
     * Plots two curves, 0 and 1, from percentHistory starting at scrollOffset, easing each point
     * up from the baseline. When locked, only curve 0 is drawn. The colours are fixed RGB ints.
     */
    public final void drawGraphCurves(Graphics graphics) {
        barLeft = (GameEngine.screenWidth - (gridRects[5][2] + gridRects[5][2] + 7 * (gridRects[4][2] - 1))) / 2;
        // The plotting span is 5 * 12 = 60 pixels tall and centred by its own five-row height. x
        // positions step 16 pixels from barLeft + 5.
        barTop = (GameEngine.screenHeight - 13 - 14
                - (5 * (gridRects[4][3] - 1) + gridRects[2][3] + 1 + 2 * gridRects[5][3]) >> 1) + 13;
        for (int curve = 0; curve <= 1; curve++) {
            if (GameEngine.state == 14) {
                // Blink the highlighted curve
                if (!locked && highlightRow == curve && clock % 1000L > 500L) {
                    continue;
                }
            }
            if (curve == 0) {
                graphics.setColor(37828);
            } else {
                graphics.setColor(16065572);
            }
            for (byte point = 0; point < 7; point++) {
                // Converts a percentage to pixels below the top of the span. For example, 75
                // percent gives 60 - 60 * 75 / 100 = 15, and 0 percent gives 60, the baseline.
                barHeight = 5 * (gridRects[4][3] - 1)
                        - 5 * (gridRects[4][3] - 1) * percentHistory[point + scrollOffset][curve] / 100;
                barPoints[0][point] = barLeft + gridRects[5][2] + (point + 1) * (gridRects[4][2] - 1);
                barPoints[1][point] = barTop + gridRects[5][3] + barHeight - 1;
                // A point still marked -1 starts on the baseline, so the first frames draw it
                // rising from the bottom.
                if (barPoints[curve + 2][point] == -1) {
                    barPoints[curve + 2][point] = barTop + gridRects[5][3] + 5 * (gridRects[4][3] - 1);
                }
            }
            // Move the first point not yet at its target one step closer
            for (byte point = 0; point < 7; point++) {
                if (barPoints[curve + 2][point] < barPoints[1][point]) {
                    barPoints[curve + 2][point] = Math.min(barPoints[curve + 2][point] + GameEngine.screenHeight / 10,
                            barPoints[1][point]);
                } else {
                    if (barPoints[curve + 2][point] <= barPoints[1][point]) {
                        continue;
                    }
                    barPoints[curve + 2][point] = Math.max(barPoints[curve + 2][point] - GameEngine.screenHeight / 10,
                            barPoints[1][point]);
                }
                // Setting point to 8 ends the loop after one move, so only the leftmost unfinished
                // point moves per call. Points fill in left to right. For example, a 45-pixel rise
                // on a 208-pixel screen (step 20) takes three calls.
                point = 8;
            }
            for (byte point = 0; point < 6; point++) {
                // A segment is drawn only when its starting index is below the curve's stored
                // count, so a curve with n points shows n - 1 segments from the window start.
                if (point + scrollOffset < percentHistory[percentHistory.length - 1][curve]) {
                    graphics.drawLine(barPoints[0][point], barPoints[curve + 2][point], barPoints[0][point + 1],
                            barPoints[curve + 2][point + 1]);
                    // Each segment is drawn twice to make it two pixels thick. When the next
                    // target and this point's current y differ by under 50 pixels the copy is
                    // shifted down; otherwise it is shifted right, which keeps steep lines visibly
                    // thick.
                    if (Math.abs(barPoints[1][point + 1] - barPoints[curve + 2][point]) < 50) {
                        graphics.drawLine(barPoints[0][point], barPoints[curve + 2][point] + 1,
                                barPoints[0][point + 1], barPoints[curve + 2][point + 1] + 1);
                    } else {
                        graphics.drawLine(barPoints[0][point] + 1, barPoints[curve + 2][point],
                                barPoints[0][point + 1] + 1, barPoints[curve + 2][point + 1]);
                    }
                }
            }
            for (byte point = 0; point < 7; point++) {
                // Dots use "<=" where segments use "<", so the point at the count index also gets
                // a dot.
                if (point + scrollOffset <= percentHistory[percentHistory.length - 1][curve]) {
                    graphics.drawImage(getImage(puceIndex), barPoints[0][point], barPoints[curve + 2][point], 3);
                }
            }
            if (locked) {
                return;
            }
        }
    }

    /**
     * Centres an eight-column, four-row box and wraps text 48 across 112 pixels, centred on the
     * screen middle. Both soft keys are hidden.
     */
    public final void drawMessageScreen(Graphics graphics) {
        resetClip(graphics);
        drawMenuBackground(graphics);
        drawBox(graphics, GameEngine.screenWidth - (boxRects[5][2] + 8 * boxRects[2][2]) >> 1,
                GameEngine.screenHeight - (2 * boxRects[5][3] + 3 * boxRects[0][3]) >> 1, 8, 4);
        drawSoftkeys(graphics, false, false, -1, -1, false);
        GameEngine.setFont(1);
        GameEngine.drawWrappedText(graphics, 48, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2,
                8 * boxRects[2][2], GameEngine.screenHeight / 2, 0, 3);
        resetClip(graphics);
    }

    /**
     * Same layout as drawMessageScreen but with text 65 drawn through drawBoxText in three rows.
     */
    public final void drawConfirmScreen(Graphics graphics) {
        resetClip(graphics);
        drawMenuBackground(graphics);
        drawBox(graphics, GameEngine.screenWidth - (2 * boxRects[5][2] + 8 * boxRects[2][2]) >> 1,
                GameEngine.screenHeight - (4 * boxRects[5][3] + 3 * boxRects[2][2]) >> 1, 8, 4);
        drawSoftkeys(graphics, false, false, -1, -1, false);
        drawBoxText(graphics, 65, 0, GameEngine.screenWidth - (2 * boxRects[5][2] + 8 * boxRects[2][2]) >> 1,
                GameEngine.screenHeight - (4 * boxRects[5][3] + 3 * boxRects[2][2]) >> 1, 8, 3);
    }

    /**
     * Paints the column state last computed by updateWipe, so it must run after that frame's
     * updateWipe call.
     */
    public final void drawWipe(Graphics graphics) {
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        for (int i = 0; i < 6; i++) {
            graphics.setColor(0, 0, 0);
            // wipeWidths holds each column's current width. Column i starts at i * columnWidth
            // and spans the full height.
            graphics.fillRect(i * columnWidth, 0, wipeWidths[i], wipeHeight);
        }
    }

    /**
     * The 128-pixel-wide fond_menu tiles cover the top. On screens taller than 128 pixels the area
     * below is filled with a solid colour first. The tile x is i << 7, i.e. i * 128.
     */
    public final void drawMenuBackground(Graphics graphics) {
        if (GameEngine.screenHeight > 128) {
            graphics.setColor(443602);
            graphics.fillRect(0, 128, GameEngine.screenWidth, GameEngine.screenHeight - 128);
        }
        for (int i = 0; i < GameEngine.screenWidth / 128 + 1; i++) {
            graphics.drawImage(getImage(fondMenuIndex), i << 7, 0, 0);
        }
    }

    /**
     * Needs initBand first; before that bandHeight is 0 and the clip hides every tile. The clip is
     * left on the band afterwards.
     */
    public final void drawBackground(Graphics graphics) {
        if (GameEngine.screenHeight > 102) {
            graphics.setColor(950977);
            graphics.fillRect(0, 115, GameEngine.screenWidth, bandHeight - 102);
        }
        graphics.setClip(0, bandBounds[0], GameEngine.screenWidth, bandHeight);
        for (int i = 0; i < GameEngine.screenWidth / 128 + 1; i++) {
            graphics.drawImage(getImage(fondIndex), i << 7, bandBounds[0], 0);
        }
    }

    /**
     * For a 208-pixel screen the band runs from 13 to 194, a height of 181.
     */
    public final void initBand() {
        bandBounds[0] = 13;
        bandBounds[1] = (short) (GameEngine.screenHeight - 14);
        bandHeight = (short) (bandBounds[1] - bandBounds[0]);
    }

    /**
     * Places one sparkle at each corner, with the direction chosen so each flies outward: 0
     * up-left, 1 up-right, 2 down-left, 3 down-right. flash asks drawParticles for one white fill
     * of the rectangle first.
     */
    public final void spawnParticles(int x, int y, int width, int height, boolean flash) {
        spawnParticle(x, y, (byte) 0);
        spawnParticle(x + width, y, (byte) 1);
        spawnParticle(x, y + height, (byte) 2);
        spawnParticle(x + width, y + height, (byte) 3);
        if (flash) {
            flashState = 2;
        }
    }

    /**
     * Takes the lowest free slot (frame 0). If all 24 are busy the particle is dropped without
     * notice. Masking with 0x7fffffff keeps the random number non-negative, so the speed falls
     * within speedRange: 1 + n % 3 gives 1, 2 or 3.
     */
    public final void spawnParticle(int x, int y, byte direction) {
        scratch[0] = 0;
        while (scratch[0] < 24) {
            if (particles[scratch[0]][2] == 0) {
                particles[scratch[0]][0] = (short) x;
                particles[scratch[0]][1] = (short) y;
                particles[scratch[0]][2] = 1;
                particles[scratch[0]][3] = (short) direction;
                particles[scratch[0]][4] = (short) (speedRange[0]
                        + (GameEngine.random.nextInt() & 0x7fffffff) % (speedRange[1] - speedRange[0] + 1));
                particlesActive = true;
                return;
            }
            scratch[0]++;
        }
    }

    public final void updateParticles() {
        // While a flash is pending (flashState above 0), particles do not move. This counts 2
        // down to 1, and drawParticles() takes 1 to 0 after drawing the flash.
        if (flashState > 1) {
            flashState--;
        }
        // Each step moves a particle diagonally by its speed, then advances its frame and lowers
        // its speed by one. A speed-3 particle moves 3, 2, 1, 0, 0 pixels on each axis and is
        // freed on the fifth update, when its frame reaches 5. particlesActive stays true only
        // while some frame advanced.
        if (particlesActive && flashState == 0) {
            particlesActive = false;
            scratch[0] = 0;
            while (scratch[0] < 24) {
                if (particles[scratch[0]][2] > 0) {
                    switch (particles[scratch[0]][3]) {
                        case 0:
                            particles[scratch[0]][0] -= particles[scratch[0]][4];
                            particles[scratch[0]][1] -= particles[scratch[0]][4];
                            break;
                        case 1:
                            particles[scratch[0]][0] += particles[scratch[0]][4];
                            particles[scratch[0]][1] -= particles[scratch[0]][4];
                            break;
                        case 2:
                            particles[scratch[0]][0] -= particles[scratch[0]][4];
                            particles[scratch[0]][1] += particles[scratch[0]][4];
                            break;
                        case 3:
                            particles[scratch[0]][0] += particles[scratch[0]][4];
                            particles[scratch[0]][1] += particles[scratch[0]][4];
                            break;
                        default:
                            break;
                    }
                    if (particles[scratch[0]][2] < frameSequence.length - 1) {
                        particles[scratch[0]][2]++;
                        particlesActive = true;
                    } else {
                        particles[scratch[0]][2] = 0;
                    }
                    if (particles[scratch[0]][4] > 0) {
                        particles[scratch[0]][4]--;
                    }
                }
                scratch[0]++;
            }
        }
    }

    /**
     * Frees every slot and cancels a pending flash. Positions and speeds stay, but spawnParticle
     * overwrites them on reuse.
     */
    public final void clearParticles() {
        scratch[0] = 0;
        while (scratch[0] < 24) {
            particles[scratch[0]][2] = 0;
            scratch[0]++;
        }
        flashState = 0;
    }

    /**
     * While flashState is above 0, each run of four live particles draws one white rectangle
     * instead of sparkles. It takes the first live slot and the slot three later as opposite
     * corners. This relies on spawnParticles filling four consecutive free slots with the
     * bottom-right corner last.
     */
    public final void drawParticles(Graphics graphics) {
        scratch[1] = 0;
        if (particlesActive) {
            scratch[0] = 0;
            while (scratch[0] < 24) {
                if (particles[scratch[0]][2] > 0) {
                    if (flashState > 0) {
                        if (scratch[1] == 0) {
                            graphics.setColor(255, 255, 255);
                            // For a spawn at (10, 20) with size 30x15 into empty slots 0 to 3,
                            // slot 0 is (10, 20) and slot 3 is (40, 35). The clip is 30x15 and the
                            // fill starts at (11, 21), 28x13, leaving a one-pixel margin. The clip
                            // stays set afterwards.
                            graphics.setClip(particles[scratch[0]][0], particles[scratch[0]][1],
                                    particles[(scratch[0] + 3) % 24][0] - particles[scratch[0]][0],
                                    particles[(scratch[0] + 3) % 24][1] - particles[scratch[0]][1]);
                            graphics.fillRect(particles[scratch[0]][0] + 1, particles[scratch[0]][1] + 1,
                                    particles[(scratch[0] + 3) % 24][0] - particles[scratch[0]][0] - 2,
                                    particles[(scratch[0] + 3) % 24][1] - particles[scratch[0]][1] - 2);
                        }
                        scratch[1] = (scratch[1] + 1) % 4;
                    } else {
                        // The sprite comes from particleFrames chosen by frameSequence for the
                        // particle's current frame, centred (anchor 3) on its position.
                        drawRegion(graphics, getImage(scintilleIndex),
                                particleFrames[frameSequence[particles[scratch[0]][2]]][0],
                                particleFrames[frameSequence[particles[scratch[0]][2]]][1],
                                particleFrames[frameSequence[particles[scratch[0]][2]]][2],
                                particleFrames[frameSequence[particles[scratch[0]][2]]][3], 0,
                                particles[scratch[0]][0], particles[scratch[0]][1], 3);
                    }
                }
                scratch[0]++;
            }
            if (flashState == 1) {
                flashState = 0;
            }
        }
    }

    /**
     * Records which graph row to highlight. When locked, the score waits in pendingScores for
     * commitScores, and the method sets state 47 and saveRequested. Otherwise it clears the result
     * flags, may unlock the current challenge, and sets state 42.
     */
    public final void submitScore(int value, int slot, int row) {
        highlightRow = row;
        if (locked) {
            pendingScores[slot] = (byte) value;
            GameEngine.state = 47;
            saveRequested = true;
            return;
        }
        justUnlocked = false;
        flagged = false;
        // For example, a value of 85 on a challenge whose flag is still clear sets the flag and
        // justUnlocked and saves at once. A score below 80, or a flag already set, leaves them as
        // they are.
        if (!unlockFlags[0][GameManager.instance.currentChallenge][1] && value >= unlockThreshold) {
            unlockFlags[0][GameManager.instance.currentChallenge][1] = true;
            justUnlocked = true;
            save();
        }
        GameEngine.state = 42;
    }

    public final void startWipe() {
        wiping = true;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Outer height of a drawBox frame: 11 pixels per row plus 3 at top and bottom. For example, 7
     * rows give 83.
     */
    public final int getBoxHeight(int rows) {
        return rows * boxRects[0][3] + (boxRects[5][3] << 1);
    }

    /**
     * Measured at the fixed text width of 7 * 14 + 5 = 103 pixels. The value is compared with
     * scrollPos and getVisibleLines.
     */
    public final int getTextBoxHeight(int textId, int cols) {
        return GameEngine.getTextHeight(textId, 7 * boxRects[0][2] + boxRects[5][2]);
    }

    /**
     * Whole font lines that fit in the given rows. For example, 6 rows are 66 pixels, which is 5
     * lines at a 12-pixel font. It depends on the current font, so callers set font 1 first.
     */
    public final int getVisibleLines(int rows) {
        return rows * boxRects[0][3] / GameEngine.fontHeight;
    }

    public final boolean isAnimating() {
        return animating;
    }

    public final boolean isFresh() {
        return fresh;
    }

    public final boolean isPlayedToday() {
        return playedToday;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final boolean isSaveRequested() {
        return saveRequested;
    }

    /**
     * Reads the count kept in entry 30 of the game's history for that mode.
     */
    public final int getHistoryCount(int game, int mode) {
        return historyData[game][historyData[game].length - 1][mode];
    }

    public final byte getHistoryValue(int index, int mode) {
        return historyData[GameManager.instance.currentGame][index][mode];
    }

    public final byte getScoreHistory(int slot, int index) {
        return scoreHistory[slot][index];
    }

    public final byte getScoreCount() {
        return scoreHistory[0][scoreHistory[0].length - 1];
    }

    /**
     * Bytes above 127 were stored as negatives, so adding 256 recovers them. For example, a stored
     * -56 reads back as 200.
     */
    public final int getRating(byte index) {
        if (ratingHistory[index] < 0) {
            return ratingHistory[index] + 256;
        }
        return ratingHistory[index];
    }

    public final byte getRatingCount() {
        return ratingHistory[ratingHistory.length - 1];
    }

    public final byte getCurrentHistoryCount(int mode) {
        return historyData[GameManager.instance.currentGame][historyData[0].length - 1][mode];
    }

    public final boolean isFeatureEnabled() {
        return false;
    }

    public final boolean isJustUnlocked() {
        return justUnlocked;
    }

    public final int getDaysSince() {
        return daysSince;
    }

    /**
     * Averages the four score rows at the latest commit index, truncating. For example, 80, 60, 70
     * and 90 give 300 / 4 = 75, which also sets tierIndex to 40.
     */
    public final int computeAverageScore() {
        byte count = getScoreCount();
        scratch[0] = 0;
        scratch[1] = 0;
        while (scratch[1] < 4) {
            scratch[0] += scoreHistory[scratch[1]][count];
            scratch[1]++;
        }
        scratch[0] /= 4;
        updateTier((byte) scratch[0]);
        return scratch[0];
    }

    public final short getBandBound(int index) {
        return bandBounds[index];
    }

    public final short getBandHeight() {
        return bandHeight;
    }

    public final boolean isUnsaved() {
        return unsaved;
    }

    public final boolean areArrowsShown() {
        return showArrows;
    }

    public final int getTierIndex() {
        return tierIndex;
    }

    public final int getScrollPos() {
        return scrollPos;
    }

    public final int getPressCount() {
        return pressCount;
    }

    private void addPressCount(int delta) {
        pressCount += delta;
    }

    private void scroll(int rows, boolean up) {
        if (up) {
            scrollPos -= getVisibleLines(6);
            return;
        }
        scrollPos += getVisibleLines(6);
    }

    public final void setShowArrows(boolean showArrows) {
        this.showArrows = showArrows;
    }

    // Computes the days elapsed since the last saved date
    public final void updateDate(int year, int month, int day) {
        // Runs once: after a result is stored, later calls return until clearHistory sets
        // daysSince back to -1.
        if (daysSince != -1) {
            return;
        }
        if (savedDate[0] == -1) {
            playedToday = false;
            daysSince = 0;
        } else {
            // Counts days from a fixed base year, 365 per year, adding the lengths of the months
            // before the given zero-based month. For example, saved month 1 day 27 and today month
            // 2 day 3 in the same year give (31 + 28 + 3) - (31 + 27) = 4.
            daysSince = (year - 2008) * 365 + day;
            scratch[1] = 0;
            while (scratch[1] < month) {
                daysSince += daysPerMonth[scratch[1]];
                scratch[1]++;
            }
            daysSince -= (savedDate[0] - 2008) * 365 + savedDate[2];
            scratch[1] = 0;
            while (scratch[1] < savedDate[1]) {
                daysSince -= daysPerMonth[scratch[1]];
                scratch[1]++;
            }
            // A gap of 0 means already played today, and 1 to 256 means not yet. A negative gap or
            // one over 256 wipes all history and starts again from 0.
            if (daysSince <= 256 && daysSince >= 0) {
                if (daysSince > 0) {
                    playedToday = false;
                } else if (daysSince == 0) {
                    playedToday = true;
                }
            } else {
                clearHistory();
                playedToday = false;
                daysSince = 0;
            }
        }
        lastYear = (short) year;
        lastMonth = (short) month;
        lastDay = (short) day;
    }

    public final void setDate(int year, int month, int day) {
        lastYear = (short) year;
        lastMonth = (short) month;
        lastDay = (short) day;
    }

    public final void clearFresh() {
        fresh = false;
    }

    public final void clearFlagged() {
        flagged = false;
    }

    public final void clearJustUnlocked() {
        justUnlocked = false;
    }

    public final void setScrollOffset(int offset) {
        scrollOffset = offset;
    }

    // Centres of a 3x3 grid of menu cells
    public final int[][] getMenuPositions(int unused1, int unused2, int unused3) {
        int col = 0;
        int row = 0;
        // Each cell is as wide as a three-piece counter bar, 2 * 2 + 3 * 7 = 25, with 3-pixel
        // gaps. On 176x208 the centre x values are 59, 87 and 115 and the centre y values 77, 106
        // and 135. Only entries 0 and 1 of each row are filled.
        int cellWidth = (counterRects[0][2] << 1) + counterRects[2][2] * 3;
        int[][] positions = new int[9][4];
        for (int i = 0; i < 9; i++) {
            positions[i][0] = (GameEngine.screenWidth - cellWidth * 3 - 6 >> 1) + col * (cellWidth + 3)
                    + (cellWidth >> 1);
            positions[i][1] = (GameEngine.screenHeight - 13 - 14 - counterRects[0][3] * 3 >> 1)
                    + row * (counterRects[0][3] + 3) + (counterRects[0][3] >> 1) + 13;
            if (++col == 3) {
                col = 0;
                row++;
            }
        }
        return positions;
    }

    /**
     * Measures font 1 to set hudHeight to three lines, then restores the font that was current.
     * The previous font is kept in the static lastFont; if no font was ever set, font 1 stays
     * selected.
     */
    public final void initHud() {
        if (GameEngine.currentFont != -1) {
            lastFont = GameEngine.currentFont;
        }
        GameEngine.setFont(1);
        hudHeight = 3 * GameEngine.fontHeight;
        if (lastFont != -1) {
            GameEngine.setFont(lastFont);
        }
    }

    /**
     * Many draw methods finish with this so that clips set by text, band or flash drawing do not
     * limit later drawing.
     */
    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    public final void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setSaveRequested(boolean saveRequested) {
        this.saveRequested = saveRequested;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished() {
        finished = true;
    }

    public final byte getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(byte selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final void setLevel(byte level) {
        this.level = level;
    }

    public final boolean isSoundOn() {
        return soundOn;
    }

    public final void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public final void toggleSound() {
        soundOn = !soundOn;
    }

    // Appends a value to a game's history; the last entry holds the current count
    public final void addHistory(int game, byte value, int mode) {
        int count;
        // The new value goes one past the current count. For example, count 5 puts it at entry 6
        // and makes the count 6. Once the count is 29, entries 0 to 28 each take the value above,
        // the new value lands at 29, and the oldest is lost. Entry 0 is first filled by that
        // shift.
        if ((count = historyData[game][historyData[game].length - 1][mode]) + 1 > historyData[game].length - 2) {
            count = historyData[game].length - 2;
            for (int i = 0; i < historyData[game].length - 2; i++) {
                historyData[game][i][mode] = historyData[game][i + 1][mode];
            }
        } else {
            count++;
        }
        historyData[game][count][mode] = value;
        historyData[game][historyData[game].length - 1][mode] = (byte) count;
        // Saves, sets tierIndex from the new value, and clears the result screen's count-up and
        // scroll so its next draw starts fresh.
        save();
        updateTier(value);
        resetResult();
    }

    /**
     * Maps a 0-100 value to one of seven text ids in steps of 15. For example, 75 gives 40 and 91
     * gives 42; anything at or below 15, including negatives, gives 36.
     */
    private void updateTier(byte value) {
        if (value <= 15) {
            tierIndex = 36;
            return;
        }
        if (value <= 30) {
            tierIndex = 37;
            return;
        }
        if (value <= 45) {
            tierIndex = 38;
            return;
        }
        if (value <= 60) {
            tierIndex = 39;
            return;
        }
        if (value <= 75) {
            tierIndex = 40;
            return;
        }
        if (value <= 90) {
            tierIndex = 41;
            return;
        }
        tierIndex = 42;
    }

    public final void clearPendingScores() {
        for (int i = 0; i < 4; i++) {
            pendingScores[i] = 0;
        }
    }

    public final void commitScores() {
        int count;
        // Same ring rule as addHistory. The count is read from the last slot of score row 0 and
        // written back to the last slot of every row; once full, all four rows and the rating row
        // shift together so that each index stays one commit.
        if ((count = scoreHistory[0][scoreHistory[0].length - 1]) + 1 > scoreHistory[0].length - 2) {
            count = scoreHistory[0].length - 2;
            for (int i = 0; i < scoreHistory[0].length - 2; i++) {
                for (int row = 0; row < 4; row++) {
                    scoreHistory[row][i] = scoreHistory[row][i + 1];
                }
                ratingHistory[i] = ratingHistory[i + 1];
            }
        } else {
            count++;
        }
        for (int i = 0; i < 4; i++) {
            scoreHistory[i][count] = pendingScores[i];
            scoreHistory[i][scoreHistory[0].length - 1] = (byte) count;
        }
        // The rating and the four scores share one index, so their shifts and writes must stay in
        // step.
        ratingHistory[count] = (byte) daysSince;
        ratingHistory[ratingHistory.length - 1] = (byte) count;
        unsaved = false;
        // The date committed is the one last passed to updateDate or setDate; load later compares
        // it with today to set playedToday.
        savedDate[0] = lastYear;
        savedDate[1] = lastMonth;
        savedDate[2] = lastDay;
        save();
        playedToday = true;
    }

    /**
     * Writes in this order: settings bytes and flags, one reserved false, the three date ints,
     * then for mode 0 and then mode 1 all 20 games of 31 bytes. Then come the four score rows, the
     * ratings, the ten unlock booleans and finished: 1424 bytes with the current array sizes. load
     * reads the same order, so both must change together. Any exception aborts silently.
     */
    public final void save() {
        if (saveDisabled) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(selectedIndex);
            out.writeByte(level);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(unsaved);
            out.writeBoolean(false);
            out.writeInt(savedDate[0]);
            out.writeInt(savedDate[1]);
            out.writeInt(savedDate[2]);
            // Mode is the outer loop, so every game's mode-0 bytes come before any mode-1 bytes.
            for (int mode = 0; mode <= 1; mode++) {
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[0][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[1][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[2][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[3][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[4][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[5][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[6][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[7][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[8][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[9][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[10][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[11][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[12][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[13][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[14][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[15][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[16][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[17][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[18][idx][mode]);
                }
                for (byte idx = 0; idx < historyData[0].length; idx++) {
                    out.writeByte(historyData[19][idx][mode]);
                }
            }
            for (byte idx = 0; idx < scoreHistory[0].length; idx++) {
                out.writeByte(scoreHistory[0][idx]);
            }
            for (byte idx = 0; idx < scoreHistory[1].length; idx++) {
                out.writeByte(scoreHistory[1][idx]);
            }
            for (byte idx = 0; idx < scoreHistory[2].length; idx++) {
                out.writeByte(scoreHistory[2][idx]);
            }
            for (byte idx = 0; idx < scoreHistory[3].length; idx++) {
                out.writeByte(scoreHistory[3][idx]);
            }
            for (byte idx = 0; idx < ratingHistory.length; idx++) {
                out.writeByte(ratingHistory[idx]);
            }
            scratch[0] = 0;
            while (scratch[0] < unlockFlags.length) {
                scratch[1] = 0;
                while (scratch[1] < unlockFlags[scratch[0]].length) {
                    out.writeBoolean(unlockFlags[scratch[0]][scratch[1]][0]);
                    out.writeBoolean(unlockFlags[scratch[0]][scratch[1]][1]);
                    scratch[1]++;
                }
                scratch[0]++;
            }
            out.writeBoolean(finished);
            out.flush();
            bytes.flush();
            GameEngine.saveRecord(0, bytes);
            out.close();
            bytes.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns at once when loaded is set. With a stored record it reads fields in save's order and
     * compares the saved date with today's calendar. Without one it installs defaults. Exceptions,
     * including a short record, stop reading silently and leave whatever was already filled.
     */
    public final void load() {
        if (loaded) {
            return;
        }
        try {
            ByteArrayInputStream bytes;
            if ((bytes = GameEngine.loadRecord(0)) != null) {
                DataInputStream in = new DataInputStream(bytes);
                selectedIndex = in.readByte();
                // The level byte and the reserved boolean are read only to keep later fields
                // aligned; their values are discarded.
                in.readByte();
                soundOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                unsaved = in.readBoolean();
                in.readBoolean();
                savedDate[0] = in.readInt();
                savedDate[1] = in.readInt();
                savedDate[2] = in.readInt();
                for (int mode = 0; mode <= 1; mode++) {
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[0][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[1][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[2][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[3][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[4][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[5][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[6][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[7][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[8][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[9][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[10][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[11][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[12][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[13][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[14][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[15][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[16][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[17][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[18][idx][mode] = in.readByte();
                    }
                    for (byte idx = 0; idx < historyData[0].length; idx++) {
                        historyData[19][idx][mode] = in.readByte();
                    }
                }
                for (byte idx = 0; idx < scoreHistory[0].length; idx++) {
                    scoreHistory[0][idx] = in.readByte();
                }
                for (byte idx = 0; idx < scoreHistory[1].length; idx++) {
                    scoreHistory[1][idx] = in.readByte();
                }
                for (byte idx = 0; idx < scoreHistory[2].length; idx++) {
                    scoreHistory[2][idx] = in.readByte();
                }
                for (byte idx = 0; idx < scoreHistory[3].length; idx++) {
                    scoreHistory[3][idx] = in.readByte();
                }
                for (byte idx = 0; idx < ratingHistory.length; idx++) {
                    ratingHistory[idx] = in.readByte();
                }
                scratch[0] = 0;
                while (scratch[0] < unlockFlags.length) {
                    scratch[1] = 0;
                    while (scratch[1] < unlockFlags[scratch[0]].length) {
                        unlockFlags[scratch[0]][scratch[1]][0] = in.readBoolean();
                        unlockFlags[scratch[0]][scratch[1]][1] = in.readBoolean();
                        scratch[1]++;
                    }
                    scratch[0]++;
                }
                finished = in.readBoolean();
                // playedToday needs an exact match of year, zero-based month and day with the
                // device clock.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(System.currentTimeMillis()));
                if (savedDate[0] == calendar.get(Calendar.YEAR) && savedDate[1] == calendar.get(Calendar.MONTH)
                        && savedDate[2] == calendar.get(Calendar.DAY_OF_MONTH)) {
                    playedToday = true;
                } else {
                    playedToday = false;
                }
                fresh = false;
                in.close();
                bytes.close();
                return;
            }
            // No saved record: start with default settings
            unsaved = true;
            // Defaults match resetAll: entry 0 of each unlock pair true, entry 1 false.
            scratch[0] = 0;
            while (scratch[0] < unlockFlags.length) {
                scratch[1] = 0;
                while (scratch[1] < unlockFlags[scratch[0]].length) {
                    unlockFlags[scratch[0]][scratch[1]][1] = false;
                    unlockFlags[scratch[0]][scratch[1]][0] = true;
                    scratch[1]++;
                }
                scratch[0]++;
            }
            finished = false;
            playedToday = false;
            fresh = true;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sets both booleans of every unlock pair but does not save.
     */
    public final void unlockAll() {
        scratch[0] = 0;
        while (scratch[0] < unlockFlags.length) {
            scratch[1] = 0;
            while (scratch[1] < unlockFlags[scratch[0]].length) {
                unlockFlags[scratch[0]][scratch[1]][0] = true;
                unlockFlags[scratch[0]][scratch[1]][1] = true;
                scratch[1]++;
            }
            scratch[0]++;
        }
    }

    /**
     * Clears the result screen's page count, scroll and count-up so the next drawResultScreen
     * starts at the top from 0.
     */
    public final void resetResult() {
        pressCount = 0;
        scrollPos = 0;
        score = 0;
    }

    public final void resetAll() {
        clearHistory();
        scratch[0] = 0;
        while (scratch[0] < unlockFlags.length) {
            scratch[1] = 0;
            while (scratch[1] < unlockFlags[scratch[0]].length) {
                unlockFlags[scratch[0]][scratch[1]][1] = false;
                unlockFlags[scratch[0]][scratch[1]][0] = true;
                scratch[1]++;
            }
            scratch[0]++;
        }
        // clearHistory has just set daysSince back to -1 and the saved date to none, so this call
        // goes past its guard and sets daysSince to 0 from the last known date before saving.
        updateDate(lastYear, lastMonth, lastDay);
        save();
    }

    /**
     * Zeroes both modes of every game, every score row and the ratings, counts included. It
     * forgets the saved date and resets daysSince to -1 so updateDate computes again.
     */
    private void clearHistory() {
        scratch[0] = 0;
        while (scratch[0] <= 1) {
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[0][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[1][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[2][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[3][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[4][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[5][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[6][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[7][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[8][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[9][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[10][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[11][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[12][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[13][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[14][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[15][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[16][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[17][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[18][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[1] = 0;
            while (scratch[1] < historyData[0].length) {
                historyData[19][scratch[1]][scratch[0]] = 0;
                scratch[1]++;
            }
            scratch[0]++;
        }
        scratch[1] = 0;
        while (scratch[1] < scoreHistory[0].length) {
            scoreHistory[0][scratch[1]] = 0;
            scratch[1]++;
        }
        scratch[1] = 0;
        while (scratch[1] < scoreHistory[1].length) {
            scoreHistory[1][scratch[1]] = 0;
            scratch[1]++;
        }
        scratch[1] = 0;
        while (scratch[1] < scoreHistory[2].length) {
            scoreHistory[2][scratch[1]] = 0;
            scratch[1]++;
        }
        scratch[1] = 0;
        while (scratch[1] < scoreHistory[3].length) {
            scoreHistory[3][scratch[1]] = 0;
            scratch[1]++;
        }
        scratch[1] = 0;
        while (scratch[1] < ratingHistory.length) {
            ratingHistory[scratch[1]] = 0;
            scratch[1]++;
        }
        savedDate[0] = -1;
        savedDate[1] = -1;
        savedDate[2] = -1;
        daysSince = -1;
        playedToday = false;
    }

    /**
     * Key codes 32, 4096 and 16384 submit the result only when showArrows allows it, then reset
     * the count-up and release the two sheets it used. Every key then goes on to handleScrollKey,
     * so scrolling works either way.
     */
    public final void handleKey(int key, int value, int slot, int row) {
        switch (key) {
            case 32:
            case 4096:
            case 16384:
                if (showArrows) {
                    submitScore(value, slot, row);
                    score = 0;
                    unloadImage(typoBlueIndex);
                    unloadImage(compteurIndex);
                }
                break;
            default:
                break;
        }
        handleScrollKey(key, tierIndex);
    }

    /**
     * Moves one page at a time. Codes 4 and 131072 go up only while pages are counted down; codes
     * 256 and 262144 go down only while more text lies below. pressCount keeps scrolling from
     * passing the top.
     */
    public final void handleScrollKey(int key, int tier) {
        switch (key) {
            case 4:
            case 131072:
                {
                    // Font 1 must be current because getVisibleLines divides by the current font's
                    // height. drawResultScreen draws its text in font 1, so page sizes match.
                    GameEngine.setFont(1);
                    if (pressCount > 0) {
                        scroll(6, true);
                        addPressCount(-1);
                        return;
                    }
                    break;
                }
            case 256:
            case 262144:
                {
                    GameEngine.setFont(1);
                    if (getTextBoxHeight(tier, 7) - scrollPos > getVisibleLines(6)) {
                        scroll(6, false);
                        addPressCount(1);
                    }
                    break;
                }
            default:
                break;
        }
    }

    public static void resetSoftKey() {
        GameEngine.resetKey(32768, -1);
    }

    // Animates six screen columns closing (direction 0) or opening (direction 1); returns true once idle
    public final boolean updateWipe(int direction, long delta) {
        if (wiping) {
            wipeTime += delta;
            // Column width is rounded up so six columns cover the screen. For example, a width of
            // 176 gives 29 plus 1, so 30.
            columnWidth = GameEngine.screenWidth / 6;
            if (GameEngine.screenWidth % 6 > 0) {
                columnWidth++;
            }
            wipeHeight = GameEngine.screenHeight;
            for (int i = 0; i < 6; i++) {
                // Column i starts 100 ms after column i - 1 and takes 500 ms. At wipeTime 300,
                // column 1 has 200 ms elapsed, so closing gives 30 * 200 / 500 = 12 pixels and
                // opening gives 18. Columns not yet started stay empty when closing and full when
                // opening.
                if (wipeTime > i * 100) {
                    wipeElapsed[i] = wipeTime - i * 100;
                    if (direction != 0) {
                        wipeWidths[i] = columnWidth - (int) (columnWidth * wipeElapsed[i] / 500L);
                        if (wipeWidths[i] < 0) {
                            wipeWidths[i] = 0;
                        }
                        continue;
                    }
                    wipeWidths[i] = (int) (columnWidth * wipeElapsed[i] / 500L);
                    if (wipeWidths[i] <= columnWidth) {
                        continue;
                    }
                } else if (direction == 0) {
                    wipeWidths[i] = 0;
                    continue;
                }
                wipeWidths[i] = columnWidth;
            }
            // Column 5 starts last, so the wipe ends about 1000 ms in, when that column is full
            // (closing) or empty (opening). The timers reset and wiping clears until startWipe.
            if (wipeWidths[5] >= columnWidth && direction == 0 || wipeWidths[5] <= 0 && direction == 1) {
                wipeTime = 0L;
                for (int i = 0; i < 6; i++) {
                    wipeElapsed[i] = 0L;
                }
                wiping = false;
            }
            return false;
        }
        return true;
    }

    // Slides the popup down, holds it for a second, then slides it back; returns true when it is gone
    public final boolean updatePopup(long delta) {
        scrollY += speed;
        // Movement is per call, not per millisecond. On a 208-pixel screen with speed 14, scrollY
        // climbs to 104 + 13 = 117 and stops there.
        if (scrollY > (GameEngine.screenHeight >> 1) + (GameEngine.screenHeight >> 4)) {
            tickAccum += delta;
            scrollY = (GameEngine.screenHeight >> 1) + (GameEngine.screenHeight >> 4);
            // Only the hold phase uses delta. After more than 1000 ms the speed reverses and the
            // popup slides back; the time past 1000 is kept.
            if (tickAccum > 1000L) {
                tickAccum -= 1000L;
                speed = -(speedUnit << 1);
            }
        } else if (scrollY < 0) {
            scrollY = 0;
            speed = speedUnit << 1;
            return true;
        }
        return false;
    }

    /**
     * True while speed is positive, which covers the slide in and the hold. False from the moment
     * the hold ends until the cycle finishes.
     */
    public final boolean isPopupRising() {
        if (speed > 0) {
            return true;
        }
        return false;
    }

    /**
     * Restarts the popup at the top with the inbound speed and a clear hold timer; call it before
     * showing a new popup.
     */
    public final void resetPopup() {
        scrollY = 0;
        tickAccum = 0L;
        speed = speedUnit << 1;
    }
}
