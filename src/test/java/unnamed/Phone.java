/*
 * Starts the game once under MicroEmulator's headless runner and gives tests reflective access to
 * it. screen boots the game on first use and records the MIDlet's class loader. type, get, set and
 * call then use that loader to find classes, fields and methods by name, searching up through
 * superclasses. press sends key events to the screen's keyPressed and keyReleased with pauses so
 * the game loop sees them, and await polls a Check every 50 ms for up to 30 s. All state is
 * static, so every test class in one JVM shares one running game, which onTheMap and toTitle bring
 * to the map or the title.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts mee.GameMIDlet the way org.microemu.app.Headless does (no display, RMS in memory) and
 * reaches into it. MicroEmulator loads the MIDlet through its own class loader, so the game's
 * classes are reached by reflection on that loader.
 */
final class Phone {
    /**
     * Negative codes for the arrows, fire and soft keys, as passed to keyPressed; digit keys are
     * passed as their character, such as '7'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Null until the first screen call; after that every class lookup goes through it.
     */
    private static ClassLoader loader;

    /**
     * Synchronized, so two callers cannot both start the emulator.
     */
    static synchronized Object screen() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--resizableDevice", "240", "320", "mee.GameMIDlet" });
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            loader = midlet.getClass().getClassLoader();
        }
        return get("mee.GameMIDlet", null, "gameScreen");
    }

    static Class type(String name) throws Exception {
        // A name without a dot is taken as a class of package unnamed, so "Hero" becomes
        // "unnamed.Hero", while "mee.GameMIDlet" is used as given.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    private static Field field(Class c, String name) throws Exception {
        // Walks from the class up to Object, and the first declared field with the name wins, so a
        // subclass field hides a superclass one.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of obj, or a static field of the named class when obj is null. */
    static Object get(String className, Object obj, String name) throws Exception {
        // When obj is set, className is ignored and the search starts at obj's runtime class.
        return field(obj != null ? obj.getClass() : type(className), name).get(obj);
    }

    static Object get(Object obj, String name) throws Exception {
        return get(null, obj, name);
    }

    static Object stat(String className, String name) throws Exception {
        return get(className, null, name);
    }

    static int intOf(Object obj, String name) throws Exception {
        return ((Integer) get(obj, name)).intValue();
    }

    static Object hero() throws Exception {
        return ((Object[]) stat("GameScreen", "heroes"))[0];
    }

    static int gold() throws Exception {
        return ((Integer) stat("Hero", "gold")).intValue();
    }

    /** How many of item 0 (the cheapest potion) the party carries. */
    static int potions() throws Exception {
        // The entry whose item is the same object as enemyGroups[0] gives the count; with no such
        // entry the result is 0.
        Object potion = ((Object[]) stat("GameScreen", "enemyGroups"))[0];
        java.util.Vector items = (java.util.Vector) get(get(screen(), "inventory"), "groupItems");
        for (int i = 0; i < items.size(); i++) {
            if (get(items.elementAt(i), "item") == potion) {
                return intOf(items.elementAt(i), "count");
            }
        }
        return 0;
    }

    static int state() throws Exception {
        return ((Integer) get(screen(), "state")).intValue();
    }

    static void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    static void setStatic(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    /**
     * Matches by name and argument count only, so the first method found with that arity is
     * invoked; primitive arguments arrive boxed and invoke unboxes them.
     */
    static Object call(Object obj, String name, Object... args) throws Exception {
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A key pressed for two ticks of the game loop, then released. */
    static void press(int keyCode) throws Exception {
        Object screen = screen();
        call(screen, "keyPressed", keyCode);
        // The key stays down for 250 ms, then 150 ms more passes after release before the next
        // press.
        Thread.sleep(250);
        call(screen, "keyReleased", keyCode);
        Thread.sleep(150);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void await(String what, Check check) throws Exception {
        // The check runs before the deadline is tested, so one that already holds returns at once;
        // an exception from the check propagates.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void awaitState(final int state) throws Exception {
        await("state " + state, new Check() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        });
    }

    /**
     * Set after the first new game is started, so later calls skip straight to waiting for the
     * map.
     */
    private static boolean newGame;

    /** A new game from the title, started once; then waits for the hero on the map. */
    static Object onTheMap() throws Exception {
        if (!newGame) {
            toTitle();
            // Fire on the title's default entry starts the new game.
            press(FIRE);
            newGame = true;
        }
        await("the hero to show and the map to take the keys", new Check() {
            public boolean holds() throws Exception {
                return state() == 1511 && ((Boolean) stat("GameScreen", "playerControl")).booleanValue()
                        && ((Boolean) get(stat("GameScreen", "player"), "visible")).booleanValue();
            }
        });
        return screen();
    }

    /** From start-up through the splash (sound off) to the title menu. */
    static void toTitle() throws Exception {
        screen();
        await("the sound prompt", new Check() {
            public boolean holds() throws Exception {
                // Either the sound prompt is pending (confirmPending) or the game is already on
                // the title.
                return ((Boolean) stat("GameScreen", "confirmPending")).booleanValue() || state() == 101;
            }
        });
        if (state() != 101) {
            // Soft-right answers the sound prompt, the sound-off choice.
            press(SOFT_RIGHT);
        }
        awaitState(101);
    }
}
