/*
 * Runs a tile-based game on a 176x208 screen. gameLoop plays the intro, loads the font and two
 * image packs, then loops over a title menu that starts play, picks a level, or opens the
 * settings, credits and about pages. playLevel steps through levels 0 to 9, and loadLevel turns
 * each map's bytes into a tile grid, dialog strings and a sprite table held in parallel arrays.
 * runGame drives one level: each tick updateSprites rebuilds the occupancy grid, moves the sprites
 * and the player and compacts the table, then drawScene draws tiles, Y-sorted sprites and the
 * clock. Menus and text pages share one pattern: enable the event queue, redraw, throttle, drain
 * pollEvent, then disable the queue and remove soft keys. Settings and progress live in saveData,
 * which is saved after menu rounds, level clears, level selection and settings.
 */
package unnamed;

import app.game.GameMidlet;
import app.game.Painter;
import app.game.ResourceLoader;
import app.game.SongController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map view is the top 176x192 pixels, and drawSoftKeyHints draws its frame at y 192 below it.
 * Tiles and sprite positions use 16-pixel cells, so a pixel position is aligned when it is a
 * multiple of 16.
 */
public class SaraAdventure extends GameMidlet {
    /**
     * Frame count per sprite type, indexed by type; -1 marks a type with no frames. loadResources
     * takes exactly this many images for each of types 0 to 13 from the first pack, so these
     * numbers must agree with the pack layout.
     */
    private static final int[] frameCounts = new int[]{4, 12, 12, 12, 2, 6, 2, 1, 1, -1, -1, 3, -1, 4, -1, -1, -1};
    private static final int[] tileIds = new int[]{21, 25, 37, 49, 61, 63, 69, 71, 72, -1, -1, 73, -1, 76, -1, -1, -1};
    /**
     * Per-type pixel offsets added to a sprite's position when drawScene draws it. Only types 0 to
     * 13 are read, which matches the 14 entries.
     */
    private static final byte[] offsetX = new byte[]{3, 2, 2, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0};
    private static final byte[] offsetY = new byte[]{-17, -8, -8, -7, 0, -3, -8, -4, -3, 0, 0, -4, 0, -4};
    /**
     * Initial flags per sprite type, copied by addSprite. Bit 2 makes a sprite hit a player within
     * 13 pixels. Bit 4 makes its cell impassable to the player. Bit 8 makes it impassable and
     * pushable (see resolveStep). Bit 1 keeps a sprite out of the occupancy grid. Types 5 and 13
     * change their own flags, and type 16 changes the flags of the entry just before it.
     */
    private static final int[] spriteFlags = new int[]{4, 2, 2, 2, 2, 2, 4, 8, 8, 4, 4, 0, 0, 8, 0, 0, 0};
    private static final short[] spare = new short[10];
    /**
     * Built-in dialogs, chosen by a dialogIndex below -1 through messages[-dialogIndex - 2]: -2
     * shows entry 0, -3 entry 1 and -4 entry 2.
     */
    private static final String[][] messages = new String[][]{new String[]{"You must collect", "all treasures", "before get out."}, new String[]{"You got a treasure."},
            new String[]{"This is the", "treasure of Pharaoh.", "It will", "lead you to disaster."}};
    private BitmapFont font;
    private ScreenHelper screenHelper;
    private SongController sound;
    private SaveData saveData;
    private String[] menuLabels;
    /**
     * The sprite table is a set of parallel arrays, sized 256 in loadResources and indexed by slot
     * 0 to spriteCount - 1. addSprite fills a slot, updateSprites compacts slots whose type became
     * -1, and drawScene briefly uses slot spriteCount for the player.
     */
    private byte[] frameIndex;
    private int spriteCount;
    private short[] flags;
    private short[] spriteX;
    private short[] spriteY;
    private byte[] spriteType;
    /**
     * For types 1 to 3 this is the walking direction: 0 up, 1 right, 2 down, 3 left. Type 4 reads
     * it as the axis and side of its fast stroke. Type 0 copies it into its frame, type 14 reads
     * it as the target column, type 15 as the dialog index, and type 16 as a mode number.
     */
    private short[] behavior;
    /**
     * For types 1 to 4 these are the area corners in cells, packed with the column in the high
     * byte and the row in the low byte; loadLevel builds each one from two map bytes. Type 14
     * instead keeps its target row in areaMin.
     */
    private short[] areaMin;
    private short[] areaMax;
    private short[] extra;
    private short[] timer;
    private short[] phase;
    private short[] counterA;
    private short[] counterB;
    /**
     * One entry per map cell, rebuilt every tick by updateSprites: -2 means empty, -1 the player,
     * and any other value is the slot of the sprite standing exactly on that cell. Only aligned
     * entities are recorded, and types 14, 15 and 16 never are. playLevel drops the grid after
     * each level and loadLevel allocates a new one.
     */
    private short[][] occupancy;
    /**
     * Player position in map pixels. The player is on a cell only when both values are multiples
     * of 16.
     */
    private int playerX;
    private int playerY;
    /**
     * 0 up, 1 right, 2 down, 3 left, the same codes resolveStep takes. playerImages holds three
     * frames per facing.
     */
    private int facing;
    /**
     * Player state advanced by updateSprites: 0 standing, 1 walking, 2 pushing, 3 sliding, 4 after
     * taking a type 11 sprite, 5 spinning on a type 14 sprite, 6 panning to its target, 7
     * returning after a hit, 8 hit. Modes 0 to 3 are exactly the codes resolveStep returns.
     */
    private int mode;
    private int frame;
    /**
     * -1 when no dialog is pending, 0 or more for a level dialog in dialogs, below -1 for a
     * built-in message. Any value other than -1 makes runGame switch to its dialog state.
     */
    private int dialogIndex;
    /**
     * Why the last runGame call ended the level without finishing it: 0 for none, 1 for a life
     * given up through the menu or the pause confirm, 2 for a life lost to a hit or timeout.
     * playLevel replays the level while this is above 0.
     */
    private int endReason;
    private int exitX;
    private int exitY;
    /**
     * Recomputed by updateSprites each tick: false while any aligned type 11 sprite without flag 1
     * remains. runGame lets the player finish only when it is true.
     */
    private boolean exitOpen;
    /**
     * Pixel target read from a type 14 sprite and applied when mode 6 finishes panning.
     */
    private int pendingX;
    private int pendingY;
    /**
     * Top-left corner of the view in map pixels, set by clampCamera from the player position.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Slot of the sprite the player last began to push. Mode 2 moves it along with the player, and
     * compaction rewrites it when that sprite changes slot.
     */
    private int pushedSprite;
    private byte[][] tiles;
    private int rows;
    private int cols;
    /**
     * Ticks left in the level, lowered by one per updateSprites call. The clock shows this value
     * divided by 10 as seconds, and reaching 0 hits the player.
     */
    private int timeLeft;
    private int timeLimit;
    private Image panelImage;
    private Image frameImage;
    private Image[] digitImages;
    private Image[][] spriteFrames;
    private Image[] tileImages;
    private Image[] playerImages;
    private Image titleImage;
    private Image signImage;
    private Image[] hitIcons;
    private Image alertImage;
    private String[][] dialogs;
    /**
     * Slots of the sprites drawScene found near the view, reordered by Y before drawing.
     */
    private short[] drawOrder;
    private int lives;
    private int spawnX;
    private int spawnY;
    private int messageCount;
    private String[] titles;
    /**
     * Current level, 0 to 9. playLevel steps it back by one to replay a level.
     */
    private int levelIndex;
    /**
     * Row last chosen on the title menu, so the menu reopens on that row.
     */
    private int titleMenuRow;

    /**
     * Draws the player for the current mode at its map position minus (cameraLeft, cameraTop).
     * drawScene passes the cell-aligned camera corner here because it has already translated the
     * painter by the sub-cell offset. Nothing is drawn unless the given slot has type -1, the
     * marker drawScene uses for the player. Modes 6 and 7 draw nothing, and only mode 8 leaves out
     * the shadow.
     */
    private void drawPlayer(int spriteIndex, int cameraLeft, int cameraTop) {
        painter.setColor(0);
        if (this.spriteType[spriteIndex] == -1) {
            switch (this.mode) {
                case 0:
                case 3:
                    int shift = 2;
                    // The shadow is a filled black 12x9 ellipse placed 3 pixels right of and 7
                    // pixels below the player position. The body image is drawn 2 pixels right and
                    // 9 pixels up so that it stands on the shadow.
                    painter.fillArc(this.playerX - cameraLeft + shift + 1, this.playerY - cameraTop + 7, 12, 9, 0, 360);
                    painter.drawImageAt(this.playerImages[this.facing * 3], this.playerX + shift - cameraLeft, this.playerY - 9 - cameraTop, Graphics.LEFT | Graphics.TOP);
                    break;
                case 1:
                case 2:
                    shift = 2;
                    painter.fillArc(this.playerX - cameraLeft + shift + 1, this.playerY - cameraTop + 7, 12, 9, 0, 360);
                    // With three frames per facing, facing 2 with frame 1 picks image 7.
                    painter.drawImageAt(this.playerImages[this.facing * 3 + this.frame], this.playerX + shift - cameraLeft, this.playerY - 9 - cameraTop, Graphics.LEFT | Graphics.TOP);
                    break;
                case 4:
                    shift = 2;
                    painter.fillArc(this.playerX - cameraLeft + shift + 1, this.playerY - cameraTop + 7, 12, 9, 0, 360);
                    if (this.frame < 4) {
                        painter.drawImageAt(this.playerImages[this.facing * 3], this.playerX + shift - cameraLeft, this.playerY - 9 - cameraTop, Graphics.LEFT | Graphics.TOP);
                    } else {
                        painter.drawImageAt(this.alertImage, this.playerX + shift - cameraLeft, this.playerY - 9 - cameraTop, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 5:
                    shift = 2;
                    painter.fillArc(this.playerX - cameraLeft + shift + 1, this.playerY - cameraTop + 7, 12, 9, 0, 360);
                    if (this.frame < 5) {
                        painter.drawImageAt(this.playerImages[this.facing * 3], this.playerX + shift - cameraLeft, this.playerY - 9 - cameraTop, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                // Mode 8 cycles through the three hit icons and lifts them 2 pixels per frame, so
                // at frame 20 the icon is drawn 46 pixels above playerY.
                case 8:
                    painter.drawImageAt(this.hitIcons[this.frame % 3], this.playerX - cameraLeft + 2, this.playerY - cameraTop - 6 - this.frame * 2, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Ending screen after the last level. It draws image 14 of the second pack and titles[3] on
     * black, redrawing every throttled frame, until a key event arrives. Events with bit 0x80 set
     * do not end it.
     */
    private void showEnding() {
        Image tower = ResourceLoader.loadImages(this.dataPath1, 14, 1)[0];
        boolean done = false;
        this.setQueueEnabled(true);
        resetFrameTimer();
        painter.setClip(0, 0, 176, 208);
        while (!done) {
            painter.setColor(0);
            painter.fillRect(0, 0, 176, 208);
            painter.drawImageAt(tower, 88, 10, Graphics.HCENTER | Graphics.TOP);
            painter.setColor(0xFFFFFF);
            drawText(painter.getGraphics(), this.titles[3], 88, 156, Graphics.HCENTER | Graphics.BOTTOM);
            throttleFrame(100);
            byte event;
            while (true) {
                event = pollEvent();
                if (event == -1) {
                    break;
                }
                if ((event & 0x80) != 0) {
                    continue;
                }
                done = true;
            }
        }
        this.setQueueEnabled(false);
    }

    /**
     * Shows titles[4] on black and holds it with throttleFrame(2000). No input is read.
     */
    private void showDefeat() {
        resetFrameTimer();
        painter.setClip(0, 0, 176, 208);
        painter.setColor(0);
        painter.fillRect(0, 0, 176, 208);
        painter.setColor(0xFFFFFF);
        drawText(painter.getGraphics(), this.titles[4], 88, 109, Graphics.HCENTER | Graphics.BOTTOM);
        this.throttleFrame(2000);
    }

    /**
     * Reads one map record from mapsPath and rebuilds the tile grid, occupancy grid, dialogs and
     * sprite table. The record holds 8 header bytes (columns, rows, spawn column and row, exit
     * column and row, time, message count), then the tiles, the messages, a sprite count, and 8
     * bytes per sprite. Every byte is signed, so each count and coordinate must lie within 0 to
     * 127.
     */
    private void loadLevel(int level) {
        byte[] data = ResourceLoader.loadBytes(this.mapsPath, level);
        int pos = 0;
        this.cols = data[pos++];
        this.rows = data[pos++];
        // Cell coordinates become pixels here, so a spawn byte of 3 gives x 48.
        this.spawnX = data[pos++] * 16;
        this.spawnY = data[pos++] * 16;
        this.exitX = data[pos++] * 16;
        this.exitY = data[pos++] * 16;
        // The time byte counts thousands of ticks: 12 gives 12000 ticks, which the clock shows as
        // 20:00.
        this.timeLimit = data[pos++] * 1000;
        this.messageCount = data[pos++];
        this.tiles = new byte[this.rows][this.cols];
        this.occupancy = new short[this.rows][this.cols];
        // Tiles are stored row by row, rows * cols bytes in total, in the same order as
        // tiles[row][col].
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                this.tiles[row][col] = data[pos++];
            }
        }
        // Each message is a line count, then a length byte per line followed by that many one-byte
        // characters. At most 16 messages fit, the size loadResources gives dialogs.
        if (this.messageCount > 0) {
            for (int m = 0; m < this.messageCount; ++m) {
                int lineCount = data[pos++];
                this.dialogs[m] = new String[lineCount];
                for (int line = 0; line < lineCount; ++line) {
                    int charCount = data[pos++];
                    StringBuffer buffer = new StringBuffer();
                    for (int c = 0; c < charCount; ++c) {
                        buffer.append((char) data[pos++]);
                    }
                    this.dialogs[m][line] = buffer.toString();
                }
            }
        }
        // Sprite records are 8 bytes each: kind, column, row and five argument bytes. spriteCount
        // restarts at 0, so the previous level's sprites are overwritten.
        byte spriteTotal = data[pos++];
        this.spriteCount = 0;
        for (int s = 0; s < spriteTotal; ++s) {
            byte kind = data[pos++];
            int b2 = data[pos++];
            int b3 = data[pos++];
            int b4 = data[pos++];
            int b5 = data[pos++];
            int b6 = data[pos++];
            int b7 = data[pos++];
            int b8 = data[pos++];
            switch (kind) {
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    // These kinds keep the first four argument bytes as behavior, areaMin, areaMax
                    // and extra.
                    this.addSprite(kind, b2 * 16, b3 * 16, (short) b4, (short) b5, (short) b6, (short) b7);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    // Moving kinds pack their area corners: argument bytes 3 and 7 give areaMin
                    // 0x0307, which is column 3 and row 7 once updateSprites unpacks it with >> 8
                    // and & 0xFF. extra stays 0 for these kinds.
                    this.addSprite(kind, b2 * 16, b3 * 16, (short) b4, (short) (b5 << 8 | b6), (short) (b7 << 8 | b8), (short) 0);
            }
        }
        // message trigger on the exit tile; dialog index -2 selects messages[0]
        this.addSprite(15, this.exitX, this.exitY, (short) -2, (short) 0, (short) 0, (short) 0);
    }

    /**
     * Level-clear screen. A black wipe grows in from the four corners, then the level caption with
     * titles[2] is shown, and saveData is saved before the 2000 pause.
     */
    private void showLevelCleared(int level) {
        resetFrameTimer();
        painter.setClip(0, 0, 176, 208);
        painter.setColor(0);
        int nsteps = 20;
        int w = 176 / nsteps;
        int h = 208 / nsteps;
        // With 20 steps, each corner grows by 8x10 pixels per pass. The last pass (k = 11) paints
        // 88x110 at each corner, which covers the whole 176x208 screen.
        for (int k = 0; k < nsteps / 2 + 2; ++k) {
            painter.fillRect(0, 0, k * w, k * h);
            painter.fillRect(176 - k * w, 0, k * w, k * h);
            painter.fillRect(176 - k * w, 208 - k * h, k * w, k * h);
            painter.fillRect(0, 208 - k * h, k * w, k * h);
            this.throttleFrame(100);
        }
        painter.fillRect(0, 0, 176, 208);
        painter.setColor(0xFFFFFF);
        drawText(painter.getGraphics(), this.titles[0] + " " + (level + 1) + " " + this.titles[2], 88, 109, Graphics.HCENTER | Graphics.BOTTOM);
        this.saveData.save();
        this.throttleFrame(2000);
    }

    /**
     * Level-start card showing titles[0], the level number counted from 1, and titles[1]; level
     * index 0 shows number 1.
     */
    private void showLevelNumber(int level) {
        resetFrameTimer();
        painter.setClip(0, 0, 176, 208);
        painter.setColor(0);
        painter.fillRect(0, 0, 176, 208);
        painter.setColor(0xFFFFFF);
        drawText(painter.getGraphics(), this.titles[0] + " " + (level + 1) + " " + this.titles[1], 88, 109, Graphics.HCENTER | Graphics.BOTTOM);
        this.throttleFrame(2000);
    }

    /**
     * Fills slot spriteCount from the arguments, zeroes the counters and the frame, takes flags
     * from spriteFlags by kind, then grows the table. There is no bounds check: spriteCount must
     * stay below 256, and below 255 during play because drawScene uses one more slot for the
     * player. kind must be 0 to 16.
     */
    private void addSprite(int kind, int x, int y, short arg0, short arg1, short arg2, short arg3) {
        this.spriteType[this.spriteCount] = (byte) kind;
        this.spriteX[this.spriteCount] = (short) x;
        this.spriteY[this.spriteCount] = (short) y;
        this.behavior[this.spriteCount] = arg0;
        this.areaMin[this.spriteCount] = arg1;
        this.areaMax[this.spriteCount] = arg2;
        this.extra[this.spriteCount] = arg3;
        this.timer[this.spriteCount] = 0;
        this.phase[this.spriteCount] = 0;
        this.counterA[this.spriteCount] = 0;
        this.counterB[this.spriteCount] = 0;
        this.frameIndex[this.spriteCount] = 0;
        this.flags[this.spriteCount] = (short) spriteFlags[kind];
        ++this.spriteCount;
    }

    /**
     * Returns the value updateSprites computed on its last call, not a fresh check of the sprites.
     */
    private boolean isExitOpen() {
        return this.exitOpen;
    }

    /**
     * Draws the soft-key frame image centered at y 192 and the given labels at its left and right
     * corners. Either label may be null to leave that side blank.
     */
    private void drawSoftKeyHints(String leftLabel, String rightLabel) {
        painter.setColor(0);
        painter.drawImageAt(this.frameImage, 88, 192, Graphics.HCENTER | Graphics.TOP);
        painter.setColor(0xFFFFFF);
        if (leftLabel != null) {
            this.drawText(painter.getGraphics(), leftLabel, 4, 206, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightLabel != null) {
            this.drawText(painter.getGraphics(), rightLabel, 172, 206, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws the HUD. The time string is drawn with digit images, where images 0 to 9 are the
     * digits and image 10 is the colon. Then the sign image, image 11 and the image for
     * suffixIndex are drawn at offsets 110, 125 and 140. Every character must be a digit or ':',
     * and suffixIndex must be 0 to 11.
     */
    private void drawNumber(int x, int y, String digits, int suffixIndex) {
        int offset = 0;
        for (int n = 0; n < digits.length(); ++n) {
            int digit = -1;
            switch (digits.charAt(n)) {
                case '0':
                    digit = 0;
                    break;
                case '1':
                    digit = 1;
                    break;
                case '2':
                    digit = 2;
                    break;
                case '3':
                    digit = 3;
                    break;
                case '4':
                    digit = 4;
                    break;
                case '5':
                    digit = 5;
                    break;
                case '6':
                    digit = 6;
                    break;
                case '7':
                    digit = 7;
                    break;
                case '8':
                    digit = 8;
                    break;
                case '9':
                    digit = 9;
                    break;
                case ':':
                    digit = 10;
            }
            painter.drawImageAt(this.digitImages[digit], x + offset, y, Graphics.LEFT | Graphics.TOP);
            // Each glyph advances x by its own width, so narrow digits sit closer together.
            offset += this.digitImages[digit].getWidth();
        }
        painter.drawImageAt(this.signImage, x + 110, y, Graphics.LEFT | Graphics.TOP);
        painter.drawImageAt(this.digitImages[11], x + 125, y, Graphics.LEFT | Graphics.TOP);
        painter.drawImageAt(this.digitImages[suffixIndex], x + 140, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * align uses the Graphics anchor bits BOTTOM, HCENTER and RIGHT. Text is placed by moving the
     * top-left by the font height or width.
     */
    private void drawText(Graphics graphics, String text, int x, int y, int align) {
        // Anchors move the top-left corner. With a font height of 12, BOTTOM at y 109 draws from y
        // 97, and HCENTER at x 88 for a 40-pixel text draws from x 68.
        if ((align & Graphics.BOTTOM) != 0) {
            y -= this.font.getHeight();
        }
        if ((align & Graphics.HCENTER) != 0) {
            x -= this.font.measure(text) / 2;
        }
        if ((align & Graphics.RIGHT) != 0) {
            x -= this.font.measure(text);
        }
        this.font.drawString(graphics, x, y, text);
    }

    /**
     * Images are taken from the packs in a fixed order. Changing frameCounts or any count here
     * shifts every later image, so these numbers must match the pack. Each showLoadingProgress call
     * moves the progress bar forward by one step.
     */
    private final void loadResources() {
        // The sprite and dialog arrays are created before any image loads. After that, the font,
        // the first pack and the second pack each add one to loadedImages and redraw the progress
        // bar.
        this.saveData = new SaveData();
        this.saveData.load("GameData");
        // 256 slots cap the sprite table, including the extra slot drawScene uses for the player.
        this.frameIndex = new byte[256];
        this.flags = new short[256];
        this.spriteX = new short[256];
        this.spriteY = new short[256];
        this.spriteType = new byte[256];
        this.behavior = new short[256];
        this.areaMin = new short[256];
        this.areaMax = new short[256];
        this.extra = new short[256];
        this.timer = new short[256];
        this.phase = new short[256];
        this.counterA = new short[256];
        this.counterB = new short[256];
        // Room for 16 level messages. loadLevel fills entries 0 to messageCount - 1.
        this.dialogs = new String[16][];
        this.drawOrder = new short[256];
        ++loadedImages;
        this.showLoadingProgress();
        String fontPath = "/fonts";
        byte[] fontData0 = ResourceLoader.loadBytes(fontPath, 0);
        byte[] fontData1 = ResourceLoader.loadBytes(fontPath, 1);
        byte[] fontData2 = ResourceLoader.loadBytes(fontPath, 2);
        Image[] fontImages = new Image[3];
        fontImages[0] = Image.createImage(fontData0, 0, fontData0.length);
        fontImages[1] = Image.createImage(fontData1, 0, fontData1.length);
        fontImages[2] = Image.createImage(fontData2, 0, fontData2.length);
        int[] fontColors = new int[]{0x0FFFFFFF, 0, 0xFF0000};
        this.font = new BitmapFont(fontColors);
        byte[] fontWidths = ResourceLoader.loadBytes(fontPath, 3);
        this.font.load(fontImages, fontWidths);
        this.font.selectImage(0xFFFFFF);
        ++loadedImages;
        this.showLoadingProgress();
        // The first pack starts at image 6 because gameLoop shows images 0 to 5 as the intro. Its
        // 74 images are 3 single images, 12 digits and 59 sprite frames, the sum of the positive
        // frameCounts for types 0 to 13: 4+12+12+12+2+6+2+1+1+3+4.
        Image[] images1 = ResourceLoader.loadImagesWithProgress(this.dataPath0, 6, 74);
        int index = 0;
        this.titleImage = images1[index++];
        this.panelImage = images1[index++];
        this.frameImage = images1[index++];
        int total = 12;
        this.digitImages = new Image[total];
        for (int d = 0; d < total; ++d) {
            this.digitImages[d] = images1[index++];
        }
        total = 14;
        this.spriteFrames = new Image[total][];
        for (int s = 0; s < total; ++s) {
            // Types with a count below 1 (9, 10 and 12) get no frame array and use no images.
            if (frameCounts[s] < 1) continue;
            this.spriteFrames[s] = new Image[frameCounts[s]];
            for (int f = 0; f < frameCounts[s]; ++f) {
                this.spriteFrames[s][f] = images1[index++];
            }
        }
        ++loadedImages;
        this.showLoadingProgress();
        // The second pack holds 41 images, read in this order: 24 tiles, 12 player frames, the
        // sign, 3 hit icons and the alert image.
        Image[] images2 = ResourceLoader.loadImagesWithProgress(this.dataPath2, 0, 41);
        int index2 = 0;
        total = 24;
        this.tileImages = new Image[total];
        for (int t = 0; t < total; ++t) {
            this.tileImages[t] = images2[index2++];
        }
        total = 12;
        this.playerImages = new Image[total];
        for (int p = 0; p < total; ++p) {
            this.playerImages[p] = images2[index2++];
        }
        this.signImage = images2[index2++];
        total = 3;
        this.hitIcons = new Image[total];
        for (int h = 0; h < total; ++h) {
            this.hitIcons[h] = images2[index2++];
        }
        this.alertImage = images2[index2++];
        ++loadedImages;
        this.showLoadingProgress();
    }

    /**
     * Program body. It sets resource paths, plays the intro, loads everything, waits on the title
     * image, then loops over the title menu until a quit or an error. Any Throwable ends the loop
     * on a blue error screen that waits for a key. Either way, music is stopped at the end by
     * clearing soundEnabled and calling updateMusic.
     */
    public final void gameLoop() {
        this.screenHelper = new ScreenHelper();
        this.setup();
        this.initSoftKeys();
        this.textPath = "/t.en";
        this.dataPath0 = "/d0";
        this.dataPath1 = "/d1";
        this.dataPath2 = "/d2";
        this.mapsPath = "/maps";
        try {
            int i;
            this.painter.setClip(0, 0, 176, 208);
            this.screenHelper.fillBackground(this.painter, 0);
            this.painter.setColor(0xFFFFFF);
            this.screenHelper.drawText(this.painter, "Initializing...", 88, 104, Graphics.HCENTER | Graphics.BASELINE);
            this.repaintCanvas();
            this.setArgs(new String[]{"(c)2004 Example Studio"});
            Image[] introImages = ResourceLoader.loadImages(this.dataPath0, 0, 6);
            int[] xPos = new int[]{30, 30, 53, 34, 30, 25};
            int[] yPos = new int[]{36, 36, 36, 55, 36, 36};
            this.painter.setColor(0xFFFFFF);
            this.resetFrameTimer();
            for (i = 0; i < 0; ++i) {
                this.painter.fillRect(0, 0, 176, 208);
                this.painter.drawImageAt(introImages[i], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                this.throttleFrame(1500);
            }
            this.resetFrameTimer();
            // Intro: the six images from the first pack are drawn one after another, each at its
            // own position, on a white fill with an 80 throttle between them.
            for (i = 0; i < 6; ++i) {
                this.painter.fillRect(0, 0, 176, 208);
                this.painter.drawImageAt(introImages[i], xPos[i], yPos[i], Graphics.LEFT | Graphics.TOP);
                this.throttleFrame(80);
            }
            // The intro images are released and System.gc() is called before the large packs load.
            introImages = null;
            xPos = null;
            yPos = null;
            System.gc();
            // The progress bar restarts from 0, and loadResources adds its steps from there.
            loadedImages = 0;
            this.showLoadingProgress();
            this.loadResources();
            this.applyLanguage();
            this.sound = new SongController();
            this.sound.loadSong();
            this.updateMusic();
            this.titles = this.screenHelper.readStrings(this.textPath, 74, 5);
            this.menuLabels = this.screenHelper.readStrings(this.textPath, 79, 4);
            boolean done = false;
            int blink = 0;
            this.screenHelper.fillBackground(this.painter, 0xFFFFFF);
            Image background = this.titleImage;
            Image image = ResourceLoader.loadImages(this.dataPath1, 0, 1)[0];
            this.setQueueEnabled(true);
            this.resetFrameTimer();
            while (!done) {
                this.painter.drawImageAt(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                // The prompt is drawn for 5 of every 10 frames, so it blinks.
                if (blink < 5) {
                    this.painter.drawImageAt(image, 88, 170, Graphics.HCENTER | Graphics.TOP);
                }
                blink = (blink + 1) % 10;
                this.throttleFrame(100);
                byte event;
                while ((event = pollEvent()) != -1) {
                    if ((event & 0x80) != 0) {
                        continue;
                    }
                    // The four arrows (12 to 15) and keys 17 and 18 leave the title image; other
                    // keys are ignored.
                    switch (event & 0x7F) {
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 17: 
                        case 18: {
                            done = true;
                        }
                    }
                }
            }
            this.setQueueEnabled(false);
            System.gc();
            // titleMenuRow starts at 0 and is kept between rounds. Rows 0 to 4 start a new game,
            // pick a level, or open settings, credits and about; row 5 quits.
            this.titleMenuRow = 0;
            boolean quit = false;
            while (!quit) {
                this.titleMenuRow = this.runTitleMenu();
                System.gc();
                switch (this.titleMenuRow) {
                    case 0: {
                        this.showPrologue();
                        // Only a playLevel result of -1, with endReason 0 and lives left, ends the
                        // program; that is the result of the quit row in the in-game menu. Every
                        // other outcome returns to the title menu.
                        if (this.playLevel(0) != -1 || this.endReason != 0 || this.lives <= 0) break;
                        quit = true;
                        break;
                    }
                    case 1: {
                        int level;
                        if ((level = this.runLevelSelect()) <= -1 || this.playLevel(level) != -1 || this.endReason != 0 || this.lives <= 0) break;
                        quit = true;
                        break;
                    }
                    case 2: {
                        this.runSettings();
                        break;
                    }
                    case 3: {
                        this.showCredits();
                        break;
                    }
                    case 4: {
                        this.showAbout();
                        break;
                    }
                    default: {
                        quit = true;
                    }
                }
                // saveData is saved after every title-menu round.
                this.saveData.save();
                System.gc();
            }
        }
        catch (Throwable e) {
            // Error screen: a blue fill, a message that tells out-of-memory apart from other
            // failures, and a prompt. It then polls until an event without bit 0x80 arrives.
            this.painter.setClip(0, 0, 176, 208);
            this.painter.setColor(0x0000FF);
            this.painter.fillRect(0, 0, 176, 208);
            this.painter.setColor(0xFFFFFF);
            this.painter.drawText(e instanceof OutOfMemoryError ? "Out of memory" : "Unexpected error occur.", 88, 96, Graphics.HCENTER | Graphics.TOP);
            this.painter.drawText("press any key to exit", 88, 198, Graphics.HCENTER | Graphics.BOTTOM);
            this.setQueueEnabled(true);
            byte event;
            do {
                this.throttleFrame(100);
                event = this.pollEvent();
            } while (event == -1 || (event & 0x80) != 0);
        }
        // Music is switched off on the way out by clearing soundEnabled and applying it.
        this.saveData.soundEnabled = false;
        this.updateMusic();
    }

    public final void render(Painter target) {
    }

    /**
     * Tells what moving one cell in direction (0 up, 1 right, 2 down, 3 left) from the player's
     * cell would do, and returns the next mode: 0 blocked, 1 walk, 2 push, 3 slide. With -1 the
     * player's own cell is tested and sprites are not considered; modes 1 and 3 use this on
     * arrival. It reads occupancy, so it must run after updateSprites has rebuilt the grid this
     * tick. A push result also sets pushedSprite.
     */
    private int resolveStep(int direction) {
        int tileX = this.playerX / 16;
        int tileY = this.playerY / 16;
        switch (direction) {
            case 0: {
                --tileY;
                break;
            }
            case 1: {
                ++tileX;
                break;
            }
            case 2: {
                ++tileY;
                break;
            }
            case 3: {
                --tileX;
            }
        }
        // A step past the map edge is blocked.
        if (tileX < 0 || tileX >= this.cols || tileY < 0 || tileY >= this.rows) {
            return 0;
        }
        int spriteAt = this.occupancy[tileY][tileX];
        // A sprite being pushed is missing from the grid until it lands. So an empty cell still
        // counts as holding pushedSprite when that sprite's position, divided by 16, falls in the
        // cell.
        if (spriteAt == -2 && this.pushedSprite >= 0 && this.spriteX[this.pushedSprite] / 16 == tileX && this.spriteY[this.pushedSprite] / 16 == tileY) {
            spriteAt = this.pushedSprite;
        }
        // A sprite with flag 4 or 8 blocks its cell. Only a flag 8 sprite standing on a tile from
        // 0 to 8 can be pushed; in every other case the step is blocked.
        if (direction >= 0 && spriteAt >= 0 && ((this.flags[spriteAt] & 4) != 0 || (this.flags[spriteAt] & 8) != 0)) {
            if (this.tiles[tileY][tileX] >= 0 && this.tiles[tileY][tileX] <= 8 && (this.flags[spriteAt] & 8) != 0) {
                int beyondX = tileX;
                int beyondY = tileY;
                switch (direction) {
                    case 0: {
                        --beyondY;
                        break;
                    }
                    case 2: {
                        ++beyondY;
                        break;
                    }
                    case 3: {
                        --beyondX;
                        break;
                    }
                    default: {
                        ++beyondX;
                    }
                }
                // Types 7 and 8 may only be pushed onto an empty cell with a tile from 2 to 8,
                // while other pushable types such as 13 also accept tile 9. For example, a type 13
                // pushed toward tile 9 gives 2, and updateSprites later turns that cell into tile
                // 8.
                if (this.spriteType[spriteAt] == 7 || this.spriteType[spriteAt] == 8) {
                    if (beyondX >= 0 && beyondX < this.cols && beyondY >= 0 && beyondY < this.rows && this.occupancy[beyondY][beyondX] == -2) {
                        if (this.tiles[beyondY][beyondX] >= 2 && this.tiles[beyondY][beyondX] <= 8) {
                            this.pushedSprite = spriteAt;
                            return 2;
                        }
                    }
                } else if (beyondX >= 0 && beyondX < this.cols && beyondY >= 0 && beyondY < this.rows && this.occupancy[beyondY][beyondX] == -2) {
                    if (this.tiles[beyondY][beyondX] >= 2 && this.tiles[beyondY][beyondX] <= 9) {
                        this.pushedSprite = spriteAt;
                        return 2;
                    }
                }
            }
        } else {
            // Tile 0 gives 3 (slide) and tiles 1 to 8 give 1 (walk). Anything else, including
            // negative tiles and tiles 9 and above, blocks.
            if (this.tiles[tileY][tileX] == 0) {
                return 3;
            }
            if (this.tiles[tileY][tileX] >= 0 && this.tiles[tileY][tileX] <= 8) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Plays from startLevel through level 9 with five lives. It returns 1 after the last level,
     * once the ending has been shown. It returns 0 when the lives run out or the menu ends the
     * run, after the defeat screen. It returns -1 for quit, with no screen.
     */
    private int playLevel(int startLevel) {
        this.lives = 5;
        int result = 0;
        this.endReason = 0;
        for (this.levelIndex = startLevel; this.levelIndex < 10; ++this.levelIndex) {
            // levelsReached grows to the highest level number entered, so runLevelSelect can offer
            // that level later.
            if (this.saveData.levelsReached < this.levelIndex + 1) {
                this.saveData.levelsReached = this.levelIndex + 1;
            }
            // After the last life is lost, the level comes round again with lives at 0. The card
            // is skipped, runGame returns 0 at once, and the loop ends in showDefeat.
            if (this.lives > 0) {
                this.showLevelNumber(this.levelIndex);
            }
            System.gc();
            this.loadLevel(this.levelIndex);
            this.endReason = 0;
            this.exitOpen = false;
            result = this.runGame();
            this.occupancy = null;
            System.gc();
            // runGame returns 1 when the level ended, whether at the exit or through a lost life;
            // 0 when the run is over; and -1 for quit.
            if (result < 1) break;
            if (this.endReason > 0) {
                // a lost life replays the same level
                this.levelIndex = this.levelIndex - 1;
            } else {
                this.showLevelCleared(this.levelIndex);
            }
        }
        this.setQueueEnabled(false);
        this.removeSoftKeys();
        System.gc();
        // A positive result here means the loop ran past level 9.
        if (result > 0) {
            this.showEnding();
        } else {
            if (result < 0) {
                return result;
            }
            this.showDefeat();
        }
        return result;
    }

    /**
     * In-game menu drawn over the map, with seven wrapping rows (0 to 6), redrawn only after
     * input. Confirm (17) returns the highlighted row. runGame maps rows 0 to 6 to: resume,
     * settings, credits, about, give up a life, end the run, and quit.
     */
    private final int runMenu() {
        String[] labels = this.screenHelper.readStrings(this.textPath, 60, 10);
        boolean changed = true;
        int selected = 0;
        this.setSoftKeys(labels[8], labels[7]);
        this.setQueueEnabled(true);
        boolean done = false;
        while (!done) {
            byte event;
            if (changed) {
                int top = 10;
                int left = 5;
                this.painter.drawImageAt(this.panelImage, left, top, Graphics.LEFT | Graphics.TOP);
                this.painter.setColor(0xFF0000);
                // Row selected is highlighted behind labels[selected + 1]. Labels 1 to 7 are drawn
                // with their bottoms 18 pixels apart, and label 1's bottom sits at top + 25,
                // inside row 0's bar.
                this.painter.fillRect(left + 15, top + 12 + selected * 18, 138, 15);
                for (int line = 1; line < labels.length - 2; ++line) {
                    this.drawText(this.painter.getGraphics(), labels[line], 88, top + 7 + line * 18, Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (this.isNoSoftKeys()) {
                    this.painter.setColor(0xFFFFFF);
                    this.drawSoftKeyHints(labels[8], labels[7]);
                }
                changed = false;
            }
            this.throttleFrame(100);
            while ((event = pollEvent()) != -1) {
                if ((event & 0x80) != 0) {
                    continue;
                }
                switch (event & 0x7F) {
                    case 12:
                    case 14: {
                        // Up or left from row 0 wraps to 6, and down or right from row 6 wraps to
                        // 0.
                        if (--selected >= 0) break;
                        selected = 6;
                        break;
                    }
                    case 13:
                    case 15: {
                        if (++selected <= 6) break;
                        selected = 0;
                        break;
                    }
                    case 17: {
                        done = true;
                        break;
                    }
                    // Cancel returns row 0, which runGame treats as resume.
                    case 18: {
                        done = true;
                        selected = 0;
                    }
                }
                // Any event that is not skipped, even an unlisted key, triggers a redraw.
                changed = true;
            }
        }
        this.setQueueEnabled(false);
        this.removeSoftKeys();
        return selected;
    }

    /**
     * Runs one level from the spawn point, one tick per loop pass. State 0 plays, state 1 shows a
     * dialog, and states 2 and 3 open the in-game menu. It returns 1 when the level ends, either
     * at the exit or through a lost life with endReason set. It returns 0 when lives reach 0 or
     * the run is ended, and -1 for quit.
     */
    private int runGame() {
        this.timeLeft = this.timeLimit;
        this.playerX = this.spawnX;
        this.playerY = this.spawnY;
        this.facing = 1;
        this.mode = 0;
        this.frame = 0;
        this.dialogIndex = -1;
        this.clampCamera();
        int state = 0;
        this.setSoftKeys(null, this.menuLabels[2]);
        this.setQueueEnabled(true);
        resetFrameTimer();
        while (this.lives > 0) {
            byte event;
            if (state == 0) {
                // The exit check runs before updateSprites, so it uses the exitOpen value from the
                // previous tick.
                if (this.exitX == this.playerX && this.exitY == this.playerY && this.isExitOpen()) {
                    return 1;
                }
                this.updateSprites();
                // Mode 7 is set only when the hit animation ends. The life is taken here, and the
                // level ends so that playLevel replays it.
                if (this.mode == 7) {
                    --this.lives;
                    this.endReason = 2;
                    return 1;
                }
                // A dialog set by a sprite this tick switches to state 1, which stops sprite
                // updates until the dialog is confirmed.
                if (this.dialogIndex != -1) {
                    state = 1;
                }
                while ((event = pollEvent()) != -1) {
                    if ((event & 0x80) != 0) continue;
                    // Events with bit 0x80 were skipped above, so the raw byte is the key code.
                    // Keys 17 and 18 open the menu.
                    switch (event) {
                        case 17: {
                            state = 2;
                            continue;
                        }
                        case 18: {
                            state = 2;
                        }
                    }
                }
            } else {
                // Outside play, at most one key is handled per tick. The break after the switch
                // ends the loop after any other key, while arrows in states 2 and 3 keep reading.
                while (true) {
                    event = pollEvent();
                    if (event == -1) break;
                    if ((event & 0x80) != 0) continue;
                    switch (event) {
                        case 12:
                        case 13:
                        case 14:
                        case 15: {
                            if (state >= 2) {
                                // Arrows swap states 2 and 3: 2 + (2 + 1) % 2 is 3, and 2 + (3 +
                                // 1) % 2 is 2.
                                state = 2 + (state + 1) % 2;
                                continue;
                            }
                            break;
                        }
                        case 17: {
                            if (state == 1) {
                                this.dialogIndex = -1;
                                state = 0;
                                break;
                            }
                            if (state == 2) {
                                // Confirm in state 2 gives up a life while the player is in modes
                                // 0 to 4. In modes 5 to 8 it does nothing.
                                if (this.mode >= 0 && this.mode <= 4) {
                                    --this.lives;
                                    this.endReason = 1;
                                    return 1;
                                }
                                break;
                            }
                            if (state == 3) {
                                return 1;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            this.drawScene();
            if (state != 0) {
                painter.setColor(0xFFFFFF);
                if (state == 1) {
                    if (this.dialogIndex != -1) {
                        // Negative indices pick the built-in texts, so -3 gives messages[1].
                        String[] lines = this.dialogIndex < -1 ? messages[-this.dialogIndex - 2] : this.dialogs[this.dialogIndex];
                        // Lines are 15 pixels apart and centered vertically: three lines start at
                        // (208 - 45) / 2 = 81.
                        int textY = (208 - 15 * lines.length) / 2;
                        for (int line = 0; line < lines.length; ++line) {
                            this.drawText(this.painter.getGraphics(), lines[line], 88, textY, Graphics.HCENTER | Graphics.TOP);
                            textY += 15;
                        }
                        if (this.isNoSoftKeys()) {
                            painter.setColor(0xFFFFFF);
                            this.drawSoftKeyHints(this.menuLabels[1], null);
                        }
                    } else {
                        this.drawText(painter.getGraphics(), this.menuLabels[3], 88, 96, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // runMenu blocks until a row is chosen. Rows 1 to 3 leave state at 2, so the
                    // menu opens again on the next pass.
                    switch (this.runMenu()) {
                        case 0: {
                            state = 0;
                            this.setSoftKeys(null, this.menuLabels[2]);
                            this.setQueueEnabled(true);
                            break;
                        }
                        case 1: {
                            this.runSettings();
                            break;
                        }
                        case 2: {
                            this.showCredits();
                            break;
                        }
                        case 3: {
                            this.showAbout();
                            break;
                        }
                        case 4: {
                            --this.lives;
                            this.endReason = 1;
                            return 1;
                        }
                        case 5: {
                            return 0;
                        }
                        case 6: {
                            return -1;
                        }
                    }
                    // runMenu disabled the queue on exit, so the queue is enabled again and the
                    // frame timer reset before the loop continues.
                    this.setQueueEnabled(true);
                    this.resetFrameTimer();
                }
            } else if (this.isNoSoftKeys()) {
                painter.setColor(0xFFFFFF);
                this.drawSoftKeyHints(null, this.menuLabels[2]);
            }
            // While the canvas is hidden the loop sleeps. When the canvas returns, a game that was
            // in state 0 is sent to the menu instead of resuming straight away.
            if (!this.isCanvasShown()) {
                while (!this.isCanvasShown()) {
                    this.sleep(500L);
                }
                if (state == 0) {
                    state = 2;
                }
                this.resetFrameTimer();
                continue;
            }
            this.throttleFrame(100);
        }
        // Reached only once lives are 0.
        this.removeSoftKeys();
        return 0;
    }

    /**
     * One game tick. It rebuilds occupancy, updates each sprite by type and tests contact hits,
     * advances the player's mode, turns tile 1 into 12 behind the player, compacts the table, and
     * counts down the clock. Held directions are read once at the start and shared by every mode
     * case. A hit from a sprite or from the clock sets mode 8 at the very end, replacing the mode
     * chosen earlier in the tick.
     */
    private void updateSprites() {
        boolean upHeld = this.isKeyDown(12);
        boolean downHeld = this.isKeyDown(13);
        boolean leftHeld = this.isKeyDown(14);
        boolean rightHeld = this.isKeyDown(15);
        boolean playerHit = false;
        // Every cell is reset to empty first, so sprites between cells do not appear in this
        // tick's grid.
        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                this.occupancy[row][col] = -2;
            }
        }
        this.exitOpen = true;
        for (int s = 0; s < this.spriteCount; ++s) {
            // Sprites with flag 1, or not on a cell boundary, are skipped for both the grid and
            // the exit check.
            if ((this.flags[s] & 1) != 0 || this.spriteX[s] % 16 != 0 || this.spriteY[s] % 16 != 0) continue;
            if (this.spriteType[s] != 16 && this.spriteType[s] != 15 && this.spriteType[s] != 14) {
                this.occupancy[this.spriteY[s] / 16][this.spriteX[s] / 16] = (short) s;
            }
            if (this.spriteType[s] != 11) continue;
            this.exitOpen = false;
        }
        // The player marks its cell with -1 only when aligned.
        if (this.playerX >= 0 && this.playerY >= 0 && this.playerX % 16 == 0 && this.playerY % 16 == 0) {
            this.occupancy[this.playerY / 16][this.playerX / 16] = -1;
        }
        for (int s = 0; s < this.spriteCount; ++s) {
            // The player is within 13 pixels of the sprite on both axes. A sprite with flag 2 that
            // is this near hits the player, as checked after the switch.
            boolean near = this.spriteX[s] - 13 <= this.playerX && this.playerX <= this.spriteX[s] + 13 && this.spriteY[s] - 13 <= this.playerY && this.playerY <= this.spriteY[s] + 13;
            switch (this.spriteType[s]) {
                case 0: {
                    // On its first tick type 0 takes behavior as its frame, and phase records that
                    // this was done. behavior must therefore be 0 to 3, its frame count.
                    if (this.phase[s] == 0) {
                        this.phase[s] = 1;
                        this.frameIndex[s] = (byte) this.behavior[s];
                    }
                    this.timer[s] = (short) ((this.timer[s] + 1) % 45);
                    int fx = this.spriteX[s] / 16;
                    int fy = this.spriteY[s] / 16;
                    switch (this.behavior[s]) {
                        case 0: {
                            --fy;
                            break;
                        }
                        case 2: {
                            ++fy;
                            break;
                        }
                        case 3: {
                            --fx;
                            break;
                        }
                        default: {
                            ++fx;
                        }
                    }
                    break;
                }
                case 1: {
                    // Type 1 walks 2 pixels per tick inside its area. When it is on a cell and the
                    // player's cell lies inside the area, it turns toward the player.
                    boolean aligned = this.spriteX[s] % 16 == 0 && this.spriteY[s] % 16 == 0;
                    this.timer[s] = (short) ((this.timer[s] + 1) % 12);
                    // The timer runs 0 to 11 and the frame is timer / 4, with 2 mapped to 0. That
                    // gives frames 0, 1, 0 for 4 ticks each, and drawScene adds behavior * 3 for
                    // the direction.
                    this.frameIndex[s] = (byte) (this.timer[s] / 4);
                    if (this.frameIndex[s] == 2) {
                        this.frameIndex[s] = 0;
                    }
                    if (this.frameIndex[s] == 3) {
                        this.frameIndex[s] = 2;
                    }
                    int fx = this.spriteX[s] / 16;
                    int fy = this.spriteY[s] / 16;
                    int areaX0 = this.areaMin[s] >> 8;
                    int areaY0 = this.areaMin[s] & 0xFF;
                    int areaX1 = this.areaMax[s] >> 8;
                    int areaY1 = this.areaMax[s] & 0xFF;
                    int pfx = this.playerX / 16;
                    int pfy = this.playerY / 16;
                    // Chasing prefers the horizontal axis. With the sprite in column 2 and the
                    // player in column 5, behavior becomes 1 (right) even if their rows differ. On
                    // the player's own cell it keeps its direction.
                    if (aligned && pfx >= areaX0 && pfx <= areaX1 && pfy >= areaY0 && pfy <= areaY1) {
                        if (fx < pfx) {
                            this.behavior[s] = 1;
                        } else if (fx > pfx) {
                            this.behavior[s] = 3;
                        } else if (fy < pfy) {
                            this.behavior[s] = 2;
                        } else if (fy > pfy) {
                            this.behavior[s] = 0;
                        }
                    }
                    // When it is on a cell and the cell ahead is outside the area or not a tile
                    // from 2 to 8, it tries the two sides, then turning back. If none of these is
                    // open, it keeps its direction. Row 0 and column 0 count as closed because of
                    // the <= 0 and > 0 tests.
                    if (this.behavior[s] == 0) {
                        if (aligned && (fy - 1 <= 0 || fy <= areaY0 || this.tiles[fy - 1][fx] < 2 || this.tiles[fy - 1][fx] > 8)) {
                            if (fx - 1 > 0 && fx > areaX0 && this.tiles[fy][fx - 1] >= 2 && this.tiles[fy][fx - 1] <= 8) {
                                this.behavior[s] = 3;
                            } else if (fx + 1 < this.cols && fx < areaX1 && this.tiles[fy][fx + 1] >= 2 && this.tiles[fy][fx + 1] <= 8) {
                                this.behavior[s] = 1;
                            } else if (fy + 1 < this.rows && fy < areaY1 && this.tiles[fy + 1][fx] >= 2 && this.tiles[fy + 1][fx] <= 8) {
                                this.behavior[s] = 2;
                            }
                        }
                        if (this.behavior[s] != 0) break;
                        // At 2 pixels per tick, crossing one cell takes 8 ticks.
                        this.spriteY[s] -= 2;
                        break;
                    }
                    if (this.behavior[s] == 2) {
                        if (aligned && (fy + 1 >= this.rows || fy >= areaY1 || this.tiles[fy + 1][fx] < 2 || this.tiles[fy + 1][fx] > 8)) {
                            if (fx - 1 > 0 && fx > areaX0 && this.tiles[fy][fx - 1] >= 2 && this.tiles[fy][fx - 1] <= 8) {
                                this.behavior[s] = 3;
                            } else if (fx + 1 < this.cols && fx < areaX1 && this.tiles[fy][fx + 1] >= 2 && this.tiles[fy][fx + 1] <= 8) {
                                this.behavior[s] = 1;
                            } else if (fy - 1 > 0 && fy > areaY0 && this.tiles[fy - 1][fx] >= 2 && this.tiles[fy - 1][fx] <= 8) {
                                this.behavior[s] = 0;
                            }
                        }
                        if (this.behavior[s] != 2) break;
                        this.spriteY[s] += 2;
                        break;
                    }
                    if (this.behavior[s] == 3) {
                        if (aligned && (fx - 1 <= 0 || fx <= areaX0 || this.tiles[fy][fx - 1] < 2 || this.tiles[fy][fx - 1] > 8)) {
                            if (fy - 1 > 0 && fy > areaY0 && this.tiles[fy - 1][fx] >= 2 && this.tiles[fy - 1][fx] <= 8) {
                                this.behavior[s] = 0;
                            } else if (fy + 1 < this.rows && fy < areaY1 && this.tiles[fy + 1][fx] >= 2 && this.tiles[fy + 1][fx] <= 8) {
                                this.behavior[s] = 2;
                            } else if (fx + 1 < this.cols && fx < areaX1 && this.tiles[fy][fx + 1] >= 2 && this.tiles[fy][fx + 1] <= 8) {
                                this.behavior[s] = 1;
                            }
                        }
                        if (this.behavior[s] != 3) break;
                        this.spriteX[s] -= 2;
                        break;
                    }
                    if (this.behavior[s] != 1) break;
                    if (aligned && (fx + 1 >= this.cols || fx >= areaX1 || this.tiles[fy][fx + 1] < 2 || this.tiles[fy][fx + 1] > 8)) {
                        if (fy - 1 > 0 && fy > areaY0 && this.tiles[fy - 1][fx] >= 2 && this.tiles[fy - 1][fx] <= 8) {
                            this.behavior[s] = 0;
                        } else if (fy + 1 < this.rows && fy < areaY1 && this.tiles[fy + 1][fx] >= 2 && this.tiles[fy + 1][fx] <= 8) {
                            this.behavior[s] = 2;
                        } else if (fx - 1 > 0 && fx > areaX0 && this.tiles[fy][fx - 1] >= 2 && this.tiles[fy][fx - 1] <= 8) {
                            this.behavior[s] = 3;
                        }
                    }
                    if (this.behavior[s] != 1) break;
                    this.spriteX[s] += 2;
                    break;
                }
                case 2: {
                    // Type 2 patrols like type 1 but never chases, and moves 1 pixel per tick, so
                    // a cell takes 16 ticks.
                    boolean aligned = this.spriteX[s] % 16 == 0 && this.spriteY[s] % 16 == 0;
                    this.timer[s] = (short) ((this.timer[s] + 1) % 4);
                    // The timer runs 0 to 3 and maps to frames 0, 1, 0, 2.
                    this.frameIndex[s] = (byte) this.timer[s];
                    if (this.frameIndex[s] == 2) {
                        this.frameIndex[s] = 0;
                    }
                    if (this.frameIndex[s] == 3) {
                        this.frameIndex[s] = 2;
                    }
                    int fx = this.spriteX[s] / 16;
                    int fy = this.spriteY[s] / 16;
                    int areaX0 = this.areaMin[s] >> 8;
                    int areaY0 = this.areaMin[s] & 0xFF;
                    int areaX1 = this.areaMax[s] >> 8;
                    int areaY1 = this.areaMax[s] & 0xFF;
                    if (this.behavior[s] == 0) {
                        if (aligned && (fy - 1 <= 0 || fy <= areaY0 || this.tiles[fy - 1][fx] < 2 || this.tiles[fy - 1][fx] > 8)) {
                            if (fx - 1 > 0 && fx > areaX0 && this.tiles[fy][fx - 1] >= 2 && this.tiles[fy][fx - 1] <= 8) {
                                this.behavior[s] = 3;
                            } else if (fx + 1 < this.cols && fx < areaX1 && this.tiles[fy][fx + 1] >= 2 && this.tiles[fy][fx + 1] <= 8) {
                                this.behavior[s] = 1;
                            } else if (fy + 1 < this.rows && fy < areaY1 && this.tiles[fy + 1][fx] >= 2 && this.tiles[fy + 1][fx] <= 8) {
                                this.behavior[s] = 2;
                            }
                        }
                        if (this.behavior[s] != 0) break;
                        this.spriteY[s]--;
                        break;
                    }
                    if (this.behavior[s] == 2) {
                        if (aligned && (fy + 1 >= this.rows || fy >= areaY1 || this.tiles[fy + 1][fx] < 2 || this.tiles[fy + 1][fx] > 8)) {
                            if (fx - 1 > 0 && fx > areaX0 && this.tiles[fy][fx - 1] >= 2 && this.tiles[fy][fx - 1] <= 8) {
                                this.behavior[s] = 3;
                            } else if (fx + 1 < this.cols && fx < areaX1 && this.tiles[fy][fx + 1] >= 2 && this.tiles[fy][fx + 1] <= 8) {
                                this.behavior[s] = 1;
                            } else if (fy - 1 > 0 && fy > areaY0 && this.tiles[fy - 1][fx] >= 2 && this.tiles[fy - 1][fx] <= 8) {
                                this.behavior[s] = 0;
                            }
                        }
                        if (this.behavior[s] != 2) break;
                        this.spriteY[s]++;
                        break;
                    }
                    if (this.behavior[s] == 3) {
                        if (aligned && (fx - 1 <= 0 || fx <= areaX0 || this.tiles[fy][fx - 1] < 2 || this.tiles[fy][fx - 1] > 8)) {
                            if (fy - 1 > 0 && fy > areaY0 && this.tiles[fy - 1][fx] >= 2 && this.tiles[fy - 1][fx] <= 8) {
                                this.behavior[s] = 0;
                            } else if (fy + 1 < this.rows && fy < areaY1 && this.tiles[fy + 1][fx] >= 2 && this.tiles[fy + 1][fx] <= 8) {
                                this.behavior[s] = 2;
                            } else if (fx + 1 < this.cols && fx < areaX1 && this.tiles[fy][fx + 1] >= 2 && this.tiles[fy][fx + 1] <= 8) {
                                this.behavior[s] = 1;
                            }
                        }
                        if (this.behavior[s] != 3) break;
                        this.spriteX[s]--;
                        break;
                    }
                    if (this.behavior[s] != 1) break;
                    if (aligned && (fx + 1 >= this.cols || fx >= areaX1 || this.tiles[fy][fx + 1] < 2 || this.tiles[fy][fx + 1] > 8)) {
                        if (fy - 1 > 0 && fy > areaY0 && this.tiles[fy - 1][fx] >= 2 && this.tiles[fy - 1][fx] <= 8) {
                            this.behavior[s] = 0;
                        } else if (fy + 1 < this.rows && fy < areaY1 && this.tiles[fy + 1][fx] >= 2 && this.tiles[fy + 1][fx] <= 8) {
                            this.behavior[s] = 2;
                        } else if (fx - 1 > 0 && fx > areaX0 && this.tiles[fy][fx - 1] >= 2 && this.tiles[fy][fx - 1] <= 8) {
                            this.behavior[s] = 3;
                        }
                    }
                    if (this.behavior[s] != 1) break;
                    this.spriteX[s]++;
                    break;
                }
                case 3: {
                    // Type 3 chases like type 1 but moves 1 pixel per tick.
                    boolean aligned = this.spriteX[s] % 16 == 0 && this.spriteY[s] % 16 == 0;
                    this.timer[s] = (short) ((this.timer[s] + 1) % 12);
                    this.frameIndex[s] = (byte) (this.timer[s] / 4);
                    if (this.frameIndex[s] == 2) {
                        this.frameIndex[s] = 0;
                    }
                    if (this.frameIndex[s] == 3) {
                        this.frameIndex[s] = 2;
                    }
                    int fx = this.spriteX[s] / 16;
                    int fy = this.spriteY[s] / 16;
                    int areaX0 = this.areaMin[s] >> 8;
                    int areaY0 = this.areaMin[s] & 0xFF;
                    int areaX1 = this.areaMax[s] >> 8;
                    int areaY1 = this.areaMax[s] & 0xFF;
                    int pfx = this.playerX / 16;
                    int pfy = this.playerY / 16;
                    if (aligned && pfx >= areaX0 && pfx <= areaX1 && pfy >= areaY0 && pfy <= areaY1) {
                        if (fx < pfx) {
                            this.behavior[s] = 1;
                        } else if (fx > pfx) {
                            this.behavior[s] = 3;
                        } else if (fy < pfy) {
                            this.behavior[s] = 2;
                        } else if (fy > pfy) {
                            this.behavior[s] = 0;
                        }
                    }
                    if (this.behavior[s] == 0) {
                        if (aligned && (fy - 1 <= 0 || fy <= areaY0 || this.tiles[fy - 1][fx] < 2 || this.tiles[fy - 1][fx] > 8)) {
                            if (fx - 1 > 0 && fx > areaX0 && this.tiles[fy][fx - 1] >= 2 && this.tiles[fy][fx - 1] <= 8) {
                                this.behavior[s] = 3;
                            } else if (fx + 1 < this.cols && fx < areaX1 && this.tiles[fy][fx + 1] >= 2 && this.tiles[fy][fx + 1] <= 8) {
                                this.behavior[s] = 1;
                            } else if (fy + 1 < this.rows && fy < areaY1 && this.tiles[fy + 1][fx] >= 2 && this.tiles[fy + 1][fx] <= 8) {
                                this.behavior[s] = 2;
                            }
                        }
                        if (this.behavior[s] != 0) break;
                        this.spriteY[s]--;
                        break;
                    }
                    if (this.behavior[s] == 2) {
                        if (aligned && (fy + 1 >= this.rows || fy >= areaY1 || this.tiles[fy + 1][fx] < 2 || this.tiles[fy + 1][fx] > 8)) {
                            if (fx - 1 > 0 && fx > areaX0 && this.tiles[fy][fx - 1] >= 2 && this.tiles[fy][fx - 1] <= 8) {
                                this.behavior[s] = 3;
                            } else if (fx + 1 < this.cols && fx < areaX1 && this.tiles[fy][fx + 1] >= 2 && this.tiles[fy][fx + 1] <= 8) {
                                this.behavior[s] = 1;
                            } else if (fy - 1 > 0 && fy > areaY0 && this.tiles[fy - 1][fx] >= 2 && this.tiles[fy - 1][fx] <= 8) {
                                this.behavior[s] = 0;
                            }
                        }
                        if (this.behavior[s] != 2) break;
                        this.spriteY[s]++;
                        break;
                    }
                    if (this.behavior[s] == 3) {
                        if (aligned && (fx - 1 <= 0 || fx <= areaX0 || this.tiles[fy][fx - 1] < 2 || this.tiles[fy][fx - 1] > 8)) {
                            if (fy - 1 > 0 && fy > areaY0 && this.tiles[fy - 1][fx] >= 2 && this.tiles[fy - 1][fx] <= 8) {
                                this.behavior[s] = 0;
                            } else if (fy + 1 < this.rows && fy < areaY1 && this.tiles[fy + 1][fx] >= 2 && this.tiles[fy + 1][fx] <= 8) {
                                this.behavior[s] = 2;
                            } else if (fx + 1 < this.cols && fx < areaX1 && this.tiles[fy][fx + 1] >= 2 && this.tiles[fy][fx + 1] <= 8) {
                                this.behavior[s] = 1;
                            }
                        }
                        if (this.behavior[s] != 3) break;
                        this.spriteX[s]--;
                        break;
                    }
                    if (this.behavior[s] != 1) break;
                    if (aligned && (fx + 1 >= this.cols || fx >= areaX1 || this.tiles[fy][fx + 1] < 2 || this.tiles[fy][fx + 1] > 8)) {
                        if (fy - 1 > 0 && fy > areaY0 && this.tiles[fy - 1][fx] >= 2 && this.tiles[fy - 1][fx] <= 8) {
                            this.behavior[s] = 0;
                        } else if (fy + 1 < this.rows && fy < areaY1 && this.tiles[fy + 1][fx] >= 2 && this.tiles[fy + 1][fx] <= 8) {
                            this.behavior[s] = 2;
                        } else if (fx - 1 > 0 && fx > areaX0 && this.tiles[fy][fx - 1] >= 2 && this.tiles[fy][fx - 1] <= 8) {
                            this.behavior[s] = 3;
                        }
                    }
                    if (this.behavior[s] != 1) break;
                    this.spriteX[s]++;
                    break;
                }
                case 4: {
                    // Type 4 moves back and forth between its area corners, which are converted to
                    // pixels here. behavior 0 and 2 move along Y, and 1 and every other value
                    // along X. Timer 0 is the fast stroke toward one corner, 1 is a pause, and 2
                    // is the slow return.
                    int areaX0 = (this.areaMin[s] >> 8) * 16;
                    int areaY0 = (this.areaMin[s] & 0xFF) * 16;
                    int areaX1 = (this.areaMax[s] >> 8) * 16;
                    int areaY1 = (this.areaMax[s] & 0xFF) * 16;
                    // The pause lasts 5 ticks: phase counts 1 to 5, and on 5 the timer moves to 2,
                    // the return.
                    if (this.timer[s] == 1) {
                        this.phase[s]++;
                        if (this.phase[s] <= 4) break;
                        this.timer[s] = 2;
                        break;
                    }
                    switch (this.behavior[s]) {
                        case 0: {
                            if (this.timer[s] == 0) {
                                if (this.spriteY[s] <= areaY0) {
                                    this.timer[s] = 1;
                                    this.phase[s] = 0;
                                    break;
                                }
                                // The fast stroke speeds up: each tick adds phase, which grows 0,
                                // 1, 2, 3 and so on, so after 5 ticks the sprite has moved 10
                                // pixels. The stroke stops once the sprite reaches or passes the
                                // corner, so it can overshoot.
                                this.spriteY[s] -= this.phase[s];
                                this.phase[s]++;
                                break;
                            }
                            if (this.spriteY[s] >= areaY1) {
                                this.timer[s] = 0;
                                this.phase[s] = 0;
                                break;
                            }
                            // The return moves 1 pixel per tick until the opposite corner, where
                            // the next stroke starts with phase 0.
                            this.spriteY[s]++;
                            break;
                        }
                        case 1: {
                            if (this.timer[s] == 0) {
                                if (this.spriteX[s] <= areaX0) {
                                    this.timer[s] = 1;
                                    this.phase[s] = 0;
                                    break;
                                }
                                this.spriteX[s] -= this.phase[s];
                                this.phase[s]++;
                                break;
                            }
                            if (this.spriteX[s] >= areaX1) {
                                this.timer[s] = 0;
                                this.phase[s] = 0;
                                break;
                            }
                            this.spriteX[s]++;
                            break;
                        }
                        case 2: {
                            if (this.timer[s] == 0) {
                                if (this.spriteY[s] >= areaY1) {
                                    this.timer[s] = 1;
                                    this.phase[s] = 0;
                                    break;
                                }
                                this.spriteY[s] += this.phase[s];
                                this.phase[s]++;
                                break;
                            }
                            if (this.spriteY[s] <= areaY0) {
                                this.timer[s] = 0;
                                this.phase[s] = 0;
                                break;
                            }
                            this.spriteY[s]--;
                            break;
                        }
                        default: {
                            if (this.timer[s] == 0) {
                                if (this.spriteX[s] >= areaX1) {
                                    this.timer[s] = 1;
                                    this.phase[s] = 0;
                                    break;
                                }
                                this.spriteX[s] += this.phase[s];
                                this.phase[s]++;
                                break;
                            }
                            if (this.spriteX[s] <= areaX0) {
                                this.timer[s] = 0;
                                this.phase[s] = 0;
                                break;
                            }
                            this.spriteX[s]--;
                        }
                    }
                    break;
                }
                case 5: {
                    // Type 5 repeats every 30 ticks. From tick 0 it steps through frames 0 to 5
                    // every 2 ticks and carries flag 2 until tick 10. From tick 11 it cannot hit
                    // the player and drawScene hides it.
                    this.timer[s] = (short) ((this.timer[s] + 1) % 30);
                    if (0 == this.timer[s]) {
                        this.frameIndex[s] = 0;
                        this.flags[s] |= 2;
                    }
                    if (2 == this.timer[s]) {
                        this.frameIndex[s] = 1;
                    }
                    if (4 == this.timer[s]) {
                        this.frameIndex[s] = 2;
                    }
                    if (6 == this.timer[s]) {
                        this.frameIndex[s] = 3;
                    }
                    if (8 == this.timer[s]) {
                        this.frameIndex[s] = 4;
                    }
                    if (10 == this.timer[s]) {
                        this.frameIndex[s] = 5;
                    }
                    if (this.timer[s] != 11) break;
                    this.flags[s] &= ~2;
                    break;
                }
                case 6: 
                case 7: 
                case 8: 
                case 9: 
                case 10: {
                    break;
                }
                // Type 11 counts down from randomRange(15) + 20 and then restarts. Its frame
                // changes only while the count is below 3, giving frames 2, 1, 0 at the end of
                // each countdown.
                case 11: {
                    if (this.timer[s] == 0) {
                        this.timer[s] = (short) (this.randomRange(15) + 20);
                    }
                    this.timer[s]--;
                    if (this.timer[s] < 0) {
                        this.timer[s] = 0;
                    }
                    if (this.timer[s] < 3) {
                        this.frameIndex[s] = (byte) this.timer[s];
                    }
                    // When the player stands exactly on it in modes 0 to 4, the sprite is removed,
                    // the player enters mode 4, and dialogIndex -3 opens messages[1]. Removing the
                    // last one lets exitOpen turn true on the next update.
                    if (this.playerX % 16 != 0 || this.playerY % 16 != 0 || this.mode >= 5 || this.playerX != this.spriteX[s] || this.playerY != this.spriteY[s]) break;
                    this.mode = 4;
                    this.spriteType[s] = -1;
                    this.frame = 0;
                    this.dialogIndex = -3;
                    break;
                }
                case 13: {
                    // Type 13 is pushable and settles once it rests on tile 9. On the first
                    // aligned tick there it clears flag 8, so it can no longer be pushed. On the
                    // next tick it shows frame 1. On the third it writes tile 8 into its cell and
                    // is removed, leaving a walkable cell.
                    if (this.spriteX[s] % 16 != 0 || this.spriteY[s] % 16 != 0) break;
                    if (this.timer[s] == 0) {
                        int fx = this.spriteX[s] / 16;
                        int fy = this.spriteY[s] / 16;
                        if (this.tiles[fy][fx] == 9) {
                            this.flags[s] &= ~8;
                            this.timer[s] = 1;
                            break;
                        }
                        break;
                    }
                    if (this.timer[s] == 1) {
                        this.frameIndex[s] = 1;
                        this.timer[s] = 2;
                        break;
                    }
                    if (this.timer[s] != 2) break;
                    int fx = this.spriteX[s] / 16;
                    int fy = this.spriteY[s] / 16;
                    this.tiles[fy][fx] = 8;
                    this.spriteType[s] = -1;
                    break;
                }
                case 14: {
                    // Type 14 sends a player standing on it in modes 0 to 4 into mode 5. The
                    // target cell comes from behavior (column) and areaMin (row).
                    if (this.playerX % 16 != 0 || this.playerY % 16 != 0 || this.mode >= 5 || this.playerX != this.spriteX[s] || this.playerY != this.spriteY[s]) break;
                    this.frame = 0;
                    this.mode = 5;
                    this.pendingX = this.behavior[s] * 16;
                    this.pendingY = this.areaMin[s] * 16;
                    break;
                }
                case 16: {
                    int fx = this.spriteX[s] / 16;
                    int fy = this.spriteY[s] / 16;
                    // Type 16 with behavior 5 controls the entry just before it in the table, so
                    // the map must list the two together. While any entity, player or sprite, is
                    // on its cell, a type 6 entry there gets frame 1 and loses flag 4, so it can
                    // be entered. Otherwise that entry gets frame 0 and flag 4 again on every
                    // tick. Slot 0 is skipped.
                    boolean hit = this.occupancy[fy][fx] != -2 && this.occupancy[fy][fx] != s;
                    switch (this.behavior[s]) {
                        case 5: {
                            if (s == 0) break;
                            if (hit && this.spriteType[s - 1] == 6) {
                                this.frameIndex[s - 1] = 1;
                                this.flags[s - 1] &= ~4;
                                break;
                            }
                            this.frameIndex[s - 1] = 0;
                            this.flags[s - 1] |= 4;
                        }
                    }
                    break;
                }
                case 15: {
                    // Type 15 opens its dialog once per visit. Timer 1 blocks repeats while the
                    // player stays on it, and any tick with the player aligned elsewhere rearms
                    // it. The exit trigger added by loadLevel uses index -2.
                    if (this.playerX % 16 != 0 || this.playerY % 16 != 0) break;
                    if (this.playerX == this.spriteX[s] && this.playerY == this.spriteY[s]) {
                        if (this.timer[s] != 0) break;
                        this.dialogIndex = this.behavior[s];
                        this.timer[s] = 1;
                        break;
                    }
                    this.timer[s] = 0;
                    break;
                }
                default: {
                    // Types without a case, such as 12, are removed on their first tick.
                    this.spriteType[s] = -1;
                }
            }
            // Contact test: a flag 2 sprite within 13 pixels hits the player only in modes 0 and
            // 1. In the other modes only the clock can cause a hit.
            if (!near || (this.flags[s] & 2) == 0 || this.mode != 1 && this.mode != 0) continue;
            playerHit = true;
            this.frame = 0;
        }
        int startTileX = -1;
        int startTileY = -1;
        // Records the cell the player starts the tick on, for the tile 1 check after the move.
        if (this.playerX % 16 == 0 && this.playerY % 16 == 0 && this.mode <= 4) {
            startTileX = this.playerX / 16;
            startTileY = this.playerY / 16;
        }
        switch (this.mode) {
            case 0: {
                boolean move = true;
                if (upHeld) {
                    this.facing = 0;
                } else if (downHeld) {
                    this.facing = 2;
                } else if (leftHeld) {
                    this.facing = 3;
                } else if (rightHeld) {
                    this.facing = 1;
                } else {
                    move = false;
                }
                if (!move) break;
                // resolveStep's result becomes the new mode directly: 0 stays, 1 walks, 2 pushes,
                // 3 slides.
                this.mode = this.resolveStep(this.facing);
                break;
            }
            case 1: {
                // Walking moves 4 pixels per tick, so a cell takes 4 ticks, and the frame cycles 0
                // to 2.
                this.frame = (this.frame + 1) % 3;
                switch (this.facing) {
                    case 0: {
                        this.playerY -= 4;
                        break;
                    }
                    case 2: {
                        this.playerY += 4;
                        break;
                    }
                    case 3: {
                        this.playerX -= 4;
                        break;
                    }
                    default: {
                        this.playerX += 4;
                    }
                }
                if (this.playerX % 16 != 0) break;
                if (this.playerY % 16 != 0) break;
                // On arrival resolveStep(-1) tests the new cell. Tile 0 starts a slide (3), and a
                // blocking tile stops the player (0). On a normal tile, held keys chain the next
                // step with no standing tick in between.
                this.mode = this.resolveStep(-1);
                if (this.mode != 1) break;
                this.mode = 0;
                boolean move = true;
                if (upHeld) {
                    this.facing = 0;
                } else if (downHeld) {
                    this.facing = 2;
                } else if (leftHeld) {
                    this.facing = 3;
                } else if (rightHeld) {
                    this.facing = 1;
                } else {
                    move = false;
                }
                if (!move) break;
                this.mode = this.resolveStep(this.facing);
                break;
            }
            case 2: {
                // Pushing moves the player and pushedSprite 2 pixels per tick, so a cell takes 8
                // ticks. The sprite appears in the grid again once it is aligned.
                this.frame = (this.frame + 1) % 3;
                switch (this.facing) {
                    case 0: {
                        this.playerY -= 2;
                        this.spriteY[this.pushedSprite] -= 2;
                        break;
                    }
                    case 2: {
                        this.playerY += 2;
                        this.spriteY[this.pushedSprite] += 2;
                        break;
                    }
                    case 3: {
                        this.playerX -= 2;
                        this.spriteX[this.pushedSprite] -= 2;
                        break;
                    }
                    default: {
                        this.playerX += 2;
                        this.spriteX[this.pushedSprite] += 2;
                    }
                }
                if (this.playerX % 16 != 0) break;
                if (this.playerY % 16 != 0) break;
                this.mode = 0;
                boolean move = true;
                if (upHeld) {
                    this.facing = 0;
                } else if (downHeld) {
                    this.facing = 2;
                } else if (leftHeld) {
                    this.facing = 3;
                } else if (rightHeld) {
                    this.facing = 1;
                } else {
                    move = false;
                }
                if (!move) break;
                this.mode = this.resolveStep(this.facing);
                break;
            }
            case 3: {
                // Sliding moves 8 pixels per tick. While the cell reached is tile 0, the result of
                // the next step in the same direction becomes the mode. On any other tile the
                // slide ends in mode 0.
                switch (this.facing) {
                    case 0: {
                        this.playerY -= 8;
                        break;
                    }
                    case 2: {
                        this.playerY += 8;
                        break;
                    }
                    case 3: {
                        this.playerX -= 8;
                        break;
                    }
                    default: {
                        this.playerX += 8;
                    }
                }
                if (this.playerX % 16 != 0) break;
                if (this.playerY % 16 != 0) break;
                this.mode = this.resolveStep(-1);
                if (this.mode == 3) {
                    this.mode = this.resolveStep(this.facing);
                    break;
                }
                this.mode = 0;
                break;
            }
            case 4: {
                // Mode 4 turns the player one quarter each tick for 4 ticks. drawPlayer
                // shows the alert image from frame 4, and the mode ends at frame 7.
                this.frame = this.frame + 1;
                if (this.frame < 5) {
                    this.facing = (this.facing + 1) % 4;
                }
                if (this.frame != 7) break;
                this.mode = 0;
                this.frame = 0;
                break;
            }
            case 5: {
                // Mode 5 turns a quarter per tick for 4 ticks and switches to mode 6 on the fifth
                // tick.
                this.frame = this.frame + 1;
                if (this.frame < 5) {
                    this.facing = (this.facing + 1) % 4;
                }
                if (this.frame != 5) break;
                this.mode = 6;
                this.frame = 0;
                break;
            }
            case 6: {
                // Mode 6 pans the camera 8 pixels per axis per tick toward the view of the target.
                // It first places the player on the target to get that view from clampCamera. It
                // then parks the player at the panned corner plus (80, 88), so the clampCamera
                // call after the switch reproduces the pan. When both axes match, the player lands
                // on the target.
                int scrollX = this.cameraX;
                int scrollY = this.cameraY;
                this.playerX = this.pendingX;
                this.playerY = this.pendingY;
                this.clampCamera();
                if (scrollX < this.cameraX) {
                    if ((scrollX += 8) > this.cameraX) {
                        scrollX = this.cameraX;
                    }
                } else if (scrollX > this.cameraX && (scrollX -= 8) < this.cameraX) {
                    scrollX = this.cameraX;
                }
                if (scrollY < this.cameraY) {
                    if ((scrollY += 8) > this.cameraY) {
                        scrollY = this.cameraY;
                    }
                } else if (scrollY > this.cameraY && (scrollY -= 8) < this.cameraY) {
                    scrollY = this.cameraY;
                }
                this.playerX = scrollX + 80;
                this.playerY = scrollY + 88;
                if (scrollX != this.cameraX || scrollY != this.cameraY) break;
                this.playerX = this.pendingX;
                this.playerY = this.pendingY;
                this.mode = 0;
                break;
            }
            case 7: {
                int scrollX;
                int scrollY;
                // With more than one life, mode 7 walks the player back to spawn at 4 pixels per
                // axis per tick. On the first tick that leaves the camera unmoved, the clock,
                // position and mode are reset and a life is taken. Otherwise lives becomes 0.
                if (this.lives > 1) {
                    if (this.playerX < this.spawnX) {
                        if ((this.playerX += 4) > this.spawnX) {
                            this.playerX = this.spawnX;
                        }
                    } else if (this.playerX > this.spawnX && (this.playerX -= 4) < this.spawnX) {
                        this.playerX = this.spawnX;
                    }
                    if (this.playerY < this.spawnY) {
                        if ((this.playerY += 4) > this.spawnY) {
                            this.playerY = this.spawnY;
                        }
                    } else if (this.playerY > this.spawnY && (this.playerY -= 4) < this.spawnY) {
                        this.playerY = this.spawnY;
                    }
                    scrollX = this.cameraX;
                    scrollY = this.cameraY;
                    this.clampCamera();
                    if (scrollX != this.cameraX || scrollY != this.cameraY) break;
                    this.timeLeft = this.timeLimit;
                    this.playerX = this.spawnX;
                    this.playerY = this.spawnY;
                    this.facing = 1;
                    this.mode = 0;
                    this.frame = 0;
                    --this.lives;
                    break;
                }
                this.lives = 0;
                break;
            }
            case 8: {
                // Mode 8 lasts 20 ticks after the hit, then moves to mode 7, which runGame answers
                // by ending the level.
                this.frame = this.frame + 1;
                if (this.frame <= 20) break;
                this.mode = 7;
            }
        }
        // The camera follows the player on every tick, after the mode step.
        this.clampCamera();
        // Tile 1 turns into tile 12 once the player steps off it. 12 is outside the walkable 0 to
        // 8, so such a cell can be crossed only once.
        if (startTileX >= 0 && startTileY >= 0 && (this.playerX % 16 != 0 || this.playerY % 16 != 0) && this.tiles[startTileY][startTileX] == 1) {
            this.tiles[startTileY][startTileX] = 12;
        }
        // compact the sprite table, dropping removed entries (type -1)
        int kept = 0;
        // Compaction keeps the surviving sprites in their relative order, which the type 16 rule
        // relies on, and moves pushedSprite along with its sprite.
        for (int s = 0; s < this.spriteCount; ++s) {
            if (this.spriteType[s] == -1) continue;
            if (kept != s) {
                this.spriteType[kept] = this.spriteType[s];
                this.spriteX[kept] = this.spriteX[s];
                this.spriteY[kept] = this.spriteY[s];
                this.frameIndex[kept] = this.frameIndex[s];
                this.flags[kept] = this.flags[s];
                this.behavior[kept] = this.behavior[s];
                this.areaMin[kept] = this.areaMin[s];
                this.areaMax[kept] = this.areaMax[s];
                this.extra[kept] = this.extra[s];
                this.timer[kept] = this.timer[s];
                this.phase[kept] = this.phase[s];
                this.counterA[kept] = this.counterA[s];
                this.counterB[kept] = this.counterB[s];
                if (this.pushedSprite == s) {
                    this.pushedSprite = kept;
                }
            }
            ++kept;
        }
        this.spriteCount = kept;
        // timeLeft stops at 0 and does not go negative.
        if (this.timeLeft > 0) {
            --this.timeLeft;
        }
        // When the clock runs out the player is hit, unless it is already in mode 7 or 8.
        if (this.timeLeft == 0 && this.mode != 8 && this.mode != 7) {
            playerHit = true;
        }
        // A hit replaces whatever mode the player step chose this tick.
        if (playerHit) {
            this.mode = 8;
            this.frame = 0;
        }
    }

    /**
     * Draws the 11x12 visible cells, one more per axis when the view sits between cells, then the
     * sprites and player sorted by Y, then the HUD. The painter is translated by the sub-cell
     * offset so every tile lands on a 16-pixel grid. The translation is undone before the HUD.
     */
    private void drawScene() {
        int tileX = this.cameraX / 16;
        int tileY = this.cameraY / 16;
        int offX = this.cameraX % 16;
        int offY = this.cameraY % 16;
        // With cameraX 37, tileX is 2 and offX is 5, so 12 columns are needed to cover the
        // 176-pixel width.
        int colSpan = 11 + (offX == 0 ? 0 : 1);
        int rowSpan = 12 + (offY == 0 ? 0 : 1);
        painter.translate(-offX, -offY);
        painter.setClip(offX, offY, 176, 192);
        for (int r = 0; r < rowSpan; ++r) {
            for (int c = 0; c < colSpan; ++c) {
                int drawX = c * 16;
                int drawY = r * 16;
                byte tileId = this.tiles[tileY + r][tileX + c];
                // Tile ids below 0 or above 23 are not drawn, since tileImages has 24 entries.
                if (tileId <= -1 || tileId >= 24) continue;
                painter.drawImageAt(this.tileImages[tileId], drawX, drawY, Graphics.LEFT | Graphics.TOP);
            }
        }
        painter.setClip(offX, offY, 176, 192);
        // the player is appended as a temporary sprite of type -1 so it is depth-sorted with the others
        this.spriteType[this.spriteCount] = -1;
        this.spriteX[this.spriteCount] = (short) this.playerX;
        this.spriteY[this.spriteCount] = (short) this.playerY;
        ++this.spriteCount;
        int visibleCount = 0;
        // Sprites up to one cell outside the view still count as visible, so those partly on
        // screen are drawn.
        int minX = (tileX - 1) * 16;
        int maxX = (tileX + colSpan) * 16;
        int minY = (tileY - 1) * 16;
        int maxY = (tileY + rowSpan) * 16;
        for (int s = 0; s < this.spriteCount; ++s) {
            if (this.spriteX[s] < minX || this.spriteX[s] > maxX || this.spriteY[s] < minY || this.spriteY[s] > maxY) continue;
            this.drawOrder[visibleCount] = (short) s;
            ++visibleCount;
        }
        // Selection sort by spriteY, smallest first, so lower sprites are drawn later and overlap
        // the ones above them.
        for (int sorted = 1; sorted < visibleCount; ++sorted) {
            int minIndex = sorted - 1;
            short minValue = this.spriteY[this.drawOrder[minIndex]];
            for (int probe = sorted; probe < visibleCount; ++probe) {
                short value = this.spriteY[this.drawOrder[probe]];
                if (value >= minValue) continue;
                minIndex = probe;
                minValue = value;
            }
            short swap = this.drawOrder[sorted - 1];
            this.drawOrder[sorted - 1] = this.drawOrder[minIndex];
            this.drawOrder[minIndex] = swap;
        }
        for (int d = 0; d < visibleCount; ++d) {
            short s = this.drawOrder[d];
            byte type = this.spriteType[s];
            // Local coordinates are relative to the cell-aligned corner, and the translation turns
            // them into screen positions. A sprite at x 64 with cameraX 37 is drawn at 64 - 32 - 5
            // = 27.
            int localX = this.spriteX[s] - tileX * 16;
            int localY = this.spriteY[s] - tileY * 16;
            painter.setColor(0xFFFFFF);
            switch (type) {
                case -1: {
                    // The player entry is always drawn from the last slot rather than from s.
                    // drawPlayer can change the clip, so it is set again afterwards.
                    this.drawPlayer(this.spriteCount - 1, tileX * 16, tileY * 16);
                    painter.setClip(offX, offY, 176, 192);
                    break;
                }
                case 0: {
                    painter.drawImageAt(this.spriteFrames[type][this.frameIndex[s]], localX + offsetX[this.spriteType[s]], localY + offsetY[this.spriteType[s]], Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 1: 
                case 2: 
                case 3: {
                    // Twelve-frame types store three frames per direction, so the image is
                    // frameIndex + behavior * 3.
                    painter.drawImageAt(this.spriteFrames[type][this.frameIndex[s] + this.behavior[s] * 3], localX + offsetX[this.spriteType[s]], localY + offsetY[this.spriteType[s]], Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 4: {
                    // Type 4 shows one of its two frames, chosen by whether behavior is even or
                    // odd.
                    painter.drawImageAt(this.spriteFrames[type][this.behavior[s] % 2], localX + offsetX[this.spriteType[s]], localY + offsetY[this.spriteType[s]], Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 5: {
                    // Type 5 is hidden from tick 11 of its cycle, the part in which it cannot hit.
                    if (this.timer[s] >= 11) break;
                    painter.drawImageAt(this.spriteFrames[type][this.frameIndex[s]], localX + offsetX[this.spriteType[s]], localY + offsetY[this.spriteType[s]], Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 6: {
                    painter.drawImageAt(this.spriteFrames[type][this.frameIndex[s]], localX + offsetX[this.spriteType[s]], localY + offsetY[this.spriteType[s]], Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 7: 
                case 8: 
                case 9: 
                case 10: {
                    painter.drawImageAt(this.spriteFrames[type][0], localX + offsetX[this.spriteType[s]], localY + offsetY[this.spriteType[s]], Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 11: {
                    painter.drawImageAt(this.spriteFrames[type][this.frameIndex[s]], localX + offsetX[this.spriteType[s]], localY + offsetY[this.spriteType[s]], Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 13: {
                    painter.drawImageAt(this.spriteFrames[type][this.frameIndex[s]], localX + offsetX[this.spriteType[s]], localY + offsetY[this.spriteType[s]], Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Removes the temporary player slot.
        --this.spriteCount;
        painter.translate(offX, offY);
        painter.setClip(0, 0, 176, 192);
        // timeLeft 754 gives 75 seconds, shown as 1:15. 65 seconds leaves a one-digit remainder,
        // so ":0" pads it to 1:05. lives selects the digit image drawn after the sign.
        int seconds = this.timeLeft / 10;
        int secondsPart = seconds % 60;
        String separator = 1 == String.valueOf(secondsPart).length() ? ":0" : ":";
        this.drawNumber(12, 2, String.valueOf(seconds / 60) + separator + secondsPart, this.lives);
        painter.setClip(offX, offY, 176, 208);
    }

    /**
     * Chooses the start level among the levels already reached (saveData.levelsReached), changed
     * with left/right. It returns a 0-based level, or -1 on cancel. With levelsReached 0 the choice
     * stays at level 1.
     */
    private int runLevelSelect() {
        String[] labels = this.screenHelper.readStrings(this.textPath, 70, 4);
        int selected = 0;
        int rowIndex = 0;
        boolean done = false;
        boolean changed = true;
        this.setSoftKeys(labels[1], labels[2]);
        this.setQueueEnabled(true);
        resetFrameTimer();
        while (!done) {
            byte event;
            if (changed) {
                int top = 10;
                int left = 5;
                this.painter.drawImageAt(this.panelImage, left, top, Graphics.LEFT | Graphics.TOP);
                this.painter.setColor(0xFFFFFF);
                this.drawText(painter.getGraphics(), labels[0], 88, top + 7, Graphics.HCENTER | Graphics.TOP);
                this.drawText(painter.getGraphics(), labels[3], left + 20, top + 30, Graphics.LEFT | Graphics.TOP);
                this.drawText(painter.getGraphics(), String.valueOf(rowIndex + 1), left + 150, top + 30, Graphics.RIGHT | Graphics.TOP);
                if (this.isNoSoftKeys()) {
                    this.painter.setColor(0xFFFFFF);
                    this.drawSoftKeyHints(labels[1], labels[2]);
                }
                // selected never changes on this screen, so the cursor stays on its one row; up
                // and down only cause a redraw.
                int cursorY = top + 35 + selected * 20;
                this.painter.setColor(0xFF0000);
                this.painter.drawLineAt(left + 10, cursorY, left + 10, cursorY + 8);
                this.painter.drawLineAt(left + 10, cursorY, left + 10 + 4, cursorY + 4);
                this.painter.drawLineAt(left + 10, cursorY + 8, left + 10 + 4, cursorY + 4);
                changed = false;
            }
            this.throttleFrame(100);
            while ((event = pollEvent()) != -1) {
                if ((event & 0x80) != 0) continue;
                switch (event & 0x7F) {
                    case 12: {
                        changed = true;
                        break;
                    }
                    case 13: {
                        changed = true;
                        break;
                    }
                    case 14: {
                        if (this.saveData.levelsReached != 0) {
                            // Adding levelsReached before the modulo keeps the result from going
                            // negative. Example: rowIndex 0 with levelsReached 4 gives 3.
                            rowIndex = (rowIndex + this.saveData.levelsReached - 1) % this.saveData.levelsReached;
                        }
                        changed = true;
                        break;
                    }
                    case 15: {
                        if (this.saveData.levelsReached != 0) {
                            // Right wraps forward: rowIndex 3 with levelsReached 4 gives 0.
                            rowIndex = (rowIndex + 1) % this.saveData.levelsReached;
                        }
                        changed = true;
                        break;
                    }
                    case 17: {
                        done = true;
                        break;
                    }
                    case 18: {
                        this.setQueueEnabled(false);
                        this.removeSoftKeys();
                        return -1;
                    }
                }
            }
        }
        this.setQueueEnabled(false);
        this.removeSoftKeys();
        // saveData is saved when a level is chosen, but not on cancel.
        this.saveData.save();
        return rowIndex;
    }

    /**
     * Reads two strings from text index 2: the page text, split on '|' into lines, and the
     * soft-key label. Shows them 9 lines per page on the panel image.
     */
    public final void showAbout() {
        String[] texts = this.screenHelper.readStrings(this.textPath, 2, 2);
        this.drawPagedDialog(5, 10, this.panelImage.getWidth(), this.panelImage.getHeight(), this.screenHelper.split(texts[0], '|'), texts[1], 9, this.panelImage);
        texts = null;
    }

    /**
     * Same layout as showAbout, using the two strings at text index 0.
     */
    public final void showCredits() {
        String[] texts = this.screenHelper.readStrings(this.textPath, 0, 2);
        this.drawPagedDialog(5, 10, this.panelImage.getWidth(), this.panelImage.getHeight(), this.screenHelper.split(texts[0], '|'), texts[1], 9, this.panelImage);
        texts = null;
    }

    /**
     * Shows image 13 of the second pack at the top and the prologue text under it, 4 lines per
     * page, with no soft-key label and no background image.
     */
    private void showPrologue() {
        String[] texts = this.screenHelper.readStrings(this.textPath, 4, 1);
        Image image = ResourceLoader.loadImages(this.dataPath1, 13, 1)[0];
        int top = 10;
        this.screenHelper.fillBackground(this.painter, 0);
        this.painter.drawImageAt(image, 0, top, Graphics.LEFT | Graphics.TOP);
        this.drawPagedDialog(0, top + image.getHeight(), 181, 208 - (top + image.getHeight() - 5), this.screenHelper.split(texts[0], '|'), null, 4, null);
        texts = null;
        System.gc();
    }

    /**
     * Title menu: six image rows over the title picture, starting at titleMenuRow and wrapping
     * with the arrows. Confirm (17) returns the row; other keys, including 18, are ignored.
     * images[1 + i] is row i and images[7 + i] is its highlighted form.
     */
    private int runTitleMenu() {
        int selected = this.titleMenuRow;
        boolean done = false;
        int blinkPhase = 0;
        Image[] images = ResourceLoader.loadImages(this.dataPath1, 0, 13);
        this.setQueueEnabled(true);
        resetFrameTimer();
        while (!done) {
            this.painter.drawImageAt(this.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < 6; ++i) {
                if (i != selected) {
                    this.painter.drawImageAt(images[1 + i], 10, 104 + i * 14, Graphics.LEFT | Graphics.TOP);
                    continue;
                }
                this.painter.drawImageAt(images[1 + i + 6], 10, 104 + i * 14, Graphics.LEFT | Graphics.TOP);
            }
            blinkPhase = (blinkPhase + 1) % 8;
            if (this.isNoSoftKeys()) {
                this.painter.setColor(0xFFFFFF);
            }
            this.throttleFrame(100);
            byte event;
            while ((event = pollEvent()) != -1) {
                if ((event & 0x80) != 0) continue;
                switch (event & 0x7F) {
                    case 17: {
                        done = true;
                        break;
                    }
                    case 12: 
                    case 14: {
                        // Up or left from row 0 gives (0 + 5) % 6 = 5.
                        selected = (selected + 6 - 1) % 6;
                        break;
                    }
                    case 13: 
                    case 15: {
                        selected = (selected + 1) % 6;
                        break;
                    }
                }
            }
        }
        this.setQueueEnabled(false);
        this.removeSoftKeys();
        return selected;
    }

    /**
     * Settings page with two rows, sound (0) and language (1). Confirm toggles the highlighted
     * setting and applies it at once. Cancel (18) leaves, and saveData is saved on the way out.
     */
    private void runSettings() {
        String[] labels = this.screenHelper.readStrings(this.textPath, 39, 9);
        int selected = 0;
        boolean done = false;
        boolean changed = true;
        this.setSoftKeys(labels[1], labels[2]);
        this.setQueueEnabled(true);
        resetFrameTimer();
        while (!done) {
            byte event;
            if (changed) {
                int top = 10;
                int left = 5;
                this.painter.drawImageAt(this.panelImage, left, top, Graphics.LEFT | Graphics.TOP);
                this.painter.setColor(0xFFFFFF);
                this.drawText(this.painter.getGraphics(), labels[0], 88, top + 10, Graphics.HCENTER | Graphics.TOP);
                this.drawText(this.painter.getGraphics(), labels[3], left + 20, top + 35, Graphics.LEFT | Graphics.TOP);
                this.drawText(this.painter.getGraphics(), this.saveData.soundEnabled ? labels[4] : labels[5], left + 150, top + 35, Graphics.RIGHT | Graphics.TOP);
                this.drawText(this.painter.getGraphics(), labels[6], left + 20, top + 55, Graphics.LEFT | Graphics.TOP);
                this.drawText(this.painter.getGraphics(), this.saveData.language == 0 ? labels[7] : labels[8], left + 150, top + 55, Graphics.RIGHT | Graphics.TOP);
                if (this.isNoSoftKeys()) {
                    this.painter.setColor(0xFFFFFF);
                    this.drawSoftKeyHints(labels[1], labels[2]);
                }
                int cursorY = top + 35 + selected * 20;
                this.painter.setColor(0xFF0000);
                this.painter.drawLineAt(left + 10, cursorY + 2, left + 10, cursorY + 2 + 8);
                this.painter.drawLineAt(left + 10, cursorY + 2, left + 10 + 4, cursorY + 2 + 4);
                this.painter.drawLineAt(left + 10, cursorY + 2 + 8, left + 10 + 4, cursorY + 2 + 4);
                changed = false;
            }
            this.throttleFrame(100);
            while ((event = pollEvent()) != -1) {
                if ((event & 0x80) != 0) continue;
                switch (event & 0x7F) {
                    case 18: {
                        done = true;
                        break;
                    }
                    case 17: {
                        switch (selected) {
                            case 0: {
                                this.saveData.soundEnabled = !this.saveData.soundEnabled;
                                this.updateMusic();
                                break;
                            }
                            case 1: {
                                // Language alternates between 0 and 1, and applyLanguage reloads
                                // the texts that runGame and the level cards use.
                                this.saveData.language = (this.saveData.language + 1) % 2;
                                this.applyLanguage();
                            }
                        }
                        changed = true;
                        break;
                    }
                    case 12: 
                    case 14: {
                        // With only two rows, either direction moves to the other row.
                        selected = (selected + 1) % 2;
                        changed = true;
                        break;
                    }
                    case 13: 
                    case 15: {
                        selected = (selected + 1) % 2;
                        changed = true;
                    }
                }
            }
        }
        this.setQueueEnabled(false);
        this.removeSoftKeys();
        this.saveData.save();
    }

    /**
     * Draws the bar for the current loadedImages count and repaints at once, so it shows while
     * loading continues.
     */
    public final void showLoadingProgress() {
        this.screenHelper.drawLoadingBar(this.painter, loadedImages);
        this.repaintCanvas();
    }

    /**
     * Shows lines in pages of linesPerPage, in a box at (left, top), until confirm or cancel. The
     * box is drawn over image, or over a black fill when image is null, and is redrawn every
     * frame. Down (13) and up (12) change page within range, and blinking red arrows on the right
     * show where more pages lie.
     */
    private final void drawPagedDialog(int left, int top, int width, int height, String[] lines, String softLeft, int linesPerPage, Image image) {
        // The page count rounds up: 20 lines at 9 per page give 2 + 1 = 3 pages.
        int pageCount = lines.length / linesPerPage + (lines.length % linesPerPage == 0 ? 0 : 1);
        int page = 0;
        int blinkCount = 0;
        boolean firstPage = true;
        boolean done = false;
        this.setSoftKeys(softLeft, null);
        this.setQueueEnabled(true);
        resetFrameTimer();
        while (!done) {
            byte event;
            if (image != null) {
                this.painter.drawImageAt(image, left, top, Graphics.LEFT | Graphics.TOP);
            } else {
                painter.setColor(0);
                this.painter.fillRect(left, top, width, height);
            }
            painter.setColor(0xFFFFFF);
            for (int line = 0; line < linesPerPage; ++line) {
                if (firstPage || line != 0 || line != linesPerPage - 1) {
                    int index = page * linesPerPage + line;
                    if (index < lines.length && lines[index] != null) {
                        this.drawText(this.painter.getGraphics(), lines[index], 88, top + 7 + line * 15, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            firstPage = false;
            blinkCount = (blinkCount + 1) % 8;
            int imageWidth = image == null ? width : image.getWidth();
            int imageHeight = image == null ? height : image.getHeight();
            // The arrows show for 4 of every 8 frames. Page 0 gets the down arrow, the last page
            // the up arrow, and middle pages both.
            if (blinkCount < 4) {
                this.painter.setColor(0xFF0000);
                if (page == 0) {
                    this.painter.drawLineAt(left + imageWidth - 18, top + imageHeight - 14, left + imageWidth - 18 + 8, top + imageHeight - 14);
                    this.painter.drawLineAt(left + imageWidth - 18, top + imageHeight - 14, left + imageWidth - 18 + 4, top + imageHeight - 14 + 4);
                    this.painter.drawLineAt(left + imageWidth - 18 + 8, top + imageHeight - 14, left + imageWidth - 18 + 4, top + imageHeight - 14 + 4);
                } else if (page == pageCount - 1) {
                    this.painter.drawLineAt(left + imageWidth - 18, top + 12, left + imageWidth - 18 + 8, top + 12);
                    this.painter.drawLineAt(left + imageWidth - 18, top + 12, left + imageWidth - 18 + 4, top + 12 - 4);
                    this.painter.drawLineAt(left + imageWidth - 18 + 8, top + 12, left + imageWidth - 18 + 4, top + 12 - 4);
                } else {
                    this.painter.drawLineAt(left + imageWidth - 18, top + 12, left + imageWidth - 18 + 8, top + 12);
                    this.painter.drawLineAt(left + imageWidth - 18, top + 12, left + imageWidth - 18 + 4, top + 12 - 4);
                    this.painter.drawLineAt(left + imageWidth - 18 + 8, top + 12, left + imageWidth - 18 + 4, top + 12 - 4);
                    this.painter.drawLineAt(left + imageWidth - 18, top + imageHeight - 14, left + imageWidth - 18 + 8, top + imageHeight - 14);
                    this.painter.drawLineAt(left + imageWidth - 18, top + imageHeight - 14, left + imageWidth - 18 + 4, top + imageHeight - 14 + 4);
                    this.painter.drawLineAt(left + imageWidth - 18 + 8, top + imageHeight - 14, left + imageWidth - 18 + 4, top + imageHeight - 14 + 4);
                }
            }
            if (this.isNoSoftKeys() && softLeft != null) {
                this.painter.setColor(0xFFFFFF);
                this.drawSoftKeyHints(softLeft, null);
            }
            this.throttleFrame(80);
            while ((event = pollEvent()) != -1) {
                if ((event & 0x80) != 0) continue;
                switch (event & 0x7F) {
                    case 17: 
                    case 18: {
                        done = true;
                        break;
                    }
                    case 13: {
                        if (page >= pageCount - 1) break;
                        ++page;
                        firstPage = true;
                        break;
                    }
                    case 12: {
                        if (page <= 0) break;
                        --page;
                        firstPage = true;
                    }
                }
            }
        }
        this.setQueueEnabled(false);
        this.removeSoftKeys();
    }

    /**
     * Language 0 reads texts from /t.en and any other value from /t.th. titles and menuLabels are
     * reloaded at once so later screens use the new language.
     */
    public final void applyLanguage() {
        if (this.saveData.language == 0) {
            this.textPath = "/t.en";
        } else {
            this.textPath = "/t.th";
        }
        this.titles = this.screenHelper.readStrings(this.textPath, 74, 5);
        this.menuLabels = this.screenHelper.readStrings(this.textPath, 79, 4);
    }

    /**
     * Puts the player at (80, 88) of the 176x192 view, then clamps to the map. With 20 columns
     * maxX is 320 - 176 = 144, so a player at x 300 gives 220 and the camera stops at 144.
     */
    private void clampCamera() {
        this.cameraX = this.playerX - 80;
        this.cameraY = this.playerY - 88;
        int maxX = this.cols * 16 - 176;
        if (this.cameraX > maxX) {
            this.cameraX = maxX;
        } else if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        int maxY = this.rows * 16 - 192;
        if (this.cameraY > maxY) {
            this.cameraY = maxY;
        } else if (this.cameraY < 0) {
            this.cameraY = 0;
        }
    }

    /**
     * Starts or stops the song to match soundEnabled.
     */
    public final void updateMusic() {
        if (this.saveData.soundEnabled) {
            this.sound.playSong();
        } else {
            this.sound.stopSong();
        }
    }
}
