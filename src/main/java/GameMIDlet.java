import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas and the screens, loads the game and runs the frame loop at about
 * 15 frames a second.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    Display canvas;
    GameScreen screen;
    volatile boolean running;
    Thread loop;

    protected void startApp() {
        // startApp also runs after a pause. A second canvas and loop are never made.
        if (canvas != null) {
            return;
        }
        canvas = new Display(this);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public void run() {
        try {
            GameScreen s = new GameScreen(canvas);
            s.loadAssets();
            s.initObjects();
            screen = s;
        } catch (IOException e) {
            // Without the assets the game cannot run, so the loop thread ends before its first
            // frame.
            throw new RuntimeException(e.toString());
        }
        GameScreen.setPendingState(GameScreen.STATE_SOUND_PROMPT);
        while (running) {
            long start = System.currentTimeMillis();
            step();
            // A frame takes 66 ms, about 15 a second. A slow frame still sleeps 1 ms so other
            // threads get to run.
            long rest = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame: apply a queued state, draw the frame, show it while the game runs, and drop the
     * one-frame key.
     */
    void step() {
        try {
            screen.switchState();
            screen.paintFrame(Display.graphics);
        } catch (RuntimeException e) {
            // A frame that throws is passed over, and the game goes on with the next frame.
        }
        // After exit, the frame is not shown.
        if (running) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
        // This runs even after a frame threw, so the one-frame key never lasts two frames.
        Display.endFrame();
    }

    /** The phone hides the game: it waits on the pause screen, unless it waits there already. */
    protected void pauseApp() {
        if (GameScreen.state != GameScreen.STATE_PAUSED) {
            GameScreen.setPendingState(GameScreen.STATE_PAUSED);
        }
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }
}
