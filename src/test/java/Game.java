import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet CCS in MicroEmulator's headless mode, once per JVM (each test class has a
 * JVM of its own), and drives its GameCanvas with keys.
 */
class Game {
    static CCS midlet;
    static GameCanvas canvas;

    /** Starts the MIDlet and waits for the sound question. */
    static GameCanvas start() throws Exception {
        // With the system class loader, GameCanvas statics read here are the running game's own.
        // The screen is 240 by 320.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "CCS"});
        // gameCanvas is set after instance, so both are awaited before being kept.
        waitFor(() -> CCS.instance != null && CCS.instance.gameCanvas != null);
        midlet = CCS.instance;
        canvas = midlet.gameCanvas;
        // Once splashPhase is off the sound question is up. title() answers it with the right soft
        // key, meaning no.
        waitFor(() -> !canvas.splashPhase);
        return canvas;
    }

    /** Starts the MIDlet once, answering no to sound, and comes back to the title. */
    static GameCanvas title() throws Exception {
        // canvas stays set for the whole JVM, so later calls only wait for the title. Each test
        // must therefore end on or return to it.
        if (canvas == null) {
            start();
            key(GameConstants.KEY_SOFT_RIGHT);
        }
        waitState(2);
        return canvas;
    }

    /** Back to the title through the pause menu's last item and its question. */
    static void quit() throws Exception {
        key(GameConstants.KEY_SOFT_LEFT);
        set("menuIndex", 4);
        // On the quit question, the left soft key confirms.
        key(GameConstants.KEY_FIRE, GameConstants.KEY_SOFT_LEFT);
        waitState(2);
    }

    /** From the title through the tutorial, choosing mode 0 (level), 1 (task) or 2 (endless). */
    static void chooseMode(int mode) throws Exception {
        set("mainMenuIndex", 0);
        key(GameConstants.KEY_FIRE);
        waitState(15);
        // The tutorial can be skipped only once teachSprite is loaded.
        waitFor(() -> get("teachSprite") != null);
        key(GameConstants.KEY_SOFT_RIGHT);
        waitState(3);
        // Right steps modeIndex through 0 to 2 and wraps, so a mode outside that range loops until
        // an event times out.
        while ((Integer) get("modeIndex") != mode) {
            key(GameConstants.KEY_RIGHT);
        }
        key(GameConstants.KEY_FIRE);
    }

    /** From the title into play in the given mode, once the 3-2-1 ends. */
    static void play(int mode) throws Exception {
        chooseMode(mode);
        // Endless mode has no stage select. Level mode goes to screen 4, task mode to 5.
        if (mode != 2) {
            waitState(mode == 0 ? 4 : 5);
            set("stageIndex", 0);
            key(GameConstants.KEY_FIRE);
        }
        waitFor(() -> GameCanvas.screenState == 7 && GameCanvas.animDone);
    }

    static void key(int... codes) throws Exception {
        for (int code : codes) {
            // Press and release go in one event, so the game never sees a held key.
            serially(() -> {
                canvas.keyPressed(code);
                canvas.keyReleased(code);
            });
        }
    }

    static void tap(int x, int y) throws Exception {
        serially(() -> {
            canvas.pointerPressed(x, y);
            canvas.pointerReleased(x, y);
        });
    }

    /** Runs an event on MicroEmulator's event thread, between two frames as the phone does. */
    static void serially(Runnable event) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch also makes the event's changes visible to this thread once await returns.
        Display.getDisplay(midlet).callSerially(() -> {
            event.run();
            done.countDown();
        });
        // A stalled event thread fails the test after 5 s instead of hanging it.
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event not handled");
        }
    }

    /** Holds fire until the skewer holds the given number of cells. */
    static void skewer(int count) throws Exception {
        waitFor(() -> GameCanvas.cursorY >= 30);
        // Press and release are separate events here, so fire stays held while cells are gathered.
        serially(() -> canvas.keyPressed(GameConstants.KEY_FIRE));
        // roundEnded also ends the wait, so a round that ends early does not keep fire held until
        // the timeout.
        waitFor(() -> GameCanvas.cellCount >= count || GameCanvas.roundEnded);
        serially(() -> canvas.keyReleased(GameConstants.KEY_FIRE));
    }

    /** Gives every cell of the skewer's column, from the bottom row up, the given food types. */
    static void column(int... types) {
        for (int row = 0; row < types.length; ++row) {
            for (BlinkingButton cell : GameCanvas.cells) {
                // Rows sit 30 px apart going up from y 0. For example, row 2 is y -60.
                if (cell != null && cell.x == GameCanvas.cursorX && cell.y == -30 * row) {
                    cell.imageIndex = types[row];
                }
            }
        }
    }

    static void waitState(int state) throws Exception {
        waitFor(() -> GameCanvas.screenState == state);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The overall limit is 20 s, polled every 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameCanvas.screenState);
            }
            Thread.sleep(5);
        }
    }

    /** Waits a few frames of the game's own loop. */
    static void frames(int count) throws Exception {
        // Counts 60 ms a frame, so frames(3) sleeps 180 ms.
        Thread.sleep(60L * count);
    }

    static Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception {
        // Only fields declared in GameCanvas itself are found; setAccessible reaches private ones.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : GameCanvas.class.getDeclaredMethods()) {
            // The first method with this name and argument count wins, so overloads of equal count
            // are not told apart.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                // Exceptions thrown by the method arrive wrapped in InvocationTargetException.
                return method.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
