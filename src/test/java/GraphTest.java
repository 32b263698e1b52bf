/*
 * Plays recall through the real engine, confirms its result and checks the graph that follows,
 * then starts a second engine over the same in-memory store to see that the result was saved. The
 * other test adds eight match points and pages the graph. Emulator.start runs once for the class,
 * so both tests share its engine and store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void aConfirmedResultShowsItsGraphAndSurvivesARestart() throws Exception {
        // On the menu, digit 5 is the select key and menuIndex starts at 0, so this opens recall,
        // game 0.
        Emulator.pressDigit(5);
        int level = Emulator.engine.itemStage.level;
        int score = Emulator.playRecall(-1);
        // Page the tier text to its end; confirm is taken once it is there.
        for (int i = 0; i < 100 && GameEngine.state == 25; i++) {
            Emulator.pressDigit(8);
            Emulator.pressDigit(5);
        }
        assertEquals(14, GameEngine.state);
        GameScreen screen = GameScreen.instance;
        // Row 30 of percentHistory holds the count; one confirmed result is one point, kept in row
        // 1.
        int count = screen.percentHistory[30][level];
        assertEquals(1, count);
        assertEquals(score, screen.percentHistory[count][level]);
        assertEquals(level, screen.highlightRow);

        // The newest point of the level just played blinks: shown in the first half second.
        screen.clock = 200;
        // The state 42 pass set barPoints to -1, so the point's coordinates are read only after
        // these paints.
        for (int i = 0; i < 30; i++) {
            Emulator.engine.paint(Emulator.graphics);
        }
        // Column count minus offset is the newest point's slot in view: with one point and offset
        // 0, slot 1. Row 0 gives x and row level + 2 gives y.
        int x = screen.barPoints[0][count - screen.getScrollOffset()];
        int y = screen.barPoints[level + 2][count - screen.getScrollOffset()];
        assertEquals(0, Emulator.pixel(x, y));
        screen.clock = 700;
        Emulator.engine.paint(Emulator.graphics);
        assertTrue(Emulator.pixel(x, y) != 0);

        Emulator.pressDigit(5);
        assertEquals(1, GameEngine.state);

        // A new MIDlet builds a new engine and GameScreen from the same store; drive stops its
        // loop thread.
        GameManager restarted = new GameManager();
        restarted.startApp();
        Emulator.drive(restarted);
        assertTrue(GameScreen.instance != screen);
        assertFalse(GameScreen.instance.isFresh());
        // getHistoryValue is given no game, so currentGame is pointed at recall first.
        GameManager.instance.currentGame = 0;
        assertEquals(1, GameScreen.instance.getHistoryCount(0, level));
        assertEquals(score, GameScreen.instance.getHistoryValue(1, level));
        // Four right rounds give 100 and set the unlock; a count past 9 is keyed as a wrong 1,
        // leaving 75, which does not.
        assertEquals(score >= 80, GameScreen.instance.unlockFlags[0][0][1]);
        Emulator.pressDigit(5);
        assertEquals(score >= 80 ? 1 : 0, Emulator.engine.itemStage.level);
    }

    @Test
    public void theGraphScrollsWithinTheHistory() {
        GameManager.instance.currentGame = 1;
        for (int i = 0; i < 8; i++) {
            GameScreen.instance.addHistory(1, (byte) (10 * i), 1);
        }
        GameEngine.state = 42;
        Emulator.step();
        assertEquals(14, GameEngine.state);
        // Eight points with six in view: the pass sets offset 8 - 6 = 2, the newest end.
        assertEquals(2, GameScreen.instance.getScrollOffset());
        // Digit 6 pages right only below count - 6, so at 2 it is ignored.
        Emulator.pressDigit(6);
        assertEquals(2, GameScreen.instance.getScrollOffset());
        // Digit 4 pages left down to 0: 2, 1, 0, and the third press does nothing.
        Emulator.pressDigit(4);
        Emulator.pressDigit(4);
        Emulator.pressDigit(4);
        assertEquals(0, GameScreen.instance.getScrollOffset());
        Emulator.pressDigit(6);
        assertEquals(1, GameScreen.instance.getScrollOffset());
        Emulator.pressDigit(5);
        assertEquals(1, GameEngine.state);
    }
}
