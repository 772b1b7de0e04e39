/*
 * Drives the game's score board (HighScoreCanvas) on one running MIDlet. It reads whatever
 * Displayable is current and its fields by reflection. The board's state field is 0 for the local
 * table, 1 for a new high score and 4 for the online view. Tests run in name order: t2 launches
 * the score server that t3 and t4 rely on, and t5 damages the record store last. stopServer kills
 * that process after the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The score board on one running MIDlet, with the stand-in score server that gts.jad points the gateway at. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreBoardTest extends GameDriver {
    /**
     * Null until t2 launches the server.
     */
    private static Process server;

    @BeforeClass
    public static void startGame() throws Exception {
        startAtMainMenu();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * Whatever the display shows, which during name entry is a Form or an Alert rather than the
     * board.
     */
    private static Object board() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private static Object boardValue(String name) throws Exception {
        return get(board(), name);
    }

    private static void waitForState(int state) throws Exception {
        // Compared by class name because the game's classes live in the MIDlet's class loader, so
        // the test cannot use instanceof against them.
        waitFor("score board state " + state, () -> board().getClass().getName().equals("HighScoreCanvas") && (Integer) boardValue("state") == state);
    }

    private static void openTable() throws Exception {
        // Entry 6 of the main menu opens the table in state 0.
        for (int i = 0; i < 7 && (Integer) get("GameCanvas", "menuIndex") != 6; i++) {
            press(RIGHT);
        }
        press(SELECT);
        waitForState(0);
    }

    private static void leaveTable() throws Exception {
        press(SOFT_LEFT);
        // The board hands the display back to the game canvas, which must be on the main menu.
        waitFor("main menu", () -> board() == get("GTSMIDlet", "game") && screen() == 2);
    }

    /** What the game does on giving up: hides itself and hands the score to a new board. */
    private static void submit(int score) throws Throwable {
        set("GameCanvas", "visible", false);
        // publicLookup only reaches public members, so this relies on the constructor and
        // submitScore being public. The board gets the Display and the game canvas to return to,
        // and the first submitScore argument is fixed at 110.
        Class<?> type = gameClass("HighScoreCanvas");
        Object canvas = MethodHandles.publicLookup().findConstructor(type, MethodType.methodType(void.class, Display.class, Displayable.class))
            .invoke(Display.getDisplay(midlet), get("GTSMIDlet", "game"));
        MethodHandles.publicLookup().findVirtual(type, "submitScore", MethodType.methodType(void.class, int.class, int.class)).invoke(canvas, 110, score);
    }

    /** Types a name into the form and picks its OK command, as the phone's form does. */
    private static void enterName(Object board, String name) throws Exception {
        ((TextField) get(board, "nameField")).setString(name);
        ((CommandListener) board).commandAction((Command) get(board, "okCommand"), (Form) board());
    }

    @Test
    public void t1LocalTableIsCreatedPagesAndReturns() throws Exception {
        openTable();
        // A fresh record store gives five default rows.
        assertArrayEquals(new String[] {"empty", "empty", "empty", "empty", "empty"}, (String[]) boardValue("names"));
        assertArrayEquals(new String[] {"0", "0", "0", "0", "0"}, (String[]) boardValue("scores"));
        String password = (String) boardValue("playerPass");
        // Leaving and reopening the table must keep the same password, so it is stored with the
        // table.
        assertNotEquals("not one password shared by every phone", "123456", password);
        leaveTable();
        openTable();
        assertEquals("kept with the table", password, boardValue("playerPass"));
        // After two DOWN presses the page is 1, not 2 or back to 0.
        press(DOWN);
        press(DOWN);
        assertEquals(1, boardValue("page"));
        press(UP);
        assertEquals(0, boardValue("page"));
        leaveTable();
    }

    @Test
    public void t2OnlineViewShowsChartOrConnectionFailure() throws Exception {
        openTable();
        // No server is listening yet, so the online view opens in its failure form: onlineMode is
        // false and entry 0 holds the failure text.
        press(SOFT_RIGHT);
        waitForState(4);
        assertFalse("the stand-in is not running yet", (Boolean) boardValue("onlineMode"));
        assertEquals("网络连接失败", ((String[]) boardValue("onlineEntries"))[0]);
        press(SELECT);
        waitForState(0);
        // Runs the server source file with the current JDK's java launcher in single-file mode on
        // port 8780, sharing the test's console output.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ScoreServer.java", "8780").inheritIO().start();
        // Polls until a TCP connection to the port succeeds, so the board's next request finds the
        // server up.
        waitFor("score server", () -> {
            try (Socket socket = new Socket("127.0.0.1", 8780)) {
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
        // SELECT in state 0 also opens the online view. Entry 1 now holds the text the board shows
        // for an empty chart.
        press(SELECT);
        waitForState(4);
        assertTrue((Boolean) boardValue("onlineMode"));
        assertEquals("目前没有玩家", ((String[]) boardValue("onlineEntries"))[1]);
        press(SOFT_RIGHT);
        waitForState(0);
        leaveTable();
    }

    @Test
    public void t3HighScoreNameEntryInsertsAndSaves() throws Throwable {
        // Against five rows of 0, a score of 0 beats none, so no name prompt appears.
        submit(0); // beats no row
        waitForState(0);
        leaveTable();
        submit(300);
        waitForState(1);
        // Cancelling the prompt keeps the table unchanged.
        press(SOFT_LEFT); // cancel
        waitForState(0);
        assertEquals("empty", ((String[]) boardValue("names"))[0]);
        leaveTable();
        // 300 and then 500 are each entered through the form. An empty name and one with a space
        // each bring an error Alert, which returns to the form.
        for (int score : new int[] {300, 500}) {
            submit(score);
            waitForState(1);
            Object board = board();
            press(SELECT);
            waitFor("name form", () -> board() instanceof Form);
            for (String wrong : new String[] {"", "Ann 1"}) {
                enterName(board, wrong);
                waitFor("error alert for '" + wrong + "'", () -> board() instanceof Alert);
                waitFor("back on the form", () -> board() instanceof Form);
            }
            enterName(board, score == 300 ? "Ann1" : "Bob2");
            // Once a valid name is taken, the board is the current screen again; the right soft
            // key then goes to the table.
            waitFor("name taken", () -> board() == board);
            press(SOFT_RIGHT);
            waitForState(0);
            leaveTable();
        }
        openTable();
        // The higher score takes the top row and pushes the earlier one down.
        assertArrayEquals(new String[] {"Bob2", "Ann1", "empty", "empty", "empty"}, (String[]) boardValue("names"));
        assertArrayEquals(new String[] {"500", "300", "0", "0", "0"}, (String[]) boardValue("scores"));
        leaveTable();
    }

    @Test
    public void t4UploadShowsChartAndRank() throws Throwable {
        submit(400);
        waitForState(1);
        // In state 1 the right soft key goes straight back to the table. The second one opens the
        // online view.
        press(SOFT_RIGHT);
        waitForState(0);
        press(SOFT_RIGHT);
        waitForState(4);
        // The chart rows at 1 and 2 hold Bob2 and 400. Entries 4 and 5 are the rank lines.
        String[] entries = (String[]) boardValue("onlineEntries");
        assertEquals("Bob2", entries[1]);
        assertEquals("400", entries[2]);
        assertEquals("您的排名：", entries[4]);
        assertEquals("第 1", entries[5]);
    }

    @Test
    public void t5DamagedTableFallsBackToDefaults() throws Throwable {
        // false opens the existing store without creating it. The highest record id, equal to the
        // count when ids run 1..n, is deleted.
        RecordStore store = RecordStore.openRecordStore("score_send", false);
        store.deleteRecord(store.getNumRecords()); // the record of the lengths
        store.closeRecordStore();
        // The broken table is replaced by the default rows, so even 200 brings the name prompt,
        // and every score reads 0.
        submit(200);
        waitForState(1);
        assertArrayEquals(new String[] {"0", "0", "0", "0", "0"}, (String[]) boardValue("scores"));
    }
}
