import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An actor: actors 0 to 7 are the heroes of the party, 8 to 29 the people on the maps. An actor
 * has its fighting stats, equipment and spells, and its place on the map in pixels, its facing
 * and its sprite.
 */
public final class Assets {

    /**
     * Per hero of the hero table, indexed like heroStats.
     */
    static byte[] startLevels;
    /** Per hero: hp, hp a level, mp, mp a level, attack, attack a level, defense, defense a level,
     * power, power a level, crit rate. */
    private static short[][] heroStats;
    private static byte[][] heroSpells;

    private final GameWorld world;
    int id;
    boolean active;
    int[] targets = new int[30];
    int counter;
    int scrollStep;
    int level;
    int exp;
    int hp;
    int mp;
    short[] equipId = new short[4];
    short[] equipType = new short[4];
    short[] equipPlus = new short[4];
    short[] equipGrade = new short[4];
    byte[] spells = new byte[30];
    int spellCount;
    int status;
    int templateId;
    /** 0 up, 1 right, 2 down, 3 left. */
    int direction;
    /** 0 standing, 1 walking. */
    byte moveState;
    Hero sprite;
    private int x;
    private int y;

    public Assets(GameWorld world) {
        this.world = world;
    }

    /**
     * Reads the hero table: the count, then per hero its start level, eleven stats, the weapon
     * kinds it may use and its spells.
     */
    static void loadHeroes(DataInputStream in) throws IOException {
        // The count is one signed byte, so a table holds at most 127 heroes.
        int n = in.readByte();
        startLevels = new byte[n];
        heroStats = new short[n][11];
        heroSpells = new byte[n][];
        Hero.filterMasks = new short[n];
        for (int i = 0; i < n; i++) {
            startLevels[i] = in.readByte();
            for (int j = 0; j < 11; j++) {
                heroStats[i][j] = in.readShort();
            }
            Hero.filterMasks[i] = in.readShort();
            // The hero's spell count is one byte, followed by its spells.
            heroSpells[i] = new byte[in.readByte()];
            in.readFully(heroSpells[i]);
        }
    }

    /**
     * Reads the unit table (per unit its level, twelve stats, bonus item, sprite
     * row, attack skill, effect drawing, target kind and crit) and the skill table
     * (per skill its kind, cost, action, effect and effect kind) into Hero's tables.
     */
    static void loadUnits(DataInputStream in) throws IOException {
        int n = in.readByte();
        Hero.unitLevels = new byte[n];
        Hero.unitStats = new short[n][12];
        Hero.bonusItems = new byte[n];
        Hero.spriteRows = new byte[n];
        Hero.skillOf = new byte[n];
        Hero.magicKinds = new byte[n];
        Hero.targetKinds = new byte[n];
        Hero.critTable = new byte[n];
        for (int i = 0; i < n; i++) {
            Hero.unitLevels[i] = in.readByte();
            for (int j = 0; j < 12; j++) {
                Hero.unitStats[i][j] = in.readShort();
            }
            Hero.bonusItems[i] = in.readByte();
            Hero.spriteRows[i] = in.readByte();
            Hero.skillOf[i] = in.readByte();
            Hero.magicKinds[i] = in.readByte();
            Hero.targetKinds[i] = in.readByte();
            Hero.critTable[i] = in.readByte();
        }
        n = in.readByte();
        Hero.skillKinds = new byte[n];
        Hero.skillCost = new short[n];
        Hero.actionOf = new byte[n];
        Hero.skillEffects = new byte[n];
        Hero.effectKinds = new byte[n];
        for (int i = 0; i < n; i++) {
            Hero.skillKinds[i] = in.readByte();
            Hero.skillCost[i] = in.readShort();
            Hero.actionOf[i] = in.readByte();
            Hero.skillEffects[i] = in.readByte();
            Hero.effectKinds[i] = in.readByte();
        }
    }

    /** Makes this actor hero i of the hero table, at its start level, with sprite definition i. */
    void load(int i) throws IOException {
        // Only level, spells, exp and look are set here; hp, mp, equipment and id keep what they
        // held. The stats read row id of heroStats, not row i.
        level = startLevels[i];
        spellCount = heroSpells[i].length;
        // spells holds 30 entries, so a hero can start with at most 30 spells.
        System.arraycopy(heroSpells[i], 0, spells, 0, spellCount);
        exp = 0;
        setLook(i);
    }

    /** Gives the actor the look of sprite definition t. */
    void setLook(int t) throws IOException {
        templateId = t;
        sprite = new Hero(world.charCache.readBytes(t), t, world);
        refresh();
    }

    int maxHp() {
        return stat(0);
    }

    int maxMp() {
        return stat(2);
    }

    int attack() {
        int v = stat(4);
        for (int k = 0; k < 4; k++) {
            v += BattleView.mainItemAttack(equipId[k], equipPlus[k], equipGrade[k]);
        }
        return v;
    }

    int defense() {
        int v = stat(6);
        for (int k = 0; k < 4; k++) {
            v += BattleView.mainItemDef(equipId[k], equipPlus[k], equipGrade[k]);
        }
        return v;
    }

    int power() {
        int v = stat(8);
        for (int k = 0; k < 4; k++) {
            v += BattleView.mainItemMagic(equipId[k], equipPlus[k], equipGrade[k]);
        }
        return v;
    }

    int critRate() {
        // Crit rate does not grow with level, and the plus of the equipment does not count toward
        // it.
        int v = heroStats[id][10];
        for (int k = 0; k < 4; k++) {
            v += BattleView.mainItemCrit(equipId[k], equipGrade[k]);
        }
        return v;
    }

    private int stat(int at) {
        // Base plus the per-level gain times level. For example, base 50 with 8 a level gives 90
        // at level 5.
        return heroStats[id][at] + heroStats[id][at + 1] * level;
    }

    void levelUp() {
        level++;
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    /** The frame kept for the map is the facing. */
    int getFrame() {
        return direction;
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setFrame(int frame) {
        direction = frame;
    }

    /** Shows the standing pose of the facing. */
    void refresh() {
        // Animations 0 to 3 are the standing poses of the four facings. The battle poses start at
        // 4.
        sprite.start(direction);
    }

    void setMoveState(byte state) {
        moveState = state;
        if (state == 0) {
            refresh();
        }
    }

    /** Shows a battle pose: 0 ready, 1 attack, 2 skill, 3 down. */
    void setAction(byte action) {
        sprite.start(4 + action);
    }

    void startFlying() {
        world.fastMove = true;
    }

    void stopFlying() {
        world.fastMove = false;
    }

    /**
     * Walks step pixels in direction dir, unless the feet would reach a blocked cell or leave the
     * map. The active hero entering a cell with an armed event runs its script.
     */
    void move(int dir, int step) {
        // Starting to walk or turning restarts the pose of the new facing.
        if (moveState == 0 || dir != direction) {
            direction = dir;
            refresh();
        }
        moveState = 1;
        // The animation advances one frame each call, even when the step is then blocked.
        sprite.isDone();
        int nx = x + (dir == 1 ? step : dir == 3 ? -step : 0);
        int ny = y + (dir == 2 ? step : dir == 0 ? -step : 0);
        MapView map = world.map;
        // The feet box spans pixels 4 to 11 across and 8 to 15 down; all four corners must be
        // free. For example, nx 20 checks column 24>>4 and 31>>4, both column 1. Negative x or y
        // is refused first.
        if (nx < 0 || ny < 0 || map.blocked(nx + 4 >> 4, ny + 8 >> 4) || map.blocked(nx + 11 >> 4, ny + 8 >> 4)
                || map.blocked(nx + 4 >> 4, ny + 15 >> 4) || map.blocked(nx + 11 >> 4, ny + 15 >> 4)) {
            return;
        }
        // The cell of the sprite's centre. An event fires only when this cell changes.
        int cx = nx + 8 >> 4;
        int cy = ny + 8 >> 4;
        boolean entered = cx != (x + 8 >> 4) || cy != (y + 8 >> 4);
        x = nx;
        y = ny;
        // Only the active hero sets off events, and only while no script runs.
        if (!entered || id != world.heroIndex || world.script.locked) {
            return;
        }
        BattleView inv = world.inventory;
        // mapId counts from 1, while the event offset tables count from 0.
        int m = MapView.mapId - 1;
        for (int e = inv.mapEventOffsets[m]; e < inv.mapEventOffsets[m] + inv.mapEventCounts[m]; e++) {
            // eventData holds two entries per event: its column and row. The event number doubles
            // as the script number.
            if (inv.eventFlags[e] == 1 && inv.eventData[e << 1] == cx && inv.eventData[(e << 1) + 1] == cy) {
                world.script.goTo(e);
                return;
            }
        }
    }

    /** Draws the sprite with its feet at (x, y). */
    void draw(Graphics g, int x, int y) {
        // The sprite is anchored at its bottom centre.
        sprite.draw(g, x, y, false, true);
    }
}
