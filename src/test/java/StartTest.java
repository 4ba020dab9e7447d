/*
 * Walks the first screens: the sound prompt, title and menu, then menu wrapping, help paging,
 * pausing through hideNotify and pauseApp, and a second GameScreen loaded in stages. a_ expects to
 * be the first to step the shared game, while the prompt still shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start and title, the main menu, help and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {

    @Test
    public void a_soundPromptThenTitleThenMenuOnAnyKey() {
        frames(1);
        assertEquals(GameScreen.STATE_SOUND_PROMPT, screenState());
        // SOFT1 turns sound on, with the slider at 80.
        press(SOFT1);
        assertEquals(80, Display.sliderValue);
        frames(1);
        assertEquals(GameScreen.STATE_TITLE, screenState());
        press(FIRE);
        frames(1);
        assertEquals("keys wait for the slide-ins", GameScreen.STATE_TITLE, screenState());
        // The first FIRE is ignored; after 40 more frames FIRE reaches the menu.
        frames(40);
        press(FIRE);
        frames(1);
        assertEquals(GameScreen.STATE_MENU, screenState());
    }

    @Test
    public void b_menuWrapsAndOpensTheChosenIcon() {
        toMenu();
        // LEFT from the first icon wraps to index 6, so there are seven icons; a key held two
        // frames counts once, wrapping back to 0, and three RIGHTs then reach help.
        press(LEFT);
        assertEquals(6, get(midlet.screen, "menuIndex"));
        hold(RIGHT, 2);
        assertEquals("a press held over two frames moves one icon", 0, get(midlet.screen, "menuIndex"));
        press(RIGHT, RIGHT, RIGHT, FIRE);
        frames(1);
        assertEquals(GameScreen.STATE_HELP, screenState());
    }

    @Test
    public void c_helpPagesWithoutWrapAndGoesBack() {
        toMenu();
        GameScreen.setPendingState(GameScreen.STATE_HELP);
        frames(1);
        assertEquals(2, get(midlet.screen, "pageCount"));
        // LEFT on page 0 stays at 0, and a second RIGHT past page 1 stays there, as the two pages
        // do not wrap.
        press(LEFT);
        assertEquals(0, get(midlet.screen, "pageIndex"));
        press(RIGHT, RIGHT);
        assertEquals(1, get(midlet.screen, "pageIndex"));
        press(SOFT2);
        frames(1);
        assertEquals(GameScreen.STATE_MENU, screenState());
    }

    @Test
    public void d_hidingOrPausingShowsThePauseScreenAndF1GoesOnWhereItWas() {
        newGameOnMap();
        int y = hero().getY();
        // hideNotify pauses the game, and a held UP must not move the hero; pauseApp while paused
        // keeps the pause, and SOFT1 resumes the map.
        midlet.canvas.hideNotify();
        frames(1);
        assertEquals(GameScreen.STATE_PAUSED, screenState());
        hold(UP, 4);
        assertEquals("nothing moves while paused", y, hero().getY());
        midlet.pauseApp();
        frames(1);
        press(SOFT1);
        frames(1);
        assertEquals(GameScreen.STATE_GAMEPLAY, screenState());
        assertEquals(0, world().state);
        midlet.pauseApp();
        frames(1);
        assertEquals(GameScreen.STATE_PAUSED, screenState());
        // From the pause screen SOFT2 leaves to the main menu.
        press(SOFT2);
        frames(1);
        assertEquals(GameScreen.STATE_MENU, screenState());
    }

    @Test
    public void e_theStagedLoaderReadsTheTablesThatLoadAssetsReads() {
        // A second GameScreen on the same canvas takes the pending loading state and loads over
        // seven paintFrame calls; its tables must match the live world's.
        GameScreen staged = new GameScreen(midlet.canvas);
        GameScreen.setPendingState(GameScreen.STATE_LOADING);
        staged.switchState();
        for (int i = 0; i < 7; i++) {
            staged.paintFrame(Display.graphics);
        }
        GameWorld w = (GameWorld) get(staged, "world");
        assertEquals(world().phraseTable.get(8), w.phraseTable.get(8));
        assertEquals(world().heroNames.get(1), w.heroNames.get(1));
        // The pending state is static, so toMenu sets it again for the live screen.
        toMenu();
    }
}
