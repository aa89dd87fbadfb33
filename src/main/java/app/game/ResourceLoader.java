/*
 * Reads packed resources laid out as an unsigned 16-bit entry count, then that many unsigned
 * 16-bit byte lengths, then the entries back to back. Each loader opens the stream and calls
 * readLengths to take the length table and skip to the first wanted entry. It then reads entries
 * in order. Any exception gives null, and closing in finally ignores its own errors.
 */
package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * Example: with lengths 10, 20, 30 and index 2, the call skips 30 bytes and then reads 30. An
     * index past the table throws inside and returns null.
     */
    public static final byte[] loadBytes(String resource, int index) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(resource.getClass().getResourceAsStream(resource));
            int num = dis.readUnsignedShort();
            int[] lengths = readLengths(dis, num, index);
            byte[] data = new byte[lengths[index]];
            dis.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    public static final Image[] loadImages(String resource, int start, int count) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(resource.getClass().getResourceAsStream(resource));
            int total = dis.readUnsignedShort();
            int[] lengths = readLengths(dis, total, start);
            // A count of 0 or less means all entries, and the min keeps the result to those from
            // start on. For total 5, start 2 and count 0, it returns entries 2, 3 and 4.
            if (count <= 0) {
                count = total;
            }
            Image[] images = new Image[Math.min(total - start, count)];

            int t = start;
            for (int i = 0; i < images.length; i++) {
                byte[] data = new byte[lengths[t++]];
                dis.readFully(data);
                images[i] = Image.createImage(data, 0, data.length);
            }
            return images;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Like loadImages, but it bumps the midlet's loaded counter and calls showLoadingProgress after
     * each image so a loading screen can redraw.
     */
    public static final Image[] loadImagesWithProgress(String path, int startIndex, int count) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(path.getClass().getResourceAsStream(path));

            int numImages = stream.readUnsignedShort();

            int[] lengths = readLengths(stream, numImages, startIndex);

            if (count <= 0) {
                count = numImages;
            }
            // This is the same clamp as the min in loadImages, done in two steps. A start past
            // numImages makes readLengths throw first, so the result is null.
            if (count > numImages - startIndex) {
                count = numImages - startIndex;
            }

            Image[] images = new Image[count];

            int idx = startIndex;
            for (int i = 0; i < images.length; i++) {
                byte[] buffer = new byte[lengths[idx++]];
                stream.readFully(buffer);
                images[i] = Image.createImage(buffer, 0, buffer.length);
                // Nothing here resets loadedImages, so it keeps counting across calls.
                GameMidlet.getInstance().loadedImages++;
                GameMidlet.getInstance().showLoadingProgress();
            }

            return images;
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the full table, indexed by absolute entry number, and leaves the stream at the start
     * of entry start. start must not exceed total, or the skip loop throws.
     */
    public static final int[] readLengths(DataInputStream dis, int total, int start) throws IOException {
        int[] lens = new int[total];
        for (int i = 0; i < lens.length; i++) {
            lens[i] = dis.readUnsignedShort();
        }
        for (int i = 0; i < start; i++) {
            dis.readFully(new byte[lens[i]]);
        }
        return lens;
    }
}
