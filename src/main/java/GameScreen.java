/*
 * Runs a game's front end on a 240x320 MIDP Graphics surface as an integer state machine, where
 * each branch of paintFrame both draws its screen and reads Display.key in the same pass. Key
 * handling only queues a target in pendingState; switchState later swaps it in, remembers the old
 * state for back navigation, zeroes the frame counters and runs the new state's entry action.
 * Assets are loaded either all at once through loadAssets followed by initObjects, or one chunk
 * per frame while the loading state is shown, with both paths reading the resource bank's streams
 * in the same order. While ScoreScreen.mode is positive the overlay takes the frame instead, and
 * the reward and score-list methods update stored counters, the world and the overlay's mode.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Screen state machine and renderer. paintFrame is driven once per frame; it draws the current
 * state and reads Display.key in the same pass. Transitions are only requested through
 * pendingState and take effect in switchState.
 */
public final class GameScreen {

    /**
     * Starts at -1 from the constructor and, in this class, changes only inside switchState.
     */
    static int state;
    /**
     * -1 means no transition is queued; any other value replaces state at the next switchState,
     * and a later request overwrites an earlier one.
     */
    private static int pendingState = -1;
    /**
     * The state left at the last transition, which the help, pause and volume screens go back to.
     */
    private static int previousState = -1;
    static int pendingInput;

    static final int STATE_TITLE = 0;
    static final int STATE_MENU = 2;
    static final int STATE_ABOUT = 3;
    static final int STATE_HELP = 4;
    static final int STATE_QUIT = 5;
    static final int STATE_PAUSED = 6;
    static final int STATE_SOUND_PROMPT = 7;
    static final int STATE_VOLUME = 8;
    static final int STATE_LOADING = 9;
    static final int STATE_GAMEPLAY = 16;
    static final int STATE_LOAD_GAME = 22;

    /**
     * Both counters return to 0 on every transition; introFrame is the intro animation clock and
     * frameCount drives the blinking start prompt.
     */
    static int frameCount = 0;
    static int introFrame = 0;
    private int menuIndex;
    private GameWorld world;
    private int heroCount;

    /**
     * Logo keyframes: index i gives the position and, through introImageIndexes, which of sprite
     * images 12 to 15 is drawn; the last two entries match, so the logo rests on image 15 at
     * (11,4).
     */
    private int[] introXs = new int[] {27, 25, 25, 11, 11};
    private int[] introYs = new int[] {25, 23, 23, 4, 4};
    private int[] introImageIndexes = new int[] {0, 1, 2, 3, 3};
    /**
     * Title keyframes, two frames each: x goes -43, 30, 99 at a fixed y of 82, and the last entry
     * is the resting position.
     */
    private int[] titleXs = new int[] {-43, 30, 99};
    private int titleY = 82;
    /**
     * Subtitle keyframes in the same form, ending at x 167.
     */
    private int[] subtitleXs = new int[] {-34, 51, 167};
    private int subtitleY = 82;
    private int creditX = 129;
    /**
     * The credit moves vertically instead, from y -87 to 13 at a fixed x of 129.
     */
    private int[] creditYs = new int[] {-87, 13, 13};

    private TextPages helpText;
    public TextPages infoText;
    private int pageIndex;
    /**
     * pageCount is lineCount / 16 rounded up: 35 lines give two full pages plus one of 3 lines, so
     * 3, while zero lines give 0.
     */
    private int pageCount;
    private int lineCount;
    private static int charWidth;
    /**
     * The initializer also sets charWidth, as a side effect, to the width of one glyph in
     * Display.font, so Display.font must already be set when this class initializes; a 12-pixel
     * glyph gives 12*6 + 12 + 26 + 10 = 120.
     */
    private static int panelWidth = (charWidth = Display.font
            .stringWidth("\u83dc"))
            * 6 + charWidth + 26 + 10;
    /**
     * Progress of the staged loader, from 0 to 7, raised at most once per frame and drawn as a bar
     * 90*loadStep/7 pixels wide.
     */
    private int loadStep = 0;
    /**
     * Holds the resource bank across loading steps 1 to 3 so its streams can be read over several
     * frames; it is set to null once loaded.
     */
    private ImageBank loader;
    static MusicPlayer homeMusic;
    static MusicPlayer levelMusic;
    static MusicPlayer moveSound;
    private static MusicPlayer gameOverSound;
    static MusicPlayer confirmSound;
    static MusicPlayer battleConfirmSound;
    static MusicPlayer battleCursorSound;
    static MusicPlayer battleMusic;
    static MusicPlayer heroHitSound;
    static MusicPlayer enemyHitSound;
    public ImageBank spriteBank;
    public ImageBank iconBank;
    private String downloadTitle = "\u514d\u8d39(\u4e0d\u542b\u901a\u4fe1\u8d39)|\u4e0b\u8f7d\u201c\u4fa0\u5ba2\u884c\u201d|\u51cc\u4e91\u58ee\u5fd7\u60c5\u4e49\u7ef5|\u98ce\u4e91\u7b11\u50b2\u4fa0\u5ba2\u884c\uff01|\u7edd\u65e0\u4ec5\u6709\u7684\u795e\u7ea7|\u88c5\u5907\u8ba9\u4f60\u5728\u4fa0\u5ba2|\u7684\u4e16\u754c\u60f3\u600e\u4e48YY|\u5c31\u600e\u4e48YY\uff01";
    private String downloadUrl = "";
    public ScoreScreen overlay;

    /**
     * Leaving state at -1 matches no case in paintFrame, so nothing is drawn until a queued state
     * is applied by switchState.
     */
    public GameScreen(Display display) {
        GameScreen.state = -1;
    }

    /**
     * Creates the overlay and the world, reads the 'r' bank's streams one after another into
     * tables and loaders, then loads the sprite and icon banks. The openStream calls appear in the
     * same order as in loading steps 1 to 3, so the two sequences must change together.
     * initObjects dereferences world, which makes this method a prerequisite for it.
     */
    public final void loadAssets() throws IOException {
        StatsTracker t = new StatsTracker();
        t.track("YOUR_APP_ID");

        Display.init();
        overlay = new ScoreScreen(this);
        world = new GameWorld(this);
        ImageBank r = new ImageBank('r', 0, 0);

        overlay.loadData(r);

        world.script = new ActionPanel(world);
        world.inventory = new BattleView(world);
        world.inventory.equipNames = new TextPages(r.openStream());
        world.inventory.loadItemData(r.openStream());
        world.inventory.itemNameTable = new TextPages(r.openStream());
        world.textTable = new TextPages(r.openStream());
        Assets.loadHeroes(r.openStream());
        new TextPages(r.openStream());
        world.skillNames = new TextPages(r.openStream());
        Assets.loadUnits(r.openStream());
        world.inventory.loadMapData(r.openStream());
        MapView.loadTiles(r.openStream());
        MapView.loadRegions(r.openStream());
        world.script.load(r.openStream());
        world.verseTable = new TextPages(r.openStream());
        world.nameTable = new TextPages(r.openStream());
        world.readSceneData(r.openStream());

        helpText = new TextPages(r.openStream());
        lineCount = helpText.count;
        // Ceiling division at 16 lines per page, matching the 16-line loop in the help screen.
        pageCount = helpText.count / 16;
        if (lineCount % 16 != 0) {
            pageCount++;
        }

        infoText = new TextPages(r.openStream());
        world.phraseTable = new TextPages(r.openStream());
        world.heroNames = new TextPages(r.openStream());

        // Loaded only after every stream above has been read, which step 3 of the staged loader
        // repeats.
        r.load();

        spriteBank = new ImageBank('p', 102, 16);
        spriteBank.load();
        iconBank = new ImageBank('h', 12, 2);
        iconBank.load();
        // The world draws from the same sprite bank that this screen uses.
        world.imageBank = spriteBank;
    }

    /**
     * Creates the sound players, loads the map, animation, scene, unit and character banks, and
     * builds three heroes from character records 37, 38 and 39; world must already exist.
     */
    public final void initObjects() throws IOException {
        homeMusic = new MusicPlayer(0);
        levelMusic = new MusicPlayer(1);
        moveSound = new MusicPlayer(2);
        gameOverSound = new MusicPlayer(3);
        confirmSound = new MusicPlayer(4);
        battleConfirmSound = new MusicPlayer(6);
        battleCursorSound = new MusicPlayer(6);
        battleMusic = new MusicPlayer(7);
        heroHitSound = new MusicPlayer(101);
        enemyHitSound = new MusicPlayer(102);

        MapView.mapBank = new ImageBank('m', 34, 34);
        MapView.mapBank.load();
        world.animCache = new ImageBank('b', 226, 226);
        world.animCache.load();
        world.sceneFiles = new ImageBank('d', 0, 0);
        world.sceneFiles.load();
        world.unitImages = new ImageBank('u', 64, 64);
        world.unitImages.load();
        world.charCache = new ImageBank('s', 0, 0);
        // heroCount is set before effects is sized, so the array length and the loop bound are
        // both 3.
        heroCount = 3;
        world.charCache.load();
        world.effects = new Hero[heroCount];

        for (int i = 0; i < heroCount; i++) {
            world.effects[i] = new Hero(world.charCache
                    .readBytes(i + 37), i + 37, world);
        }

    }

    /**
     * Does nothing while pendingState is -1; otherwise records the old state, clears the request
     * and both frame counters, resets Display, and then runs the new state's entry action.
     */
    public final void switchState() {
        if (pendingState < 0) {
            return;
        }

        previousState = state;
        state = pendingState;
        pendingState = -1;
        frameCount = 0;
        introFrame = 0;
        Display.reset();

        // Title and gameplay start the home music, the menu selects its first entry, help opens on
        // page 1, and the load screen zeroes the world tick count that its paintFrame branch
        // increments.
        switch (state) {
            case STATE_TITLE:
                Display.play(homeMusic);
                break;
            case STATE_MENU:
                menuIndex = 0;
                break;
            case STATE_ABOUT:
                break;
            case STATE_HELP:
                pageIndex = 0;
                break;
            case STATE_QUIT:
                break;
            case STATE_GAMEPLAY:
                Display.play(homeMusic);
                break;
            case STATE_LOAD_GAME:
                world.frameTicks = 0;
                break;
            default:
                break;
        }

    }

    /**
     * Forms a 1-pixel outline by stamping the text in bg at four one-pixel offsets and then in fg
     * on top, leaving the graphics colour set to fg.
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y,
            int fg, int bg, int anchor) {
        g.setColor(bg);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.setColor(fg);
        g.drawString(s, x, y, anchor);
    }

    /**
     * The request takes effect only at the next switchState, and a later call before that wins.
     */
    public static void setPendingState(int state) {
        pendingState = state;
    }

    /**
     * A color of -1 selects the outlined style with fixed colours; any other value draws the label
     * flat in that colour at anchor 20, which is TOP|LEFT.
     */
    public static void drawLeftSoftKey(String label, int color) {
        Display.graphics.setColor(color);
        if (color == -1) {
            drawOutlinedText(Display.graphics, label, 19, 301, 16776192,
                    9062144, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Display.graphics.drawString(label, 19, 301, 20);
    }

    /**
     * Mirror of drawLeftSoftKey at x 221, where anchor 24 is TOP|RIGHT.
     */
    public static void drawRightSoftKey(String label, int color) {
        Display.graphics.setColor(color);
        if (color == -1) {
            drawOutlinedText(Display.graphics, label, 221, 301, 16776192,
                    9062144, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        Display.graphics.drawString(label, 221, 301, 24);
    }

    /**
     * Because each branch reads Display.key while drawing and only queues pendingState, the frame
     * in which a key is pressed still shows the old state; states without a case here, such as the
     * initial -1, draw nothing.
     */
    public final void paintFrame(Graphics g) {
        int chosen;

        // A positive overlay mode takes the whole frame, so no state below sees this frame's key.
        if (ScoreScreen.mode > 0) {
            overlay.render(g);
            return;
        }

        switch (state) {
            case STATE_TITLE:
                drawIntro(g);
                return;
            case STATE_MENU:
                chosen = -1;
                // Pinning introFrame at 64 puts every intro element at its last keyframe, and
                // because state is MENU, drawIntro neither shows the prompt nor queues the menu
                // again.
                introFrame = 64;
                Display.fillScreen(0);
                drawIntro(g);
                // drawIntro also increments frameCount, so in the menu the counter advances by two
                // per frame.
                frameCount += 1;

                // 53, 54 and 52 are Canvas.KEY_NUM5, KEY_NUM6 and KEY_NUM4; 6 and 4 move the
                // selection over the seven entries.
                switch (Display.key) {
                    case -6:
                    case -5:
                    case 53:
                        chosen = menuIndex;
                        break;
                    case -4:
                    case 54:
                        menuIndex = Display.nextIndex(menuIndex, 7, true);
                        break;
                    case -3:
                    case 52:
                        menuIndex = Display.prevIndex(menuIndex, 7, true);
                        break;
                }

                // Entries 4 and 5 are handled in the second switch below. Entries 0, 1 and 3 only
                // queue a state and then still draw the icon row this frame.
                switch (chosen) {
                    case 0:
                        pendingState = GameScreen.STATE_GAMEPLAY;
                        // Starting a game queues the gameplay screen and also sets the world's own
                        // state to 17.
                        world.setState(17);
                        break;
                    case 1:
                        pendingState = GameScreen.STATE_LOAD_GAME;
                        break;
                    case 2:
                        // Returns before the icon row is drawn, because the overlay takes over
                        // from the next frame.
                        overlay.open(downloadUrl, downloadTitle, "\u4e0b\u8f7d",
                                false);
                        return;
                    case 3:
                        pendingState = GameScreen.STATE_HELP;
                        break;
                    case 6:
                        // While the stored value 120609 reads 0, entry 6 opens the same overlay
                        // with its flag set to true; otherwise the application exits.
                        if (Display.readInt(120609) == 0) {
                            overlay.open(downloadUrl, downloadTitle, "\u4e0b\u8f7d",
                                    true);
                            return;
                        }

                        Display.exit();
                        return;
                }

                switch (chosen) {
                    case 4:
                        // Both entries reset Config.serverCallMode and set a positive overlay
                        // mode, so from then on paintFrame hands drawing to overlay.render.
                        Config.serverCallMode = 0;
                        overlay.highlightedRows = 4;
                        ScoreScreen.setMode(17413);
                        return;
                    case 5:
                        Config.serverCallMode = 0;
                        ScoreScreen.setMode(30465);
                        overlay.scroll = 0;
                        overlay.fromScoreList = true;
                        return;
                    default:
                        // Seven icons are centred at x 36 + 28*i (36 to 204) on y 247; the
                        // selected one is image 54 with image 63+i on top, and the others are
                        // image 55+i.
                        for (int i = 0; i < 7; i++) {
                            if (i == menuIndex) {
                                g.drawImage(spriteBank.getImage(54), 36 + i
                                        * 28, 247, Graphics.VCENTER
                                        | Graphics.HCENTER);
                                g.drawImage(spriteBank.getImage(i + 63), 36 + i
                                        * 28, 247, Graphics.VCENTER
                                        | Graphics.HCENTER);
                            } else {
                                g.drawImage(spriteBank.getImage(i + 55), 36 + i
                                        * 28, 247, Graphics.VCENTER
                                        | Graphics.HCENTER);
                            }
                        }
                }

                return;
            case STATE_ABOUT:
                return;
            case STATE_HELP:
                switch (Display.key) {
                    case -7:
                        // The -7 key returns to whichever state opened help.
                        pendingState = previousState;
                        break;
                    case -4:
                    case 54:
                        pageIndex = Display.nextIndex(pageIndex, pageCount, false);
                        break;
                    case -3:
                    case 52:
                        pageIndex = Display.prevIndex(pageIndex, pageCount, false);
                        break;
                }

                world.drawPanel(g, 0, 0, 240, 320);
                g.setColor(5113350);
                // page arrows
                if (pageIndex > 0) {
                    // A left arrow is drawn only when an earlier page exists: a vertical stroke at
                    // x 6 and a chevron reaching x 2 around y 157.
                    g.drawLine(6, 160, 6, 154);
                    g.drawLine(5, 160, 2, 157);
                    g.drawLine(2, 157, 5, 154);
                }

                // A right arrow is drawn only when a later page exists, mirrored between x 233 and
                // 237.
                if (pageIndex < pageCount - 1) {
                    g.drawLine(233, 160, 233, 154);
                    g.drawLine(234, 160, 237, 157);
                    g.drawLine(237, 157, 234, 154);
                }

                int y = 7;
                int line = pageIndex << 4;

                for (int i = 0; i < 16 && line < lineCount; line++) {
                    g.drawString(helpText.get(line), 10, y, 20);
                    y += 18;
                    i++;
                }

                // The page label is 1-based and drawn with anchor 17, which is TOP|HCENTER.
                g.drawString("- " + (pageIndex + 1) + "/" + pageCount + " -",
                        120, 302, 17);
                drawRightSoftKey("\u8fd4\u56de", 5113350);
                return;
            case STATE_QUIT:
                return;
            case STATE_PAUSED:
                // The -7 key leaves to the menu, while the select keys resume the state that was
                // paused.
                switch (Display.key) {
                    case -7:
                        pendingState = GameScreen.STATE_MENU;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        pendingState = previousState;
                        break;
                }

                // Draws two full-width bars, one behind the heading at y 142 and one behind the
                // soft-key labels, which sit at y 301.
                g.setColor(14932401);
                g.fillRect(0, 142, 240, 20);
                g.fillRect(0, 299, 240, 20);
                g.setColor(5113350);
                g.drawString("\u6682        \u505c", 120, 143, 17);
                drawLeftSoftKey("\u7ee7\u7eed", 5113350);
                drawRightSoftKey("\u9000\u51fa", 5113350);
                return;
            case STATE_SOUND_PROMPT:
                Display.fillScreen(0);
                // The -7 key sets the slider to 0 and the select keys set it to its maximum of 80;
                // either choice then goes to the title screen.
                switch (Display.key) {
                    case -7:
                        Display.sliderValue = 0;
                        pendingState = GameScreen.STATE_TITLE;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        Display.sliderValue = 80;
                        pendingState = GameScreen.STATE_TITLE;
                        break;
                }

                world.inventory.drawPanel(g, 0, 142, 240, 38);
                g.setColor(5113350);
                g.drawString("\u8981\u6253\u5f00\u97f3\u6548\u5417?", 120, 152, 17);
                // Both labels sit in the bottom corners, anchored by their bottom edge, so they
                // end at y 317.
                drawOutlinedText(g, "\u6253\u5f00", 2, 317, 16170857, 9062144,
                        Graphics.BOTTOM | Graphics.LEFT);
                drawOutlinedText(g, "\u5173\u95ed", 237, 317, 16170857, 9062144,
                        Graphics.BOTTOM | Graphics.RIGHT);
                // break has the same effect as return here, because nothing follows the switch.
                break;
            case STATE_VOLUME:
                drawVolumeSlider(g);
                return;
            case STATE_LOADING:
                Display.fillScreen(0);
                g.setColor(65280);
                g.drawString("\u8f7d\u5165\u4e2d......", 120, 244, 17);

                // one loading step per frame
                try {
                    switch (loadStep) {
                        // Step 0 does no work, so the first frame shows the empty bar before any
                        // heavy step runs.
                        case 0:
                            loadStep++;
                            break;
                        case 1:
                            // Steps 1 to 3 repeat loadAssets' stream reads in the same order,
                            // split over three frames, with loader holding the bank between them.
                            StatsTracker t = new StatsTracker();
                            t.track("YOUR_APP_ID");
                            Display.init();
                            overlay = new ScoreScreen(this);
                            world = new GameWorld(this);
                            loader = new ImageBank('r', 0, 0);
                            overlay.loadData(loader);
                            world.script = new ActionPanel(world);
                            world.inventory = new BattleView(world);
                            world.inventory.equipNames = new TextPages(loader
                                    .openStream());
                            loadStep++;
                            break;
                        case 2:
                            world.inventory.loadItemData(loader.openStream());
                            world.inventory.itemNameTable = new TextPages(loader
                                    .openStream());
                            world.textTable = new TextPages(loader.openStream());
                            Assets.loadHeroes(loader.openStream());
                            new TextPages(loader.openStream());
                            world.skillNames = new TextPages(loader.openStream());
                            Assets.loadUnits(loader.openStream());
                            loadStep++;
                            break;
                        case 3:
                            world.inventory.loadMapData(loader.openStream());
                            MapView.loadTiles(loader.openStream());
                            MapView.loadRegions(loader.openStream());
                            world.script.load(loader.openStream());
                            world.verseTable = new TextPages(loader.openStream());
                            world.nameTable = new TextPages(loader
                                    .openStream());
                            world.readSceneData(loader.openStream());
                            helpText = new TextPages(loader.openStream());
                            lineCount = helpText.count;
                            pageCount = helpText.count / 16;
                            if (lineCount % 16 != 0) {
                                pageCount++;
                            }

                            infoText = new TextPages(loader.openStream());
                            world.phraseTable = new TextPages(loader.openStream());
                            world.heroNames = new TextPages(loader.openStream());
                            // After the last stream the bank is loaded and then released.
                            loader.load();
                            loader = null;
                            loadStep++;
                            break;
                        case 4:
                            // Steps 4 and 5 load the same image banks and heroes as loadAssets and
                            // initObjects, but the sound players are not created on this path.
                            spriteBank = new ImageBank('p', 102, 16);
                            spriteBank.load();
                            iconBank = new ImageBank('h', 12, 2);
                            iconBank.load();
                            world.imageBank = spriteBank;
                            MapView.mapBank = new ImageBank('m', 34, 34);
                            MapView.mapBank.load();
                            world.animCache = new ImageBank('b', 226, 226);
                            world.animCache.load();
                            loadStep++;
                            break;
                        case 5:
                            world.sceneFiles = new ImageBank('d', 0, 0);
                            world.sceneFiles.load();
                            world.unitImages = new ImageBank('u', 64, 64);
                            world.unitImages.load();
                            world.charCache = new ImageBank('s', 0, 0);
                            heroCount = 3;
                            world.charCache.load();
                            world.effects = new Hero[heroCount];

                            for (int i = 0; i < heroCount; i++) {
                                world.effects[i] = new Hero(world.charCache
                                        .readBytes(i + 37), i + 37, world);
                            }

                            loadStep++;
                            break;
                        // Step 6 only fills the bar; from 7 onward no case matches, so loadStep
                        // stays at 7.
                        case 6:
                            loadStep++;
                            break;
                    }
                } catch (Exception e) {
                }

                // An exception skips its step's loadStep increment, so that step runs again on the
                // next frame. The bar is a 92x9 white frame with a black fill of 90*loadStep/7
                // pixels: 38 after step 3 and the full 90 at 7.
                g.setColor(16777215);
                g.fillRect(75, 279, 92, 9);
                g.setColor(0);
                g.fillRect(76, 280, 90 * loadStep / 7, 7);
                return;
            case STATE_GAMEPLAY:
                // The world advances before it is painted, once per frame.
                world.tick();
                world.paint(g);
                return;
            // States 17, 18, 19 and 21 draw nothing from this screen.
            case 17:
                return;
            case 18:
                return;
            case 19:
                return;
            case 21:
                return;
            case STATE_LOAD_GAME:
                world.drawSaveSlots(g, false);
                // Counts frames since this state was entered, because switchState zeroes
                // frameTicks on entry.
                world.frameTicks++;
                return;
        }

    }

    /**
     * Increments introFrame before using it, so the first frame after a transition is frame 1. The
     * logo, credit, title and subtitle each pick a keyframe from introFrame and are drawn in that
     * order, with particles from frame 2 on. From frame 40, outside the menu, any key queues the
     * menu and a prompt blinks.
     */
    private void drawIntro(Graphics g) {
        if (Display.key != Display.NO_KEY
                && state != STATE_MENU && introFrame >= 40) {
            pendingState = STATE_MENU;
        }

        Display.fillScreen(0);
        g.drawImage(iconBank.getImage(3), 120, 0, 17);
        introFrame++;
        int i = 0;

        // Frames 8 to 10 use keyframes 0 to 2, frames 11 to 17 use keyframe 3, and from 18 the
        // last one is used; frame 9 gives i = 1, which draws image 13 at (25,23).
        if (introFrame >= 8) {
            if (introFrame < 18) {
                if (introFrame < 11) {
                    i = introFrame - 8;
                } else {
                    i = 3;
                }
            } else {
                i = introXs.length - 1;
            }

            if (i > introXs.length - 1) {
                i = introXs.length - 1;
            }

            g.drawImage(spriteBank.getImage(12 + introImageIndexes[i]),
                    introXs[i], introYs[i], 20);
        }

        // Frames 30 to 35 step every two frames, with (f-30)>>1 giving 0,0,1,1,2,2; from 36 the
        // last keyframe is held, so the credit drops from y -87 to 13.
        if (introFrame >= 30) {
            if (introFrame < 36) {
                i = introFrame - 30 >> 1;
            } else {
                i = 0;
            }

            if (i >= creditYs.length || introFrame > 35) {
                i = creditYs.length - 1;
            }

            g.drawImage(spriteBank.getImage(3), creditX, creditYs[i], 20);
        }

        // Uses the same two-frame stepping from frame 18: frame 21 gives (21-18)>>1 = 1, so x 30,
        // and from frame 24 the title rests at x 99.
        if (introFrame >= 18) {
            if (introFrame < 24) {
                i = introFrame - 18 >> 1;
            } else {
                i = 0;
            }

            if (i >= titleXs.length || introFrame > 23) {
                i = titleXs.length - 1;
            }

            g.drawImage(spriteBank.getImage(4), titleXs[i], titleY, 20);
        }

        // The subtitle follows from frame 24 and rests at x 167 from frame 30.
        if (introFrame >= 24) {
            if (introFrame < 30) {
                i = introFrame - 24 >> 1;
            } else {
                i = 0;
            }

            if (i >= subtitleXs.length || introFrame > 29) {
                i = subtitleXs.length - 1;
            }

            g.drawImage(spriteBank.getImage(5), subtitleXs[i], subtitleY, 20);
        }

        if (introFrame >= 2) {
            // Particles are started whenever the inventory's sceneMode is not 5, and MapView is
            // set to mode 2 at the same moment.
            if (world.inventory.sceneMode != 5) {
                world.inventory.startParticles(5);
                MapView.mode = 2;
            }

            world.inventory.drawParticles(g);
        }

        // blinking "press any key" prompt
        if (state != STATE_MENU
                && (frameCount & 7) < 4 && introFrame >= 40) {
            // The prompt is visible while (frameCount & 7) < 4, so four frames on and four off;
            // its outline is drawn inline in the same way as drawOutlinedText.
            int white = 16777215;
            int black = 0;
            int labelAnchor = Graphics.TOP | Graphics.HCENTER;
            int labelY = 284;
            int labelX = 120;
            String s = "\u6309\u4efb\u610f\u952e\u5f00\u59cb";
            g.setColor(black);
            g.drawString(s, labelX - 1, labelY, labelAnchor);
            g.drawString(s, labelX + 1, labelY, labelAnchor);
            g.drawString(s, labelX, labelY - 1, labelAnchor);
            g.drawString(s, labelX, labelY + 1, labelAnchor);
            g.setColor(white);
            g.drawString(s, labelX, labelY, labelAnchor);
        }

        // frameCount advances even on frames where the prompt is hidden.
        frameCount++;
    }

    /**
     * Moves Display.sliderValue in steps of 16 between 0 and 80. The screen is cleared only in
     * STATE_VOLUME, so a call from another state draws over the current frame, and confirming
     * there sets the world to state 12 instead of going back.
     */
    public final void drawVolumeSlider(Graphics g) {
        if (state == GameScreen.STATE_VOLUME) {
            Display.fillScreen(0);
        }

        world.inventory.drawPanel(g, 0, 124, 240, 71);
        // The offset 15*(sliderValue/16) picks one 15-pixel step of image 97; for slider values 0
        // to 80 the quotient is 0 to 5, so 48 gives 45.
        Display.drawRegion(spriteBank.getImage(97), 105,
                144, 0, 15 * (Display.sliderValue / 16),
                29, 15);
        g.drawImage(spriteBank.getImage(95), 97, 150, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(spriteBank.getImage(96), 142, 150, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(g, "\u786e\u5b9a", 2, 317, 16170857, 9062144,
                Graphics.BOTTOM | Graphics.LEFT);

        switch (Display.key) {
            case -6:
            case -5:
            case 53:
                if (state == GameScreen.STATE_VOLUME) {
                    pendingState = previousState;
                    return;
                }

                world.setState(12);
                return;
            case -4:
            case 54:
                // Raises the slider by 16, capped at 80; with the prompt's preset values of 0 and
                // 80, the value stays on multiples of 16.
                Display.sliderValue += 16;
                if (Display.sliderValue > 80) {
                    Display.sliderValue = 80;
                }

                return;
            case -3:
            case 52:
                Display.sliderValue -= 16;
                if (Display.sliderValue < 0) {
                    Display.sliderValue = 0;
                }

                return;
        }
    }

    /**
     * Raises a stored total counter and a per-type counter, applies the effect for the type, and
     * always ends with Display.flush. Types 1, 2, 12 and 13 all report a purchase to the script,
     * and any type not listed only raises the counters.
     */
    public final void applyReward(int type) {
        Display.writeInt(Display.readInt(118532, 0) + 1,
                118532, 0);
        Display.writeInt(Display.readInt(118660, type) + 1,
                118660, type);

        switch (type) {
            case 1:
            case 2:
                world.script.purchaseMade();
                break;
            case 3:
                world.showMessage("\u83b7\u5f97\u4e94\u5343\u4e24\u767d\u94f6", 1);
                world.inventory.gold += 5000;
                break;
            case 4:
                // Levels up each of the first eight heroes whose heroLocked entry is 1.
                for (int i = 0; i < 8; i++) {
                    if (world.inventory.heroLocked[i] == 1) {
                        world.heroes[i].levelUp();
                    }
                }

                world.showMessage("\u5168\u5458\u5347\u7ea7!", 2);
                break;
            case 5:
                world.showMessage("\u51fb\u8d25\u654c\u4eba\u7ecf\u9a8c\u52a0\u500d!", 2);
                break;
            case 6:
                world.showMessage("\u654c\u4eba\u6389\u843d\u7684\u91d1\u94b1\u589e\u52a0\u52304\u500d!", 2);
                break;
            case 7:
                world.showMessage("\u5b9d\u7269\u6389\u843d\u51e0\u7387\u589e\u52a0\u5230\u56db\u500d!", 2);
                break;
            case 8:
                world.showMessage("\u73b0\u5728\u5ba4\u5916\u63099\u80fd\u4f7f\u7528\u5fa1\u5251\u98de\u884c\u672f!", 2);
                break;
            case 9:
                world.setState(18);
                break;
            case 10:
                // Types 10 and 11 differ only in the argument passed to saveGame, 1 or 2.
                world.inventory.saveGame(1);
                world.showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                break;
            case 11:
                world.inventory.saveGame(2);
                world.showMessage("\u5b58\u50a8\u5b8c\u6210\uff01", 2);
                break;
            case 12:
                world.script.purchaseMade();
                break;
            case 13:
                world.script.purchaseMade();
                break;
            case 14:
                BattleView inv = world.inventory;
                // Adds 3 to the last item count, clears the active effect and rebuilds the slots,
                // then refills HP and MP to their maximum for each of the five slots that holds a
                // hero with a roster index of 0 or more, before switching the view to mode 4.
                inv.itemCounts[inv.itemCounts.length - 1] += 3;
                inv.effectActive = false;
                inv.setupSlots();

                for (int i = 0; i < 5; i++) {
                    byte slot = inv.slotRoster[i];
                    if (inv.slotIsHero[i] == 1 && slot >= 0) {
                        inv.slotHp[i] = inv.game.heroes[slot].maxHp();
                        inv.slotMp[i] = inv.game.heroes[slot].maxMp();
                    }
                }

                inv.setMode(4);
        }

        Display.flush();
    }

    /**
     * Raises its own stored counter and closes the overlay with mode 0. Sources 1 and 2 report a
     * declined purchase, 12 and 13 report it as made, and 14 moves the world to state 20 and plays
     * the game-over sound, with the flush always coming last.
     */
    public final void applyAltReward(int source) {
        Display.writeInt(Display.readInt(118596, 0) + 1,
                118596, 0);
        ScoreScreen.setMode(0);

        switch (source) {
            case 1:
            case 2:
                world.script.purchaseDeclined();
                break;
            case 12:
                world.script.purchaseMade();
                break;
            case 13:
                world.script.purchaseMade();
                break;
            case 14:
                world.setState(20);
                Display.playSound(gameOverSound);
        }

        Display.flush();
    }

    final void drawScoreList(Graphics g) {
        int count = overlay.encodedNotice[0];
        ScoreScreen.drawHeader(g, "\u6e38\u620f\u79ef\u5206", true);
        // The clip keeps rows between the header and the soft keys, from y 23 to 293; each row is
        // 18 pixels tall, and every step of scroll shifts the list up by one row.
        g.setClip(0, 23, 240, 270);
        int y = 23 - overlay.scroll * 18;
        g.setColor(5113350);

        // encodedNotice[0] holds the line count, the rest the line lengths
        int offset = 0;
        int i = 1;
        // With encodedNotice {2, 5, 3}, characters 0-4 and 5-7 of noticeText are drawn on two
        // rows.
        while (i <= count) {
            g.drawSubstring(overlay.noticeText, offset, overlay.encodedNotice[i],
                    30, y, 20);
            offset += overlay.encodedNotice[i];
            i++;
            y += 18;
        }

        g.setColor(5113350);
        g.drawString("\u7d2f\u8ba1\u6700\u9ad8\u5206", 30, y, 20);
        g.setColor(65280);
        g.drawString(Display.readInt(120548, 0) + "", 226, y, 24);
        y += 18;
        g.setColor(5113350);
        g.drawString("QQ\u6e38\u620f\u79ef\u5206", 30, y, 20);
        g.setColor(16755200);
        g.drawString(Display.readInt(120529) + "", 226, y, 24);
        // The two fixed rows count toward the scrollbar total.
        count += 2;
        g.setClip(0, 0, 240, 320);
        // The returned value gates scrolling below: a positive value allows scrolling down, and a
        // value of 0 or more allows scrolling up, clamped at 0.
        int scrollable = ScoreScreen.drawScrollbar(g, overlay.scroll, count);
        drawLeftSoftKey("\u4e0a\u4f20\u79ef\u5206", 15658993);
        drawRightSoftKey("\u8fd4\u56de\u6e38\u620f", 15658993);

        switch (Display.key) {
            case -7:
                ScoreScreen.setMode(0);
                break;
            case -6:
                ScoreScreen.setMode(30466);
                // The upload takes the overlay's current points; fromScoreList set to true marks
                // the request as coming from this list.
                overlay.uploadPoints = overlay.points;
                overlay.fromScoreList = true;
                return;
            case -4:
            case 54:
                // Keys 6 and 4 switch the overlay to two other modes, and the 4 key also rewinds
                // the scroll.
                ScoreScreen.setMode(30467);
                overlay.fromScoreList = true;
                return;
            case -3:
            case 52:
                ScoreScreen.setMode(30468);
                overlay.scroll = 0;
                overlay.fromScoreList = true;
                return;
            case -2:
            case 56:
                // Keys 8 and 2 scroll down and up, through codes 56 and 50 or -2 and -1.
                if (scrollable > 0) {
                    overlay.scroll++;
                    return;
                }

                break;
            case -1:
            case 50:
                if (scrollable >= 0) {
                    overlay.scroll--;
                    if (overlay.scroll < 0) {
                        overlay.scroll = 0;
                        return;
                    }
                }

                break;
        }
    }

    /**
     * Same list as drawScoreList. Upload is requested here with fromScoreList false, and there are no
     * 4/6 mode shortcuts.
     */
    final void drawLevelScores(Graphics g) {
        int count = overlay.encodedNotice[0];
        // Passes false to the header where drawScoreList passes true.
        ScoreScreen.drawHeader(g, "\u5173\u5361\u79ef\u5206", false);
        g.setClip(0, 23, 240, 270);
        int y = 23 - overlay.scroll * 18;
        g.setColor(5113350);

        int offset = 0;
        int i = 1;
        // Line lengths are summed into offset, so each row starts where the previous one ended.
        while (i <= count) {
            g.drawSubstring(overlay.noticeText, offset, overlay.encodedNotice[i],
                    30, y, 20);
            offset += overlay.encodedNotice[i];
            i++;
            y += 18;
        }

        g.setColor(5113350);
        g.drawString("\u7d2f\u8ba1\u6700\u9ad8\u5206", 30, y, 20);
        g.setColor(65280);
        g.drawString(Display.readInt(120548, 0) + "", 226, y, 24);
        y += 18;
        g.setColor(5113350);
        g.drawString("QQ\u6e38\u620f\u79ef\u5206", 30, y, 20);
        g.setColor(16755200);
        g.drawString(Display.readInt(120529) + "", 226, y, 24);
        count += 2;
        g.setClip(0, 0, 240, 320);
        // Uses the same gating as drawScoreList: scrolling down stops once drawScrollbar returns 0
        // or less.
        int scrollable = ScoreScreen.drawScrollbar(g, overlay.scroll, count);
        drawLeftSoftKey("\u4e0a\u4f20\u79ef\u5206", 15658993);
        drawRightSoftKey("\u8fd4\u56de\u6e38\u620f", 15658993);

        switch (Display.key) {
            case -7:
                ScoreScreen.setMode(0);
                break;
            case -6:
                ScoreScreen.setMode(30466);
                overlay.uploadPoints = overlay.points;
                overlay.fromScoreList = false;
                return;
            case -2:
            case 56:
                if (scrollable > 0) {
                    overlay.scroll++;
                    return;
                }

                break;
            case -1:
            case 50:
                // Scrolling up needs a value of 0 or more and is clamped at 0.
                if (scrollable >= 0) {
                    overlay.scroll--;
                    if (overlay.scroll < 0) {
                        overlay.scroll = 0;
                        return;
                    }
                }

                break;
        }
    }
}
