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
        start();
        waitFor("keys accepted", () -> screen() == 1 && (Integer) get("GameCanvas", "stateTick") >= 12);
        press('7');
        waitFor("main menu", () -> screen() == 2);
    }

    private static int[][] stageProgress() throws Exception {
        return (int[][]) get("GameCanvas", "stageProgress");
    }

    private static int intValue(String name) throws Exception {
        return ((Number) get("GameCanvas", name)).intValue();
    }

    /** Main menu entry 1; while the story shows, world 2 is opened with three stages, as later play would. */
    private static void newGame() throws Exception {
        assertEquals(1, intValue("menuIndex"));
        press(SELECT);
        assertEquals(5, screen());
        stageProgress()[1] = new int[] {1, 8, 3};
    }

    private static void skipStory() throws Exception {
        press('9');
        waitFor("world map", () -> screen() == 6 && intValue("stateTick") > 1);
    }

    @Test
    public void t1NewGameResetsThenStoryLeadsToWorldMap() throws Exception {
        int[][] items = (int[][]) get("GameCanvas", "collectedItems");
        items[2][3] = 1;
        newGame();
        assertEquals(0, items[2][3]);
        assertEquals(0, intValue("currentStage"));
        assertArrayEquals(new int[] {1, 8, 1}, stageProgress()[0]);
        assertNull(get("GameCanvas", "hero"));
        int offset = intValue("scrollOffset");
        waitFor("story scrolls", () -> intValue("scrollOffset") > offset + 3);
        assertEquals(5, screen());
        skipStory();
        assertNotNull(get(get("GameCanvas", "enemySprite"), "frames"));
        assertNotNull(get(get("GameCanvas", "effectSheet"), "frames"));
        assertEquals(0, intValue("worldIndex"));
    }

    @Test
    public void t2WorldChoiceMovesOnlyOntoOpenWorldsAndBacksOut() throws Exception {
        press(RIGHT);
        assertEquals(1, intValue("worldIndex"));
        press(RIGHT); // world 3 is locked: wraps to world 1
        assertEquals(0, intValue("worldIndex"));
        press(LEFT);
        assertEquals(1, intValue("worldIndex"));
        press(UP);
        assertEquals(0, intValue("worldIndex"));
        press(SELECT);
        assertEquals(1, intValue("guideState"));
        press(SOFT_LEFT);
        assertEquals(0, intValue("guideState"));
        press(SOFT_LEFT);
        waitFor("main menu", () -> screen() == 2);
    }

    @Test
    public void t3StageListWrapsOverOpenedStagesAndConfirmStartsOne() throws Exception {
        newGame();
        skipStory();
        press(DOWN);
        assertEquals(1, intValue("worldIndex"));
        press('5');
        press(SOFT_RIGHT);
        assertEquals(2, intValue("guideState"));
        press(DOWN);
        press(DOWN);
        assertEquals(2, intValue("selectedItem"));
        press(DOWN);
        assertEquals(0, intValue("selectedItem"));
        press(UP);
        assertEquals(2, intValue("selectedItem"));
        press(SOFT_LEFT);
        assertEquals(0, intValue("guideState"));
        assertEquals(0, intValue("selectedItem"));
        press(SELECT);
        press(SELECT);
        press(UP);
        press(SELECT);
        waitFor("world 2, row 3 is stage 10", () -> intValue("currentStage") == 10 && screen() == 11);
    }
}
