import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game the way the host does: MicroEmulator without a display, with the record store in
 * memory. Keys go through the display, state is read by reflection through the MIDlet's loader.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = '*', POUND = '#';

    private static MethodHandle paint;
    private static final Map<String, MethodHandle> calls = new HashMap<String, MethodHandle>();

    private Emulator() {
    }

    /** Starts the MIDlet and waits until the title menu (state 4) is up. */
    static void startToTitle() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "GameMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletAccess() != null
                        && MIDletBridge.getMIDletAccess().getDisplayAccess() != null;
            }
        }, 20000);
        waitForState(4, 30000);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Class<?> game(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    static Object get(String cls, String field) throws Exception {
        Field f = game(cls).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object get(Object target, String field) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(String cls, String field, Object value) throws Exception {
        Field f = game(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static game method through a method handle: reflective calls wear out in the MIDlet loader. */
    static Object call(String cls, String method, Object... args) throws Exception {
        MethodHandle h = calls.get(cls + method + args.length);
        if (h == null) {
            for (Method m : game(cls).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    calls.put(cls + method + args.length, h = MethodHandles.lookup().unreflect(m));
                }
            }
            if (h == null) {
                throw new NoSuchMethodException(method);
            }
        }
        try {
            return h.invokeWithArguments(args);
        } catch (Throwable t) {
            throw new AssertionError(method + " failed", t);
        }
    }

    static int state() throws Exception {
        return ((Number) get("GameScreen", "currentState")).intValue();
    }

    /** Presses and releases one key, then gives the frame loop time to see it. */
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(80);
        display().keyReleased(keyCode);
        Thread.sleep(220);
    }

    static void waitForState(final int state, long ms) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return state() == state;
            }
        }, ms);
    }

    static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // the game is still starting up
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Paints the game canvas into an image of the screen's size, as the host does. */
    static Image paint() throws Exception {
        Object canvas = get("GameMIDlet", "instance");
        if (paint == null) {
            paint = MethodHandles.publicLookup().findVirtual(canvas.getClass(), "paint", MethodType.methodType(void.class, Graphics.class));
        }
        Image image = Image.createImage(176, 220);
        try {
            paint.invoke(canvas, image.getGraphics());
        } catch (Throwable t) {
            throw new AssertionError("paint failed", t);
        }
        return image;
    }

    /** The painted screen's rows y to y + height, as RGB without alpha. */
    static int[] band(int y, int height) throws Exception {
        int[] px = new int[176 * height];
        paint().getRGB(px, 0, 176, 0, y, 176, height);
        return Arrays.stream(px).map(p -> p & 0xffffff).toArray();
    }

    static long count(int[] px, int rgb) {
        return Arrays.stream(px).filter(p -> p == rgb).count();
    }
}
