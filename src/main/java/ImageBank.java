import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A bank of numbered resources at the jar root. Image i is /&lt;prefix&gt;i.png, decoded on first
 * use; at most keep images stay decoded, the oldest being dropped first. The data banks open
 * /&lt;prefix&gt;i as a stream: openStream() takes the tables in order, open(i) and readBytes(i) one
 * by number.
 */
public final class ImageBank {

    private final char prefix;
    private final int count;
    private final int keep;
    private Image[] images;
    private int[] decoded;
    private int oldest;
    private int nextTable;
    private DataInputStream stream;
    /** The image fetched last. */
    public Image image;

    public ImageBank(char prefix, int count, int keep) {
        this.prefix = prefix;
        this.count = count;
        this.keep = keep;
    }

    public void load() {
        images = new Image[count];
        // A ring of the last keep image numbers, with -1 marking a free slot.
        decoded = new int[keep];
        for (int i = 0; i < keep; i++) {
            decoded[i] = -1;
        }
    }

    /** Drops every decoded image; they are decoded again when next used. */
    public void clear() {
        // The table counter is not reset, so openStream() carries on where it was.
        load();
    }

    public Image getImage(int i) {
        if (images[i] == null) {
            try {
                images[i] = Image.createImage("/" + prefix + i + ".png");
            } catch (IOException e) {
                throw new RuntimeException("missing image " + prefix + i);
            }
            // With keep 3, the fourth image decoded drops the first. With keep 0, no image is ever
            // dropped.
            if (keep > 0) {
                if (decoded[oldest] >= 0) {
                    // A dropped image is decoded again on its next use. The image field may still
                    // hold it.
                    images[decoded[oldest]] = null;
                }
                decoded[oldest] = i;
                oldest = (oldest + 1) % keep;
            }
        }
        image = images[i];
        return image;
    }

    public int width(int i) {
        return getImage(i).getWidth();
    }

    public int height(int i) {
        return getImage(i).getHeight();
    }

    /** Opens the next table of the bank, /&lt;prefix&gt;0 first. */
    public DataInputStream openStream() throws IOException {
        // Each call moves on to the next table, so the tables must be read in order.
        return open(nextTable++);
    }

    public DataInputStream open(int i) throws IOException {
        // The bank holds one stream at a time, and opening another closes the last.
        close();
        InputStream in = getClass().getResourceAsStream("/" + prefix + i);
        if (in == null) {
            throw new IOException("missing resource " + prefix + i);
        }
        stream = new DataInputStream(in);
        return stream;
    }

    public void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        stream = null;
    }

    /** The bytes of definition i. */
    public byte[] readBytes(int i) throws IOException {
        byte[] data = readAll(open(i));
        close();
        return data;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // The loop stops at end of stream, when read answers -1.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
