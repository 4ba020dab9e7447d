/*
 * Plays the story's event scripts from a new game by stepping onto their cells and pressing keys,
 * then checks the world's state number, script variables, inventory and stored scores. fireUntil
 * presses FIRE at most 40 times and asserts the wanted state, so a script that stops early fails
 * at once. The states asserted in this class are 0 for walking, 1 and 2 for dialogs and messages,
 * 16 for a shop, 27 for a question, 29 for options and 30 for a chest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Events, the shop and the ending, through the story's own scripts. */
public class EventTest extends GameTest {

    @Before
    public void startNewGame() {
        newGameOnMap();
    }


    /** Presses FIRE until the world reaches the state. */
    static void fireUntil(int state) {
        for (int i = 0; i < 40 && world().state != state; i++) {
            press(FIRE);
        }
        assertEquals(state, world().state);
    }

    @Test
    public void elderDialogThenQuestionWhoseNoShowsItsDialog() {
        stepOnto(3, 6, 3);
        assertEquals(1, world().state);
        assertTrue(text().startsWith("\u6751\u957f\uff1a"));
        // textWidths[0] is read as the line count, as in TextPages.wrap's result.
        assertTrue("more than three lines", ((byte[]) get(world(), "textWidths"))[0] > 3);
        // 'A' to 'D' are colour markers inside the text; TextPages.wrap gives them no width.
        assertTrue("colour markers", text().indexOf('A') > 0);
        fireUntil(27);
        frames(3);
        // SOFT2 answers no: the question's own dialog shows and the script lock is released.
        press(SOFT2);
        assertEquals("no: the question's dialog", 1, world().state);
        assertFalse("and the script is left", world().script.locked);
        untilMap();
        // Only a yes sets variable 0, to 1, as the second visit shows.
        assertEquals(0, world().script.variables[0]);
        stepOnto(3, 6, 3);
        fireUntil(27);
        frames(3);
        press(FIRE);
        assertEquals("yes: the script goes on to its message", 2, world().state);
        untilMap();
        assertEquals(1, world().script.variables[0]);
        // Key '1' on the map shows the hint chosen by variable 0.
        press('1');
        assertEquals("key 1 shows the hint that variable 0 names", 1, world().state);
        assertTrue(text().indexOf("\u5317\u8fb9") > 0);
    }

    @Test
    public void optionsBranchOnTheChoiceAndBackLeavesTheScript() {
        String[] answers = {"\u5c71\u9053", "\u5973\u4fa0", "\u6162\u8d70"};
        for (int choice = 0; choice < 3; choice++) {
            stepOnto(11, 6, 0);
            fireUntil(29);
            frames(3);
            // DOWN once per option index before FIRE, so choice 2 takes two presses.
            for (int i = 0; i < choice; i++) {
                press(DOWN);
            }
            press(FIRE);
            assertEquals(choice, world().script.choice);
            assertEquals(2, world().state);
            assertTrue(text().indexOf(answers[choice]) > 0);
            untilMap();
        }
        stepOnto(11, 6, 0);
        fireUntil(29);
        frames(3);
        // Backing out of the options returns to walking with the script unlocked.
        press(SOFT2);
        assertEquals(0, world().state);
        assertFalse(world().script.locked);
    }

    @Test
    public void chestRewardsThenIsDisarmed() {
        BattleView inv = world().inventory;
        stepOnto(13, 1, 1);
        assertEquals(30, world().state);
        frames(3);
        press(FIRE);
        assertEquals(1, inv.itemCounts[1]);
        assertEquals("then the equipment", 30, world().state);
        frames(3);
        press(FIRE);
        // The equipment's fields 0 and 2 are checked as 2 and 5.
        assertEquals(2, inv.itemField(0, 0));
        assertEquals(5, inv.itemField(0, 2));
        assertEquals(210, inv.gold);
        assertEquals(0, inv.eventFlags[2]);
        assertEquals(0, world().state);
        // 12 * 16 = 192 puts the hero one cell left of the chest at column 13, so holding RIGHT
        // walks back onto it.
        hero().setX(12 * 16);
        hold(RIGHT, 4);
        assertEquals("a disarmed event runs nothing", 0, world().state);
        assertEquals(1, inv.itemCounts[1]);
    }

    @Test
    public void tabletShowsVerticalTextTransitionsAndWaits() {
        stepOnto(11, 8, 0);
        fireUntil(31);
        frames(3);
        press(FIRE, FIRE);
        // shakeMode counts 0 to 4 while state 6 lasts, each step given up to 20 frames.
        for (int t = 0; t <= 4; t++) {
            assertEquals(6, world().state);
            assertEquals(t, get(world(), "shakeMode"));
            for (int i = 0; i < 20 && world().state == 6 && (Integer) get(world(), "shakeMode") == t; i++) {
                frames(1);
            }
        }
        assertEquals(5, world().state);
        // After the transitions, state 5 holds for 17 frames before walking resumes.
        frames(17);
        assertEquals(0, world().state);
    }

    @Test
    public void wellMovesOnePersonThenARange() {
        Assets cui = world().heroes[10];
        int x = cui.getX();
        int x14 = world().heroes[14].getX();
        stepOnto(9, 9, 1);
        fireUntil(7);
        frames(12);
        // 32 pixels is two 16-pixel cells: hero 10 moves two cells left, then heroes 14 and 15 two
        // cells right.
        assertEquals(x - 32, cui.getX());
        frames(10);
        assertEquals(x14 + 32, world().heroes[14].getX());
        assertEquals(x14 + 32, world().heroes[15].getX());
        assertEquals(0, world().state);
    }

    @Test
    public void fieldMapBoardCompanionAndEnding() {
        stepOnto(7, 0, 0);
        // mapId is the scene number plus one, so map 2 is scene 1.
        assertEquals(2, MapView.mapId);
        stepOnto(16, 36, 1);
        fireUntil(19);
        frames(3);
        press(FIRE);
        assertEquals(0, world().state);
        stepOnto(19, 25, 1);
        untilMap();
        assertEquals(1, world().inventory.heroInParty[1]);
        // The companion now travels in the party, so its figure on the map is switched off.
        assertFalse(world().heroes[13].active);
        assertEquals(2, world().script.variables[0]);
        stepOnto(15, 3, 0);
        fireUntil(22);
        press(SOFT2);
        // The best score is 3 plus the levels of heroes 0 to 2; three level-1 heroes give 6.
        int best = 3 + world().heroes[0].level + world().heroes[1].level + world().heroes[2].level;
        assertEquals(best, Display.readInt(120548, 0));
        // The second stored value is the best score times 100 over 150, rounded down; 6 gives 4.
        assertEquals(best * 100 / 150, Display.readInt(120529));
        assertEquals(30469, ScoreScreen.mode);
    }

    @Test
    public void shopsBuyWithEnoughSilverAndSellForAQuarter() {
        BattleView inv = world().inventory;
        stepOnto(5, 12, 3);
        assertEquals(16, world().state);
        frames(3);
        press(FIRE, FIRE);
        assertEquals("\u4f60\u7684\u94f6\u5b50\u4e0d\u591f", text());
        inv.gold = 200;
        fireUntil(16);
        frames(3);
        press(FIRE, FIRE);
        // The first item costs 32, leaving 168 of the 200.
        assertEquals(200 - 32, inv.gold);
        assertEquals(1, inv.itemCounts[4]);
        fireUntil(16);
        frames(3);
        press(SOFT2);
        stepOnto(5, 14, 3);
        frames(3);
        press(FIRE, FIRE);
        // The plus-5, grade-1 equipment costs 50 + 100 = 150, leaving 18.
        assertEquals("50 for plus 5, 100 for grade 1", 168 - 150, inv.gold);
        assertEquals(1, inv.itemField(0, 0));
        assertEquals(1, inv.itemField(0, 3));
        fireUntil(16);
        frames(3);
        press(SOFT2);
        stepOnto(5, 16, 3);
        frames(3);
        press(FIRE, FIRE);
        // Selling returns a quarter of 150, 37 in integer division, making 55.
        assertEquals(18 + 150 / 4, inv.gold);
        assertEquals(0, inv.itemData.length());
    }
}
