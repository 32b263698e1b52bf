/*
 * Plays the match stage, game 1, both through the engine's keys and by calling MatchStage.update
 * directly. The tests check the 10 points per right round, the cue's blink after a wrong answer,
 * that won is cleared between rounds and that a finished stage adds exactly one history point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    // The tile key one past the cue's tile: always a wrong answer.
    private static int wrongKey(MatchStage stage) {
        // layout[0][0] is the cue's tile, 0 to 8, keyed as that number plus 1; this returns the
        // next tile's key, so cue 8 gives key 1, which is tile 0.
        return (stage.layout[0][0] + 1) % 9 + 1;
    }

    @Test
    public void tenRoundsPlayedByKeyEndOnTheResultAndRecordOnce() {
        GameScreen screen = GameScreen.instance;
        int before = screen.getHistoryCount(1, 0);
        // Digit 8 moves the menu down to match; digit 5 starts it.
        Emulator.pressDigit(8);
        Emulator.pressDigit(5);
        assertEquals(24, GameEngine.state);
        assertEquals(1, GameManager.instance.currentGame);
        MatchStage stage = Emulator.engine.matchStage;
        int expected = 0;
        for (int round = 0; round < 10; round++) {
            // State 5 is the only state in which a digit is taken as an answer.
            while (stage.state != 5) {
                Emulator.step();
            }
            if (round == 3 || round == 7) {
                Emulator.pressDigit(wrongKey(stage));
            } else {
                Emulator.pressDigit(stage.layout[0][0] + 1);
                expected += 10;
            }
            Emulator.step();
            assertEquals(round != 3 && round != 7, stage.won);
        }
        // State 7 is the result; the further 40 passes, two seconds, would show a second record if
        // one were added.
        while (stage.state != 7) {
            Emulator.step();
        }
        for (int i = 0; i < 40; i++) {
            Emulator.step();
        }
        // Eight right rounds at 10 points each.
        assertEquals(80, expected);
        assertEquals(expected, stage.score);
        assertEquals(before + 1, screen.getHistoryCount(1, 0));
        assertEquals(expected, screen.getHistoryValue(before + 1, 0));
    }

    /** Plays the stage's current round with a right or wrong answer; true when the cue tile blinked. */
    private static boolean playRound(MatchStage stage, boolean right) {
        while (stage.state != 5) {
            stage.update(50);
        }
        // target is the 0-based tile, so the wrong key is shifted down by one here.
        stage.target = right ? stage.layout[0][0] : wrongKey(stage) - 1;
        stage.pressed = true;
        boolean blinked = false;
        // States 5 and 6 both belong to the answer in progress; a blink is column 3 of the cue's
        // tile reading 3 in any pass.
        while (stage.state == 5 || stage.state == 6) {
            stage.update(50);
            blinked |= stage.tiles[stage.layout[0][0]][3] == 3;
        }
        return blinked;
    }

    @Test
    public void rightAnswersScoreTenAndOnlyWrongOnesBlinkTheCue() {
        MatchStage stage = new MatchStage(GameScreen.instance, 0);
        assertFalse(playRound(stage, true));
        assertEquals(10, stage.score);
        assertTrue(stage.won);
        assertTrue(playRound(stage, false));
        assertEquals(10, stage.score);
        assertFalse(stage.won);
        assertEquals(2, stage.round);
    }

    @Test
    public void wonIsClearedForTheNextRound() {
        MatchStage stage = new MatchStage(GameScreen.instance, 0);
        playRound(stage, true);
        // Runs on until state 1 comes round again, where won must already be false.
        while (stage.state != 1) {
            stage.update(50);
        }
        assertFalse(stage.won);
    }

    @Test
    public void theTenthRoundEndRecordsOnce() {
        GameScreen screen = GameScreen.instance;
        GameManager.instance.currentGame = 1;
        MatchStage stage = new MatchStage(screen, 1);
        // Starting at round 9 makes this round the tenth and last.
        stage.round = 9;
        int before = screen.getHistoryCount(1, 1);
        playRound(stage, true);
        // A hundred passes, five seconds, give time for a second record to show if one were made.
        for (int i = 0; i < 100; i++) {
            stage.update(50);
        }
        assertEquals(7, stage.state);
        assertEquals(before + 1, screen.getHistoryCount(1, 1));
        // One right round on a new stage scores 10.
        assertEquals(10, screen.getHistoryValue(before + 1, 1));
    }
}
