/*
 * Plays stages of world 0, and finally world 1, in name order on one MIDlet. The covered steps are
 * stage start, trapping, carrying and throwing, damage, walking and jumping, leaving by the top
 * with a save, the pause menu, continuing, game over, and breaking a block. Tests build on each
 * other: t02 to t06 use the first stage's monsters and hero, and the life lost in t04 and the
 * score from t03 show up again when t08 continues the save made in t06. Positions are in pixels,
 * with 16 per tile row and column, and posY is the bottom pixel of a sprite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Stage play on one running MIDlet, from the first stage of a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameDriver {

    @BeforeClass
    public static void startGame() throws Exception {
        startAtMainMenu();
    }

    @Test
    public void t01StageStartSpawnsMonstersThenHeroAndHint() throws Exception {
        // The first stage has 13 rows and four monsters. The first one spawns at column 5, so x
        // 80, standing on the bottom pixel of row 8, y 143.
        enterStage(0, 0);
        assertEquals(13, value("mapRows"));
        assertEquals(4, monsters().size());
        Object first = monsters().get(0);
        assertEquals(5 * 16, value(first, "posX"));
        assertEquals(8 * 16 + 15, value(first, "posY"));
        // Input stays locked until the spawns are done. The hero then stands at 191, the bottom
        // pixel of row 11.
        assertTrue("the hero waits for the spawns", flag(hero(), "inputLocked"));
        waitFor("hero appears", () -> !flag(hero(), "inputLocked"));
        assertEquals(12 * 16 - 1, value(hero(), "posY"));
        waitFor("hint dialog", () -> (Boolean) get("GameCanvas", "dialogOpen"));
        // In the hint dialog DOWN and UP move the page. SELECT moves forward and closes the dialog
        // on the last page.
        press(DOWN);
        assertEquals(2, value("selectIndex"));
        press(UP);
        assertEquals(1, value("selectIndex"));
        for (int page = 1; page < value("pageCount"); page++) {
            press(SELECT);
            assertEquals(page + 1, value("selectIndex"));
        }
        press(SELECT);
        assertFalse("closed on the last page", (Boolean) get("GameCanvas", "dialogOpen"));
    }

    @Test
    public void t02ShotsTrapAMonsterThatEscapesWhenLeftAlone() throws Exception {
        Object monster = monsters().get(0);
        waitFor("monster active", () -> value(monster, "state") == 1);
        trap(monster);
        // attackFrame 7 is the first shot type, the one a new game starts with.
        assertEquals("the first shot type", 7, value(monster, "attackFrame"));
        set(monster, "hitPoints", -6); // the last steps of the trap countdown
        waitFor("escaped", () -> value(monster, "state") == 1);
    }

    @Test
    public void t03CarriedMonsterThrownAtAnotherKillsItAndScores() throws Exception {
        Object carried = monsters().get(0);
        trap(carried);
        for (int drop = 0; drop < 3; drop++) { // each throw from the hands to the floor falls one tile; three make more than two
            place(value(carried, "posX") - 16, value(carried, "posY"), 3);
            hold(RIGHT, 200);
            waitFor("carrying", () -> flag(hero(), "carrying"));
            // Throws from x 16 on the floor row, facing right. The monster must land (leaving
            // states 5 and 6) and be trapped again.
            place(16, 12 * 16 - 1, 3);
            press('5');
            waitFor("landed", () -> value(carried, "state") != 5 && value(carried, "state") != 6);
            assertEquals("trapped again where it landed", 4, value(carried, "state"));
        }
        place(value(carried, "posX") - 16, value(carried, "posY"), 3);
        hold(RIGHT, 200);
        waitFor("carrying", () -> flag(hero(), "carrying") && value(carried, "state") == 5);
        Object target = monsters().get(1);
        // Stands 30 pixels left of the target, so the thrown monster flies into it.
        place(value(target, "posX") - 30, value(target, "posY"), 3);
        int score = value(hero(), "score");
        press('5');
        // The thrown monster is removed from the vector, the target is knocked away (state 7) and
        // the score goes up.
        waitFor("thrown monster dies", () -> !monsters().contains(carried));
        assertEquals("knocked away", 7, value(target, "state"));
        waitFor("score raised", () -> value(hero(), "score") > score);
    }

    @Test
    public void t04TouchingAnActiveMonsterCostsALife() throws Exception {
        // Contact only counts once the hero has stopped blinking.
        waitFor("blinking over", () -> !flag(hero(), "flashing"));
        Object monster = monsters().get(monsters().size() - 1);
        waitFor("monster active", () -> value(monster, "state") == 1);
        place(value(monster, "posX"), value(monster, "posY"), 3);
        // The static state of Player2 is read here; 5 marks the hit. Lives then drop from 3 to 2.
        waitFor("hit", () -> value("Player2", "state") == 5);
        waitFor("one life less", () -> value(hero(), "lives") == 2);
        waitFor("blinking again", () -> flag(hero(), "flashing"));
    }

    @Test
    public void t05WalkStopsAtTheEdgeAndJumpsLandOnGround() throws Exception {
        monsters().clear(); // the stage's four are all out, so none comes back
        place(64, 12 * 16 - 1, 3);
        // Walking left for 1.2 s from x 64 ends at the map's edge, x 0 to 5.
        hold(LEFT, 1200);
        assertTrue("stopped at the map's edge", value(hero(), "posX") >= 0 && value(hero(), "posX") <= 5);
        int edge = value(hero(), "posX");
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Key held only until the first move, which must be exactly 10 pixels right.
        display.keyPressed(RIGHT);
        waitFor("a step back", () -> value(hero(), "posX") != edge);
        display.keyReleased(RIGHT);
        assertEquals("the edge blocks only the way left", edge + 10, value(hero(), "posX"));
        // '2' jumps straight up onto the ground three rows higher, foot at 9 * 16 - 1 = 143. '3'
        // jumps up and to the right, to 95 and more than 20 pixels across.
        press('2');
        waitFor("landed on the ground 3 rows up", () -> flag(hero(), "onGround") && value(hero(), "posY") == 9 * 16 - 1);
        int x = value(hero(), "posX");
        press('3');
        waitFor("landed", () -> flag(hero(), "onGround") && value(hero(), "posY") == 6 * 16 - 1);
        assertTrue("jumped right", value(hero(), "posX") > x + 20);
    }

    @Test
    public void t06ClimbingOutOfTheTopStartsTheNextStageAndSaves() throws Exception {
        // From row 6, '2' reaches row 3 (foot at 47). One more climbs out of the top, which loads
        // stage 1 with input locked and saves stageProgress[0][2] = 2.
        press('2');
        waitFor("on row 3", () -> flag(hero(), "onGround") && value(hero(), "posY") == 3 * 16 - 1);
        press('2');
        waitFor("next stage", () -> value("currentStage") == 1 && flag(hero(), "inputLocked"));
        assertEquals(2, ((int[][]) get("GameCanvas", "stageProgress"))[0][2]);
    }

    /** The right soft key in play; the pause menu then ignores keys for five frames. */
    private static void pause() throws Exception {
        // The right soft key opens the pause menu.
        press(SOFT_RIGHT);
        assertTrue((Boolean) get("GameCanvas", "paused"));
        Thread.sleep(200);
    }

    @Test
    public void t07PauseMenu() throws Exception {
        waitFor("hero appears", () -> !flag(hero(), "inputLocked"));
        pause();
        // The second pause entry toggles music on each SELECT. UP then SELECT on the first entry
        // resumes.
        press(DOWN);
        press(SELECT);
        assertFalse("music off", (Boolean) get("GameCanvas", "musicOn"));
        press(SELECT);
        assertTrue((Boolean) get("GameCanvas", "musicOn"));
        press(UP);
        press(SELECT);
        assertFalse("resumed", (Boolean) get("GameCanvas", "paused"));
        pause();
        press(SOFT_LEFT);
        assertFalse("resumed by the back key", (Boolean) get("GameCanvas", "paused"));
        Thread.sleep(200); // five frames without keys
        pause();
        // The third entry goes to the world map. The following SELECT, SELECT, DOWN, SELECT
        // re-enters row 1, the second stage.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitFor("world map", () -> screen() == 6);
        press(SELECT);
        press(SELECT);
        press(DOWN);
        press(SELECT);
        waitFor("stage 2 again", () -> screen() == 11 && !flag(hero(), "inputLocked"));
        pause();
        // UP from the first entry wraps to the entry that quits to the main menu, which clears the
        // hero.
        press(UP);
        press(SELECT);
        waitFor("main menu", () -> screen() == 2);
        assertEquals(null, hero());
    }

    @Test
    public void t08ContinueResumesTheSavedStage() throws Exception {
        // RIGHT from entry 1 selects continue. The saved stage keeps the two lives left after t04
        // and the score from t03.
        press(RIGHT);
        press(SELECT);
        waitFor("saved stage", () -> screen() == 11 && value("currentStage") == 1);
        assertEquals(2, value(hero(), "lives"));
        assertTrue(value(hero(), "score") > 0);
        assertEquals(2, ((int[][]) get("GameCanvas", "stageProgress"))[0][2]);
    }

    @Test
    public void t09GameOverContinuesOrGivesUp() throws Exception {
        // Starting with one life, a touch takes the last.
        waitFor("hero appears", () -> !flag(hero(), "inputLocked") && !flag(hero(), "flashing"));
        set(hero(), "lives", 1);
        Object monster = monsters().get(0);
        waitFor("monster active", () -> value(monster, "state") == 1);
        place(value(monster, "posX"), value(monster, "posY"), 3);
        waitFor("lives gone", () -> value(hero(), "lives") == 0);
        // The right soft key is ignored while the lose image shows, so lives stay 0.
        press(SOFT_RIGHT);
        assertEquals("keys wait for the lose image", 0, value(hero(), "lives"));
        waitFor("continue prompt", () -> value("dialogTimer") == 0);
        // Continuing restores three lives and a score of 0 on the same stage.
        press(SOFT_RIGHT);
        assertEquals(3, value(hero(), "lives"));
        assertEquals(0, value(hero(), "score"));
        assertEquals(1, value("currentStage"));
        set(hero(), "lives", 0);
        waitFor("continue prompt", () -> value("dialogTimer") == 0);
        press(SOFT_LEFT);
        waitFor("score board", () -> Display.getDisplay(midlet).getCurrent().getClass().getName().equals("HighScoreCanvas"));
        assertEquals(2, screen());
        assertEquals(null, hero());
        press(SOFT_LEFT);
        waitFor("main menu", () -> Display.getDisplay(midlet).getCurrent() == get("GTSMIDlet", "game"));
    }

    @Test
    public void t10ThrownMonsterBreaksTheBlockOverAPickup() throws Exception {
        // Stage 2 of world 0 has a block at row 10, column 0, over a pickup.
        enterStage(0, 2);
        waitFor("hero appears", () -> !flag(hero(), "inputLocked"));
        // y 175 is the foot of row 10. Facing left (2), the walk must stop at x 17 to 29, right of
        // the block's x 0 to 15, not at the map's edge.
        place(40, 11 * 16 - 1, 2); // on the ground of the pickup's row, right of its block
        hold(LEFT, 800);
        int x = value(hero(), "posX");
        assertTrue("stopped by the block at x 0..15, not the map's edge: " + x, x > 16 && x < 30);
        Object carried = monsters().get(1); // on a ledge at row 9, columns 3 to 5
        // Leaves only the carried monster in the vector.
        monsters().retainAll(java.util.Collections.singleton(carried)); // no other one to run into
        waitFor("monster active", () -> value(carried, "state") == 1);
        trap(carried);
        place(value(carried, "posX") - 16, value(carried, "posY"), 3);
        hold(RIGHT, 200);
        waitFor("carrying", () -> flag(hero(), "carrying"));
        place(40, 11 * 16 - 1, 2);
        hold(LEFT, 800); // up to the block again, then throw
        press('5');
        // A throw to the left from next to the block breaks it. The hero then walks onto the
        // pickup, which records item 2 of world 0 and empties props.
        waitFor("block broken", () -> !blockAt(10, 0));
        hold(LEFT, 800);
        waitFor("picked up", () -> ((int[][]) get("GameCanvas", "collectedItems"))[0][2] == 1);
        assertTrue(((Vector<?>) get("GameCanvas", "props")).isEmpty());
    }

    @Test
    public void t11ParticlesRiseInTheSecondWorld() throws Exception {
        // Quits to the main menu from the pause menu, then starts a new game on world 1, where
        // particles must appear.
        pause();
        press(UP);
        press(SELECT);
        waitFor("main menu", () -> screen() == 2);
        enterStage(1, 0);
        waitFor("particles", () -> !((Vector<?>) get("GameCanvas", "particles")).isEmpty());
    }
}
