/*
 * Draws and measures text from a strip of glyphs in one image, where each of the 256 byte codes
 * maps to a horizontal slice of that strip. load reads a header and 256 widths, and places each
 * glyph's slice at the running sum of the widths before it. drawString and measure fold characters
 * into bytes, then drawBytes and measureBytes walk the bytes with the same code ranges, so the
 * measured advance matches the drawn one. selectImage picks which image in the array is drawn
 * from, using the codes table given to the constructor. load must run before any drawing or
 * measuring.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /**
     * Left edge, in pixels within the glyph image, of each byte code's slice; load fills it as a
     * running sum of widths.
     */
    private short[] offsets;

    private byte[] widths;

    private byte baseline;

    /**
     * Resource IDs searched by selectImage; the position of a match becomes the index into images.
     */
    private int[] codes;

    /**
     * Pixels by which a mark in 231..236 is raised when it sits next to another mark.
     */
    private byte accentOffset;

    private byte spaceWidth;

    /**
     * Index into images used by every draw; stays 0 until selectImage finds a match.
     */
    private int imageIndex;
    private Image[] images;

    private byte spacing;

    private byte height;

    /**
     * The tables cover all 256 byte codes but stay zero until load fills them.
     */
    public BitmapFont(int[] codes) {
        this.imageIndex = 0;
        this.height = 0;
        this.baseline = 0;
        this.spaceWidth = 0;
        this.spacing = 0;
        this.accentOffset = 0;
        this.offsets = new short[256];
        this.widths = new byte[256];
        this.codes = codes;

    }

    //DRAW
    public final void drawString(Graphics g, int x, int y, String text) {

        // Each char becomes one byte, so a character above 255 that is not shifted keeps only its
        // low 8 bits.
        byte[] bytes = new byte[text.length()];

        // Characters from 3585 upward are shifted down into the single-byte range
        for (int i = 0; i < bytes.length; i++) {
            int code = text.charAt(i);
            // Example: 3585 becomes 161 and 3642 becomes 218, landing in the glyph and mark ranges
            // that drawBytes handles.
            if (code >= 3585)
                code -= 3424;
            bytes[i] = (byte) code;
        }

        drawBytes(g, x, y, bytes);
    }

    public final void drawBytes(Graphics g, int x, int y, byte[] strs) {
        // The caller's clip is saved because each glyph narrows the clip to its own cell; it is
        // put back after the loop.
        int cliX = g.getClipX(), cliY = g.getClipY(), cliWidth = g.getClipWidth(), cliHeight = g
                .getClipHeight();

        for (int i = 0; i < strs.length; i++) {
            int indexOfStr = strs[i];
            // In Java byte type is [-128;127]
            // For more comfortable code, we make things more sensible
            if (indexOfStr < 0) {
                indexOfStr += 256;
            }
            if (indexOfStr == 32) {
                // Move the cursor.
                x += spaceWidth;
            } else if ((indexOfStr > 32 && indexOfStr < 209)
                    || (indexOfStr > 223
                    && indexOfStr < 231)
                    || indexOfStr == 210
                    || indexOfStr > 239) {
                // Display simple symbols
                intersectClip(g, cliX, cliY, cliWidth, cliHeight, x, y,
                        widths[indexOfStr], height);
                // The whole strip is drawn shifted left by the glyph's offset so its slice lands
                // at x, and the clip hides the rest. Example: offset 40, width 6, x 10: the image
                // is drawn at -30 and the clip 10..16 shows columns 40..45.
                g.drawImage(images[imageIndex], x - offsets[indexOfStr], y,
                        Graphics.LEFT | Graphics.TOP);
                // Move the cursor.
                x += widths[indexOfStr] + spacing;
            } else if ((indexOfStr > 215 && indexOfStr < 219)
                    || (indexOfStr == 209 || (indexOfStr > 211 && indexOfStr < 216))) {
                // Mark drawn over the previous glyph, the cursor stays
                intersectClip(g, cliX, cliY, cliWidth, cliHeight, x
                        - widths[indexOfStr] - spacing, y, widths[indexOfStr],
                        height);
                // The cell ends spacing pixels before the cursor, so the mark overlays the glyph
                // drawn just before it.
                g.drawImage(images[imageIndex], x - offsets[indexOfStr]
                        - widths[indexOfStr] - spacing, y,
                        Graphics.LEFT | Graphics.TOP);
            } else if (indexOfStr == 211) {
                // Composite: glyph 237 over the previous glyph, then glyph 210
                intersectClip(g, cliX, cliY, cliWidth, cliHeight, x
                        - widths[237] - spacing, y,
                        widths[237], height);
                g.drawImage(images[imageIndex], x - offsets[237]
                        - widths[237] - spacing, y,
                        Graphics.LEFT | Graphics.TOP);
                intersectClip(g, cliX, cliY, cliWidth, cliHeight, x, y,
                        widths[210], height);
                // 210 is then drawn at the cursor like a plain glyph, and the cursor advances by
                // its width, as measureBytes counts it.
                g.drawImage(images[imageIndex], x - offsets[210], y,
                        Graphics.LEFT | Graphics.TOP);
                // Move the cursor.
                x += widths[210] + spacing;
            } else if (indexOfStr > 230
                    && indexOfStr < 237) {
                // Mark whose height depends on the neighbouring characters
                int previousIndexOfStr = i > 0 ? strs[i - 1] : 0;
                if (previousIndexOfStr < 0) {
                    previousIndexOfStr += 256;
                }

                int nextIndexOfStr = i + 1 < strs.length ? strs[i + 1]
                        : 0;
                if (nextIndexOfStr < 0) {
                    nextIndexOfStr += 256;
                }

                // A mark is raised by accentOffset when the previous byte is 209 or 211..215, or
                // when the next byte is 211. Bytes 219..223 and 237..239 match no branch, so they
                // draw nothing and leave the cursor unchanged.
                if (previousIndexOfStr == 209
                        || (previousIndexOfStr > 210 && previousIndexOfStr < 216)
                        || nextIndexOfStr == 211) {
                    // Move up the accent
                    intersectClip(g, cliX, cliY, cliWidth, cliHeight, x
                            - widths[indexOfStr] - spacing, y - accentOffset,
                            widths[indexOfStr], height);
                    g.drawImage(images[imageIndex], x - offsets[indexOfStr]
                            - widths[indexOfStr] - spacing, y - accentOffset,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    intersectClip(g, cliX, cliY, cliWidth, cliHeight, x
                            - widths[indexOfStr] - spacing, y,
                            widths[indexOfStr], height);
                    g.drawImage(images[imageIndex], x - offsets[indexOfStr]
                            - widths[indexOfStr] - spacing, y,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        g.setClip(cliX, cliY, cliWidth, cliHeight);
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Returns the same advance drawBytes gives for these bytes. Marks add nothing, and every
     * glyph, including the last, adds spacing. Example: spaceWidth 3, spacing 1, 'A' width 5: "A
     * A" gives 6 + 3 + 6 = 15.
     */
    public final int measureBytes(byte[] strs) {
        int res = 0;
        for (int i = 0; i < strs.length; i++) {
            int indexOfStr = strs[i];

            if (indexOfStr < 0) {
                indexOfStr += 256;
            }
            if (indexOfStr == 32) {
                res += spaceWidth;
            } else if ((indexOfStr > 32 && indexOfStr < 209)
                    || (indexOfStr > 223
                    && indexOfStr < 231)
                    || indexOfStr == 210
                    || indexOfStr > 239) {
                res += widths[indexOfStr] + spacing;
            } else if (indexOfStr > 215
                    && indexOfStr < 219
                    || indexOfStr == 209
                    || indexOfStr > 211
                    && indexOfStr < 216) {
                // Marks take no width
            } else if (indexOfStr == 211) {
                res += widths[210] + spacing;
            }
        }
        return res;
    }
    /**
     * Loads a font.
     *
     * @param fontImages glyph images
     * @param fontData font data
     */
    public final void load(Image[] fontImages, byte[] fontData) {
        images = fontImages;

        // Header: height, baseline, space width, spacing, accent offset
        int curIndex = 0;
        // Header bytes are signed, so a stored value above 127 is read as negative.
        height = fontData[curIndex++];
        baseline = fontData[curIndex++];
        spaceWidth = fontData[curIndex++];
        spacing = fontData[curIndex++];
        accentOffset = fontData[curIndex++];

        // Read data for each character
        short offset = 0;
        byte width;

        // fontData needs at least 5 + 256 bytes, or indexing throws
        // ArrayIndexOutOfBoundsException. Example: widths 4, 6, 3 give offsets 0, 4, 10.
        for (int i = 0; i < 256; i++) {
            width = fontData[curIndex++];

            offsets[i] = offset;
            widths[i] = width;

            offset += width;
        }
    }

    /**
     * Sets the clip to the overlap of the saved clip and the cell, always starting from the saved
     * clip, not the current one. Example: clip 0,0,176,208 and cell 170,10,10,12 give a clip of
     * 170,10,6,12.
     */
    public final void intersectClip(Graphics g, int clipX, int clipY,
                                     int clipWidth, int clipHeight, int x, int y, int width, int height) {

        int maxX = clipX + clipWidth;
        int maxY = clipY + clipHeight;
        int x1 = x + width;
        int y1 = y + height;
        if (maxX > x1) {
            maxX = x1;
        }
        if (clipX < x) {
            clipX = x;
        }
        if (maxY > y1) {
            maxY = y1;
        }
        if (clipY < y) {
            clipY = y;
        }
        g.setClip(clipX, clipY, maxX - clipX, maxY - clipY);
    }

    /**
     * Linear search: with duplicate IDs the first match wins, and an unknown ID falls back to
     * image 0.
     */
    public final void selectImage(int resourceId) {
        boolean contains = false;
        // This local shadows the field and is only copied to it at the end.
        int imageIndex = 0;
        // Figure out what is the index of image for the particular resource ID
        for (int i = 0; i < this.codes.length; i++) {
            if (this.codes[i] == resourceId) {
                // Resource with such ID is present!
                contains = true;
                imageIndex = i;
                break;
            }
        }
        // Set the font using selected resource
        this.imageIndex = contains ? imageIndex : 0;
    }

    /**
     * Folds characters exactly as drawString does, so the measured width matches the drawn text.
     */
    public final int measure(String str) {
        byte[] bytes = new byte[str.length()];
        for (int i = 0; i < bytes.length; i++) {
            int code = str.charAt(i);
            if (code >= 3585)
                code -= 3424;
            bytes[i] = (byte) code;
        }

        return measureBytes(bytes);
    }
}
