package maya;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts maya.maya_2 as the phone does, in MicroEmulator with no window, and drives its canvas with
 * the phone's keys. State is read from the canvas's fields. The emulator loads the game through its
 * own MIDlet class loader, as in its window, so the canvas is reached by reflection.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int STAR = 42;
    private static boolean started;
    public static Canvas canvas;

    private Phone() {}

    /** Starts the MIDlet, the first time in a new emulator, then again in the same one. */
    public static Canvas start() {
        canvas = null;
        if (!started) {
            Headless.main(new String[] {"--rms", "memory", "maya.maya_2"});
            started = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the game screen", 10000, () -> {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current != null && current.getClass().getName().equals("maya.screens.MayaGameCanvas")) {
                canvas = (Canvas) current;
            }
            return canvas != null;
        });
        return canvas;
    }

    /** Starts the MIDlet and waits for the title screen, state 115. */
    public static Canvas startToTitle() {
        start();
        waitFor("the title", 20000, () -> state() == 115);
        return canvas;
    }

    /** Starts the MIDlet and opens the main menu from the title. */
    public static Canvas startToMenu() {
        startToTitle();
        press(53);
        waitFor("the main menu", 2000, () -> state() == 105);
        return canvas;
    }

    /** From the main menu, starts a new game (action 0) or continues (action 1) and waits for play. */
    public static Canvas play(int action) {
        choose(action);
        waitFor("play", 10000, () -> state() == 1);
        sleep(200);
        return canvas;
    }

    /** Puts the player with its left edge at a column and its feet on the top of a row, as a respawn does. */
    public static void placeAt(int col, int floorRow) {
        call("placePlayer", col * 16, (floorRow * 16 - 30) << 12);
        sleep(100);
    }

    /** Walks with 4 or 6 until the player's centre reaches a column, then lets go of the key. */
    public static void walkTo(int col) {
        int key = col > col() ? 54 : 52;
        call("keyPressed", key);
        waitFor("column " + col, 10000, () -> key == 54 ? col() >= col : col() <= col);
        call("keyReleased", key);
        sleep(80);
    }

    /** The column under the player's centre. */
    public static int col() {
        return (getInt("playerX") + 13) / 16;
    }

    /** The y of the player's feet, in pixels. */
    public static int feetY() {
        return (getInt("playerY") >> 12) + 30;
    }

    public static Object call(String name, Object... args) {
        for (Method method : canvas.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(canvas, args);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static int gameKey(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** A short press: down, held for a few frames, then up. */
    public static void press(int keyCode) {
        hold(keyCode, 120);
    }

    public static void hold(int keyCode, long millis) {
        call("keyPressed", keyCode);
        sleep(millis);
        call("keyReleased", keyCode);
        sleep(80);
    }

    /** Presses the key of a game action (Canvas.UP, FIRE, ...). */
    public static void pressAction(int gameAction) {
        press(gameKey(gameAction));
    }

    public static int state() {
        return getInt("gameState");
    }

    public static int menuAction() {
        return ((byte[]) get("menuActions"))[getInt("menuIndex")];
    }

    /** Moves the menu cursor down until it stands on the item with the given action, then selects it. */
    public static void choose(int action) {
        for (int i = 0; i < 10 && menuAction() != action; i++) {
            pressAction(Canvas.DOWN);
        }
        if (menuAction() != action) {
            throw new AssertionError("no menu item with action " + action);
        }
        pressAction(Canvas.FIRE);
    }

    public static int count(byte type) {
        return count(type, -1);
    }

    /** Counts the objects of a type, or only those in one state (1 marks the player's shots). */
    public static int count(byte type, int state) {
        byte[] types = (byte[]) get("objType");
        byte[] states = (byte[]) get("objState");
        int n = 0;
        for (int i = 0; i < getInt("objectCount"); i++) {
            if (types[i] == type && (state < 0 || states[i] == state)) {
                n++;
            }
        }
        return n;
    }

    /** From /map0, takes the exit door to the next level and waits for play there. */
    public static void exitToNextLevel() {
        placeAt(117, 11);
        press(STAR);
        waitFor("the level-complete text", 3000, () -> state() == 28);
        press(53);
        waitFor("the last level", 10000, () -> state() == 1 && getInt("level") == 1);
    }

    public static Object get(String name) {
        try {
            Field field = canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) {
        try {
            Field field = canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a record of the game's store "Maya" as text. */
    public static String record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("Maya", true);
        try {
            return new String(store.getRecord(id));
        } finally {
            store.closeRecordStore();
        }
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + state());
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
