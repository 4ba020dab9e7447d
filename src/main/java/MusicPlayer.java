import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MMAPI player for the MIDI file /a&lt;id&gt;.mid. Music (ids 0, 1 and 7) loops; the others
 * play once. A phone with no sound device keeps the player's state but plays nothing.
 */
public final class MusicPlayer {

    private final int id;
    private Player player;
    /** True while the game wants this player to sound. */
    boolean playing;
    /** The slider value last applied, 0..80; 0 is silent. */
    int volume;

    public MusicPlayer(int id) {
        this.id = id;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/a" + id + ".mid"), "audio/midi");
            player.realize();
        } catch (Throwable e) {
            player = null;
        }
    }

    boolean isMusic() {
        return id == 0 || id == 1 || id == 7;
    }

    /** Starts from the beginning at the given slider value; nothing sounds at 0. */
    void play(int slider) {
        playing = true;
        // -1 never equals a slider value, so setVolume below always applies the level and restarts
        // the player.
        volume = -1;
        try {
            if (player != null) {
                player.stop();
                player.setMediaTime(0);
                // A loop count of -1 repeats without end.
                player.setLoopCount(isMusic() ? -1 : 1);
            }
        } catch (Throwable e) {
        }
        setVolume(slider);
    }

    void stop() {
        playing = false;
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }

    /** Applies a new slider value; music that was silent starts again when the value rises. */
    void setVolume(int slider) {
        if (slider == volume) {
            return;
        }
        volume = slider;
        try {
            if (player == null) {
                return;
            }
            if (slider == 0) {
                player.stop();
                return;
            }
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                // Slider 0..80 maps onto the 0..100 level: 40 gives 50.
                vc.setLevel(slider * 100 / 80);
            }
            // A sound that was stopped stays stopped when only its volume changes.
            if (playing) {
                player.start();
            }
        } catch (Throwable e) {
        }
    }
}
