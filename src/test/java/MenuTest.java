/*
 * Walks the main menu of one MIDlet in name order, from the splash to exit. t1 watches the start
 * screens itself, and the middle tests each begin and end on the main menu. t7 exits and destroys
 * the MIDlet, so it must run last. The three small getters read the menu cursor and the help
 * pager's page and page count by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu-side jobs, in order on one running MIDlet: each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {

    @BeforeClass
    public static void startGame() {
        // Plain start() rather than startAtMainMenu, so that t1 can watch the splash and the
        // press-any-key screen itself.
        start();
    }

    private static int menuIndex() throws Exception {
        return (Integer) get("GameCanvas", "menuIndex");
    }

    private static int page() throws Exception {
        return (Integer) get("GameCanvas", "selectIndex");
    }

    private static int pages() throws Exception {
        return (Integer) get("GameCanvas", "pageCount");
    }

    /**
     * At most seven RIGHT presses, one per entry, since the menu wraps. The assert fails if the
     * entry is never reached, and each test then passes its own confirm key.
     */
    private static void choose(int entry, int confirmKey) throws Exception {
        for (int i = 0; i < 7 && menuIndex() != entry; i++) {
            press(RIGHT);
        }
        assertEquals(entry, menuIndex());
        press(confirmKey);
    }

    @Test
    public void t1StartShowsSplashThenAnyKeyOpensMenu() throws Exception {
        waitFor("press-any-key screen after the splash", () -> screen() == 1);
        assertNotNull(get("GameCanvas", "logoImage"));
        // A key sent before stateTick reaches 12 is ignored, so the screen stays at 1.
        press('7'); // too early: the first frames ignore keys
        assertEquals(1, screen());
        waitFor("keys accepted", () -> (Integer) get("GameCanvas", "stateTick") >= 12);
        press('7');
        waitFor("main menu", () -> screen() == 2);
    }

    @Test
    public void t2MenuEntriesWrap() throws Exception {
        // The menu wraps both ways: LEFT from entry 1 goes to 7, and '6' then moves like RIGHT
        // from 7 back to 1. '4' then RIGHT is a step away and back.
        assertEquals(1, menuIndex());
        press(LEFT);
        assertEquals(7, menuIndex());
        press('6');
        assertEquals(1, menuIndex());
        press('4');
        press(RIGHT);
        assertEquals(1, menuIndex());
    }

    @Test
    public void t3SettingsToggleMusic() throws Exception {
        // Entry 3 opens with the right soft key. In it, RIGHT turns the music off and LEFT turns
        // it on again.
        choose(3, SOFT_RIGHT);
        assertTrue((Boolean) get("GameCanvas", "inSubMenu"));
        press(RIGHT);
        assertFalse((Boolean) get("GameCanvas", "musicOn"));
        press(LEFT);
        assertTrue((Boolean) get("GameCanvas", "musicOn"));
        press('5');
        assertFalse((Boolean) get("GameCanvas", "inSubMenu"));
        assertEquals(2, screen());
        assertEquals(1, menuIndex());
    }

    @Test
    public void t4HelpTopicsAndPages() throws Exception {
        choose(4, SELECT);
        // stateTick above 1 waits until the help menu has run a frame and takes keys.
        waitFor("help menu", () -> screen() == 3 && (Integer) get("GameCanvas", "stateTick") > 1);
        // UP from topic 1 wraps to 4, and DOWN wraps back; the second DOWN selects topic 2.
        press(UP);
        assertEquals(4, menuIndex());
        press(DOWN);
        assertEquals(1, menuIndex());
        press(DOWN);
        press('5');
        assertEquals(4, screen());
        assertTrue("the gameplay topic runs to three pages", pages() >= 3);
        // UP on page 1 stays on page 1.
        press(UP);
        assertEquals(1, page());
        // One DOWN more than there are pages must leave the pager on the last page, with no wrap
        // to the first.
        for (int i = 0; i <= pages(); i++) {
            press(DOWN);
        }
        assertEquals(pages(), page());
        press(SOFT_LEFT);
        waitFor("help menu", () -> screen() == 3);
        press(SOFT_LEFT);
        waitFor("main menu", () -> screen() == 2);
    }

    @Test
    public void t5AboutPages() throws Exception {
        // Entry 5 confirmed with '5' opens a two-page text. In it, DOWN and '2' move the page
        // forward and back.
        choose(5, '5');
        assertEquals(4, screen());
        assertEquals(2, pages());
        press(DOWN);
        press(DOWN);
        assertEquals(2, page());
        press('2');
        press('2');
        assertEquals(1, page());
        press(SOFT_LEFT);
        waitFor("main menu", () -> screen() == 2);
    }

    @Test
    public void t6ContinueWithoutSaveStaysInMenu() throws Exception {
        // With no saved game, continue leaves the menu showing and creates no hero. The sprite
        // sheets must still be loaded.
        choose(2, SELECT);
        Thread.sleep(500);
        assertEquals(2, screen());
        assertNull(get("GameCanvas", "hero"));
        assertNotNull("the sprite sheets loaded", get(get("GameCanvas", "heroSprite"), "frames"));
    }

    @Test
    public void t7ExitDestroysMidlet() throws Exception {
        choose(7, SELECT);
        // Exit first stops the game loop, then the MIDlet is destroyed, so MicroEmulator's current
        // MIDlet is no longer this one.
        waitFor("game loop ended", () -> !(Boolean) get("GameCanvas", "running"));
        waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
