package unnamed;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of play, tick by tick: the game's own loop waits on the main menu while a test lays
 * out a room and runs the game's updateSprites itself.
 */
public class RulesTest extends GameHarness {
    /**
     * Indices into keyStates for up, right, down and left, in the order of the step constants
     * below.
     */
    private static final int[] KEYS = {12, 15, 13, 14};
    private static final int UP_STEP = 0, RIGHT_STEP = 1, DOWN_STEP = 2, LEFT_STEP = 3;

    @Before
    public void room() {
        start();
        toMenu();
        // Level 1 emptied: walls round, floor from (1,1) to (9,10), Sara at (1,1), no sprites.
        call("loadLevel", 0);
        set("spriteCount", 0);
        set("playerX", 16);
        set("playerY", 16);
        set("mode", 0);
        set("dialogIndex", -1);
        set("pushedSprite", -1);
        set("timeLeft", 1000);
    }

    private byte[][] tiles() {
        return (byte[][]) get("tiles");
    }

    private int sprite(int kind, int x, int y, int arg0, int arg1) {
        int index = num("spriteCount");
        // Tile coordinates times 16 give pixels; the last two values are 0 for every sprite here.
        call("addSprite", kind, x * 16, y * 16, (short) arg0, (short) arg1, (short) 0, (short) 0);
        // The new sprite's index is the count before it was added.
        return index;
    }

    private int spriteX(int index) {
        return ((short[]) get("spriteX"))[index] / 16;
    }

    /** Holds a direction for one tick, lets go, and ticks on until Sara stands on a tile. */
    private void move(int direction) {
        boolean[] keys = (boolean[]) get("keyStates");
        // Held for exactly one tick: enough to start a step, not to chain a second.
        keys[KEYS[direction]] = true;
        call("updateSprites");
        keys[KEYS[direction]] = false;
        // Up to 100 ticks to finish a walk, push or slide; the assert fails if she is still moving
        // after that.
        for (int i = 0; i < 100 && !(num("mode") == 0 && num("playerX") % 16 == 0 && num("playerY") % 16 == 0); i++) {
            call("updateSprites");
        }
        assertEquals("Sara stands still", 0, num("mode"));
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            call("updateSprites");
        }
    }

    private void at(int x, int y) {
        assertEquals("Sara's column", x, num("playerX") / 16);
        assertEquals("Sara's row", y, num("playerY") / 16);
    }

    @Test
    public void wallsBlockAndBlocksArePushedOnlyWhereTheyFit() {
        move(LEFT_STEP);
        at(1, 1);
        move(RIGHT_STEP);
        at(2, 1);
        // A block on floor moves a tile ahead of Sara.
        int block = sprite(7, 3, 1, 0, 0);
        move(RIGHT_STEP);
        at(3, 1);
        assertEquals(4, spriteX(block));
        // Against a wall it stays, and so does Sara.
        tiles()[1][5] = 10;
        move(RIGHT_STEP);
        at(3, 1);
        assertEquals(4, spriteX(block));
        // Blocks of kinds 7 and 8 don't go onto a hole.
        tiles()[1][5] = 9;
        move(RIGHT_STEP);
        at(3, 1);
        set("playerX", 16);
        set("playerY", 48);
        int other = sprite(8, 2, 3, 0, 0);
        tiles()[3][3] = 9;
        move(RIGHT_STEP);
        at(1, 3);
        assertEquals(2, spriteX(other));
        // A kind 13 block fills it: the hole turns to floor, the block is gone, Sara walks on.
        set("playerY", 80);
        sprite(13, 2, 5, 0, 0);
        tiles()[5][3] = 9;
        move(RIGHT_STEP);
        at(2, 5);
        // Three ticks for the block to fill the hole.
        tick(3);
        assertEquals(8, tiles()[5][3]);
        // The blocks of kinds 7 and 8 remain; the kind 13 block is gone.
        assertEquals(2, num("spriteCount"));
        move(RIGHT_STEP);
        at(3, 5);
    }

    @Test
    public void iceSlidesAndCrumblingFloorClosesBehind() {
        // Ice on columns 2 to 6 of row 1.
        for (int x = 2; x <= 6; x++) {
            tiles()[1][x] = 0;
        }
        // Sara slides over the ice and walks off it onto the floor, where she stops.
        move(RIGHT_STEP);
        // From column 1 she slides over columns 2 to 6 and stops on the floor at 7.
        at(7, 1);
        // With a wall at its end she stops on the last ice tile.
        set("playerX", 16);
        tiles()[1][7] = 10;
        move(RIGHT_STEP);
        at(6, 1);
        // A crumbling tile can be walked once.
        tiles()[2][6] = 1;
        move(DOWN_STEP);
        at(6, 2);
        // It stays 1 while she stands on it and turns 12 only once she leaves.
        assertEquals(1, tiles()[2][6]);
        move(DOWN_STEP);
        assertEquals(12, tiles()[2][6]);
        move(UP_STEP);
        // Tile 12 stops her going back, so she stays on (6,3).
        at(6, 3);
    }

    @Test
    public void platesOpenDoorsTeleportersCarryAndTheExitWaitsForTreasures() {
        // A plate first in the table has no door before it, and Sara on it changes nothing.
        sprite(16, 1, 1, 5, 0);
        tick(1);
        set("spriteCount", 0);
        // The door first, and the plate after it in the table: closed until a block is pushed on
        // the plate.
        int door = sprite(6, 3, 1, 0, 0);
        sprite(16, 1, 3, 5, 0);
        // The block stands between Sara's column and the plate at (1,3), so a step down from (1,1)
        // pushes it on.
        sprite(7, 1, 2, 0, 0);
        tick(1);
        move(RIGHT_STEP);
        move(RIGHT_STEP);
        // The second step right is blocked by the closed door at (3,1).
        at(2, 1);
        set("playerX", 16);
        move(DOWN_STEP);
        at(1, 2);
        tick(1);
        assertEquals(1, ((byte[]) get("frameIndex"))[door]);
        set("playerX", 32);
        set("playerY", 16);
        move(RIGHT_STEP);
        at(3, 1);
        // A teleporter carries Sara to the tile its values name.
        sprite(14, 4, 1, 8, 9);
        move(RIGHT_STEP);
        tick(1);
        assertEquals(5, num("mode"));
        move(UP_STEP);
        at(8, 9);
        // The exit is refused while a treasure remains: its trigger shows messages[0].
        sprite(11, 7, 8, 0, 0);
        set("exitX", 8 * 16);
        set("exitY", 10 * 16);
        sprite(15, 8, 10, -2, 0);
        move(DOWN_STEP);
        tick(1);
        assertFalse((Boolean) get("exitOpen"));
        assertEquals(-2, num("dialogIndex"));
        set("dialogIndex", -1);
        set("playerX", 7 * 16);
        set("playerY", 8 * 16);
        tick(2);
        assertEquals(-3, num("dialogIndex"));
        tick(1);
        // The exit opens the tick after the treasure is taken.
        assertTrue((Boolean) get("exitOpen"));
    }
}
