import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator with no window, as the phone would, and drives it
 * through the canvas's own key methods. The game's classes live in MicroEmulator's MIDlet class
 * loader, so their state is read through reflection.
 */
public class GameDriver {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    public static MIDlet midlet;

    /** Starts GTSMIDlet with the project's device, the start's JAD properties and record stores in memory. */
    public static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--classpath", new File(".").toURI().toString(), "--device", "device/motorola.xml", "GTSMIDlet", "--propertiesjad", "gts.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and waits through the splash to the main menu. */
    public static void startAtMainMenu() throws Exception {
        start();
        waitFor("keys accepted", () -> screen() == 1 && (Integer) get("GameCanvas", "stateTick") >= 12);
        press('7');
        waitFor("main menu", () -> screen() == 2);
    }

    public static Class<?> gameClass(String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(String className, String name) throws Exception {
        Field f = gameClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    /** An instance field of one of the game's objects, such as a sprite's animation data. */
    public static Object get(Object object, String name) throws Exception {
        return field(object, name).get(object);
    }

    public static void set(Object object, String name, Object value) throws Exception {
        field(object, name).set(object, value);
    }

    private static Field field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException inSuperclass) {
                if (type.getSuperclass() == null) {
                    throw inSuperclass;
                }
            }
        }
    }

    public static int screen() throws Exception {
        return (Integer) get("GameCanvas", "screen");
    }

    public static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    /** A tap, sent through the phone's event queue: press and release, then three frames' wait so the game's input delay has passed. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode, 0);
        Thread.sleep(160);
    }

    /** Holds a key down for the given time, as walking needs. */
    public static void hold(int keyCode, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
        Thread.sleep(160);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 15000, condition);
    }

    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static int value(String name) throws Exception {
        return value("GameCanvas", name);
    }

    public static int value(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    public static int value(Object object, String name) throws Exception {
        return ((Number) get(object, name)).intValue();
    }

    public static boolean flag(Object object, String name) throws Exception {
        return (Boolean) get(object, name);
    }

    public static Object hero() throws Exception {
        return get("GameCanvas", "hero");
    }

    public static Vector<?> monsters() throws Exception {
        return (Vector<?>) get("GameCanvas", "monsters");
    }

    /** New game, then the stage list of the given world; worlds and stages up to it are opened while the story shows. */
    public static void enterStage(int world, int row) throws Exception {
        for (int i = 0; i < 7 && value("menuIndex") != 1; i++) {
            press(RIGHT);
        }
        press(SELECT);
        assertEquals(5, screen());
        int[][] progress = (int[][]) get("GameCanvas", "stageProgress");
        for (int w = 0; w <= world; w++) {
            progress[w] = new int[] {1, 8, row + 1};
        }
        press('9');
        waitFor("world map", () -> screen() == 6 && value("stateTick") > 1);
        for (int w = 0; w < world; w++) {
            press(RIGHT);
        }
        press(SELECT);
        press(SELECT);
        for (int r = 0; r < row; r++) {
            press(DOWN);
        }
        press(SELECT);
        waitFor("stage " + (world * 8 + row), () -> screen() == 11 && value("currentStage") == world * 8 + row);
    }

    public static boolean blockAt(int row, int col) throws Exception {
        return tileAt(2, row, col);
    }

    private static boolean tileAt(int layer, int row, int col) throws Exception {
        short[][][] layers = (short[][][]) get(get("GameCanvas", "tileMap"), "layers");
        return row >= 0 && col >= 0 && col < 11 && layers[layer][1][(row * 11 + col) * 2] != 255;
    }

    /** Puts the hero at a place, standing and facing right (3) or left (2), as a walk there would. */
    public static void place(int x, int y, int facing) throws Exception {
        put(x, y, facing);
        Thread.sleep(200);
    }

    private static void put(int x, int y, int facing) throws Exception {
        Object hero = hero();
        set(hero, "posX", x);
        set(hero, "posY", y);
        set(hero, "frames", facing);
        set(hero, "offsetY", 0);
        set(hero, "blocked", false);
    }

    /** Shoots from 24 pixels to the left of the monster until it is trapped. */
    public static void trap(Object monster) throws Exception {
        for (int shot = 0, wait = 0; shot < 16 && wait < 100 && value(monster, "state") != 4; shot++) {
            int x = value(monster, "posX"), y = value(monster, "posY");
            if (tileAt(3, (y - 8) / 16, (x - 24) / 16) || tileAt(3, (y - 8) / 16, x / 16)) {
                Thread.sleep(100); // a flyer in a row of ground: a shot there would stop at once
                shot--;
                wait++;
                continue;
            }
            put(x - 24, y, 3); // shoots before a fall takes it away
            press('5');
            Thread.sleep(300);
        }
        assertEquals("trapped", 4, value(monster, "state"));
    }
}
