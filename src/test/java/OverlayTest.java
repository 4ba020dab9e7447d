/*
 * Checks the extras menu's offers, the field event behind BillingService, paid rewards, the score
 * pages backed by ScoreServer, and the download page that quit shows. The tests run in name order,
 * a_ to e_, on one shared game and share static state: BillingService's paid flag, ScoreServer's
 * in-memory scores and the stored values written through Display. Each test that sets paid sets it
 * back to false at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The extras menu, purchase offers, score pages, the download page and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OverlayTest extends GameTest {

    /**
     * Reads the overlay's private offer field by reflection: the number of the offer now showing.
     */
    static int offer() {
        return (Integer) get(midlet.screen.overlay, "offer");
    }

    @Test
    public void a_extrasOfferEachPurchaseAndUnpaidChangesNothing() {
        newGameOnMap();
        act(SOFT1);
        assertEquals(23, world().state);
        // Each of the six entries opens its offer in turn; unpaid, FIRE closes it and leaves the
        // menu (state 23) open, and DOWN moves to the next entry.
        int[] offers = {3, 4, 5, 6, 7, 8};
        for (int i = 0; i < 6; i++) {
            act(FIRE);
            assertEquals(ScoreScreen.OFFER, ScoreScreen.mode);
            assertEquals(offers[i], offer());
            act(FIRE);
            assertEquals(0, ScoreScreen.mode);
            assertEquals(23, world().state);
            act(DOWN);
        }
        // Nothing was bought, so gold, level and the stored value keep their starting 10, 1 and 0.
        assertEquals(10, world().inventory.gold);
        assertEquals(1, world().heroes[0].level);
        assertEquals(0, Display.readInt(118660, 3));
        // With the lead at level 15, the entry one DOWN past the six offers 12; SOFT2 then closes
        // both the offer and the menu. At level 49 the same menu path shows a text instead.
        world().heroes[0].level = 15;
        act(DOWN, FIRE);
        assertEquals("level cap 15 offers its purchase", 12, offer());
        act(SOFT2);
        assertEquals(0, world().state);
        world().heroes[0].level = 49;
        act(SOFT1, DOWN, FIRE);
        assertEquals("\u7b49\u7ea7\u5df2\u6ee1", get(world(), "currentText"));
    }

    @Test
    public void b_thePurchaseGateTakesTheDeclinedPathUnlessPaid() {
        newGameOnMap();
        stepOnto(7, 0, 0);
        // Cell (9, 20) is the fifth field event, so it runs script 13, whose PURCHASE 1 command
        // opens offer 1.
        stepOnto(9, 20, 3);
        assertEquals(ScoreScreen.OFFER, ScoreScreen.mode);
        assertEquals(1, offer());
        act(FIRE);
        assertEquals("unpaid: the declined path", 2, world().state);
        // The text is checked by a substring found after its first character, not by equality.
        assertTrue(((String) get(world(), "currentText")).indexOf("\u505c\u4e0b") > 0);
        untilMap();
        // eventFlags[13] is 1 after the declined path and 0 after the paid one, which runs EVENT
        // 13, 0.
        assertEquals(1, world().inventory.eventFlags[13]);
        stepOnto(9, 20, 3);
        act(SOFT2);
        assertEquals("F2 declines too", 2, world().state);
        untilMap();
        BillingService.setPaid(true);
        stepOnto(9, 20, 3);
        act(FIRE);
        assertEquals(2, world().state);
        assertTrue(((String) get(world(), "currentText")).indexOf("\u6253\u5f00") > 0);
        untilMap();
        assertEquals(0, world().inventory.eventFlags[13]);
        // Paying also writes 1 at this stored place.
        assertEquals(1, Display.readInt(118660, 1));
        BillingService.setPaid(false);
    }

    @Test
    public void c_paidRewardsAddSilverAndReviveTheBattle() {
        newGameOnMap();
        BillingService.setPaid(true);
        // Paid, the first extras entry adds 5000 silver: 10 becomes 5010.
        act(SOFT1, FIRE, FIRE);
        assertEquals(5010, world().inventory.gold);
        untilMap();
        stepOnto(7, 0, 0);
        world().heroes[0].hp = 1;
        // Cell (15, 30) is the third field event, script 11's battle. With the lead at 1 HP, FIRE
        // is pressed, up to 2000 times, until an offer opens, which must be offer 14; paying
        // restores his slot HP and leaves 3 of item 6.
        stepOnto(15, 30, 0);
        for (int i = 0; i < 2000 && ScoreScreen.mode == 0; i++) {
            press(FIRE);
        }
        assertEquals(14, offer());
        act(FIRE);
        assertEquals("the battle goes on", 3, world().state);
        assertEquals(world().heroes[0].maxHp(), world().inventory.slotHp[0]);
        assertEquals(3, world().inventory.itemCounts[6]);
        BillingService.setPaid(false);
    }

    @Test
    public void d_scorePagesScrollUploadAndGoBack() {
        // The 42 written here is what the upload page reads as its points; ScoreServer places it 1
        // because it counts only higher scores, and none were uploaded before in this run.
        Display.writeInt(42, 120548, 0);
        toMenu();
        press(LEFT, LEFT, FIRE);
        assertEquals(30465, ScoreScreen.mode);
        frames(1);
        // Two DOWNs scroll to 2; three UPs stop at 0 rather than going below it.
        press(DOWN, DOWN);
        assertEquals(2, midlet.screen.overlay.scroll);
        press(UP, UP, UP);
        assertEquals(0, midlet.screen.overlay.scroll);
        press(SOFT1);
        assertEquals(30466, ScoreScreen.mode);
        frames(1);
        assertEquals(42, midlet.screen.overlay.uploadPoints);
        assertEquals(1, get(midlet.screen.overlay, "place"));
        press(SOFT2);
        assertEquals(30465, ScoreScreen.mode);
        press(RIGHT);
        frames(1);
        assertEquals(30467, ScoreScreen.mode);
        // The next page's first row is the best score from ScoreServer, the 42 uploaded above.
        assertEquals(42, ((int[]) get(midlet.screen.overlay, "rows"))[0]);
        press(SOFT2, LEFT);
        frames(1);
        assertEquals(30468, ScoreScreen.mode);
        press(SOFT2, SOFT2);
        assertEquals(0, ScoreScreen.mode);
        assertEquals(GameScreen.STATE_MENU, screenState());
        press(LEFT, FIRE);
        assertEquals(17413, ScoreScreen.mode);
        frames(1);
        press(SOFT2);
        assertEquals(0, ScoreScreen.mode);
    }

    @Test
    public void e_downloadPageThenQuitShowsItFirstAndEnds() {
        toMenu();
        press(RIGHT, RIGHT, FIRE);
        assertEquals(ScoreScreen.DOWNLOAD, ScoreScreen.mode);
        frames(1);
        press(SOFT2);
        assertEquals(0, ScoreScreen.mode);
        // With seven icons that wrap (see StartTest), three LEFTs from the download icon reach
        // quit.
        press(LEFT, LEFT, LEFT, FIRE);
        assertEquals("quit shows the page while flag 120609 is 0", ScoreScreen.DOWNLOAD, ScoreScreen.mode);
        frames(1);
        // GameTest stopped the frame loop by setting running to false, so it is set true here for
        // the false that follows to show that leaving the page ended the game.
        midlet.running = true;
        press(SOFT2);
        assertFalse("leaving it ends the game", midlet.running);
    }
}
