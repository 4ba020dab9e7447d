import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources and its story into src/main/resources: the placeholder art
 * (plain one-colour PNGs), the MIDI placeholders, the binary tables, the maps, the sprite
 * definitions, the event scripts with their dialog text (r4) and scene table (r15). The build
 * does not run it; run it again after a change: java tools/MakeResources.java
 */
public class MakeResources {

    /**
     * The path is relative, so the tool has to run from the project root.
     */
    static final File OUT = new File("src/main/resources");

    /**
     * All steps share the static out and bytes buffer and run one after another. Each table starts
     * with begin().
     */
    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        images();
        music();
        items();
        heroes();
        units();
        maps();
        sprites();
        story();
    }

    // ---------------------------------------------------------------- art

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // ORing in 0xFF000000 makes every pixel opaque; rgb gives only the colour.
                img.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        ImageIO.write(img, "png", new File(OUT, name + ".png"));
    }

    static void images() throws IOException {
        // 'p': the sprite bank, sized as the drawing code uses each image.
        int[][] p = new int[102][];
        for (int i = 0; i < p.length; i++) {
            p[i] = new int[] {16, 16, 0x808080};
        }
        p[0] = new int[] {9, 5, 0x8A4B08};      // list arrow
        p[1] = new int[] {24, 12, 0xF0F0F0};    // clouds
        p[2] = new int[] {32, 14, 0xE0E0E0};
        p[3] = new int[] {100, 40, 0xC08040};   // title credit
        p[4] = new int[] {130, 40, 0xD04020};   // title
        p[5] = new int[] {60, 30, 0xE0A030};    // subtitle
        for (int i = 6; i <= 8; i++) {
            p[i] = new int[] {8, 8, 0xFFF0A0 - (i - 6) * 0x101000}; // title particles
        }
        p[12] = new int[] {186, 40, 0x2050A0};  // logo steps
        p[13] = new int[] {190, 44, 0x3060B0};
        p[14] = new int[] {190, 44, 0x4070C0};
        p[15] = new int[] {218, 70, 0x5080D0};
        for (int i = 16; i <= 19; i++) {
            p[i] = new int[] {20, 20, 0xA04000 + (i - 16) * 0x2020}; // battle command icons
        }
        p[20] = new int[] {24, 24, 0x604020};
        p[21] = new int[] {24, 24, 0xFFD040};
        p[22] = new int[] {6, 6, 0x804010};     // panel corner
        for (int i = 23; i <= 30; i++) {
            p[i] = new int[] {28, 30, 0x3070C0 + (i - 23) * 0x180C00}; // hero heads
        }
        for (int i = 30; i <= 32; i++) {
            p[i] = new int[] {40, 40, 0xA06030};  // party menu icons
        }
        p[33] = new int[] {44, 44, 0xFFE060};
        for (int i = 34; i <= 36; i++) {
            p[i] = new int[] {40, 40, 0xE09040};
        }
        p[37] = new int[] {60, 70, 0x4080E0};   // portraits
        p[38] = new int[] {60, 70, 0xE060A0};
        p[39] = new int[] {60, 70, 0x909060};
        p[40] = new int[] {14, 10, 0xE02020};   // HP
        p[52] = new int[] {14, 10, 0x2040E0};   // MP
        for (int i = 41; i <= 43; i++) {
            p[i] = new int[] {28, 20, 0xFFC040}; // tabs
        }
        for (int i = 44; i <= 46; i++) {
            p[i] = new int[] {28, 20, 0xA07030};
        }
        p[47] = new int[] {2, 8, 0xA0C0FF};     // rain
        p[48] = new int[] {2, 12, 0xC0D8FF};
        p[50] = new int[] {160, 20, 0xC09050};
        p[51] = new int[] {190, 12, 0xB08040};
        p[53] = new int[] {40, 40, 0x708090};
        p[54] = new int[] {26, 26, 0xFFE060};   // main menu
        for (int i = 55; i <= 61; i++) {
            p[i] = new int[] {22, 22, 0x806040 + (i - 55) * 0x100810};
        }
        for (int i = 63; i <= 69; i++) {
            p[i] = new int[] {24, 24, 0xE0A060 + (i - 63) * 0x000810};
        }
        p[71] = new int[] {14, 14, 0xD0D0D0};   // silver
        p[72] = new int[] {78, 10, 0x202020};   // digits
        for (int i = 73; i <= 84; i++) {
            p[i] = new int[] {6, 6, 0xFFFFFF};  // snow
        }
        for (int i = 85; i <= 88; i++) {
            p[i] = new int[] {100, 60, 0x603020 + (i - 85) * 0x101010};
        }
        p[89] = new int[] {40, 40, 0xC0C0E0};
        p[92] = new int[] {4, 4, 0xFFFFFF};
        p[93] = new int[] {6, 6, 0xF0F0FF};
        p[94] = new int[] {12, 8, 0xFF2020};    // target cursor
        p[95] = new int[] {10, 10, 0x8A4B08};
        p[96] = new int[] {10, 10, 0x8A4B08};
        p[97] = new int[] {29, 90, 0x40A040};   // volume strip
        p[98] = new int[] {236, 40, 0xF0D8A0};  // stat panel
        p[99] = new int[] {240, 70, 0x5A3A1A};  // bottom bar
        for (int i = 0; i < p.length; i++) {
            png("p" + i, p[i][0], p[i][1], p[i][2]);
        }
        // 'h': full-screen backgrounds: intro, intro, -, title, menus, battle grounds.
        int[] h = {0x102040, 0x203050, 0x000000, 0x101830, 0xF5DEB3, 0x406030, 0x605030, 0x304060,
            0x503040, 0x405050, 0x505020, 0x303030};
        // Each background is 240×320, the size of the emulated screen.
        for (int i = 0; i < h.length; i++) {
            png("h" + i, 240, 320, h[i]);
        }
        // 'm': map cells.
        int[] m = {0x4CA040, 0x707070, 0x3060D0, 0x4070E0, 0xC8B080, 0x8A5A30, 0x1E6020, 0xE0B020,
            0x70B050, 0x80C060, 0x503010};
        // Index i is tile image i in r10. Water (image 2, 2 frames) uses m2 and m3, flowers m8 and
        // m9, and the gate m10, the last one.
        for (int i = 0; i < m.length; i++) {
            png("m" + i, 16, 16, m[i]);
        }
        // 'b': sprite frames. Hero h facing f is 5h + f, 5h + 4 when down; people from 40;
        // effects from 50.
        int[] facing = {0xFFFFFF, 0xFF8000, 0xFFFF00, 0x00FFFF};
        // Hero h uses b(5h) to b(5h + 4). Hero 7 ends at b39, just below the people at b40.
        for (int hero = 0; hero < 8; hero++) {
            for (int f = 0; f < 4; f++) {
                png("b" + (hero * 5 + f), 14, 22, facing[f] - hero * 0x101010);
            }
            png("b" + (hero * 5 + 4), 22, 12, 0x606060);
        }
        int[] people = {0xB06030, 0x9030C0, 0xE070B0, 0x202020};
        for (int i = 0; i < people.length; i++) {
            png("b" + (40 + i), 14, 22, people[i]);
        }
        int[][] effects = {{24, 24, 0xFFFFFF}, {32, 32, 0xFF4000}, {24, 32, 0x40FF80}, {20, 20, 0xC00000}};
        for (int i = 0; i < effects.length; i++) {
            png("b" + (50 + i), effects[i][0], effects[i][1], effects[i][2]);
        }
        // 'u': monsters, image 39 - sprite row.
        png("u39", 36, 40, 0x8B4513);
        png("u38", 40, 28, 0x707080);
        png("u37", 44, 56, 0x101010);
        png("u36", 30, 40, 0x6080A0);
    }

    /** The shortest MIDI file that plays a note: one track, one note. */
    static void music() throws IOException {
        // Note 60 plus the position in ids: a0 plays note 60, a102 note 68.
        int[] ids = {0, 1, 2, 3, 4, 6, 7, 101, 102};
        for (int i = 0; i < ids.length; i++) {
            int note = 60 + i;
            // Header: chunk length 6, format 0, one track, 96 ticks per quarter note. The track
            // length 12 covers three 4-byte events: note on at velocity 64, note off one quarter
            // later, end of track. Adding an event means changing the 12.
            byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 64,
                0, (byte) 0xFF, 0x2F, 0};
            write("a" + ids[i] + ".mid", midi);
        }
    }

    // ---------------------------------------------------------------- tables

    static DataOutputStream out;
    static ByteArrayOutputStream bytes;

    /**
     * Starting a buffer drops the previous one; end writes only what came after the last begin.
     */
    static void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    static void end(String name) throws IOException {
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file is truncated and rewritten.
        try (FileOutputStream f = new FileOutputStream(new File(OUT, name))) {
            f.write(data);
        }
    }

    /** r2, read by BattleView.loadItemData: equipment, then consumables. */
    static void items() throws IOException {
        begin();
        // type, attack, defense, crit, power, speed, crit base, level, bonus (level bracket), base
        int[][] gear = {
            {0, 0, 0, 0, 0, 0, 0, 0, 99, 0},   // 0 none
            {0, 5, 0, 0, 0, 0, 0, 1, 0, 0},    // 1 wooden sword
            {0, 12, 0, 0, 0, 0, 0, 5, 5, 0},   // 2 green blade
            {5, 0, 4, 0, 0, 0, 0, 1, 0, 0},    // 3 cloth robe
            {5, 0, 9, 0, 0, 0, 0, 5, 5, 0},    // 4 leather armour
            {6, 0, 2, 0, 0, 0, 0, 1, 0, 0},    // 5 straw shoes
            {7, 0, 0, 5, 3, 0, 0, 1, 0, 0},    // 6 jade pendant
            {8, 0, 0, 0, 0, 0, 0, 1, 99, 0},   // 7 the elder's letter
        };
        // The count is one byte, so 255 rows at most. Each gear row takes 15 bytes, and its ten
        // values must stay in this order.
        out.writeByte(gear.length);
        for (int[] g : gear) {
            out.writeByte(g[0]);
            out.writeShort(g[1]);
            out.writeShort(g[2]);
            out.writeByte(g[3]);
            out.writeByte(g[4]);
            out.writeShort(g[5]);
            out.writeShort(g[6]);
            out.writeByte(g[7]);
            out.writeByte(g[8]);
            out.writeShort(g[9]);
        }
        // kind, hp, mp, 1 for the whole party, price, status
        int[][] potions = {
            {0, 50, 0, 0, 6, 0}, {0, 150, 0, 0, 10, 0}, {0, 0, 30, 0, 8, 0}, {0, 100, 50, 1, 14, 0},
            {0, 80, 0, 0, 8, 0}, {0, 0, 40, 0, 9, 0}, {0, 120, 60, 1, 15, 0},
        };
        // Each potion takes 9 bytes. The price is one byte, so a price over 255 keeps only its low
        // 8 bits.
        out.writeByte(potions.length);
        for (int[] p : potions) {
            out.writeByte(p[0]);
            out.writeShort(p[1]);
            out.writeShort(p[2]);
            out.writeByte(p[3]);
            out.writeByte(p[4]);
            out.writeShort(p[5]);
        }
        end("r2");
    }

    /** r5, read by Assets.loadHeroes: the eight heroes. */
    static void heroes() throws IOException {
        begin();
        // start level, hp, +, mp, +, attack, +, defense, +, power, +, crit, weapon kinds, spells
        int[][] heroes = {
            {1, 60, 12, 20, 5, 8, 2, 3, 1, 4, 1, 5, 0xFF, 0, 2},
            {3, 45, 9, 40, 8, 6, 1, 2, 1, 8, 2, 5, 0xFF, 1, 3},
            {2, 70, 14, 10, 2, 9, 2, 4, 1, 2, 1, 5, 0xFF, 0},
            {2, 50, 10, 30, 6, 7, 2, 3, 1, 6, 2, 8, 0xFF, 2},
            {3, 55, 11, 25, 5, 8, 2, 3, 1, 5, 1, 6, 0xFF, 0},
            {4, 80, 15, 10, 2, 10, 3, 5, 2, 2, 1, 4, 0xFF, 0},
            {4, 45, 9, 45, 9, 6, 1, 2, 1, 9, 2, 6, 0xFF, 3},
            {5, 65, 12, 30, 6, 9, 2, 4, 1, 6, 2, 10, 0xFF, 1},
        };
        out.writeByte(heroes.length);
        for (int[] h : heroes) {
            out.writeByte(h[0]);
            // Fields 1 to 11 are shorts; field 12, the weapon kinds, is another short.
            for (int j = 1; j <= 11; j++) {
                out.writeShort(h[j]);
            }
            out.writeShort(h[12]);
            // The spell count comes from the row length: the first two rows have 15 values (2
            // spells), the others 14 (1 spell).
            out.writeByte(h.length - 13);
            for (int j = 13; j < h.length; j++) {
                out.writeByte(h[j]);
            }
        }
        end("r5");
    }

    /** r8, read by Assets.loadUnits: battle units (0 to 7 the heroes, then monsters) and skills. */
    static void units() throws IOException {
        begin();
        // level, hp, +, mp, +, attack, +, defense, +, power, +, exp, silver,
        // bonus item, sprite row, attack effect, effect drawing, 1 hits all, crit
        int[] hero = {1, 50, 10, 20, 5, 8, 2, 3, 1, 4, 1, 0, 0, 1, 3, 0, 0, 0, 5};
        int[][] monsters = {
            {1, 12, 4, 0, 0, 4, 1, 1, 1, 0, 0, 6, 5, 1, 0, 0, 0, 0, 5},      // 8 bandit
            {1, 10, 3, 0, 0, 5, 1, 1, 0, 0, 0, 5, 2, 2, 1, 3, 0, 0, 8},      // 9 wolf
            {10, 500, 50, 100, 5, 40, 5, 20, 2, 20, 2, 0, 0, 1, 2, 1, 2, 1, 10}, // 10 the man in black
        };
        // Monsters are numbered from 8: bandit 8, wolf 9, unit 10. These numbers appear in the
        // BATTLE commands of scripts 11 and 14.
        out.writeByte(8 + monsters.length);
        for (int i = 0; i < 8 + monsters.length; i++) {
            int[] u = i < 8 ? hero : monsters[i - 8];
            out.writeByte(u[0]);
            for (int j = 1; j <= 12; j++) {
                out.writeShort(u[j]);
            }
            for (int j = 13; j <= 18; j++) {
                out.writeByte(u[j]);
            }
        }
        // kind (0 one foe, 1 all foes, 2 heal one, 3 heal all), cost, action, effect, effect kind
        int[][] skills = {{0, 10, 2, 0, 0}, {1, 16, 2, 1, 2}, {2, 12, 2, 2, 0}, {3, 20, 2, 2, 0}};
        // Each skill takes 6 bytes; the cost is the only short.
        out.writeByte(skills.length);
        for (int[] s : skills) {
            out.writeByte(s[0]);
            out.writeShort(s[1]);
            out.writeByte(s[2]);
            out.writeByte(s[3]);
            out.writeByte(s[4]);
        }
        end("r8");
    }

    // ---------------------------------------------------------------- maps

    /** Map characters: the tile each stands for. */
    static final String TILES = ".#~=HTc*D";

    static final String[] TOWN = {
        "#######D#######",
        "#T....===....c#",
        "#.HH..=.=..HH.#",
        "#.HH..=.=..HH.#",
        "#.....=.=.....#",
        "#.....=.=.....#",
        "#.....=.=.....#",
        "#..~~.=.=.....#",
        "#..~~.=.=..*..#",
        "#.....=.=.....#",
        "#.....=.=.....#",
        "#.HH..=.=.....#",
        "#.HH..=.=.....#",
        "#.HH..=.=.....#",
        "#.HH..=.=..T..#",
        "#.HH..=.=.....#",
        "#.HH..=.=..T..#",
        "#.....===.....#",
        "#T...........T#",
        "###############",
    };

    static String[] field() {
        String[] rows = new String[40];
        for (int r = 0; r < 40; r++) {
            StringBuilder b = new StringBuilder();
            for (int c = 0; c < 30; c++) {
                char ch = '.';
                // The order of the tests decides overlaps. Row 0 is all trees, column 15 included,
                // so the only way out is the gate at (15, 39). The column 15 road begins at row 2.
                if (r == 0 || c == 0 || c == 29) {
                    ch = 'T';
                } else if (r == 39) {
                    ch = c == 15 ? 'D' : 'T';
                } else if (c == 15 && r >= 2) {
                    ch = '=';
                } else if (r == 20 && c >= 8 && c < 15) {
                    ch = '=';
                } else if (r >= 30 && r <= 33 && c >= 4 && c <= 8) {
                    ch = '~';
                } else if ((r * 7 + c * 3) % 23 == 0 && c != 14 && c != 16) {
                    ch = 'T';
                } else if ((r * 5 + c * 11) % 29 == 0) {
                    ch = '*';
                }
                b.append(ch);
            }
            rows[r] = b.toString();
        }
        return rows;
    }

    /** r10 tiles, r11 kinds and weather, r9 events, d0 and d1 the maps. */
    static void maps() throws IOException {
        begin();
        // image, frames, blocks: grass, wall, water, road, house, tree, chest, flowers, gate
        int[][] tiles = {{0, 1, 0}, {1, 1, 1}, {2, 2, 1}, {4, 1, 0}, {5, 1, 1}, {6, 1, 1}, {7, 1, 0},
            {8, 2, 0}, {10, 1, 0}};
        out.writeByte(tiles.length);
        for (int[] t : tiles) {
            out.writeByte(t[0]);
            out.writeByte(t[1]);
            out.writeByte(t[2]);
        }
        end("r10");
        begin();
        // kinds 0 to 3: battle background, flying allowed; then weather by map id
        int[][] kinds = {{0, 1}, {1, 1}, {2, 0}, {3, 0}};
        out.writeByte(kinds.length);
        for (int[] k : kinds) {
            out.writeByte(k[0]);
            out.writeByte(k[1]);
        }
        // One weather byte per map id, after the count.
        byte[] weather = {5, 0, 3};
        out.writeByte(weather.length);
        out.write(weather);
        end("r11");
        // people: actor, column, row, facing, sprite definition
        map("d0", TOWN, 2, new int[][] {{8, 3, 5, 2, 10}, {9, 4, 12, 1, 11}, {10, 11, 5, 2, 12},
            {11, 4, 14, 1, 11}, {12, 4, 16, 1, 11}, {14, 10, 9, 2, 10}, {15, 10, 10, 2, 10}});
        // Actor 13 stands at (20, 25), beside event cell (19, 25). Script 12's PEOPLE 13, 0, 20,
        // 25, 3 names the same actor and cell.
        map("d1", field(), 0, new int[][] {{13, 20, 25, 3, 12}, {17, 16, 9, 3, 13}});
        begin();
        // Map count, each map's event count, then column and row of each event, town first. Event
        // numbers run on across maps (town 0–8, field 9–15), and event e runs script e, so these
        // lists must follow the order of the script() calls.
        out.writeByte(2);
        out.writeByte(TOWN_EVENTS.length);
        out.writeByte(FIELD_EVENTS.length);
        for (int[] e : TOWN_EVENTS) {
            out.writeByte(e[0]);
            out.writeByte(e[1]);
        }
        for (int[] e : FIELD_EVENTS) {
            out.writeByte(e[0]);
            out.writeByte(e[1]);
        }
        end("r9");
    }

    static void map(String name, String[] rows, int kind, int[][] people) throws IOException {
        begin();
        // Width and height are single bytes, up to 255 each. Tiles follow row by row: 15 × 20 =
        // 300 bytes for the town, 30 × 40 = 1200 for the field. A character missing from TILES
        // gives indexOf -1, written as byte 0xFF.
        out.writeByte(rows[0].length());
        out.writeByte(rows.length);
        out.writeByte(kind);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                out.writeByte(TILES.indexOf(c));
            }
        }
        out.writeByte(people.length);
        for (int[] p : people) {
            for (int v : p) {
                out.writeByte(v);
            }
        }
        end(name);
    }

    // ---------------------------------------------------------------- sprites

    /** Sprite definitions: 0 to 7 the heroes, 10 to 13 people, 37 to 39 battle effects. */
    static void sprites() throws IOException {
        for (int h = 0; h < 8; h++) {
            List<int[][]> anims = new ArrayList<>();
            for (int f = 0; f < 4; f++) {
                // A frame is {image, x offset, y offset}. Offsets are written as bytes, so they
                // must stay within -128 to 127. Two frames bob by 1 px.
                anims.add(new int[][] {{h * 5 + f, 0, 0}, {h * 5 + f, 0, -1}});
            }
            // Each hero gets nine animations. Animations 4 to 7 all use the left-facing image; the
            // last uses the down image.
            int left = h * 5 + 3;
            anims.add(new int[][] {{left, 0, 0}, {left, 0, -1}});
            anims.add(new int[][] {{left, -4, 0}, {left, -10, 0}, {left, -6, 0}, {left, 0, 0}});
            anims.add(new int[][] {{left, 0, -4}, {left, 0, -8}, {left, 0, -4}, {left, 0, 0}});
            anims.add(new int[][] {{h * 5 + 4, 0, 0}});
            sprite("s" + h, 0, anims);
        }
        for (int k = 0; k < 4; k++) {
            List<int[][]> anims = new ArrayList<>();
            for (int f = 0; f < 4; f++) {
                anims.add(new int[][] {{40 + k, 0, 0}, {40 + k, 0, -1}});
            }
            sprite("s" + (10 + k), 0, anims);
        }
        List<int[][]> effects = new ArrayList<>();
        effects.add(new int[][] {{50, -6, 0}, {50, 0, -6}, {50, 6, -12}});
        effects.add(new int[][] {{51, 0, 0}, {51, 0, -4}, {51, 0, -8}, {51, 0, -4}});
        effects.add(new int[][] {{52, 0, 0}, {52, 0, -6}, {52, 0, -12}, {52, 0, -18}});
        effects.add(new int[][] {{53, -4, -4}, {53, 0, 0}, {53, 4, 4}});
        for (int i = 37; i <= 39; i++) {
            // s37 to s39 are identical: the same four effects with base 96.
            sprite("s" + i, 96, effects);
        }
    }

    static void sprite(String name, int baseY, List<int[][]> anims) throws IOException {
        begin();
        out.writeByte(anims.size());
        out.writeByte(baseY);
        for (int[][] frames : anims) {
            out.writeByte(frames.length);
            for (int[] f : frames) {
                out.writeByte(f[0]);
                out.writeByte(f[1]);
                out.writeByte(f[2]);
            }
        }
        end(name);
    }

    // ---------------------------------------------------------------- story

    /** Speakers, as in r14, and their portraits (image n + 37), -1 for none. */
    static final int YUNFEI = 0, YUE = 1, ELDER = 2, CUI = 3, BLACK = 4, VOICE = 5, BANDIT = 6;
    /**
     * Indexed by speaker. Speakers 0 to 2 get images 37 to 39, the 60×70 entries in images().
     */
    static final byte[] PORTRAITS = {0, 1, 2, -1, -1, -1, -1};

    static final List<String> TEXT = new ArrayList<>();
    static final List<Integer> SPEAKERS = new ArrayList<>();
    static final List<Integer> SCENE_START = new ArrayList<>();
    static final List<Integer> SCENE_SIZE = new ArrayList<>();

    /** A scene: lines of speaker and text; answers its number. */
    static int scene(Object... lines) {
        SCENE_START.add(TEXT.size());
        SCENE_SIZE.add(lines.length / 2);
        for (int i = 0; i < lines.length; i += 2) {
            SPEAKERS.add((Integer) lines[i]);
            TEXT.add((String) lines[i + 1]);
        }
        return SCENE_START.size() - 1;
    }

    /** One script being written: shorts of command, argument count, arguments. */
    static List<Short> code;

    /**
     * A command is [op, argument count, arguments]. cmd(MESSAGE, accept, 1) adds 2, 2, 4, 1, since
     * accept is scene 4.
     */
    static void cmd(int op, int... args) {
        code.add((short) op);
        code.add((short) args.length);
        for (int a : args) {
            code.add((short) a);
        }
    }

    static int here() {
        return code.size();
    }

    /** Writes a jump to be pointed later; answers where its target is kept. */
    static int jump(int op, int variable, int value) {
        // This writes 17, 4, op, variable, value, 0. The trailing 0 is the target, a short index
        // within this same script.
        cmd(17, op, variable, value, 0);
        return here() - 1;
    }

    static void land(int at) {
        // Points the jump at the next command to be written. Several jumps may land on the same
        // place.
        code.set(at, (short) here());
    }

    static final List<List<Short>> SCRIPTS = new ArrayList<>();

    static void script() {
        code = new ArrayList<>();
        SCRIPTS.add(code);
    }

    // Commands, as ActionPanel numbers them.
    static final int MAP = 0, DIALOG = 1, MESSAGE = 2, QUESTION = 3, OPTIONS = 4, REWARD = 5,
        VERTICAL_TEXT = 6, TRANSITION = 7, WAIT = 8, MOVE = 9, BATTLE = 10, SHOP = 11, STATE = 12,
        PARTY = 13, ACTIVE_HERO = 14, PEOPLE = 15, EVENT = 16, VARIABLE = 17, GOLD = 18,
        PURCHASE = 19;

    /** Event cells, column and row; event e runs script e. */
    static final int[][] TOWN_EVENTS = {{3, 6}, {11, 6}, {13, 1}, {11, 8}, {5, 12}, {5, 14}, {5, 16},
        {7, 0}, {9, 9}};
    static final int[][] FIELD_EVENTS = {{15, 39}, {16, 36}, {15, 30}, {19, 25}, {9, 20}, {15, 10},
        {15, 3}};

    static void story() throws IOException {
        int intro = scene(VOICE, "青石村的清晨，云飞从梦中醒来。", YUNFEI, "先去找A村长A问问村外的事吧。");
        int elder = scene(ELDER, "云飞，你来得正好。最近村外A山贼A横行，还有B野狼B出没，村民们都不敢出门了。我年纪大了，只能拜托你了，你一定要多加小心。",
            YUNFEI, "村长放心，我这就去C村外C看看。",
            ELDER, "村里的D商人D那里有药品和装备，出门前记得做好准备。");
        int ask = scene(ELDER, "你愿意帮村里赶走山贼吗？");
        int refuse = scene(ELDER, "唉，那你再考虑考虑吧。");
        int accept = scene(VOICE, "村长把希望都寄托在你身上了。");
        int greet = scene(CUI, "云飞哥，有什么事吗？");
        int way = scene(VOICE, "问路");
        int chat = scene(VOICE, "闲聊");
        int bye = scene(VOICE, "告辞");
        int wayAnswer = scene(VOICE, "出了村口往北走就是山道。");
        int chatAnswer = scene(VOICE, "听说山里来了一位女侠。");
        int byeAnswer = scene(VOICE, "云飞哥慢走。");
        int tablet = scene(VOICE, "石碑上刻着几行字。");
        int board = scene(VOICE, "路边的木牌上画着山野的地图。");
        int well = scene(CUI, "阿福、阿贵，跟我去打水吧！");
        int yue = scene(YUE, "我叫月儿，也在找那伙山贼。", YUNFEI, "那我们一起去吧！");
        int joined = scene(VOICE, "月儿加入了队伍。");
        int black = scene(BLACK, "哪里来的小子，找死！");
        int lost = scene(YUNFEI, "好厉害的对手……", YUE, "先养好伤，再去找他算账。");
        int paid = scene(VOICE, "小路打开了。");
        int declined = scene(VOICE, "你停下了脚步。");
        int ending = scene(ELDER, "你们赶走了山贼，青石村终于太平了！");
        int bandits = scene(BANDIT, "站住！留下买路钱！");
        int won = scene(VOICE, "山贼被赶跑了。");
        int hint = scene(VOICE, "先去找村长谈谈。");
        // These two follow hint (24) as scenes 25 and 26. A scene added before them changes their
        // numbers.
        scene(VOICE, "村长说山贼就在村外北边的山道上。");
        scene(VOICE, "和月儿一起沿着山道往北走。");

        // Town events 0 to 8.
        script(); // 0 the elder: a dialog, then a question
        cmd(DIALOG, elder);
        cmd(QUESTION, ask, refuse);
        cmd(MESSAGE, accept, 1);
        cmd(VARIABLE, 0, 0, 1, 0);
        script(); // 1 Cui: options with a branch each
        cmd(DIALOG, greet);
        cmd(OPTIONS, 0, way, chat, bye);
        int toWay = jump(2, -1, 0);
        int toChat = jump(2, -1, 1);
        cmd(MESSAGE, byeAnswer, 1);
        int done = jump(3, 0, 0);
        land(toWay);
        cmd(MESSAGE, wayAnswer, 1);
        int done2 = jump(3, 0, 0);
        land(toChat);
        cmd(MESSAGE, chatAnswer, 1);
        land(done);
        land(done2);
        script(); // 2 the chest: a consumable, a piece of equipment, silver; then it is empty
        cmd(REWARD, 1, 1, 1, 0);
        cmd(REWARD, 0, 2, 5, 1);
        cmd(GOLD, 0, 0, 200);
        cmd(EVENT, 2, 0);
        script(); // 3 the stone tablet: vertical text, the five transitions, a wait
        cmd(MESSAGE, tablet, 1);
        cmd(VERTICAL_TEXT, 0, 0);
        for (int t = 0; t <= 4; t++) {
            cmd(TRANSITION, t);
        }
        cmd(WAIT, 15);
        script(); // 4 potions
        cmd(SHOP, 1, 0, 0);
        script(); // 5 equipment of level 0, grade 1
        cmd(SHOP, 0, 0, 1);
        script(); // 6 selling equipment
        cmd(SHOP, 2, 0, 0);
        script(); // 7 the town gate
        // Column 15, row 37 of the field: on the road, two rows inside its gate at (15, 39).
        // Script 9 comes back to town at (7, 1), just inside the gate at (7, 0).
        cmd(MAP, 1, 15, 37, 0);
        script(); // 8 the well: one person walks, then two
        cmd(DIALOG, well);
        cmd(MOVE, 0, 10, -1, -1, -1, 3, 8);
        cmd(MOVE, 1, -1, -1, 14, 15, 1, 8);

        // Field events 9 to 15.
        script(); // 9 back to town
        cmd(MAP, 0, 7, 1, 2);
        script(); // 10 the map board
        cmd(MESSAGE, board, 1);
        cmd(STATE, 19);
        script(); // 11 bandits and a wolf; losing here ends the game
        cmd(DIALOG, bandits);
        cmd(BATTLE, 8, 2, 9, 1, 1, 0);
        cmd(MESSAGE, won, 1);
        cmd(EVENT, 11, 0);
        script(); // 12 Yue joins
        cmd(DIALOG, yue);
        cmd(PARTY, 1, 1);
        cmd(PEOPLE, 13, 0, 20, 25, 3);
        cmd(MESSAGE, joined, 1);
        cmd(EVENT, 12, 0);
        cmd(VARIABLE, 0, 0, 2, 0);
        script(); // 13 the side path, behind purchase 1
        int no = here() + 3;
        cmd(PURCHASE, 1, 0);
        cmd(MESSAGE, paid, 1);
        cmd(EVENT, 13, 0);
        int past = jump(3, 0, 0);
        code.set(no, (short) here());
        cmd(MESSAGE, declined, 1);
        cmd(MOVE, 0, 0, -1, -1, -1, 1, 4);
        land(past);
        script(); // 14 the man in black: a battle the story loses
        cmd(DIALOG, black);
        cmd(BATTLE, 10, 1, 10, 0, 20, 1);
        cmd(DIALOG, lost);
        cmd(EVENT, 14, 0);
        script(); // 15 the end
        cmd(DIALOG, ending);
        cmd(STATE, 22);

        script(); // 16 a new game
        // MapTest expects the new game to start at town (7, 17): x 7 × 16, y 17 × 16.
        cmd(MAP, 0, 7, 17, 0);
        cmd(VARIABLE, 0, 0, 0, 0);
        cmd(DIALOG, intro);

        begin();
        out.writeShort(SCRIPTS.size());
        // The new-game script is recorded as the last one (16), so it has to stay the last
        // script() call.
        out.writeShort(SCRIPTS.size() - 1);
        for (List<Short> s : SCRIPTS) {
            out.writeShort(s.size());
            for (short v : s) {
                out.writeShort(v);
            }
        }
        end("r12");

        // One line per text, joined by "\n" with a trailing "\n". A text holding a newline would
        // shift every later line against the starts in r15.
        write("r4", (String.join("\n", TEXT) + "\n").getBytes("UTF-8"));
        begin();
        out.writeByte(PORTRAITS.length);
        out.write(PORTRAITS);
        // Then the scene count, hint's scene number, the text count, each scene's start as a short
        // and size as a byte, and two bytes per text line: speaker, then 0.
        out.writeShort(SCENE_START.size());
        out.writeShort(hint);
        out.writeShort(TEXT.size());
        for (int start : SCENE_START) {
            out.writeShort(start);
        }
        for (int size : SCENE_SIZE) {
            out.writeByte(size);
        }
        for (int i = 0; i < TEXT.size(); i++) {
            out.writeByte(SPEAKERS.get(i));
            out.writeByte(0);
        }
        end("r15");
    }
}
