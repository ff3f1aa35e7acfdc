package z.playw.trashracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.graphics.BitmapFont;
import z.playw.j2me.graphics.Sprite;
import z.playw.j2me.util.KeyInput;
import z.playw.j2me.util.Resources;
import z.playw.j2me.util.SoundPlayer;
import z.playw.j2me.util.Utils;

public final class TrashRacerCanvas extends Canvas {
    public ConfirmDialog overlay = null;
    public StartupScreen dialog = null;
    public static Image dictImage;
    public static Image lastImage;
    public static Image[] menuIcons = new Image[6];
    public static final String[] carFiles = {"hummer.ajo", "sport.ajo", "trabant.ajo"};
    public static byte screenState = 0;
    public static byte menuState = 0;
    public static boolean gameOver = false;
    public static byte mode = 0;
    public static byte prevMode = mode;
    private int[] ringSizes = new int[2];
    private int[] waveSizes = new int[2];
    public static int glowColor = -16711936;
    static int[][] glowBuffers = new int[2][];
    static int[] fadeBuffer;
    static Image logoImage;
    public static int offsetX;
    public static int offsetY;
    public static int imageHeight;
    public static long timeStart;
    public static int stage = 7;
    public static int ringColor = -16777216;
    public static int ringColorAlt = -6951677;
    public static int centerX = 65;
    public static int centerY = 34;
    public static int imageWidth = 126;
    public static String[] strings;
    static Image coverImage;
    private static final String[] storyStartFiles = {"s1.png", "s2.png", "s3.png"};
    private static final String[] storyEndFiles = {"e1.png", "e2.png", "e3.png"};
    private static Image[] storyImages = null;
    private int storyPage;
    private boolean storySkip;
    private Image storyFlashImage;
    private boolean storyFlashOn;
    private long storyNextTime;
    private int storyKind;
    public static KeyInput keys = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont fontLarge;
    public static BitmapFont fontSmallWhite;
    public static BitmapFont fontBig;
    public static BitmapFont fontSmallMaroon;
    public static BitmapFont fontHud;
    public static Image menuBg;
    public static Image menuAnim;
    public static Image hudBar;
    public static Image offscreenImage = null;
    public static Graphics offscreenGraphics = null;
    public int bufferRow = 0;
    public int bufferColumn = 0;
    public static boolean needRedraw = false;
    public static Image tilesImage = null;
    public static Sprite truckSprite = null;
    public static Sprite explosionSprite = null;
    public static Sprite countdownSprite = null;
    public static Sprite crashSprite = null;
    public static Sprite hudSprite = null;
    public static Sprite powerUpSprite = null;
    public static Sprite[] carSprites = null;
    public static Sprite avatarSprite = null;
    public static int popupAvatar;
    public static String popupText = null;
    public static byte popupStyle = 0;
    public static byte popupSide;
    public static byte popupPhase;
    public static int popupTimer;
    public static Sprite trashCanSprite = null;
    public static Sprite gameOverSprite = null;
    public static byte menuSong;
    public static byte loseSong;
    public static byte missSong;
    public static byte pickupSound;
    public static int[] cameraPos;
    public static int[] cameraTarget;
    public static int[] cameraPrev;
    public static short[] mapTiles;
    public static short[][] mapObjects;
    public static short[][] mapTerrain;
    public static byte[] tileCodes;
    public static byte[][] mapEvents;
    public static int loadStep;
    public static int loadTotal;
    public static boolean loading;
    public static byte softkeyMask;
    public static short[][] menuItems;
    public short[] currentItems;
    public byte[] menuHistory = new byte[100];
    public int historyDepth = -1;
    public int[] listBounds = new int[4];
    public static long idleSince;
    public static final int[] levelType;
    public static final int[] levelTime;
    public static final int[] levelGoal;
    public static int[] levelStarts;
    public static int levelIndex;
    public int score = -1;
    public int highScoreRank = 0;
    public int levelScore = 0;
    public int timer = 0;
    public int trashCount = 0;
    public static int binCount;
    public static int targetBin;
    public static int lastBin;
    public static int[] bins;
    public static int currentBlock;
    public static int dumpCount;
    public static int[] dumps;
    public static int powerUpCount;
    public static int[] powerUps;
    public static int carCount;
    public static int[] cars;
    public static int[] rivalPos;
    public static int rivalLoad;
    public static int rivalDelay;
    public static int rivalTarget;
    public static int rivalAngle;
    public static int rivalTargetAngle;
    public static int rivalTurn;
    public static int rivalSpeed;
    public static final int[] rivalMaxSpeed;
    public static final int[] rivalDelayFactor;
    public static final int[] rivalStarts;
    public static int raceIndex;
    public static int checkpoint;
    public static int[] checkpoints;
    public static final int[] checkpointCounts;
    public static final int[] raceBonus;
    public static int action;
    public static int actionTimer;
    public static int actionDuration;
    public static int pickupDistance;
    public static int dumpHue;
    public static int dumpHueStep;
    public static int scoreMultiplier;
    public boolean menuLoaded = false;
    public boolean gameLoaded = false;
    public static boolean paused;
    boolean titleDrawn = false;
    public static int exitStep;
    private int arrowGap = 8;
    private int arrowMargin = 2;
    private int arrowSize = arrowGap - (arrowMargin << 1);
    private int labelHeight = 12;
    private int listType;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    private int[] itemHeights;
    private int totalHeight;
    private int itemGap;
    private short[] scrollLabels;
    private int scrollMode;
    private int scrollDir = -1;
    private long scrollTime;
    private boolean scrollable;
    private boolean showSelection;
    private int selected;
    private int firstVisible;
    private int lastVisible;
    private int scrollY = -1;
    public static long stateTime;
    public static long gameTime;
    public static long lastTime;
    public int cheatPos = 0;
    public int cheatIndex = -1;
    public boolean[] cheats = {false, false, false, false};
    public char[][] cheatCodes = {{'1', '3', '1', '3', '1'}, {'2', '2', '2', '2', '2'}, {'7', '7', '9', '9'},
            {'3', '1', '7', '9'}};
    public static boolean running;
    public static boolean ticked;
    public static long songStart;
    public static long totalTime;
    public static long lastTick;
    public static int pendingTime;
    public static int fixedShift;
    public static final long[] sinTable;

    static {
        cameraPos = new int[2];
        cameraTarget = new int[2];
        cameraPrev = new int[2];
        mapTiles = null;
        mapObjects = null;
        mapTerrain = null;
        tileCodes = null;
        mapEvents = null;
        loadStep = 0;
        loadTotal = 0;
        loading = false;
        softkeyMask = 0;
        menuItems = new short[][]{{11, 26, 14, 12, 15, 16}, {19, 18}, {21, 23}, Mid.languageItems, {24, 25},
                {24, 25}, {30, 31, 32, 33}, {28, 29, 26}, {46, 48, 47, 15, 49}};
        levelType = new int[]{0, 0, 1, 0, 2, 0, 1, 0, 0, 2, 1, 0, 1, 0, 2};
        levelTime = new int[]{180, 150, 120, 200, 0, 210, 150, 240, 240, 0, 180, 180, 180, 240, 0};
        levelGoal = new int[]{5, 5, 100, 10, 0, 12, 100, 14, 16, 0, 100, 10, 100, 20, 0};
        levelStarts = new int[45];
        levelIndex = -1;
        binCount = 0;
        targetBin = -1;
        lastBin = -1;
        bins = null;
        currentBlock = -1;
        dumpCount = 0;
        dumps = null;
        powerUpCount = 0;
        powerUps = null;
        carCount = 0;
        cars = null;
        rivalPos = null;
        rivalLoad = 0;
        rivalDelay = 0;
        rivalTarget = 0;
        rivalAngle = 0;
        rivalTargetAngle = 0;
        rivalTurn = 0;
        rivalSpeed = 0;
        rivalMaxSpeed = new int[]{268, 288, 307};
        rivalDelayFactor = new int[]{0, 0, 5, 0, 0, 0, 3, 0, 0, 0, 3, 0, 2, 0, 0};
        rivalStarts = new int[]{0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 5, 1, 0, 0,
                0, 0};
        raceIndex = 0;
        checkpoint = 0;
        checkpoints = null;
        checkpointCounts = new int[]{6, 6, 16};
        raceBonus = new int[]{3000, 4500, 7500};
        paused = false;
        exitStep = -1;
        stateTime = 0L;
        gameTime = 0L;
        lastTime = 0L;
        running = false;
        ticked = false;
        songStart = 0L;
        totalTime = 0L;
        fixedShift = 10;
        sinTable = new long[]{0L, 17L, 35L, 53L, 71L, 89L, 107L, 124L, 142L, 160L, 177L, 195L, 212L, 230L, 247L,
                265L, 282L, 299L, 316L, 333L, 350L, 366L, 383L, 400L, 416L, 432L, 448L, 464L, 480L, 496L, 511L, 527L,
                542L, 557L, 572L, 587L, 601L, 616L, 630L, 644L, 658L, 671L, 685L, 698L, 711L, 724L, 736L, 748L, 760L,
                772L, 784L, 795L, 806L, 817L, 828L, 838L, 848L, 858L, 868L, 877L, 886L, 895L, 904L, 912L, 920L, 928L,
                935L, 942L, 949L, 955L, 962L, 968L, 973L, 979L, 984L, 989L, 993L, 997L, 1001L, 1005L, 1008L, 1011L,
                1014L, 1016L, 1018L, 1020L, 1021L, 1022L, 1023L, 1023L, 1024L};
    }

    public TrashRacerCanvas() {
        setFullScreen(true);
        stage = 7;
        mode = 0;
        prevMode = 0;
        screenState = 0;
        menuState = 0;
        levelIndex = 0;
        score = 0;
    }

    private void setFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    private void repaintIfLoading() {
        if (loading) {
            repaint();
            serviceRepaints();
            loadStep++;
        }
    }

    private void loadCover() {
        loading = true;
        loadTotal = 2;
        loadStep = 0;
        repaintIfLoading();
        if (Mid.showLogo) {
            logoImage = Resources.loadImage("zed.png");
        } else {
            logoImage = coverImage;
            imageWidth = logoImage.getWidth();
        }
        imageHeight = logoImage.getHeight();
        offsetX = 120 - (imageWidth >> 1);
        offsetY = 160 - (imageHeight >> 1);
        repaintIfLoading();
        loading = false;
    }

    private static void unloadCover() {
        coverImage = null;
        logoImage = null;
        System.gc();
    }

    private void loadFonts() {
        loading = true;
        loadTotal = 5;
        loadStep = 0;
        repaintIfLoading();
        repaintIfLoading();
        fontBig = BitmapFont.load(Resources.getInstance().getBytes("BitMap.bin"));
        loadStep = 1;
        repaintIfLoading();
        hudBar = makeSolidImage(1996488704, 240, 39);
        loadStep = 2;
        repaintIfLoading();
        fontSmallMaroon = fontHud = fontBig;
        loadStep = 3;
        repaintIfLoading();
        avatarSprite = new Sprite(Resources.getInstance().getBytes("avatars.aej"), -1, false);
        loadStep = 4;
        repaintIfLoading();
        powerUpSprite = new Sprite(Resources.getInstance().getBytes("power_up_nok.ajo"), 0);
        loadStep = loadTotal;
        repaintIfLoading();
        loading = false;
    }

    public static void releaseGameFonts() {
        fontBig = null;
        fontSmallMaroon = null;
        fontHud = null;
        hudBar = null;
        powerUpSprite = null;
        avatarSprite = null;
        System.gc();
    }

    private void loadTitleImages() {
        loading = true;
        loadTotal = 1;
        loadStep = 0;
        repaintIfLoading();
        coverImage = Resources.loadImage("cover.png");
        loadStep = loadTotal;
        repaintIfLoading();
        loading = false;
    }

    private static void unloadTitleImages() {
        coverImage = null;
        System.gc();
    }

    private void startStory(int kind) {
        keys.reset();
        this.storyKind = kind;
        loadStoryImages(this.storyKind);
        setScreen((byte) 6);
        storyNextTime = stateTime + 9000L;
        storySkip = false;
    }

    private void loadStoryImages(int kind) {
        loading = true;
        loadTotal = 1;
        loadStep = 0;
        storyPage = 0;
        repaintIfLoading();
        switch (kind) {
            case 0:
                storyImages = new Image[storyStartFiles.length];
                for (int i = 0; i < storyImages.length; i++) {
                    storyImages[i] = Resources.loadImage(storyStartFiles[i]);
                }
                storyFlashImage = makeSolidImage(290848767, storyImages[1].getWidth(), 20);
                break;
            case 1:
                storyImages = new Image[storyEndFiles.length];
                for (int i = 0; i < storyImages.length; i++) {
                    storyImages[i] = Resources.loadImage(storyEndFiles[i]);
                }
                break;
            default:
                break;
        }
        loadStep = loadTotal;
        repaintIfLoading();
        loading = false;
    }

    private void unloadStoryImages() {
        if (storyImages != null) {
            for (int i = 0; i < storyImages.length; i++) {
                storyImages[i] = null;
            }
        }
        storyImages = null;
        storyFlashImage = null;
        System.gc();
    }

    private void loadMenuImages() {
        if (menuLoaded) {
            return;
        }
        loading = true;
        loadTotal = 7;
        loadStep = 0;
        repaintIfLoading();
        repaintIfLoading();
        menuBg = Resources.loadImage("m_bg.png");
        repaintIfLoading();
        menuAnim = Resources.loadImage("anim_bg.png");
        repaintIfLoading();
        menuSong = SoundPlayer.getInstance().load("menu.mid");
        repaintIfLoading();
        dictImage = Resources.loadImage("PngDict.png");
        for (int i = 0; i < 6; i++) {
            menuIcons[i] = Resources.loadImage(new StringBuffer().append(i + 1).append(".png").toString());
        }
        loadStep = loadTotal;
        repaintIfLoading();
        menuLoaded = true;
        loading = false;
    }

    public final void unloadMenuImages() {
        menuBg = null;
        menuAnim = null;
        dictImage = null;
        for (int i = 0; i < 6; i++) {
            menuIcons[i] = null;
        }
        lastImage = null;
        Utils.collectGarbage();
        menuLoaded = false;
    }

    private void loadGame() {
        if (gameLoaded) {
            return;
        }
        loading = true;
        loadTotal = 16;
        loadStep = 0;
        repaintIfLoading();
        loseSong = SoundPlayer.getInstance().load("lose.mid");
        repaintIfLoading();
        missSong = SoundPlayer.getInstance().load("missCom.mid");
        repaintIfLoading();
        pickupSound = SoundPlayer.getInstance().load("pickUp.amr");
        repaintIfLoading();
        loadMapData();
        loadStep = 1;
        repaintIfLoading();
        offscreenImage = Image.createImage(256, 336);
        offscreenGraphics = offscreenImage.getGraphics();
        loadStep = 2;
        repaintIfLoading();
        tilesImage = Resources.loadImage("tiles.png");
        loadStep = 3;
        repaintIfLoading();
        truckSprite = new Sprite(Resources.getInstance().getBytes("truck.ajo"), 0);
        loadStep = 5;
        repaintIfLoading();
        explosionSprite = new Sprite(Resources.getInstance().getBytes("explosion.ajo"), 0);
        loadStep = 6;
        repaintIfLoading();
        trashCanSprite = new Sprite(Resources.getInstance().getBytes("trash_can.ajo"), 0);
        loadStep = 7;
        repaintIfLoading();
        countdownSprite = new Sprite(Resources.getInstance().getBytes("countdown.ajo"), 0);
        loadStep = 8;
        repaintIfLoading();
        crashSprite = new Sprite(Resources.getInstance().getBytes("crash.ajo"), 0);
        loadStep = 9;
        repaintIfLoading();
        hudSprite = new Sprite(Resources.getInstance().getBytes("hud.ajo"), 0);
        loadStep = 10;
        repaintIfLoading();
        fontLarge = BitmapFont.load(Resources.getInstance().getBytes("BitMap.bin"));
        fontLarge.setStyle(2);
        loadStep = 11;
        repaintIfLoading();
        fontSmallWhite = BitmapFont.load(Resources.getInstance().getBytes("BitMap.bin"));
        fontSmallWhite.setStyle(4);
        loadStep = 12;
        repaintIfLoading();
        carSprites = new Sprite[carFiles.length];
        for (int i = 0; i < carSprites.length; i++) {
            carSprites[i] = new Sprite(Resources.getInstance().getBytes(carFiles[i]), 0);
            loadStep++;
            repaintIfLoading();
        }
        gameLoaded = true;
        loading = false;
    }

    private static void loadMapData() {
        byte[] record = new byte[7];
        dumps = new int[15];
        dumpCount = 0;
        try {
            ByteArrayInputStream codeStream = new ByteArrayInputStream(Resources.getInstance().getBytes("tilecodes.bin"));
            tileCodes = new byte[208];
            codeStream.read(tileCodes);
            codeStream.close();
            Utils.collectGarbage();
            ByteArrayInputStream terrainBytes = new ByteArrayInputStream(Resources.getInstance().getBytes("map_0.mdf"));
            DataInputStream terrainStream = new DataInputStream(terrainBytes);
            mapTerrain = new short[terrainStream.readShort()][16];
            for (int i = 0; i < mapTerrain.length; i++) {
                for (int j = 0; j < mapTerrain[i].length; j++) {
                    mapTerrain[i][j] = terrainStream.readShort();
                }
            }
            terrainStream.close();
            terrainBytes.close();
            Utils.collectGarbage();
            ByteArrayInputStream objectBytes = new ByteArrayInputStream(Resources.getInstance().getBytes("map_1.mdf"));
            DataInputStream objectStream = new DataInputStream(objectBytes);
            mapObjects = new short[objectStream.readShort()][64];
            mapEvents = new byte[mapObjects.length][];
            for (int i = 0; i < mapObjects.length; i++) {
                for (int j = 0; j < mapObjects[i].length; j++) {
                    mapObjects[i][j] = objectStream.readShort();
                }
                byte eventCount = objectStream.readByte();
                mapEvents[i] = new byte[eventCount * 7];
                if (eventCount > 0) {
                    objectStream.read(mapEvents[i]);
                }
                for (int j = 0; j < eventCount; j++) {
                    if ((mapEvents[i][j * 7 + 4] & 0xf) == 1) {
                        dumps[dumpCount * 3] = (mapEvents[i][j * 7] * 256 + (mapEvents[i][j * 7 + 1] + 256) % 256) / 64 * 64;
                        dumps[dumpCount * 3 + 1] = (mapEvents[i][j * 7 + 2] * 256 + (mapEvents[i][j * 7 + 3] + 256) % 256) / 64 * 64;
                        dumps[dumpCount * 3 + 2] = i;
                        dumpCount++;
                    }
                }
            }
            objectStream.close();
            objectBytes.close();
            Utils.collectGarbage();
            ByteArrayInputStream blockBytes = new ByteArrayInputStream(Resources.getInstance().getBytes("map_2.mdf"));
            DataInputStream blockStream = new DataInputStream(blockBytes);
            blockStream.skip(2L);
            mapTiles = new short[66];
            for (int i = 0; i < mapTiles.length; i++) {
                mapTiles[i] = blockStream.readShort();
            }
            byte startCount = blockStream.readByte();
            for (int i = 0; i < startCount; i++) {
                blockStream.read(record);
                int level = record[4] >> 4 & 0xf;
                levelStarts[level * 3] = record[0] * 256 + (record[1] + 256) % 256;
                levelStarts[level * 3 + 1] = record[2] * 256 + (record[3] + 256) % 256;
                levelStarts[level * 3 + 2] = record[5] >> 5 & 7;
            }
            for (int i = 0; i < mapTiles.length; i++) {
                for (int j = 0; j < dumpCount; j++) {
                    if (mapTiles[i] == dumps[j * 3 + 2]) {
                        dumps[j * 3] += i % 6 * 512;
                        dumps[j * 3 + 1] += i / 6 * 512;
                    }
                }
            }
            blockStream.close();
            blockBytes.close();
            Utils.collectGarbage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void unloadGame() {
        unloadMapData();
        offscreenImage = null;
        offscreenGraphics = null;
        tilesImage = null;
        truckSprite = null;
        explosionSprite = null;
        trashCanSprite = null;
        countdownSprite = null;
        crashSprite = null;
        hudSprite = null;
        fontLarge = null;
        fontSmallWhite = null;
        if (carSprites != null) {
            for (int i = 0; i < carSprites.length; i++) {
                carSprites[i] = null;
            }
        }
        carSprites = null;
        cars = null;
        bins = null;
        rivalPos = null;
        System.gc();
        gameLoaded = false;
    }

    private static void unloadMapData() {
        tileCodes = null;
        mapTerrain = null;
        mapObjects = null;
        mapEvents = null;
        mapTiles = null;
    }

    private static void loadGameOverSprite() {
        gameOverSprite = new Sprite(Resources.getInstance().getBytes("game_over.ajo"), 0);
    }

    private static void unloadGameOverSprite() {
        gameOverSprite = null;
        Utils.collectGarbage();
    }

    private static void loadStrings() {
        strings = readStringLines("lang.dat");
    }

    private static String[] readStringLines(String name) {
        try {
            byte[] data = Resources.getInstance().getBytes(name);
            Vector lines = new Vector();
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int read;
            while ((read = input.read()) != -1) {
                line.write(read);
                if (read == 10) {
                    lines.addElement(new String(line.toByteArray(), "UTF-8"));
                    line.reset();
                }
            }
            if (line.size() > 0) {
                lines.addElement(new String(line.toByteArray(), "UTF-8"));
            }
            String[] result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
                if (result[i].endsWith("\r\n")) {
                    result[i] = result[i].substring(0, result[i].length() - 2);
                }
                result[i] = replaceAll(result[i], "^", "\n");
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private void loadScores() {
        DataInputStream input = Mid.openRecord("sg");
        try {
            levelIndex = input.readInt();
            score = input.readInt();
            levelScore = 0;
        } catch (Exception e) {
            levelIndex = 0;
            score = 0;
            levelScore = 0;
            saveScores();
        }
    }

    private void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(levelIndex);
            output.writeInt(score);
            Mid.saveRecord("sg", bytes);
            output.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
        paused = false;
        songStart = 0L;
        if (screenState == 2 && mode != 4) {
            setMenuState((byte) 8, (byte) 1);
            setMode((byte) 4, gameTime);
        }
    }

    public final void hideNotify() {
        paused = true;
        keys.reset();
        if (screenState == 2 && mode == 1) {
            setMenuState((byte) 8, (byte) 1);
            setMode((byte) 4, gameTime);
        }
        SoundPlayer.getInstance().stop();
        songStart = 0L;
    }

    public final void paint(Graphics graphics) {
        drawScreen(graphics);
    }

    private void drawScreen(Graphics graphics) {
        try {
            if (!running) {
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, 240, 320);
                return;
            }
            if (dialog != null) {
                dialog.draw(graphics);
                return;
            }
            if (loading) {
                drawLoadingBar(graphics);
                return;
            }
            if (overlay != null) {
                overlay.draw(graphics);
                return;
            }
            switch (screenState) {
                case 0:
                    drawIntro(graphics);
                    break;
                case 1:
                    drawMenu(graphics);
                    break;
                case 2:
                    drawGame(graphics);
                    break;
                case 3:
                    drawGameOverScreen(graphics);
                    break;
                case 4:
                    drawResultsScreen(graphics);
                    break;
                case 5:
                    drawTitleScreen(graphics);
                    break;
                case 6:
                    drawStory(graphics, storyKind);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            System.out.println("Error painting");
            e.printStackTrace();
        }
    }

    private void drawIntro(Graphics graphics) {
        titleDrawn = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (stage) {
            case 1:
            case 5:
                graphics.drawImage(logoImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                graphics.drawRGB(fadeBuffer, 0, imageWidth, offsetX, offsetY, imageWidth, imageHeight, true);
                break;
            case 2:
                graphics.drawImage(logoImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                graphics.drawImage(logoImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                drawRing(graphics, 0, gameTime, 0);
                if (gameTime - timeStart < 150L) {
                    graphics.drawRGB(glowBuffers[0], 0, 70, offsetX + centerX - 35, offsetY + centerY - 35, 70, 70, true);
                }
                if (gameTime - timeStart > 150L) {
                    drawRing(graphics, 1, gameTime - 150L, -10);
                    if (gameTime - 150L - timeStart < 100L) {
                        graphics.drawRGB(glowBuffers[1], 0, 70, offsetX + centerX - 35, offsetY + centerY - 35, 70, 70, true);
                    }
                }
                break;
            case 4:
                graphics.drawImage(logoImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
        titleDrawn = true;
    }

    private void drawRing(Graphics graphics, int index, long time, int offset) {
        int fade = (int) (320L * (time - timeStart) / 400L) + 10 + offset;
        graphics.setColor(blendColor(ringColorAlt, -fade));
        for (int k = 0; k < 1; k++) {
            graphics.drawArc(offsetX + centerX - (ringSizes[index] >> 1) - (1 - k), offsetY + centerY - (ringSizes[index] >> 1) - (1 - k),
                    ringSizes[index] + (1 - k << 1), ringSizes[index] + (1 - k << 1), 0, 360);
        }
        if (waveSizes[index] > 0) {
            int waveFade = (int) (350L * (time - timeStart - 150L) / 200L) + 50 + offset;
            graphics.setColor(blendColor(ringColorAlt, -waveFade));
            for (int k = 0; k < 1; k++) {
                graphics.drawArc(offsetX + centerX - (waveSizes[index] >> 1) - (1 - k), offsetY + centerY - (waveSizes[index] >> 1) - (1 - k),
                        waveSizes[index] + (1 - k << 1), waveSizes[index] + (1 - k << 1), 0, 360);
            }
        }
    }

    private static int blendColor(int color, int delta) {
        int blue = (0xff & color) + delta;
        int green = ((0xff00 & color) >> 8) + delta;
        int red = ((0xff0000 & color) >> 16) + delta;
        int alpha = (~0xffffff & color) >> 24;
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        return (0xff & alpha) << 24 | (0xff & red) << 16 | (0xff & green) << 8 | 0xff & blue;
    }

    private void drawMenu(Graphics graphics) {
        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 320);
        fontBig.setStyle(1);
        if (menuState == 3) {
            fontBig.drawStringInBox(graphics, Mid.languageMenuTitles[Mid.language], 0, 0, 240, 40, Graphics.HCENTER | Graphics.VCENTER);
        } else if (menuState == 100) {
            fontBig.drawStringInBox(graphics, strings[27], 0, 0, 240, 40, Graphics.HCENTER | Graphics.VCENTER);
        } else if (menuState == 101) {
            fontBig.drawStringInBox(graphics, strings[28], 0, 0, 240, 40, Graphics.HCENTER | Graphics.VCENTER);
        } else if (menuState == 102) {
            fontBig.drawStringInBox(graphics, strings[29], 0, 0, 240, 40, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            fontBig.drawStringInBox(graphics, strings[menuState], 0, 0, 240, 40, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawList(graphics);
        drawHint(graphics, softkeyMask);
    }

    public static void drawBackground(Graphics graphics) {
        if (menuBg != null) {
            graphics.drawImage(menuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (gameTime / 320L % 2L == 0L && menuBg != null) {
            graphics.drawImage(menuAnim, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(hudBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(hudBar, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(-1);
        graphics.drawLine(0, hudBar.getHeight(), 240, hudBar.getHeight());
        graphics.drawLine(0, 320 - hudBar.getHeight(), 240, 320 - hudBar.getHeight());
    }

    public static void drawHint(Graphics graphics, int mask) {
        fontBig.setStyle(1);
        if (screenState == 1) {
            if (menuState == 0 && exitStep == -1 && Mid.canvas.overlay == null) {
                graphics.drawImage(menuIcons[0], 0, 320 - menuIcons[0].getHeight(), 0);
                graphics.drawImage(menuIcons[1], 240 - menuIcons[1].getWidth(), 320 - menuIcons[1].getHeight(), 0);
                return;
            }
            if (exitStep == 0) {
                graphics.drawImage(menuIcons[2], 0, 320 - menuIcons[2].getHeight(), 0);
                graphics.drawImage(menuIcons[3], 240 - menuIcons[3].getWidth(), 320 - menuIcons[3].getHeight(), 0);
                return;
            }
            if (exitStep == 1) {
                graphics.drawImage(menuIcons[5], 0, 320 - menuIcons[5].getHeight(), 0);
                graphics.drawImage(menuIcons[4], 240 - menuIcons[4].getWidth(), 320 - menuIcons[4].getHeight(), 0);
                return;
            }
        }
        if ((mask & 1) == 1) {
            fontBig.drawString(graphics, strings[50], 2, 300, Graphics.VCENTER | Graphics.LEFT);
        } else if ((mask & 0x20) == 32) {
            fontBig.drawString(graphics, strings[24], 2, 300, Graphics.VCENTER | Graphics.LEFT);
        }
        if ((mask & 2) == 2) {
            fontBig.drawString(graphics, strings[51], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
            return;
        }
        if ((mask & 4) == 4) {
            fontBig.drawString(graphics, strings[52], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
            return;
        }
        if ((mask & 8) == 8) {
            fontBig.drawString(graphics, strings[53], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
            return;
        }
        if ((mask & 0x10) == 16) {
            fontBig.drawString(graphics, strings[17], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
            return;
        }
        if ((mask & 0x40) == 64) {
            fontBig.drawString(graphics, strings[25], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    private static void drawLoadingBar(Graphics graphics) throws Exception {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(-26368);
        graphics.fillRect(4, 314, 232, 4);
        graphics.setColor(-16777216);
        graphics.fillRect(5, 315, 230, 2);
        graphics.setColor(-26368);
        graphics.fillRect(5, 315, loadStep * 230 / loadTotal, 2);
        if (strings != null && fontBig != null) {
            fontBig.setStyle(1);
            fontBig.drawString(graphics, strings[111], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void setupUniformList(int type, int[] bounds, int count, int height, int gap, boolean fitRows, int scrollType,
            short[] labels) {
        setupUniformListAt(type, bounds, count, height, gap, fitRows, scrollType, 0, -1, labels);
    }

    private void setupUniformListAt(int type, int[] bounds, int count, int height, int gap, boolean fitRows, int scrollType,
            int selection, int scroll, short[] labels) {
        int[] heights = new int[count];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = height;
        }
        setupListAt(type, bounds, heights, gap, fitRows, scrollType, selection, scroll, labels);
    }

    private void setupList(int type, int[] bounds, int[] heights, int gap, boolean fitRows, int scrollType, short[] labels) {
        setupListAt(type, bounds, heights, gap, fitRows, scrollType, 0, -1, labels);
    }

    private void setupListAt(int type, int[] bounds, int[] heights, int gap, boolean fitRows, int scrollType, int selection,
            int scroll, short[] labels) {
        this.listType = type;
        listX = bounds[0];
        listY = bounds[1] + arrowGap;
        listWidth = bounds[2];
        listHeight = bounds[3] - (arrowGap << 1);
        this.scrollLabels = labels;
        if (this.scrollLabels != null) {
            listY += labelHeight;
            listHeight -= labelHeight << 1;
        }
        this.itemHeights = heights;
        this.itemGap = gap;
        this.scrollMode = scrollType;
        showSelection = true;
        if (this.scrollMode == 1) {
            showSelection = false;
        }
        this.selected = selection;
        firstVisible = 0;
        this.scrollY = scroll;
        scrollable = true;
        totalHeight = sumHeights(heights.length - 1, true);
        boolean uniform = true;
        int first = heights[0];
        for (int i = 1; i < heights.length && uniform; i++) {
            if (first != heights[i]) {
                uniform = false;
            }
        }
        if (totalHeight <= listHeight) {
            this.scrollY = listY + (listHeight - totalHeight >> 1);
            scrollable = false;
        } else {
            if (fitRows && uniform) {
                int rows = listHeight / (heights[0] + itemGap);
                int rowsHeight = rows * (heights[0] + itemGap);
                int fitted = rowsHeight + heights[0] <= listHeight ? rowsHeight + heights[0] : rowsHeight - itemGap;
                listY += listHeight - fitted >> 1;
                listHeight = fitted;
            }
            if (this.scrollY == -1) {
                this.scrollY = listY - sumHeights(firstVisible - 1, true);
            }
        }
        rebuildVisibleRange();
    }

    private void rebuildVisibleRange() {
        firstVisible = -1;
        lastVisible = itemHeights.length - 1;
        int y = this.scrollY;
        for (int i = 0; i < itemHeights.length; i++) {
            if (firstVisible == -1 && y + itemHeights[i] > listY) {
                firstVisible = i;
            }
            if (y >= listY + listHeight) {
                lastVisible = i - 1;
                return;
            }
            y += itemHeights[i] + itemGap;
        }
    }

    private int sumHeights(int last, boolean trailingGap) {
        int total = 0;
        for (int i = 0; i <= last && i < itemHeights.length; i++) {
            total += itemHeights[i];
            if (i < itemHeights.length - 1 && (i < last || trailingGap)) {
                total += itemGap;
            }
        }
        return total;
    }

    private void updateScroll() {
        if (scrollDir == -1) {
            return;
        }
        if (scrollMode == 0 && gameTime - scrollTime > 400L || scrollMode == 1) {
            moveSelection(scrollDir);
        }
        rebuildVisibleRange();
    }

    private void moveSelection(int direction) {
        scrollTime = gameTime;
        this.scrollDir = direction;
        if (scrollMode == 0) {
            if (this.scrollDir == 0) {
                selected = (selected + 1) % itemHeights.length;
                if (!scrollable) {
                    return;
                }
                if (selected != 0 && (totalHeight <= listHeight || selected < lastVisible)) {
                    if (selected < lastVisible - 1 || scrollY + sumHeights(lastVisible, false) <= listY + listHeight) {
                        return;
                    }
                } else {
                    lastVisible = selected + 1;
                    if (lastVisible > itemHeights.length - 1) {
                        lastVisible = itemHeights.length - 1;
                    }
                }
                scrollY = listY + listHeight - sumHeights(lastVisible, false);
                int above = sumHeights(selected - 1, true);
                if (scrollY + above < listY) {
                    scrollY = listY - above;
                }
                if (scrollY > listY) {
                    scrollY = listY;
                }
            } else if (this.scrollDir == 1) {
                selected = (selected + itemHeights.length - 1) % itemHeights.length;
                if (!scrollable) {
                    return;
                }
                if (selected == itemHeights.length - 1) {
                    int bottom = listY + listHeight;
                    firstVisible = selected;
                    while (bottom > listY && firstVisible >= 0) {
                        bottom -= itemHeights[firstVisible] + itemGap;
                        firstVisible--;
                    }
                } else if (totalHeight > listHeight && selected <= firstVisible) {
                    firstVisible = selected - 1;
                    if (firstVisible < 0) {
                        firstVisible = 0;
                    }
                } else if (selected != firstVisible + 1 || scrollY + sumHeights(firstVisible - 1, false) >= listY) {
                    return;
                }
                scrollY = listY - sumHeights(firstVisible - 1, true);
                int upToSelected = sumHeights(selected, false);
                if (scrollY + upToSelected > listY + listHeight) {
                    scrollY = listY + listHeight - upToSelected;
                }
                if (scrollY + totalHeight < listY + listHeight) {
                    scrollY = listY;
                }
            }
        } else if (scrollMode == 1) {
            if (listType == 2) {
                return;
            }
            if (!scrollable) {
                return;
            }
            if (this.scrollDir == 0) {
                scrollY -= 16;
                if (scrollY + totalHeight < listY + listHeight) {
                    scrollY = listY + listHeight - totalHeight;
                }
            } else if (this.scrollDir == 1) {
                scrollY += 16;
                if (scrollY > listY) {
                    scrollY = listY;
                }
            }
        }
        rebuildVisibleRange();
    }

    private void drawList(Graphics graphics) {
        int y = this.scrollY;
        for (int i = 0; i < this.firstVisible; i++) {
            y += itemHeights[i] + itemGap;
        }
        for (int i = this.firstVisible; i <= lastVisible; i++) {
            graphics.setClip(listX, listY, listWidth, listHeight);
            drawListRow(graphics, i, y, showSelection && i == selected);
            y += itemHeights[i] + itemGap;
        }
        graphics.setClip(0, 0, 240, 320);
        if (this.firstVisible > 0 || menuState == 9) {
            drawArrow(graphics, listX + (listWidth >> 1), listY - arrowGap + arrowMargin, arrowSize, true, -1);
            if (scrollLabels != null && this.firstVisible > 0) {
                fontBig.drawString(graphics, strings[scrollLabels[this.firstVisible - 1]], listX + (listWidth >> 1),
                        listY - arrowGap - (labelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (lastVisible < itemHeights.length - 1 || menuState == 9) {
            drawArrow(graphics, listX + (listWidth >> 1), listY + listHeight + arrowMargin, arrowSize, false, -1);
            if (scrollLabels != null && lastVisible < scrollLabels.length - 1) {
                fontBig.drawString(graphics, strings[scrollLabels[lastVisible + 1]], listX + (listWidth >> 1),
                        listY + listHeight + arrowGap + (labelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        graphics.setColor(-16777216);
    }

    private void drawListRow(Graphics graphics, int index, int y, boolean highlighted) {
        switch (listType) {
            case 0:
                drawRowLabel(graphics, index, y, highlighted);
                return;
            case 2:
                drawHighScoreRow(graphics, index, y);
                return;
            case 3:
            case 4:
                drawCard(graphics, index, y);
                break;
            default:
                break;
        }
    }

    private void drawRowLabel(Graphics graphics, int index, int y, boolean highlighted) {
        if (highlighted) {
            graphics.setColor(28575);
            graphics.fillRect(0, y + 1, 240, 18);
        }
        fontBig.setStyle(0);
        if (menuState == 3) {
            fontBig.drawString(graphics, Mid.languageNames[currentItems[index]], 20, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (menuState == 8) {
            String label = strings[currentItems[index]];
            if (currentItems[index] == 47) {
                if (Mid.soundOn) {
                    label = new StringBuffer().append(label).append(" ").append(strings[24]).toString();
                } else {
                    label = new StringBuffer().append(label).append(" ").append(strings[25]).toString();
                }
            }
            fontBig.drawString(graphics, label, 120, y, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (menuState == 0) {
            if (currentItems[index] == 14) {
                graphics.drawImage(dictImage, 20, y + 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            fontBig.drawString(graphics, strings[currentItems[index]], 20, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        fontBig.drawString(graphics, strings[currentItems[index]], 20, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawHighScoreRow(Graphics graphics, int index, int y) {
        if (listType == 2) {
            int style = 0;
            if (index == highScoreRank && (gameTime / 80L >> 1) % 2L == 0L) {
                style = 1;
            }
            fontBig.setStyle(style);
            fontBig.drawString(graphics, new StringBuffer().append(index + 1).append(". ").append(Mid.highScores[index]).toString(),
                    120, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawCard(Graphics graphics, int index, int y) {
        int firstString = 35;
        if (listType == 4) {
            firstString = 39;
        }
        int size = Math.min(105, 140);
        int left = 60 - (size >> 1);
        graphics.setClip(left, Math.max(listY, y), size, Math.min(listY + listHeight - y, size));
        if (listType == 3) {
            powerUpSprite.drawFrame(graphics, 13, 30, y + (powerUpSprite.getFrameWidth(13) >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
            powerUpSprite.drawFrame(graphics, 2 + index, 30, y + (powerUpSprite.getFrameWidth(13) >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setClip(listX, listY, listWidth, listHeight);
            fontSmallMaroon.setStyle(3);
            fontSmallMaroon.drawStringInBox(graphics, strings[firstString + index], 60, y, 180, itemHeights[index], Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (y + size >= listY) {
            if (index == 0) {
                avatarSprite.drawFrame(graphics, Mid.avatarFrames[index], left + size * 35 / 100, y + size, 0, Graphics.BOTTOM | Graphics.LEFT);
                avatarSprite.drawFrame(graphics, Mid.avatarFrames[4], left - size * 2 / 10, y + size, 0, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                avatarSprite.drawFrame(graphics, Mid.avatarFrames[index], left + Mid.avatarOffsets[index], y + size, 0,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        graphics.setClip(listX, listY, listWidth, listHeight);
        fontSmallMaroon.setStyle(3);
        fontSmallMaroon.drawStringInBox(graphics, strings[firstString + index], 120, y, 120, itemHeights[index], Graphics.TOP | Graphics.LEFT);
    }

    private static void drawArrow(Graphics graphics, int x, int y, int size, boolean pointsUp, int color) {
        graphics.setColor(color);
        int width = 0;
        if (!pointsUp) {
            width = size - 1;
        }
        for (int i = 0; i < size; i++) {
            graphics.drawLine(x - (width - i), y + i, x + (width - i), y + i);
        }
    }

    private void updateFrame() {
        lastTime = gameTime;
        gameTime += 80L;
        stateTime += 80L;
        handleKeyEvents();
        switch (screenState) {
            case 0:
                updateIntro();
                return;
            case 1:
                updateMenu();
                playSong(menuSong, 38000);
                return;
            case 2:
                updateLevel();
                return;
            case 5:
                checkIdle();
                return;
            case 6:
                if (advanceStory()) {
                    switch (storyKind) {
                        case 0:
                            unloadStoryImages();
                            enterGame();
                            break;
                        case 1:
                            unloadStoryImages();
                            setScreen((byte) 1);
                            loadMenuImages();
                            songStart = 0L;
                            setMenuState((byte) 0, (byte) 17);
                            if (insertHighScore()) {
                                setMenuState((byte) 100, (byte) 4);
                            }
                            levelIndex = 0;
                            score = 0;
                            saveScores();
                            return;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void advanceStage(int step) {
        timeStart = gameTime;
        stage += step;
    }

    private void updateIntro() {
        switch (stage) {
            case 0:
                loadCover();
                initFadeBuffer();
                initGlowBuffers();
                ringSizes[0] = 4;
                ringSizes[1] = 4;
                advanceStage(1);
                return;
            case 1:
                if (titleDrawn && gameTime - timeStart < 1000L) {
                    int alpha = (int) (255L * (gameTime - timeStart) / 1000L);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fillBuffer(255 - alpha << 24 | ringColor & 0xffffff);
                    return;
                }
                if (titleDrawn && gameTime - timeStart > 1000L) {
                    advanceStage(1);
                    return;
                }
                break;
            case 2:
                if (titleDrawn && gameTime - timeStart > 100L) {
                    advanceStage(1);
                    return;
                }
                break;
            case 3:
                if (titleDrawn && gameTime - timeStart < 550L) {
                    if (titleDrawn && gameTime - timeStart < 400L) {
                        ringSizes[0] = 4 + (int) (230L * (gameTime - timeStart) / 400L);
                        if (gameTime - timeStart > 150L) {
                            waveSizes[0] = 4 + (int) (240L * (gameTime - timeStart - 150L) / 250L);
                        } else {
                            renderGlow(0, gameTime);
                        }
                    }
                    if (titleDrawn && gameTime - timeStart > 150L) {
                        ringSizes[1] = 4 + (int) (230L * (gameTime - timeStart - 150L) / 400L);
                        if (gameTime - 150L - timeStart > 150L) {
                            waveSizes[1] = 4 + (int) (240L * (gameTime - timeStart - 150L - 150L) / 250L);
                            return;
                        }
                        renderGlow(1, gameTime - 150L);
                        return;
                    }
                    break;
                }
                if (titleDrawn && gameTime - timeStart > 400L) {
                    advanceStage(1);
                    return;
                }
                break;
            case 4:
                if (titleDrawn && gameTime - timeStart > 1000L) {
                    advanceStage(1);
                    return;
                }
                break;
            case 5:
                if (titleDrawn && gameTime - timeStart < 100L) {
                    int alpha = (int) (255L * (gameTime - timeStart) / 100L);
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    fillBuffer(alpha << 24 | ringColor & 0xffffff);
                    return;
                }
                if (titleDrawn && gameTime - timeStart > 100L) {
                    advanceStage(1);
                    return;
                }
                break;
            case 6:
                if (titleDrawn && gameTime - timeStart > 1000L) {
                    advanceStage(1);
                    return;
                }
                break;
            case 7:
                StartupScreen.open(this);
                unloadCover();
                loadFonts();
                loadStrings();
                loadTitleImages();
                setScreen((byte) 5);
                break;
            default:
                break;
        }
    }

    private static void renderGlow(int index, long time) {
        int fade = (int) (150L * (time - timeStart) / 150L);
        int radius = (int) (35L * (time - timeStart) / 150L);
        if (fade > 255) {
            fade = 255;
        }
        int color = blendColor(glowColor, fade);
        int base = 200 - fade;
        for (int row = 0; row < 70; row++) {
            for (int col = 0; col < 70; col++) {
                int distance = (col - 35) * (col - 35) + (row - 35) * (row - 35);
                if (distance < radius * radius) {
                    int alpha = (255 - 255 * distance / (radius * radius) + base) / 2;
                    if (alpha > 255) {
                        alpha = 255;
                    }
                    glowBuffers[index][row * 70 + col] = alpha << 24 | color & 0xffffff;
                }
            }
        }
    }

    private static void initGlowBuffers() {
        glowBuffers[0] = new int[4900];
        glowBuffers[1] = new int[4900];
    }

    private void initFadeBuffer() {
        fadeBuffer = new int[imageHeight * imageWidth];
        fillBuffer(ringColor);
    }

    private static void fillBuffer(int color) {
        for (int i = 0; i < imageWidth; i++) {
            fadeBuffer[i] = color;
        }
        for (int i = 1; i < imageHeight; i++) {
            System.arraycopy(fadeBuffer, 0, fadeBuffer, i * imageWidth, imageWidth);
        }
    }

    private void checkIdle() {
        if (gameTime - idleSince > 4000L) {
            setScreen((byte) 1);
            unloadTitleImages();
            loadMenuImages();
            setMenuState((byte) 0, (byte) 17);
        }
    }

    private void updateMenu() {
        updateScroll();
    }

    private static void setScreen(byte state) {
        keys.reset();
        screenState = state;
        if (state == 5) {
            idleSince = gameTime;
        }
    }

    private void setMode(byte newMode, long time) {
        if (newMode == 4 && mode != 4) {
            prevMode = mode;
        }
        mode = newMode;
    }

    private void setMenuState(byte state, byte softkeys) {
        keys.reset();
        scrollDir = -1;
        if (state == 0) {
            historyDepth = -1;
        }
        if (state != menuState && (softkeys & 4) == 4) {
            pushHistory();
        }
        menuState = state;
        softkeyMask = softkeys;
        loadMenuItems();
        if (state == 100) {
            setupUniformList(2, listBounds, currentItems.length, 14, 14, false, 1, null);
            return;
        }
        if (state == 9) {
            int[] heights = new int[currentItems.length];
            for (short k = 0; k < heights.length; k++) {
                heights[k] = (fontSmallMaroon.wrap(strings[35 + k].toCharArray(), 180).length + 1) * 19;
            }
            setupList(3, listBounds, heights, 14, false, 1, null);
            return;
        }
        if (state == 10) {
            int[] heights = new int[currentItems.length];
            for (short k = 0; k < heights.length; k++) {
                heights[k] = fontSmallMaroon.wrap(strings[39 + k].toCharArray(), 120).length * 19;
            }
            setupList(4, listBounds, heights, 14, false, 1, null);
            return;
        }
        setupUniformList(0, listBounds, currentItems.length, 14, 8, true, 0, null);
    }

    private void restoreHistory() {
        int offset = historyDepth * 10;
        menuState = menuHistory[offset];
        offset++;
        softkeyMask = menuHistory[offset];
        offset++;
        selected = readInt(menuHistory, offset);
        scrollY = readInt(menuHistory, offset + 4);
        historyDepth--;
        loadMenuItems();
        if (menuState == 100) {
            setupUniformList(2, listBounds, currentItems.length, 14, 14, false, 1, null);
            return;
        }
        setupUniformListAt(0, listBounds, currentItems.length, 14, 8, true, 0, selected, scrollY, null);
    }

    private void loadMenuItems() {
        switch (menuState) {
            case 3:
                currentItems = Mid.languageItems;
                break;
            case 9:
            case 10:
                currentItems = new short[4];
                for (short k = 0; k < currentItems.length; k++) {
                    currentItems[k] = k;
                }
                break;
            case 100:
            case 101:
            case 102:
                currentItems = new short[5];
                for (short k = 0; k < 5; k++) {
                    currentItems[k] = k;
                }
                break;
            default:
                currentItems = menuItems[menuState];
                break;
        }
        listBounds[0] = 0;
        listBounds[1] = 40;
        listBounds[2] = 240;
        listBounds[3] = 240;
    }

    private void pushHistory() {
        if (historyDepth >= 9) {
            return;
        }
        historyDepth++;
        int offset = historyDepth * 10;
        menuHistory[offset] = menuState;
        offset++;
        menuHistory[offset] = softkeyMask;
        offset++;
        writeInt(menuHistory, offset, selected);
        writeInt(menuHistory, offset + 4, scrollY);
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) ((value & ~0xffffff) >> 24);
        buffer[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        buffer[offset + 2] = (byte) ((value & 0xff00) >> 8);
        buffer[offset + 3] = (byte) (value & 0xff);
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8
                | buffer[offset + 3] & 0xff;
    }

    private static void playSong(byte song, int minInterval) {
        if (!paused && Mid.soundOn) {
            if (System.currentTimeMillis() - songStart <= minInterval) {
                if (SoundPlayer.getCurrent() == song) {
                    return;
                }
            }
            SoundPlayer.getInstance().stop();
            SoundPlayer.getInstance().play(song);
            songStart = System.currentTimeMillis();
        }
    }

    private void enterGame() {
        unloadMenuImages();
        unloadGameOverSprite();
        loadGame();
        if (levelIndex == 0) {
            score = 0;
        }
        startGame();
    }

    private void startLevel() {
        setScreen((byte) 2);
        setMode((byte) 0, gameTime);
        needRedraw = true;
        Truck.getInstance().place(levelStarts[levelIndex * 3], levelStarts[levelIndex * 3 + 1], levelStarts[levelIndex * 3 + 2] * 90, 0);
        moveCamera(true);
        updateMapBuffer();
        action = 0;
        levelScore = score;
        if (levelType[levelIndex] != 2) {
            collectTrashSpawns();
            carCount = 0;
            if (cars == null) {
                cars = new int[45];
            }
            for (int i = 0; i < 15; i++) {
                cars[i * 3] = 0;
                cars[i * 3 + 1] = 0;
                cars[i * 3 + 2] = -1;
            }
            if (rivalPos == null) {
                rivalPos = new int[2];
            }
            rivalLoad = 0;
            rivalDelay = 0;
            rivalTarget = -1;
            rivalPos[0] = rivalStarts[levelIndex << 1] * 512 + 256;
            rivalPos[1] = rivalStarts[(levelIndex << 1) + 1] * 512 + 256;
        } else {
            if (rivalPos == null) {
                rivalPos = new int[2];
            }
            rivalPos[0] = Truck.getInstance().position[0];
            rivalPos[1] = Truck.getInstance().position[1];
            rivalAngle = rivalTargetAngle = Truck.getInstance().getAngle();
            rivalTurn = 0;
            rivalPos[rivalAngle / 90 % 2] += 2097152;
            rivalSpeed = 0;
            buildCheckpoints();
        }
        powerUpCount = 0;
        if (powerUps == null) {
            powerUps = new int[45];
        }
        for (int i = 0; i < 15; i++) {
            powerUps[i * 3] = 0;
            powerUps[i * 3 + 1] = 0;
            powerUps[i * 3 + 2] = -1;
        }
        currentBlock = -1;
        updateTrafficAndRival();
        timer = 100;
        popupPhase = 0;
        popupStyle = 0;
        popupText = null;
        stateTime = 0L;
    }

    private void updateLevel() {
        tickPopup();
        switch (mode) {
            case 0:
                showDueHints();
                if (popupStyle == 0) {
                    timer--;
                }
                if (timer == 0) {
                    timer = levelTime[levelIndex];
                    setMode((byte) 1, gameTime);
                    Truck.getInstance().setState(1);
                }
                if (timer == 60 && popupStyle == 0) {
                    if (levelIndex == 0) {
                        Mid.hints[0] = 0;
                    } else {
                        showMessage(levelIndex == 1 ? 0 : 3, (byte) 1, (byte) 0, strings[64 + levelIndex - 1]);
                    }
                }
                if (timer == 59 && popupStyle == 0) {
                    if (levelIndex == 0) {
                        triggerHint(6);
                        return;
                    }
                    if (levelIndex == 4) {
                        triggerHint(16);
                        return;
                    }
                }
                return;
            case 1:
                showDueHints();
                if (cheats[2]) {
                    cheats[2] = false;
                    levelWon();
                }
                if (popupStyle == 0) {
                    updateLevelRules();
                    updateTrafficAndRival();
                    Truck.getInstance().update();
                    updateSurface();
                    if (Truck.getHealth() <= 0) {
                        gameOver = true;
                        showMessage(3, (byte) 0, (byte) 0, strings[63]);
                        levelLost();
                    }
                    updateLoading();
                    takePowerUp();
                    moveCamera(false);
                    updateMapBuffer();
                }
                return;
            case 2:
                if (Truck.getInstance().turning != 0) {
                    Truck.getInstance().setTurn(0, 0);
                }
                if (!gameOver) {
                    Truck.getInstance().setState(2);
                } else {
                    Truck.getInstance().setState(0);
                }
                Truck.getInstance().update();
                if (levelType[levelIndex] == 2) {
                    updateRival();
                }
                moveCamera(false);
                updateMapBuffer();
                timer--;
                if (timer == 0) {
                    loadGameOverSprite();
                    stateTime = 0L;
                    setScreen((byte) 3);
                    gameTime = 0L;
                }
                return;
            case 3:
                if (Truck.getInstance().getState() != 2) {
                    Truck.getInstance().setState(2);
                    Truck.getInstance().setTurn(0, 0);
                }
                Truck.getInstance().update();
                if (levelType[levelIndex] == 2) {
                    updateRival();
                }
                moveCamera(false);
                updateMapBuffer();
                timer--;
                if (timer == 0) {
                    stateTime = 0L;
                    setScreen((byte) 4);
                }
                return;
            case 4:
                gameTime = lastTime;
                break;
            default:
                return;
        }
    }

    private void levelWon() {
        playSong(missSong, 1000);
        score = levelScore;
        showMessage(4, (byte) 0, (byte) 0, strings[79]);
        timer = 100;
        setMode((byte) 3, gameTime);
    }

    private void levelLost() {
        playSong(loseSong, 0);
        setMode((byte) 2, gameTime);
        gameTime = 0L;
        timer = 100;
    }

    private boolean advanceStory() {
        if (stateTime >= storyNextTime || storySkip) {
            storySkip = false;
            storyNextTime = stateTime + 9000L;
            storyPage++;
            if (storyPage >= 3) {
                return true;
            }
        }
        return false;
    }

    private void showDueHints() {
        if (!Mid.hintsOn) {
            return;
        }
        for (int i = 0; i < Mid.hints.length / 2; i++) {
            if (Mid.hints[i * 2] == 0) {
                showMessage(Mid.hints[i * 2 + 1], (byte) 1, (byte) 0, strings[91 + i]);
                Mid.hints[i * 2] = -1;
            }
        }
    }

    private static void triggerHint(int hint) {
        if (popupPhase == 0 && Mid.hintsOn) {
            if (Mid.hints[hint] == 1) {
                Mid.hints[hint] = 0;
            }
        }
    }

    private static void showMessage(int avatar, byte style, byte side, String text) {
        popupAvatar = avatar;
        popupText = text;
        popupStyle = style;
        popupPhase = 1;
        popupTimer = 10;
        popupSide = side;
    }

    private static void tickPopup() {
        if (popupPhase != 0 && mode != 4) {
            popupTimer--;
            if (popupTimer == 0) {
                if (popupPhase == 1) {
                    popupPhase = 2;
                    popupTimer = 100;
                    return;
                }
                if (popupPhase == 2) {
                    popupPhase = 0;
                    popupStyle = 0;
                }
            }
        }
    }

    private void updateLevelRules() {
        if (lastTime / 640L != gameTime / 640L) {
            if (!cheats[0] || levelType[levelIndex] == 1) {
                timer--;
            }
            rivalDelay--;
        }
        if (levelType[levelIndex] == 0) {
            if (timer <= 0) {
                gameOver = false;
                showMessage(0, (byte) 0, (byte) 0, strings[62]);
                levelLost();
                return;
            }
        } else if (levelType[levelIndex] == 1) {
            if (timer <= 0) {
                if (Truck.getLoad() >= rivalLoad && Truck.getLoad() > 0) {
                    levelWon();
                    return;
                }
                gameOver = false;
                showMessage(1, (byte) 0, (byte) 0, strings[80]);
                levelLost();
                return;
            }
            if (rivalDelay <= 0 && rivalTarget != -1) {
                rivalLoad += bins[rivalTarget * 3 + 2];
                rivalPos[0] = bins[rivalTarget * 3] >> 16;
                rivalPos[1] = bins[rivalTarget * 3 + 1] >> 16;
                bins[rivalTarget * 3] = 0;
                bins[rivalTarget * 3 + 1] = 0;
                bins[rivalTarget * 3 + 2] = -1;
                rivalTarget = -1;
            }
        }
    }

    private void updateTrafficAndRival() {
        int x = Truck.getInstance().position[0] >> 16;
        int y = Truck.getInstance().position[1] >> 16;
        int block = y / 512 % 11 * 6 + x / 512 % 6;
        if (block != currentBlock) {
            currentBlock = block;
            enterBlock(block);
        }
        moveTraffic();
        updateRival();
    }

    private void enterBlock(int block) {
        for (int i = 0; i < 15 && cars != null; i++) {
            if (cars[i * 3 + 2] != -1) {
                int x = cars[i * 3] >> 16;
                int y = cars[i * 3 + 1] >> 16;
                int carBlock = y / 512 % 11 * 6 + x / 512 % 6;
                if (absValue(carBlock % 6 - block % 6) > 1 || absValue(carBlock / 6 - block / 6) > 1) {
                    cars[i * 3 + 2] = -1;
                    carCount = Math.max(0, carCount - 1);
                }
            }
        }
        for (int i = 0; i < 15 && powerUps != null; i++) {
            if (powerUps[i * 3 + 2] != -1) {
                int x = powerUps[i * 3] >> 16;
                int y = powerUps[i * 3 + 1] >> 16;
                int itemBlock = y / 512 % 11 * 6 + x / 512 % 6;
                if (absValue(itemBlock % 6 - block % 6) > 1 || absValue(itemBlock / 6 - block / 6) > 1) {
                    powerUps[i * 3 + 2] = -1;
                    powerUpCount = Math.max(0, powerUpCount - 1);
                }
            }
        }
        spawnAroundBlock();
    }

    private static void spawnAroundBlock() {
        int column = currentBlock % 6;
        int row = currentBlock / 6;
        for (int blockX = column - 1; blockX <= column + 1; blockX++) {
            for (int blockY = row - 1; blockY <= row + 1; blockY++) {
                if (blockX >= 0 && blockX < 6 && blockY >= 0 && blockY < 11 && (blockX != column || blockY != row)) {
                    short block = mapTiles[blockY * 6 + blockX];
                    int count = mapEvents[block].length / 7;
                    for (int k = 0; k < count; k++) {
                        if ((mapEvents[block][k * 7 + 4] & 0xf) == 4) {
                            boolean free = powerUpCount < 15;
                            int px = blockX * 512 + mapEvents[block][k * 7] * 256 + (mapEvents[block][k * 7 + 1] + 256) % 256 << 16;
                            int py = blockY * 512 + mapEvents[block][k * 7 + 2] * 256 + (mapEvents[block][k * 7 + 3] + 256) % 256 << 16;
                            for (int n = 0; n < 15 && free; n++) {
                                free = px != powerUps[n * 3] || py != powerUps[n * 3 + 1];
                            }
                            for (int n = 0; free && n < 15; n++) {
                                if (powerUps[n * 3 + 2] == -1) {
                                    powerUps[n * 3] = px;
                                    powerUps[n * 3 + 1] = py;
                                    powerUps[n * 3 + 2] = mapEvents[block][k * 7 + 6];
                                    powerUpCount = Math.min(15, powerUpCount + 1);
                                    n = 15;
                                }
                            }
                        } else if (cars != null && (mapEvents[block][k * 7 + 4] & 0xf) == 5) {
                            boolean free = carCount < 15;
                            int direction = mapEvents[block][k * 7 + 6] << 1;
                            int model = Utils.random(0, carSprites.length - 1);
                            int gridX = (blockX * 512 + mapEvents[block][k * 7] * 256 + (mapEvents[block][k * 7 + 1] + 256) % 256) / 16;
                            if (direction % 4 == 0 && gridX % 2 == 0) {
                                gridX++;
                            }
                            int carX = gridX * 16 << 16;
                            int gridY = (blockY * 512 + mapEvents[block][k * 7 + 2] * 256 + (mapEvents[block][k * 7 + 3] + 256) % 256) / 16;
                            if (direction % 4 == 2 && gridY % 4 % 2 != 0) {
                                gridY--;
                            }
                            int carY = gridY * 16 << 16;
                            if (direction % 4 == 2) {
                                carY += Mid.laneOffsets[model] << 16;
                            }
                            for (int n = 0; n < 15 && free; n++) {
                                if (cars[n * 3 + 2] != -1) {
                                    free = !(absValue(carX - cars[n * 3]) < 4194304 && absValue(carY - cars[n * 3 + 1]) < 4194304);
                                }
                            }
                            for (int n = 0; free && n < 15; n++) {
                                if (cars[n * 3 + 2] == -1 && Utils.random(0, 100) <= mapEvents[block][k * 7 + 5]) {
                                    cars[n * 3] = carX;
                                    cars[n * 3 + 1] = carY;
                                    cars[n * 3 + 2] = direction | 0xffff0000 | model << 8 | Utils.random(0, 4) << 10;
                                    carCount = Math.min(15, carCount + 1);
                                    n = 15;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void collectTrashSpawns() {
        trashCount = 0;
        binCount = 0;
        targetBin = -1;
        lastBin = -1;
        scoreMultiplier = 1;
        if (bins == null) {
            bins = new int[150];
        }
        for (int i = 0; i < 50; i++) {
            bins[i * 3] = 0;
            bins[i * 3 + 1] = 0;
            bins[i * 3 + 2] = -1;
        }
        for (int blockX = 0; blockX < 6 && binCount < 50; blockX++) {
            for (int blockY = 0; blockY < 11 && binCount < 50; blockY++) {
                short block = mapTiles[blockY * 6 + blockX];
                int count = mapEvents[block].length / 7;
                for (int k = 0; k < count && binCount < 50; k++) {
                    if ((mapEvents[block][k * 7 + 4] & 0xf) == 0 && (mapEvents[block][k * 7 + 4] >> 4 & 0xf) == levelIndex) {
                        bins[binCount * 3] = blockX * 512 + mapEvents[block][k * 7] * 256 + (mapEvents[block][k * 7 + 1] + 256) % 256 << 16;
                        bins[binCount * 3 + 1] = blockY * 512 + mapEvents[block][k * 7 + 2] * 256 + (mapEvents[block][k * 7 + 3] + 256) % 256 << 16;
                        bins[binCount * 3 + 2] = (mapEvents[block][k * 7 + 5] >> 6 & 3) + 1;
                        binCount++;
                    }
                }
            }
        }
    }

    private static void buildCheckpoints() {
        raceIndex = (levelIndex - 4) / 5;
        checkpoint = 0;
        checkpoints = null;
        System.gc();
        checkpoints = new int[checkpointCounts[raceIndex] << 1];
        for (int blockX = 0; blockX < 6; blockX++) {
            for (int blockY = 0; blockY < 11; blockY++) {
                short block = mapTiles[blockY * 6 + blockX];
                int count = mapEvents[block].length / 7;
                for (int k = 0; k < count; k++) {
                    if ((mapEvents[block][k * 7 + 4] & 0xf) == 7 && (mapEvents[block][k * 7 + 4] >> 4 & 0xf) == levelIndex) {
                        checkpoints[mapEvents[block][k * 7 + 5] << 1] = blockX * 512 + mapEvents[block][k * 7] * 256
                                + (mapEvents[block][k * 7 + 1] + 256) % 256 << 16;
                        checkpoints[(mapEvents[block][k * 7 + 5] << 1) + 1] = blockY * 512 + mapEvents[block][k * 7 + 2] * 256
                                + (mapEvents[block][k * 7 + 3] + 256) % 256 << 16;
                    }
                }
            }
        }
    }

    private boolean collidesWithCar(int index) {
        boolean hit = false;
        int model = cars[index * 3 + 2] >> 8 & 3;
        int direction = cars[index * 3 + 2] & 7;
        int frame = direction;
        if (direction > 4) {
            frame = 8 - direction;
        }
        int x = cars[index * 3] >> 16;
        int y = cars[index * 3 + 1] >> 16;
        int[] corners = new int[8];
        for (int k = 0; k < 8; k += 2) {
            corners[k] = x + (1 - ((k >> 1) % 2 << 1)) * ((carSprites[model].getFrameWidth(frame) >> 1) - 2);
            corners[k + 1] = y + (1 - (k >> 2 << 1)) * ((carSprites[model].getFrameHeight(frame) >> 1) - 2);
        }
        int left = corners[2];
        int right = corners[0];
        int top = corners[7];
        int bottom = corners[1];
        int boxIndex = (Truck.getInstance().getDisplayAngle() / Truck.angleStep + 1) % 24 >> 1;
        int truckX = Truck.getInstance().position[0] >> 16;
        int truckY = Truck.getInstance().position[1] >> 16;
        for (int k = 0; k < 4 && !hit; k++) {
            boolean inside = false;
            if (corners[k << 1] >= truckX + Truck.getInstance().hitBoxes[boxIndex * 4]
                    && corners[k << 1] <= truckX + Truck.getInstance().hitBoxes[boxIndex * 4 + 2]
                    && corners[(k << 1) + 1] >= truckY + Truck.getInstance().hitBoxes[boxIndex * 4 + 1]
                    && corners[(k << 1) + 1] <= truckY + Truck.getInstance().hitBoxes[boxIndex * 4 + 3]) {
                if (action != 0) {
                    inside = true;
                } else if (!Truck.isImmune() && !cheats[1]) {
                    inside = true;
                }
            }
            hit = inside;
        }
        int[] otherCorners = new int[8];
        for (int other = 0; !hit && other < 15; other++) {
            if (index != other && cars[other * 3 + 2] != -1) {
                int otherModel = cars[other * 3 + 2] >> 8 & 3;
                int otherDirection = cars[other * 3 + 2] & 7;
                int otherFrame = otherDirection;
                if (otherDirection > 4) {
                    otherFrame = 8 - otherDirection;
                }
                int otherX = cars[other * 3] >> 16;
                int otherY = cars[other * 3 + 1] >> 16;
                int otherRight = otherX + (carSprites[otherModel].getFrameWidth(otherFrame) >> 1) - 2;
                int otherLeft = otherX - (carSprites[otherModel].getFrameWidth(otherFrame) >> 1) + 2;
                int otherBottom = otherY + (carSprites[otherModel].getFrameHeight(otherFrame) >> 1) - 2;
                int otherTop = otherY - (carSprites[otherModel].getFrameHeight(otherFrame) >> 1) + 2;
                otherCorners[4] = otherLeft;
                otherCorners[0] = otherLeft;
                otherCorners[6] = otherRight;
                otherCorners[2] = otherRight;
                otherCorners[3] = otherTop;
                otherCorners[1] = otherTop;
                otherCorners[7] = otherBottom;
                otherCorners[5] = otherBottom;
                for (int k = 0; k < 4 && !hit; k++) {
                    hit = corners[k << 1] >= otherLeft && corners[k << 1] <= otherRight && corners[(k << 1) + 1] >= otherTop
                            && corners[(k << 1) + 1] <= otherBottom;
                }
                for (int k = 0; k < 4 && !hit; k++) {
                    hit = otherCorners[k << 1] >= left && otherCorners[k << 1] <= right && otherCorners[(k << 1) + 1] >= top
                            && otherCorners[(k << 1) + 1] <= bottom;
                }
            }
        }
        return hit;
    }

    private void moveTraffic() {
        int[] previous = new int[2];
        for (int i = 0; i < 15 && cars != null; i++) {
            if (cars[i * 3 + 2] != -1) {
                previous[0] = cars[i * 3];
                previous[1] = cars[i * 3 + 1];
                int direction = cars[i * 3 + 2] & 7;
                int model = cars[i * 3 + 2] >> 8 & 3;
                int oldBlock = (cars[i * 3 + 1] >> 16) / 512 % 11 * 6 + (cars[i * 3] >> 16) / 512 % 6;
                // Directions 0..7 go clockwise from up; odd directions move diagonally.
                switch (direction) {
                    case 0:
                        cars[i * 3 + 1] -= 327680;
                        break;
                    case 1:
                        cars[i * 3] = (int) (cars[i * 3] + (5L * cos(45) << 16 >> fixedShift));
                        cars[i * 3 + 1] = (int) (cars[i * 3 + 1] - (5L * cos(45) << 16 >> fixedShift));
                        break;
                    case 2:
                        cars[i * 3] += 327680;
                        break;
                    case 3:
                        cars[i * 3] = (int) (cars[i * 3] + (5L * cos(45) << 16 >> fixedShift));
                        cars[i * 3 + 1] = (int) (cars[i * 3 + 1] + (5L * cos(45) << 16 >> fixedShift));
                        break;
                    case 4:
                        cars[i * 3 + 1] += 327680;
                        break;
                    case 5:
                        cars[i * 3] = (int) (cars[i * 3] - (5L * cos(45) << 16 >> fixedShift));
                        cars[i * 3 + 1] = (int) (cars[i * 3 + 1] + (5L * cos(45) << 16 >> fixedShift));
                        break;
                    case 6:
                        cars[i * 3] -= 327680;
                        break;
                    case 7:
                        cars[i * 3] = (int) (cars[i * 3] - (5L * cos(45) << 16 >> fixedShift));
                        cars[i * 3 + 1] = (int) (cars[i * 3 + 1] - (5L * cos(45) << 16 >> fixedShift));
                        break;
                    default:
                        break;
                }
                boolean blocked = collidesWithCar(i);
                if (blocked) {
                    cars[i * 3] = previous[0];
                    cars[i * 3 + 1] = previous[1];
                }
                int newBlock = (cars[i * 3 + 1] >> 16) / 512 % 11 * 6 + (cars[i * 3] >> 16) / 512 % 6;
                int lastNode = cars[i * 3 + 2] >> 16 & 0xff;
                if (newBlock != oldBlock) {
                    lastNode = -1;
                }
                int turnSide = cars[i * 3 + 2] >> 6 & 1;
                int turnSteps = cars[i * 3 + 2] >> 3 & 7;
                if (!blocked) {
                    if (turnSteps > 0) {
                        turnSteps--;
                        direction = (direction + 8 + (1 - (turnSide << 1))) % 8;
                        if (direction != 2 && direction != 6) {
                            if (direction == 0 || direction == 4) {
                                cars[i * 3] = (cars[i * 3] >> 16) / 16 * 16 << 16;
                            }
                        } else {
                            cars[i * 3 + 1] = (cars[i * 3 + 1] >> 16) / 16 * 16 + Mid.laneOffsets[model] << 16;
                        }
                    } else {
                        int x = cars[i * 3] >> 16;
                        int y = cars[i * 3 + 1] >> 16;
                        short block = mapTiles[y / 512 % 11 * 6 + x / 512 % 6];
                        int cell = y / 64 % 8 * 8 + x / 64 % 8;
                        int subCell = y / 16 % 4 * 4 + x / 16 % 4;
                        boolean found = false;
                        int count = mapEvents[block].length / 7;
                        for (int k = 0; k < count && !found; k++) {
                            if (k != lastNode && (mapEvents[block][k * 7 + 4] & 0xf) == 6) {
                                int nodeX = mapEvents[block][k * 7] * 256 + (mapEvents[block][k * 7 + 1] + 256) % 256;
                                int nodeY = mapEvents[block][k * 7 + 2] * 256 + (mapEvents[block][k * 7 + 3] + 256) % 256;
                                int nodeCell = nodeY / 64 % 8 * 8 + nodeX / 64 % 8;
                                boolean atTurn = subCell / 4 % 2 != subCell % 2 && subCell % 2 == 1;
                                if (cell == nodeCell && atTurn) {
                                    found = true;
                                    lastNode = k;
                                    byte exits = mapEvents[block][k * 7 + 5];
                                    int exit;
                                    do {
                                        exit = Utils.random(0, 7);
                                    } while ((exits >> exit & 1) == 0);
                                    int low = Math.min(exit, direction);
                                    int high = Math.max(exit, direction);
                                    turnSteps = Math.min(high - low, low + 8 - high);
                                    if (high == exit) {
                                        turnSide = turnSteps == high - low ? 0 : 1;
                                    } else {
                                        turnSide = turnSteps == high - low ? 1 : 0;
                                    }
                                }
                            }
                        }
                    }
                }
                cars[i * 3 + 2] = cars[i * 3 + 2] & ~0xff00ff | lastNode << 16 & 0xff0000 | turnSide << 6 & 0x40
                        | turnSteps << 3 & 0x38 | direction & 7;
            }
        }
    }

    private void updateRival() {
        int skipped = -1;
        if (levelType[levelIndex] == 1) {
            if (rivalTarget != -1) {
                int screenX = bins[rivalTarget * 3] - cameraPos[0] >> 16;
                int screenY = bins[rivalTarget * 3 + 1] - cameraPos[1] >> 16;
                if (screenX >= -32 && screenX <= 272 && screenY >= -32 && screenY <= 352) {
                    rivalPos[0] = bins[rivalTarget * 3] >> 16;
                    rivalPos[1] = bins[rivalTarget * 3 + 1] >> 16;
                    skipped = rivalTarget;
                    rivalTarget = -1;
                }
            }
            if (rivalTarget == -1) {
                int best = 41156608;
                for (int k = 0; k < 50; k++) {
                    if (bins[k * 3 + 2] != -1 && k != skipped) {
                        int dx = absValue((bins[k * 3] >> 16) - rivalPos[0]);
                        int dy = absValue((bins[k * 3 + 1] >> 16) - rivalPos[1]);
                        if (dx * dx + dy * dy < best) {
                            best = dx * dx + dy * dy;
                            rivalTarget = k;
                            rivalDelay = (dx / 64 + dy / 64) * rivalDelayFactor[levelIndex];
                        }
                    }
                }
                return;
            }
        } else if (levelType[levelIndex] == 2) {
            rivalPos[1] = (int) (rivalPos[1] + (rivalSpeed * -cos(rivalAngle) << 11 >> fixedShift));
            rivalPos[0] = (int) (rivalPos[0] + (rivalSpeed * sin(rivalAngle) << 11 >> fixedShift));
            if (mode == 1) {
                rivalSpeed = Math.min(rivalMaxSpeed[raceIndex], rivalSpeed + 32);
            } else if (mode == 3 || mode == 2) {
                rivalSpeed = Math.max(0, rivalSpeed - 16);
            }
            rivalAngle = (rivalAngle + 360 + rivalTurn * Truck.angleStep) % 360;
            if (rivalAngle == rivalTargetAngle) {
                rivalTurn = 0;
            }
            int x = rivalPos[0] >> 16;
            int y = rivalPos[1] >> 16;
            short block = mapTiles[y / 512 % 11 * 6 + x / 512 % 6];
            int cell = y / 64 % 8 * 8 + x / 64 % 8;
            int count = mapEvents[block].length / 7;
            boolean turned = false;
            for (int k = 0; k < count; k++) {
                if ((mapEvents[block][k * 7 + 4] & 0xf) == 6 && !turned) {
                    int nodeX = mapEvents[block][k * 7] * 256 + (mapEvents[block][k * 7 + 1] + 256) % 256;
                    int nodeY = mapEvents[block][k * 7 + 2] * 256 + (mapEvents[block][k * 7 + 3] + 256) % 256;
                    if (cell == nodeY / 64 % 8 * 8 + nodeX / 64 % 8) {
                        rivalTargetAngle = mapEvents[block][k * 7 + 6] * 90 >> 1;
                        int target = rivalTargetAngle;
                        int current = rivalAngle;
                        if (target == 0 && current > 180) {
                            target = 360;
                        } else if (current == 0 && target == 270) {
                            current = 360;
                        }
                        if (current != target) {
                            rivalTurn = (target - current) / absValue(target - current);
                        }
                        turned = true;
                    }
                } else if ((mapEvents[block][k * 7 + 4] & 0xf) == 7 && (mapEvents[block][k * 7 + 4] >> 4 & 0xf) == levelIndex
                        && (mapEvents[block][k * 7 + 6] & 1) == 1 && mode == 1) {
                    int nodeX = mapEvents[block][k * 7] * 256 + (mapEvents[block][k * 7 + 1] + 256) % 256;
                    int nodeY = mapEvents[block][k * 7 + 2] * 256 + (mapEvents[block][k * 7 + 3] + 256) % 256;
                    if (cell == nodeY / 64 % 8 * 8 + nodeX / 64 % 8) {
                        gameOver = false;
                        showMessage(1, (byte) 0, (byte) 0, strings[80]);
                        levelLost();
                    }
                }
            }
        }
    }

    private void drawGame(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawBackgroundTiles(graphics);
        drawObjects(graphics);
        drawTrucks(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawHud(graphics);
        Truck.drawOverlay(graphics);
        drawPopup(graphics);
        if (mode == 1) {
            drawArrow(graphics, 229, 314, 5, false, -1);
        }
        switch (mode) {
            case 0:
                if (timer < 50) {
                    int x = 120;
                    int frame = timer / 10 - 1;
                    if (timer < 16) {
                        frame = 4 + (15 - timer) % 4;
                    }
                    if (timer % 10 > 7 && timer > 10) {
                        x = 120 - (timer % 10 - 7) * 120 / 2;
                    } else if (timer % 10 < 2 && timer >= 20) {
                        x = 120 + (2 - timer % 10) * 120 / 2;
                    }
                    countdownSprite.drawFrameCentered(graphics, frame, x, 160, 0);
                }
                drawTransitionBars(graphics, true, 70, 2);
                return;
            case 2:
                drawTransitionBars(graphics, false, 10, 2);
                return;
            case 3:
                drawTransitionBars(graphics, false, 10, 2);
                return;
            case 4:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, hudBar.getHeight());
                graphics.fillRect(0, 320 - hudBar.getHeight(), 240, hudBar.getHeight());
                for (int y = 0; y < 320; y += hudBar.getHeight()) {
                    graphics.drawImage(hudBar, 0, y, Graphics.TOP | Graphics.LEFT);
                }
                if (menuState == 9 || menuState == 10) {
                    drawBackground(graphics);
                }
                fontBig.setStyle(1);
                fontBig.drawStringInBox(graphics, strings[menuState], 0, 0, 240, 40, Graphics.HCENTER | Graphics.VCENTER);
                drawList(graphics);
                int hint;
                if (menuState == 6) {
                    hint = 5;
                } else if (menuState != 9 && menuState != 10) {
                    hint = 1;
                } else {
                    hint = 4;
                }
                drawHint(graphics, hint);
                graphics.setColor(-8947849);
                graphics.drawLine(0, hudBar.getHeight(), 240, hudBar.getHeight());
                graphics.drawLine(0, 320 - hudBar.getHeight(), 240, 320 - hudBar.getHeight());
                break;
            default:
                break;
        }
    }

    private void drawStory(Graphics graphics, int kind) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 320);
        int textY = 0;
        int firstString = 0;
        fontSmallMaroon.drawString(graphics, strings[55], 2, 300, Graphics.VCENTER | Graphics.LEFT);
        fontSmallMaroon.drawString(graphics, strings[56], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
        if (storyImages != null && storyImages[storyPage] != null) {
            graphics.drawImage(storyImages[storyPage], 0, 10, Graphics.TOP | Graphics.LEFT);
            textY = 160;
        }
        if (kind == 0 && storyPage == 1) {
            storyFlashOn = !storyFlashOn;
            if (storyFlashOn) {
                graphics.setClip(0, 10, storyImages[storyPage].getWidth(), storyImages[storyPage].getHeight());
                for (int y = 0; y < storyImages[storyPage].getHeight(); y += storyFlashImage.getHeight()) {
                    graphics.drawImage(storyFlashImage, 0, y + 10, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0, 0, 240, 320);
            }
        }
        switch (kind) {
            case 0:
                firstString = 85;
                break;
            case 1:
                firstString = 88;
                break;
            default:
                break;
        }
        int textIndex = firstString + storyPage;
        short[][] lines = fontSmallMaroon.wrap(strings[textIndex].toCharArray(), 240);
        fontSmallMaroon.drawWrapped(graphics, strings[textIndex].toCharArray(), 0, textY, 240, 320 - textY,
                Graphics.HCENTER | Graphics.VCENTER, lines);
    }

    private static String formatNumber(int value, int digits) {
        int divisor = 1;
        for (int i = 1; i < digits; i++) {
            divisor *= 10;
        }
        String text = "";
        for (; divisor > 1; divisor /= 10) {
            text = new StringBuffer().append(text).append(value / divisor).toString();
            value %= divisor;
        }
        return new StringBuffer().append(text).append(value).toString();
    }

    private void drawHud(Graphics graphics) {
        hudSprite.drawFrame(graphics, 0, Mid.hudLayout[0], Mid.hudLayout[1], 0, Graphics.TOP | Graphics.LEFT);
        int bars;
        if (Truck.getHealth() == 0) {
            bars = 0;
        } else {
            bars = Math.min(13, Truck.getHealth() * 13 / 1000 + 1);
        }
        for (int i = 0; i < bars; i++) {
            int frame = 3;
            if (i > 8) {
                frame = 5;
            } else if (i > 4) {
                frame = 4;
            }
            hudSprite.drawFrame(graphics, frame, Mid.hudLayout[2] + i * 5, Mid.hudLayout[3], 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = bars; i < 13; i++) {
            hudSprite.drawFrame(graphics, 10, Mid.hudLayout[2] + i * 5, Mid.hudLayout[3], 0, Graphics.TOP | Graphics.LEFT);
        }
        if (levelType[levelIndex] == 0) {
            hudSprite.drawFrame(graphics, 1, Mid.hudLayout[4], Mid.hudLayout[5], 0, Graphics.TOP | Graphics.LEFT);
            String text = new StringBuffer().append(formatNumber(Truck.getLoad(), 2)).append("/")
                    .append(formatNumber(Math.max(0, levelGoal[levelIndex] - trashCount), 2)).toString();
            fontLarge.drawString(graphics, text, Mid.hudLayout[6], Mid.hudLayout[7], Graphics.TOP | Graphics.LEFT);
        } else if (levelType[levelIndex] == 1) {
            String load = formatNumber(Truck.getLoad(), 2);
            hudSprite.drawFrame(graphics, 7, Mid.hudLayout[20], Mid.hudLayout[21], 0, Graphics.TOP | Graphics.LEFT);
            fontLarge.drawString(graphics, load, Mid.hudLayout[22], Mid.hudLayout[23], Graphics.TOP | Graphics.LEFT);
            String rival = formatNumber(rivalLoad, 2);
            hudSprite.drawFrame(graphics, 8, Mid.hudLayout[24], Mid.hudLayout[25], 0, Graphics.TOP | Graphics.LEFT);
            fontLarge.drawString(graphics, rival, Mid.hudLayout[26], Mid.hudLayout[27], Graphics.TOP | Graphics.LEFT);
        }
        if (levelType[levelIndex] != 2) {
            fontLarge.drawString(graphics, strings[84], Mid.hudLayout[12], Mid.hudLayout[13], Graphics.HCENTER | Graphics.VCENTER);
            String points = formatNumber(levelScore, 7);
            fontLarge.drawString(graphics, points, Mid.hudLayout[14], Mid.hudLayout[15], Graphics.TOP | Graphics.LEFT);
            hudSprite.drawFrame(graphics, 2, Mid.hudLayout[8], Mid.hudLayout[9], 0, Graphics.TOP | Graphics.LEFT);
            String time = formatNumber(mode == 0 ? levelTime[levelIndex] : mode != 2 && mode != 3 ? timer : 0, 4);
            if (mode == 1 && (timer <= 10 || timer <= 30 && timer % 2 == 0)) {
                fontSmallWhite.drawString(graphics, time, Mid.hudLayout[10], Mid.hudLayout[11], Graphics.TOP | Graphics.LEFT);
            } else {
                fontLarge.drawString(graphics, time, Mid.hudLayout[10], Mid.hudLayout[11], Graphics.TOP | Graphics.LEFT);
            }
        }
        drawRadar(graphics);
    }

    private void drawRadar(Graphics graphics) {
        int blink = (int) (gameTime / 640L);
        hudSprite.drawFrame(graphics, 9, Mid.radarCenter[0], Mid.radarCenter[1], 0, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(65535);
        graphics.fillRect(Mid.radarCenter[0] - (1 + blink % 2), Mid.radarCenter[1] - (1 + blink % 2),
                2 + 2 * (blink % 2), 2 + 2 * (blink % 2));
        if (levelType[levelIndex] != 2) {
            graphics.setColor(-13312);
            for (int i = 0; bins != null && i < 50; i++) {
                if (bins[i * 3 + 2] != -1) {
                    drawDotAt(graphics, (bins[i * 3] - Truck.getInstance().position[0] >> 16) / 16,
                            (bins[i * 3 + 1] - Truck.getInstance().position[1] >> 16) / 16, 28, 2 + 2 * (blink % 2));
                }
            }
            if (levelType[levelIndex] == 0 && Truck.getLoad() > 0) {
                graphics.setColor(16711935);
                for (int i = 0; i < dumpCount; i++) {
                    drawDotAt(graphics, (dumps[i * 3] - (Truck.getInstance().position[0] >> 16)) / 16,
                            (dumps[i * 3 + 1] - (Truck.getInstance().position[1] >> 16)) / 16, 28, 3 + 2 * (blink % 2));
                }
            }
        } else {
            graphics.setColor(-16759553);
            drawDotAt(graphics, (rivalPos[0] - Truck.getInstance().position[0] >> 16) / 16,
                    (rivalPos[1] - Truck.getInstance().position[1] >> 16) / 16, 28, 2 + 2 * (blink % 2));
            graphics.setColor(-65536);
            if (checkpoint == checkpointCounts[raceIndex] - 1) {
                graphics.setColor(-1);
            }
            if (checkpoint < checkpointCounts[raceIndex]) {
                drawDotAt(graphics, (checkpoints[checkpoint << 1] - Truck.getInstance().position[0] >> 16) / 16,
                        (checkpoints[(checkpoint << 1) + 1] - Truck.getInstance().position[1] >> 16) / 16, 28, 2 + 2 * (blink % 2));
            }
            if (checkpoint < checkpointCounts[raceIndex] - 1) {
                graphics.setColor(7798784);
                drawDotAt(graphics, (checkpoints[(checkpoint << 1) + 2] - Truck.getInstance().position[0] >> 16) / 16,
                        (checkpoints[(checkpoint << 1) + 3] - Truck.getInstance().position[1] >> 16) / 16, 28, 2 + 2 * (blink % 2));
            }
        }
    }

    private static void drawDotAt(Graphics graphics, int x, int y, int radius, int size) {
        if (x * x + y * y > radius * radius) {
            int length = (int) isqrt(x * x + y * y);
            x = x * radius / length;
            y = y * radius / length;
        }
        int dotX = Mid.radarCenter[0] + x;
        int dotY = Mid.radarCenter[1] + y;
        graphics.fillRect(dotX - size / 2, dotY - size / 2, size, size);
    }

    private static long isqrt(long value) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long trial = (root << 1) + bit << (int) shift--;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) > 0L);
        return root;
    }

    private void drawBinsAndDumps(Graphics graphics) {
        for (int i = 0; i < 50; i++) {
            if (bins[i * 3 + 2] != -1) {
                int x = bins[i * 3] - cameraPos[0] >> 16;
                int y = bins[i * 3 + 1] - cameraPos[1] >> 16;
                if (x >= -32 && x <= 272 && y >= -32 && y <= 352) {
                    trashCanSprite.drawAnimation(graphics, 0, gameTime, x, y, 0, true);
                    int dx = absValue(bins[i * 3] - Truck.getInstance().position[0]) >> 16;
                    int dy = absValue(bins[i * 3 + 1] - Truck.getInstance().position[1]) >> 16;
                    if (dx <= 128 && dy <= 128 && action == 0) {
                        triggerHint(2);
                    }
                    for (int n = 0; n < bins[i * 3 + 2]; n++) {
                        trashCanSprite.drawAnimation(graphics, n + 1, gameTime, x, y, 0, true);
                    }
                }
            }
        }
        if (Truck.getLoad() > 0 && levelType[levelIndex] == 0) {
            int cameraX = cameraPos[0] >> 16;
            int cameraY = cameraPos[1] >> 16;
            dumpHue += dumpHueStep;
            if (dumpHue == 0 || dumpHue == 180) {
                dumpHueStep = -dumpHueStep;
            }
            graphics.setColor(Utils.hsvToRgb(dumpHue, 100, 100));
            for (int i = 0; i < dumpCount; i++) {
                int x = dumps[i * 3] - cameraX;
                int y = dumps[i * 3 + 1] - cameraY;
                int insetX = (int) (gameTime * 3L / 80L) % 32;
                int insetY = (int) (gameTime * 3L / 80L) % 32;
                if (x >= -64 && x < 240 && y >= -64 && y < 320) {
                    graphics.drawArc(x + insetX, y + insetY, 64 - (insetX << 1), 64 - (insetY << 1), 0, 360);
                }
            }
        }
    }

    private void drawPowerUps(Graphics graphics) {
        for (int i = 0; i < 15; i++) {
            if (powerUps[i * 3 + 2] != -1) {
                int x = powerUps[i * 3] - cameraPos[0] >> 16;
                int y = powerUps[i * 3 + 1] - cameraPos[1] >> 16;
                if (x >= -32 && x <= 272 && y >= -32 && y <= 352) {
                    if (powerUps[i * 3 + 2] <= 4) {
                        powerUpSprite.drawAnimation(graphics, 0, gameTime, x, y, 0, true);
                        powerUpSprite.drawFrame(graphics, 2 + powerUps[i * 3 + 2], x, y - 17, 0, Graphics.HCENTER | Graphics.VCENTER);
                        powerUpSprite.drawAnimation(graphics, 1, gameTime, x, y, 0, true);
                        int dx = absValue(powerUps[i * 3] - Truck.getInstance().position[0]) >> 16;
                        int dy = absValue(powerUps[i * 3 + 1] - Truck.getInstance().position[1]) >> 16;
                        if (dx <= 128 && dy <= 128 && action == 0) {
                            triggerHint(12);
                        }
                    }
                }
            }
        }
    }

    private void drawTraffic(Graphics graphics) {
        for (int i = 0; i < 15; i++) {
            if (cars[i * 3 + 2] != -1) {
                int x = cars[i * 3] - cameraPos[0] >> 16;
                int y = cars[i * 3 + 1] - cameraPos[1] >> 16;
                if (x >= -16 && x <= 256 && y >= -16 && y <= 336) {
                    int model = cars[i * 3 + 2] >> 8 & 3;
                    int palette = cars[i * 3 + 2] >> 10 & 7;
                    int direction = cars[i * 3 + 2] & 7;
                    int transform = 0;
                    int frame = direction;
                    if (direction >= 4) {
                        transform = 2;
                        frame = 8 - direction;
                    }
                    carSprites[model].setPalette(palette);
                    carSprites[model].drawAnimation(graphics, frame, gameTime, x, y, transform, true);
                    int dx = absValue(cars[i * 3] - Truck.getInstance().position[0]) >> 16;
                    int dy = absValue(cars[i * 3 + 1] - Truck.getInstance().position[1]) >> 16;
                    if (dx <= 128 && dy <= 128 && action == 0) {
                        triggerHint(10);
                    }
                }
            }
        }
    }

    private static void drawPopup(Graphics graphics) {
        int x = 0;
        int transform = 0;
        if (popupSide == 1) {
            transform = 2;
        }
        if (popupPhase == 1) {
            x = popupSide == 0 ? Math.min(0, 128 - 128 * popupTimer / 5) : Math.max(240, 240 + 128 * (popupTimer - 5) / 5);
        } else if (popupPhase == 2 && popupSide == 1) {
            x = 240;
        }
        if (popupPhase != 0) {
            if (transform == 0) {
                avatarSprite.drawFrame(graphics, popupAvatar, x, 320, transform, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                avatarSprite.drawFrame(graphics, popupAvatar, x, 320, transform, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        if (popupPhase == 2 && popupText != null) {
            graphics.setColor(-1127237);
            int boxX = Mid.bubbleX[popupStyle];
            int boxY = Mid.bubbleY[popupStyle];
            if (popupStyle == 0) {
                boxY = 320 - Mid.bubbleH[popupStyle];
                if (popupSide == 1) {
                    boxX = 0;
                }
            }
            graphics.fillRect(boxX, boxY, Mid.bubbleW[popupStyle], Mid.bubbleH[popupStyle]);
            avatarSprite.drawFrame(graphics, 5, boxX, boxY, 0, Graphics.BOTTOM | Graphics.RIGHT);
            avatarSprite.drawFrame(graphics, 6, boxX + Mid.bubbleW[popupStyle], boxY, 0, Graphics.BOTTOM | Graphics.LEFT);
            avatarSprite.drawFrame(graphics, 7, boxX, boxY + Mid.bubbleH[popupStyle], 0, Graphics.TOP | Graphics.RIGHT);
            avatarSprite.drawFrame(graphics, 8, boxX + Mid.bubbleW[popupStyle], boxY + Mid.bubbleH[popupStyle], 0, Graphics.TOP | Graphics.LEFT);
            int edgeWidth = avatarSprite.getFrameWidth(10);
            for (int i = 0; i + edgeWidth < Mid.bubbleW[popupStyle]; i += edgeWidth) {
                avatarSprite.drawFrame(graphics, 9, boxX + i, boxY, 0, Graphics.BOTTOM | Graphics.LEFT);
                avatarSprite.drawFrame(graphics, 10, boxX + i, boxY + Mid.bubbleH[popupStyle], 0, Graphics.TOP | Graphics.LEFT);
            }
            avatarSprite.drawFrame(graphics, 9, boxX + Mid.bubbleW[popupStyle], boxY, 0, Graphics.BOTTOM | Graphics.RIGHT);
            avatarSprite.drawFrame(graphics, 10, boxX + Mid.bubbleW[popupStyle], boxY + Mid.bubbleH[popupStyle], 0, Graphics.TOP | Graphics.RIGHT);
            int edgeHeight = avatarSprite.getFrameHeight(11);
            for (int i = 0; i + edgeHeight < Mid.bubbleH[popupStyle]; i += edgeHeight) {
                avatarSprite.drawFrame(graphics, 11, boxX, boxY + i, 0, Graphics.TOP | Graphics.RIGHT);
                avatarSprite.drawFrame(graphics, 12, boxX + Mid.bubbleW[popupStyle], boxY + i, 0, Graphics.TOP | Graphics.LEFT);
            }
            avatarSprite.drawFrame(graphics, 11, boxX, boxY + Mid.bubbleH[popupStyle], 0, Graphics.BOTTOM | Graphics.RIGHT);
            avatarSprite.drawFrame(graphics, 12, boxX + Mid.bubbleW[popupStyle], boxY + Mid.bubbleH[popupStyle], 0, Graphics.BOTTOM | Graphics.LEFT);
            if (popupSide == 0) {
                avatarSprite.drawFrame(graphics, 13 + popupStyle, Mid.bubbleIcon[popupStyle << 1],
                        Mid.bubbleIcon[(popupStyle << 1) + 1], 0, Graphics.TOP | Graphics.LEFT);
            } else {
                avatarSprite.drawFrame(graphics, 13 + popupStyle, 240 - Mid.bubbleIcon[popupStyle << 1],
                        Mid.bubbleIcon[(popupStyle << 1) + 1], 2, Graphics.TOP | Graphics.RIGHT);
            }
            int textX = Mid.bubbleX[popupStyle];
            if (popupSide == 1 && popupStyle == 0) {
                textX = 0;
            }
            short[][] lines = fontHud.wrap(popupText.toCharArray(), Mid.bubbleW[popupStyle]);
            fontHud.drawWrapped(graphics, popupText.toCharArray(), textX, boxY, Mid.bubbleW[popupStyle],
                    Mid.bubbleH[popupStyle], Graphics.HCENTER | Graphics.VCENTER, lines);
        }
    }

    private void drawObjects(Graphics graphics) {
        int column = currentBlock % 6;
        int row = currentBlock / 6;
        int shown = checkpoint;
        if (shown == checkpointCounts[raceIndex]) {
            shown--;
        }
        for (int blockX = column - 1; blockX <= column + 1; blockX++) {
            for (int blockY = row - 1; blockY <= row + 1; blockY++) {
                if (blockX >= 0 && blockX < 6 && blockY >= 0 && blockY < 11) {
                    short block = mapTiles[blockY * 6 + blockX];
                    int count = mapEvents[block].length / 7;
                    for (int k = 0; k < count; k++) {
                        if ((mapEvents[block][k * 7 + 4] & 0xf) == 7 && (mapEvents[block][k * 7 + 4] >> 4 & 0xf) == levelIndex
                                && mapEvents[block][k * 7 + 5] == shown) {
                            int gateX = (blockX * 512 + mapEvents[block][k * 7] * 256 + (mapEvents[block][k * 7 + 1] + 256) % 256) / 64 * 64;
                            int x = (gateX << 16) - cameraPos[0] >> 16;
                            int gateY = (blockY * 512 + mapEvents[block][k * 7 + 2] * 256 + (mapEvents[block][k * 7 + 3] + 256) % 256) / 64 * 64;
                            int y = (gateY << 16) - cameraPos[1] >> 16;
                            if ((mapEvents[block][k * 7 + 6] & 0x10) != 0) {
                                if (x >= -64 && x <= 304) {
                                    for (int n = 0; n < 4; n++) {
                                        if ((mapEvents[block][k * 7 + 6] & 1) != 1) {
                                            int lit = n == gameTime / 80L % 4L ? 0 : 1;
                                            powerUpSprite.drawFrame(graphics, 14 + lit, x + 32, y, 5, Graphics.TOP | Graphics.HCENTER);
                                        } else {
                                            powerUpSprite.drawFrame(graphics, 16, x, y, 0, Graphics.TOP | Graphics.LEFT);
                                            powerUpSprite.drawFrame(graphics, 16, x + 64, y, 0, Graphics.TOP | Graphics.RIGHT);
                                        }
                                        y += 16;
                                    }
                                }
                            } else if (y >= -64 && y <= 384) {
                                for (int n = 0; n < 4; n++) {
                                    if ((mapEvents[block][k * 7 + 6] & 1) != 1) {
                                        int lit = n == gameTime / 80L % 4L ? 0 : 1;
                                        powerUpSprite.drawFrame(graphics, 10 + lit, x, y + 32, 0, Graphics.VCENTER | Graphics.LEFT);
                                    } else {
                                        powerUpSprite.drawFrame(graphics, 12, x, y, 0, Graphics.TOP | Graphics.LEFT);
                                        powerUpSprite.drawFrame(graphics, 12, x, y + 64, 0, Graphics.BOTTOM | Graphics.LEFT);
                                    }
                                    x += 16;
                                }
                            }
                        }
                    }
                }
            }
        }
        drawPowerUps(graphics);
        if (levelType[levelIndex] != 2) {
            drawTraffic(graphics);
            drawBinsAndDumps(graphics);
        }
    }

    private int checkCollisions(int direction) {
        int result = 0;
        int x = Truck.getInstance().position[0] >> 16;
        int y = Truck.getInstance().position[1] >> 16;
        int column = x / 512 % 6;
        int row = y / 512 % 11;
        int cell = y / 64 % 8 * 8 + x / 64 % 8;
        short block = mapTiles[row * 6 + column];
        int count = mapEvents[block].length / 7;
        for (int k = 0; k < count; k++) {
            if ((mapEvents[block][k * 7 + 4] & 0xf) == 7
                    && (mapEvents[block][k * 7 + 4] >> 4 & 0xf) == levelIndex && mapEvents[block][k * 7 + 5] == checkpoint
                    && mode == 1) {
                int gateX = mapEvents[block][k * 7] * 256 + (mapEvents[block][k * 7 + 1] + 256) % 256;
                int gateY = mapEvents[block][k * 7 + 2] * 256 + (mapEvents[block][k * 7 + 3] + 256) % 256;
                int gateCell = gateY / 64 % 8 * 8 + gateX / 64 % 8;
                boolean passed = false;
                if ((mapEvents[block][k * 7 + 6] & 0x10) != 0) {
                    for (int n = 0; n < 8 && !passed; n++) {
                        int sub = (x + Mid.probeOffsets[direction * 16 + (n << 1)]) / 16 % 4;
                        passed = cell == gateCell && sub / 2 != sub % 2;
                    }
                } else {
                    for (int n = 0; n < 8 && !passed; n++) {
                        int sub = (y + Mid.probeOffsets[direction * 16 + (n << 1) + 1]) / 16 % 4;
                        passed = cell == gateCell && sub / 2 != sub % 2;
                    }
                }
                if (passed) {
                    checkpoint++;
                    if (checkpoint == checkpointCounts[raceIndex]) {
                        Truck.getInstance().bump(2, 0);
                        levelScore += raceBonus[raceIndex];
                        levelWon();
                    } else {
                        Truck.getInstance().bump(2, 0);
                    }
                }
            }
        }
        if (!Truck.isImmune()) {
            if (levelType[levelIndex] != 2) {
                for (int k = 0; k < 15; k++) {
                    if (cars[k * 3 + 2] != -1) {
                        int model = cars[k * 3 + 2] >> 8 & 3;
                        int carDirection = cars[k * 3 + 2] & 7;
                        int frame = carDirection;
                        if (carDirection > 4) {
                            frame = 8 - carDirection;
                        }
                        int carX = cars[k * 3] >> 16;
                        int carY = cars[k * 3 + 1] >> 16;
                        int right = carX + (carSprites[model].getFrameWidth(frame) >> 1) - 2;
                        int left = carX - (carSprites[model].getFrameWidth(frame) >> 1) + 2;
                        int bottom = carY + (carSprites[model].getFrameHeight(frame) >> 1) - 2;
                        int top = carY - (carSprites[model].getFrameHeight(frame) >> 1) + 2;
                        for (int n = 0; n < 8 && result != 5; n++) {
                            int probe = direction * 16 + (n << 1);
                            int probeX = x + Mid.probeOffsets[probe];
                            int probeY = y + Mid.probeOffsets[probe + 1];
                            if (probeX >= left && probeX <= right && probeY >= top && probeY <= bottom && action == 0) {
                                result = 5;
                                Truck.getInstance().bump(1, n);
                            }
                        }
                    }
                }
            } else {
                int boxIndex = (rivalAngle / Truck.angleStep + 1) % 24 >> 1;
                int rivalX = rivalPos[0] >> 16;
                int rivalY = rivalPos[1] >> 16;
                int left = rivalX + Truck.getInstance().hitBoxes[boxIndex * 4];
                int right = rivalX + Truck.getInstance().hitBoxes[boxIndex * 4 + 2];
                int top = rivalY + Truck.getInstance().hitBoxes[boxIndex * 4 + 1];
                int bottom = rivalY + Truck.getInstance().hitBoxes[boxIndex * 4 + 3];
                for (int n = 0; n < 8 && result == 0; n++) {
                    int probe = direction * 16 + (n << 1);
                    int probeX = x + Mid.probeOffsets[probe];
                    int probeY = y + Mid.probeOffsets[probe + 1];
                    if (probeX >= left && probeX <= right && probeY >= top && probeY <= bottom) {
                        result = 5;
                        Truck.getInstance().bump(1, n);
                    }
                }
            }
        }
        return result;
    }

    private void updateSurface() {
        int angle = Truck.getInstance().getDisplayAngle();
        int direction = (angle / Truck.angleStep + 1) % 24 >> 1;
        int[] probes = {0, 2, 1};
        if (Truck.getInstance().getSpeed() < 0) {
            probes[0] = 3;
            probes[1] = 5;
            probes[2] = 4;
        }
        int[] surfaces = new int[3];
        int x = Truck.getInstance().position[0] >> 16;
        int y = Truck.getInstance().position[1] >> 16;
        int worst = 0;
        int worstProbe = 0;
        for (int k = 0; k < surfaces.length; k++) {
            int probe = direction * 16 + (probes[k] << 1);
            surfaces[k] = tileAt(x + Mid.probeOffsets[probe], y + Mid.probeOffsets[probe + 1], 2);
            if (surfaces[k] == 6) {
                surfaces[k] = 5;
            }
            if (surfaces[k] > worst) {
                worst = surfaces[k];
                worstProbe = probes[k];
            }
        }
        int surface;
        if (surfaces[1] == 5) {
            surface = 5;
            Truck.getInstance().bump(1, probes[1]);
        } else if (worst == 5) {
            surface = 5;
            Truck.getInstance().bump(1, worstProbe);
        } else {
            surface = surfaces[1];
        }
        int collision = checkCollisions(direction);
        if (collision > surface) {
            surface = collision;
        }
        int grip = 75;
        if (Truck.hasPowerUp(1)) {
            grip = 100;
        }
        int divisor = 1;
        if (Truck.hasPowerUp(0)) {
            divisor = 2;
        }
        switch (surface) {
            case 0:
                Truck.setParam(0, 16);
                Truck.setParam(1, 1 / divisor);
                Truck.setParam(2, 1 / divisor);
                Truck.setParam(3, 1);
                Truck.setParam(4, 32 * grip / 100);
                return;
            case 1:
                Truck.setParam(0, 8);
                Truck.setParam(1, 2 / divisor);
                Truck.setParam(2, 3 / divisor);
                Truck.setParam(3, 1);
                Truck.setParam(4, 24 * grip / 100);
                return;
            case 2:
                Truck.setParam(0, 8);
                Truck.setParam(1, 3 / divisor);
                Truck.setParam(2, 3 / divisor);
                Truck.setParam(3, 1);
                Truck.setParam(4, 12 * grip / 100);
                return;
            case 3:
                Truck.setParam(0, 16);
                Truck.setParam(1, 2 / divisor);
                Truck.setParam(2, 2 / divisor);
                Truck.setParam(3, 1);
                Truck.setParam(4, 20 * grip / 100);
                return;
            case 4:
                Truck.setParam(0, 16);
                Truck.setParam(1, 1 / divisor);
                Truck.setParam(2, 1 / divisor);
                Truck.setParam(3, 1);
                Truck.setParam(4, 12 * grip / 100);
                return;
            case 5:
            case 6:
                Truck.getInstance().halt();
                if (!cheats[1] && action == 0 && Truck.getInstance().canTakeDamage()) {
                    Truck.addHealth(-100);
                    Truck.startCrash();
                }
                triggerHint(10);
                break;
            default:
                break;
        }
    }

    private void updateLoading() {
        if (levelType[levelIndex] == 2) {
            return;
        }
        if (action == 1) {
            lastBin = targetBin;
            actionTimer--;
            if (actionTimer == 0) {
                playSong(pickupSound, 0);
                action = 0;
                Truck.getInstance().setState(1);
                this.levelScore += 100 * bins[targetBin * 3 + 2] * scoreMultiplier;
                boolean belowGoal = trashCount + Truck.getLoad() < levelGoal[levelIndex];
                Truck.addLoad(bins[targetBin * 3 + 2]);
                bins[targetBin * 3] = 0;
                bins[targetBin * 3 + 1] = 0;
                bins[targetBin * 3 + 2] = -1;
                binCount = Math.max(0, binCount - 1);
                triggerHint(4);
                if (Mid.hints[4] == -1) {
                    triggerHint(14);
                }
                if (trashCount + Truck.getLoad() >= levelGoal[levelIndex]) {
                    if (Mid.hints[8] == 1) {
                        triggerHint(8);
                        return;
                    }
                    if (belowGoal && levelType[levelIndex] == 0) {
                        showMessage(2, (byte) 1, (byte) 0, strings[78]);
                    }
                }
                return;
            }
        } else if (action == 2) {
            if (Truck.getInstance().getSpeed() == 0) {
                actionTimer--;
            }
            if (actionTimer == 0) {
                action = 0;
                Truck.getInstance().setState(1);
                this.levelScore += 500 * Truck.getLoad();
                this.trashCount += Truck.getLoad();
                Truck.clearLoad();
                if (this.trashCount >= levelGoal[levelIndex]) {
                    levelWon();
                    return;
                }
            }
        } else {
            targetBin = -1;
            int dx = 0;
            int dy = 0;
            int x = Truck.getInstance().position[0] >> 16;
            int y = Truck.getInstance().position[1] >> 16;
            if (mode == 1 && Truck.getInstance().getState() != 5) {
                if (Truck.getLoad() < 20 && bins != null) {
                    for (int k = 0; k < 50 && targetBin == -1; k++) {
                        if (bins[k * 3 + 2] != -1) {
                            dx = x - (bins[k * 3] >> 16);
                            dy = y - (bins[k * 3 + 1] >> 16);
                            if (Truck.getInstance().getSpeed() >> 5 == 0 && absValue(dx) <= 48 && dy <= 32 && dy >= -48) {
                                targetBin = k;
                            }
                        }
                    }
                }
            }
            if (targetBin != -1 && targetBin != lastBin) {
                action = 1;
                pickupDistance = absValue(dx) + absValue(dy);
            }
            if (Truck.getInstance().getSpeed() >> 5 > 0) {
                lastBin = -1;
            }
            boolean atDump = false;
            for (int k = 0; !atDump && k < dumpCount; k++) {
                int offsetFromDumpX = x - dumps[k * 3];
                int offsetFromDumpY = y - dumps[k * 3 + 1];
                atDump = offsetFromDumpX >= 4 && offsetFromDumpX <= 60 && offsetFromDumpY >= 4 && offsetFromDumpY <= 60;
            }
            if (mode == 1 && levelType[levelIndex] == 0 && Truck.getInstance().getState() != 5 && atDump && Truck.getLoad() > 0) {
                action = 2;
            }
            if (action == 2) {
                Truck.getInstance().setState(2);
                Truck.getInstance().setTurn(0, 0);
                actionTimer = 5 + Truck.getLoad() * 5;
                actionDuration = actionTimer;
                return;
            }
            if (action == 1) {
                Truck.getInstance().setState(0);
                Truck.getInstance().setTurn(0, 0);
                actionTimer = 5 + pickupDistance;
                if (Truck.hasPowerUp(3)) {
                    actionTimer = actionTimer * 3 >> 2;
                }
                actionDuration = actionTimer;
                dumpHue = 0;
                dumpHueStep = 4;
            }
        }
    }

    private static void takePowerUp() {
        int found = -1;
        int x = Truck.getInstance().position[0] >> 16;
        int y = Truck.getInstance().position[1] >> 16;
        if (mode == 1 && Truck.getInstance().getState() != 5) {
            for (int k = 0; k < 15 && found == -1; k++) {
                if (powerUps[k * 3 + 2] != -1) {
                    int dx = x - (powerUps[k * 3] >> 16);
                    int dy = y - (powerUps[k * 3 + 1] >> 16);
                    if (absValue(dx) <= 48 && dy <= 32 && dy >= -48) {
                        found = k;
                    }
                }
            }
        }
        if (found != -1) {
            switch (powerUps[found * 3 + 2]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    Truck.getInstance().activatePowerUp(powerUps[found * 3 + 2], Truck.getInstance().position[0] - cameraPos[0] >> 16,
                            Truck.getInstance().position[1] - cameraPos[1] >> 16);
                    powerUps[found * 3] = 0;
                    powerUps[found * 3 + 1] = 0;
                    powerUps[found * 3 + 2] = -1;
                    powerUpCount = Math.max(0, powerUpCount - 1);
                    break;
                default:
                    break;
            }
        }
    }

    private static void moveCamera(boolean snap) {
        int speed = Truck.getInstance().getSpeed() * 100 / 384;
        int leadX = (int) (60 * speed * sin(Truck.getInstance().getAngle()) >> fixedShift) / 100;
        int leadY = (int) (60 * speed * -cos(Truck.getInstance().getAngle()) >> fixedShift) / 100;
        cameraPrev[0] = cameraPos[0];
        cameraPrev[1] = cameraPos[1];
        cameraTarget[0] = Math.min(185597952, Math.max(0, Truck.getInstance().position[0] - (120 - leadX << 16)));
        cameraTarget[1] = Math.min(348127232, Math.max(0, Truck.getInstance().position[1] - (160 - leadY << 16)));
        if (snap) {
            cameraPos[0] = cameraTarget[0];
            cameraPos[1] = cameraTarget[1];
        } else {
            if (cameraTarget[0] != cameraPos[0]) {
                cameraPos[0] = cameraPos[0] + Math.max(-1048576, Math.min(1048576, cameraTarget[0] - cameraPos[0]));
            }
            if (cameraTarget[1] == cameraPos[1]) {
                return;
            }
            cameraPos[1] = cameraPos[1] + Math.max(-1048576, Math.min(1048576, cameraTarget[1] - cameraPos[1]));
        }
    }

    private static short tileAt(int x, int y, int layer) {
        int clampedX = Math.max(0, x);
        int clampedY = Math.max(0, y);
        int block = clampedY / 512 % 11 * 6 + clampedX / 512 % 6;
        int cell = clampedY / 64 % 8 * 8 + clampedX / 64 % 8;
        int tile = clampedY / 16 % 4 * 4 + clampedX / 16 % 4;
        if (layer == 0) {
            return mapTerrain[mapObjects[mapTiles[block] & 0x1ff][cell] & 0x1ff][tile];
        }
        if (layer == 2) {
            int code = mapTerrain[mapObjects[mapTiles[block] & 0x1ff][cell] & 0x1ff][tile] & 0x1ff;
            return tileCodes[code];
        }
        return -1;
    }

    private void updateMapBuffer() {
        int cameraX = cameraPos[0] >> 16;
        int cameraY = cameraPos[1] >> 16;
        short alignedX = (short) (cameraX / 16 * 16);
        short alignedY = (short) (cameraY / 16 * 16);
        if (needRedraw) {
            bufferColumn = 0;
            bufferRow = 0;
            drawMapLayer(-1, alignedX, alignedY, 16, 21);
        } else {
            byte stepX = (byte) (cameraX / 16 - (cameraPrev[0] >> 16) / 16);
            byte stepY = (byte) (cameraY / 16 - (cameraPrev[1] >> 16) / 16);
            int shiftY = stepY * 16;
            if (stepX < 0) {
                drawMapLayer(0, cameraX, cameraY - shiftY, -stepX, 21);
            } else if (stepX > 0) {
                drawMapLayer(1, cameraX + 240, cameraY - shiftY, stepX, 21);
            }
            if (stepY < 0) {
                drawMapLayer(2, cameraX, cameraY, 16, -stepY);
            } else if (stepY > 0) {
                drawMapLayer(3, cameraX, cameraY + 320, 16, stepY);
            }
        }
        needRedraw = false;
    }

    private void drawBackgroundTiles(Graphics graphics) {
        int cameraX = cameraPos[0] >> 16;
        int cameraY = cameraPos[1] >> 16;
        byte fineX = (byte) (cameraX % 16);
        byte fineY = (byte) (cameraY % 16);
        graphics.drawImage(offscreenImage, -(bufferColumn * 16) - fineX, -(bufferRow * 16) - fineY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(offscreenImage, (16 - bufferColumn) * 16 - fineX, -(bufferRow * 16) - fineY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(offscreenImage, -(bufferColumn * 16) - fineX, (21 - bufferRow) * 16 - fineY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(offscreenImage, (16 - bufferColumn) * 16 - fineX, (21 - bufferRow) * 16 - fineY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawMapLayer(int side, int worldX, int worldY, int columns, int rows) {
        if (needRedraw) {
            offscreenGraphics.setColor(-16777216);
            offscreenGraphics.fillRect(0, 0, 241, 321);
        }
        for (int r = 0; r < rows; r++) {
            int tileY;
            int row;
            if (side == 2) {
                tileY = Math.max(0, worldY - r * 16);
                row = bufferRow + 20 - r;
            } else {
                tileY = (worldY + r * 16) % 5632;
                row = bufferRow + r;
            }
            int bufferY = row % 21;
            for (int col = 0; col < columns; col++) {
                int tileX;
                int column;
                if (side == 0) {
                    tileX = Math.max(0, worldX - col * 16);
                    column = bufferColumn + 15 - col;
                } else {
                    tileX = (worldX + col * 16) % 3072;
                    column = bufferColumn + col;
                }
                int bufferX = column % 16;
                short tile = tileAt(tileX, tileY, 0);
                int transform = 0;
                if ((tile & 0xfe00) != 0) {
                    switch (tile >> 9 & 0x1ff) {
                        case 1:
                            transform = 2;
                            break;
                        case 2:
                            transform = 1;
                            break;
                        case 3:
                            transform = 3;
                            break;
                        case 4:
                            transform = 5;
                            break;
                        case 5:
                            transform = 7;
                            break;
                        case 6:
                            transform = 4;
                            break;
                        case 7:
                            transform = 6;
                            break;
                        default:
                            break;
                    }
                }
                int tileRow = (tile & 0x1ff) / 16;
                int tileColumn = (tile & 0x1ff) % 16;
                offscreenGraphics.drawRegion(tilesImage, tileColumn * 16, tileRow * 16, 16, 16, transform,
                        bufferX * 16, bufferY * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        int nextColumn;
        if (side == 0) {
            nextColumn = bufferColumn + 15 + 1 - columns;
        } else {
            nextColumn = bufferColumn + columns;
        }
        bufferColumn = nextColumn % 16;
        int nextRow;
        if (side == 2) {
            nextRow = bufferRow + 20 + 1 - rows;
        } else {
            nextRow = bufferRow + rows;
        }
        bufferRow = nextRow % 21;
    }

    private void drawTrucks(Graphics graphics) {
        if (levelType[levelIndex] == 2 && rivalPos[1] < Truck.getInstance().position[1]) {
            int x = rivalPos[0] - cameraPos[0] >> 16;
            int y = rivalPos[1] - cameraPos[1] >> 16;
            int frame = rivalAngle / Truck.angleStep >> 1;
            int transform = 0;
            if (rivalAngle > 180) {
                frame = 12 - (rivalAngle / Truck.angleStep >> 1);
                transform = 2;
            }
            if (x >= -32 && x <= 272 && y >= -32 && y <= 352) {
                truckSprite.drawAnimation(graphics, frame, gameTime, x, y, transform, true);
            }
        }
        if (mode == 2 && gameOver) {
            Truck.getInstance().drawWreck(graphics);
        } else {
            Truck.getInstance().draw(graphics);
            if (levelType[levelIndex] == 2) {
                drawArrow(graphics, Truck.getInstance().position[0] - cameraPos[0] >> 16,
                        (Truck.getInstance().position[1] - cameraPos[1] >> 16) - 22, 10, false, 65280);
            }
        }
        if (action == 1 || action == 2 && Truck.getInstance().getSpeed() == 0) {
            int x = (Truck.getInstance().position[0] - cameraPos[0] >> 16) - 20;
            int y = (Truck.getInstance().position[1] - cameraPos[1] >> 16) - 20;
            graphics.setColor(-16777216);
            graphics.fillRect(x, y, 40, 6);
            graphics.setColor(-16711936);
            graphics.fillRect(x + 1, y + 1, actionTimer * 38 / actionDuration, 4);
        }
        if (levelType[levelIndex] == 2 && rivalPos[1] >= Truck.getInstance().position[1]) {
            int x = rivalPos[0] - cameraPos[0] >> 16;
            int y = rivalPos[1] - cameraPos[1] >> 16;
            int frame = rivalAngle / Truck.angleStep >> 1;
            int transform = 0;
            if (rivalAngle > 180) {
                frame = 12 - (rivalAngle / Truck.angleStep >> 1);
                transform = 2;
            }
            if (x >= -32 && x <= 272 && y >= -32 && y <= 352) {
                truckSprite.drawAnimation(graphics, frame, gameTime, x, y, transform, true);
            }
        }
    }

    private void drawTransitionBars(Graphics graphics, boolean opening, int delay, int speed) {
        graphics.setColor(-16777216);
        for (int i = 0; i < 13; i++) {
            int inset = opening ? Math.max(0, Math.min(10, 10 * speed * Math.max(0, 24 - i - timer + delay) / 12))
                    : 10 - Math.max(0, Math.min(10, 10 * speed * Math.max(0, 24 - i - timer + delay) / 12));
            graphics.fillRect(i * 20 + inset, 0, 10 - inset << 1, 320);
        }
    }

    private void drawResultsScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        fontBig.setStyle(1);
        fontBig.drawString(graphics, strings[81], 120, 48, Graphics.TOP | Graphics.HCENTER);
        avatarSprite.drawFrame(graphics, 2, 0, 288, 0, Graphics.BOTTOM | Graphics.LEFT);
        if (levelType[levelIndex] == 0) {
            fontSmallMaroon.drawString(graphics, strings[82], 120, 96, Graphics.TOP | Graphics.HCENTER);
            trashCanSprite.drawFrameAt(graphics, 6, Mid.resultIconPos[0], Mid.resultIconPos[1], 0);
            fontSmallMaroon.drawString(graphics, new StringBuffer().append(" X ").append(trashCount).append(" = ")
                    .append(trashCount * 600).toString(), 120, 128, Graphics.TOP | Graphics.HCENTER);
        } else if (levelType[levelIndex] == 1) {
            fontSmallMaroon.drawString(graphics, strings[82], 120, 96, Graphics.TOP | Graphics.HCENTER);
            trashCanSprite.drawFrameAt(graphics, 6, Mid.resultIconPos[0], Mid.resultIconPos[1], 0);
            fontSmallMaroon.drawString(graphics, new StringBuffer().append(" X ").append(Truck.getLoad()).append(" = ")
                    .append(Truck.getLoad() * 100).toString(), 120, 128, Graphics.TOP | Graphics.HCENTER);
        } else {
            fontSmallMaroon.drawString(graphics, strings[83], 120, 96, Graphics.TOP | Graphics.HCENTER);
            fontSmallMaroon.drawString(graphics, String.valueOf(raceBonus[raceIndex]), 120, 128, Graphics.TOP | Graphics.HCENTER);
        }
        fontSmallMaroon.drawString(graphics, strings[84], 120, 160, Graphics.TOP | Graphics.HCENTER);
        fontSmallMaroon.drawString(graphics, String.valueOf(score), 120, 192, Graphics.TOP | Graphics.HCENTER);
        fontBig.drawString(graphics, strings[19], 2, 300, Graphics.VCENTER | Graphics.LEFT);
        if (levelIndex < 14) {
            fontBig.drawString(graphics, strings[54], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    private static void drawGameOverScreen(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, 320);
        if (gameTime < 600L) {
            gameOverSprite.drawAnimationAt(graphics, 0, gameTime, 120, 160, false);
        } else {
            gameOverSprite.drawAnimationAt(graphics, 1, gameTime, 120, 160, true);
        }
        fontBig.drawString(graphics, strings[19], 2, 300, Graphics.VCENTER | Graphics.LEFT);
        fontBig.drawString(graphics, strings[54], 238, 300, Graphics.VCENTER | Graphics.RIGHT);
    }

    private static void drawTitleScreen(Graphics graphics) {
        graphics.drawImage(coverImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        graphics.drawImage(hudBar, 0, 244, Graphics.VCENTER | Graphics.LEFT);
        if (gameTime / 320L % 2L == 0L) {
            fontBig.setStyle(0);
            fontBig.drawString(graphics, strings[61], 120, 240, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void keyPressed(int keyCode) {
        keys.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keys.release(keyCode);
    }

    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
        if (x <= 120 && y >= 280) {
            keyPressed(-6);
        } else {
            if (x < 120 || y < 280) {
                return;
            }
            keyPressed(-7);
        }
    }

    public final void pointerReleased(int x, int y) {
        if (x <= 120 && y >= 280) {
            keyReleased(-6);
        } else {
            if (x < 120 || y < 280) {
                return;
            }
            keyReleased(-7);
        }
    }

    private void handleKeyEvents() {
        if (keys == null) {
            return;
        }
        while (keys.hasEvents) {
            char key = keys.nextKey();
            switch (keys.eventType) {
                case 0:
                    trackCheat(key);
                    dispatchKey(key);
                    break;
                case 1:
                    handleKeyRelease(key);
                    break;
                default:
                    continue;
            }
            keys.eventType = -100;
        }
    }

    private void handleKeyRelease(char key) {
        switch (screenState) {
            case 1:
                stopScrolling();
                return;
            case 2:
                handleGameKeyRelease(key);
                break;
            default:
                break;
        }
    }

    private void stopScrolling() {
        scrollDir = -1;
    }

    private static void handleGameKeyRelease(char key) {
        if (mode == 1 && action == 0) {
            switch (key) {
                case '0':
                    Truck.getInstance().setTurn(0, 0);
                case '\0':
                case '\u0002':
                case '5':
                    Truck.getInstance().setState(1);
                    break;
                case '\u0003':
                case '\u0004':
                case '4':
                case '6':
                    Truck.getInstance().setTurn(0, 0);
                    return;
                default:
                    break;
            }
        }
    }

    private void dispatchKey(char key) {
        switch (screenState) {
            case 0:
                skipIntro();
                return;
            case 1:
                scrollDir = -1;
                handleMenuKey(key);
                return;
            case 2:
                handleGameInput(key);
                return;
            case 3:
                handleGameOverKey(key);
                return;
            case 4:
                handleLevelDoneKey(key);
                return;
            case 5:
                handleTitleKey(key);
            case 6:
                handleStoryKey(key);
                break;
            default:
                break;
        }
    }

    private static void skipIntro() {
        stage = 7;
    }

    private void handleMenuKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                selectItem(currentItems[selected]);
                break;
            case '\u0001':
                switch (screenState) {
                    case 1:
                        if (historyDepth >= 0) {
                            restoreHistory();
                            break;
                        }
                        selectItem(17);
                        break;
                    default:
                        break;
                }
                if (screenState == 2 && mode == 4 && historyDepth >= 0) {
                    restoreHistory();
                    return;
                }
                break;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                moveSelection(1);
                return;
            case '\u0006':
            case '8':
                moveSelection(0);
                return;
            default:
                break;
        }
    }

    private static void setAllHints(byte state) {
        for (int i = 0; i < Mid.hints.length / 2; i++) {
            Mid.hints[i * 2] = state;
        }
    }

    private void selectItem(int item) {
        if (menuState == 3) {
            return;
        }
        switch (item) {
            case 11:
                continueGame();
                return;
            case 12:
                setMenuState((byte) 2, (byte) 5);
                return;
            case 13:
                showHelp();
                return;
            case 14:
                try {
                    openWebsite();
                    setMenuState((byte) 0, (byte) 17);
                    return;
                } catch (Exception e) {
                    setMenuState((byte) 0, (byte) 17);
                    return;
                }
            case 15:
                showSettings();
                return;
            case 16:
                showAbout();
                return;
            case 17:
                exitStep = 0;
                confirmExit();
                break;
            case 18:
                confirmNewGame();
                return;
            case 19:
                continueLevel();
                return;
            case 21:
                setMenuState((byte) 4, (byte) 5);
                return;
            case 22:
                setMenuState((byte) 3, (byte) 5);
                return;
            case 23:
                setMenuState((byte) 5, (byte) 5);
                return;
            case 24:
                selectOn();
                return;
            case 25:
                selectOff();
                return;
            case 26:
            case 27:
                showHighScores();
                return;
            case 28:
                return;
            case 29:
                return;
            case 30:
                showControls();
                return;
            case 31:
                showRules();
                return;
            case 32:
                showPowerUps();
                return;
            case 33:
                showCharacters();
                return;
            case 46:
                resumeGame();
                return;
            case 47:
                toggleSound();
                return;
            case 48:
                if (ConfirmDialog.show(1, 0, strings[57].toCharArray(), strings[48].toCharArray(), fontBig, this, 96) == 1) {
                    SoundPlayer.getInstance().stop();
                    startLevel();
                    return;
                }
                break;
            case 49:
                confirmQuit();
                return;
            default:
                break;
        }
    }

    private static void toggleSound() {
        Mid.soundOn = !Mid.soundOn;
    }

    private void startGame() {
        SoundPlayer.getInstance().stop();
        startLevel();
    }

    private void confirmExit() {
        if (ConfirmDialog.show(1, 0, strings[59].toCharArray(), strings[17].toCharArray(), fontBig, this, 96) == 1) {
            exitStep = -1;
            setMenuState((byte) 0, (byte) 17);
            return;
        }
        exitStep = 1;
        showExitScreen();
    }

    private void showExitScreen() {
        try {
            if (Mid.soundOn) {
                SoundPlayer.getInstance().stop();
            }
            lastImage = Resources.loadImage("last.png");
            if (ConfirmDialog.show(1, 0, "".toCharArray(), null, fontBig, this, 5) == 1) {
                openWebsite();
                running = false;
                Mid.instance.destroyApp(true);
                Mid.instance.notifyDestroyed();
                return;
            }
            running = false;
            Mid.instance.destroyApp(true);
            Mid.instance.notifyDestroyed();
        } catch (Exception e) {
            running = false;
            Mid.instance.destroyApp(true);
            Mid.instance.notifyDestroyed();
        }
    }

    private void confirmQuit() {
        if (ConfirmDialog.show(1, 0, strings[58].toCharArray(), strings[49].toCharArray(), fontBig, this, 96) == 1) {
            saveScores();
            unloadGame();
            loadMenuImages();
            screenState = 1;
            songStart = 0L;
            setMenuState((byte) 0, (byte) 17);
        }
    }

    private void resumeGame() {
        SoundPlayer.getInstance().stop();
        setMode(prevMode, gameTime);
    }

    private void continueLevel() {
        setAllHints((byte) -1);
        SoundPlayer.getInstance().stop();
        enterGame();
    }

    private void confirmNewGame() {
        if (ConfirmDialog.show(1, 1, strings[20].toCharArray(), strings[18].toCharArray(), fontBig, this, 96) == 1) {
            SoundPlayer.getInstance().stop();
            startStory(0);
            levelIndex = 0;
            score = 0;
            saveScores();
            setAllHints((byte) 1);
        }
    }

    private void continueGame() {
        loadScores();
        if (levelIndex == 0) {
            SoundPlayer.getInstance().stop();
            score = 0;
            saveScores();
            setAllHints((byte) 1);
            startStory(0);
            return;
        }
        setMenuState((byte) 1, (byte) 5);
    }

    private void showHighScores() {
        highScoreRank = 0;
        setMenuState((byte) 100, (byte) 4);
    }

    private void showHelp() {
        setMenuState((byte) 7, (byte) 5);
    }

    private void showAbout() {
        ConfirmDialog.show(0, 1,
                new StringBuffer().append(strings[44]).append(strings[45]).toString()
                        .toCharArray(), strings[16].toCharArray(), fontSmallMaroon, this, 4);
    }

    private void showSettings() {
        setMenuState((byte) 6, (byte) 5);
    }

    private void showCharacters() {
        setMenuState((byte) 10, (byte) 4);
    }

    private void showPowerUps() {
        setMenuState((byte) 9, (byte) 4);
    }

    private void showRules() {
        ConfirmDialog.show(0, 1, strings[43].toCharArray(), strings[31].toCharArray(), fontBig, this, 4);
    }

    private void showControls() {
        ConfirmDialog.show(0, 1, strings[34].toCharArray(), strings[30].toCharArray(), fontBig, this, 4);
    }

    private void selectOff() {
        if (menuState == 4) {
            Mid.soundOn = false;
            SoundPlayer.getInstance().stop();
            if (historyDepth < 0) {
                unloadMenuImages();
                loadTitleImages();
                setScreen((byte) 5);
                idleSince = gameTime;
                setMenuState((byte) 0, (byte) 17);
                return;
            }
        } else {
            if (menuState != 5) {
                return;
            }
            setAllHints((byte) -1);
            Mid.hintsOn = false;
        }
        restoreHistory();
    }

    private void selectOn() {
        if (menuState == 4) {
            Mid.soundOn = true;
            if (screenState != 2) {
                playSong(menuSong, 0);
            }
            songStart = System.currentTimeMillis();
            if (historyDepth < 0) {
                unloadMenuImages();
                loadTitleImages();
                setScreen((byte) 5);
                return;
            }
        } else {
            if (menuState != 5) {
                return;
            }
            setAllHints((byte) 1);
            Mid.hintsOn = true;
        }
        restoreHistory();
    }

    private void handleGameInput(char key) {
        if (mode != 1 && mode != 4 && key != '\u0001' && key != '5' && key != '\u0002') {
            return;
        }
        if (mode == 4) {
            handleMenuKey(key);
            return;
        }
        switch (key) {
            case '\0':
                if (mode == 1 && action == 0) {
                    Truck.getInstance().setState(4);
                    return;
                }
                break;
            case '\u0001':
                if (mode == 1) {
                    setMode((byte) 4, gameTime);
                    setMenuState((byte) 8, (byte) 1);
                    stateTime = 0L;
                }
                break;
            case '\u0002':
            case '5':
                if (popupPhase != 0) {
                    popupPhase = 0;
                    popupStyle = 0;
                    return;
                }
                if (mode == 1) {
                    if (action == 0) {
                        Truck.getInstance().setState(4);
                        return;
                    }
                    if (action == 1) {
                        action = 0;
                        Truck.getInstance().setState(1);
                        return;
                    }
                }
                break;
            case '\u0003':
            case '4':
                if (mode == 1 && action == 0) {
                    Truck.getInstance().setTurn(10, -1);
                    return;
                }
                break;
            case '\u0004':
            case '6':
                if (mode == 1 && action == 0) {
                    Truck.getInstance().setTurn(10, 1);
                    return;
                }
                break;
            case '0':
                if (mode == 1 && action == 0) {
                    Truck.getInstance().setState(3);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void handleGameOverKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                startGame();
                return;
            case '\u0001':
                if (levelIndex < 15) {
                    saveScores();
                }
                setScreen((byte) 1);
                unloadGame();
                loadMenuImages();
                setMenuState((byte) 0, (byte) 17);
                if (insertHighScore()) {
                    setMenuState((byte) 100, (byte) 4);
                }
                levelIndex = 0;
                score = 0;
                saveScores();
                break;
            default:
                break;
        }
    }

    private void handleLevelDoneKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                levelIndex++;
                if (levelIndex < 15) {
                    if (Mid.unlockedLevel < levelIndex) {
                        Mid.unlockedLevel++;
                        Mid.saveSettings();
                    }
                    startGame();
                    return;
                }
                unloadGame();
                startStory(1);
                return;
            case '\u0001':
                if (levelIndex < 14) {
                    levelIndex++;
                    saveScores();
                    setScreen((byte) 1);
                    unloadGame();
                    loadMenuImages();
                    songStart = 0L;
                    setMenuState((byte) 0, (byte) 17);
                }
                break;
            default:
                break;
        }
    }

    private void handleTitleKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                setScreen((byte) 1);
                unloadTitleImages();
                loadMenuImages();
                setMenuState((byte) 0, (byte) 17);
                break;
            default:
                break;
        }
    }

    private void handleStoryKey(char key) {
        if (key == '\u0002' || key == '5' || key == '\0' || key == '\u0001') {
            if (key == '\u0001') {
                storyPage = 3;
            }
            storySkip = true;
        }
    }

    private void trackCheat(char key) {
        if (!Mid.cheatsEnabled) {
            return;
        }
        for (int i = 0; i < cheatCodes.length && cheatIndex == -1; i++) {
            if (!cheats[i] && key == cheatCodes[i][0]) {
                cheatIndex = i;
                cheatPos = 0;
            }
        }
        if (cheatIndex != -1 && key == cheatCodes[cheatIndex][cheatPos]) {
            cheatPos++;
            if (cheatPos != cheatCodes[cheatIndex].length) {
                return;
            }
            cheats[cheatIndex] = true;
        }
        cheatIndex = -1;
    }

    private boolean insertHighScore() {
        highScoreRank = 0;
        while (highScoreRank < Mid.highScores.length && score <= Mid.highScores[highScoreRank]) {
            highScoreRank++;
        }
        if (highScoreRank < Mid.highScores.length) {
            for (int i = Mid.highScores.length - 2; i >= highScoreRank; i--) {
                Mid.highScores[i + 1] = Mid.highScores[i];
            }
            Mid.highScores[highScoreRank] = score;
            Mid.saveSettings();
        }
        return highScoreRank < Mid.highScores.length;
    }

    public final void runLoop() {
        keys.reset();
        lastTick = System.currentTimeMillis();
        pendingTime = 0;
        running = true;
        while (running) {
            ticked = false;
            pendingTime += elapsed();
            // Run fixed 80 ms logic steps for the accumulated time.
            while (pendingTime >= 80 && running) {
                ticked = true;
                updateFrame();
                pendingTime -= 80;
            }
            if (ticked) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        keys.reset();
    }

    public final long elapsed() {
        long now = System.currentTimeMillis();
        long delta = now - lastTick;
        lastTick = now;
        totalTime += delta;
        if (delta > 2000L) {
            if (screenState == 2 && mode == 1) {
                setMenuState((byte) 8, (byte) 1);
                setMode((byte) 4, gameTime);
            }
            keys.reset();
        }
        if (delta < 80L) {
            return delta;
        }
        return 80L;
    }

    public static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    public static long cos(int degrees) {
        return sin(degrees + 90);
    }

    public static long sin(int degrees) {
        int sign = 1;
        int angle = (degrees + 360) % 360;
        if (angle > 90 && angle <= 180) {
            sign = 1;
            angle = 180 - angle;
        } else if (angle > 180 && angle <= 270) {
            sign = -1;
            angle -= 180;
        } else if (angle > 270 && angle <= 360) {
            angle = 360 - angle;
            sign = -1;
        }
        return sign * sinTable[angle];
    }

    private static String replaceAll(String text, String target, String replacement) {
        if (text.length() == 0) {
            return text;
        }
        int length = target.length();
        if (length == 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        int index;
        for (; (index = text.indexOf(target)) != -1; text = text.substring(index + length)) {
            buffer.append(text.substring(0, index)).append(replacement);
        }
        buffer.append(text);
        return buffer.toString();
    }

    public static String[] splitString(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int index = text.indexOf(separator);
        while (index >= 0) {
            String part = text.substring(start, index);
            if (part.equals("")) {
                part = null;
            }
            parts.addElement(part);
            start = index + 1;
            index = text.indexOf(separator, start);
        }
        String last = text.substring(start, text.length());
        if (last.equals("")) {
            last = null;
        }
        parts.addElement(last);
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) parts.elementAt(i);
        }
        return result;
    }

    private static Image makeSolidImage(int color, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    private static void openWebsite() throws Exception {
        Mid.instance.platformRequest("http://portal.example/go/jpgd");
    }
}
