/*
 * Creates a MIDI Player from a resource, then realizes and prefetches it, sets it to loop forever
 * (-1) and sets volume 100. Any failure is swallowed and leaves the player null or partly set up.
 * start and stop also ignore exceptions, including a null player.
 */
package app.game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private Player player;

    public MidiPlayer(String resName) {
        try {
            player = Manager.createPlayer(resName.getClass().getResourceAsStream(resName), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(100);
        } catch (Exception e) {
        }
    }

    public final void start() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            player.stop();
        } catch (Exception e) {
        }
    }
}
