/*
 * Holds a ten-entry table of names and values plus saved settings, and reads and writes them in a
 * fixed order through the PersistentData hooks. readFields and writeFields must keep the same
 * field order, because the stream carries no names or tags. onLoadFailed resets every field to
 * defaults.
 */
package unnamed;

import app.game.PersistentData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SaveData extends PersistentData {
    public String[] names = new String[10];
    public int[] values = new int[10];
    public int levelsReached;
    public int language;
    public int score;
    public boolean soundEnabled;
    public boolean vibrationEnabled;

    public final void readFields(DataInputStream stream) throws IOException {
        for (int i = 0; i < 10; i++) {
            this.names[i] = stream.readUTF();
            this.values[i] = stream.readInt();
        }
        this.levelsReached = stream.readInt();
        this.language = stream.readInt();
        this.score = stream.readInt();
        this.soundEnabled = stream.readBoolean();
        this.vibrationEnabled = stream.readBoolean();
    }

    public final void onLoadFailed() {
        for (int i = 0; i < 10; i++) {
            this.names[i] = "DEBUZ";
            this.values[i] = 0;
        }
        this.language = 15;
        this.score = 0;
        this.soundEnabled = true;
        this.vibrationEnabled = false;
        this.levelsReached = 0;
    }

    public final void writeFields(DataOutputStream stream) throws IOException {
        // Each names entry must be non-null, since writeUTF throws on null. The array starts full
        // of nulls until readFields or onLoadFailed fills it.
        for (int i = 0; i < 10; i++) {
            stream.writeUTF(this.names[i]);
            stream.writeInt(this.values[i]);
        }
        stream.writeInt(this.levelsReached);
        stream.writeInt(this.language);
        stream.writeInt(this.score);
        stream.writeBoolean(this.soundEnabled);
        stream.writeBoolean(this.vibrationEnabled);

    }
}
