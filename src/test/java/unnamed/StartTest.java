package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import app.game.ResourceLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends GameHarness {
    @Test
    public void startLoadsEveryResourcePlaysTheSongShowsTheTitleAndResumes() throws Exception {
        start();
        // One step for the save data and the fonts, one per image of /d0 and /d2, one after each.
        assertEquals(119, num("loadedImages"));
        for (String images : new String[] {"digitImages", "tileImages", "playerImages", "hitIcons"}) {
            for (Object image : (Object[]) get(images)) {
                assertNotNull(images, image);
            }
        }
        assertNotNull(get("alertImage"));
        assertEquals(5, ((Object[]) get("titles")).length);
        // javax.microedition.media.Player.STARTED
        waitFor("the song", () -> (Integer) invoke(get("sound.midi.player"), "getState") == 400, 5000);
        // The title picture fills the screen under the blinking line.
        assertEquals(pixel(get("titleImage"), 0, 0), pixel(0, 0));
        // 5 does not leave the title, and does not lock it either.
        tap(53);
        sleep(300);
        assertEquals("gameLoop", where());
        // The phone pauses the game and starts it again: one game loop goes on.
        MIDletAccess access = MIDletBridge.getMIDletAccess(game);
        // Pause and start as the phone does; a startApp that started a second loop would make the
        // count 2.
        access.pauseApp();
        access.startApp();
        sleep(500);
        int loops = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            loops += Arrays.toString(t.getStackTrace()).contains("SaraAdventure.gameLoop") ? 1 : 0;
        }
        assertEquals(1, loops);
        toMenu();
    }

    @Test
    public void entriesAreFoundWhenTheStreamSkipsShort() throws IOException {
        // Two entries of 2 and 3 bytes; the stream skips one byte at a time.
        byte[] archive = {0, 2, 0, 3, 1, 2, 7, 8, 9};
        // Skip never moves more than one byte, so a reader that skips only once falls short.
        DataInputStream in = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(archive)) {
            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1));
            }
        });
        assertArrayEquals(new int[] {2, 3}, ResourceLoader.readLengths(in, 2, 1));
        // Entry 1 is reached by skipping entry 0's 2 bytes one at a time; its first byte is 7.
        assertEquals(7, in.read());
    }
}
