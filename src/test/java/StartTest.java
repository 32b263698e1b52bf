/*
 * Starts the emulator, runs a single step, then checks what GameEngine and GameScreen.instance
 * hold afterwards: state 1, a fresh instance, one of two sampled unlock flags set, zero days, and
 * a band bound 14 below screenHeight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartReadsDefaultsAndShowsTheMenu() throws Exception {
        Emulator.start();
        Emulator.step();
        assertEquals(1, GameEngine.state);
        assertTrue(GameScreen.instance.isFresh());
        assertTrue(GameScreen.instance.unlockFlags[0][0][0]);
        assertFalse(GameScreen.instance.unlockFlags[0][1][1]);
        assertEquals(0, GameScreen.instance.getDaysSince());
        assertEquals(GameEngine.screenHeight - 14, GameScreen.instance.getBandBound(1));
    }
}
