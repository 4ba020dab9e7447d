/**
 * Stand-in for the score server. There is no network: the scores uploaded in this run are kept in
 * memory, and the ranking is made from them.
 */
public final class ScoreServer {

    private static int[] scores = new int[16];
    private static int count;

    /** Uploads a score and answers its place in the ranking, 1 for the best. */
    static int upload(int points) {
        if (count == scores.length) {
            int[] more = new int[count * 2];
            System.arraycopy(scores, 0, more, 0, count);
            scores = more;
        }
        scores[count++] = points;
        int place = 1;
        for (int i = 0; i < count; i++) {
            if (scores[i] > points) {
                place++;
            }
        }
        return place;
    }

    /** The uploaded scores, best first, or in the order they came when byTime is set. */
    static int[] ranking(boolean byTime) {
        int[] rows = new int[count];
        System.arraycopy(scores, 0, rows, 0, count);
        for (int i = 1; i < count && !byTime; i++) {
            for (int j = i; j > 0 && rows[j] > rows[j - 1]; j--) {
                int t = rows[j];
                rows[j] = rows[j - 1];
                rows[j - 1] = t;
            }
        }
        return rows;
    }
}
