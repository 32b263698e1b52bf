import javax.microedition.lcdui.Graphics;

/**
 * Round loop for the symbol match: pick a cue and distractors, scroll, wait the level's delay,
 * take one answer, then animate the result. Ten round ends finish the stage.
 */
public final class MatchStage {
    GameScreen screen;
    int state = -1;
    int nextState = -1;

    // First symbol index of the level's symbol set (0 or 6).
    private int firstSymbol = 0;
    private int delay = 0;
    // 0 = cue taken from the lower symbols, 1 = cue taken from the upper symbols (+3).
    private int kind = 0;
    // Number of distractors drawn from the lower symbols.
    private int lowerDistractors = 0;
    // Number of distractors drawn from the upper symbols.
    private int upperDistractors = 0;
    int count = 0;

    short rowStep;
    int cursor = -1;
    private int blinks = -1;
    int[][] layout;
    int[][] tiles;
    int target = -1;
    // Set when the chosen tile matched the cue.
    boolean won;
    int level = 0;
    private int wins = 0;
    int round = 0;
    private long elapsed = 0L;

    // Per level: [firstSymbol, delay, kind, lowerDistractors, upperDistractors].
    int[][] timings = {
        {0, 1000, 0, 1, 0}, {0, 950, 0, 0, 2}, {0, 900, 0, 1, 2},
        {0, 850, 0, 1, 3}, {0, 800, 0, 2, 3}, {0, 750, 0, 3, 3},
        {0, 700, 1, 3, 4}, {0, 650, 1, 2, 6}, {0, 600, 1, 4, 4},
        {0, 550, 1, 5, 3}, {6, 500, 0, 0, 2}, {6, 450, 1, 0, 3},
        {6, 400, 0, 3, 1}, {6, 350, 1, 3, 2}, {6, 300, 0, 5, 1},
        {6, 300, 1, 2, 6}, {6, 300, 0, 1, 7}, {6, 300, 1, 3, 5},
        {6, 250, 0, 5, 3}, {6, 200, 1, 4, 4}
    };
    boolean pressed = false;
    boolean showing = false;
    private boolean revealing = false;
    private boolean blinking = false;
    private boolean scored = false;
    boolean firstRun = true;
    int score = 0;

    int[][] tileFrames = {
        {0, 0, 0, 0}, {0, 0, 21, 21}, {0, 21, 12, 12},
        {0, 33, 5, 5}
    };

    private int[][] symbolRects = {
        {0, 0, 9, 9}, {9, 0, 9, 9}, {18, 0, 9, 9}, {27, 0, 9, 9},
        {36, 0, 9, 9}, {45, 0, 9, 9}, {0, 9, 9, 9}, {9, 9, 9, 9},
        {18, 9, 9, 9}, {27, 9, 9, 9}, {36, 9, 9, 9}, {45, 9, 9, 9}
    };

    /**
     * Tiles come from a 3x3 button layout and are shared by every round; setupLevel only resets
     * their fields 2 and 3.
     */
    public MatchStage(GameScreen screen, int level) {
        this.screen = screen;
        nextState = 0;
        this.level = level;
        tiles = this.screen.getMenuPositions(3, 3, 4);
        rowStep = (short) (tiles[3][1] - tiles[0][1]);
        GameEngine.loadSounds();
    }

    /**
     * Tiles show by their stage (0 shown, 1 gone, 2 fading through tileFrames 1..3, 3 blinked
     * off); symbols show on fully shown tiles only, as the state reveals them.
     */
    public final void paintStage(Graphics g) {
        if (state == 7) {
            screen.drawResultScreen(g, score);
            return;
        }
        GameScreen.resetClip(g);
        screen.drawBackground(g);
        GameScreen.resetClip(g);
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][3] == 0 || tiles[i][3] == 2) {
                // Frame 0 is the tile at rest, drawn with the full-size frame 1.
                int frame = Math.max(tiles[i][2], 1);
                GameScreen.drawRegion(g, screen.getImage(GameScreen.cadrePetitIndex), tileFrames[frame][0],
                    tileFrames[frame][1], tileFrames[frame][2], tileFrames[frame][3], 0, tiles[i][0],
                    tiles[i][1], 3);
            }
        }
        switch (state) {
        case 2: // the cue alone, to be learned
            drawSymbol(g, tiles[4][0], tiles[4][1], layout[0][1]);
            break;

        case 4: // the flash of every symbol on its tile
        case 6: // the sweep reveals the entries up to cursor
            for (int i = 0; i < count; i++) {
                if ((state == 4 || i <= cursor) && tiles[layout[i][0]][3] == 0) {
                    drawSymbol(g, tiles[layout[i][0]][0], tiles[layout[i][0]][1], layout[i][1]);
                }
            }
            if (state == 6 && !won && tiles[target][3] == 0) {
                g.drawImage(screen.getImage(GameScreen.cadreMissIndex), tiles[target][0], tiles[target][1], 3);
            }
            break;
        }
        screen.drawSoftkeys(g, false, true, -1, 4, true);
        screen.drawHeader(g, (round + 1) + "/10", 34, false);
        if (state == 1) {
            screen.drawScorePopup(g, round + 1);
        } else if (state == 8) {
            drawLabel(g, won);
        }
    }

    final void drawLabel(Graphics g, boolean right) {
        if (right) {
            screen.drawMessagePopup(g, 45);
        } else {
            screen.drawMessagePopup(g, 47);
        }
    }

    /**
     * symbolRects holds twelve 9x9 cells in two rows of six, indexed by symbol 0..11; symbol 7 reads
     * the cell at (9, 9).
     */
    final void drawSymbol(Graphics g, int x, int y, int symbol) {
        GameScreen.drawRegion(g, screen.getImage(GameScreen.symbolesIndex),
            symbolRects[symbol][0], symbolRects[symbol][1], symbolRects[symbol][2], symbolRects[symbol][3], 0, x, y, 3);
    }

    /**
     * A state change requested in one call takes effect at the start of the next, and enterState
     * then runs for the new state.
     */
    public final void update(long delta) {
        if (nextState != -1) {
            state = nextState;
            nextState = -1;
            enterState();
        }
        // Starts the current state's sound once, as soon as effectState is no longer 28.
        if (firstRun && GameEngine.effectState != 28) {
            playStateSound();
            firstRun = false;
        }
        switch (state) {
        case 0:
            // Level 1 reads timings rows 10..19 and any other level rows 0..9, so wins must stay
            // below 10 for level 1 and below 20 otherwise.
            if (level == 1) {
                setupLevel(wins + 10);
            } else {
                setupLevel(wins);
            }
            screen.loadImage(GameScreen.fondIndex);
            screen.loadImage(GameScreen.cadrePetitIndex);
            screen.loadImage(GameScreen.symbolesIndex);
            screen.loadImage(GameScreen.cadreMissIndex);
            screen.initBand();
            nextState = 1;
            return;

        case 2:
            elapsed += delta;
            if (elapsed > 3000L) {
                // Subtracting keeps the overshoot, so the next timed state does not lose those
                // milliseconds.
                elapsed -= 3000L;
                nextState = 3;
                releaseSounds();
                return;
            }
            break;

        case 4: // wait the level's delay, then open the answer window
            elapsed += delta;
            if (elapsed > delay) {
                elapsed -= delay;
                nextState = 5;
                return;
            }
            break;

        case 5: // answer window until a key is pressed
            elapsed += delta;
            if (pressed) {
                releaseSounds();
                // The answer is right only when target is the tile holding the cue, layout[0][0].
                if (layout[0][0] == target) {
                    score += 10;
                    scored = true;
                    won = true;
                    elapsed = 0L;
                    GameEngine.playSound(32769, 1);
                } else {
                    GameEngine.playOnce(32770);
                }
                nextState = 6;
                showing = true;
            }
            pressed = false;
            return;

        case 6: // resolve: cursor sweep, reveal, blink, then next round
            elapsed += delta;
            // The cue tile reaching stage 1 ends the round; round counts it whether or not
            // it was won.
            if (tiles[layout[0][0]][3] == 1) {
                round++;
                if (round < 10) {
                    if (scored) {
                        wins++;
                    }
                    scored = false;
                    nextState = 8;
                    GameEngine.playSound(32771, 1);
                } else {
                    // At most 10 rounds score 10 each, so score stays at or below 100 and fits in
                    // a byte.
                    screen.addHistory(1, (byte)score, level);
                    releaseSounds();
                    GameScreen.resetSoftKey();
                    nextState = 7;
                }
            }
            if (showing) {
                // The cursor moves one tile per update through all count entries, then the board
                // holds for 1000 ms.
                if (cursor < count) {
                    cursor++;
                    elapsed = 0L;
                } else if (elapsed > 1000L) {
                    for (int i = 0; i < tiles.length; i++) {
                        tiles[i][3] = 2;
                    }
                    tiles[target][3] = 0;
                    tiles[layout[0][0]][3] = 0;
                    showing = false;
                    revealing = true;
                    elapsed -= 1000L;
                }
            } else if (revealing) {
                // Fading tiles step through frames 1, 2 and 3 every 100 ms and drop to stage 1
                // from 300 ms on.
                for (int i = 0; i < tiles.length; i++) {
                    if (tiles[i][3] == 2) {
                        if (elapsed < 100L) {
                            tiles[i][2] = 1;
                        } else if (elapsed < 200L) {
                            tiles[i][2] = 2;
                        } else if (elapsed < 300L) {
                            tiles[i][2] = 3;
                        } else {
                            tiles[i][3] = 1;
                        }
                    }
                }
                if (elapsed > 500L) {
                    // Only a wrong answer blinks the cue tile; a right one goes straight to the
                    // final branch.
                    if (layout[0][0] != target) {
                        tiles[layout[0][0]][3] = 0;
                        blinking = true;
                    }
                    revealing = false;
                    elapsed -= 500L;
                }
            } else if (blinking) {
                if (elapsed > 500L) {
                    if (tiles[layout[0][0]][3] == 0) {
                        tiles[layout[0][0]][3] = 3;
                    } else {
                        tiles[layout[0][0]][3] = 0;
                    }
                    // blinks starts at -1, so the cue tile toggles 7 times, 500 ms apart, before
                    // the blink stops.
                    blinks++;
                    elapsed -= 500L;
                }
                if (blinks == 6) {
                    blinking = false;
                    return;
                }
            } else {
                // Putting both tiles in stage 1 makes the check at the top of this case end the
                // round on the next update.
                tiles[target][3] = 1;
                tiles[layout[0][0]][3] = 1;
            }
            return;

        case 1: // wait for the scroll to finish
        case 3:
            if (screen.updatePopup(delta)) {
                state++;
                enterState();
            }
            return;

        case 8:
            if (screen.updatePopup(delta)) {
                state = 0;
                enterState();
            }
            return;
        }
    }

    // Picks the cue symbol (layout[0]) and its distractors, then places each
    // of them on a distinct random tile.
    private void setupLevel(int row) {
        int i = 0;
        int tile = 0;
        firstSymbol = timings[row][0];
        delay = timings[row][1];
        kind = timings[row][2];
        lowerDistractors = timings[row][3];
        upperDistractors = timings[row][4];
        // Example: row {6, 300, 0, 1, 7} gives count 9, the largest in the table.
        count = lowerDistractors + upperDistractors + 1;
        if (layout != null) {
            layout = null;
        }
        layout = new int[count][2];
        for (i = 0; i < count; i++) {
            layout[i][0] = -1;
        }
        // The cue is firstSymbol plus 0..2, moved up by 3 when kind is 1.
        layout[0][1] = (GameEngine.random.nextInt() & 0x7fffffff) % 3 + firstSymbol;
        if (kind == 1) {
            layout[0][1] += 3;
        }
        // A lower distractor never equals the cue. Distractors may repeat each other; an upper cue
        // makes every lower draw accepted first time.
        for (i = 0; i < lowerDistractors; i++) {
            boolean accepted = false;
            while (!accepted) {
                layout[i + 1][1] = (GameEngine.random.nextInt() & 0x7fffffff) % 3 + firstSymbol;
                if (layout[i + 1][1] != layout[0][1]) {
                    accepted = true;
                }
            }
        }
        for (i = 0; i < upperDistractors; i++) {
            boolean accepted = false;
            while (!accepted) {
                layout[i + lowerDistractors + 1][1] = (GameEngine.random.nextInt() & 0x7fffffff) % 3 + firstSymbol + 3;
                if (layout[i + lowerDistractors + 1][1] != layout[0][1]) {
                    accepted = true;
                }
            }
        }
        // Each entry gets a tile no earlier entry holds; the retry has no limit, so count must not
        // exceed tiles.length.
        for (i = 0; i < count; i++) {
            boolean free = false;
            while (!free) {
                free = true;
                int idx = (GameEngine.random.nextInt() & 0x7fffffff) % tiles.length;
                for (int j = 0; j < count; j++) {
                    if (layout[j][0] == idx) {
                        free = false;
                        break;
                    }
                }
                if (free) {
                    // tile is set only by an accepted draw, so a rejected index never reaches
                    // layout.
                    tile = idx;
                }
            }
            layout[i][0] = tile;
        }
        for (i = 0; i < tiles.length; i++) {
            tiles[i][2] = 0;
            tiles[i][3] = 0;
        }
        cursor = -1;
        blinks = -1;
        target = -1;
        won = false;
        elapsed = 0L;
    }

    /**
     * Entering states 1 and 3 zeroes the clock; entering 2 or 5 starts that state's sound.
     */
    private void enterState() {
        switch (state) {
        case 1:
        case 3:
            elapsed = 0L;
            break;
        case 2:
        case 5:
            playStateSound();
            break;
        }
    }

    private void playStateSound() {
        switch (state) {
        case 2:
            GameEngine.playSound(32772, -1);
            return;
        case 5:
            GameEngine.playSound(32773, -1);
            return;
        }
    }

    /**
     * Stops every sound this stage uses, whichever is playing.
     */
    static void releaseSounds() {
        GameEngine.stopSound(32773);
        GameEngine.stopSound(32769);
        GameEngine.stopSound(32770);
        GameEngine.stopSound(32771);
        GameEngine.stopSound(32772);
    }
}
