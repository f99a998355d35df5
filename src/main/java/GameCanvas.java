/*
 * Runs a single-canvas skewer-matching game. A background thread repaints about every 50 ms, and
 * paint() draws whichever screen the shared screenState byte selects. Key and pointer input is
 * routed by the same byte to a handler, which usually moves on through changeState(); that method
 * puts the loading screen in front of play. During play, holding fire raises the skewer so
 * collectMatches() moves grid cells into removedCells, and releasing it checks for a run with
 * findChain() and shiftRows(), after which later frames run removeChain(), scoring and
 * refillGrid() on mostly static shared state. Rankings and unlocked stages persist in one record
 * store, and a game in progress can be saved per mode in another, each read back in the exact
 * order it is written.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// 主游戏画布类，处理开机动画、菜单、串食物和消除等逻辑
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Turns on the console trace prints in findChain(), saveGame(), loadGame() and
     * handleGameKey(); the static block sets it to true.
     */
    public static boolean debugEnabled;
    /**
     * Selects the screen for both paint() and keyPressed(). Values handled here: 0 logos, 1 music
     * question, 2 title menu, 3 mode choice, 4 stage choice, 5 task goal, 7 play, 8 loading, 9 win
     * picture, 10 help, 11 about, 12 pause menu, 13 rankings, 14 task result, 15 tutorial, 16 load
     * slot, 17 interrupted, 18 help from the pause menu, 70 to 73 yes/no screens, 98 logo loading
     * and 99 logo sequence.
     */
    public static byte screenState;
    /**
     * Holds 0, 1 or 2, in the same order as modeIndex and modeNames. It also picks the save record
     * store ("CCS" plus the number), the ranking table in recordScore(), and which scoring rules
     * removeChain() and checkStageEnd() apply.
     */
    public static int gameMode;
    /**
     * Counts fully emptied grid rows during a round. Mode 0 wins at 60 and shows stepCount / 10 as
     * a sub-level. Mode 2 shows stepCount + 1 and adds a food kind on refills made at multiples of
     * 40.
     */
    public static int stepCount;
    /**
     * Highest stage index that handleStageKey() accepts, from 0 to 3. It is raised by one after
     * each non-final mode 0 win and is stored first in the CCS_TOP record.
     */
    public static int unlockedStages;
    /**
     * Current stage. It picks the /back plus number tile and cuts 1000 ms per level from each time
     * bonus; at index 3, reaching 60 emptied rows ends level mode on the win screen.
     */
    public static int levelIndex;
    /**
     * Added to the sub-level number shown in mode 0. It is saved only in mode 0 games and cleared
     * when a round ends.
     */
    public static int baseLevel;
    public static int score;
    /**
     * One charge per number-key skill. A skill fires only at 100 or more and then resets to 0.
     * Each removed run adds (length - 2) * 2 to every charge still below 100, so a charge at 98
     * becomes 104 after a five-item run.
     */
    public static int[] skillCharges;
    /**
     * Becomes true when the countdown panel has slid away. Until then keyPressed() ignores play
     * keys and drawTimer() draws nothing.
     */
    public static boolean animDone;
    /**
     * Set when a run is removed; drawBombAnim() clears it on the sprite's last frame.
     */
    public static boolean bombActive;
    public static Random random;
    /**
     * Round won. While it is set, updateGame() keeps the role sprite on sequence 1 and
     * handleGameKey() answers only the right soft key.
     */
    public static boolean roundWon;
    /**
     * Round over. It is set by the timer running out, by spearing past maxCells and by leaving for
     * the title, and it is set together with roundWon on the last task level. resetGame() treats
     * it as the signal to release play images and clear totals.
     */
    public static boolean roundEnded;
    /**
     * Set while fire or 5 is held, unless a refill is pending. While it is set, updateGame()
     * raises the skewer and collects cells, and left/right are ignored.
     */
    public static boolean fastDropPending;
    /**
     * Set by findChain() when it finds three or more equal items in a row. updateGame() consumes
     * it on the next frame that is not a fast drop.
     */
    public static boolean launchRequested;
    /**
     * Together with dropRows, asks refillGrid() to push the grid down and add new rows. It also
     * blocks starting a fast drop until the refill is done.
     */
    public static boolean refillPending;
    /**
     * Set when a fast drop spears at least one cell, so that releasing the key runs findChain()
     * and shiftRows() just once.
     */
    public static boolean needsChainCheck;
    /**
     * Asks for one more findChain() pass on the next frame after a removal that leaves three or
     * more items on the skewer, so a run formed by the removal is also found.
     */
    public static boolean needsRefresh;
    /**
     * Fixed pool of 43 cell slots. A cell's slotIndex always holds its own index here, so
     * removedCells entries can be mapped back to their slot.
     */
    public static BlinkingButton[] cells;
    /**
     * Skewer column in grid coordinates: the left edge of a 30 px column, from 0 to 150, starting
     * at 90.
     */
    public static int cursorX;
    /**
     * Skewer tip height in grid coordinates. It goes up 5 per frame to -180 during a fast drop and
     * sinks 8 per frame afterwards, so it comes to rest between 30 and 37. Grid rows sit at y 0,
     * -30 … -120, so a lower value reaches higher rows.
     */
    public static int cursorY;
    /**
     * Number of rows the next refillGrid() adds. shiftRows() adds one per emptied row, skills 1
     * and 3 set it to 1, and refillGrid() sets it back to 0.
     */
    public static int dropRows;
    /**
     * Items counted on the skewer. collectMatches() compares it with maxCells before adding one,
     * so with maxCells 7 the eighth item speared ends the round.
     */
    public static int cellCount;
    public static int maxCells;
    /**
     * Number of food kinds drawn at random for new cells, giving kinds 0 to cellTypes - 1. It is 4
     * after a reset and is raised by the stage choice, by each mode 0 level-up and by mode 2
     * refills up to 7. loadCellImages() loads images for this many kinds.
     */
    public static int cellTypes;
    /**
     * Items on the skewer in the order they were speared. Each is the same object still held in
     * cells, marked disabled, so removing one also means nulling cells[item.slotIndex].
     */
    public static Vector removedCells;
    /**
     * How many cells have been speared from each grid row. Rows at y 0 to -120 use index |y| / 30,
     * and cells pushed below the grid (y > 0) use index 5. A count of 6 means the whole row is
     * gone; shiftRows() and compactRows() keep the indices in step with the rows after a drop.
     */
    public int[] rowCounts;
    /**
     * After a successful findChain(), the run is removedCells[chainEnd, chainStart). Both go back
     * to 0 after removeChain() or when no run is found.
     */
    public int chainStart;
    public int chainEnd;
    /**
     * Full timer bar in milliseconds (150000 is 150 s); drawTimer() ends the round when elapsed
     * time reaches it.
     */
    public int timeLimit;
    /**
     * These sprites are created lazily by the draw methods or by loadGameImages(). They are set
     * back to null when their screen is left or the round ends, so the next use loads them again.
     */
    private AnimSprite introSprite;
    private AnimSprite bombSprite;
    private AnimSprite modeSprite;
    private AnimSprite stageSprite;
    private AnimSprite roleSprite;
    private AnimSprite endSprite;
    private AnimSprite teachSprite;
    /**
     * Keeps run() looping. Clearing it ends the loop, and run() then calls destroyApp(true) on
     * CCS.instance.
     */
    boolean running;
    /**
     * Time of the last drawn frame; paint() skips drawing when less than 20 ms have passed since
     * it.
     */
    long lastPaintTime;
    /**
     * While true, paint() shows messageText in a growing popup for about a second, and
     * keyPressed() ignores all keys.
     */
    private boolean messageShown;
    private String messageText;
    /**
     * Marks that the popup's one-second wait has started, so timeoutFlag is reset only once per
     * popup.
     */
    public static boolean messageActive;
    public boolean showDebug;
    /**
     * Last key code, drawn by the debug overlay when showDebug is set.
     */
    public static int lastKey;
    public boolean keyHeld;
    private byte logoIndex;
    private long splashStart;
    private Image logoImage;
    /**
     * Screen requested through changeState(). The loading screen switches to it when its bar fills
     * and then sets it back to -1.
     */
    private byte pendingState;
    /**
     * Screen that was current when changeState() ran. drawLoading() and drawIntroAnim() use it to
     * decide what to load or restore.
     */
    private byte previousState;
    /**
     * Screen to go back to from the interrupted screen (17); changeState() does not overwrite it
     * while in 17.
     */
    public byte returnState;
    /**
     * Width in pixels of the loading bar reveal. It grows 4 per frame and the switch happens above
     * 200, so a load from 0 takes 51 frames. The first load starts at 20.
     */
    private int loadProgress;
    private boolean loadStarted;
    /**
     * Looping background tune from /m.mid, created once by initMusic(); syncMusic() starts or
     * stops it every frame.
     */
    private Player musicPlayer;
    private VolumeControl volumeControl;
    /**
     * Copy of musicOn taken when the app is paused or hidden, restored when the player leaves
     * screen 17.
     */
    private boolean savedMusicOn;
    private boolean musicOn;
    private int volumeLevel;
    /**
     * Makes the first onPauseApp() or showNotify() call only set this flag, so the app's first
     * appearance does not open the interrupted screen.
     */
    public boolean firstShow;
    /**
     * Load-slot cursor on screen 16, from 0 to 2. It is also the mode of the save that loadGame()
     * reads.
     */
    private int menuCursor;
    private String[] mainMenuItems;
    /**
     * Index into mainMenuItems, and into the 22 px rows of the title font strip.
     */
    private int mainMenuIndex;
    /**
     * Horizontal shift of the title menu label; -5 puts its clip at x 85.
     */
    private int titleOffset;
    String helpText;
    String aboutText;
    /**
     * Three ranking tables of six rows each, best first, for modes 0, 1 and 2 (rankTab selects
     * one). loadTopScores() replaces these defaults when CCS_TOP has a record.
     */
    private String[] topNames1;
    private String[] topNames2;
    private String[] topNames3;
    private int[] topScores1;
    private int[] topScores2;
    private int[] topScores3;
    /**
     * True while the player types a three-letter name into row insertIndex of the table shown by
     * rankTab.
     */
    private boolean nameEntry;
    /**
     * The three letters being typed. nameBytes holds each letter's character code so up/down can
     * step it through A to Z, and nameChars is rebuilt from it.
     */
    private String[] nameChars;
    private byte[][] nameBytes;
    private int nameCursor;
    private String[] rankTitles;
    private int rankTab;
    /**
     * Row being filled by name entry, or -1 when none.
     */
    private int insertIndex;
    private int modeIndex;
    private String[] modeNames;
    Image modeImage;
    /**
     * Highlighted stage on the stage screen; up/down only move it to stages not above
     * unlockedStages.
     */
    private int stageIndex;
    /**
     * Y positions of the locked labels, one per stage row.
     */
    private int[] stageY;
    Image stageImage;
    /**
     * Goal text for task levels 0 to 4, wrapped into textLines for screen 5.
     */
    private String[] taskGoalTexts;
    /**
     * Current task level, from 0 to 4. Leaving task mode sets it back to 0.
     */
    private int levelNo;
    /**
     * Per-task-level progress. Level 0 holds {required food kind, runs of it, target 15}, level 1
     * holds the 20000 ms head start, and levels 2 to 4 hold {counted runs, target}. resetGame()
     * rebuilds it on every call.
     */
    private int[][] stageData;
    private int[] zeroCounts;
    /**
     * Start and end of a task level in ms. addBonus() and drawResult() use endTime - startTime -
     * pausedTotal as the time played.
     */
    private long startTime;
    private long endTime;
    /**
     * Bonus given by the most recent addBonus(), shown on the result screen.
     */
    private int lastScore;
    /**
     * Chooses between the cleared and the failed text on the result screen.
     */
    private boolean levelCleared;
    /**
     * X of the slide panel's right edge (the panel is drawn with the RIGHT|VCENTER anchor): 0 when
     * hidden on the left, 240 when it covers the screen.
     */
    int slideX;
    int extraCounter;
    boolean introDone;
    /**
     * Origin of the round clock: elapsed = now - timerBase. Adding time moves it forward, and
     * every pause moves it forward by the paused length so paused time is not counted.
     */
    long timerBase;
    int elapsedMs;
    int barWidth;
    int barHeight;
    /**
     * When the pause menu or an interruption began. pausedTotal sums the pauses within a task
     * level.
     */
    long pauseStart;
    long pausedTotal;
    /**
     * Role sprite mode in drawHud(): 0 idle with a 2.5 s rest between plays, 1 after a run or a
     * win, 2 after the round ends.
     */
    private int roundPhase;
    /**
     * In phase 0, true while the role sprite rests before its next play.
     */
    private boolean waitFlag;
    int bombX;
    int bombY;
    Image endImage;
    String[] menuItems;
    private int menuIndex;
    Image menuTopImage;
    Image menuBottomImage;
    Image menuRightImage;
    Image cellBackImage;
    Image introImage;
    Image roleImage;
    Image bombImage;
    /**
     * Food kind of the last run found by findChain(); task level 0 counts a run only when it
     * matches stageData[0][0].
     */
    private int lastChainType;
    /**
     * One shared timer for timeElapsed(), used by the popup, the countdown and the idle role
     * sprite. Setting timeoutFlag to false makes the next call start a new wait.
     */
    boolean timeoutFlag;
    long timerStamp;
    /**
     * Current offset and size of the popup as it grows. paint() sets them back to 0 once the
     * message closes, so the next popup grows again.
     */
    int dialogX;
    int dialogY;
    int dialogW;
    int dialogH;
    /**
     * Pixels the popup grows per frame along its longer side.
     */
    int animStep;
    /**
     * Runs from 0 to 5 and wraps, moving the ranking arrows one pixel per frame.
     */
    int arrowPhase;
    /**
     * Wrapped lines shared by the help, about and task goal screens. currentText is the text they
     * were wrapped from, so drawHelpPage() re-wraps only when the text changes.
     */
    private String[] textLines;
    private int pageIndex;
    private int pageCount;
    private String currentText;
    /**
     * The byte values of these character literals are 98, 99, 70, 71, 72 and 73, the same numbers
     * the screen switches use.
     */
    public static final byte stateInit = 'b';
    public static final byte stateTitle = 'c';
    public static final byte stateLink = 'F';
    public static final byte stateExitAsk = 'G';
    public static final byte stateExit = 'H';
    public static final byte stateMore = 'I';
    /**
     * Answer to the sound question in the logo sequence; it is copied into musicOn when the
     * sequence hands over to the title screen.
     */
    public static boolean soundOn;
    /**
     * When true, the logo sequence waits for the opening song to stop before going to the title.
     */
    public boolean waitForSong;
    /**
     * The logo sequence runs splashPhase, then titlePhase (the sound question), then introPhase
     * (the frame table), then a closing hold. Each flag is cleared as its part ends.
     */
    public boolean introPhase;
    public boolean splashPhase;
    public boolean titlePhase;
    public int reservedValue;
    /**
     * Frames spent in the current logo phase.
     */
    public int frameCounter;
    Image gameLogo;
    Image soundAskImage;
    Image backgroundImage;
    Image[] logoImages;
    /**
     * Canvas size read by loadLogos(); the logo sequence lays itself out from these values rather
     * than from GameConstants.
     */
    public static int screenWidth;
    public static int screenHeight;
    public int animTick;
    /**
     * X centres of the three logo lanes; loadLogos() recomputes them from the canvas width.
     */
    int[] laneX;
    /**
     * Vertical offsets used as entries of frameTable. The offsetsC values also tell drawLogo()
     * which icon to draw for image code 5.
     */
    int[] offsetsA;
    int[] offsetsB;
    int[] offsetsC;
    /**
     * Top of the logo layout; loadLogos() sets it to half the height minus 80.
     */
    int baseY;
    /**
     * Set to 40 by the static block; it is also used as a value in frameTable rows.
     */
    public static int cellSize;
    /**
     * One row per logo frame. Entries 0 to 5 are (image code, y offset) pairs for lanes 0 to 2,
     * which drawLogo() reads.
     */
    int[][] frameTable;
    long lastTick;
    /**
     * Row of frameTable being drawn. drawIntroSequence() advances it and sets it back to 0 when
     * the sequence ends.
     */
    public static int frameIndex;
    Image soundIcon;
    Image soundIconOff;
    /**
     * Set when the canvas is 128 wide; such screens get the short three-picture sequence.
     */
    public boolean smallScreen;
    /**
     * Player for the opening song, separate from musicPlayer; startSong() replaces it and
     * stopSong() closes it.
     */
    static Player songPlayer;
    /**
     * Content types indexed by the typeIndex argument of playSong(); index 1 is MIDI.
     */
    public static String[] mimeTypes;
    /**
     * Name of the song last started. startSong() does nothing when asked for it again, and
     * stopSong() clears it.
     */
    static String currentSong;
    /**
     * Set when starting the song throws.
     */
    static boolean midiError;
    /**
     * Backdrop for the confirmation screens, loaded on first use.
     */
    public Image lastImage;

    /**
     * Sets every instance default, loads the three shared images used by most screens, reads the
     * rankings, prepares the looping tune and switches to full screen, then starts the repaint
     * thread. The first screen comes from the static screenState 98.
     */
    public GameCanvas() {
        this.rowCounts = new int[6];
        this.chainStart = 0;
        this.chainEnd = 0;
        // 150000 ms gives the 150 s round.
        this.timeLimit = 150000;
        this.running = true;
        this.lastPaintTime = 0L;
        this.messageShown = false;
        this.messageText = "";
        this.showDebug = false;
        this.logoIndex = 0;
        this.logoImage = null;
        this.pendingState = -1;
        this.previousState = -1;
        this.returnState = -1;
        this.loadProgress = 20;
        this.loadStarted = false;
        this.musicOn = false;
        this.volumeLevel = 80;
        this.menuCursor = 0;
        // Eight title items in the order handleTitleKey() switches on: start, continue, more
        // games, music, help, ranking, about, exit.
        this.mainMenuItems = new String[]{"开始游戏", "继续游戏", "更多游戏", "音乐", "游戏帮助", "游戏排行", "关于游戏", "退出游戏"};
        this.mainMenuIndex = 0;
        this.titleOffset = -5;
        this.helpText = "\u672c\u6e38\u620f\u662f\u4e00\u6b3e\u7b80\u5355\u7684\u684c\u9762\u6e38\u620f\uff0c\u662f\u5341\u5206\u7b80\u5355\u7684\u64cd\u4f5c\u6e38\u620f\uff0c\u4ec5\u4ec5\u53ea\u8981\u624b\u6307\u7684\u8fd0\u52a8\u5c31\u53ef\u4ee5\u5b8c\u5168\u7684\u64cd\u63a7\u6574\u4e2a\u6e38\u620f\u4e86\u3002\u4f46\u5b83\u53c8\u4e0d\u5931\u4e3a\u4e00\u4e2a\u6709\u8da3\u7684\u6280\u672f\u6e38\u620f\u3002\u5b83\u4e0d\u4ec5\u53ef\u4ee5\u5728\u4f60\u5de5\u4f5c\u4e4b\u4f59\u5e26\u6765\u4e00\u4e9b\u4e50\u8da3\uff0c\u800c\u4e14\u53ef\u4ee5\u63d0\u9ad8\u4f60\u7684\u53cd\u5e94\u7684\u80fd\u529b\u3002\n\u6e38\u620f\u64cd\u4f5c\uff1a\u624b\u673a\u952e\u76d8\u754c\u9762\u4ee5\u7ad6\u5c4f\u4e3a\u4e3b\uff0c\u4ee5\u7b80\u5355\u7684\u952e\u76d8\u64cd\u4f5c\u6765\u5b9e\u73b0\u6e38\u620f\u7684\u73a9\u6cd5\u3002\u4ee5\u7af9\u7b7e\u7684\u7a7f\u63d2\u6d88\u6389\u7684\u4e1c\u897f\u6765\u6362\u53d6\u79ef\u5206\uff0c\u7af9\u7b7e\u7a7f\u63d23\u4e2a\u4ee5\u4e0a\u76f8\u540c\u7684\u4e1c\u897f\u53ef\u4ee5\u6d88\u6389\uff0c\u6210\u4e3a\u7a7a\u7684\u7af9\u7b7e\u3002\u7a7f\u63d2\u7684\u76f8\u540c\u7684\u4e1c\u897f\u4e2a\u6570\u8d8a\u591a\uff0c\u5f97\u5230\u7684\u79ef\u5206\u8d8a\u591a\u3002\u7a7f\u63d2\u7684\u4e1c\u897f\u6700\u9ad8\u7684\u4e0a\u9650\u662f7\u4e2a\uff0c\u82e5\u591a\u4e8e7\u4e2a\u5219\u6e38\u620f\u5931\u8d25\u3002\u64cd\u4f5c\uff1a4/6\u952e\uff1a\u5de6\u53f3\u79fb\u52a8\u30025\u952e\uff1a\u7af9\u7b7e\u4e32\u98df\u7269\u3002\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\u3002\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u7cfb\u7edf\u83dc\u5355\u30021/2/3\u952e\uff1a\u7279\u6b8a\u6280\u80fd\u3002\uff081\u952e\u4f5c\u7528\u662f\u589e\u52a0\u4e00\u884c\uff0c 2\u952e\u4f5c\u7528\u662f\u6d88\u6389\u7af9\u7b7e\u4e0a\u7684\u4e1c\u897f\u30023\u952e\u4f5c\u7528\u662f\u6d88\u6389\u6700\u4e0b\u5217\u7684\u4e1c\u897f\u3002\u7279\u6b8a\u952e\u4f7f\u7528\u540e\uff0c\u662f\u6839\u636e\u4e32\u7684\u98df\u7269\u6570\u91cf\u6765\u6062\u590d\u7684\u3002\uff09\u3002\u5173\u5361\u6a21\u5f0f\uff1a\u6e38\u620f\u7ed3\u675f\u540e\u624d\u8fdb\u5165\u6392\u884c\uff0c\u6e38\u620f\u6ca1\u6709\u7ed3\u675f\u76f4\u63a5\u8fd4\u56de\uff0c\u4e0d\u8fdb\u5165;\u65e0\u9650\u6a21\u5f0f\uff1a\u6e38\u620f\u7ed3\u675f\u540e\u624d\u8fdb\u5165\u6392\u884c\uff0c\u6e38\u620f\u6ca1\u6709\u7ed3\u675f\u76f4\u63a5\u8fd4\u56de\uff0c\u4e0d\u8fdb\u5165;\u4efb\u52a1\u6a21\u5f0f\uff1a\u53ea\u6709\u901a\u8fc7\u5168\u5173\u624d\u8fdb\u5165\u6392\u884c\u3002";
        this.aboutText = "游戏名称：\n颠峰对决－\n疯狂串串烧\n客服电话：\n000-0000000\n客服邮箱：\nservice@mail.example\n示例游戏\n工作室";
        this.topNames1 = new String[]{"AAA", "BBB", "CCC", "DDD", "EEE", "FFF"};
        this.topNames2 = new String[]{"ABC", "BCD", "CDE", "DEF", "EFG", "FGH"};
        this.topNames3 = new String[]{"AAB", "BBC", "CCD", "DDE", "EEF", "FFG"};
        this.topScores1 = new int[]{100, 70, 50, 30, 20, 10};
        this.topScores2 = new int[]{300, 250, 200, 150, 100, 50};
        this.topScores3 = new int[]{500, 400, 300, 200, 100, 50};
        this.nameEntry = false;
        // Each letter starts as code 65, which is A.
        this.nameChars = new String[]{"A", "A", "A"};
        this.nameBytes = new byte[][]{{65}, {65}, {65}};
        this.nameCursor = 0;
        this.rankTitles = new String[]{"关卡排行", "任务排行", "无限排行"};
        this.rankTab = 0;
        this.insertIndex = -1;
        this.modeIndex = 0;
        this.modeNames = new String[]{"关卡模式", "任务模式", "无限模式"};
        this.modeImage = null;
        this.stageIndex = 0;
        this.stageY = new int[]{0, 110, 197, 278};
        this.stageImage = null;
        this.taskGoalTexts = new String[]{"\u4e32\u89c4\u5b9a\u7684\u4e00\u79cd\u98df\u7269\uff08\u968f\u673a\uff09\u768415\u4e32\uff0c\u4e32\u8fd9\u79cd\u98df\u7269\u65f6\uff0c\u52a0\u65f6\u95f4\uff0c\u4e32\u5176\u4ed6\u98df\u7269\u4e0d\u52a0\u65f6\u95f4\u3002",
                "\u4fee\u597d\u8ba1\u65f6\u5668\uff1a\u5728\u65f6\u95f4\u503c\u4e3a130\u79d2\u7684\u60c5\u51b5\u4e0b\uff0c\u901a\u8fc7\u4e32\u98df\u7269\uff0c\u8ba1\u65f6\u5668\u7684\u503c\u53d8\u4e3a150\u79d2\u3002",
                "\u4e32\u4efb\u610f\u98df\u7269\u56db\u8fde10\u4e32\uff0c\u5b8c\u6210\u65f6\u95f4\u8d8a\u77ed\u5f97\u5206\u8d8a\u9ad8\u3002",
                "\u4e32\u4efb\u610f\u98df\u7269\u768420\u4e32\uff0c\u5b8c\u6210\u65f6\u95f4\u8d8a\u77ed\u5f97\u5206\u8d8a\u9ad8\u3002",
                "\u4e32\u4efb\u610f\u98df\u7269\u7684\u4e94\u8fde10\u4e32\uff0c\u5b8c\u6210\u65f6\u95f4\u8d8a\u77ed\u5f97\u5206\u8d8a\u9ad8\u3002"};
        this.levelNo = 0;
        this.stageData = new int[][]{{0, 0, 15}, {20000}, {0, 10}, {0, 20}, {0, 10}};
        this.zeroCounts = new int[]{0};
        this.startTime = 0L;
        this.endTime = 0L;
        this.lastScore = 0;
        this.slideX = 0;
        this.extraCounter = 0;
        this.introDone = false;
        this.timerBase = 0L;
        this.elapsedMs = 0;
        this.barWidth = 6;
        this.barHeight = 280;
        this.pauseStart = 0L;
        this.pausedTotal = 0L;
        this.roundPhase = 0;
        this.waitFlag = true;
        this.bombX = 0;
        this.bombY = 0;
        this.endImage = null;
        // Pause menu items in the order handleMainMenuKey() uses: resume, help, music, save, back
        // to title.
        this.menuItems = new String[]{"返回游戏", "游戏帮助", "音乐", "保存游戏", "返回菜单"};
        this.menuIndex = 0;
        this.menuTopImage = null;
        this.menuBottomImage = null;
        this.menuRightImage = null;
        this.cellBackImage = null;
        this.introImage = null;
        this.roleImage = null;
        this.bombImage = null;
        this.lastChainType = 0;
        this.timeoutFlag = false;
        this.timerStamp = 0L;
        this.dialogX = 0;
        this.dialogY = 0;
        this.dialogW = 0;
        this.dialogH = 0;
        this.animStep = 8;
        this.arrowPhase = 0;
        this.textLines = null;
        this.pageIndex = 0;
        this.pageCount = 0;
        this.currentText = "";
        this.introPhase = true;
        this.splashPhase = true;
        this.titlePhase = true;
        this.animTick = 0;
        this.laneX = new int[]{48, 120, 190};
        this.offsetsA = new int[]{16, 14, 5, 1, -3, -2, 2};
        this.offsetsB = new int[]{16, 12, 2, -8, -12};
        this.offsetsC = new int[]{18, 15, -2, 0};
        this.baseY = 72;
        // Built after the static block has set cellSize. In each row's pairs, image -1 leaves the
        // lane empty, 3 and 4 are drawn in lanes 0 and 2, and 5 chooses an icon by its y value.
        this.frameTable = new int[][]{{2, offsetsA[6], 0, offsetsA[6], 1, offsetsA[6], 500}, {2, offsetsA[2], 0, offsetsA[2], 1, offsetsA[2], cellSize}, {2, offsetsA[1], 0, offsetsA[1], 1, offsetsA[1], cellSize}, {2, offsetsA[0], 0, offsetsA[0], 1, offsetsA[0], cellSize, 2}, {-1, offsetsC[0], -1, offsetsC[0], -1, offsetsC[0], cellSize}, {-1, offsetsC[0], 5, offsetsC[0], -1, offsetsC[0], cellSize}, {-1, offsetsC[0], 5, offsetsC[1], -1, offsetsC[0], cellSize}, {-1, offsetsC[0], 5, offsetsC[2], -1, offsetsC[0], cellSize}, {-1, offsetsC[0], 5, offsetsC[3], -1, offsetsC[0], cellSize}, {-1, offsetsC[0], 5, offsetsC[0], -1, offsetsC[0], cellSize}, {-1, offsetsC[0], 5, offsetsC[1], 5, offsetsC[0], cellSize, 1}, {-1, offsetsC[0], 5, offsetsC[2], 5, offsetsC[1], cellSize}, {5, offsetsC[0], 5, offsetsC[3], 5, offsetsC[2], cellSize}, {5, offsetsC[1], 5, offsetsC[0], 5, offsetsC[3], cellSize}, {5, offsetsC[2], 5, offsetsC[1], 5, offsetsC[0], cellSize}, {5, offsetsC[3], 5, offsetsC[2], 5, offsetsC[1], cellSize}, {5, offsetsC[0], 5, offsetsC[3], 5, offsetsC[2], cellSize}, {5, offsetsC[1], 5, offsetsC[0], 5, offsetsC[3], cellSize}, {5, offsetsC[2], 2, offsetsA[0], 5, offsetsC[0], cellSize}, {5, offsetsC[3], 2, offsetsA[1], 5, offsetsC[1], cellSize}, {5, offsetsC[0], 2, offsetsA[2], 5, offsetsC[2], cellSize}, {5, offsetsC[1], 2, offsetsA[3], 5, offsetsC[3], cellSize}, {5, offsetsC[2], 2, offsetsA[4], 5, offsetsC[0], cellSize}, {5, offsetsC[3], 2, offsetsA[5], 5, offsetsC[1], cellSize}, {3, offsetsA[0], 2, offsetsA[6], 5, offsetsC[2], cellSize}, {3, offsetsA[1], 2, offsetsA[6], 5, offsetsC[3], cellSize}, {3, offsetsA[2], 2, offsetsA[6], 5, offsetsC[0], cellSize}, {3, offsetsA[3], 2, offsetsA[6], 5, offsetsC[1], cellSize}, {3, offsetsA[4], 2, offsetsA[6], 5, offsetsC[2], cellSize}, {3, offsetsA[5], 2, offsetsA[6], 5, offsetsC[3], cellSize}, {4, offsetsA[0], 2, offsetsA[6], 3, offsetsA[6], cellSize}, {4, offsetsA[1], 2, offsetsA[6], 3, offsetsA[6], cellSize}, {4, offsetsA[2], 2, offsetsA[6], 3, offsetsA[6], cellSize}, {4, offsetsA[6], 2, offsetsA[6], 3, offsetsA[6], 1000}};
        this.lastTick = 0L;
        this.soundIcon = null;
        this.soundIconOff = null;
        this.lastImage = null;
        // The first failure ends the block, leaving that image and the ones after it null.
        try {
            GameConstants.DIGIT_FONT_IMAGE = Image.createImage("/font.png");
            GameConstants.ARROW_IMAGE = Image.createImage("/arrow.png");
            GameConstants.SOFT_KEY_IMAGE = Image.createImage("/buttom.png");
        } catch (Exception e) {
        }

        // Rankings and unlockedStages are read before the thread starts, so the stage screen sees
        // the stored value.
        this.loadTopScores();
        this.initMusic();
        this.setFullScreenMode(true);
        (new Thread(this)).start();
        // Starts the first two-second logo in drawSplash().
        this.splashStart = System.currentTimeMillis();
    }

    /**
     * Frame loop: sleeps 50 ms, then repaints and waits for paint() to finish, so both drawing and
     * game updates run at this pace. When an exit choice clears running, the loop ends and
     * destroyApp(true) is called on CCS.instance.
     */
    public void run() {
        while (this.running) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
                System.out.println("有错了");
                e.printStackTrace();
            }

            this.repaint();
            this.serviceRepaints();
        }

        if (CCS.instance != null) {
            CCS.instance.destroyApp(true);
        }

    }

    /**
     * Draws one frame. A 580-wide canvas gets a notice instead; otherwise the current screen is
     * drawn, followed by the music sync, the message popup and the debug key overlay. Screen 7
     * also advances play with updateGame(), so game speed is tied to the frame rate.
     */
    protected void paint(Graphics g) {
        if (this.getWidth() == 580) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(16777215);
            g.drawString("此游戏不支持横屏", this.getWidth() / 2, this.getHeight() / 2, 17);
        } else {
            // Frames closer than 20 ms to the last drawn one do nothing.
            if (System.currentTimeMillis() - this.lastPaintTime > 20L) {
                this.lastPaintTime = System.currentTimeMillis();
                g.setFont(GameConstants.font);
                switch (screenState) {
                    case 0:
                        this.drawSplash(g);
                        break;
                    case 1:
                        this.drawMusicAsk(g);
                        break;
                    case 2:
                        this.drawTitle(g);
                        break;
                    case 3:
                        this.drawModeSelect(g);
                        break;
                    case 4:
                        this.drawStageSelect(g);
                        break;
                    case 5:
                        this.drawTaskGoal(g);
                        break;
                    case 7:
                        // Play is drawn first and then advanced, so each frame shows the state
                        // before this step.
                        this.drawGame(g);
                        this.updateGame();
                        break;
                    case 8:
                        this.drawLoading(g);
                        break;
                    case 9:
                        this.drawWinScreen(g);
                        break;
                    case 10:
                        this.drawHelp(g);
                        break;
                    case 11:
                        this.drawAbout(g);
                        break;
                    case 12:
                        this.drawMainMenu(g);
                        break;
                    case 13:
                        this.drawRankList(g);
                        break;
                    case 14:
                        this.drawResult(g);
                        break;
                    case 15:
                        this.drawTeach(g);
                        break;
                    case 16:
                        this.drawContinueScreen(g);
                        break;
                    case 17:
                        // Screen 17 stops the tune on every frame. Pressing the left soft key
                        // restores musicOn and the return screen.
                        try {
                            this.musicPlayer.stop();
                        } catch (Exception e) {
                        }

                        g.setColor(0);
                        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
                        g.setColor(16777215);
                        g.drawString("按左软键继续", 120, 160, 17);
                        break;
                    case 18:
                        this.drawHelp(g);
                        break;
                    case 70:
                        this.drawLinkAsk(g);
                        break;
                    case 71:
                        this.drawBackAsk(g);
                        break;
                    case 72:
                        this.drawExitAsk(g);
                        break;
                    case 73:
                        this.drawMoreGames(g);
                        break;
                    // State 98 draws nothing: it loads the logo images for the canvas size and
                    // moves straight on to the sequence.
                    case 98:
                        this.loadLogos();
                        screenState = 99;
                        break;
                    case 99:
                        this.drawIntroSequence(g);
                        break;
                    default:
                        break;
                }

                // Music follows musicOn on every screen except the logos, the music question and
                // the interrupted screen.
                if (screenState != 0 && screenState != 1 && screenState != 17) {
                    this.syncMusic();
                }

                // drawPopup() returns false while the box is still growing. Once it reports the
                // box fully open, the text shows and a one-second wait starts.
                if (this.messageShown && this.drawPopup(g, 55, 90, 130, 110, 3513087)) {
                    g.setColor(16777215);
                    g.drawString(this.messageText, 120, 130, 17);
                    // The first fully open frame resets the shared timer, so the wait counts from
                    // now.
                    if (!messageActive) {
                        this.timeoutFlag = false;
                        messageActive = true;
                    }

                    // After a second the popup closes and its size is reset, so the next one grows
                    // from nothing.
                    if (this.timeElapsed(1000L)) {
                        this.dialogX = 0;
                        this.dialogY = 0;
                        this.dialogW = 0;
                        this.dialogH = 0;
                        this.messageShown = false;
                        messageActive = false;
                    }
                }
            }

            // Debug overlay: the last key code in a 50 px square at the top left.
            if (this.showDebug) {
                g.setClip(10, 10, 50, 50);
                g.setColor(0);
                g.fillRect(10, 10, 50, 50);
                g.setColor(16777215);
                g.drawString("" + lastKey, 10, 10, 0);
                g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
            }

        }
    }

    /**
     * Writes used and total heap in kilobytes (bytes shifted right by 10, so 2097152 bytes shows
     * 2048k) in red over a black band.
     */
    private void drawMemory(Graphics g) {
        String memory = "" + ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 10) + "k/" + (Runtime.getRuntime().totalMemory() >> 10) + "k";
        g.setClip(0, 30, 120, 30);
        g.setColor(0);
        g.fillRect(0, 30, 120, 30);
        g.setColor(16711680);
        g.drawString(memory, 0, 52, 36);
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
    }

    /**
     * Routes a key to the current screen's handler, and handles the yes/no screens inline: left
     * soft or 5 confirms, right soft goes back. Keys are dropped while the popup shows, and play
     * keys wait until the countdown ends.
     */
    protected void keyPressed(int keyCode) {
        this.keyHeld = true;
        lastKey = keyCode;
        if (this.messageShown) {
            return;
        }
        switch (screenState) {
            case 1:
                this.handleMusicAsk(keyCode);
                break;
            case 2:
                this.handleTitleKey(keyCode);
                break;
            case 3:
                this.handleModeKey(keyCode);
                break;
            case 4:
                this.handleStageKey(keyCode);
                break;
            case 5:
                this.handleTaskKey(keyCode);
                break;
            case 7:
                if (animDone) {
                    this.handleGameKey(keyCode);
                }
                break;
            case 9:
                this.handleWinKey(keyCode);
                break;
            case 10:
                this.handlePageKey(keyCode);
                break;
            case 11:
                this.handlePageKey(keyCode);
                break;
            case 12:
                this.handleMainMenuKey(keyCode);
                break;
            case 13:
                this.handleRankKey(keyCode);
                break;
            case 14:
                this.handleResultKey(keyCode);
                break;
            case 15:
                this.handleTeachKey(keyCode);
                break;
            case 16:
                this.handleSlotKey(keyCode);
                break;
            case 17:
                // When returning anywhere except the pause menu (12) or its help (18), both clocks
                // move forward by the interruption. In those two screens the pause is still
                // running and is added when play resumes.
                if (keyCode == GameConstants.KEY_SOFT_LEFT) {
                    screenState = this.returnState;
                    this.musicOn = this.savedMusicOn;
                    if (this.returnState != 18 && this.returnState != 12) {
                        this.timerBase += System.currentTimeMillis() - this.pauseStart;
                        this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
                    }
                    // A fast drop that was active is cancelled, so the skewer sinks back.
                    if (fastDropPending) {
                        fastDropPending = false;
                    }
                }
                break;
            case 18:
                this.handleScrollKey(keyCode);
                break;
            // Link screen: confirming stops the tune, asks the platform to open a fixed address,
            // saves the rankings and ends the frame loop. Right soft returns to the title.
            case 70:
                if (keyCode != GameConstants.KEY_SOFT_LEFT && keyCode != GameConstants.KEY_NUM5) {
                    if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
                        screenState = 2;
                    }
                    break;
                }
                try {
                    this.musicPlayer.stop();
                } catch (Exception e) {
                }

                try {
                    CCS.instance.platformRequest("http://portal.example");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                this.saveTopScores();
                this.running = false;
                break;
            // Back-to-title question from the pause menu. Confirming marks the round as ended so
            // that resetGame() frees play images and clears the score. A task game is first
            // switched to mode 0, so no task bonus is added.
            case 71:
                if (keyCode != GameConstants.KEY_SOFT_LEFT && keyCode != GameConstants.KEY_NUM5) {
                    if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
                        screenState = 12;
                    }
                    break;
                }
                roundEnded = true;
                if (gameMode == 1) {
                    gameMode = 0;
                    this.levelNo = 0;
                }

                this.resetGame();
                this.changeState((byte) 2);
                break;
            // Exit question: confirming goes on to the more-games screen (73) rather than quitting
            // at once.
            case 72:
                if (keyCode != GameConstants.KEY_SOFT_LEFT && keyCode != GameConstants.KEY_NUM5) {
                    if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
                        screenState = 2;
                    }
                    break;
                }
                screenState = 73;
                break;
            // Both soft keys end the app after stopping the tune and saving the rankings; the left
            // one (or 5) also asks the platform to open a fixed address.
            case 73:
                if (keyCode != GameConstants.KEY_SOFT_LEFT && keyCode != GameConstants.KEY_NUM5) {
                    if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
                        try {
                            this.musicPlayer.stop();
                        } catch (Exception e) {
                        }
                        this.saveTopScores();
                        this.running = false;
                    }
                    break;
                }
                try {
                    this.musicPlayer.stop();
                } catch (Exception e) {
                }
                this.saveTopScores();
                this.running = false;
                try {
                    CCS.instance.platformRequest("http://portal.example");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            // Sound question shown during the logo sequence. Left soft turns sound on and starts
            // the opening song, which the closing hold later waits for; right soft turns sound
            // off. Either answer ends titlePhase.
            case 99:
                if (keyCode == GameConstants.KEY_SOFT_LEFT) {
                    soundOn = true;
                    this.waitForSong = true;
                    this.introPhase = true;
                    this.titlePhase = false;
                    this.playSong("sound1", false, 1);
                } else if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
                    soundOn = false;
                    this.waitForSong = false;
                    this.introPhase = true;
                    this.titlePhase = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only screens 2 and 7 react to releases. Releasing fire or 5 ends the fast drop and, if that
     * drop speared something, looks for a run and counts emptied rows once. The run itself is
     * removed by updateGame() on a later frame.
     */
    protected void keyReleased(int keyCode) {
        this.keyHeld = false;
        switch (screenState) {
            case 2:
            case 7:
                break;
            default:
                return;
        }

        switch (keyCode) {
            case GameConstants.KEY_FIRE:
            case GameConstants.KEY_NUM5:
                fastDropPending = false;
                if (needsChainCheck) {
                    this.findChain();
                    this.shiftRows();
                    needsChainCheck = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps touches to the key the current screen expects, using fixed rectangles in a 240 x 320
     * layout, and calls keyPressed() as if that key were pressed. A few screens act directly: the
     * load slot screen moves its cursor to the touched row, and the pause menu selects the touched
     * item.
     */
    public void pointerPressed(int x, int y) {
        this.keyHeld = true;
        if (screenState == 2) {
            if (x > 41 && x < 65 && y > 271 && y < 295) {
                this.keyPressed(GameConstants.KEY_LEFT);
            } else if (x > 195 && x < 219 && y > 271 && y < 295) {
                this.keyPressed(GameConstants.KEY_RIGHT);
            } else if (x > 65 && x < 194 && y > 269 && y < 299) {
                this.keyPressed(GameConstants.KEY_FIRE);
            }
        } else if (screenState == 17) {
            if (x > 0 && x < 40 && y > 280 && y < 320) {
                this.keyPressed(GameConstants.KEY_SOFT_LEFT);
            }
        } else if (screenState == 1) {
            if (x > 0 && x < 30 && y > 295 && y < 320) {
                this.keyPressed(GameConstants.KEY_SOFT_LEFT);
            } else if (x > 210 && x < 240 && y > 295 && y < 320) {
                this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
            }
        } else if (screenState == 8) {
            if (x > 0 && x < 16 && y > 304 && y < 320) {
                this.keyPressed(GameConstants.KEY_SOFT_LEFT);
            } else if (x > 224 && x < 240 && y > 304 && y < 320) {
                this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
            }
        } else if (screenState != 10 && screenState != 18) {
            if (screenState == 13) {
                if (x > 51 && x < 75 && y > 17 && y < 41) {
                    this.keyPressed(GameConstants.KEY_LEFT);
                } else if (x > 162 && x < 186 && y > 17 && y < 41) {
                    this.keyPressed(GameConstants.KEY_RIGHT);
                } else if (x > 15 && x < 64 && y > 285 && y < 309) {
                    this.keyPressed(GameConstants.KEY_SOFT_LEFT);
                } else if (x > 190 && x < 240 && y > 285 && y < 309) {
                    this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
                }
            } else if (screenState == 16) {
                if (x > 45 && x < 181 && y > 76 && y < 116) {
                    this.menuCursor = 0;
                } else if (x > 45 && x < 181 && y > 140 && y < 180) {
                    this.menuCursor = 1;
                } else if (x > 45 && x < 181 && y > 199 && y < 239) {
                    this.menuCursor = 2;
                } else if (x > 188 && x < 240 && y > 292 && y < 320) {
                    this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
                } else if (x > 0 && x < 52 && y > 292 && y < 320) {
                    this.keyPressed(GameConstants.KEY_SOFT_LEFT);
                }
            } else if (screenState == 11) {
                if (x > 200 && x < 240 && y > 285 && y < 309) {
                    this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
                }
            } else if (screenState == 3) {
                if (x > 12 && x < 36 && y > 80 && y < 104) {
                    this.keyPressed(GameConstants.KEY_LEFT);
                } else if (x > 84 && x < 108 && y > 80 && y < 104) {
                    this.keyPressed(GameConstants.KEY_RIGHT);
                } else if (x > 0 && x < 52 && y > 292 && y < 320) {
                    this.keyPressed(GameConstants.KEY_SOFT_LEFT);
                } else if (x > 188 && x < 240 && y > 292 && y < 320) {
                    this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
                }
            } else if (screenState == 5) {
                if (x > 188 && x < 240 && y > 285 && y < 309) {
                    this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
                } else if (x > 0 && x < 52 && y > 285 && y < 309) {
                    this.keyPressed(GameConstants.KEY_SOFT_LEFT);
                }
            } else if (screenState == 12) {
                // Menu rows are 25 px apart starting at y = 60, as drawMainMenu() draws them. Only
                // the top 15 px of each band counts as a hit; for example y = 90 gives row
                // (90-60)/25 = 1.
                if (x > 95 && x < 145 && y > 60 && y < 175 && (y - 60) % 25 <= 15) {
                    this.menuIndex = (y - 60) / 25;
                }

                if (x > 0 && x < 52 && y > 292 && y < 320) {
                    this.keyPressed(GameConstants.KEY_SOFT_LEFT);
                } else if (x > 188 && x < 240 && y > 292 && y < 320) {
                    this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
                }
            } else if (screenState == 15) {
                if (x > 201 && x < 231 && y > 264 && y < 284) {
                    this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
                }
            } else if (screenState == 4) {
                // On the stage screen, any touch above the bottom of the last unlocked row
                // confirms the highlighted stage. That limit is 80 px plus 80 per unlocked stage,
                // so with 1 unlocked stage it is y below 160.
                if (x > 0 && x < 240 && y > 0 && y < 80 + 80 * unlockedStages) {
                    this.keyPressed(GameConstants.KEY_SOFT_LEFT);
                }
            } else if (screenState == 7) {
                // When the round is over, the whole lower-right button area sends the right soft
                // key. During play the same strip is narrower, and the skill icons below it send
                // 1, 2 and 3.
                if (roundEnded) {
                    if (x > 162 && x < 240 && y > 241 && y < 266) {
                        this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
                    }
                } else if (x > 162 && x < 209 && y > 241 && y < 266) {
                    this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
                } else if (x > 90 && x < 126 && y > 286 && y < 313) {
                    this.keyPressed(GameConstants.KEY_NUM1);
                } else if (x > 125 && x < 172 && y > 286 && y < 313) {
                    this.keyPressed(GameConstants.KEY_NUM2);
                } else if (x > 160 && x < 217 && y > 286 && y < 313) {
                    this.keyPressed(GameConstants.KEY_NUM3);
                }
            }
        } else if (x > 77 && x < 103 && y > 289 && y < 309) {
            this.keyPressed(GameConstants.KEY_LEFT);
        } else if (x > 137 && x < 163 && y > 289 && y < 309) {
            this.keyPressed(GameConstants.KEY_RIGHT);
        } else if (x > 184 && x < 240 && y > 285 && y < 309) {
            this.keyPressed(GameConstants.KEY_SOFT_RIGHT);
        }

    }

    /**
     * Sends a release for a fixed list of keys, so lifting a finger ends a fast drop the same way
     * releasing 5 does. keyReleased() ignores every key other than fire and 5.
     */
    public void pointerReleased(int x, int y) {
        this.keyHeld = false;
        this.keyReleased(-21);
        this.keyReleased(-22);
        this.keyReleased(GameConstants.KEY_FIRE);
        this.keyReleased(GameConstants.KEY_UP);
        this.keyReleased(GameConstants.KEY_DOWN);
        this.keyReleased(GameConstants.KEY_LEFT);
        this.keyReleased(GameConstants.KEY_RIGHT);
        this.keyReleased(GameConstants.KEY_SOFT_LEFT);
        this.keyReleased(GameConstants.KEY_SOFT_RIGHT);
        this.keyReleased(GameConstants.KEY_POUND);
        this.keyReleased(GameConstants.KEY_NUM1);
        this.keyReleased(GameConstants.KEY_NUM3);
    }

    /**
     * Shows /logo1.png and then /logo2.png for two seconds each on white, loading each on its
     * first frame. When logoIndex reaches 2 it moves to the music question (1).
     */
    private void drawSplash(Graphics g) {
        if (this.logoImage == null) {
            try {
                switch (this.logoIndex) {
                    case 0:
                        this.logoImage = Image.createImage("/logo1.png");
                        break;
                    case 1:
                        this.logoImage = Image.createImage("/logo2.png");
                        break;
                    case 2:
                        this.changeState((byte) 1);
                        return;
                }
            } catch (Exception e) {
            }
        }

        g.setColor(16777215);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.drawImage(this.logoImage, 120, 160, 1 | 2);
        if (System.currentTimeMillis() - this.splashStart > 2000L) {
            this.logoImage = null;
            this.splashStart = System.currentTimeMillis();
            ++this.logoIndex;
        }

    }

    /**
     * Moves to a new screen and remembers where it came from. The loading screen (8) is put in
     * between when play (7) is entered from the stage, task goal, play, title, mode or load slot
     * screens; any other move is immediate.
     */
    private void changeState(byte state) {
        // Inside the interrupted screen returnState is kept, so resuming still goes to the screen
        // that was interrupted.
        if (screenState != 17) {
            this.returnState = screenState;
        }

        this.previousState = screenState;
        this.pendingState = state;
        // Makes drawLoading() do its one-time work on its first frame.
        this.loadStarted = true;
        // 从这些界面进入游戏时先显示加载画面
        if ((this.previousState != 4 || this.pendingState != 7) && (this.previousState != 5 || this.pendingState != 7) && (this.previousState != 7 || this.pendingState != 7) && (this.previousState != 2 || this.pendingState != 7) && (this.previousState != 3 || this.pendingState != 7) && (this.previousState != 16 || this.pendingState != 7)) {
            screenState = this.pendingState;
        } else {
            screenState = 8;
        }

    }

    /**
     * Draws the loading picture and reveals the loading text from left to right. On its first
     * frame it does the work for entering play, chosen by the previous screen. Once loadProgress
     * passes 200 it switches to pendingState and sets the bar back to 0.
     */
    private void drawLoading(Graphics g) {
        if (GameConstants.LOAD_IMAGE == null) {
            try {
                GameConstants.LOAD_IMAGE = Image.createImage("/load.png");
                GameConstants.LOAD_FONT_IMAGE = Image.createImage("/loadfont.png");
            } catch (Exception e) {
            }
        }

        g.drawImage(GameConstants.LOAD_IMAGE, 0, 0, 0);
        g.setClip(30, 250, this.loadProgress, 55);
        g.drawImage(GameConstants.LOAD_FONT_IMAGE, 35, 260, 0);
        if (this.loadStarted) {
            switch (this.pendingState) {
                case 7:
                    switch (this.previousState) {
                        // New game from a menu: free the menu pictures, load the cell, background
                        // and play images, then fill the grid.
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            this.releaseImages();
                            this.loadCellImages();
                            this.loadGameImages();
                            this.buildGrid();
                            break;
                        // Next level in mode 0: reset the round, raise the stage and the number of
                        // food kinds, and rebuild the background, because cellBackImage depends on
                        // levelIndex. For example, leaving stage 0 with 4 kinds enters stage 1
                        // with 5.
                        case 7:
                            this.resetGame();
                            ++levelIndex;
                            ++cellTypes;
                            this.cellBackImage = null;
                            this.loadCellImages();
                            this.buildGrid();
                            break;
                        // Continuing a save: loadGame() has already rebuilt the grid and loaded
                        // the cell images, so only the menu pictures are freed and the play images
                        // loaded.
                        case 16:
                            this.releaseImages();
                            this.loadGameImages();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            this.loadStarted = false;
        }

        this.loadProgress += 4;
        if (this.loadProgress > 200) {
            this.loadProgress = 0;
            screenState = this.pendingState;
            this.pendingState = -1;
        }

    }

    /**
     * Creates the looping background tune once; later code only starts and stops it. A failure
     * leaves musicPlayer null, and the try blocks around its later use catch the resulting
     * exception.
     */
    private void initMusic() {
        try {
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/m.mid"), "audio/midi");
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();
            this.musicPlayer.setLoopCount(-1);
        } catch (Exception e) {
            System.out.println("load music error");
        }

    }

    /**
     * Called every frame. With music on it sets the volume to volumeLevel and starts the player;
     * with music off it stops it. Exceptions are ignored.
     */
    private void syncMusic() {
        if (this.musicOn) {
            try {
                if (this.musicPlayer != null) {
                    this.volumeControl = (VolumeControl) this.musicPlayer.getControl("VolumeControl");
                    this.volumeControl.setLevel(this.volumeLevel);
                }

                this.musicPlayer.start();
            } catch (Exception e) {
            }
        } else {
            try {
                this.musicPlayer.stop();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Called when the application is paused. It remembers the music choice, stops the tune, starts
     * the pause clock if play is showing, and opens the interrupted screen, except on the first
     * call, which only sets firstShow.
     */
    public void onPauseApp() {
        this.savedMusicOn = this.musicOn;

        try {
            this.musicPlayer.stop();
        } catch (Exception e) {
        }

        if (screenState == 7) {
            this.pauseStart = System.currentTimeMillis();
        }

        if (this.firstShow) {
            this.changeState((byte) 17);
        } else {
            this.firstShow = true;
        }

    }

    public void reserved() {
    }

    /**
     * Same bookkeeping as a pause but without a screen change; that change happens in
     * showNotify().
     */
    public void hideNotify() {
        this.savedMusicOn = this.musicOn;

        try {
            this.musicPlayer.stop();
        } catch (Exception e) {
        }

        if (screenState == 7) {
            this.pauseStart = System.currentTimeMillis();
        }

    }

    /**
     * After the first appearance, every return to view opens the interrupted screen and saves the
     * current screen as the one to go back to.
     */
    public void showNotify() {
        if (this.firstShow) {
            this.returnState = screenState;
            screenState = 17;
        } else {
            this.firstShow = true;
        }

    }

    /**
     * Plain text question. The yes label is anchored BOTTOM|LEFT (36) in the left corner and the
     * no label BOTTOM|RIGHT (40) in the right corner, over the matching soft keys.
     */
    private void drawMusicAsk(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(16777215);
        g.drawString("是否开启音乐？", 120, 65, 17);
        g.drawString("是", 0, 320, 36);
        g.drawString("否", 240, 320, 40);
    }

    /**
     * Either answer sets musicOn and goes to the title; other keys are ignored.
     */
    private void handleMusicAsk(int keyCode) {
        if (keyCode == GameConstants.KEY_SOFT_LEFT) {
            this.musicOn = true;
            this.changeState((byte) 2);
        } else if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
            this.musicOn = false;
            this.changeState((byte) 2);
        }
    }

    /**
     * Load slot screen: the slot picture is centred, and the pointer hand sits 65 px lower for
     * each slot (y 110, 175, 240).
     */
    private void drawContinueScreen(Graphics g) {
        if (GameConstants.BACK_IMAGE == null) {
            try {
                GameConstants.BACK_IMAGE = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }

        if (GameConstants.CONTINUE_IMAGE == null) {
            try {
                GameConstants.CONTINUE_IMAGE = Image.createImage("/continue.png");
                GameConstants.HAND_IMAGE = Image.createImage("/hand.png");
            } catch (Exception e) {
            }
        }

        g.drawImage(GameConstants.BACK_IMAGE, 0, 0, 0);
        g.drawImage(GameConstants.CONTINUE_IMAGE, 120, 160, 3);
        g.drawImage(GameConstants.HAND_IMAGE, 120 + GameConstants.CONTINUE_IMAGE.getWidth() / 2, 110 + 65 * this.menuCursor, 0);
        this.drawFrame(g);
    }

    /**
     * Chooses a save slot from 0 to 2. Confirming enters play only when loadGame() succeeds;
     * otherwise loadGame() shows a popup with the reason.
     */
    private void handleSlotKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                this.changeState((byte) 2);
                break;
            case GameConstants.KEY_SOFT_LEFT:
            case GameConstants.KEY_FIRE:
            case GameConstants.KEY_NUM5:
                if (this.loadGame(this.menuCursor)) {
                    this.changeState((byte) 7);
                }
                break;
            case GameConstants.KEY_DOWN:
            case GameConstants.KEY_NUM8:
                this.menuCursor = this.nextIndex(this.menuCursor, 2);
                break;
            case GameConstants.KEY_UP:
            case GameConstants.KEY_NUM2:
                this.menuCursor = this.prevIndex(this.menuCursor, 2);
                break;
            default:
                break;
        }

    }

    /**
     * Tutorial shown before mode selection. It drops the title pictures, then plays sequence 0 of
     * the tutorial sprite; once the sprite reports the sequence done (argument 1), it rewinds it
     * and moves on to the mode screen.
     */
    private void drawTeach(Graphics g) {
        if (this.teachSprite == null) {
            GameConstants.TITLE_IMAGE = null;
            GameConstants.TITLE_FONT_IMAGE = null;

            try {
                Image image = Image.createImage("/teach.png");
                this.teachSprite = new AnimSprite("/teach.sprite", image);
            } catch (Exception e) {
            }
        }

        this.teachSprite.setSpeed(60);
        this.teachSprite.setSequence(0);
        this.teachSprite.paint(g, 120, 160);
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        if (!this.teachSprite.isSequenceDone(1)) {
            this.teachSprite.update();
            this.drawOutlinedText(g, "跳过", 230, 280, 16777215, 16716423, 40);
        } else {
            this.teachSprite.setFrame(0);
            this.changeState((byte) 3);
        }

    }

    /**
     * Right soft skips the tutorial and drops the sprite, so the next visit loads it again.
     */
    private void handleTeachKey(int keyCode) {
        if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
            this.teachSprite.setFrame(0);
            this.teachSprite = null;
            this.changeState((byte) 3);
        }

    }

    /**
     * Title screen. The menu is a single label made by showing one 22 px row of the title font
     * strip per item, so item 2 shows the strip moved up 44 px. On the music item, a 22 px icon is
     * also cut from row 3 of the strip, at x 110 for on or 132 for off.
     */
    private void drawTitle(Graphics g) {
        if (GameConstants.TITLE_IMAGE == null) {
            try {
                GameConstants.TITLE_IMAGE = Image.createImage("/title.png");
                GameConstants.TITLE_FONT_IMAGE = Image.createImage("/titlefont.png");
            } catch (Exception e) {
            }
        }

        this.fillScreen(g, 16777215);
        g.drawImage(GameConstants.TITLE_IMAGE, 0, 0, 0);
        g.setClip(80 - this.titleOffset, 272, 110, 22);
        g.drawImage(GameConstants.TITLE_FONT_IMAGE, 80 - this.titleOffset, 272 - this.mainMenuIndex * 22, 0);
        if (this.mainMenuIndex == 3) {
            g.setClip(150, 272, 22, 22);
            g.drawImage(GameConstants.TITLE_FONT_IMAGE, 150 - (110 + (this.musicOn ? 0 : 22)), 206, 0);
        }

    }

    private void handleTitleKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_RIGHT:
            case GameConstants.KEY_NUM6:
                // Wraps across the eight items: right on item 7 goes to 0, and left on 0 goes to
                // 7.
                this.mainMenuIndex = this.mainMenuIndex + 1 > this.mainMenuItems.length - 1 ? 0 : this.mainMenuIndex + 1;
                break;
            case GameConstants.KEY_LEFT:
            case GameConstants.KEY_NUM4:
                this.mainMenuIndex = this.mainMenuIndex - 1 < 0 ? this.mainMenuItems.length - 1 : this.mainMenuIndex - 1;
                break;
            case GameConstants.KEY_SOFT_LEFT:
            case GameConstants.KEY_FIRE:
            case GameConstants.KEY_NUM5:
                switch (this.mainMenuIndex) {
                    // Start game opens the tutorial (screen 15) first, which then leads to the
                    // mode choice.
                    case 0:
                        this.changeState((byte) 15);
                        // The continue screen reuses BACK_IMAGE, which is dropped here so it is
                        // loaded again when needed.
                        GameConstants.BACK_IMAGE = null;
                        break;
                    case 1:
                        this.changeState((byte) 16);
                        break;
                    case 2:
                        // The link and exit questions are entered directly, without changeState(),
                        // so returnState and the loading logic are left alone.
                        screenState = 70;
                        break;
                    case 3:
                        // The music item toggles in place, and syncMusic() applies the change on
                        // the next frame.
                        this.musicOn = !this.musicOn;
                        break;
                    case 4:
                        this.changeState((byte) 10);
                        break;
                    case 5:
                        this.changeState((byte) 13);
                        break;
                    case 6:
                        this.changeState((byte) 11);
                        break;
                    case 7:
                        screenState = 72;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    private void drawHelp(Graphics g) {
        this.drawHelpPage(g, "游戏帮助", this.helpText);
    }

    private void drawAbout(Graphics g) {
        this.drawHelpPage(g, "游戏关于", this.aboutText);
    }

    /**
     * Draws the table selected by rankTab. The row being entered shows the three letters one CJK
     * width apart, with an underscore under nameCursor; all other rows use outlined text. The
     * arrows for switching tables appear only when no name is being typed.
     */
    private void drawRankList(Graphics g) {
        if (GameConstants.BACK_IMAGE == null) {
            try {
                GameConstants.BACK_IMAGE = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }

        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.drawImage(GameConstants.BACK_IMAGE, 0, 0, 0);
        this.drawOutlinedText(g, this.rankTitles[this.rankTab], 120, 20, 16777215, 16716423, 17);
        g.setColor(0);
        String[] names = null;
        int[] scores = null;
        switch (this.rankTab) {
            case 0:
                names = this.topNames1;
                scores = this.topScores1;
                break;
            case 1:
                names = this.topNames2;
                scores = this.topScores2;
                break;
            case 2:
                names = this.topNames3;
                scores = this.topScores3;
                break;
            default:
                break;
        }

        for (int row = 0; row < names.length; ++row) {
            if (row == this.insertIndex) {
                g.drawString(this.nameChars[0], 50, 70 + row * 30, 0);
                g.drawString(this.nameChars[1], 50 + GameConstants.CJK_CHAR_WIDTH, 70 + row * 30, 0);
                g.drawString(this.nameChars[2], 50 + GameConstants.CJK_CHAR_WIDTH * 2, 70 + row * 30, 0);
                g.drawString("_", 50 + this.nameCursor * GameConstants.CJK_CHAR_WIDTH, 70 + row * 30 + 3, 0);
                g.drawString("" + scores[row], 170, 70 + row * 30, 0);
            } else {
                this.drawOutlinedText(g, names[row], 50, 70 + row * 30, 16777215, 16716423, 0);
                this.drawOutlinedText(g, "" + scores[row], 170, 70 + row * 30, 16777215, 16716423, 0);
            }
        }

        this.drawOutlinedText(g, "返回", 220, 302, 16777215, 16716423, 40);
        if (this.nameEntry) {
            this.drawOutlinedText(g, "按中键结束输入。", 25, 302, 16777215, 0, 36);
        } else {
            this.drawArrows(g, 57, 17, 100);
        }

    }

    /**
     * During name entry, fire stores the name and score at insertIndex, resets the entry, clears
     * the score and saves the rankings; left/right move between the three letters and up/down
     * change the current one. Otherwise left/right switch tables and right soft returns to the
     * title.
     */
    private void handleRankKey(int keyCode) {
        if (this.nameEntry) {
            switch (keyCode) {
                case GameConstants.KEY_FIRE:
                case GameConstants.KEY_NUM5:
                    if (this.rankTab == 0) {
                        this.topNames1[this.insertIndex] = "" + this.nameChars[0] + this.nameChars[1] + this.nameChars[2];
                        this.topScores1[this.insertIndex] = score;
                    } else if (this.rankTab == 1) {
                        this.topNames2[this.insertIndex] = "" + this.nameChars[0] + this.nameChars[1] + this.nameChars[2];
                        this.topScores2[this.insertIndex] = score;
                    } else if (this.rankTab == 2) {
                        this.topNames3[this.insertIndex] = "" + this.nameChars[0] + this.nameChars[1] + this.nameChars[2];
                        this.topScores3[this.insertIndex] = score;
                    }

                    this.nameChars = new String[]{"A", "A", "A"};
                    this.nameBytes = new byte[][]{{65}, {65}, {65}};
                    this.nameCursor = 0;
                    this.insertIndex = -1;
                    this.nameEntry = false;
                    score = 0;
                    this.saveTopScores();
                    break;
                case GameConstants.KEY_RIGHT:
                case GameConstants.KEY_NUM6:
                    this.nameCursor = this.nextIndex(this.nameCursor, 2);
                    break;
                case GameConstants.KEY_LEFT:
                case GameConstants.KEY_NUM4:
                    this.nameCursor = this.prevIndex(this.nameCursor, 2);
                    break;
                case GameConstants.KEY_DOWN:
                case GameConstants.KEY_NUM8:
                    // Down steps the letter forward and wraps after Z: code 90 + 1 = 91 is not
                    // below 91, so the letter becomes 65 (A).
                    this.nameBytes[this.nameCursor][0] = (byte) (this.nameBytes[this.nameCursor][0] + 1) < 91 ? (byte) (this.nameBytes[this.nameCursor][0] + 1) : (byte) 65;
                    this.nameChars[this.nameCursor] = new String(this.nameBytes[this.nameCursor]);
                    break;
                case GameConstants.KEY_UP:
                case GameConstants.KEY_NUM2:
                    // Up steps back and wraps before A: 65 - 1 = 64 is not above 64, so the letter
                    // becomes 90 (Z).
                    this.nameBytes[this.nameCursor][0] = (byte) (this.nameBytes[this.nameCursor][0] - 1) > 64 ? (byte) (this.nameBytes[this.nameCursor][0] - 1) : (byte) 90;
                    this.nameChars[this.nameCursor] = new String(this.nameBytes[this.nameCursor]);
                    break;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case GameConstants.KEY_SOFT_RIGHT:
                    this.changeState((byte) 2);
                    this.rankTab = 0;
                    break;
                case GameConstants.KEY_RIGHT:
                case GameConstants.KEY_NUM6:
                    // There are three tables, so the tab wraps over 0 to 2.
                    this.rankTab = this.nextIndex(this.rankTab, this.rankTitles.length - 1);
                    break;
                case GameConstants.KEY_LEFT:
                case GameConstants.KEY_NUM4:
                    this.rankTab = this.prevIndex(this.rankTab, this.rankTitles.length - 1);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Inserts the round score into the table for gameMode when it beats an entry. The first row
     * with a strictly lower score becomes insertIndex, lower rows shift down one, and the last row
     * drops off. Example: scores 100, 70, 50, 30, 20, 10 and a score of 60 give insertIndex 2 and
     * 100, 70, 60, 50, 30, 20. A score not above any row leaves the table unchanged; the name is
     * filled in later by handleRankKey().
     */
    private void recordScore() {
        int index = 0;
        switch (gameMode) {
            case 0:
                for (; index < this.topScores1.length; ++index) {
                    if (score > this.topScores1[index]) {
                        this.nameEntry = true;
                        this.insertIndex = index;
                        this.rankTab = gameMode;
                        break;
                    }
                }

                if (this.nameEntry) {
                    for (int row = this.topScores1.length - 1; row > this.insertIndex; --row) {
                        this.topScores1[row] = this.topScores1[row - 1];
                        this.topNames1[row] = this.topNames1[row - 1];
                    }

                    this.topScores1[this.insertIndex] = score;
                }
                break;
            case 1:
                for (; index < this.topScores2.length; ++index) {
                    if (score > this.topScores2[index]) {
                        this.nameEntry = true;
                        this.insertIndex = index;
                        this.rankTab = gameMode;
                        break;
                    }
                }

                if (this.nameEntry) {
                    for (int row = this.topScores2.length - 1; row > this.insertIndex; --row) {
                        this.topScores2[row] = this.topScores2[row - 1];
                        this.topNames2[row] = this.topNames2[row - 1];
                    }

                    this.topScores2[this.insertIndex] = score;
                }
                break;
            case 2:
                for (; index < this.topScores3.length; ++index) {
                    if (score > this.topScores3[index]) {
                        this.nameEntry = true;
                        this.insertIndex = index;
                        this.rankTab = gameMode;
                        break;
                    }
                }

                if (this.nameEntry) {
                    for (int row = this.topScores3.length - 1; row > this.insertIndex; --row) {
                        this.topScores3[row] = this.topScores3[row - 1];
                        this.topNames3[row] = this.topNames3[row - 1];
                    }

                    this.topScores3[this.insertIndex] = score;
                }
                break;
            default:
                break;
        }

        // rankTab is set to the mode even when nothing was inserted, so the ranking screen opens
        // on this mode's table.
        this.rankTab = gameMode;
    }

    /**
     * Mode screen: the sprite sequence equals modeIndex, so each mode has its own animation. The
     * sprite is loaded on first draw.
     */
    private void drawModeSelect(Graphics g) {
        if (this.modeSprite == null) {
            try {
                this.modeImage = Image.createImage("/modeselect.png");
                this.modeSprite = new AnimSprite("/modeselect.sprite", this.modeImage);
            } catch (Exception e) {
            }
        }

        this.modeSprite.setSpeed(60);
        this.modeSprite.setSequence(this.modeIndex);
        this.modeSprite.paint(g, 120, 160);
    }

    /**
     * Confirming mode 0 goes to the stage choice, mode 1 to the task goal text, and mode 2
     * straight to play through the loading screen. The sprite is dropped on leaving, so the next
     * visit loads it again.
     */
    private void handleModeKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                this.changeState((byte) 2);
                this.modeSprite = null;
                this.modeImage = null;
                break;
            case GameConstants.KEY_SOFT_LEFT:
            case GameConstants.KEY_FIRE:
            case GameConstants.KEY_NUM5:
                if (this.modeIndex == 0) {
                    gameMode = 0;
                    this.changeState((byte) 4);
                } else if (this.modeIndex == 1) {
                    gameMode = 1;
                    this.textLines = null;
                    // The wrapped text for the goal screen is taken from taskGoalTexts[0], the first
                    // task level.
                    this.currentText = this.taskGoalTexts[this.levelNo];
                    this.textLines = this.wrapText(this.taskGoalTexts[0], 190, 0, GameConstants.font);
                    this.changeState((byte) 5);
                } else if (this.modeIndex == 2) {
                    gameMode = 2;
                    this.changeState((byte) 7);
                }

                this.modeSprite = null;
                break;
            case GameConstants.KEY_RIGHT:
            case GameConstants.KEY_NUM6:
                this.modeIndex = this.nextIndex(this.modeIndex, 2);
                break;
            case GameConstants.KEY_LEFT:
            case GameConstants.KEY_NUM4:
                this.modeIndex = this.prevIndex(this.modeIndex, 2);
                break;
            default:
                break;
        }

    }

    /**
     * Stage screen: the sprite sequence follows the highlighted stage, and each stage above
     * unlockedStages gets a red locked label at its stageY row.
     */
    private void drawStageSelect(Graphics g) {
        if (this.stageSprite == null) {
            try {
                this.stageImage = Image.createImage("/guanqia.png");
                this.stageSprite = new AnimSprite("/guanqia.sprite", this.stageImage);
            } catch (Exception e) {
            }
        }

        this.stageSprite.setSpeed(50);
        this.stageSprite.update();
        this.stageSprite.setSequence(this.stageIndex);
        this.stageSprite.paint(g, 120, 160);

        for (int stage = 0; stage < 4; ++stage) {
            if (stage > unlockedStages) {
                this.drawOutlinedText(g, "未开启", 225, this.stageY[stage], 0, 16711680, 40);
            }
        }

    }

    /**
     * Confirming starts play at the highlighted stage.
     */
    private void handleStageKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                this.changeState((byte) 3);
                this.stageSprite = null;
                break;
            case GameConstants.KEY_SOFT_LEFT:
            case GameConstants.KEY_FIRE:
            case GameConstants.KEY_NUM5:
                if (this.stageIndex <= unlockedStages) {
                    levelIndex = this.stageIndex;
                }

                // Each stage adds its index to the food kinds, so stage 2 from a reset state
                // starts with 4 + 2 = 6 kinds.
                cellTypes += this.stageIndex;
                this.changeState((byte) 7);
                this.stageSprite = null;
                break;
            case GameConstants.KEY_DOWN:
            case GameConstants.KEY_NUM8:
                // The highlight wraps over 0 to 3 but moves only when the target stage is
                // unlocked. With unlockedStages 1, down from stage 1 and up from stage 0 both do
                // nothing.
                if (this.nextIndex(this.stageIndex, 3) <= unlockedStages) {
                    this.stageIndex = this.nextIndex(this.stageIndex, 3);
                }
                break;
            case GameConstants.KEY_UP:
            case GameConstants.KEY_NUM2:
                if (this.prevIndex(this.stageIndex, 3) <= unlockedStages) {
                    this.stageIndex = this.prevIndex(this.stageIndex, 3);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Task goal screen: the level number is shown counting from 1, followed by the wrapped goal
     * lines, each FONT_HEIGHT + 2 px apart.
     */
    private void drawTaskGoal(Graphics g) {
        if (GameConstants.BACK_IMAGE == null) {
            try {
                GameConstants.BACK_IMAGE = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }

        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.drawImage(GameConstants.BACK_IMAGE, 0, 0, 0);
        this.drawOutlinedText(g, "任务目标", 120, 18, 16777215, 16716423, 17);
        this.drawOutlinedText(g, "第" + (this.levelNo + 1) + "关", 120, 45, 16777215, 16716423, 17);

        for (int line = 0; line < this.textLines.length; ++line) {
            this.drawOutlinedText(g, this.textLines[line], 25, 70 + line * (GameConstants.FONT_HEIGHT + 2), 16777215, 16716423, 0);
        }

        this.drawFrame(g);
    }

    /**
     * Confirming starts the current task level through the loading screen; level 0 first picks its
     * required food kind at random.
     */
    private void handleTaskKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                // Leaving the task goes back to level mode first, so resetGame() adds no task
                // bonus and clears the score.
                roundEnded = true;
                gameMode = 0;
                this.resetGame();
                this.levelNo = 0;
                this.changeState((byte) 3);
                break;
            case GameConstants.KEY_SOFT_LEFT:
            case GameConstants.KEY_FIRE:
            case GameConstants.KEY_NUM5:
                switch (this.levelNo) {
                    case 0:
                        // Math.abs of nextInt() % cellTypes gives 0 to cellTypes - 1, for example
                        // 0 to 3 with four kinds.
                        this.stageData[0][0] = Math.abs((new Random()).nextInt() % cellTypes);
                        this.changeState((byte) 7);
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        this.changeState((byte) 7);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }

    }

    /**
     * Task bonus on a base of 300. A round that is over adds 60 (base / 5). A won round adds 600
     * when the time used (endTime - startTime - pausedTotal) is at most 50 s, otherwise 300 +
     * (25000 - (used - 50000)) * 300 / 50000, but never below 60. Examples: 60 s adds 390, 100 s
     * adds 150. On the last task level both flags are set, so both parts are added; lastScore
     * keeps the last part.
     */
    private void addBonus() {
        long[] limits = new long[]{50000L, 50000L, 50000L, 50000L, 50000L};
        int base = 300;
        if (roundEnded) {
            this.lastScore = base / 5;
            score += this.lastScore;
        }

        if (roundWon) {
            long used = this.endTime - this.startTime - this.pausedTotal;
            if (used <= limits[this.levelNo]) {
                this.lastScore = base * 2;
                score += this.lastScore;
            } else {
                this.lastScore = (int) (base + (25000L - (used - limits[this.levelNo])) * base / limits[this.levelNo]);
                if (this.lastScore < base / 5) {
                    this.lastScore = base / 5;
                }

                score += this.lastScore;
            }
        }

    }

    /**
     * Result after a task level: the time used in whole seconds (61500 ms shows 61) and the last
     * bonus, or a failure line with the bonus.
     */
    private void drawResult(Graphics g) {
        if (GameConstants.BACK_IMAGE == null) {
            try {
                GameConstants.BACK_IMAGE = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }

        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.drawImage(GameConstants.BACK_IMAGE, 0, 0, 0);
        if (this.levelCleared) {
            this.drawOutlinedText(g, "您本关共用时" + (this.endTime - this.startTime - this.pausedTotal) / 1000L + "秒", 25, 70, 16777215, 16716423, 0);
            this.drawOutlinedText(g, "您的最后得分为" + this.lastScore + "", 25, 70 + (GameConstants.FONT_HEIGHT + 2), 16777215, 16716423, 0);
        } else {
            this.drawOutlinedText(g, "您本关失败了", 25, 70, 16777215, 16716423, 0);
            this.drawOutlinedText(g, "您的最后得分为" + this.lastScore + "", 25, 70 + (GameConstants.FONT_HEIGHT + 2), 16777215, 16716423, 0);
        }

        this.drawOutlinedText(g, "继续", 220, 302, 16777215, 0, 40);
    }

    /**
     * Continue goes back to the task goal screen, which by now shows the next level.
     */
    private void handleResultKey(int keyCode) {
        if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
            this.changeState((byte) 5);
        }

    }

    /**
     * Countdown before play. The panel slides in 12 px per frame until its right edge reaches 240,
     * the /321.sprite animation plays up to frame 17, and after a 720 ms wait the panel slides out
     * 20 px per frame. When it is gone, play keys are enabled and the round clock starts.
     */
    private void drawIntroAnim(Graphics g) {
        if (!animDone) {
            if (GameConstants.SLIDE_PANEL_IMAGE != null) {
                g.drawImage(GameConstants.SLIDE_PANEL_IMAGE, this.slideX, 160, 10);
            }

            if (!this.introDone) {
                if (this.slideX < 240) {
                    this.slideX += 12;
                } else {
                    this.slideX = 240;
                    this.introSprite.setSequence(0);
                    this.introSprite.setSpeed(85);
                    this.introSprite.paint(g, 105, 175);
                    // Frame 17 ends the countdown; the sprite then holds on it while the 720 ms
                    // wait runs.
                    if (this.introSprite.getFrame() < 17) {
                        this.introSprite.update();
                    } else if (this.timeElapsed(720L)) {
                        this.introDone = true;
                    }
                }
            } else {
                this.introSprite.paint(g, 105, 175);
                // Slide-out: the panel leaves 20 px per frame, and play begins once it reaches 0.
                if (this.slideX > 0) {
                    this.slideX -= 20;
                } else {
                    this.slideX = 0;
                    animDone = true;
                    this.introSprite.setFrame(0);
                    // 从继续游戏进入时计时基准已由存档恢复
                    if (this.previousState != 16) {
                        // The timer starts only once the countdown ends, and a task level's
                        // paused time with it. Task level 1 starts 20 s in (timerBase pushed back
                        // by stageData[1][0]) so that the bar begins part used.
                        this.timerBase = System.currentTimeMillis();
                        if (gameMode == 1) {
                            this.startTime = System.currentTimeMillis();
                            this.pausedTotal = 0L;
                            if (this.levelNo == 1) {
                                this.timerBase -= this.stageData[1][0];
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws the remaining time as the lower part of a 280 px bar, with the clip starting elapsed *
     * 280 / 150000 px down. At 75000 ms it starts 140 px down (at y 142) and is 140 px high. When
     * elapsed time reaches the limit the round ends, and a task level records its end time.
     */
    private void drawTimer(Graphics g) {
        if (!roundEnded && !roundWon && animDone) {
            this.elapsedMs = (int) (System.currentTimeMillis() - this.timerBase);
            g.setClip(232, 2 + this.elapsedMs * this.barHeight / this.timeLimit, this.barWidth, (this.timeLimit - this.elapsedMs) * this.barHeight / this.timeLimit);
            if (GameConstants.TIMER_BAR_IMAGE != null) {
                g.drawImage(GameConstants.TIMER_BAR_IMAGE, 238, 2, 24);
            }

            if (this.elapsedMs >= this.timeLimit) {
                roundEnded = true;
                if (gameMode == 1) {
                    this.endTime = System.currentTimeMillis();
                }
            }

            g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        }

    }

    /**
     * Draws the score, the skewer count out of maxCells, the mode's level or task progress and the
     * three skill icons, then animates the role sprite according to roundPhase.
     */
    private void drawHud(Graphics g) {
        this.drawDigits(g, 10, 155, "" + score);
        this.drawDigits(g, 10, 215, "" + cellCount);
        // A fixed 9 px slice of the digit strip is drawn between the two counts.
        g.setClip(23, 215, 9, 12);
        g.drawImage(GameConstants.DIGIT_FONT_IMAGE, -67, 215, 0);
        this.drawDigits(g, 35, 215, "" + maxCells);
        if (gameMode == 0) {
            this.drawDigits(g, 10, 105, "" + (levelIndex + 1));
            g.setClip(20, 105, 9, 12);
            g.drawImage(GameConstants.DIGIT_FONT_IMAGE, -79, 105, 0);
            // Mode 0 shows the stage number and a sub-level of baseLevel + stepCount / 10 + 1, so
            // 25 emptied rows at baseLevel 0 show 3.
            this.drawDigits(g, 30, 105, "" + (baseLevel + stepCount / 10 + 1));
        } else if (gameMode == 1) {
            switch (this.levelNo) {
                case 0:
                    this.drawDigits(g, 18, 105, "" + (this.levelNo + 1));
                    // Task level 0 shows the required food image and the runs of it made so far
                    // against the target of 15.
                    g.drawImage(GameConstants.normalImages[this.stageData[0][0]], 9, 3, 0);
                    // Two-digit counts start 6 px further left, so the separator stays in place.
                    this.drawDigits(g, this.stageData[0][1] > 9 ? 4 : 10, 36, "" + this.stageData[0][1]);
                    g.setClip(22, 36, 9, 12);
                    g.drawImage(GameConstants.DIGIT_FONT_IMAGE, -68, 36, 0);
                    this.drawDigits(g, 29, 36, "" + this.stageData[0][2]);
                    break;
                case 1:
                    this.drawDigits(g, 18, 105, "" + (this.levelNo + 1));
                    break;
                case 2:
                    this.drawDigits(g, 18, 105, "" + (this.levelNo + 1));
                    this.drawDigits(g, this.stageData[2][0] > 9 ? 4 : 10, 36, "" + this.stageData[2][0]);
                    g.setClip(22, 36, 9, 12);
                    g.drawImage(GameConstants.DIGIT_FONT_IMAGE, -68, 36, 0);
                    this.drawDigits(g, 29, 36, "" + this.stageData[2][1]);
                    break;
                case 3:
                    this.drawDigits(g, 18, 105, "" + (this.levelNo + 1));
                    this.drawDigits(g, 18, 105, "" + (this.levelNo + 1));
                    this.drawDigits(g, this.stageData[3][0] > 9 ? 4 : 10, 36, "" + this.stageData[3][0]);
                    g.setClip(22, 36, 9, 12);
                    g.drawImage(GameConstants.DIGIT_FONT_IMAGE, -68, 36, 0);
                    this.drawDigits(g, 29, 36, "" + this.stageData[3][1]);
                    break;
                case 4:
                    this.drawDigits(g, 18, 105, "" + (this.levelNo + 1));
                    this.drawDigits(g, 18, 105, "" + (this.levelNo + 1));
                    this.drawDigits(g, this.stageData[4][0] > 9 ? 4 : 10, 36, "" + this.stageData[4][0]);
                    g.setClip(22, 36, 9, 12);
                    g.drawImage(GameConstants.DIGIT_FONT_IMAGE, -68, 36, 0);
                    this.drawDigits(g, 29, 36, "" + this.stageData[4][1]);
                    break;
                default:
                    break;
            }
        } else if (gameMode == 2) {
            this.drawDigits(g, 10, 105, "" + (stepCount + 1));
        }

        // Skill icons come from a 27 px grid in SKILL_IMAGE: one column per skill, with the top
        // row for not ready and the second row for ready. For skill 2 the clip is at x 190 and the
        // image at x 136, exposing columns 54 to 80.
        for (int skill = 0; skill < 3; ++skill) {
            g.setClip(100 + skill * 45, 285, 27, 27);
            int ready = 0;
            if (skillCharges[skill] >= 100) {
                ready = 1;
            }

            g.drawImage(GameConstants.SKILL_IMAGE, 100 + skill * 45 - 27 * skill, 285 - ready * 27, 0);
        }

        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        int speed = 0;
        switch (this.roundPhase) {
            case 0:
                speed = 50;
                // Idle phase: rest 2.5 s on the shared timer, then play sequence 0 until the
                // sprite reports it done (argument 2), then rest again.
                if (this.waitFlag) {
                    if (this.timeElapsed(2500L)) {
                        this.waitFlag = false;
                    }
                    break;
                }
                this.roleSprite.update();
                this.roleSprite.setSequence(0);
                if (this.roleSprite.isSequenceDone(2)) {
                    this.waitFlag = true;
                }
                break;
            // After a run, sequence 1 plays at speed 100 and then returns to idle; after a win it
            // keeps playing.
            case 1:
                speed = 100;
                this.roleSprite.update();
                this.roleSprite.setSequence(1);
                if (!roundWon && this.roleSprite.isSequenceDone(3)) {
                    this.roleSprite.setSequence(0);
                    this.roundPhase = 0;
                    this.waitFlag = true;
                    this.timeoutFlag = false;
                }
                break;
            case 2:
                speed = 80;
                this.roleSprite.update();
                this.roleSprite.setSequence(2);
                break;
            default:
                break;
        }

        this.roleSprite.setSpeed(speed);
        this.roleSprite.paint(g, 85, 310);
    }

    /**
     * Plays the bomb sprite once at the removal point at speed 10, then clears bombActive on its
     * last frame and rewinds it for the next time.
     */
    private void drawBombAnim(Graphics g) {
        if (bombActive) {
            this.bombSprite.update();
            this.bombSprite.setSequence(0);
            this.bombSprite.setSpeed(10);
            this.bombSprite.paint(g, this.bombX, this.bombY);
            if (this.bombSprite.getFrame() == this.bombSprite.getFrameCount() - 1) {
                bombActive = false;
                this.bombSprite.setFrame(0);
            }
        }

    }

    /**
     * End-of-round overlay: the same slide panel enters, then the end sprite plays sequence 1 when
     * the round is over and sequence 0 on a win, with the enter button in the lower right.
     */
    private void drawEndEffect(Graphics g) {
        if (this.endSprite == null) {
            try {
                this.endImage = Image.createImage("/endeffect.png");
                this.endSprite = new AnimSprite("/endeffect.sprite", this.endImage);
            } catch (Exception e) {
            }
        }

        if (GameConstants.ENTER_IMAGE == null) {
            try {
                GameConstants.ENTER_IMAGE = Image.createImage("/enter.png");
            } catch (Exception e) {
            }
        }

        if (GameConstants.SLIDE_PANEL_IMAGE != null) {
            g.drawImage(GameConstants.SLIDE_PANEL_IMAGE, this.slideX, 160, 10);
        }

        if (this.slideX < 240) {
            this.slideX += 12;
        } else {
            this.slideX = 240;
            this.endSprite.setSequence(roundEnded ? 1 : 0);
            this.endSprite.update();
            this.endSprite.setSpeed(80);
            this.endSprite.paint(g, 120, 160);
            g.setClip(164, 278 - GameConstants.ENTER_IMAGE.getHeight(), 64, 49);
            if (roundWon) {
                g.drawImage(GameConstants.ENTER_IMAGE, 164, 278, 36);
            }

            if (roundEnded) {
                g.drawImage(GameConstants.ENTER_IMAGE, 100, 278, 36);
                if (gameMode == 1) {
                }
            }

            g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        }

    }

    /**
     * Pause menu: the items sit 25 px apart from y 60, the selected one white and the others grey,
     * and the music item shows its on/off state.
     */
    private void drawMainMenu(Graphics g) {
        if (GameConstants.BACK_IMAGE == null) {
            try {
                GameConstants.BACK_IMAGE = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }

        g.drawImage(GameConstants.BACK_IMAGE, 0, 0, 0);

        for (int item = 0; item < this.menuItems.length; ++item) {
            int color;
            if (item == this.menuIndex) {
                color = 16777215;
            } else {
                color = 12369084;
            }

            this.drawOutlinedText(g, this.menuItems[item] + (item == 2 ? (this.musicOn ? "    开" : "    关") : ""), 120, 60 + 25 * item, color, 16716423, 17);
        }

        this.drawFrame(g);
    }

    /**
     * Right soft, or the first item, resumes play and moves both clocks forward by the time spent
     * paused. The help item keeps the pause running, and the save item writes the current mode's
     * slot and shows a popup. The last item asks for confirmation before going to the title.
     */
    private void handleMainMenuKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                this.changeState((byte) 7);
                this.timerBase += System.currentTimeMillis() - this.pauseStart;
                this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
                break;
            case GameConstants.KEY_SOFT_LEFT:
            case GameConstants.KEY_FIRE:
            case GameConstants.KEY_NUM5:
                switch (this.menuIndex) {
                    case 0:
                        this.changeState((byte) 7);
                        this.timerBase += System.currentTimeMillis() - this.pauseStart;
                        this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
                        break;
                    case 1:
                        // Help from the pause menu keeps pauseStart, so this time is still counted
                        // as paused when play resumes.
                        this.changeState((byte) 18);
                        break;
                    case 2:
                        this.musicOn = !this.musicOn;
                        break;
                    case 3:
                        // Saving writes the slot for the current mode.
                        this.saveGame(gameMode);
                        break;
                    case 4:
                        screenState = 71;
                        break;
                    default:
                        break;
                }

                // The cursor returns to the first item after every choice, including toggles.
                this.menuIndex = 0;
                break;
            case GameConstants.KEY_DOWN:
            case GameConstants.KEY_NUM8:
                this.menuIndex = this.nextIndex(this.menuIndex, this.menuItems.length - 1);
                break;
            case GameConstants.KEY_UP:
            case GameConstants.KEY_NUM2:
                this.menuIndex = this.prevIndex(this.menuIndex, this.menuItems.length - 1);
                break;
            default:
                break;
        }

    }

    /**
     * Final win picture with a line of text; any key in handleWinKey() then goes to the rankings.
     */
    private void drawWinScreen(Graphics g) {
        if (GameConstants.BACK_IMAGE == null) {
            try {
                GameConstants.BACK_IMAGE = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }

        if (GameConstants.HERO_IMAGE == null) {
            try {
                GameConstants.HERO_IMAGE = Image.createImage("/hero.png");
            } catch (Exception e) {
            }
        }

        g.drawImage(GameConstants.BACK_IMAGE, 0, 0, 0);
        g.drawImage(GameConstants.HERO_IMAGE, 120, 20, 17);
        g.setColor(0);
        g.drawString("胜利，share.example分享!", 120, 210, 33);
    }

    private void handleWinKey(int keyCode) {
        this.changeState((byte) 13);
    }

    /**
     * Play frame, drawn back to front: background, timer, skewer, the items on it, grid, HUD,
     * countdown panel, bomb, and the end overlay once the round is over.
     */
    private void drawGame(Graphics g) {
        g.drawImage(GameConstants.BACKGROUND_IMAGE, 0, 0, 0);
        this.drawTimer(g);
        this.drawAimLine(g);
        this.drawRemoved(g);
        this.drawCells(g, GameConstants.GRID_OFFSET_X, GameConstants.GRID_OFFSET_Y);
        this.drawHud(g);
        this.drawIntroAnim(g);
        this.drawBombAnim(g);
        if (roundEnded || roundWon) {
            this.drawEndEffect(g);
        }

    }

    /**
     * During a round: left soft pauses, fire/5 starts a fast drop, 4/6 move the skewer one 30 px
     * column unless it is moving, and 1/2/3 use a charged skill. After a round, and once the
     * countdown is done, only right soft acts; where it leads depends on the mode and the result.
     */
    private void handleGameKey(int keyCode) {
        if (!roundEnded && !roundWon) {
            switch (keyCode) {
                case GameConstants.KEY_SOFT_LEFT:
                    this.changeState((byte) 12);
                    this.pauseStart = System.currentTimeMillis();
                    break;
                case GameConstants.KEY_FIRE:
                case GameConstants.KEY_NUM5:
                    if (!refillPending) {
                        fastDropPending = true;
                    }
                    break;
                case GameConstants.KEY_RIGHT:
                case GameConstants.KEY_NUM6:
                    if (fastDropPending) {
                        return;
                    }

                    // Columns run from 0 to 150 in steps of 30, so moving right stops at 150 and
                    // moving left stops at 0.
                    if (cursorX < 150) {
                        cursorX += 30;
                    }
                    break;
                case GameConstants.KEY_LEFT:
                case GameConstants.KEY_NUM4:
                    if (fastDropPending) {
                        return;
                    }

                    if (cursorX > 15) {
                        cursorX -= 30;
                    }
                    break;
                case GameConstants.KEY_NUM1:
                    // 技能1：增加一行
                    if (skillCharges[0] >= 100) {
                        refillPending = true;
                        dropRows = 1;
                        skillCharges[0] = 0;
                        // Adding a row pushes every row down by one. The old row 0 becomes cells
                        // below the grid, so its count moves to index 5; rows 1 to 4 shift to 0 to
                        // 3, and the new top row starts at 0.
                        this.rowCounts[this.rowCounts.length - 1] = this.rowCounts[0];

                        for (int row = dropRows; row < this.rowCounts.length - 1; row++) {
                            this.rowCounts[row - dropRows] = this.rowCounts[row];
                        }
                        this.rowCounts[this.rowCounts.length - 1 - 1] = 0;

                        this.refillGrid();
                    }
                    break;
                case GameConstants.KEY_NUM2:
                    // 技能2：清空竹签上的食物
                    if (skillCharges[1] >= 100) {
                        // Clearing the skewer also removes each item's cell from the grid pool,
                        // which frees its slot for refills; the rowCounts stay as they are.
                        for (int index = 0; index < removedCells.size(); ++index) {
                            cells[((BlinkingButton) removedCells.elementAt(index)).slotIndex] = null;
                        }

                        removedCells.removeAllElements();
                        cellCount = 0;
                        skillCharges[1] = 0;
                    }
                    break;
                case GameConstants.KEY_NUM3:
                    // 技能3：消掉最下面的食物
                    if (skillCharges[2] >= 100) {
                        // Skill 3 first removes up to 6 cells below the grid (y > 0). If there are
                        // none, it removes up to 6 from the bottom row (y == 0) and drops one new
                        // row in. Cells on the skewer keep their slots.
                        int cleared = 0;

                        for (int index = 0; index < cells.length; ++index) {
                            if (cells[index] != null && !cells[index].disabled && cells[index].y > 0) {
                                cells[index] = null;
                                ++cleared;
                            }

                            if (cleared >= 6) {
                                break;
                            }
                        }

                        if (cleared == 0) {
                            for (int index = 0; index < cells.length; ++index) {
                                if (cells[index] != null && !cells[index].disabled && cells[index].y == 0) {
                                    cells[index] = null;
                                    ++cleared;
                                }

                                if (cleared >= 6) {
                                    break;
                                }
                            }

                            refillPending = true;
                            dropRows = 1;
                            this.compactRows();
                            this.refillGrid();
                        }

                        skillCharges[2] = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            if (animDone) {
                if (roundWon) {
                    // Level mode win: start the next stage, unlocking one more stage up to 3.
                    // changeState(7) from play goes through loading, which raises levelIndex and
                    // the number of food kinds.
                    if (gameMode == 0) {
                        if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
                            this.resetGame();
                            if (unlockedStages < 3) {
                                ++unlockedStages;
                            }

                            this.changeState((byte) 7);
                        }
                    } else if (gameMode == 1 && keyCode == GameConstants.KEY_SOFT_RIGHT) {
                        this.resetGame();
                        // Task mode win. Go to the next task level, and show the result and then
                        // its goal text. levelNo reaches 4 at most, because winning level 4 is
                        // handled in checkStageEnd().
                        ++this.levelNo;
                        this.textLines = null;
                        this.currentText = this.taskGoalTexts[this.levelNo];
                        this.textLines = this.wrapText(this.taskGoalTexts[this.levelNo], 190, 0, GameConstants.font);
                        this.levelCleared = true;
                        this.changeState((byte) 14);
                    }
                } else if (roundEnded) {
                    // Level mode loss: record the score first, so that resetGame() keeps it for
                    // name entry, then show the rankings.
                    if (gameMode == 0) {
                        if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
                            this.recordScore();
                            this.resetGame();
                            this.changeState((byte) 13);
                        }
                    } else if (gameMode == 1) {
                        // Task mode loss returns to the title in mode 0, so resetGame() adds no
                        // bonus and clears the score.
                        if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
                            gameMode = 0;
                            this.levelNo = 0;
                            this.resetGame();
                            this.changeState((byte) 2);
                        }
                    } else if (gameMode == 2 && keyCode == GameConstants.KEY_SOFT_RIGHT) {
                        this.recordScore();
                        this.resetGame();
                        this.changeState((byte) 13);
                    }
                }
            }

            if (debugEnabled) {
                System.out.println("score " + score);
            }
        }

    }

    /**
     * One play step after drawing. While fire is held the skewer rises 5 px per frame and spears
     * cells; otherwise it sinks 8 px per frame and, once at rest, lets a pending refill happen. A
     * found run is removed here rather than on key release, and a removal that leaves 3 or more
     * items schedules another search for the next frame.
     */
    private void updateGame() {
        if (roundEnded) {
            this.roundPhase = 2;
        } else if (roundWon) {
            this.roundPhase = 1;
        } else {
            if (fastDropPending) {
                if (cursorY > -180) {
                    cursorY -= 5;
                }

                this.collectMatches();
            } else {
                // Sinking in steps of 8 from below 30 can stop anywhere from 30 to 37; the refill
                // runs only once the tip is back at 30 or more.
                if (cursorY < 30) {
                    cursorY += 8;
                } else {
                    this.refillGrid();
                }

                if (launchRequested) {
                    this.roundPhase = 1;
                    this.removeChain();
                    launchRequested = false;
                    this.chainStart = 0;
                    this.chainEnd = 0;
                    bombActive = true;
                    // The bomb position is in screen coordinates: the grid offset plus 180 puts
                    // grid y 0 on screen, and the extra 75 moves it further down from the tip.
                    this.bombX = cursorX + GameConstants.GRID_OFFSET_X + 12;
                    this.bombY = cursorY + GameConstants.GRID_OFFSET_Y + 180 + 75;
                    if (cellCount >= 3) {
                        needsRefresh = true;
                    }
                }

                if (needsRefresh) {
                    needsRefresh = false;
                    this.findChain();
                }
            }

        }
    }

    /**
     * Spears every live cell in the skewer's column that lies below the tip, meaning cursorY <
     * cell.y. Each one is disabled, marked pressed, appended to removedCells and counted in
     * rowCounts. With the tip at -45, the cells at y 0 and -30 in that column are taken.
     */
    private void collectMatches() {
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i] != null && !cells[i].disabled && cursorX >= cells[i].x && cursorX < cells[i].x + 30 && cursorY < cells[i].y) {
                cells[i].disabled = true;
                cells[i].pressed = true;
                needsChainCheck = true;
                removedCells.addElement(cells[i]);
                // The limit is tested before counting: with maxCells 7 and seven items already,
                // the eighth item is added to the list but ends the round instead of raising
                // cellCount.
                if (cellCount >= maxCells) {
                    roundEnded = true;
                    if (gameMode == 1) {
                        this.endTime = System.currentTimeMillis();
                    }
                    return;
                }

                ++cellCount;
                // Cells pushed below the grid by a refill have y > 0 and are counted at index 5;
                // others use their row, so y -90 gives index 3.
                if (cells[i].y > 0) {
                    ++this.rowCounts[5];
                } else {
                    ++this.rowCounts[Math.abs(cells[i].y) / 30];
                }
            }
        }

    }

    /**
     * Applies a pending drop. Every existing cell, speared ones included, moves down dropRows * 30
     * px, and dropRows * 6 new cells fill the first free slots, row by row from x 0. With dropRows
     * 1 the new row sits at y -120, where the old top row was; with 2, the new rows sit at -90 and
     * -120.
     */
    private void refillGrid() {
        if (refillPending) {
            // Endless mode adds one food kind, up to 7, on each refill made while stepCount is a
            // multiple of 40 (0 included), and loads its images.
            if (gameMode == 2 && cellTypes < 7 && stepCount % 40 == 0) {
                ++cellTypes;
                this.loadCellImages();
            }

            int created = 0;
            int startY = -(5 - dropRows) * 30;
            int nextX = 0;
            int rowOffset = 0;
            int advance = 1;
            boolean rowDone = false;

            for (int index = 0; index < cells.length; ++index) {
                if (cells[index] != null) {
                    cells[index].y += dropRows * 30;
                } else if (created < dropRows * 6) {
                    cells[index] = new BlinkingButton(Math.abs(random.nextInt()) % cellTypes);
                    cells[index].x = nextX;
                    cells[index].y = startY + rowOffset;
                    cells[index].slotIndex = index;
                    ++created;
                    // After every sixth new cell, the next one starts a new row 30 px higher at x
                    // 0.
                    if (created % 6 == 0) {
                        rowDone = true;
                        advance = 0;
                    }

                    if (rowDone) {
                        rowOffset -= 30;
                        rowDone = false;
                    }

                    if (advance != 0) {
                        nextX += 30;
                    } else {
                        nextX = 0;
                        advance = 1;
                    }
                }
            }

            refillPending = false;
            dropRows = 0;
        }

    }

    /**
     * Grid y 0 is drawn at offsetY + 180 on screen, so rows with negative y appear higher. All 43
     * slots are visited.
     */
    private void drawCells(Graphics g, int offsetX, int offsetY) {
        g.translate(offsetX, offsetY + 180);

        for (int index = 0; index < 43; ++index) {
            if (cells[index] != null) {
                cells[index].paint(g);
            }
        }

        g.translate(-offsetX, -(offsetY + 180));
    }

    /**
     * Draws the skewer image centred on the column (x + 15, anchor HCENTER|TOP), with its top 35
     * px below the tip, clipped to the top 280 px of the screen.
     */
    private void drawAimLine(Graphics g) {
        g.setClip(0, 0, 240, 280);
        g.drawImage(GameConstants.STICK_IMAGE, cursorX + GameConstants.GRID_OFFSET_X + 15, cursorY + GameConstants.GRID_OFFSET_Y + 180 + 35, 1 | 16);
    }

    /**
     * Each item on the skewer is drawn at a position counted from the newest: the last speared
     * item gets 0 and the first gets size - 1.
     */
    private void drawRemoved(Graphics g) {
        if (!removedCells.isEmpty()) {
            int size = removedCells.size();

            for (int index = 0; index < size; ++index) {
                ((BlinkingButton) removedCells.elementAt(index)).paintAt(g, size - index - 1);
            }
        }

    }

    /**
     * Fills slots 0 to 29 with a 6 x 5 grid of random kinds, with columns at x 0 to 150 and rows
     * at y 0, -30 … -120 going up. Slots 30 to 42 are not touched here.
     */
    private void buildGrid() {
        int x = 0;
        int y = 0;
        int index = 0;

        for (int row = 0; row < 5; ++row) {
            for (int column = 0; column < 6; ++column) {
                cells[index] = new BlinkingButton(Math.abs(random.nextInt()) % cellTypes);
                cells[index].x = 0 + x;
                cells[index].y = 0 + y;
                cells[index].slotIndex = index;
                x += 30;
                ++index;
            }

            y -= 30;
            x = 0;
        }

    }

    /**
     * Loads the three images per kind (/cell/n.png, n_.png and bn.png) for each kind not loaded
     * yet. It then paints a new full-screen background: a 6 x 11 wall of the stage tile plus the
     * three frame pieces. Any load error ends the method early and leaves the rest as it was.
     */
    private void loadCellImages() {
        try {
            for (int type = 0; type < cellTypes; ++type) {
                if (GameConstants.normalImages[type] == null) {
                    GameConstants.normalImages[type] = Image.createImage("/cell/" + type + ".png");
                    GameConstants.hoverImages[type] = Image.createImage("/cell/" + type + "_.png");
                    GameConstants.pressedImages[type] = Image.createImage("/cell/b" + type + ".png");
                }
            }

            if (this.menuTopImage == null) {
                this.menuTopImage = Image.createImage("/menu0.png");
            }

            if (this.menuBottomImage == null) {
                this.menuBottomImage = Image.createImage("/menu1.png");
            }

            if (this.menuRightImage == null) {
                this.menuRightImage = Image.createImage("/menu2.png");
            }

            if (this.cellBackImage == null) {
                this.cellBackImage = Image.createImage("/back" + levelIndex + ".png");
            }

            // The background is rebuilt on every call, so a changed stage tile shows.
            GameConstants.BACKGROUND_IMAGE = null;
            GameConstants.BACKGROUND_IMAGE = Image.createImage(GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
            Graphics background = GameConstants.BACKGROUND_IMAGE.getGraphics();

            for (int column = 0; column < 6; ++column) {
                for (int row = 0; row < 11; ++row) {
                    background.drawImage(this.cellBackImage, GameConstants.GRID_OFFSET_X + column * 30, 0 + row * 30, 0);
                }
            }

            // The top piece is drawn at the corner, the bottom piece anchored BOTTOM|LEFT at y
            // 320, and the right piece anchored TOP|RIGHT at x 240.
            background.drawImage(this.menuTopImage, 0, 0, 0);
            background.drawImage(this.menuBottomImage, 0, 320, 36);
            background.drawImage(this.menuRightImage, 240, 0, 24);
        } catch (Exception e) {
        }

    }

    /**
     * Loads the play images and sprites that are still null. resetGame() sets them back to null
     * when a round ends, so the next round loads them again.
     */
    private void loadGameImages() {
        try {
            if (GameConstants.STICK_IMAGE == null) {
                GameConstants.STICK_IMAGE = Image.createImage("/stick.png");
            }

            if (GameConstants.SKILL_IMAGE == null) {
                GameConstants.SKILL_IMAGE = Image.createImage("/skill.png");
            }

            if (GameConstants.SLIDE_PANEL_IMAGE == null) {
                GameConstants.SLIDE_PANEL_IMAGE = GameConstants.loadAlphaImage("", 0, 240, 50, 80);
            }

            if (GameConstants.TIMER_BAR_IMAGE == null) {
                GameConstants.TIMER_BAR_IMAGE = GameConstants.loadAlphaImage("", 0, 6, 280, 170);
            }

            if (this.introImage == null) {
                this.introImage = Image.createImage("/321.png");
            }

            if (this.roleImage == null) {
                this.roleImage = Image.createImage("/role.png");
            }

            if (this.roleSprite == null) {
                this.roleSprite = new AnimSprite("/role.sprite", this.roleImage);
            }

            if (this.bombImage == null) {
                this.bombImage = Image.createImage("/bomb.png");
            }

            if (this.introSprite == null) {
                this.introSprite = new AnimSprite("/321.sprite", this.introImage);
            }

            if (this.bombSprite == null) {
                this.bombSprite = new AnimSprite("/bomb.sprite", this.bombImage);
            }
        } catch (Exception e) {
        }

    }

    /**
     * One point per item beyond two: a run of 3 scores 1 and a run of 5 scores 3.
     */
    private void addScoreStep(int count) {
        score += (count - 2) * 1;
    }

    /**
     * Gives back time by moving timerBase forward by (n - 2) * 5000 - (n - 3) * 3000 - 1000 per
     * stage. At stage 0 a run of 3 gives 5000 ms, a run of 4 gives 7000 and a run of 5 gives 9000;
     * at stage 2 a run of 3 gives 3000.
     */
    private void addTime(int count) {
        int bonus = (count - 2) * 5000 - (count - 3) * 3000 - levelIndex * 1000;
        // timerBase is capped at now, so elapsed time never drops below 0 and the bar can be at
        // most full.
        this.timerBase = this.timerBase + bonus < System.currentTimeMillis() ? this.timerBase + bonus : System.currentTimeMillis();
    }

    /**
     * Removes the run found by findChain(), scores it by mode and task level, charges the skills,
     * and checks whether the round is over.
     */
    private void removeChain() {
        int removed = 0;

        // Each pass removes the element now at chainEnd, since later items slide down into its
        // place; a run [1, 4) takes three passes, each at index 1.
        for (int index = this.chainEnd; index < this.chainStart; ++index) {
            cells[((BlinkingButton) removedCells.elementAt(this.chainEnd)).slotIndex] = null;
            removedCells.removeElementAt(this.chainEnd);
            --cellCount;
            ++removed;
        }

        if (gameMode == 0) {
            this.addScoreStep(removed);
            this.addTime(removed);
        } else if (gameMode == 1) {
            switch (this.levelNo) {
                case 0:
                    // Task level 0 counts only runs of the required food and gives time only for
                    // those.
                    if (this.lastChainType == this.stageData[this.levelNo][0]) {
                        this.addTime(removed);
                        this.stageData[this.levelNo][1]++;
                    }
                    break;
                case 1:
                    this.addTime(removed);
                    break;
                case 2:
                    // Levels 2 and 4 count runs of exactly 4 and exactly 5 items; level 3 counts
                    // every run.
                    if (removed == 4) {
                        this.stageData[this.levelNo][0]++;
                    }
                    break;
                case 3:
                    this.stageData[this.levelNo][0]++;
                    break;
                case 4:
                    if (removed == 5) {
                        this.stageData[this.levelNo][0]++;
                    }
                    break;
                default:
                    break;
            }
        } else if (gameMode == 2) {
            this.addScoreStep(removed);
            this.addTime(removed);
        }

        // Charges at 100 or more stop growing; the others gain 2 per item beyond two.
        for (int skill = 0; skill < skillCharges.length; ++skill) {
            if (skillCharges[skill] < 100) {
                skillCharges[skill] += (removed - 2) * 2;
            }
        }

        this.checkStageEnd();
    }

    // 查找竹签上连续三个及以上相同的食物
    private void findChain() {
        // Scans removedCells from chainStart for three equal kinds in a row and extends the run as
        // far as it goes. Example: kinds A, B, B, B give chainEnd 1 and chainStart 4, and
        // launchRequested is set. The scan stops at the first run, or when fewer than three items
        // remain after chainStart.
        while (removedCells.size() - this.chainStart > 2 && !launchRequested) {
            int type = ((BlinkingButton) removedCells.elementAt(this.chainStart)).imageIndex;
            this.chainEnd = this.chainStart;
            ++this.chainStart;
            if (debugEnabled) {
                System.out.println("1");
            }

            if (((BlinkingButton) removedCells.elementAt(this.chainStart)).imageIndex == type) {
                if (debugEnabled) {
                    System.out.println("3");
                }

                ++this.chainStart;
                if (((BlinkingButton) removedCells.elementAt(this.chainStart)).imageIndex == type) {
                    if (debugEnabled) {
                        System.out.println("4");
                    }

                    // Found: remember the kind for task level 0, then extend the run over any
                    // further equal items.
                    launchRequested = true;
                    ++this.chainStart;
                    this.lastChainType = type;

                    for (int index = this.chainStart; index < removedCells.size(); ++index) {
                        if (debugEnabled) {
                            System.out.println("8");
                        }

                        if (((BlinkingButton) removedCells.elementAt(this.chainStart)).imageIndex != type) {
                            break;
                        }

                        ++this.chainStart;
                    }
                } else if (debugEnabled) {
                    System.out.println("5");
                }
            } else if (debugEnabled) {
                System.out.println("6");
            }
        }

        // Nothing found: reset both indices so the next search starts from the first item.
        if (!launchRequested) {
            this.chainStart = 0;
            this.chainEnd = 0;
        }

    }

    // 被串空的满行计入步数，并准备补充新行
    private void shiftRows() {
        // Counts emptied rows from the bottom: each leading row with 6 speared cells adds a step
        // and one row to drop. Counting stops at the first row that is not empty, so counts of 6,
        // 6, 3 drop two rows.
        int row = 0;
        while (this.rowCounts[row] == 6) {
            ++stepCount;
            ++row;
            ++dropRows;
            refillPending = true;
        }

        int last = this.rowCounts.length - 1;
        // A full index 5 (six cells below the grid, all speared) is just cleared and adds no step.
        if (this.rowCounts[last] == 6) {
            this.rowCounts[last] = 0;
        }

        this.compactRows();
    }

    /**
     * When a refill is pending, shifts the row counts down by dropRows to match the rows that will
     * move, and zeroes the freed top entries below index 5. Example with dropRows 2: counts 6, 6,
     * 3, 1, 0 become 3, 1, 0, 0, 0.
     */
    private void compactRows() {
        if (refillPending) {
            for (int row = dropRows; row < this.rowCounts.length - 1; row++) {
                this.rowCounts[row - dropRows] = this.rowCounts[row];
            }
            int target = this.rowCounts.length - 1 - 1;

            for (int row = dropRows; row > 0; row--) {
                this.rowCounts[target] = 0;
                --target;
            }
        }

    }

    /**
     * Decides after each removal whether the round is won. Level mode needs 60 emptied rows with a
     * refill pending; on the last stage it instead records the score and shows the win picture.
     * Task levels check their own counters, and a win records endTime for the bonus.
     */
    private void checkStageEnd() {
        switch (gameMode) {
            case 0:
                if (refillPending && stepCount >= 60) {
                    if (levelIndex + 1 >= 4) {
                        roundEnded = true;
                        this.recordScore();
                        this.resetGame();
                        this.changeState((byte) 9);
                        return;
                    }
                    roundWon = true;
                }
                break;
            case 1:
                switch (this.levelNo) {
                    case 0:
                        if (this.stageData[this.levelNo][1] >= this.stageData[this.levelNo][2]) {
                            this.stageData[this.levelNo][1] = 0;
                            roundWon = true;
                        }
                        break;
                    case 1:
                        // Level 1 is won when added time has pushed timerBase up to its cap of
                        // now, meaning the bar is full again.
                        if (this.timerBase >= System.currentTimeMillis()) {
                            roundWon = true;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (this.stageData[this.levelNo][0] >= this.stageData[this.levelNo][1]) {
                            this.stageData[this.levelNo][0] = 0;
                            roundWon = true;
                            // Winning task level 4 ends task mode: the bonus and the ranking are
                            // handled here, the mode returns to 0, and the win picture follows.
                            if (this.levelNo == 4) {
                                roundEnded = true;
                                this.addBonus();
                                this.recordScore();
                                gameMode = 0;
                                this.resetGame();
                                this.changeState((byte) 9);
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (roundWon) {
                    this.endTime = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Writes the game to the record store CCS plus mode, in this order: levelIndex, baseLevel
     * (mode 0 only), score, cellTypes, cellCount, each of the 43 slots as -1 or six values, the
     * skewer as a count plus slot numbers, three charges, elapsed ms at the pause, and six row
     * counts. Mode 1 then adds the level, its counters, pausedTotal and the time played.
     * loadGame() reads the same order.
     */
    private void saveGame(int mode) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(levelIndex);
            if (mode == 0) {
                out.writeInt(baseLevel);
            }

            out.writeInt(score);
            out.writeInt(cellTypes);
            out.writeInt(cellCount);

            // Skewer items are also in cells, so only their slot numbers are written for them;
            // loading looks them up again.
            for (int index = 0; index < cells.length; ++index) {
                if (cells[index] != null) {
                    out.writeInt(cells[index].imageIndex);
                    out.writeInt(cells[index].x);
                    out.writeInt(cells[index].y);
                    out.writeInt(cells[index].slotIndex);
                    out.writeBoolean(cells[index].disabled);
                    out.writeBoolean(cells[index].pressed);
                } else {
                    out.writeInt(-1);
                }
            }

            if (removedCells.size() != 0) {
                out.writeInt(removedCells.size());

                for (int index = 0; index < removedCells.size(); ++index) {
                    out.writeInt(((BlinkingButton) removedCells.elementAt(index)).slotIndex);
                }
            } else {
                out.writeInt(0);
            }

            for (int skill = 0; skill < 3; ++skill) {
                out.writeInt(skillCharges[skill]);
            }

            // pauseStart - timerBase is the elapsed time when the pause menu opened; loading turns
            // it back into a timerBase.
            out.writeLong(this.pauseStart - this.timerBase);

            for (int row = 0; row < this.rowCounts.length; ++row) {
                out.writeInt(this.rowCounts[row]);
            }

            if (mode == 1) {
                out.writeInt(this.levelNo);
                switch (this.levelNo) {
                    case 0:
                        out.writeInt(this.stageData[this.levelNo][0]);
                        out.writeInt(this.stageData[this.levelNo][1]);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        out.writeInt(this.stageData[this.levelNo][0]);
                        break;
                    default:
                        break;
                }

                out.writeLong(this.pausedTotal);
                out.writeLong(this.pauseStart - this.timerBase - this.pausedTotal);
            }

            byte[] data = stream.toByteArray();
            out.close();
            stream.close();
            RecordStore store = RecordStore.openRecordStore("CCS" + mode, true);
            // The store keeps a single record with id 1: it is added the first time and
            // overwritten afterwards. It is closed even when the write fails.
            try {
                if (store.getNumRecords() <= 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            stream = null;
            out = null;
            store = null;
            System.gc();
            if (debugEnabled) {
                System.out.println("save ok");
            }

            // The outcome is shown through the popup, and a failure shows a different message.
            this.messageShown = true;
            this.messageText = "保存成功";
        } catch (Exception e) {
            System.out.println("datasave error");
            this.messageShown = true;
            this.messageText = "保存失败";
        }

    }

    /**
     * Reads back what saveGame() wrote for this slot, in the same order, and returns true only
     * when a record was read. With no record or a read error it shows a popup and returns false,
     * and play is not entered.
     */
    private boolean loadGame(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("CCS" + slot, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                // The slot number is the mode, so the game resumes in the mode it was saved from.
                gameMode = slot;
                levelIndex = in.readInt();
                if (slot == 0) {
                    baseLevel = in.readInt();
                }

                score = in.readInt();
                cellTypes = in.readInt();
                cellCount = in.readInt();
                // Cell images are loaded, for the saved number of kinds, before the cells are
                // built.
                this.loadCellImages();

                for (int index = 0; index < cells.length; ++index) {
                    int type = in.readInt();
                    if (type != -1) {
                        cells[index] = new BlinkingButton(type);
                        cells[index].x = in.readInt();
                        cells[index].y = in.readInt();
                        cells[index].slotIndex = in.readInt();
                        cells[index].disabled = in.readBoolean();
                        cells[index].pressed = in.readBoolean();
                    }
                }

                int size = in.readInt();
                if (debugEnabled) {
                    System.out.println("size " + size);
                }

                if (size != 0) {
                    for (int index = 0; index < size; ++index) {
                        // Saved slot numbers index cells directly, which works because every
                        // cell's slotIndex equals its position in the array.
                        removedCells.addElement(cells[in.readInt()]);
                    }
                }

                for (int skill = 0; skill < 3; ++skill) {
                    skillCharges[skill] = in.readInt();
                }

                // now minus the saved elapsed time puts the clock back where it stood, so the bar
                // continues from the same height.
                this.timerBase = System.currentTimeMillis() - in.readLong();

                for (int row = 0; row < this.rowCounts.length; ++row) {
                    this.rowCounts[row] = in.readInt();
                }

                if (slot == 1) {
                    this.levelNo = in.readInt();
                    switch (this.levelNo) {
                        case 0:
                            this.stageData[this.levelNo][0] = in.readInt();
                            this.stageData[this.levelNo][1] = in.readInt();
                            break;
                        case 2:
                        case 3:
                        case 4:
                            this.stageData[this.levelNo][0] = in.readInt();
                            break;
                        default:
                            break;
                    }

                    this.pausedTotal = in.readLong();
                    // startTime is rebuilt the same way from the saved time played.
                    this.startTime = System.currentTimeMillis() - in.readLong();
                }

                in.close();
                stream.close();
                stream = null;
                in = null;
                record = null;
                store = null;
                System.gc();
                if (debugEnabled) {
                    System.out.println("load ok");
                }

                return true;
            }

            store.closeRecordStore();
            store = null;
            this.messageShown = true;
            this.messageText = "无记录";
        } catch (Exception e) {
            System.out.println("Dataload Error");
            this.messageShown = true;
            this.messageText = "读取失败";
        }

        return false;
    }

    /**
     * Writes unlockedStages and then, row by row, the name and score of each of the three tables
     * into the single record of CCS_TOP.
     */
    private void saveTopScores() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(unlockedStages);

            for (int row = 0; row < this.topNames1.length; ++row) {
                out.writeUTF(this.topNames1[row]);
                out.writeInt(this.topScores1[row]);
                out.writeUTF(this.topNames2[row]);
                out.writeInt(this.topScores2[row]);
                out.writeUTF(this.topNames3[row]);
                out.writeInt(this.topScores3[row]);
            }

            byte[] data = stream.toByteArray();
            out.close();
            stream.close();
            RecordStore store = RecordStore.openRecordStore("CCS_TOP", true);
            try {
                if (store.getNumRecords() <= 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            stream = null;
            out = null;
            store = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("topsave error");
        }

    }

    /**
     * Reads CCS_TOP in the order saveTopScores() writes it; without a record, the built-in tables
     * and unlockedStages 0 stay.
     */
    private void loadTopScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("CCS_TOP", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                unlockedStages = in.readInt();

                for (int row = 0; row < this.topNames1.length; ++row) {
                    this.topNames1[row] = in.readUTF();
                    this.topScores1[row] = in.readInt();
                    this.topNames2[row] = in.readUTF();
                    this.topScores2[row] = in.readInt();
                    this.topNames3[row] = in.readUTF();
                    this.topScores3[row] = in.readInt();
                }

                in.close();
                stream.close();
                stream = null;
                in = null;
                record = null;
                store = null;
                System.gc();
            } else {
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
            System.out.println("topload Error");
        }

    }

    /**
     * Clears the round: skewer, cursor, counters, row counts and every cell slot. In task mode it
     * first adds the task bonus. If the round was over, it also clears the score (unless a name is
     * pending or the mode is task mode), returns to stage 0, frees the play images and sprites,
     * refills the skills and sets four kinds. Task counters are rebuilt on every call.
     */
    private void resetGame() {
        fastDropPending = false;
        launchRequested = false;
        refillPending = false;
        needsChainCheck = false;
        animDone = false;
        cursorX = 90;
        cursorY = 30;
        dropRows = 0;
        cellCount = 0;
        this.chainStart = 0;
        this.chainEnd = 0;
        removedCells.removeAllElements();
        stepCount = 0;
        this.slideX = 0;
        this.introDone = false;

        for (int row = 0; row < this.rowCounts.length; ++row) {
            this.rowCounts[row] = 0;
        }

        for (int index = 0; index < cells.length; ++index) {
            cells[index] = null;
        }

        // The bonus reads roundWon and roundEnded, so it has to run before they are cleared below.
        if (gameMode == 1) {
            this.addBonus();
        }

        if (roundWon) {
            roundWon = false;
        }

        if (roundEnded) {
            if (!this.nameEntry && gameMode != 1) {
                score = 0;
            }

            levelIndex = 0;
            baseLevel = 0;
            this.introSprite = null;
            this.bombSprite = null;
            this.endSprite = null;
            this.roleSprite = null;
            this.menuTopImage = null;
            this.menuBottomImage = null;
            this.menuRightImage = null;
            this.cellBackImage = null;
            GameConstants.BACKGROUND_IMAGE = null;
            this.introImage = null;
            this.roleImage = null;
            this.bombImage = null;
            GameConstants.STICK_IMAGE = null;
            GameConstants.SKILL_IMAGE = null;
            GameConstants.SLIDE_PANEL_IMAGE = null;
            GameConstants.TIMER_BAR_IMAGE = null;
            skillCharges = new int[]{100, 100, 100};
            this.roundPhase = 0;
            cellTypes = 4;
            roundEnded = false;
        }

        this.stageData = new int[][]{{0, 0, 15}, {20000}, {0, 10}, {0, 20}, {0, 10}};
    }

    /**
     * Drops the title, loading, stage, mode, tutorial and load-slot images before play starts, so
     * that memory can be reclaimed.
     */
    private void releaseImages() {
        GameConstants.TITLE_IMAGE = null;
        GameConstants.TITLE_FONT_IMAGE = null;
        GameConstants.LOAD_IMAGE = null;
        GameConstants.LOAD_FONT_IMAGE = null;
        this.stageSprite = null;
        this.modeSprite = null;
        this.teachSprite = null;
        GameConstants.CONTINUE_IMAGE = null;
        GameConstants.HAND_IMAGE = null;
    }

    /**
     * True when two rectangles overlap with positive area; edges that only touch do not count, so
     * (0, 0, 10, 10) and (10, 0, 5, 5) give false.
     */
    private boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 + w1 > x2 && x1 < x2 + w2 && y1 < y2 + h2 && y1 + h1 > y2;
    }

    /**
     * One-shot wait on the shared timer. The first call stamps the time, and a later call returns
     * true once more than duration ms have passed, clearing the stamp so the next call starts a
     * new wait.
     */
    public boolean timeElapsed(long duration) {
        if (!this.timeoutFlag) {
            this.timerStamp = System.currentTimeMillis();
            this.timeoutFlag = true;
        }

        if (System.currentTimeMillis() - this.timerStamp > duration) {
            this.timeoutFlag = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws a string using the 12-cell digit strip, one clipped cell per character. A
     * one-character String's hashCode() is its char code, so '7' gives 55 - 48 = 7, and '/' gives
     * -1, which is drawn as cell 11.
     */
    public void drawDigits(Graphics g, int x, int y, String text) {
        int digitWidth = GameConstants.DIGIT_FONT_IMAGE.getWidth() / 12;
        int digitHeight = GameConstants.DIGIT_FONT_IMAGE.getHeight();
        int length = text.length();

        for (int pos = 0; pos < length; ++pos) {
            int digit = text.substring(pos, pos + 1).hashCode() - 48;
            if (digit == -1) {
                digit = 11;
            }

            g.setClip(x + pos * digitWidth, y, digitWidth, digitHeight);
            // The strip is shifted left by digit * cellWidth, so the wanted cell lands in the
            // clip.
            g.drawImage(GameConstants.DIGIT_FONT_IMAGE, x + pos * digitWidth - digit * digitWidth, y, 16 | 4);
        }

        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
    }

    /**
     * Grows a rounded box about the centre of (x, y, width, height) by animStep per frame along
     * the longer side, and proportionally along the other; it returns true once the height is
     * full. For 130 x 110, the width grows 8 and the height 880 / 130 = 6 per frame, so the call
     * returns true on the 20th frame.
     */
    public boolean drawPopup(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.fillRoundRect(x + width / 2 + this.dialogX, y + height / 2 + this.dialogY, this.dialogW, this.dialogH, 10, 10);
        g.setColor(16777215);
        g.drawRoundRect(x + width / 2 + this.dialogX - 1, y + height / 2 + this.dialogY - 1, this.dialogW, this.dialogH, 10, 10);
        boolean wide = width > height;
        if (this.dialogW < width) {
            this.dialogW += wide ? this.animStep : this.animStep * width / height;
            this.dialogX -= wide ? this.animStep / 2 : this.animStep * width / height / 2;
        } else {
            this.dialogW = width;
            this.dialogX = -(width >> 1);
        }

        if (this.dialogH < height) {
            this.dialogH += wide ? this.animStep * height / width : this.animStep;
            this.dialogY -= wide ? this.animStep * height / width / 2 : this.animStep / 2;
            return false;
        } else {
            this.dialogH = height;
            this.dialogY = -(height >> 1);
            return true;
        }
    }

    /**
     * Resets the clip to the full screen before filling, so an earlier narrow clip does not limit
     * the fill.
     */
    void fillScreen(Graphics g, int color) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(color);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
    }

    /**
     * Only resets the clip and sets red (0xFF0000); drawing is left to the caller.
     */
    void setupRedStroke(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(16711680);
    }

    /**
     * Draws the text five times in the first colour, offset one pixel left, right and down, then
     * once in the second colour on top, which gives an outline.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * ARROW_IMAGE holds two arrows side by side. The left half is shown at x, moving outward with
     * arrowPhase; the right half is shown at x + gap, moving the other way. The phase steps from 0
     * to 5 and wraps each frame.
     */
    private void drawArrows(Graphics g, int x, int y, int gap) {
        int arrowWidth = GameConstants.ARROW_IMAGE.getWidth() / 2;
        int arrowHeight = GameConstants.ARROW_IMAGE.getHeight();
        g.setClip(x - this.arrowPhase, y, arrowWidth, arrowHeight);
        g.drawImage(GameConstants.ARROW_IMAGE, x - this.arrowPhase, y, 0);
        g.setClip(x + gap + this.arrowPhase, y, arrowWidth, arrowHeight);
        g.drawImage(GameConstants.ARROW_IMAGE, x + gap - arrowWidth + this.arrowPhase, y, 0);
        this.arrowPhase = this.arrowPhase + 1 > 5 ? 0 : this.arrowPhase + 1;
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
    }

    /**
     * Draws the left and right halves of the soft key image in the bottom corners, with anchors
     * BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private void drawFrame(Graphics g) {
        int halfWidth = GameConstants.SOFT_KEY_IMAGE.getWidth() / 2;
        int height = GameConstants.SOFT_KEY_IMAGE.getHeight();
        g.drawRegion(GameConstants.SOFT_KEY_IMAGE, 0, 0, halfWidth, height, 0, 3, 320, 36);
        g.drawRegion(GameConstants.SOFT_KEY_IMAGE, halfWidth, 0, halfWidth, height, 0, 237, 320, 40);
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
    }

    /**
     * Cycles forward over 0 to max inclusive: with max 2, 2 goes to 0.
     */
    private int nextIndex(int index, int max) {
        return index + 1 > max ? 0 : index + 1;
    }

    /**
     * Cycles backward over 0 to max inclusive: with max 2, 0 goes to 2.
     */
    private int prevIndex(int index, int max) {
        return index - 1 < 0 ? max : index - 1;
    }

    /**
     * Draws a titled text page. The text is wrapped only when it differs from currentText, and
     * each page holds ROW_COUNT lines, so 23 lines with ROW_COUNT 10 make 3 pages. The page number
     * and arrows appear only when there is more than one page.
     */
    private void drawHelpPage(Graphics g, String title, String text) {
        if (GameConstants.BACK_IMAGE == null) {
            try {
                GameConstants.BACK_IMAGE = Image.createImage("/back.png");
            } catch (Exception e) {
            }
        }

        g.drawImage(GameConstants.BACK_IMAGE, 0, 0, 0);
        this.drawOutlinedText(g, title, 120, 20, 16777215, 16716423, 17);
        if (!this.currentText.equals(text)) {
            this.currentText = text;
            // Help and about text uses width 210 and indents the first line by 30 px.
            this.textLines = this.wrapText(text, 210, 30, GameConstants.font);
            this.pageCount = this.textLines.length / GameConstants.ROW_COUNT;
            if (this.textLines.length % GameConstants.ROW_COUNT != 0) {
                ++this.pageCount;
            }
        }

        int line = this.pageIndex * GameConstants.ROW_COUNT;

        for (int row = 0; line < this.textLines.length && row < GameConstants.ROW_COUNT; ++line, ++row) {
            this.drawOutlinedText(g, this.textLines[line], 10, 55 + row * GameConstants.FONT_HEIGHT + 2, 16777215, 16716423, 20);
        }

        if (this.pageCount > 1) {
            this.drawOutlinedText(g, this.pageIndex + 1 + "/" + this.pageCount, 120, 302, 16777215, 0, 33);
            boolean hasNext = this.pageIndex != this.pageCount - 1;
            boolean hasPrevious = this.pageIndex != 0;
            if (hasPrevious) {
                this.drawOutlinedText(g, "<<", 90, 302, 16777215, 0, 33);
            }

            if (hasNext) {
                this.drawOutlinedText(g, ">>", 150, 302, 16777215, 0, 33);
            }
        }

        this.drawOutlinedText(g, "返回", 220, 302, 16777215, 0, 40);
    }

    /**
     * Help and about pages: left/right cycle over the pages (a single page stays at 0), and right
     * soft returns to the title and resets the page.
     */
    private void handlePageKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                this.changeState((byte) 2);
                this.pageIndex = 0;
                break;
            case GameConstants.KEY_RIGHT:
            case GameConstants.KEY_NUM6:
                this.pageIndex = this.nextIndex(this.pageIndex, this.pageCount - 1);
                break;
            case GameConstants.KEY_LEFT:
            case GameConstants.KEY_NUM4:
                this.pageIndex = this.prevIndex(this.pageIndex, this.pageCount - 1);
                break;
            default:
                break;
        }
    }

    /**
     * In-game help. Returning to the pause menu moves both timers forward by the time paused so
     * far, and the pause is counted again from there, so the menu does not count it twice.
     */
    private void handleScrollKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                this.changeState((byte) 12);
                this.pageIndex = 0;
                this.timerBase += System.currentTimeMillis() - this.pauseStart;
                this.pausedTotal += System.currentTimeMillis() - this.pauseStart;
                this.pauseStart = System.currentTimeMillis();
                break;
            case GameConstants.KEY_RIGHT:
            case GameConstants.KEY_NUM6:
                this.pageIndex = this.nextIndex(this.pageIndex, this.pageCount - 1);
                break;
            case GameConstants.KEY_LEFT:
            case GameConstants.KEY_NUM4:
                this.pageIndex = this.prevIndex(this.pageIndex, this.pageCount - 1);
                break;
            default:
                break;
        }

    }

    // 按宽度拆分文本，首行额外缩进
    private String[] wrapText(String text, int width, int indent, Font font) {
        // Breaks text into lines no wider than width (the first line is width - indent).
        // Characters are added until the line reaches the width, the text ends or a newline is
        // added; an overflowing last character is put back for the next line. Up to 128 lines are
        // collected and returned in an array of the exact size.
        String[] lines = new String[128];
        int count = 0;
        int pos = 0;

        while (pos < text.length()) {
            StringBuffer line = new StringBuffer();
            int lineWidth = width - (pos == 0 ? indent : 0);
            char ch;

            do {
                ch = text.charAt(pos);
                line.append(text.charAt(pos++));
            } while (font.stringWidth(line.toString()) < lineWidth && pos < text.length() && ch != '\n');

            // Example: with room for 10 characters, the 11th makes the line too wide, so it is
            // removed and pos steps back to read it again.
            if (font.stringWidth(line.toString()) > lineWidth) {
                line.deleteCharAt(line.length() - 1);
                --pos;
            }

            // A line holding only a newline is dropped, so a newline right after a full line adds
            // no blank line; other newlines become spaces.
            if (line.charAt(0) != '\n' || line.length() != 1) {
                String content = line.toString();
                lines[count++] = content.replace('\n', ' ');
            }
        }

        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /**
     * Logo sequence for screen 99. A 128 px wide screen shows three pictures for 20, 20 and 30
     * frames and then the title. Other sizes show the game logo for 20 frames, then the sound
     * question until keyPressed() gets an answer, then the frame table, and finally hold the last
     * frame for 20 frames, waiting for the opening song if one was started, before freeing the
     * images and opening the title.
     */
    public void drawIntroSequence(Graphics g) {
        if (this.smallScreen) {
            ++this.frameCounter;
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.frameCounter > 70) {
                this.gameLogo = null;
                this.logoImages[4] = null;
                this.logoImages[2] = null;
                screenState = 2;
                if (soundOn) {
                    this.musicOn = true;
                } else {
                    this.musicOn = false;
                }

                frameIndex = 0;
            } else if (this.frameCounter > 40) {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.logoImages[4], screenWidth / 2, screenHeight / 2 - 10, 3);
            } else if (this.frameCounter > 20) {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.logoImages[2], screenWidth / 2, screenHeight / 2 - 10, 3);
            } else if (this.frameCounter > 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.gameLogo, screenWidth / 2, screenHeight / 2 - 20, 3);
            }
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (this.splashPhase) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.gameLogo, screenWidth / 2, screenHeight / 2 - 20, 3);
                if (this.splashPhase) {
                    ++this.frameCounter;
                    if (this.frameCounter > 20) {
                        this.splashPhase = false;
                        this.frameCounter = 0;
                    }
                }
            } else if (this.titlePhase) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.gameLogo, screenWidth / 2, screenHeight / 2 - 20, 3);
                ++this.frameCounter;
                g.setColor(16711680);
                g.drawImage(this.soundAskImage, 0, screenHeight, 36);
            } else if (this.introPhase) {
                // The first five frames of the table phase only wait; after that, one table row is
                // shown per frame until the last row.
                if (this.animTick < 5) {
                    ++this.animTick;
                } else {
                    ++frameIndex;
                }

                // frameTable.length - 1 is the last row, which stays on screen during the hold.
                if (frameIndex >= this.frameTable.length - 1) {
                    this.introPhase = false;
                    this.frameCounter = 0;
                }

                this.drawLogo(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                this.drawLogo(g);
                ++this.frameCounter;
                if (this.frameCounter > 20) {
                    if (this.waitForSong) {
                        // 等开场音乐播放结束再进入标题画面
                        if (songPlayer.getState() == Player.PREFETCHED) {
                            screenState = 2;
                            if (soundOn) {
                                this.musicOn = true;
                            } else {
                                this.musicOn = false;
                            }

                            // All logo images are released on leaving for the title.
                            this.gameLogo = null;
                            this.soundAskImage = null;
                            this.backgroundImage = null;
                            this.logoImages = null;
                            this.soundIcon = null;
                            this.soundIconOff = null;
                            frameIndex = 0;
                        }
                    } else {
                        screenState = 2;
                        if (soundOn) {
                            this.musicOn = true;
                        } else {
                            this.musicOn = false;
                        }

                        this.gameLogo = null;
                        this.soundAskImage = null;
                        this.backgroundImage = null;
                        this.logoImages = null;
                        this.soundIcon = null;
                        this.soundIconOff = null;
                        frameIndex = 0;
                    }
                }
            }
        }

    }

    /**
     * Draws frameTable[frameIndex] over the logo background. For each lane, image code -1 draws
     * nothing, and codes 3 and 4 use lanes 0 and 2 instead of their own. Other codes draw
     * logoImages[code] centred on the lane, moved down by the row's y value.
     */
    public void drawLogo(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(this.backgroundImage, screenWidth / 2, screenHeight / 2, 3);

        for (int lane = 0; lane < 3; ++lane) {
            if (this.frameTable[frameIndex][lane * 2] != -1) {
                int x = this.laneX[lane];
                if (this.frameTable[frameIndex][lane * 2] == 3) {
                    x = this.laneX[0];
                } else if (this.frameTable[frameIndex][lane * 2] == 4) {
                    x = this.laneX[2];
                }

                // Code 5 chooses by its y value: offsetsC[0] draws the sound icon, offsetsC[1]
                // draws logoImages[5], offsetsC[2] draws the other icon, and offsetsC[3] draws
                // nothing.
                if (this.frameTable[frameIndex][lane * 2] == 5) {
                    int[] shifts = new int[]{0, -1, -1};
                    if (this.frameTable[frameIndex][lane * 2 + 1] == this.offsetsC[0]) {
                        g.drawImage(this.soundIcon, x + shifts[lane], this.baseY + 55, 17);
                    } else if (this.frameTable[frameIndex][lane * 2 + 1] == this.offsetsC[1]) {
                        g.drawImage(this.logoImages[this.frameTable[frameIndex][lane * 2]], x, this.baseY + 28 + 55, 3);
                    } else if (this.frameTable[frameIndex][lane * 2 + 1] == this.offsetsC[2]) {
                        g.drawImage(this.soundIconOff, x + shifts[lane], this.baseY + 55, 17);
                    }
                } else {
                    g.drawImage(this.logoImages[this.frameTable[frameIndex][lane * 2]], x, this.frameTable[frameIndex][lane * 2 + 1] + this.baseY + 28 + 55, 3);
                }
            }
        }

    }

    /**
     * Reads the canvas size and loads the logo images for it. At 128 wide, only three pictures are
     * loaded for the short sequence. Otherwise the background and sound question come in a
     * 240-wide version or another one, plus six lane images and two icons, and the lane positions
     * are worked out from the width.
     */
    public void loadLogos() {
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        if (screenWidth == 128) {
            this.smallScreen = true;

            try {
                this.logoImages = new Image[6];
                this.gameLogo = Image.createImage("/logo/gameLogo.png");
                this.logoImages[2] = Image.createImage("/logo/logo2.png");
                this.logoImages[4] = Image.createImage("/logo/logo4.png");
            } catch (Exception e) {
            }
        } else {
            try {
                this.gameLogo = Image.createImage("/logo/gameLogo.png");
                if (screenWidth == 240) {
                    this.backgroundImage = Image.createImage("/logo/d_bg.png");
                    this.soundAskImage = Image.createImage("/logo/d_soundAsk.png");
                } else {
                    this.backgroundImage = Image.createImage("/logo/z_bg.png");
                    this.soundAskImage = Image.createImage("/logo/z_soundAsk.png");
                }

                this.logoImages = new Image[6];

                for (int index = 0; index < 6; ++index) {
                    this.logoImages[index] = Image.createImage("/logo/logo" + index + ".png");
                }

                this.soundIcon = Image.createImage("/logo/logo51.png");
                this.soundIconOff = Image.createImage("/logo/logo52.png");
            } catch (Exception e) {
                System.out.println("there is a error when init");
            }

            // At width 240 the lanes are 48, 120 and 190; other widths use a spacing of 53, so 176
            // wide gives 33, 88 and 141.
            int spacing = screenWidth == 240 ? 70 : 53;
            this.laneX[0] = screenWidth / 2 - (spacing + 2);
            this.laneX[1] = screenWidth / 2;
            this.laneX[2] = screenWidth / 2 + spacing;
            this.baseY = screenHeight / 2 - 80;
        }

    }

    /**
     * Starts a named song by passing straight to startSong().
     */
    public void playSong(String name, boolean loop, int typeIndex) {
        this.startSong(name, loop, typeIndex);
    }

    /**
     * Creates and realizes a player for /name.mid with the content type mimeTypes[typeIndex],
     * looping without end when asked. If the resource is missing, songPlayer is left unchanged.
     */
    public void createPlayer(String name, boolean loop, int typeIndex) {
        try {
            InputStream input = this.getClass().getResourceAsStream("/" + name + ".mid");
            if (input != null) {
                songPlayer = Manager.createPlayer(input, mimeTypes[typeIndex]);
                songPlayer.realize();
                if (loop) {
                    songPlayer.setLoopCount(-1);
                }
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when asked for the song already started. Otherwise it closes the old player,
     * builds a new one and starts it, recording the name only after a successful start; a failure
     * sets midiError.
     */
    public void startSong(String name, boolean loop, int typeIndex) {
        if (currentSong.equals(name)) {
            return;
        }
        stopSong();
        this.createPlayer(name, loop, typeIndex);

        try {
            if (songPlayer != null) {
                songPlayer.realize();
                songPlayer.prefetch();
                songPlayer.start();
                currentSong = name;
            }
        } catch (Exception e) {
            midiError = true;
            e.printStackTrace();
        }
    }

    /**
     * True only when a song player exists and is in the STARTED state.
     */
    public static boolean isSongPlaying() {
        if (songPlayer != null && songPlayer.getState() == Player.STARTED) {
            return true;
        }

        return false;
    }

    /**
     * Stops, frees and closes the song player and clears currentSong, so the same song can be
     * started again. Errors are ignored.
     */
    public static void stopSong() {
        try {
            if (songPlayer != null) {
                songPlayer.stop();
                songPlayer.deallocate();
                songPlayer.close();
                songPlayer = null;
                currentSong = "";
                System.gc();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Question shown before leaving play for the title, with the yes and no labels over the soft
     * keys.
     */
    public void drawBackAsk(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(16777215);
        g.drawString("是否返回主菜单", 120, 160, 33);
        g.drawString("是", 5, 320, 36);
        g.drawString("否", 235, 320, 40);
    }

    /**
     * Exit question over the backdrop image. The frame that loads the image does not draw it; the
     * image appears from the next frame on. A load failure is rethrown as a NullPointerException
     * carrying the cause text.
     */
    public void drawExitAsk(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        if (this.lastImage == null) {
            try {
                this.lastImage = Image.createImage("/last.png");
            } catch (IOException e) {
                throw new NullPointerException("加载last.png图片空指针" + e);
            }
        } else {
            g.drawImage(this.lastImage, 120, 160, 3);
        }

        g.setColor(16777215);
        g.drawString("是否退出游戏", 120, 160, 33);
        g.drawString("是", 5, 320, 36);
        g.drawString("否", 235, 320, 40);
    }

    /**
     * Question shown before the platform request and exit, with the same backdrop handling as
     * drawExitAsk().
     */
    public void drawLinkAsk(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        if (this.lastImage == null) {
            try {
                this.lastImage = Image.createImage("/last.png");
            } catch (IOException e) {
                throw new NullPointerException("加载last.png图片空指针" + e);
            }
        } else {
            g.drawImage(this.lastImage, 120, 160, 3);
        }

        g.setColor(16777215);
        g.drawString("你确定要访问", 120, 120, 17);
        g.drawString("游戏频道并", 120, 150, 17);
        g.drawString("退出游戏吗？", 120, 180, 17);
        g.drawString("确定", 5, 320, 36);
        g.drawString("返回", 235, 320, 40);
    }

    /**
     * Last screen before quitting, with the same backdrop handling; the left label confirms and
     * the right one quits.
     */
    public void drawMoreGames(Graphics g) {
        g.setClip(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        if (this.lastImage == null) {
            try {
                this.lastImage = Image.createImage("/last.png");
            } catch (IOException e) {
                throw new NullPointerException("加载last.png图片空指针" + e);
            }
        } else {
            g.drawImage(this.lastImage, 120, 160, 3);
        }

        g.setColor(16777215);
        g.drawString("更多精彩游戏", 120, 120, 17);
        g.drawString("尽在游戏频道", 120, 150, 17);
        g.drawString("wap.example", 120, 180, 17);
        g.drawString("确定", 5, 320, 36);
        g.drawString("退出", 235, 320, 40);
    }

    static {
        // Starting values for the shared state. Screen 98 makes the first frame load the logos.
        // cells gets 43 slots, of which buildGrid() fills 30; maxCells is 7 and there are 4 food
        // kinds.
        debugEnabled = true;
        screenState = 98;
        gameMode = 0;
        stepCount = 0;
        unlockedStages = 0;
        levelIndex = 0;
        baseLevel = 0;
        score = 0;
        skillCharges = new int[]{100, 100, 100};
        animDone = false;
        bombActive = false;
        random = new Random();
        roundWon = false;
        roundEnded = false;
        fastDropPending = false;
        launchRequested = false;
        refillPending = false;
        needsChainCheck = false;
        needsRefresh = false;
        cells = new BlinkingButton[43];
        cursorX = 90;
        cursorY = 30;
        dropRows = 0;
        cellCount = 0;
        maxCells = 7;
        cellTypes = 4;
        removedCells = new Vector();
        messageActive = false;
        soundOn = false;
        cellSize = 40;
        frameIndex = 0;
        songPlayer = null;
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
        currentSong = "";
        midiError = false;
    }
}
