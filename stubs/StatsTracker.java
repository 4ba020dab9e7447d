/**
 * Stand-in for the analytics service the game reports its start to. It sends nothing anywhere: it
 * keeps the last id it was given and counts the starts, for this run only.
 */
public final class StatsTracker {

    static int starts;
    static String appId;

    public void track(String id) {
        appId = id;
        starts++;
    }
}
