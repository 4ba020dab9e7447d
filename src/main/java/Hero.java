import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation player over a sprite definition /s&lt;i&gt;: byte 0 is the animation count, byte 1
 * baseY, then each animation is its frame count followed by three bytes a frame: an image of the
 * 'b' bank and the x and y offset it is drawn at.
 *
 * The static tables are the battle units and skills, filled by Assets.loadUnits.
 */
public final class Hero {

    static byte[] unitLevels;
    /** Per unit: hp, hp a level, mp, mp a level, attack, attack a level, defense, defense a
     * level, power, power a level, exp a level, silver a level. */
    static short[][] unitStats;
    static byte[] bonusItems;
    static byte[] spriteRows;
    static byte[] skillOf;
    static byte[] magicKinds;
    static byte[] targetKinds;
    static byte[] critTable;
    static byte[] skillKinds;
    static short[] skillCost;
    static byte[] actionOf;
    static byte[] skillEffects;
    static byte[] effectKinds;
    static short[] filterMasks;

    private final byte[] def;
    private final GameWorld world;
    private int first;
    private int frames;
    int frame;
    int baseY;

    public Hero(byte[] def, int id, GameWorld world) {
        this.def = def;
        this.world = world;
        baseY = def[1];
        start(0);
    }

    /** Starts animation anim from its first frame. */
    public void start(int anim) {
        // Skips the earlier animations, each 1 plus 3 bytes a frame. For example, with animations
        // of 2 and 4 frames, animation 2 starts at 2 + 7 + 13 = 22.
        int p = 2;
        for (int a = 0; a < anim; a++) {
            p += 1 + def[p] * 3;
        }
        // The frame count is a signed byte.
        frames = def[p];
        first = p + 1;
        frame = 0;
    }

    /** Steps one frame; at the end it starts over and answers true. */
    public boolean isDone() {
        // Call once a frame. It answers true on the call that wraps back to frame 0.
        if (++frame < frames) {
            return false;
        }
        frame = 0;
        return true;
    }

    public int duration() {
        return frames;
    }

    public int height() {
        // The & 255 lets image numbers run from 0 to 255.
        return world.animCache.height(def[first + frame * 3] & 255);
    }

    public void draw(Graphics g, int x, int y, boolean mirror, boolean anchored) {
        draw(g, x, y, mirror, anchored, 0);
    }

    /**
     * Draws the current frame. Anchored, (x, y) is the bottom centre of the frame, otherwise its
     * top left corner.
     */
    public void draw(Graphics g, int x, int y, boolean mirror, boolean anchored, int transform) {
        int p = first + frame * 3;
        // When mirror is set, it replaces the given transform.
        Display.drawFrame(world.animCache.getImage(def[p] & 255), x + def[p + 1], y + def[p + 2],
                anchored ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT,
                mirror ? Sprite.TRANS_MIRROR : transform);
    }

    static int maxHpOf(int unit, int level) {
        return stat(unit, 0, level);
    }

    static int maxMpOf(int unit, int level) {
        return stat(unit, 2, level);
    }

    static int baseAttack(int unit, int level) {
        return stat(unit, 4, level);
    }

    static int baseDefense(int unit, int level) {
        return stat(unit, 6, level);
    }

    static int baseMagic(int unit, int level) {
        return stat(unit, 8, level);
    }

    /** The experience the unit gives. */
    static int expOf(int unit, int level) {
        // Experience has no base; it is only the per-level amount times level.
        return unitStats[unit][10] * level;
    }

    static int goldOf(int unit, int level) {
        return unitStats[unit][11] * level;
    }

    private static int stat(int unit, int at, int level) {
        // This is the same base-plus-gain formula the heroes use.
        return unitStats[unit][at] + unitStats[unit][at + 1] * level;
    }
}
