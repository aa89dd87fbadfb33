package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game inside MicroEmulator, the only place its resources are found, and plays it the
 * way a player does: keys in through the display, what the game shows, holds and saves out. The
 * game's classes come from the emulator's MIDlet class loader, so its members are reached by
 * reflection.
 */
public abstract class GameHarness {
    /**
     * Handed straight to the display as key codes, so they must match the codes the emulator gives
     * these keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected MIDlet game;
    protected Thread gameThread;

    /** Starts the MIDlet headless and waits for the title screen. */
    protected void start(String... options) {
        // The MIDlet's class name goes last, after any emulator options such as "--rms file".
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "unnamed.SaraAdventure";
        // Threads alive before the start, so the search below takes only a thread the start
        // created.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Headless.main(args);
        game = MIDletBridge.getCurrentMIDlet();
        assertTrue(game.getClass().getName().equals("unnamed.SaraAdventure"));
        waitFor("the game's thread", () -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The game's thread is the new one running SaraAdventure.gameLoop. It is found by
                // its stack text, since its class comes from the emulator's loader.
                if (!before.contains(t) && t.isAlive() && Arrays.toString(t.getStackTrace()).contains("SaraAdventure.gameLoop")) {
                    gameThread = t;
                    return true;
                }
            }
            return false;
        }, 10000);
        // Ready means the loop runs in gameLoop itself with no nested screen, the labels are
        // loaded and keys are queued. Reads that throw before then count as not ready.
        waitFor("the title screen", () -> "gameLoop".equals(where()) && get("menuLabels") != null
                && (Boolean) get("queueOn"), 20000);
    }

    /** Leaves the title screen for the main menu. */
    protected void toMenu() {
        tap(FIRE);
        waitIn("runTitleMenu");
    }

    /** Waits until the game runs the given method of its own and takes keys there. */
    protected void waitIn(String method) {
        // Keys tapped before queueOn is true could be lost, so the wait covers it too.
        waitFor(method, () -> method.equals(where()) && (Boolean) get("queueOn"), 10000);
    }

    /** Picks a main-menu row, counting down from the row the menu starts on. */
    protected void pick(int rows) {
        for (int i = 0; i < rows; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /**
     * Plays a level's solution: U, D, L, R take one step (a walk, push or slide) and F closes the
     * dialog on screen.
     */
    protected void play(String solution) {
        for (char c : solution.toCharArray()) {
            if (c == 'F') {
                waitFor("a dialog", () -> num("dialogIndex") != -1, 3000);
                tap(FIRE);
                waitFor("the dialog to close", () -> num("dialogIndex") == -1, 3000);
            } else {
                step("URDL".indexOf(c));
            }
        }
    }

    /** Holds a direction until Sara sets off, then waits until she stands still on a tile. */
    protected void step(int direction) {
        // Directions 0..3 run U, R, D, L, as "URDL".indexOf gives them in play. An unknown letter
        // gives -1 and throws here.
        int code = new int[] {UP, RIGHT, DOWN, LEFT}[direction];
        idle();
        press(code);
        // The message is built once before waiting, so it names the tile the step starts from.
        waitFor("a step " + "URDL".charAt(direction) + " from " + num("playerX") / 16 + "," + num("playerY") / 16,
                () -> num("mode") != 0, 1000);
        release(code);
        idle();
    }

    /** Waits until Sara stands on a tile with no dialog, and what her tile sets off has begun. */
    protected void idle() {
        // Still means mode 0 on a 16-pixel boundary: playerX 48 is column 3.
        waitFor("Sara to stand still", () -> num("mode") == 0 && num("playerX") % 16 == 0 && num("playerY") % 16 == 0, 10000);
        // Gives the tile she stands on time to act, since the first wait can pass before mode
        // changes.
        sleep(250);
        // Either she is still standing, or a dialog has opened that play closes with F.
        waitFor("Sara to stand still", () -> num("mode") == 0 || num("dialogIndex") != -1, 10000);
    }

    /** The innermost method of the game's own class that its thread is running, or null. */
    protected String where() {
        if (gameThread == null) {
            return null;
        }
        // Frames run innermost first, so the first match is the method running now.
        for (StackTraceElement f : gameThread.getStackTrace()) {
            if (f.getClassName().equals("unnamed.SaraAdventure")) {
                return f.getMethodName();
            }
        }
        return null;
    }

    protected void tap(int code) {
        press(code);
        // The pauses give the game time to see the key go down and come up as separate events.
        sleep(40);
        release(code);
        sleep(40);
    }

    protected void press(int code) {
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(code);
    }

    protected void release(int code) {
        MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyReleased(code);
    }

    protected void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                // Fields not yet set, nulls and wrong casts count as not there yet.
                if (check.ok()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            // Tested after the check, so a check that passes at the deadline still counts.
            assertTrue("waited for " + what + ", game in " + where(), System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public interface Check {
        boolean ok();
    }

    /** A field of the game, or of what its fields hold: "sound.midi.player". */
    protected Object get(String path) {
        Object value = game;
        for (String name : path.split("\\.")) {
            try {
                // Each name is looked up on the runtime class of the value reached so far. A null
                // along the path throws, which waitFor treats as not yet.
                value = field(value.getClass(), name).get(value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }

    protected int num(String name) {
        return ((Number) get(name)).intValue();
    }

    protected void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        // With no dot, dot is -1, the owner is the game and substring(0) below is the whole path.
        Object owner = dot < 0 ? game : get(path.substring(0, dot));
        try {
            field(owner.getClass(), path.substring(dot + 1)).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    protected Object call(String name, Object... args) {
        return invoke(game, name, args);
    }

    /** Calls a method, public or not, of one of the game's objects. */
    protected static Object invoke(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only the name and argument count are matched, so overloads with the same count
                // are not told apart. The first one found, from the class upward, is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapped, so the failure shows the game's own exception.
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The colour of one pixel of an image of the game's, by default the frame it draws. */
    protected int pixel(int x, int y) {
        return pixel(get("buffer"), x, y);
    }

    protected static int pixel(Object image, int x, int y) {
        int[] rgb = new int[1];
        // Reflection, because the image's class comes from the MIDlet's loader. Offset 0, scan
        // length 1 and a 1x1 area read one pixel.
        invoke(image, "getRGB", rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, leaving 0xRRGGBB to compare with colours like 0x0000FF.
        return rgb[0] & 0xFFFFFF;
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
