/*
 * Reads strings one at a time from a resource laid out as an unsigned 16-bit count, a table of
 * unsigned 16-bit byte lengths, then string data as two-byte chars. open must come first and sets
 * position to 0. readString and skipStrings each move past one entry per string, so access is
 * strictly in order until release closes the stream.
 */
package app.game;

import java.io.DataInputStream;

public final class StringTable {
    DataInputStream stream;
    int count;
    int[] lengths;
    int position;

    public final void release() {
        this.lengths = null;
        try {
            this.stream.close();
        } catch (Exception e) {
        }
    }

    public final void open(String resource) {
        try {
            this.stream = new DataInputStream(getClass().getResourceAsStream(resource));
            this.position = 0;
            this.count = this.stream.readUnsignedShort();
            this.lengths = new int[this.count];
            for (int i = 0; i < this.count; i++) {
                this.lengths[i] = this.stream.readUnsignedShort();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final String readString() {
        try {
            // Reading past the last entry lets an ArrayIndexOutOfBoundsException escape through
            // sneakyThrow.
            int length = this.lengths[this.position++];
            StringBuffer result = new StringBuffer();
            // Each char takes two bytes. An odd length such as 5 gives 2 chars, and the leftover
            // byte is skipped below.
            for (; length >= 2; length -= 2) {
                result.append(this.stream.readChar());
            }
            this.stream.skipBytes(length);
            return result.toString();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void skipStrings(int n) {
        try {
            for (int i = n; i > 0; i--) {
                this.stream.skipBytes(this.lengths[this.position++]);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
