package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the built game (target/game.jad, made by `mvn package`) in MicroEmulator's headless host inside
 * the test JVM, set up as org.microemu.app.Headless does it, so the game's classes come through the
 * host's MIDlet class loader. A test presses keys, reads the game's fields and the record
 * stores. One host serves the whole JVM; its record stores live in memory.
 */
final class Emu {
    /**
     * One host for the whole JVM, created on the first restart() and never replaced.
     */
    private static Headless host;
    private final MIDlet midlet;

    private Emu(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the game with empty record stores, as on a first run. */
    static Emu start() throws Exception {
        // On the very first start the in-memory stores are already empty, so there is nothing to
        // delete.
        if (host != null) MIDletBridge.getRecordStoreManager().deleteStores();
        return restart();
    }

    /** Starts the game again, keeping the record stores the runs before wrote. */
    static Emu restart() throws Exception {
        if (host == null) {
            host = new Headless();
            // "--rms memory" keeps record stores in memory, so each test JVM begins with none.
            common().initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "target/game.jad")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        common().initMIDlet(true);
        return new Emu(MIDletBridge.getCurrentMIDlet());
    }

    private static Common common() throws Exception {
        // The host keeps its Common in a private field named "emulator"; get() reads it by
        // reflection.
        return (Common) get(host, "emulator");
    }

    private DisplayAccess display() {
        // Looked up on each call through the MIDlet kept at construction, so keys go to this run's
        // display.
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses a MIDP key code: -6/-7 soft keys, -5 select, -1/-2/-3/-4 up/down/left/right, '0'..'9'. */
    void press(int code) {
        display().keyPressed(code);
    }

    void release(int code) {
        display().keyReleased(code);
    }

    /** Presses and releases a key, holding it for a few game ticks. */
    void key(int code) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(code);
        // Held 150 ms and followed by 150 ms more, so one key takes about 300 ms.
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Pauses the game and starts it again through the host's MIDlet access, as a phone does around a call. */
    void pauseAndStart() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** Calls the game's destroyApp through the host's MIDlet access, as the host does before it shows its launcher. */
    void destroyApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Waits up to ms milliseconds for the condition; returns whether it came true. */
    static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms. The check after the loop lets a condition that comes true just at the
        // deadline still count. A condition that throws ends the wait with that exception.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.call()) return true;
        }
        return condition.call();
    }

    /** True once the game has ended (the host then shows its launcher). */
    boolean ended() {
        // After a restart the host's current MIDlet is the new one, so an older Emu reports ended.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Ends the game if it still runs, as the host does on MIDlet.notifyDestroyed. */
    void stop() throws Exception {
        if (!ended()) common().notifyDestroyed(MIDletBridge.getMIDletContext(midlet));
    }

    /** A class of the game as the host loaded it, e.g. type("unnamed.MenuModel"), for get(). */
    Class<?> type(String name) throws Exception {
        // A class must come through the MIDlet's loader. The same name loaded by the test's own
        // loader is a separate class whose static fields are not the game's.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** The game's canvas (GameCanvas.instance). */
    Object canvas() throws Exception {
        return get(type("unnamed.GameCanvas"), "instance");
    }

    /**
     * Reads a field path such as "screen.state" from an object, or from a class's static fields when
     * target is a Class. Fields may be private or in a superclass.
     */
    static Object get(Object target, String path) throws Exception {
        for (String name : path.split("\\.")) {
            // A null field partway along the path makes getClass() throw a NullPointerException.
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = null;
            // The search starts at the object's own class, so a field there hides one of the same
            // name in a superclass.
            for (; f == null && c != null; c = c.getSuperclass()) {
                try {
                    f = c.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            if (f == null) throw new NoSuchFieldException(path);
            f.setAccessible(true);
            // A static field is read with a null instance.
            target = f.get(target instanceof Class ? null : target);
        }
        return target;
    }

    /** Sets the last field of a path such as "screen.state" (see get). */
    static void set(Object target, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        if (dot > 0) target = get(target, path.substring(0, dot));
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses until the field is found; when even the topmost class lacks
        // it, the NoSuchFieldException is rethrown.
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(path.substring(dot + 1));
                f.setAccessible(true);
                // Field.set only widens, so a byte field needs a Byte value; that is why callers
                // pass (byte) level.
                f.set(target instanceof Class ? null : target, value);
                return;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /**
     * Calls a method of a game object (or a static one, given a class) by name and argument count;
     * the surefire argLine keeps reflection on the host-loaded classes working.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches only name and argument count, and the first match wins, so overloads with equal
        // counts are not told apart.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // Method.invoke will not narrow an Integer to a byte parameter, hence callers'
                    // (byte) casts. Exceptions thrown by the game arrive wrapped in
                    // InvocationTargetException.
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the menu shows the state with no fade running, so that the next key is taken. */
    boolean reachMenu(int state) throws Exception {
        return waitFor(20000, () -> {
            Object screen = get(canvas(), "screen");
            return screen != null && screen.getClass().getName().equals("unnamed.MenuScreen")
                    && (Boolean) get(screen, "ready") && (Integer) get(screen, "state") == state
                    && !(Boolean) get(canvas(), "fadeActive");
        });
    }

    /** Starts a first run and goes to the main menu: the language, no sound, the title. */
    static Emu toMainMenu() throws Exception {
        Emu emu = start();
        // Menu states: 4 language list, 5 sound prompt, 9 title, 10 main menu.
        if (!emu.reachMenu(4)) throw new AssertionError("language list");
        emu.key(-5);
        if (!emu.reachMenu(5)) throw new AssertionError("sound prompt");
        // The right soft key answers the sound prompt with no sound.
        emu.key(-7);
        if (!emu.reachMenu(9)) throw new AssertionError("title");
        emu.key(-5);
        if (!emu.reachMenu(10)) throw new AssertionError("main menu");
        return emu;
    }

    /** Record id of a record store, or null when the store does not exist. */
    static byte[] record(String store, int id) throws Exception {
        // MIDP returns null from listRecordStores when no store exists yet.
        String[] names = RecordStore.listRecordStores();
        if (names == null || !Arrays.asList(names).contains(store)) return null;
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // A missing id throws InvalidRecordIDException; the store is closed either way.
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }
}
