/*
 * Answers the sound prompt with SOFT2 and moves the volume slider, checking the slider value and
 * the volumes the title music and move sound get. a_ expects the shared game to still show the
 * prompt; b_ starts from its slider value of 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound prompt and the volume slider decide what plays. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest extends GameTest {

    @Test
    public void a_soundOffPlaysNothing() {
        frames(1);
        // Sound off sets the slider to 0; the title music still plays, at volume 0.
        press(SOFT2);
        frames(1);
        assertEquals(0, Display.sliderValue);
        assertTrue("the title music is asked for", GameScreen.homeMusic.playing);
        assertEquals("but sounds at volume 0", 0, GameScreen.homeMusic.volume);
        newGameOnMap();
        press(SOFT2);
        frames(3);
        press(RIGHT);
        assertEquals(0, GameScreen.moveSound.volume);
    }

    @Test
    public void b_volumeSliderSetsTheMusicVolumeInStepsOf16() {
        newGameOnMap();
        press(SOFT2);
        frames(3);
        // The system entry (state 12), then its second choice, the slider (state 14).
        press(RIGHT, RIGHT, FIRE);
        assertEquals(12, world().state);
        frames(3);
        press(DOWN, FIRE);
        assertEquals(14, world().state);
        press(RIGHT, RIGHT);
        assertEquals(32, Display.sliderValue);
        assertEquals(32, GameScreen.homeMusic.volume);
        // Each press moves 16: from 32, four RIGHTs would give 96 but stop at 80, and six LEFTs
        // from 80 stop at 0.
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(80, Display.sliderValue);
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, Display.sliderValue);
        assertEquals(0, GameScreen.homeMusic.volume);
        press(FIRE);
        assertEquals(12, world().state);
    }
}
