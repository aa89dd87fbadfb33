/*
 * Drawing and text helpers for a fixed 176x208 screen: a background fill, text drawing, a loading
 * bar, splitting a string on a separator, and reading a run of strings from a StringTable file. No
 * method keeps state between calls.
 */
package unnamed;

import app.game.Painter;
import app.game.StringTable;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScreenHelper {
    public final void fillBackground(Painter painter, int color) {
        painter.setColor(color);
        painter.fillRect(0, 0, 176, 208);
    }

    public final void drawText(Painter painter, String text, int x, int y, int anchor) {
        painter.drawText(text, x, y, anchor);
    }

    /**
     * Line breaks are dropped and two separators in a row give an empty piece, but no trailing
     * empty piece is added. Example: "a,,b," with ',' gives "a", "", "b"; empty text gives zero
     * pieces.
     */
    public final String[] split(String text, char separator) {
        StringBuffer buffer = new StringBuffer();
        Vector result = new Vector(16);
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current == separator) {
                result.addElement(buffer.toString());
                buffer.setLength(0);
            } else if (current != '\n' && current != '\r') {
                buffer.append(current);
            }
        }
        if (buffer.length() != 0) {
            result.addElement(buffer.toString());
            buffer.setLength(0);
        }
        String[] pieces = new String[result.size()];
        result.copyInto(pieces);
        return pieces;
    }

    /**
     * Skips firstIndex strings, then reads count strings in order and releases the table; count
     * must not be negative.
     */
    public final String[] readStrings(String fileName, int firstIndex, int count) {
        String[] result = new String[count];

        StringTable stringTable = new StringTable();
        stringTable.open(fileName);
        stringTable.skipStrings(firstIndex);
        for (int i = 0; i < count; i++) {
            result[i] = stringTable.readString();
        }
        stringTable.release();
        return result;

    }

    public final void drawLoadingBar(Painter painter, int progress) {
        painter.setColor(0xFFFFFF);
        // Clears the bottom 25 rows, 183..207, so the text and bar are redrawn on a blank strip.
        painter.fillRect(0, 183, 176, 25);

        int maxWidth = 136;
        // Scales progress so that 118 fills the 136-pixel outline; for example, 59 gives 68.
        // Values above 118 draw past the outline.
        int barWidth = maxWidth * progress / 118;

        // текст

        painter.setColor(0);
        drawText(painter, "Loading...", 88, 196, Graphics.HCENTER | Graphics.BOTTOM);

        painter.setColor(0xA0E0);
        painter.fillRect(20, 198, barWidth, 4);

        painter.setColor(0);
        painter.drawRect(20, 198, maxWidth, 4);
    }

}
