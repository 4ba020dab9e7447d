import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The overlay: purchase offers, the download page and the score pages. While mode is positive it
 * takes over the whole frame. Modes: 30465 the score list, 30469 the level scores at the end,
 * 30466 upload, 30467 the ranking, 30468 the uploads of this player, 17413 the ranking page of the
 * main menu, OFFER and DOWNLOAD; 0 is closed.
 */
public final class ScoreScreen {

    static final int OFFER = 1;
    static final int DOWNLOAD = 2;
    static int mode;

    private final GameScreen game;
    /** The notice lines, one after another; encodedNotice holds their count, then each length. */
    String noticeText;
    int[] encodedNotice;
    int scroll;
    /** Where the upload page goes back to: the score list when set, the level scores when not. */
    boolean fromScoreList;
    /** The best score; uploadPoints is the score being uploaded. */
    int points;
    int uploadPoints;
    /** How many of the ranking's top rows are highlighted. */
    int highlightedRows;
    private int offer;
    private int place;
    private int[] rows;
    private String url;
    private String[] titleLines;
    private String label;
    private boolean exitAfter;

    public ScoreScreen(GameScreen game) {
        this.game = game;
    }

    static void setMode(int m) {
        mode = m;
    }

    void loadData(ImageBank r) throws IOException {
        TextPages notice = new TextPages(r.openStream());
        // Three lines of lengths 4, 7 and 2 give {3, 4, 7, 2}. With noticeText these offsets
        // rebuild each line.
        encodedNotice = new int[notice.count + 1];
        encodedNotice[0] = notice.count;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < notice.count; i++) {
            text.append(notice.get(i));
            encodedNotice[i + 1] = notice.get(i).length();
        }
        noticeText = text.toString();
    }

    /** Offers purchase n; the answer goes to GameScreen.applyReward or applyAltReward. */
    void enter(int n, boolean unused1, boolean unused2) {
        offer = n;
        setMode(OFFER);
    }

    /** Shows the download page: the title's lines split at '|', label on the left soft key. */
    void open(String url, String title, String label, boolean exit) {
        this.url = url;
        this.label = label;
        exitAfter = exit;
        titleLines = split(title);
        setMode(DOWNLOAD);
    }

    private static String[] split(String s) {
        int n = 1;
        // There is one part more than there are '|' marks, so "a||b" gives three parts with an
        // empty middle one.
        for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1)) {
            n++;
        }
        String[] parts = new String[n];
        for (int i = 0, start = 0; i < n; i++) {
            // The last part runs to the end of s. A trailing '|' leaves it empty.
            int end = i == n - 1 ? s.length() : s.indexOf('|', start);
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    void render(Graphics g) {
        int key = Display.key;
        points = Display.readInt(120548, 0);
        switch (mode) {
            case 30465:
                game.drawScoreList(g);
                return;
            case 30469:
                game.drawLevelScores(g);
                return;
            case 30466:
                // serverCallMode records the page that already called the server, so the upload
                // runs once per visit and not every frame.
                if (Config.serverCallMode != mode) {
                    Config.serverCallMode = mode;
                    place = ScoreServer.upload(uploadPoints);
                }
                drawHeader(g, "\u4e0a\u4f20\u79ef\u5206", false);
                g.setColor(5113350);
                g.drawString("\u4e0a\u4f20\u79ef\u5206 " + uploadPoints, 120, 120, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\u6392\u540d\u7b2c " + place + " \u540d", 120, 150, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawRightSoftKey("\u8fd4\u56de", 15658993);
                // Clearing serverCallMode on the way out lets the next visit upload again.
                if (key == -7 || key == -5 || key == -6) {
                    Config.serverCallMode = 0;
                    setMode(fromScoreList ? 30465 : 30469);
                }
                return;
            case 30467:
            case 30468:
            case 17413:
                drawRanking(g, key);
                return;
            case OFFER:
                drawHeader(g, "\u8d2d\u4e70", false);
                g.setColor(5113350);
                // Offer n's text is info entry 35 + n, with lines split at '|'.
                String[] lines = split(game.infoText.get(35 + offer));
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], 120, 80 + i * 20, Graphics.TOP | Graphics.HCENTER);
                }
                GameScreen.drawLeftSoftKey("\u786e\u5b9a", 15658993);
                GameScreen.drawRightSoftKey("\u8fd4\u56de", 15658993);
                // Only a paid offer closes the overlay here. The other answers leave mode to
                // GameScreen.
                if (key == -6 || key == -5 || key == 53) {
                    if (BillingService.pay(offer)) {
                        setMode(0);
                        game.applyReward(offer);
                    } else {
                        game.applyAltReward(offer);
                    }
                } else if (key == -7) {
                    game.applyAltReward(offer);
                }
                return;
            case DOWNLOAD:
                drawHeader(g, "", false);
                g.setColor(5113350);
                for (int i = 0; i < titleLines.length; i++) {
                    g.drawString(titleLines[i], 120, 40 + i * 22, Graphics.TOP | Graphics.HCENTER);
                }
                GameScreen.drawLeftSoftKey(label, 15658993);
                GameScreen.drawRightSoftKey("\u8fd4\u56de", 15658993);
                if (key == -6 || key == -5) {
                    // The byte is stored and flushed before platformRequest, which may require the
                    // MIDlet to exit.
                    Display.writeByte((byte) 1, 120609);
                    Display.flush();
                    try {
                        Display.midlet.platformRequest(url);
                    } catch (Exception e) {
                    }
                } else if (key == -7) {
                    setMode(0);
                    if (exitAfter) {
                        Display.exit();
                    }
                }
                return;
        }
    }

    /** The ranking pages: rows from the score server, Up and Down scroll, F2 goes back. */
    private void drawRanking(Graphics g, int key) {
        // As with upload, the rows are fetched once per visit, and scrolling starts again from the
        // top.
        if (Config.serverCallMode != mode) {
            Config.serverCallMode = mode;
            rows = ScoreServer.ranking(mode == 30468);
            scroll = 0;
        }
        drawHeader(g, mode == 30468 ? "\u6211\u7684\u8bb0\u5f55" : "\u79ef\u5206\u6392\u884c", false);
        g.setClip(0, 23, 240, 270);
        for (int i = 0; i < rows.length; i++) {
            g.setColor(i < highlightedRows && mode != 30468 ? 16755200 : 5113350);
            // Rows are 18 pixels apart from y 23, moved up by scroll. The clip from 23 to 293
            // holds exactly 15 rows.
            g.drawString((i + 1) + ".", 30, 23 + (i - scroll) * 18, Graphics.TOP | Graphics.LEFT);
            g.drawString(rows[i] + "", 210, 23 + (i - scroll) * 18, Graphics.TOP | Graphics.RIGHT);
        }
        if (rows.length == 0) {
            g.setColor(5113350);
            g.drawString("\u8fd8\u6ca1\u6709\u79ef\u5206", 120, 120, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, 240, 320);
        int room = drawScrollbar(g, scroll, rows.length);
        GameScreen.drawRightSoftKey("\u8fd4\u56de", 15658993);
        // room is -1 when all rows fit, so Down moves only while rows remain below the view.
        if ((key == -2 || key == 56) && room > 0) {
            scroll++;
        } else if ((key == -1 || key == 50) && scroll > 0) {
            scroll--;
        } else if (key == -7) {
            Config.serverCallMode = 0;
            scroll = 0;
            // The main menu's ranking closes the overlay. The other pages return to the score
            // list.
            setMode(mode == 17413 ? 0 : 30465);
        }
    }

    /** Clears the page, with the title on top, and with arrows when Left and Right turn pages. */
    static void drawHeader(Graphics g, String title, boolean arrows) {
        Display.fillScreen(16764057);
        g.setColor(9062144);
        g.fillRect(0, 0, 240, 22);
        // The list's clip, y 23 to 293, lies between these two bars.
        g.fillRect(0, 297, 240, 23);
        g.setColor(16777215);
        g.drawString(title, 120, 3, Graphics.TOP | Graphics.HCENTER);
        if (arrows) {
            g.drawString("<", 4, 3, Graphics.TOP | Graphics.LEFT);
            g.drawString(">", 236, 3, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws a scrollbar for a list of count rows, 15 in view from row scroll. Answers how many
     * rows are left below the view, or -1 when the list fits.
     */
    static int drawScrollbar(Graphics g, int scroll, int count) {
        if (count <= 15) {
            return -1;
        }
        g.setColor(9062144);
        // With 30 rows at scroll 5 the thumb starts at 23 + 270 * 5 / 30 = 68 and is 270 * 15 / 30
        // = 135 high.
        g.fillRect(234, 23 + 270 * scroll / count, 4, 270 * 15 / count);
        // At the end of 30 rows, scroll is 15 and this returns 0.
        return count - 15 - scroll;
    }
}
