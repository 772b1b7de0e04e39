import java.io.File;
import java.lang.reflect.Field;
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
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
