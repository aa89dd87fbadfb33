/*
 * Stores one subclass's fields as a single RMS record. load reads record 1 of the named store
 * through readFields, and save rebuilds the store from writeFields. load must run before save,
 * because it is the only place storeName is set.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public abstract class PersistentData {
    protected String storeName;

    public final void load(String storeName) {
        this.storeName = storeName;
        try {
            // With false, a missing store throws instead of being created. That case lands in
            // onLoadFailed, as do a missing record and any read error.
            RecordStore rs = RecordStore.openRecordStore(this.storeName, false);
            try {
                readFields(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            onLoadFailed();
        }
    }

    public abstract void readFields(DataInputStream dis) throws IOException;

    public abstract void onLoadFailed();

    public final void save() {
        try {
            // Deleting the whole store makes the first addRecord in the new store get ID 1, the
            // record load reads back.
            RecordStore.deleteRecordStore(this.storeName);
        } catch (Exception e) {
        }
        try {
            // Any failure while writing is ignored, so a save can be lost without notice.
            RecordStore rs = RecordStore.openRecordStore(this.storeName, true);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                writeFields(new DataOutputStream(baos));
                byte[] buffer = baos.toByteArray();
                rs.addRecord(buffer, 0, buffer.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e2) {
        }
    }

    public abstract void writeFields(DataOutputStream dos) throws IOException;
}
