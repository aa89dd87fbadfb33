package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends GameHarness {
    @Test
    public void startLoadsEveryResourcePlaysTheSongAndShowsTheTitle() {
        start();
        // One step for the save data and the fonts, one per image of /d0 and /d2, one after each.
        assertEquals(119, num("loadedImages"));
        for (String images : new String[] {"digitImages", "tileImages", "playerImages", "hudIcons"}) {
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
        toMenu();
    }
}
