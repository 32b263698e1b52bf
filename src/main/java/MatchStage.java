import javax.microedition.lcdui.Graphics;

/**
 * Round loop for the symbol match: pick a cue and distractors, scroll, wait the level's delay,
 * take one answer, then animate the result. Ten round ends finish the stage.
 */
public final class MatchStage {
    GameScreen canvas;
    int state = -1;
    int nextState = -1;

    // First symbol index of the level's symbol set (0 or 6).
    private int kindOffset = 0;
    private int delay = 0;
    // 0 = cue taken from the lower symbols, 1 = cue taken from the upper symbols (+3).
    private int kind = 0;
    // Number of distractors drawn from the lower symbols.
    private int slots = 0;
    // Number of distractors drawn from the upper symbols.
    private int extra = 0;
    int count = 0;

    short cellWidth;
    int cursor = -1;
    private int matches = -1;
    int[][] layout;
    int[][] tiles;
    int target = -1;
    // Set when the chosen tile matched the cue.
    boolean won;
    int level = 0;
    private int rounds = 0;
    int misses = 0;
    private long elapsed = 0L;

    // Per level: [kindOffset, delay, kind, slots, extra].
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
    private boolean shuffling = false;
    private boolean scored = false;
    boolean firstRun = true;
    int score = 0;

    int[][] cursorFrames = {
        {0, 0, 0, 0}, {0, 0, 21, 21}, {0, 21, 12, 12},
        {0, 33, 5, 5}
    };

    private int[][] frameRects = {
        {0, 0, 9, 9}, {9, 0, 9, 9}, {18, 0, 9, 9}, {27, 0, 9, 9},
        {36, 0, 9, 9}, {45, 0, 9, 9}, {0, 9, 9, 9}, {9, 9, 9, 9},
        {18, 9, 9, 9}, {27, 9, 9, 9}, {36, 9, 9, 9}, {45, 9, 9, 9}
    };

    /**
     * Tiles come from a 3x3 button layout and are shared by every round; setupLevel only resets
     * their fields 2 and 3.
     */
    public MatchStage(GameScreen canvas, int level) {
        this.canvas = canvas;
        nextState = 0;
        this.level = level;
        tiles = this.canvas.getMenuPositions(3, 3, 4);
        cellWidth = (short) (tiles[3][1] - tiles[0][1]);
        GameEngine.loadSounds();
    }

    /**
     * Tiles show by their stage (0 shown, 1 gone, 2 fading through cursorFrames 1..3, 3 blinked
     * off); symbols show on fully shown tiles only, as the state reveals them.
     */
    public final void paintStage(Graphics g) {
        if (state == 7) {
            canvas.drawResultScreen(g, score);
            return;
        }
        GameScreen.resetClip(g);
        canvas.drawBackground(g);
        GameScreen.resetClip(g);
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i][3] == 0 || tiles[i][3] == 2) {
                // Frame 0 is the tile at rest, drawn with the full-size frame 1.
                int frame = Math.max(tiles[i][2], 1);
                GameScreen.drawRegion(g, canvas.getImage(GameScreen.cadrePetitIndex), cursorFrames[frame][0],
                    cursorFrames[frame][1], cursorFrames[frame][2], cursorFrames[frame][3], 0, tiles[i][0],
                    tiles[i][1], 3);
            }
        }
        switch (state) {
        case 2: // the cue alone, to be learned
            drawFrame(g, tiles[4][0], tiles[4][1], layout[0][1]);
            break;

        case 4: // the flash of every symbol on its tile
        case 6: // the sweep reveals the entries up to cursor
            for (int i = 0; i < count; i++) {
                if ((state == 4 || i <= cursor) && tiles[layout[i][0]][3] == 0) {
                    drawFrame(g, tiles[layout[i][0]][0], tiles[layout[i][0]][1], layout[i][1]);
                }
            }
            if (state == 6 && !won && tiles[target][3] == 0) {
                g.drawImage(canvas.getImage(GameScreen.cadreMissIndex), tiles[target][0], tiles[target][1], 3);
            }
            break;
        }
        canvas.drawSoftkeys(g, false, true, -1, 4, true);
        canvas.drawHeader(g, (misses + 1) + "/10", 34, false);
        if (state == 1) {
            canvas.drawScorePopup(g, misses + 1);
        } else if (state == 8) {
            drawLabel(g, won);
        }
    }

    final void drawLabel(Graphics g, boolean flag) {
        if (flag) {
            canvas.drawMessagePopup(g, 45);
        } else {
            canvas.drawMessagePopup(g, 47);
        }
    }

    /**
     * frameRects holds twelve 9x9 cells in two rows of six, indexed by symbol 0..11; frame 7 reads
     * the cell at (9, 9).
     */
    final void drawFrame(Graphics g, int x, int y, int frame) {
        GameScreen.drawRegion(g, canvas.getImage(GameScreen.symbolesIndex),
            frameRects[frame][0], frameRects[frame][1], frameRects[frame][2], frameRects[frame][3], 0, x, y, 3);
    }

    /**
     * A state change requested in one call takes effect at the start of the next, and resetTimer
     * then runs for the new state.
     */
    public final void update(long l) {
        if (nextState != -1) {
            state = nextState;
            nextState = -1;
            resetTimer();
        }
        // Starts the current state's sound once, as soon as effectState is no longer 28.
        if (firstRun && GameEngine.effectState != 28) {
            stopStateSound();
            firstRun = false;
        }
        switch (state) {
        case 0:
            // Level 1 reads timings rows 10..19 and any other level rows 0..9, so rounds must stay
            // below 10 for level 1 and below 20 otherwise.
            if (level == 1) {
                setupLevel(rounds + 10);
            } else {
                setupLevel(rounds);
            }
            canvas.loadImage(GameScreen.fondIndex);
            canvas.loadImage(GameScreen.cadrePetitIndex);
            canvas.loadImage(GameScreen.symbolesIndex);
            canvas.loadImage(GameScreen.cadreMissIndex);
            canvas.initBand();
            nextState = 1;
            return;

        case 2:
            elapsed += l;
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
            elapsed += l;
            if (elapsed > delay) {
                elapsed -= delay;
                nextState = 5;
                return;
            }
            break;

        case 5: // answer window until a key is pressed
            elapsed += l;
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
            elapsed += l;
            // The cue tile reaching stage 1 ends the round; this is counted in misses whether or
            // not it was won.
            if (tiles[layout[0][0]][3] == 1) {
                misses++;
                if (misses < 10) {
                    if (scored) {
                        rounds++;
                    }
                    scored = false;
                    nextState = 8;
                    GameEngine.playSound(32771, 1);
                } else {
                    // At most 10 rounds score 10 each, so score stays at or below 100 and fits in
                    // a byte.
                    canvas.addHistory(1, (byte)score, level);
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
                        shuffling = true;
                    }
                    revealing = false;
                    elapsed -= 500L;
                }
            } else if (shuffling) {
                if (elapsed > 500L) {
                    if (tiles[layout[0][0]][3] == 0) {
                        tiles[layout[0][0]][3] = 3;
                    } else {
                        tiles[layout[0][0]][3] = 0;
                    }
                    // matches starts at -1, so the cue tile toggles 7 times, 500 ms apart, before
                    // the blink stops.
                    matches++;
                    elapsed -= 500L;
                }
                if (matches == 6) {
                    shuffling = false;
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
            if (canvas.updatePopup(l)) {
                state++;
                resetTimer();
            }
            return;

        case 8:
            if (canvas.updatePopup(l)) {
                state = 0;
                resetTimer();
            }
            return;
        }
    }

    // Picks the cue symbol (layout[0]) and its distractors, then places each
    // of them on a distinct random tile.
    private void setupLevel(int level) {
        int i = 0;
        int tmp = 0;
        kindOffset = timings[level][0];
        delay = timings[level][1];
        kind = timings[level][2];
        slots = timings[level][3];
        extra = timings[level][4];
        // Example: row {6, 300, 0, 1, 7} gives count 9, the largest in the table.
        count = slots + extra + 1;
        if (layout != null) {
            layout = null;
        }
        layout = new int[count][2];
        for (i = 0; i < count; i++) {
            layout[i][0] = -1;
        }
        // The cue is kindOffset plus 0..2, moved up by 3 when kind is 1.
        layout[0][1] = (GameEngine.random.nextInt() & 0x7fffffff) % 3 + kindOffset;
        if (kind == 1) {
            layout[0][1] += 3;
        }
        // A lower distractor never equals the cue. Distractors may repeat each other; an upper cue
        // makes every lower draw accepted first time.
        for (i = 0; i < slots; i++) {
            boolean flag = false;
            while (!flag) {
                layout[i + 1][1] = (GameEngine.random.nextInt() & 0x7fffffff) % 3 + kindOffset;
                if (layout[i + 1][1] != layout[0][1]) {
                    flag = true;
                }
            }
        }
        for (i = 0; i < extra; i++) {
            boolean flag1 = false;
            while (!flag1) {
                layout[i + slots + 1][1] = (GameEngine.random.nextInt() & 0x7fffffff) % 3 + kindOffset + 3;
                if (layout[i + slots + 1][1] != layout[0][1]) {
                    flag1 = true;
                }
            }
        }
        // Each entry gets a tile no earlier entry holds; the retry has no limit, so count must not
        // exceed tiles.length.
        for (i = 0; i < count; i++) {
            boolean flag2 = false;
            while (!flag2) {
                flag2 = true;
                int idx = (GameEngine.random.nextInt() & 0x7fffffff) % tiles.length;
                for (int j = 0; j < count; j++) {
                    if (layout[j][0] == idx) {
                        flag2 = false;
                        break;
                    }
                }
                if (flag2) {
                    // tmp is set only by an accepted draw, so a rejected index never reaches
                    // layout.
                    tmp = idx;
                }
            }
            layout[i][0] = tmp;
        }
        for (i = 0; i < tiles.length; i++) {
            tiles[i][2] = 0;
            tiles[i][3] = 0;
        }
        cursor = -1;
        matches = -1;
        target = -1;
        won = false;
        elapsed = 0L;
    }

    /**
     * Entering states 1 and 3 zeroes the clock; entering 2 or 5 starts that state's sound.
     */
    private void resetTimer() {
        switch (state) {
        case 1:
        case 3:
            elapsed = 0L;
            break;
        case 2:
        case 5:
            stopStateSound();
            break;
        }
    }

    private void stopStateSound() {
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
