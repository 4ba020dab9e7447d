import java.io.DataInputStream;
import java.io.IOException;

/**
 * The event script interpreter (world.script). The table holds the script count, the new-game
 * script, then each script as a count of shorts and the shorts. A script is a list of commands:
 * the command, the count of its arguments, the arguments. Map event e runs script e.
 *
 * A command that hands control to a world state stops the run; the run goes on when that state
 * ends, through resume() (or resumeOnMap() after a battle, purchaseMade() or purchaseDeclined()
 * after a purchase).
 */
public final class ActionPanel {

    static final int MAP = 0;
    static final int DIALOG = 1;
    static final int MESSAGE = 2;
    static final int QUESTION = 3;
    static final int OPTIONS = 4;
    static final int REWARD = 5;
    static final int VERTICAL_TEXT = 6;
    static final int TRANSITION = 7;
    static final int WAIT = 8;
    static final int MOVE = 9;
    static final int BATTLE = 10;
    static final int SHOP = 11;
    static final int STATE = 12;
    static final int PARTY = 13;
    static final int ACTIVE_HERO = 14;
    static final int PEOPLE = 15;
    static final int EVENT = 16;
    static final int VARIABLE = 17;
    static final int GOLD = 18;
    static final int PURCHASE = 19;

    private final GameWorld world;
    private short[][] scripts;
    int newGameScript;
    /** True while the running script waits for a world state to hand back. */
    boolean waiting;
    int timer;
    /** The options command sets a base here, and the chosen option adds its place. */
    int choice;
    byte[] variables = new byte[100];
    boolean fadeDone;
    /** True while a script runs; map events wait for it. */
    boolean locked;
    /** The running script and the place of its next command. */
    int scriptIndex;
    int scriptPos;
    /** True while the script waits on a purchase offer; declineTarget is where it goes if declined. */
    boolean awaitingPurchase;
    int declineTarget;

    public ActionPanel(GameWorld world) {
        this.world = world;
    }

    /**
     * The count and the new-game script come first, then every script in order. A script of length
     * 0 ends as soon as it starts, because run() ends any script whose position has reached its
     * length.
     */
    public void load(DataInputStream in) throws IOException {
        scripts = new short[in.readShort()][];
        newGameScript = in.readShort();
        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = new short[in.readShort()];
            for (int j = 0; j < scripts[i].length; j++) {
                scripts[i][j] = in.readShort();
            }
        }
    }

    /**
     * Starts at the first command and runs until a command waits. locked stays true until the
     * script runs off its end, a shop ends it, or abort() or reset() drops it.
     */
    public void goTo(int script) {
        scriptIndex = script;
        scriptPos = 0;
        locked = true;
        run();
    }

    /** Goes on after a world state ended; with no script running, back to the map. */
    public void resume() {
        // Not locked means the script has already ended, for example by a shop. The state then
        // simply goes back to the map.
        if (!locked) {
            world.setState(0);
            return;
        }
        waiting = false;
        run();
    }

    /** Goes on after a battle, back on the map with its music. */
    public void resumeOnMap() {
        // The map state is set before resume(), so a command that sets a state of its own after
        // the battle replaces it.
        world.setState(0);
        Display.play(GameScreen.homeMusic);
        world.heroes[world.heroIndex].refresh();
        resume();
    }

    /** Abandons the running script. */
    public void abort() {
        locked = false;
        waiting = false;
        awaitingPurchase = false;
        world.setState(0);
    }

    /** Goes on after a purchase was made. */
    public void purchaseMade() {
        awaitingPurchase = false;
        // scriptPos already points past the purchase command, so the script goes on with the next
        // command.
        resumeOnMap();
    }

    /** Goes on where the purchase command sends a declined purchase. */
    public void purchaseDeclined() {
        awaitingPurchase = false;
        // The decline target replaces the position. It is a place in the same script.
        scriptPos = declineTarget;
        resumeOnMap();
    }

    /** Forgets the running script, after a game was loaded. */
    public void reset() {
        // Unlike abort(), this leaves the world state as it is.
        locked = false;
        waiting = false;
        awaitingPurchase = false;
    }

    private void run() {
        BattleView inv = world.inventory;
        while (locked) {
            short[] s = scripts[scriptIndex];
            // Running off the end unlocks the script and goes back to map state 0. A jump target
            // at or past the length ends the script the same way.
            if (scriptPos >= s.length) {
                locked = false;
                waiting = false;
                world.setState(0);
                return;
            }
            // a is the first argument. scriptPos moves past the arguments before the command runs,
            // so a jump replaces it. For example, a command at 10 with 3 arguments has a = 12, and
            // the next command is at 15.
            int a = scriptPos + 2;
            scriptPos = a + s[scriptPos + 1];
            // This assumes the command hands control away. Commands that finish at once clear it,
            // so the loop goes on.
            waiting = true;
            switch (s[a - 2]) {
                case MAP: {
                    // scene, column, row, facing
                    world.loadMap(s[a], s[a + 1], s[a + 2]);
                    Assets hero = world.heroes[world.heroIndex];
                    // Cells are 16 pixels wide, so column 3 puts the hero at x 48.
                    hero.setX(s[a + 1] << 4);
                    hero.setY(s[a + 2] << 4);
                    hero.setFrame(s[a + 3]);
                    hero.refresh();
                    inv.startParticles(MapView.sceneEffects[MapView.mapId]);
                    waiting = false;
                    break;
                }
                case DIALOG:
                    world.startDialog(s[a], 0);
                    break;
                case MESSAGE:
                    // scene, backdrop
                    world.showSceneMessage(s[a], s[a + 1]);
                    break;
                case QUESTION:
                    // scene, the scene whose dialog "no" shows
                    world.showSelection(s[a], s[a + 1]);
                    break;
                case OPTIONS:
                    // base of choice, then two or three scenes; -1 for no third
                    choice = s[a];
                    world.showOptions(s[a + 1], s[a + 2], s[a + 3]);
                    break;
                case REWARD:
                    // type (0 equipment, else one consumable), item, plus, grade (for equipment only)
                    world.showReward(s[a], s[a + 1], s[a + 2], s[a + 3]);
                    break;
                case VERTICAL_TEXT:
                    world.showVerticalText(s[a], s[a + 1]);
                    break;
                case TRANSITION:
                    world.startTransition(s[a]);
                    world.setState(6);
                    break;
                case WAIT:
                    timer = s[a];
                    world.setState(5);
                    break;
                case MOVE:
                    // range mode, hero, second hero, range start, range end, direction, steps
                    world.rangeMode = s[a] != 0;
                    world.selectedHero = s[a + 1];
                    world.secondHero = s[a + 2];
                    world.rangeStart = s[a + 3];
                    world.rangeEnd = s[a + 4];
                    world.moveDir = s[a + 5];
                    world.pendingSteps = s[a + 6];
                    world.setState(7);
                    break;
                case BATTLE:
                    // unit, count, second unit, count, level bonus, 1 if the story goes on after a loss
                    inv.continueOnLoss = s[a + 5] != 0;
                    inv.startBattle(s[a], s[a + 1], s[a + 2], s[a + 3], s[a + 4]);
                    break;
                case SHOP:
                    // buy mode, level, grade; the shop goes back to the map itself, so the script ends
                    world.buyMode = s[a];
                    world.buyLevel = s[a + 1];
                    world.buyGrade = s[a + 2];
                    locked = false;
                    waiting = false;
                    world.setState(16);
                    return;
                case STATE:
                    world.setState(s[a]);
                    break;
                case PARTY:
                    // hero, 1 joins or 0 leaves
                    inv.heroLocked[s[a]] = (byte) s[a + 1];
                    inv.heroInParty[s[a]] = (byte) s[a + 1];
                    waiting = false;
                    break;
                case ACTIVE_HERO:
                    world.setActiveHero(s[a]);
                    waiting = false;
                    break;
                case PEOPLE: {
                    // actor, 1 shown or 0 gone, column, row, facing
                    Assets p = world.heroes[s[a]];
                    p.active = s[a + 1] != 0;
                    p.setX(s[a + 2] << 4);
                    p.setY(s[a + 3] << 4);
                    p.setFrame(s[a + 4]);
                    p.refresh();
                    waiting = false;
                    break;
                }
                case EVENT:
                    // event, 1 armed or 0 disarmed
                    inv.eventFlags[s[a]] = (byte) s[a + 1];
                    waiting = false;
                    break;
                case VARIABLE: {
                    // 0 set, 1 add, 2 go to the target if equal, 3 go to the target; variable -1 is choice
                    int value = s[a + 1] < 0 ? choice : variables[s[a + 1]];
                    if (s[a] == 0) {
                        // Variables are bytes, so values wrap: 120 plus 10 reads back as -126.
                        variables[s[a + 1]] = (byte) s[a + 2];
                    } else if (s[a] == 1) {
                        variables[s[a + 1]] += s[a + 2];
                    } else if (s[a] == 3 || value == s[a + 2]) {
                        // Kind 3 jumps whatever the value. The target is a position in this
                        // script.
                        scriptPos = s[a + 3];
                    }
                    waiting = false;
                    break;
                }
                case GOLD:
                    // 0 silver, or 1 and a consumable; the amount
                    if (s[a] == 0) {
                        // For silver, the second argument is not read.
                        inv.gold += s[a + 2];
                    } else {
                        inv.itemCounts[s[a + 1]] += s[a + 2];
                    }
                    waiting = false;
                    break;
                case PURCHASE:
                    // purchase, where to go if it is declined
                    awaitingPurchase = true;
                    declineTarget = s[a + 1];
                    world.game.overlay.enter(s[a], false, false);
                    break;
            }
            // Stop while a state runs. resume() carries on from scriptPos.
            if (waiting) {
                return;
            }
        }
    }
}
