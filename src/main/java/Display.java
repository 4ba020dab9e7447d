import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and its phone services: keys, the off-screen frame, drawing helpers, the
 * stored values, sound and random numbers. Everything the screens use is static, as there is one
 * canvas.
 */
public final class Display extends Canvas {

    /** 268435455 stands for "no key". */
    static final int NO_KEY = 268435455;
    /** A key pressed since the last frame; it lasts for one frame. */
    static int key = NO_KEY;
    /** The key that is held down. */
    static int lastKey = NO_KEY;
    /**
     * True once a frame has ended since the last press.
     */
    private static boolean keySeen = true;
    private static boolean releasePending = false;

    /**
     * Every frame is drawn at a fixed 240 by 320.
     */
    static Image buffer = Image.createImage(240, 320);
    /** The frame being drawn, on the off-screen buffer. */
    static Graphics graphics = buffer.getGraphics();
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Volume 0..80; 0 turns sound off. */
    static int sliderValue = 0;
    private static MusicPlayer music;
    private static Random random = new Random();

    /**
     * Stored values live in one byte array kept as one record. A key is (byteOffset << 4) | width,
     * and element i of a key sits at byteOffset + i * width.
     */
    private static byte[] store = new byte[7600];
    private static final String STORE_NAME = "save";
    static GameMIDlet midlet;

    public Display(GameMIDlet midlet) {
        Display.midlet = midlet;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int code) {
        synchronized (Display.class) {
            key = code;
            lastKey = code;
            // The new press has not been through a frame yet, so an early release must wait.
            keySeen = false;
            releasePending = false;
        }
    }

    protected void keyReleased(int code) {
        synchronized (Display.class) {
            // A release before any frame saw the press is kept until the end of that frame.
            if (code == lastKey && keySeen) {
                lastKey = NO_KEY;
            } else if (code == lastKey) {
                releasePending = true;
            }
        }
    }

    protected void hideNotify() {
        midlet.pauseApp();
    }

    /**
     * Ends a frame: the one-frame key is dropped, a release that waited for it is applied, and the
     * music takes the volume of the slider.
     */
    static synchronized void endFrame() {
        // The one-frame key is cleared first, and then a pending release. A press and release
        // within one frame still leave both keys set for that frame.
        key = NO_KEY;
        keySeen = true;
        if (releasePending) {
            lastKey = NO_KEY;
            releasePending = false;
        }
        if (music != null) {
            music.setVolume(sliderValue);
        }
    }

    static void reset() {
        key = NO_KEY;
        lastKey = NO_KEY;
    }

    static void exit() {
        // Clearing running first stops the frame loop after its current frame.
        midlet.running = false;
        midlet.notifyDestroyed();
    }

    static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawFrame(Image img, int x, int y, int anchor, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Draws the image mirrored left to right. */
    static void drawMirrored(Image img, int x, int y, int anchor) {
        drawFrame(img, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    /** Draws the image flipped upside down. */
    static void drawFlipped(Image img, int x, int y, int anchor) {
        drawFrame(img, x, y, anchor, Sprite.TRANS_MIRROR_ROT180);
    }

    static void drawSprite(Image img, int x, int y, int transform) {
        drawFrame(img, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    /** A random int from a to b, both ends included. */
    static int randomInt(int a, int b) {
        // >>> 1 makes the number non-negative before the %. For example, a 1 and b 6 gives 1 plus
        // a value from 0 to 5. b must be at least a.
        return a + (random.nextInt() >>> 1) % (b - a + 1);
    }

    /**
     * At the last index, this wraps to 0 or stays put.
     */
    static int nextIndex(int i, int n, boolean wrap) {
        if (i + 1 < n) {
            return i + 1;
        }
        return wrap ? 0 : i;
    }

    static int prevIndex(int i, int n, boolean wrap) {
        if (i > 0) {
            return i - 1;
        }
        return wrap ? n - 1 : i;
    }

    /**
     * Starts a player. Music replaces the music that plays, unless it is already playing; any
     * other player plays once beside it.
     */
    static void play(MusicPlayer p) {
        // A sound starts at once and leaves the current music alone.
        if (!p.isMusic()) {
            p.play(sliderValue);
            return;
        }
        // The same music that is already playing is not restarted.
        if (p == music && p.playing) {
            return;
        }
        if (music != null) {
            music.stop();
        }
        music = p;
        p.play(sliderValue);
    }

    /** Plays a player once. */
    static void playSound(MusicPlayer p) {
        p.play(sliderValue);
    }

    /** Reads the stored record, or starts from zeros when there is none. */
    static void init() {
        try {
            // Only record 1 is used. A shorter record leaves the rest of the store at zero, and a
            // longer one is cut to 7600 bytes. On any failure the store keeps what it held.
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                System.arraycopy(data, 0, store, 0, Math.min(data.length, store.length));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void flush() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                // Record 1 is overwritten with the whole store.
                rs.setRecord(1, store, 0, store.length);
            } else {
                rs.addRecord(store, 0, store.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static int readInt(int key) {
        return readInt(key, 0);
    }

    static int readInt(int key, int index) {
        int width = key & 15;
        // For example, key 0x102 is offset 16 and width 2, so element 3 sits at 22.
        int at = (key >> 4) + index * width;
        // Values are big-endian. Only the first byte keeps its sign, so width 2 bytes FF FE read
        // as -2.
        int v = store[at];
        for (int i = 1; i < width; i++) {
            v = v << 8 | store[at + i] & 255;
        }
        return v;
    }

    static void writeInt(int value, int key, int index) {
        int width = key & 15;
        int at = (key >> 4) + index * width;
        // The low byte goes last. Bits above the width are dropped.
        for (int i = width - 1; i >= 0; i--) {
            store[at + i] = (byte) value;
            value >>= 8;
        }
    }

    static void writeByte(byte value, int key) {
        // Writes as many bytes as the key's width, with the sign extended.
        writeInt(value, key, 0);
    }
}
