/*
 * Loads "/song.mid" into a looping MidiPlayer and starts or stops it. Play and stop do nothing
 * until loadSong has set midi.
 */
package app.game;

public final class SongController {
    private MidiPlayer midi;

    public final void loadSong() {
        try {
            this.midi = new MidiPlayer("/song.mid");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final void playSong() {
        if (this.midi != null) {
            this.midi.start();
        }
    }

    public final void stopSong() {
        if (this.midi != null) {
            this.midi.stop();
        }
    }
}
