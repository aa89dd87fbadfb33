/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that puts
 * itself in full-screen mode, so the game draws on the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, addCommand is not blocked here.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
