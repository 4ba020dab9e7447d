/*
 * Opens the party menu from the map with SOFT2 and checks equipping, forging, the save offer, rest
 * to the main menu, and a full save and load through the record store. Each test starts on a fresh
 * new game; the save test first walks to the field and has Yue join, so the load has a map, party,
 * flags and a variable to put back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The party menu, and saving and loading. */
public class PartyTest extends GameTest {

    @Before
    public void startNewGame() {
        newGameOnMap();
    }



    @Test
    public void equipmentSwapsTheChosenItemIntoTheSlot() {
        // The new game's bag is empty, so after appendItem(2, 5, 1) the list holds only this
        // entry; after the swap equipId[0] is 2 and equipPlus[0] is 5.
        BattleView inv = world().inventory;
        inv.appendItem(2, 5, 1);
        inv.heroLocked[1] = 1;
        act(SOFT2);
        assertEquals(8, world().state);
        act(FIRE);
        assertEquals(9, world().state);
        act(RIGHT);
        assertEquals(1, world().equipHero);
        act(LEFT, FIRE);
        assertEquals(13, world().state);
        assertEquals(1, inv.itemList.length());
        act(FIRE);
        assertEquals(9, world().state);
        assertEquals(2, world().heroes[0].equipId[0]);
        assertEquals(5, world().heroes[0].equipPlus[0]);
        // Item 1, the lead's starting weapon, is now the bag's first entry.
        assertEquals("the old sword goes back to the bag", 1, inv.itemField(0, 0));
        act(SOFT2, SOFT2);
        assertEquals(0, world().state);
    }

    @Test
    public void forgeRaisesQualityForSilverUpToTheBest() {
        BattleView inv = world().inventory;
        // Field 3 of the first bag entry holds 3 here; one forge raises it to 4 and takes 500
        // silver, 1000 to 500, and at 4 the next try shows a text and takes nothing.
        inv.appendItem(3, 0, 3);
        act(SOFT2, RIGHT, FIRE);
        assertEquals(10, world().state);
        act(RIGHT);
        assertEquals("the equipment tab", 1, world().itemTab);
        act(FIRE);
        assertEquals(2, world().state);
        // The starting 10 silver is too little; indexOf 0 checks the message's opening.
        assertEquals("not enough silver", 0, text().indexOf("\u6253\u9020\u9700\u8981"));
        inv.gold = 1000;
        // Waits at most 40 frames for the message to close and the item screen (state 10) to
        // return.
        for (int i = 0; i < 40 && world().state != 10; i++) {
            frames(1);
        }
        act(RIGHT, FIRE);
        assertEquals(15, world().state);
        act(FIRE);
        assertEquals(4, inv.itemField(0, 3));
        assertEquals(500, inv.gold);
        for (int i = 0; i < 40 && world().state != 10; i++) {
            frames(1);
        }
        act(RIGHT, FIRE);
        assertEquals("\u5df2\u7ecf\u662f\u6700\u597d\u54c1\u8d28", text());
        assertEquals(500, inv.gold);
    }

    @Test
    public void aFrameThatThrowsIsPassedOverAndTheGameGoesOn() {
        act(SOFT2, RIGHT, FIRE, RIGHT);
        assertEquals("the empty equipment tab", 1, world().itemTab);
        // FIRE on the empty equipment tab is the step under test; afterwards tab switching,
        // closing the menu and walking must still work, 8 pixels for two held frames at 4 per
        // frame.
        act(FIRE, LEFT);
        assertEquals(0, world().itemTab);
        act(SOFT2, SOFT2);
        assertEquals(0, world().state);
        int y = hero().getY();
        hold(UP, 2);
        assertEquals(y - 8, hero().getY());
    }

    @Test
    public void systemSaveIsOfferedUntilBoughtAndRestGoesToTheMainMenu() {
        // The system entry (state 12): its first choice opens offer 9 while unbought, and its
        // third choice, confirmed, returns to the main menu.
        act(SOFT2, RIGHT, RIGHT, FIRE);
        assertEquals(12, world().state);
        act(FIRE);
        assertEquals(ScoreScreen.OFFER, ScoreScreen.mode);
        assertEquals(9, get(midlet.screen.overlay, "offer"));
        act(SOFT2);
        assertEquals(0, ScoreScreen.mode);
        assertEquals(12, world().state);
        act(DOWN, DOWN, FIRE, FIRE);
        frames(1);
        assertEquals(GameScreen.STATE_MENU, screenState());
    }

    @Test
    public void saveKeepsThePartyInTheStoreAndLoadPutsItBack() {
        BattleView inv = world().inventory;
        stepOnto(7, 0, 0);
        // Cell (19, 25) is the fourth field event, script 12: it adds hero 1 to the party, sets
        // event flag 12 to 0 and variable 0 to 2, all checked after loading.
        stepOnto(19, 25, 1);
        untilMap();
        inv.gold = 321;
        inv.appendItem(6, 2, 3);
        world().heroes[1].level = 7;
        int x = hero().getX();
        int y = hero().getY();
        // With 1 written here the save choice opens the slots (state 18) instead of offer 9; 0 is
        // written back at the end.
        Display.writeInt(1, 118660, 9);
        act(SOFT2, RIGHT, RIGHT, FIRE, FIRE);
        assertEquals(18, world().state);
        act(FIRE);
        assertEquals(1, Display.readInt(1, 0));
        for (int i = 0; i < 40 && world().state != 18; i++) {
            frames(1);
        }
        // Saving again into the now used slot first asks (state 15, dialog mode 13).
        act(FIRE);
        assertEquals("a used slot asks first", 15, world().state);
        assertEquals(13, world().dialogMode);
        act(FIRE);
        assertEquals(2, world().state);

        // The in-memory store is zeroed and Display.init refills it from the record store; init
        // must refill this same array, since stored is what is compared afterwards.
        byte[] stored = (byte[]) get(Display.class, "store");
        byte[] saved = stored.clone();
        java.util.Arrays.fill(stored, (byte) 0);
        Display.init();
        assertArrayEquals("the record store keeps it", saved, stored);

        // A new game replaces the live state, so every value checked after loading must come from
        // the save.
        newGameOnMap();
        toMenu();
        press(RIGHT, FIRE);
        frames(1);
        assertEquals(GameScreen.STATE_LOAD_GAME, screenState());
        act(DOWN, FIRE);
        assertEquals("an empty slot loads nothing", GameScreen.STATE_LOAD_GAME, screenState());
        act(UP, FIRE);
        frames(1);
        assertEquals(GameScreen.STATE_GAMEPLAY, screenState());
        assertEquals(0, world().state);
        assertEquals(2, MapView.mapId);
        assertEquals(x, hero().getX());
        assertEquals(y, hero().getY());
        assertEquals(321, world().inventory.gold);
        assertEquals(1, world().inventory.heroInParty[1]);
        assertEquals(7, world().heroes[1].level);
        assertEquals(6, world().inventory.itemField(0, 0));
        assertEquals(0, world().inventory.eventFlags[12]);
        // Variable 0 is 2 from script 12, and sceneMode 3 is the field's weather.
        assertEquals(2, world().script.variables[0]);
        assertEquals(3, world().inventory.sceneMode);
        Display.writeInt(0, 118660, 9);
    }
}
