/**
 * Two flags the screens share: serverCallMode is 0 until a score page has asked the score server
 * for its rows; soundMode is cleared when the story ends.
 */
public final class Config {

    /**
     * These are only statics; they last for the run and are not stored.
     */
    static int serverCallMode;
    static int soundMode;
}
