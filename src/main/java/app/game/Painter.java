/*
 * A thin wrapper around one lcdui Graphics, forwarding drawing, clip, color, font and translate
 * calls straight to it. Any state change therefore stays on that Graphics for later calls.
 * GameMidlet builds one Painter over its off-screen buffer, and a fresh one over the screen
 * Graphics on each paint.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    private Graphics graphics;

    public Painter(Graphics graphics) {
        this.graphics = graphics;
        applyColor(0xFFFFFF);
    }

    /**
     * The anchor takes Graphics anchor constants, such as the LEFT | TOP that paintFrame uses when
     * copying the buffer.
     */
    public final void drawImageAt(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public final void drawLineAt(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void drawText(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        applyColor(getColor());
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void fillRect(int x, int y, int width, int height) {
        applyColor(getColor());
        graphics.fillRect(x, y, width, height);
    }

    public final int getColor() {
        return graphics.getColor();
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void applyColor(int v) {
    }

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    /**
     * Translation adds to the origin already set, so callers undo it by translating back by the
     * opposite offsets.
     */
    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }
}
