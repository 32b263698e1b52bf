/*
 * Tests the recall stage, game 0: a full stage keyed through the engine, the answer check against
 * glyph counts set by hand, which row of configs sets each round's item count, and how far apart
 * items with the same glyph are placed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecallTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void fourRoundsPlayedByKeyEndOnTheResult() {
        GameScreen screen = GameScreen.instance;
        int before = screen.getHistoryCount(0, 0);
        Emulator.pressDigit(5);
        assertEquals(25, GameEngine.state);
        assertEquals(0, GameManager.instance.currentGame);
        // Round 2 is keyed wrong, so expected is at most 75.
        int expected = Emulator.playRecall(2);
        assertEquals(expected, Emulator.engine.itemStage.score);
        assertEquals(before + 1, screen.getHistoryCount(0, 0));
        assertEquals(expected, screen.getHistoryValue(before + 1, 0));
    }

    // A stage in phase 4 with glyph 7 blinking, held by items 0, 4 and 9 of ten.
    private static ItemStage askedForGlyphSeven() {
        // setupStage(0) places the items; their glyphs in row 2 are then overwritten.
        ItemStage stage = new ItemStage(GameScreen.instance, 0);
        stage.setupStage(0);
        for (int j = 0; j < stage.itemCount; j++) {
            stage.items[2][j] = j == 0 || j == 4 || j == 9 ? 7 : 2;
        }
        // Item 4 blinks, so the glyph asked for is 7 and the right count is 3, the blinking item
        // included.
        stage.blinkIndex = 4;
        stage.phase = 4;
        return stage;
    }

    @Test
    public void theCountComparesTheBlinkingGlyphAcrossAllItems() {
        ItemStage right = askedForGlyphSeven();
        right.selected = 3;
        right.update(50);
        assertEquals(25, right.score);
        assertFalse(right.shaking);
        assertTrue(right.revealAll);

        ItemStage wrong = askedForGlyphSeven();
        // Two is one short of the three items holding glyph 7, so nothing is scored.
        wrong.selected = 2;
        wrong.update(50);
        assertEquals(0, wrong.score);
        assertTrue(wrong.shaking);
    }

    @Test
    public void roundRofLevelLReadsConfigsRowLTimesFourPlusR() {
        ItemStage stage = new ItemStage(GameScreen.instance, 1);
        for (int row = 0; row < stage.configs.length; row++) {
            // Each row gets a distinct count in column 0, so itemCount shows which row a round
            // read.
            stage.configs[row][0] = 10 + row;
        }
        for (int round = 0; round < 4; round++) {
            while (stage.phase != 2) {
                stage.update(50);
            }
            // Level 1 reads rows 4 to 7: round 2, for example, reads row 6 and gets 16 items.
            assertEquals(10 + 4 + round, stage.itemCount);
            while (stage.phase != 4) {
                stage.update(50);
            }
            // Any answer ends the round; whether it is right does not matter here.
            stage.selected = 1;
            while (stage.phase == 4) {
                stage.update(50);
            }
        }
    }

    // Fifteen items of six glyphs: placed within the sheet's width instead of a tile's, the items
    // crowded the middle and the retries could find no free place.
    @Test
    public void identicalGlyphsEndAtLeastTwiceTheMarginApartAcrossTheGround() {
        ItemStage stage = new ItemStage(GameScreen.instance, 0);
        int left = GameEngine.screenWidth;
        int right = 0;
        for (int setup = 0; setup < 20; setup++) {
            // Each of the 20 layouts is new; left and right collect the extreme x over all of
            // them.
            stage.setupStage(2);
            for (int a = 0; a < stage.itemCount; a++) {
                left = Math.min(left, stage.items[0][a]);
                right = Math.max(right, stage.items[0][a]);
                for (int b = 0; b < a; b++) {
                    if (stage.items[2][a] == stage.items[2][b]) {
                        // Two items with one glyph must be at least 16 apart on x or on y; one
                        // axis is enough.
                        assertTrue(Math.abs(stage.items[0][a] - stage.items[0][b]) >= 16
                                || Math.abs(stage.items[1][a] - stage.items[1][b]) >= 16);
                    }
                }
            }
        }
        // The spread must reach the outer quarter of the screen on each side.
        assertTrue(left < GameEngine.screenWidth / 4 && right > GameEngine.screenWidth * 3 / 4);
    }
}
