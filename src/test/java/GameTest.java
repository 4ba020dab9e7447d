import java.lang.reflect.Field;

import org.junit.BeforeClass;

/**
 * Starts the game in the emulator's headless mode, as the MIDlet starts it, then stops its frame
 * loop so that a test steps the frames itself and presses keys between them.
 */
public abstract class GameTest {

    /**
     * Arrow, fire and soft keys go in as negative codes; number keys go in as their character, as
     * press('9') does.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static GameMIDlet midlet;

    @BeforeClass
    public static void startGame() throws Exception {
        // JUnit runs this once per test class, but midlet is static, so the emulator starts only
        // once per run and each later class finds the game as the last test left it.
        if (midlet != null) {
            return;
        }
        // Loading through the system class loader makes the Display read below the same class the
        // game writes Display.midlet into. The device is 240×320, the size of the 'h' backgrounds.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            "GameMIDlet"});
        // Waits up to 400 × 50 ms = 20 s. If the screen never appears, midlet stays null and the
        // first frame throws.
        for (int i = 0; i < 400 && (Display.midlet == null || Display.midlet.screen == null); i++) {
            Thread.sleep(50);
        }
        midlet = Display.midlet;
        // The flag has to be cleared before join, or join would wait for a loop that never ends.
        // From then on, frames run only through step().
        midlet.running = false;
        midlet.loop.join();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            midlet.step();
        }
    }

    /** Presses and releases a key before the next frame, then runs that frame. */
    static void press(int... keys) {
        // Each key gets a frame of its own, so press(A, B) runs two frames.
        for (int key : keys) {
            midlet.canvas.keyPressed(key);
            midlet.canvas.keyReleased(key);
            frames(1);
        }
    }

    /** Presses each key once the screen takes keys, a few frames after the last one. */
    static void act(int... keys) {
        for (int key : keys) {
            // Three frames before each key, so act(A, B) runs 2 × (3 + 1) = 8 frames.
            frames(3);
            press(key);
        }
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) {
        midlet.canvas.keyPressed(key);
        frames(n);
        midlet.canvas.keyReleased(key);
        frames(1);
    }

    /**
     * Pass a Class for a static field. getDeclaredField sees only fields of that exact class, not
     * inherited ones. Reflection errors come back unchecked, so tests need no throws clause.
     */
    static Object get(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String text() {
        return (String) get(world(), "currentText");
    }

    static int screenState() {
        return (Integer) get(GameScreen.class, "state");
    }

    static GameWorld world() {
        return (GameWorld) get(midlet.screen, "world");
    }

    static Assets hero() {
        return world().heroes[world().heroIndex];
    }

    /** From anywhere to the main menu. */
    static void toMenu() {
        // Mode 0 closes any overlay. The pending state is taken up within the two frames.
        ScoreScreen.setMode(0);
        GameScreen.setPendingState(GameScreen.STATE_MENU);
        frames(2);
    }

    /** Starts a new game from the main menu and waits for the first map. */
    static void newGame() {
        toMenu();
        press(FIRE);
        // The intro runs in state 17 (MapTest asserts it). This waits for it up to 400 frames and
        // does not fail if the intro is still running.
        for (int i = 0; i < 400 && world().state == 17; i++) {
            frames(1);
        }
    }

    /** Turns the sound on if the sound prompt is up. */
    static void answerSoundPrompt() {
        if (screenState() == GameScreen.STATE_SOUND_PROMPT) {
            press(SOFT1);
        }
    }

    /** Starts a new game and lets its first dialog run out. */
    static void newGameOnMap() {
        answerSoundPrompt();
        newGame();
        untilMap();
    }

    /** Lets dialogs and messages run out by pressing FIRE until the map takes the keys again. */
    static void untilMap() {
        // At most 60 presses. A longer run of dialogs returns with the state still not 0, and
        // nothing fails here.
        for (int i = 0; i < 60 && world().state != 0; i++) {
            press(FIRE);
        }
    }

    /** Walks onto a cell from its neighbour, going in direction dir (0 up, 1 right, 2 down, 3 left). */
    static void stepOnto(int col, int row, int dir) {
        // The shift binds looser than the minus, so the whole cell number is turned into pixels,
        // 16 to a cell. stepOnto(7, 0, 0) puts the hero at x 112, y 16, then presses UP.
        hero().setX(col - (dir == 1 ? 1 : dir == 3 ? -1 : 0) << 4);
        hero().setY(row - (dir == 2 ? 1 : dir == 0 ? -1 : 0) << 4);
        int key = new int[] {UP, RIGHT, DOWN, LEFT}[dir];
        midlet.canvas.keyPressed(key);
        // Stops as soon as an event takes the state away from 0, or after 6 frames.
        for (int i = 0; i < 6 && world().state == 0; i++) {
            frames(1);
        }
        midlet.canvas.keyReleased(key);
        frames(1);
    }
}
