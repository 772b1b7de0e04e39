/*
 * Plays one game session from the main menu through the story into the world map. The tests run in
 * name order (t1, t2, t3), and each starts where the one before left the game: t2 begins on the
 * world map that t1 reached, and t3 begins at the main menu that t2 backs out to. The newGame and
 * skipStory helpers are shared by t1 and t3. Game fields are read and written by name through the
 * driver's get and value helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, story and the world map, in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest extends GameDriver {

    @BeforeClass
    public static void startGame() throws Exception {
        startAtMainMenu();
    }

    private static int[][] stageProgress() throws Exception {
        return (int[][]) get("GameCanvas", "stageProgress");
    }

    /** Main menu entry 1; while the story shows, world 2 is opened with three stages, as later play would. */
    private static void newGame() throws Exception {
        // newGame needs the menu cursor on entry 1, both at first start and after t2 returns to
        // the menu.
        assertEquals(1, value("menuIndex"));
        press(SELECT);
        assertEquals(5, screen());
        // Written only once the story screen (5) shows, so the new-game press has already run.
        stageProgress()[1] = new int[] {1, 8, 3};
    }

    private static void skipStory() throws Exception {
        press('9');
        // Waits past the first tick on screen 6, not only for the switch to the map.
        waitFor("world map", () -> screen() == 6 && value("stateTick") > 1);
    }

    @Test
    public void t1NewGameResetsThenStoryLeadsToWorldMap() throws Exception {
        int[][] items = (int[][]) get("GameCanvas", "collectedItems");
        // Marks an item as collected so the check after newGame shows that it was cleared.
        items[2][3] = 1;
        newGame();
        assertEquals(0, items[2][3]);
        assertEquals(0, value("currentStage"));
        assertArrayEquals(new int[] {1, 8, 1}, stageProgress()[0]);
        assertNull(get("GameCanvas", "hero"));
        int offset = value("scrollOffset");
        // Waits until the story has scrolled more than 3 past the saved offset while still on
        // screen 5.
        waitFor("story scrolls", () -> value("scrollOffset") > offset + 3);
        assertEquals(5, screen());
        skipStory();
        assertNotNull(get(get("GameCanvas", "enemySprite"), "frames"));
        assertNotNull(get(get("GameCanvas", "effectSheet"), "frames"));
        assertEquals(0, value("worldIndex"));
    }

    @Test
    public void t2WorldChoiceMovesOnlyOntoOpenWorldsAndBacksOut() throws Exception {
        press(RIGHT);
        assertEquals(1, value("worldIndex"));
        press(RIGHT); // world 3 is locked: wraps to world 1
        assertEquals(0, value("worldIndex"));
        press(LEFT);
        assertEquals(1, value("worldIndex"));
        // UP also steps the world back, from 1 to 0.
        press(UP);
        assertEquals(0, value("worldIndex"));
        press(SELECT);
        assertEquals(1, value("guideState"));
        press(SOFT_LEFT);
        assertEquals(0, value("guideState"));
        // The second SOFT_LEFT leaves the map for the main menu (screen 2), which is where t3
        // begins.
        press(SOFT_LEFT);
        waitFor("main menu", () -> screen() == 2);
    }

    @Test
    public void t3StageListWrapsOverOpenedStagesAndConfirmStartsOne() throws Exception {
        newGame();
        skipStory();
        press(DOWN);
        assertEquals(1, value("worldIndex"));
        press('5');
        press(SOFT_RIGHT);
        assertEquals(2, value("guideState"));
        // With three stages opened in world 2, the list runs 0, 1, 2 and wraps both ways.
        press(DOWN);
        press(DOWN);
        assertEquals(2, value("selectedItem"));
        press(DOWN);
        assertEquals(0, value("selectedItem"));
        press(UP);
        assertEquals(2, value("selectedItem"));
        // Closing the list also resets the selection to the first row.
        press(SOFT_LEFT);
        assertEquals(0, value("guideState"));
        assertEquals(0, value("selectedItem"));
        press(SELECT);
        press(SELECT);
        // Starting from row 0, UP wraps to row 2, the third opened stage.
        press(UP);
        press(SELECT);
        waitFor("world 2, row 3 is stage 10", () -> value("currentStage") == 10 && screen() == 11);
    }
}
