package app.game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {
    public static final char[] FONT_CHARS = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.',
            '\u0001', '\0'};
    private static GameMidlet instance;
    private Canvas screen;
    protected Painter painter;
    protected Random random;
    protected int loadedImages;
    private Image buffer;
    private Graphics graphics;
    private int repaintRequests;
    private boolean[] keyStates;
    private byte[] eventQueue;
    private boolean queueOn;
    private boolean repeatsEnabled;
    private int queueRead;
    private int queueWrite;
    private boolean remapSoftKeys;
    private Command leftCommand;
    private Command rightCommand;
    private int softKeyMode;
    private Thread loopThread;
    protected String dataPath0;
    protected String dataPath1;
    protected String dataPath2;
    protected String mapsPath;
    protected String songPath;
    protected String textPath;
    protected int commandType;
    protected long frameStart;

    protected GameMidlet() {
        instance = this;
        screen = null;
        random = new Random();
        repaintRequests = 0;
        keyStates = new boolean[25];
        eventQueue = new byte[64];
        queueOn = false;
        repeatsEnabled = false;
        queueRead = 0;
        queueWrite = 0;
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
        }
        remapSoftKeys = true;
        initStrings();
    }

    public static final GameMidlet getInstance() {
        return instance;
    }

    public abstract void showLoadingProgress();

    protected final void startApp() {
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    public abstract void gameLoop();

    public abstract void render(Painter painter);

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == leftCommand) {
            updateKey(17, 0);
            updateKey(17, 1);
        } else if (c == rightCommand) {
            updateKey(18, 0);
            updateKey(18, 1);
        } else {
            commandType = c.getCommandType();
            notifyWaiters();
        }
    }

    public final boolean isKeyDown(int key) {
        if (key >= 0 && key < keyStates.length) {
            return keyStates[key];
        }
        throw new IllegalArgumentException();
    }

    public final void setQueueEnabled(boolean enabled) {
        queueOn = enabled;
        queueWrite = 0;
        queueRead = 0;
    }

    public final byte pollEvent() {
        if (queueRead != queueWrite) {
            int i = queueRead;
            queueRead = (i + 1) % eventQueue.length;
            return eventQueue[i];
        }
        return -1;
    }

    public final void notifyWaiters() {
        synchronized (this) {
            notifyAll();
        }
    }

    protected final void resetFrameTimer() {
        frameStart = System.currentTimeMillis();
    }

    protected final void throttleFrame(int milliseconds) {
        try {
            if (milliseconds >= 0 && !isCanvasShown()) {
                while (!isCanvasShown()) {
                    Thread.sleep(500);
                }
                frameStart = System.currentTimeMillis();
                return;
            }
            repaintCanvas();
            long remaining = Math.abs(milliseconds) - (System.currentTimeMillis() - frameStart);
            if (remaining > 0) {
                Thread.sleep(remaining);
            }
            frameStart += milliseconds;
        } catch (Exception e) {
        }
    }

    public final int getCommandMode() {
        return 0;
    }

    public final void initSoftKeys() {
        softKeyMode = getCommandMode();
        if (softKeyMode != 0) {
            screen.setCommandListener(this);
        }
    }

    public final void setSoftKeys(String leftLabel, String rightLabel) {
        if (softKeyMode == 1) {
            removeSoftKeys();
            if (leftLabel == null) {
                leftLabel = "";
            }
            if (rightLabel == null) {
                rightLabel = "";
            }
            leftCommand = new Command(leftLabel, Command.OK, 1);
            rightCommand = new Command(rightLabel, Command.CANCEL, 1);
            screen.addCommand(leftCommand);
            screen.addCommand(rightCommand);
        } else if (softKeyMode == 2) {
            removeSoftKeys();
            if (leftLabel == null) {
                leftLabel = "";
            }
            if (rightLabel == null) {
                rightLabel = "";
            }
            leftCommand = new Command(rightLabel, Command.CANCEL, 1);
            rightCommand = new Command(leftLabel, Command.OK, 1);
            screen.addCommand(leftCommand);
            screen.addCommand(rightCommand);
        }
    }

    public final void removeSoftKeys() {
        if (!(leftCommand == null || rightCommand == null)) {
            screen.removeCommand(leftCommand);
            screen.removeCommand(rightCommand);
            leftCommand = null;
            rightCommand = null;
        }
    }

    public final boolean isNoSoftKeys() {
        return softKeyMode == 0;
    }

    protected final int randomRange(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    private final void initFonts() {
        painter.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    }

    private final void drawOverlay(Painter painter) {
    }

    private final int mapKeyCode(int keyCode) {
        int key = -1;
        switch (keyCode) {
            case -10:
                key = 20;
                break;
            case -8:
                key = 19;
                break;
            case -7:
                key = 18;
                break;
            case -6:
                key = 17;
                break;
            case -5:
                key = 16;
                break;
            case -4:
                key = 15;
                break;
            case -3:
                key = 14;
                break;
            case -2:
                key = 13;
                break;
            case -1:
                key = 12;
                break;
            case Canvas.KEY_POUND:
                key = 10;
                break;
            case Canvas.KEY_STAR:
                key = 11;
                break;
            case Canvas.KEY_NUM0:
                key = 0;
                break;
            case Canvas.KEY_NUM1:
                key = 1;
                break;
            case Canvas.KEY_NUM2:
                key = 2;
                break;
            case Canvas.KEY_NUM3:
                key = 3;
                break;
            case Canvas.KEY_NUM4:
                key = 4;
                break;
            case Canvas.KEY_NUM5:
                key = 5;
                break;
            case Canvas.KEY_NUM6:
                key = 6;
                break;
            case Canvas.KEY_NUM7:
                key = 7;
                break;
            case Canvas.KEY_NUM8:
                key = 8;
                break;
            case Canvas.KEY_NUM9:
                key = 9;
                break;
        }
        if (softKeyMode != 0 && (key == 17 || key == 18)) {
            return -1;
        }
        if (remapSoftKeys) {
            switch (key) {
                case 1:
                case 16:
                    return 17;
                case 2:
                    return 12;
                case 3:
                case 19:
                    return 18;
                case 4:
                    return 14;
                case 6:
                    return 15;
                case 8:
                    return 13;
            }
        }
        return key;
    }

    private final void initStrings() {
        System.getProperty("microedition.locale");
        textPath = "/t.en";
        dataPath0 = "/d0";
        dataPath1 = "/d1";
        dataPath2 = "/d2";
        mapsPath = "/maps";
        songPath = "/song.mid";
    }

    private final Canvas createCanvas() {
        Canvas canvas = DeviceUtil.createScreen();
        LightsHelper.lightsOn();
        return canvas;
    }

    public final boolean isCanvasShown() {
        return screen.isShown();
    }

    public final void repaintCanvas() {
        repaintRequests++;
        screen.repaint();
        screen.serviceRepaints();
    }

    public final void run() {
        gameLoop();
        destroyApp(true);
        notifyDestroyed();
    }

    public final void paintFrame(Graphics g) {
        if (repaintRequests > 0) {
            Painter p = new Painter(g);
            drawOverlay(p);
            p.drawImageAt(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            render(p);
            repaintRequests = 0;
        }
    }

    public final void setArgs(String[] s) {
    }

    public final void setup() {
        buffer = Image.createImage(176, 208);
        graphics = buffer.getGraphics();
        painter = new Painter(graphics);
        initFonts();
        screen = createCanvas();
        Display.getDisplay(this).setCurrent(screen);
    }

    protected final void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception ignored) {
        }
    }

    final void dispatchKey(int keyCode, int type) {
        updateKey(mapKeyCode(keyCode), type);
    }

    final void updateKey(int k, int type) {
        if (k != -1) {
            keyStates[k] = type != 1;
            if (queueOn && (repeatsEnabled || type != 2)) {
                // High bit set for press and repeat, clear for release.
                enqueueEvent((byte) ((type == 1 ? 0 : 128) | k));
            }
        }
    }

    final void enqueueEvent(byte ev) {
        if ((queueWrite + 1) % eventQueue.length != queueRead) {
            eventQueue[queueWrite] = ev;
            queueWrite = (queueWrite + 1) % eventQueue.length;
        }
    }
}
