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
        eventQueue = new byte['@'];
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

    public abstract void init();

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
            byte[] queue = eventQueue;
            int i = queueRead;
            queueRead = (i + 1) % eventQueue.length;
            return queue[i];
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
            long remaining = ((long) Math.abs(milliseconds)) - (System.currentTimeMillis() - frameStart);
            if (remaining > 0) {
                Thread.sleep(remaining);
            }
            frameStart += (long) milliseconds;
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
            leftCommand = new Command(leftLabel, 4, 1);
            rightCommand = new Command(rightLabel, 3, 1);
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
            leftCommand = new Command(rightLabel, 3, 1);
            rightCommand = new Command(leftLabel, 4, 1);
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
        painter.setFont(Font.getFont(0, 0, 16));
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
            case 35:
                key = 10;
                break;
            case 42:
                key = 11;
                break;
            case 48:
                key = 0;
                break;
            case 49:
                key = 1;
                break;
            case 50:
                key = 2;
                break;
            case 51:
                key = 3;
                break;
            case 52:
                key = 4;
                break;
            case 53:
                key = 5;
                break;
            case 54:
                key = 6;
                break;
            case 55:
                key = 7;
                break;
            case 56:
                key = 8;
                break;
            case 57:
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
        Canvas instance = DeviceUtil.createScreen();
        LightsHelper.lightsOn();
        return instance;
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
            p.drawImageAt(buffer, 0, 0, 20);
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
            if (queueOn && (instance.repeatsEnabled || type != 2)) {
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
