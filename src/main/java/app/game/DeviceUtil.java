/*
 * Builds the game's GameScreen canvas and sets device light 0 to level 100, ignoring any failure.
 */
package app.game;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;

public final class DeviceUtil {
    public static final Canvas createScreen() {
        return new GameScreen();
    }

    public static final void setLightsOn() {
        try {
            DeviceControl.setLights(0, 100);
        } catch (Exception e) {
        }
    }
}
