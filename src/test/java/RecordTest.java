/*
 * Checks GameScreen's kept data: the per-game history and the score and rating rows hold at most
 * 29 values and drop the oldest, the saved date keeps or clears the history by its distance from
 * today, and a record cut short still loads the fields before its end. Three of the four tests use
 * a screen never loaded from the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static GameScreen unsavedScreen() {
        // Built without load(), so records left by other tests do not feed it; saveDisabled is set
        // on it as well.
        GameScreen screen = new GameScreen();
        screen.saveDisabled = true;
        return screen;
    }

    @Test
    public void historyKeepsTheNewest29ValuesOnceFull() {
        GameScreen screen = unsavedScreen();
        // getHistoryValue is given no game, so currentGame is set to the game being filled.
        GameManager.instance.currentGame = 6;
        for (int i = 1; i <= 29; i++) {
            screen.addHistory(6, (byte) i, 0);
        }
        assertEquals(29, screen.getHistoryCount(6, 0));
        assertEquals(29, screen.getHistoryValue(29, 0));
        // The 30th value pushes out the oldest: slot 1 now holds 2 and slot 29 holds 30.
        screen.addHistory(6, (byte) 30, 0);
        assertEquals(29, screen.getHistoryCount(6, 0));
        assertEquals(30, screen.getHistoryValue(29, 0));
        assertEquals(2, screen.getHistoryValue(1, 0));
        // Level 1 keeps its own count, untouched by level 0 values.
        assertEquals(0, screen.getHistoryCount(6, 1));
    }

    @Test
    public void fullScoreHistoryShiftsTheRatingRowWithIt() {
        GameScreen screen = unsavedScreen();
        for (int i = 1; i <= 30; i++) {
            screen.daysSince = i;
            // After 30 commits only commits 2 to 30 remain, so rating slot 1 reads 2 and slot 29
            // reads 30.
            screen.commitScores();
        }
        assertEquals(29, screen.getScoreCount());
        assertEquals(29, screen.getRatingCount());
        assertEquals(30, screen.getRating((byte) 29));
        assertEquals(29, screen.getRating((byte) 28));
        assertEquals(2, screen.getRating((byte) 1));
    }

    // A screen saved on 1 January 2026 with one history value, opened on the given date.
    private static GameScreen openedAfter(int year, int month, int day) {
        GameScreen screen = unsavedScreen();
        screen.savedDate[0] = 2026;
        // Months are 0-based, as Calendar gives them.
        screen.savedDate[1] = 0;
        screen.savedDate[2] = 1;
        // One value is added so that a clear can be seen.
        screen.addHistory(0, (byte) 60, 0);
        screen.updateDate(year, month, day);
        return screen;
    }

    @Test
    public void theDateGapKeepsOrClearsTheHistory() {
        GameScreen same = openedAfter(2026, 0, 1);
        assertEquals(0, same.getDaysSince());
        assertTrue(same.isPlayedToday());

        // Month 8, day 14 of the same year is 243 + 13 = 256 days after the save, and the history
        // stays.
        GameScreen later = openedAfter(2026, 8, 14);
        assertEquals(256, later.getDaysSince());
        assertFalse(later.isPlayedToday());
        assertEquals(1, later.getHistoryCount(0, 0));

        // One day more, 257 days, clears the history and marks the saved date unset with -1.
        GameScreen tooLate = openedAfter(2026, 8, 15);
        assertEquals(0, tooLate.getDaysSince());
        assertEquals(0, tooLate.getHistoryCount(0, 0));
        assertEquals(-1, tooLate.savedDate[0]);

        // A today that falls before the saved date also clears the history.
        GameScreen earlier = openedAfter(2025, 11, 31);
        assertEquals(0, earlier.getDaysSince());
        assertFalse(earlier.isPlayedToday());
        assertEquals(0, earlier.getHistoryCount(0, 0));
    }

    @Test
    public void aShortRecordKeepsTheFieldsReadBeforeItsEnd() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[6]);
        out.writeInt(2025);
        out.writeInt(3);
        out.writeInt(9);
        out.write(new byte[] {0, 44, 55});
        // saveRecord puts index 0 at record id 1, replacing that record if the store already has
        // one, so load() reads these bytes.
        GameEngine.saveRecord(0, bytes);

        GameScreen screen = new GameScreen();
        screen.load();
        GameManager.instance.currentGame = 0;
        assertEquals(2025, screen.savedDate[0]);
        assertEquals(9, screen.savedDate[2]);
        assertEquals(55, screen.getHistoryValue(2, 0));
        // Fields past the record's end keep their defaults: the screen still reads as fresh and no
        // unlock is set.
        assertTrue(screen.isFresh());
        assertFalse(screen.unlockFlags[0][0][0]);
    }
}
