/*
 * Drives real battles from a new game: each test steps off the start map at (7, 0), walks onto the
 * battle event at (15, 30) or (15, 10), and presses keys while polling the battle's private
 * fields. The helpers loop a bounded number of frames and then assert, so a battle that stalls
 * fails the test instead of hanging it. Several tests overwrite shared tables (Hero.unitStats,
 * heroStats, itemBonus, a stored purchase flag) and write the values back only on their last
 * lines, so a failing assertion before that leaves them changed for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Battles from the story's battle events, and the rules they rest on. */
public class BattleTest extends GameTest {

    @Before
    public void toTheField() {
        // Every test begins on the field map that (7, 0) leads to, where the battle events are.
        newGameOnMap();
        stepOnto(7, 0, 0);
    }

    static BattleView battle() {
        return world().inventory;
    }

    /**
     * BattleView's private mode field picks the battle page; 0 is where a hero's commands show, 8
     * follows a won battle.
     */
    static int mode() {
        return (Integer) get(battle(), "mode");
    }

    static int[] enemyHp() {
        return (int[]) get(battle(), "slotHealth");
    }

    static void untilMode(int m) {
        // Up to 300 frames; the assertion below then reports the mode actually reached.
        for (int i = 0; i < 300 && mode() != m; i++) {
            frames(1);
        }
        assertEquals(m, mode());
    }


    /** Lets the battle go on, choosing the hero in focus, until a hero's commands show. */
    static void untilCommands() {
        for (int i = 0; i < 300 && mode() != 0; i++) {
            // Mode 4 is where a hero must be chosen; any other mode is given no key so the
            // animation just advances a frame.
            press(mode() == 4 ? FIRE : 0);
        }
    }

    /** Steps on the battle event and waits for the command menu. */
    static void fight(int col, int row) {
        stepOnto(col, row, 0);
        // Up to five FIREs clear any dialog before the battle; state 3 is the battle itself.
        for (int i = 0; i < 5 && world().state != 3; i++) {
            press(FIRE);
        }
        assertEquals(3, world().state);
        untilCommands();
        // Lets the command menu settle so the first key press is not swallowed.
        frames(3);
    }

    /** Attacks until the battle is won. */
    static void attackUntilWon() {
        for (int i = 0; i < 3000 && world().state == 3 && mode() != 8; i++) {
            // FIRE on the command, the foe and the hero pages always takes the first entry, so
            // each turn is a plain attack.
            press(mode() == 0 || mode() == 1 || mode() == 4 ? FIRE : 0);
        }
        assertEquals(8, mode());
    }

    @Test
    public void victoryGivesExpLevelSilverAndDropThenTheScriptGoesOn() {
        Assets hero = world().heroes[0];
        int gold = battle().gold;
        fight(15, 30);
        byte[] units = (byte[]) get(battle(), "slotUnit");
        assertEquals("two bandits and a wolf", 8, units[0]);
        assertEquals(8, units[1]);
        assertEquals(9, units[2]);
        attackUntilWon();
        // 34 exp against the 29 needed at level 1 gives level 2 with 34 - 29 = 5 carried over.
        assertEquals("34 exp passes level 1's 29", 2, hero.level);
        assertEquals(34 - 29, hero.exp);
        // The expected silver gain is written as 2 * 10 + 4, that is 24.
        assertEquals(gold + 2 * 10 + 4, battle().gold);
        assertEquals("the dropped equipment", 4, battle().itemData.length());
        for (int i = 0; i < 20 && world().state == 3; i++) {
            press(FIRE);
        }
        assertEquals("the script's message after the battle", 2, world().state);
        untilMap();
        // Flag 11 is 0 once the battle event has run, so it does not start again.
        assertEquals(0, battle().eventFlags[11]);
    }

    @Test
    public void skillsCostMpItemsHealAndTheBuyMenuOpens() {
        battle().heroInParty[1] = 1;
        // Hero 1 joins and is locked in the party, so a second caster is present.
        battle().heroLocked[1] = 1;
        fight(15, 30);
        int[] mp = battle().slotMp;
        int before = mp[0];
        act(LEFT, FIRE);
        assertEquals(7, mode());
        act(FIRE);
        assertEquals("one foe", 1, mode());
        act(FIRE);
        assertEquals(6, mode());
        // The skill's cost is checked as exactly 5 MP from hero 0.
        assertEquals(before - 5, mp[0]);
        untilCommands();
        // With hero 1's MP at 0 the same skill is refused and a message is set instead of acting.
        mp[1] = 0;
        act(LEFT, FIRE, FIRE);
        assertEquals("\u5185\u529b\u4e0d\u8db3", get(world(), "currentText"));
        // Waits out the busy flag, at most 40 frames, before the next key.
        for (int i = 0; i < 40 && battle().busy; i++) {
            frames(1);
        }
        act(SOFT2);
        act(DOWN, FIRE);
        assertEquals(11, mode());
        act(FIRE);
        assertEquals("the hero to heal", 4, mode());
        int slot = (Integer) get(battle(), "focusSlot");
        battle().slotHp[slot] = 1;
        act(FIRE);
        assertEquals(12, mode());
        // The healing item raises 1 HP to 51, a gain of 50.
        assertEquals(51, battle().slotHp[slot]);
        untilMode(3);
        untilCommands();
        act(RIGHT, FIRE);
        assertEquals(13, mode());
        act(SOFT2);
        assertEquals(0, mode());
    }

    @Test
    public void skillsOnAllFoesHitEachAndHealingAllHealsEachHero() {
        battle().heroInParty[0] = 0;
        battle().heroInParty[1] = 1;
        short[] bandit = Hero.unitStats[8];
        short hp = bandit[0];
        // Bandits get 500 HP so both survive the skill and their loss can be measured; the old
        // value is put back at the end.
        bandit[0] = 500;
        fight(15, 30);
        int[] before = enemyHp().clone();
        act(LEFT, FIRE, FIRE, FIRE);
        assertEquals("all foes", 6, mode());
        untilMode(3);
        assertTrue(enemyHp()[0] < before[0] && enemyHp()[1] < before[1]);
        untilCommands();
        battle().slotHp[0] = 5;
        act(LEFT, FIRE, DOWN, FIRE);
        assertEquals("heal all picks the party", 4, mode());
        act(FIRE);
        assertTrue(battle().slotHp[0] > 5);
        bandit[0] = hp;
    }

    @Test
    public void healingAfterTheLastFoeToActDiedGoesOnToTheFoesTurn() {
        battle().heroInParty[1] = 1;
        fight(15, 30);
        act(FIRE, FIRE);
        untilCommands();
        act(FIRE, FIRE);
        untilCommands();
        // enemySlot names the foe that acted last; giving it 1 HP lets one attack kill it.
        int last = (Integer) get(battle(), "enemySlot");
        enemyHp()[last] = 1;
        act(FIRE);
        // DOWN moves the target, at most four times, until the active slot is that foe.
        for (int i = 0; i < 4 && (Integer) get(battle(), "activeSlot") != last; i++) {
            act(DOWN);
        }
        act(FIRE);
        untilCommands();
        assertTrue("the last foe to act fell", ((byte[]) get(battle(), "slotUnit"))[last] < 0);
        act(LEFT, FIRE, DOWN, FIRE, FIRE);
        untilMode(3);
    }

    @Test
    public void aVictoryWithNoDropKeepsTheSilverPageUntilAKey() {
        byte[] bracket = (byte[]) get(battle(), "itemBonus");
        byte[] kept = bracket.clone();
        // Filling itemBonus with 99 keeps the battle from dropping any equipment.
        java.util.Arrays.fill(bracket, (byte) 99);
        fight(15, 30);
        attackUntilWon();
        System.arraycopy(kept, 0, bracket, 0, kept.length);
        act(FIRE);
        frames(5);
        // resultIndex 1 is the silver page, still up after FIRE and five frames.
        assertEquals("the silver page", 1, get(battle(), "resultIndex"));
    }

    @Test
    public void damageIsAtLeastOneAndACriticalDoubles() throws Exception {
        short[] wolf = Hero.unitStats[9];
        short defense = wolf[6];
        // Defense 999 makes the wolf's damage fall to the floor of 1; critical chance 0 rules out
        // a double.
        wolf[6] = 999;
        short[] crit = ((short[][]) get(Assets.class, "heroStats"))[0];
        crit[10] = 0;
        fight(15, 30);
        int hp = enemyHp()[2];
        press(FIRE, FIRE);
        untilMode(3);
        assertEquals("at least 1", hp - 1, enemyHp()[2]);
        untilMode(0);
        frames(3);
        crit[10] = 100;
        press(FIRE, FIRE);
        untilMode(3);
        // With the critical chance at 100 the next hit is 2, so HP falls by 1 then 2.
        assertEquals("a critical doubles", hp - 1 - 2, enemyHp()[2]);
        wolf[6] = defense;
        // The critical chance is reset to 5 rather than to the value read at the start.
        crit[10] = 5;
    }

    @Test
    public void levelsStopAt15UnlessBoughtThenAt30() {
        Assets hero = world().heroes[0];
        hero.level = 15;
        hero.exp = 10000;
        fight(15, 30);
        attackUntilWon();
        assertEquals(15, hero.level);
        // At the level 15 cap the surplus exp is dropped rather than kept.
        assertEquals(0, hero.exp);
        for (int i = 0; i < 20 && ScoreScreen.mode == 0; i++) {
            press(FIRE);
        }
        assertEquals("the level cap offer", ScoreScreen.OFFER, ScoreScreen.mode);
        // The offer's private field shows purchase 12, the one that lifts the cap.
        assertEquals(12, get(midlet.screen.overlay, "offer"));
        press(SOFT2);
        assertEquals(2, world().state);
        untilMap();
        // Marks purchase 12 as bought in stored data; it is cleared again at the end.
        Display.writeInt(1, 118660, 12);
        hero.level = 29;
        hero.exp = 10000;
        // Re-arms the battle event that flag 11 turned off after the first fight.
        battle().eventFlags[11] = 1;
        fight(15, 30);
        attackUntilWon();
        assertEquals(30, hero.level);
        Display.writeInt(0, 118660, 12);
    }

    @Test
    public void aLossOffersReviveThenGameOverUnlessTheStoryGoesOn() {
        world().heroes[0].hp = 1;
        // The fight at (15, 10) is lost with 1 HP, but its script carries on to a dialog instead
        // of ending the game.
        stepOnto(15, 10, 0);
        for (int i = 0; i < 10 && world().state != 3; i++) {
            press(FIRE);
        }
        for (int i = 0; i < 2000 && world().state != 1; i++) {
            press(FIRE);
        }
        assertEquals("the story's loss goes on with its dialog", 1, world().state);
        assertTrue(((String) get(world(), "currentText")).indexOf("\u597d\u5389\u5bb3") > 0);
        untilMap();
        assertEquals(0, battle().eventFlags[14]);
        world().heroes[0].hp = 1;
        fight(15, 30);
        for (int i = 0; i < 2000 && ScoreScreen.mode == 0; i++) {
            press(FIRE);
        }
        // Losing at (15, 30) offers purchase 14, the revive.
        assertEquals(14, get(midlet.screen.overlay, "offer"));
        // FIRE tries the payment; the test expects it not to go through, so applyAltReward leads
        // to state 20, game over.
        press(FIRE);
        assertEquals("unpaid: game over", 20, world().state);
        press(SOFT2);
        frames(1);
        assertEquals(GameScreen.STATE_MENU, screenState());
    }
}
