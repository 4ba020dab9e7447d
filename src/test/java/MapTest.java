/*
 * Drives the shared running game through GameTest's stepping helpers to check a new game's
 * starting party and map, held-key walking against walls, the camera and cell animation on the
 * field map, and what the '9' key does in town, on the field and once unlocked. Each test answers
 * the sound prompt first if it still shows, so any of them can run first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** New game, walking and flying, and the blocking and camera rules. */
public class MapTest extends GameTest {

    /**
     * startGame returns early once midlet is set, so this game is shared with the other test
     * classes and the prompt may already be answered.
     */
    @Before
    public void soundOn() {
        answerSoundPrompt();
    }

    @Test
    public void newGamePlaysTheIntroThenPutsTheHeroOnTheFirstMap() {
        toMenu();
        // After FIRE on the menu the world enters state 17, the state newGame loops over; here the
        // loop allows at most 400 frames.
        press(FIRE);
        frames(1);
        assertEquals(17, world().state);
        for (int i = 0; i < 400 && world().state == 17; i++) {
            frames(1);
        }
        assertEquals("the new-game script's dialog", 1, world().state);
        assertEquals(1, MapView.mapId);
        // Positions are pixels, 16 per cell: column 7 and row 17, as in the MAP command of the
        // new-game script that MakeResources writes.
        assertEquals(7 * 16, hero().getX());
        assertEquals(17 * 16, hero().getY());
        assertEquals(10, world().inventory.gold);
        assertEquals(1, world().heroes[0].equipId[0]);
        // copyOf to length 8 covers the first eight heroes; a shorter array would be padded with
        // null and fail on maxHp.
        for (Assets h : java.util.Arrays.copyOf(world().heroes, 8)) {
            assertEquals("heroes start at full HP", h.maxHp(), h.hp);
            assertEquals("and full MP", h.maxMp(), h.mp);
        }
        untilMap();
        assertEquals(0, world().state);
        // Gold is raised to 99, so seeing the starting 10 again after state 25 and four frames
        // shows the game was reset.
        world().inventory.gold = 99;
        world().setState(25);
        frames(4);
        assertEquals("the loading state resets the game once it is drawn", 10, world().inventory.gold);
    }

    @Test
    public void heldArrowsWalkAndBlockedCellsStopTheHero() {
        newGameOnMap();
        int y = hero().getY();
        hold(UP, 8);
        assertEquals("4 pixels a frame while held", y - 32, hero().getY());
        // From x 16 the hero moves one 4-pixel step to 12, and from y 16 two steps to 8, before
        // the walls refuse further moves.
        hero().setX(16);
        hero().setY(10 * 16);
        hold(LEFT, 6);
        assertEquals("the wall at column 0 stops him", 12, hero().getX());
        hero().setX(5 * 16);
        hero().setY(16);
        hold(UP, 6);
        assertEquals("the wall at row 0 stops him", 8, hero().getY());
    }

    @Test
    public void theCameraFollowsOnTheFieldAndItsWeatherShows() {
        newGameOnMap();
        // Cell (7, 0) is the town gate, whose event leads to the field map, written with weather 3
        // in r11.
        stepOnto(7, 0, 0);
        assertEquals(2, MapView.mapId);
        assertEquals("rain", 3, world().inventory.sceneMode);
        int cameraY = MapView.cameraRow * 16 - MapView.viewY;
        // field() never puts a generated tree in column 14, so the walk north is not stopped
        // early.
        hero().setX(14 * 16);
        hold(UP, 60);
        int screenY = hero().getY() + MapView.viewY - MapView.cameraRow * 16;
        assertTrue(cameraY > MapView.cameraRow * 16 - MapView.viewY);
        assertTrue(screenY >= 136 && screenY < 184);
        // animFrame is private and read by reflection; four frames must raise it by 2.
        int frame = (Integer) get(MapView.class, "animFrame");
        frames(4);
        assertEquals("cells animate every other frame", frame + 2, get(MapView.class, "animFrame"));
    }

    @Test
    public void flyingIsRefusedInTownOfferedOnTheFieldAndFliesWhenBought() {
        newGameOnMap();
        // '9' sends key code 57. The town is written with map kind 2, whose flying flag in r11 is
        // 0, so a message (state 2) answers; the field's kind 0 has flag 1 and opens an offer
        // instead.
        press('9');
        assertEquals(2, world().state);
        assertEquals("\u8fd9\u91cc\u4e0d\u80fd\u5fa1\u5251", get(world(), "currentText"));
        untilMap();
        stepOnto(7, 0, 0);
        press('9');
        assertEquals(ScoreScreen.OFFER, ScoreScreen.mode);
        press(SOFT2);
        assertEquals(0, ScoreScreen.mode);
        assertFalse(world().fastMove);
        // With 1 written at this stored place, '9' switches fastMove directly; 0 is written back
        // at the end for later tests.
        Display.writeInt(1, 118660, 8);
        press('9');
        assertTrue(world().fastMove);
        int y = hero().getY();
        hold(UP, 2);
        // Two held frames move 8 pixels at the normal 4 per frame, so 16 shows the doubled step.
        assertEquals("double step", y - 16, hero().getY());
        press('9');
        assertFalse(world().fastMove);
        Display.writeInt(0, 118660, 8);
    }
}
