/*
 * A full-screen canvas that forwards key presses, releases and repeats to the midlet's dispatchKey
 * as types 0, 1 and 2, and sends painting to paintFrame.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas {
    protected final void keyPressed(int code) {
        GameMidlet.getInstance().dispatchKey(code, 0);
    }

    protected final void keyReleased(int code) {
        GameMidlet.getInstance().dispatchKey(code, 1);
    }

    protected final void keyRepeated(int code) {
        GameMidlet.getInstance().dispatchKey(code, 2);
    }

    protected final void paint(Graphics g) {
        GameMidlet.getInstance().paintFrame(g);
    }
}
