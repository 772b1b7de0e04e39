/*
 * Plays the four boss stages of one running MIDlet in name order, then checks shot-type cycling,
 * the all-items reward and interruption handling on the same game. Each test starts from the state
 * the previous one left. t1 enters the first boss stage through enterStage. The later bosses start
 * from the world map that opensNextWorld has just checked. t5 starts from the score board that t4
 * ends on. hitBoss traps, carries and throws monsters until the boss loses 10 hit points.
 * defeatBoss ends the fight and clicks through its dialog, and every game field is read or written
 * by reflection through GameDriver.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boss stages, in order on one running MIDlet; each fight is entered from the world map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends GameDriver {

    /**
     * Runs once for the whole class, so all seven tests share this single game started at the main
     * menu.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        startAtMainMenu();
    }

    /**
     * The static boss field of GameCanvas; the tests wait on it becoming non-null as the sign that
     * a boss stage has loaded.
     */
    private static Object boss() throws Exception {
        return get("GameCanvas", "boss");
    }

    /** A monster that is about, hurt or trapped, and not shot at from where the boss is: not spawning, carried, thrown, knocked away or dying. */
    private static Object catchable() throws Exception {
        // Scans a copy made by toArray, so the game thread adding or removing monsters during the
        // scan cannot break the iteration.
        for (Object monster : monsters().toArray()) {
            int state = value(monster, "state");
            // The posX - 24 term measures from the spot trap() shoots from, 24 pixels left of the
            // monster. With the boss at posX 100, a monster at 130 gives |130-24-100| = 6, under
            // 28, so it only counts if it is at least 32 rows away vertically. A monster at 160
            // gives 36 and counts.
            if ((state == 1 || state == 2 || state == 4)
                && (Math.abs(value(monster, "posX") - 24 - value(boss(), "posX")) >= 28 || Math.abs(value(monster, "posY") - value(boss(), "posY")) >= 32)) {
                return monster;
            }
        }
        // No monster qualifies; hitBoss keeps polling until one does.
        return null;
    }

    /** Traps one of the monsters there, carries it and throws it at the boss until a throw hits. */
    private static void hitBoss() throws Exception {
        set(hero(), "lives", 9); // spare lives: the test does not dodge
        // The loop below ends as soon as this value changes, so one hit ends it.
        int before = value(boss(), "hitPoints");
        // Ten attempts at most; if none lands, the assertion at the end fails.
        for (int attempt = 0; attempt < 10 && value(boss(), "hitPoints") == before; attempt++) {
            waitFor("a monster to throw", () -> catchable() != null);
            Object monster = catchable();
            // A monster already trapped (state 4) is carried as it is, without more shots.
            if (value(monster, "state") != 4) {
                trap(monster);
            }
            // A trapped monster can still be dropping; the pickup walk is only tried once its
            // vertical offset is back to 0.
            waitFor("trapped monster settles", () -> value(monster, "offsetY") == 0);
            // Picking up is done by walking right into the trapped monster from 16 pixels left, up
            // to five times. The loop stops early if the monster escapes and leaves state 4.
            for (int tries = 0; tries < 5 && !flag(hero(), "carrying") && value(monster, "state") == 4; tries++) {
                place(value(monster, "posX") - 16, value(monster, "posY"), 3);
                hold(RIGHT, 200);
            }
            // The pickup failed; this counts as one of the ten attempts.
            if (!flag(hero(), "carrying")) {
                continue;
            }
            // on screen and not rising or falling; the last boss may keep to its left column for a while
            waitFor("boss in reach", 60000, () -> value(boss(), "posX") >= 40 && value(boss(), "posX") <= 150 && value(boss(), "offsetY") == 0);
            // Stands left of the boss, facing right, at its posX minus half its width (size[0])
            // minus 12. For example, a boss at posX 100 with width 32 puts the hero at 100 - 16 -
            // 12 = 72.
            place(value(boss(), "posX") - ((byte[]) get(boss(), "size"))[0] / 2 - 12, value(boss(), "posY"), 3); // one step of the throw from its edge
            press('5');
            // State 6 is the thrown monster in flight. The short sleep after it lets the hit reach
            // the boss's hit points before the loop checks them again.
            waitFor("throw over", () -> value(monster, "state") != 6);
            Thread.sleep(300);
        }
        // Exactly one hit of 10 is expected, since the loop stops at the first change.
        assertEquals("a hit takes 10", before - 10, value(boss(), "hitPoints"));
    }

    @Test
    public void t1FirstBossHoversSummonsAndFallsToThrownMonsters() throws Exception {
        // World 0, row 7, the world's eighth stage; enterStage opens the rows up to it.
        enterStage(0, 7);
        waitFor("boss", () -> boss() != null);
        assertEquals(30, value(boss(), "hitPoints"));
        waitFor("two summoned", () -> monsters().size() == 2);
        // Taken before the fight, so it can be checked after the next world's map has started its
        // own music.
        Player music = (Player) get("GameCanvas", "midiPlayer"); // made on the world map
        hitBoss();
        // Every monster must be removed together with the boss.
        defeatBoss();
        assertTrue("every monster goes with the boss", monsters().isEmpty());
        // After the first boss, world 1 must be open with the second shot type.
        opensNextWorld(1);
        assertEquals("the map's new music replaces the old", Player.CLOSED, music.getState());
    }

    /** The last hits, the bursts, then the boss text and the win image, confirmed through its last page. */
    private static void defeatBoss() throws Exception {
        set(boss(), "hitPoints", 0); // the last hits
        // Setting hit points to 0 ends the fight; finished turns true after the burst animation.
        waitFor("bursts, then gone", () -> flag(boss(), "finished"));
        waitFor("boss text", () -> (Boolean) get("GameCanvas", "dialogOpen"));
        // The dialog timer reaching 0 marks the win image as done, after which the dialog takes
        // keys.
        waitFor("win image", () -> value("dialogTimer") == 0);
        // Up to five SELECT presses, stopping as soon as the stage screen (11) is left: for the
        // world map after bosses one to three, or the main menu after the last.
        for (int page = 0; page < 5 && screen() == 11; page++) {
            press(SELECT);
        }
    }

    /** A new shot type, the next world and its map. */
    private static void opensNextWorld(int world) throws Exception {
        assertEquals("world map", 6, screen());
        // After the boss of world w-1, unlockedShots[w] must be 1.
        assertEquals("shot type " + (world + 1), 1, ((int[]) get(hero(), "unlockedShots"))[world]);
        assertEquals(1, ((int[][]) get("GameCanvas", "stageProgress"))[world][0]);
        // stateTick above 1 means the map has run past its first frame. worldIndex is the map's
        // cursor, which must rest on the new world.
        waitFor("opens on world " + (world + 1), () -> value("stateTick") > 1 && value("worldIndex") == world);
    }

    /** From the world map: the world's eighth stage, as if its first seven were cleared. */
    private static void enterBoss(int world) throws Exception {
        ((int[][]) get("GameCanvas", "stageProgress"))[world][2] = 8;
        // Two SELECTs open the stage list of the world under the map cursor, as in enterStage; the
        // previous test left the cursor on this world.
        press(SELECT);
        press(SELECT);
        // Seven DOWN presses reach row 7, which the stageProgress[world][2] = 8 written above
        // makes reachable.
        for (int r = 0; r < 7; r++) {
            press(DOWN);
        }
        press(SELECT);
        // Stage numbers run eight per world, so world 2's boss is 2 * 8 + 7 = 23.
        waitFor("boss stage", () -> screen() == 11 && value("currentStage") == world * 8 + 7 && boss() != null);
    }

    @Test
    public void t2SecondBossWalksAndSummonsWalkers() throws Exception {
        enterBoss(1);
        assertEquals(50, value(boss(), "hitPoints"));
        // Type 0 is the walking monster this boss summons.
        waitFor("two walkers", () -> monsters().size() == 2 && value(monsters().get(0), "type") == 0);
        hitBoss();
        defeatBoss();
        opensNextWorld(2);
    }

    @Test
    public void t3ThirdBossIsFoughtWithTheBubbleOfAnExplodingShot() throws Exception {
        enterBoss(2);
        // Keys are ignored while the hero is still locked for its appearance.
        waitFor("hero appears", () -> !flag(hero(), "inputLocked"));
        // Two presses of '0' go from the first shot type to the third, which the first two bosses
        // unlocked.
        press('0');
        press('0');
        assertEquals("the third shot type", 21, value(hero(), "shotType"));
        assertTrue("no summons", monsters().isEmpty());
        // y = mapRows * 16 - 17 is the foot of the row above the bottom one. With 13 rows that is
        // 191, the same standing height StageTest uses for the first stage's floor.
        place(40, value("mapRows") * 16 - 17, 3);
        press('5');
        // The boss summons nothing, so this type-10 monster from the burst shot is the one hitBoss
        // throws.
        waitFor("the shot bursts into a bubble monster", () -> !monsters().isEmpty() && value(monsters().get(0), "type") == 10);
        hitBoss();
        defeatBoss();
        opensNextWorld(3);
    }

    @Test
    public void t4LastBossFiresArrowsAndItsEndReturnsToTheMenuWithTheScore() throws Exception {
        enterBoss(3);
        assertEquals(100, value(boss(), "hitPoints"));
        // The last boss may take longer to summon, hence the 60-second wait.
        waitFor("a summoned monster", 60000, () -> !monsters().isEmpty());
        hitBoss();
        // Type 11 are the arrows. The lambda inside anyMatch cannot throw checked exceptions, so a
        // failed read is treated as no match.
        waitFor("arrows", 60000, () -> monsters().stream().anyMatch(m -> { try { return value(m, "type") == 11; } catch (Exception e) { return false; } }));
        defeatBoss();
        // The last boss returns to the main menu (2) rather than the world map, and then shows the
        // score board.
        assertEquals("main menu", 2, screen());
        waitFor("score board", () -> Display.getDisplay(midlet).getCurrent().getClass().getName().equals("HighScoreCanvas"));
    }

    private static int hudIcon() throws Exception {
        // Gives the game a few frames to redraw the HUD after a shot change before reading its
        // icon.
        Thread.sleep(200);
        return value(get("GameCanvas", "effectSheet"), "sequence");
    }

    @Test
    public void t5ZeroCyclesTheUnlockedShotTypesAndTheHudFollows() throws Exception {
        // Starts on the score board that t4 ended on.
        press(SOFT_LEFT); // leaves the score board
        waitFor("main menu", () -> Display.getDisplay(midlet).getCurrent() == get("GTSMIDlet", "game"));
        enterStage(0, 0);
        waitFor("hint dialog", () -> (Boolean) get("GameCanvas", "dialogOpen"));
        // Closes the first stage's hint dialog, with at most five presses.
        for (int page = 0; page < 5 && (Boolean) get("GameCanvas", "dialogOpen"); page++) {
            press(SELECT);
        }
        set(hero(), "unlockedShots", new int[] {1, 1, 0, 1, 0}); // as after the first and third bosses
        // Each shot type has its own HUD icon: 49 for type 7, 50 for type 14, 48 for type 28.
        assertEquals(49, hudIcon());
        press('0');
        assertEquals(14, value(hero(), "shotType"));
        assertEquals(50, hudIcon());
        press('0');
        // unlockedShots[2] is 0, so the cycle goes from the second type straight to the fourth.
        assertEquals("the locked third type is skipped", 28, value(hero(), "shotType"));
        assertEquals(48, hudIcon());
        Object monster = monsters().get(0);
        waitFor("monster active", () -> value(monster, "state") == 1);
        trap(monster);
        // attackFrame records the shot type that trapped the monster, as StageTest shows with 7
        // for the first type.
        assertEquals("trapped by the fourth type", 28, value(monster, "attackFrame"));
        // The fifth type is still locked, so the cycle wraps back to the first type, 7.
        press('0');
        assertEquals(7, value(hero(), "shotType"));
    }

    @Test
    public void t6AllItemsBringTheBlessingAndTheFifthShotType() throws Exception {
        for (int[] world : (int[][]) get("GameCanvas", "collectedItems")) {
            java.util.Arrays.fill(world, 1); // the twenty pickups of the four worlds
        }
        // Monster 0 is already trapped from t5, so another one is used to watch play stop.
        Object monster = monsters().get(1);
        waitFor("monster active", () -> value(monster, "state") == 1);
        // A monster that is standing still for half a second shows the game is frozen while the
        // reward message is open.
        int x = value(monster, "posX");
        Thread.sleep(500);
        assertEquals("play waits under the message", x, value(monster, "posX"));
        // Closing the message grants the fifth shot type and lets play go on.
        press(SELECT);
        assertEquals(1, ((int[]) get(hero(), "unlockedShots"))[4]);
        waitFor("play goes on", () -> value(monster, "posX") != x);
    }

    @Test
    public void t7InterruptionShowsKeyHelpAndPauseResumeRestoresTheCanvas() throws Exception {
        Display display = Display.getDisplay(midlet);
        Object canvas = get("GTSMIDlet", "game");
        // Putting another Displayable on the screen, as a call would, must pause the game and show
        // the key help screen (8).
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        waitFor("key help", () -> screen() == 8);
        assertTrue((Boolean) get("GameCanvas", "paused"));
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas); // the call ends
        waitFor("canvas back", () -> display.getCurrent() == canvas);
        // '5' on the key help screen goes back to play.
        press('5');
        assertEquals("back to play", 11, screen());
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        // Pauses and restarts the MIDlet through MicroEmulator's MIDlet access, with a Form
        // showing; startApp must bring the game canvas back.
        org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("canvas made current again", () -> display.getCurrent() == canvas);
    }
}
