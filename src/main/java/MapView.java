import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of one scene, read from /d&lt;scene&gt;: its width and height in cells, its kind, one
 * byte a cell (a tile of the tile table), then the people placed on it (actor, column, row,
 * facing, sprite definition).
 *
 * The camera shows the map from cell (cameraCol, cameraRow), moved by (viewX, viewY) pixels, so a
 * map point x is drawn at x + viewX - cameraCol * 16.
 */
public final class MapView {

    static ImageBank mapBank;
    static int mode;
    static int mapId;
    static int viewX;
    static int viewY;
    static int cameraCol;
    static int cameraRow;
    /** Per map: 1 once its people have been placed, so a later visit or a loaded game keeps them
     * where they are. */
    static short[] tileIds = new short[64];
    /** Saved and loaded with tileIds. */
    static byte[] tileFlags = new byte[64];
    /** Per map kind: the battle background, and whether flying is allowed. */
    static byte[] battleBacks;
    static byte[] flyingAllowed;
    /** Per map id: the weather (BattleView.startParticles); map id 0 is the title. */
    static byte[] sceneEffects;
    /** Per tile: its first image in the map bank, its animation frames, and 1 if it blocks. */
    private static byte[] tileImages;
    private static byte[] tileFrames;
    private static byte[] tileBlocks;
    private static int animFrame;

    private final GameWorld world;
    private final int width;
    private final int height;
    private byte[] cells;
    private byte[] people;

    public MapView(GameWorld world, DataInputStream in, int scene) throws IOException {
        this.world = world;
        // Sizes are read as signed bytes, so a map is at most 127 cells a side.
        width = in.readByte();
        height = in.readByte();
        mode = in.readByte();
        cells = new byte[width * height];
        in.readFully(cells);
        // Map id is scene + 1 because id 0 is the title. tileIds and tileFlags hold 64 entries, so
        // scene must stay below 63.
        mapId = scene + 1;
        people = new byte[in.readByte()];
        for (int i = 0; i < people.length; i++) {
            // All five bytes of a person are read even on a later visit, so the stream stays in
            // step for the next person.
            Assets a = world.heroes[people[i] = in.readByte()];
            int x = in.readByte();
            int y = in.readByte();
            int facing = in.readByte();
            int look = in.readByte();
            if (tileIds[mapId] == 0) {
                // Cells become pixels: column 3 is x 48.
                a.setX(x << 4);
                a.setY(y << 4);
                a.setFrame(facing);
                a.setLook(look);
                a.active = true;
            }
        }
        // This is set only after the loop, so every person of the first visit is placed.
        tileIds[mapId] = 1;
    }

    /** Reads the tile table: the count, then per tile its image, frame count and blocking. */
    static void loadTiles(DataInputStream in) throws IOException {
        int n = in.readByte();
        tileImages = new byte[n];
        tileFrames = new byte[n];
        tileBlocks = new byte[n];
        for (int i = 0; i < n; i++) {
            tileImages[i] = in.readByte();
            tileFrames[i] = in.readByte();
            tileBlocks[i] = in.readByte();
        }
    }

    /** Reads the per kind battle backgrounds and flying, then the per map weather. */
    static void loadRegions(DataInputStream in) throws IOException {
        int n = in.readByte();
        battleBacks = new byte[n];
        flyingAllowed = new byte[n];
        for (int i = 0; i < n; i++) {
            battleBacks[i] = in.readByte();
            flyingAllowed[i] = in.readByte();
        }
        sceneEffects = new byte[in.readByte()];
        in.readFully(sceneEffects);
    }

    /** True for a cell outside the map or one that blocks. */
    boolean blocked(int col, int row) {
        return col >= width || row >= height || tileBlocks[cells[row * width + col]] != 0;
    }

    /** Puts the camera's top left corner on a cell, kept inside the map. */
    void setPosition(int col, int row) {
        scrollTo(col << 4, row << 4);
    }

    void scrollLeft(int d) {
        scrollTo(cameraX() - d, cameraY());
    }

    void scrollRight(int d) {
        scrollTo(cameraX() + d, cameraY());
    }

    void scrollUp(int d) {
        scrollTo(cameraX(), cameraY() - d);
    }

    void scrollDown(int d) {
        scrollTo(cameraX(), cameraY() + d);
    }

    private static int cameraX() {
        return cameraCol * Layout.cellWidth - viewX;
    }

    private static int cameraY() {
        return cameraRow * Layout.cellHeight - viewY;
    }

    private void scrollTo(int x, int y) {
        // The view is 240 by 320. On a 20 cell wide map x stays within 0..80. On a map narrower
        // than the screen the upper bound goes negative and max pins x to 0.
        x = Math.max(0, Math.min(x, width * Layout.cellWidth - 240));
        y = Math.max(0, Math.min(y, height * Layout.cellHeight - 320));
        // Pixel x 37 gives cameraCol 2 and viewX -5, and cameraX() gives back 2 * 16 + 5 = 37.
        cameraCol = x >> 4;
        viewX = -(x & 15);
        cameraRow = y >> 4;
        viewY = -(y & 15);
    }

    /** Draws the cells in view, then the party's active hero and this map's people. */
    void draw(Graphics g) {
        Display.fillScreen(0);
        // This draws 21 rows and 16 columns, one more each way than fit, because a scrolled view
        // shows part of an extra cell.
        for (int row = 0; row <= 20; row++) {
            for (int col = 0; col <= 15; col++) {
                if (cameraCol + col < width && cameraRow + row < height) {
                    g.drawImage(tileImage(cells[(cameraRow + row) * width + cameraCol + col]),
                            col * Layout.cellWidth + viewX, row * Layout.cellHeight + viewY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        for (int i = 0; i < 30; i++) {
            Assets a = world.heroes[i];
            // Heroes 0 to 7 are drawn on every map. Other actors are drawn only where this map
            // places them.
            if (a.active && (i < 8 || onMap(i))) {
                a.draw(g, a.getX() - cameraX() + 8, a.getY() - cameraY() + 16);
            }
        }
    }

    /** The whole map at once, a few pixels a cell, with the hero as a red dot; a key goes on. */
    void drawFull(Graphics g) {
        // A key counts only after the first frames, so a key still down from before does not leave
        // the view at once.
        if (world.frameTicks > 2 && Display.key != Display.NO_KEY) {
            world.script.resume();
            return;
        }
        Display.fillScreen(0);
        // The cell size is the largest that fits both ways. A 40 by 30 map gives min(6, 10) = 6,
        // then left 0 and top (320 - 180) / 2 = 70.
        int size = Math.min(240 / width, 320 / height);
        int left = (240 - size * width) / 2;
        int top = (320 - size * height) / 2;
        for (int i = 0; i < cells.length; i++) {
            Display.drawRegion(tileImage(cells[i]), left + i % width * size, top + i / width * size, 0, 0, size, size);
        }
        Assets hero = world.heroes[world.heroIndex];
        g.setColor(0xFF0000);
        // The hero's pixel position turns into its cell by >> 4.
        g.fillRect(left + (hero.getX() >> 4) * size, top + (hero.getY() >> 4) * size, size, size);
    }

    private Image tileImage(int tile) {
        // A tile's frames are consecutive bank images. animFrame % frames picks one, so a 1 frame
        // tile never changes. Every tile needs a frame count of at least 1.
        return mapBank.getImage(tileImages[tile] + animFrame % tileFrames[tile]);
    }

    private boolean onMap(int actor) {
        for (int i = 0; i < people.length; i++) {
            if (people[i] == actor) {
                return true;
            }
        }
        return false;
    }

    /** Steps the animated cells. */
    void animate() {
        animFrame++;
    }

    /** Lets go of the map's cells and images. */
    void release() {
        // draw, drawFull and blocked read cells, so none of them may run after this.
        cells = null;
        mapBank.clear();
    }
}
