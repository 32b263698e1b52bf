/*
 * Tests share one GameScreen, built once after the emulator starts and with saveDisabled set; each
 * test records a score with addHistory, then calls drawResultScreen once per frame and handleKey
 * to check the count-up, tier choice and paging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResultScreenTest {
    private static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        screen = new GameScreen();
        screen.saveDisabled = true;
    }

    private static int shownScore() throws Exception {
        Field field = GameScreen.class.getDeclaredField("score");
        field.setAccessible(true);
        // The field is a byte, so getByte reads it and widens it to int.
        return field.getByte(screen);
    }

    @Test
    public void theScoreCountsUpByFiveToItsTargetAndPicksItsTier() throws Exception {
        screen.addHistory(5, (byte) 73, 0);
        // Fourteen frames at five per frame reach 70; the fifteenth would give 75 and is held at
        // the target 73.
        for (int i = 0; i < 14; i++) {
            screen.drawResultScreen(Emulator.graphics, 73);
        }
        assertEquals(70, shownScore());
        screen.drawResultScreen(Emulator.graphics, 73);
        assertEquals(73, shownScore());
        screen.drawResultScreen(Emulator.graphics, 73);
        assertEquals(73, shownScore());

        // Pairs of score and expected tier index on either side of two tier boundaries; each
        // addHistory call also resets the shown score to 0.
        int[][] edges = {{15, 36}, {16, 37}, {90, 41}, {91, 42}};
        for (int i = 0; i < edges.length; i++) {
            screen.addHistory(5, (byte) edges[i][0], 0);
            assertEquals(edges[i][1], screen.getTierIndex());
            assertEquals(0, shownScore());
        }
    }

    @Test
    public void confirmIsTakenOnlyOnceTheTierTextIsPagedToItsEnd() {
        screen.addHistory(5, (byte) 50, 0);
        GameEngine.setFont(1);
        int lines = screen.getTextBoxHeight(screen.getTierIndex(), 7);
        int visible = screen.getVisibleLines(6);
        // The text must be longer than one page so that paging is exercised.
        assertTrue(lines > visible);
        for (int i = 0; i < 12; i++) {
            screen.drawResultScreen(Emulator.graphics, 50);
        }
        // A known state lets the unchanged value show that the key was ignored.
        GameEngine.state = 25;
        screen.handleKey(32, 50, 0, 0);
        assertEquals(25, GameEngine.state);

        while (lines - screen.getScrollPos() > visible) {
            screen.handleKey(256, 50, 0, 0);
        }
        // Each press advances one full page, and the extra press afterwards must not scroll past
        // the end.
        assertEquals(screen.getPressCount() * visible, screen.getScrollPos());
        screen.handleKey(256, 50, 0, 0);
        assertEquals(screen.getPressCount() * visible, screen.getScrollPos());
        screen.handleKey(4, 50, 0, 0);
        screen.drawResultScreen(Emulator.graphics, 50);
        assertFalse(screen.areArrowsShown());
        screen.handleKey(4096, 50, 0, 0);
        assertEquals(25, GameEngine.state);

        screen.handleKey(262144, 50, 0, 0);
        screen.drawResultScreen(Emulator.graphics, 50);
        assertTrue(screen.areArrowsShown());
        screen.handleKey(16384, 50, 0, 0);
        assertEquals(42, GameEngine.state);
    }
}
