/*
 * Delegates to DeviceUtil.setLightsOn, which GameMidlet calls after building its canvas.
 */
package app.game;

public final class LightsHelper {
    public static final void lightsOn() {
        DeviceUtil.setLightsOn();
    }
}
