/*
 * Runs the whole game on one full-screen canvas. A thread in run repaints about every 60 ms, and
 * each paint call turns one queued key state into newly-pressed bits, then dispatches on screenId
 * to draw and advance the current screen: opening pages, menus, loading, play, pause, results,
 * shop, help, settings and quit. Loading screens 6 and 11 spread resource loading over frames,
 * doing one step each time sceneTimer hits a multiple of ten. Play keeps up to 200 actors in fixed
 * arrays linked into an active list and a free list; updateActors spawns and releases them against
 * records parsed from a stage blob, and drawScene sorts them by layer before drawing. Progress is
 * packed into a byte array that loadSave and saveGame move to and from a record store, with paint
 * polling a background PollThread.
 */
package game;

import Midlet.GameMidlet;

import app.util.ErrorLogger;
import app.util.GraphicsUtil;
import app.util.PollThread;
import app.util.SmsPurchase;

import common.GameListener;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import scene.Scene;

import loader.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Most fields are static, so every GameCanvas object shares one game state, and other classes in
 * the package read and write the non-private fields directly. The constructor loads what every
 * screen needs; everything else is loaded and dropped in steps by the two loading screens.
 */
public final class GameCanvas extends FullCanvas implements GameListener, Runnable {
    /**
     * User-interface strings set in the static block and looked up by fixed index, for example
     * labels[28] to labels[30] on the last logo page and labels[18] or labels[19] for the score
     * page name.
     */
    private static String[] labels;
    public static GameMidlet midlet;
    /**
     * Set by the quit page, the more-games page and the main-menu link entry; run checks it once
     * per frame and then destroys the MIDlet.
     */
    private static boolean quitRequested;
    /**
     * Start time in milliseconds of the frame being paced by run; the next frame starts no sooner
     * than 60 ms after it. totalTime adds up the time between frame starts.
     */
    private static long lastFrameTime;
    private static long totalTime;
    public static Player bgmPlayer;
    /**
     * Three players of the same sound used in turn by playSound(0), so that sound can start again
     * while an earlier copy is still playing.
     */
    private static Player[] wavPlayers;
    /**
     * One player per sound id for playSound with a nonzero id. Nine slots are made here, but
     * loading screen 6 replaces the array with seven players.
     */
    private static Player[] effectPlayers;
    /**
     * Which wavPlayers entry playSound(0) starts next; it cycles 0, 1, 2.
     */
    private static int wavIndex;
    /**
     * Both start false and are turned on by the left soft key on the opening screens, or toggled
     * in settings.
     */
    public static boolean soundOn;
    public static boolean musicOn;
    /**
     * General strings read once from /s.bin by loadStrings; screens address them by fixed index,
     * such as texts[43 + webStage] for the story pages.
     */
    private static String[] texts;
    /**
     * Dialog lines, reread on every loadStrings call. Each begins with two digits that drawHud
     * reads as speaker side and portrait; the rest is markup for drawWrappedText.
     */
    private static String[] stageTexts;
    /**
     * Score page 0 or 1, copied from selection on the plane-select and high-score screens. Scores
     * are indexed as scores[stage + selectedPage * 6], and the results screen gives 1000 extra
     * points when it is 1.
     */
    static int selectedPage;
    /**
     * Score across the stages of one run; loading screen 6 sets it to 0 and the results screen
     * adds its bonuses once.
     */
    static int totalScore;
    /**
     * Extra points of the current stage, zeroed when a stage loads and added into the stage total
     * on the results screen.
     */
    static int bonusScore;
    /**
     * totalScore as it stood when the results screen last ran on the clear path; a retry from the
     * path entered straight from play restores totalScore from it.
     */
    private static int finalScore;
    /**
     * Keeps the results screen from adding its bonuses to totalScore more than once; setScene
     * clears it on every screen change.
     */
    private static boolean bonusApplied;
    /**
     * Per-stage result values. stats[0] and stats[1] are not written in this class and are shown
     * divided by 100 and 50; the results screen computes stats[2] to stats[4].
     */
    static int[] stats;
    /**
     * Best stage totals: entries 0 to 5 for score page 0 and 6 to 11 for page 1. All twelve are
     * saved.
     */
    private static int[] scores;
    /**
     * Visible part of the world as left, top, right, bottom, rebuilt by updateActors from the
     * scroll position; stage records are spawned and released against it.
     */
    private static int[] viewRect;
    /**
     * Screen drawn by paint. It starts at loading screen 6, and since previousScreenId starts at 0
     * that first load ends in the title animation.
     */
    public static int screenId;
    /**
     * Progress of loading screens 6 and 11 in steps of 5, also used for the loading bar width;
     * setScene sets it to 0.
     */
    private static int sceneTimer;
    /**
     * Paint calls since it was last reset. Animations use it modulo small numbers, and the main
     * menu and title animation use it as an elapsed-frame clock.
     */
    private static int frameCounter;
    private static Image[] stageImages;
    static Image[] cloudImages;
    private static Image[] npcImages;
    private static Image[] beginImages;
    private static Image flowerImage;
    private static Image webImage;
    private static Image[] effectImages;
    private static Image glowImage;
    private static Image bgImage;
    private static Image emptyImage;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image playerOneImage;
    private static Image playerTwoImage;
    private static Image shadowImage;
    /**
     * Sheet in slot 6, drawn by most menu and HUD code; like the font in slot 3 it is never
     * unloaded by the loading screens.
     */
    public static SpriteSheet spriteSheet;
    private static SpriteSheet itemSheet;
    /**
     * Current stage, 0-based. It selects the c.bin segment, the sprite set and the music id 9 +
     * stageIndex used by screen 11.
     */
    private static int stageIndex;
    /**
     * Fixed pool of 200 actors created once by initActors and reused by spawnActor and
     * releaseActor.
     */
    static Actor[] actors;
    /**
     * Next and previous links for each slot. A slot is either in the active list that starts at
     * actorHead or in the free list that starts at freeHead, and -1 ends either list.
     */
    static short[] actorNext;
    private static short[] actorPrev;
    static int actorHead;
    private static int freeHead;
    /**
     * Per-frame draw order, rebuilt by drawScene as a linked list sorted by layer; sortCursor
     * walks it while drawing.
     */
    private static short[] sortNext;
    private static int sortCursor;
    /**
     * Key given as recordIndex to actors spawned without a stage record. Slot i starts at -i - 256
     * and each release lowers it by 256, so a reused slot gets a new key: slot 3 goes -259, -515,
     * -771.
     */
    private static int[] slotKeys;
    private static int actorCount;
    /**
     * Next active slot, read before each actor updates so the walk in updateActors still reaches
     * the rest of the active list if that update releases the current actor.
     */
    static int nextActor;
    /**
     * This stage's segment of c.bin; records start at the offsets kept in actorRecords.
     */
    static byte[] stageBytes;
    static int[] actorRecords;
    /**
     * cameraX as set by Scene.load; drawScene stores cameraBase - cameraX in cameraShift, which is
     * the offset left by screen shake.
     */
    private static int cameraBase;
    public static int cameraX;
    public static int cameraShift;
    private ImageLoader imageLoader = new ImageLoader();
    public static Graphics screenGraphics;
    /**
     * Open only while loadSprite reads a sheet description.
     */
    private static DataInputStream dataStream;
    /**
     * Image arrays by sprite id, kept next to sprites[id].images so the loading screens can drop
     * both together.
     */
    private static Image[][] spriteImages;
    /**
     * Sheets by id, filled by loadSprite. Ids 3 (font) and 6 (UI) stay loaded across both loading
     * screens; all others are loaded and dropped per stage.
     */
    public static SpriteSheet[] sprites;
    /**
     * Second plane may be picked; set when the final story page is reached and saved with the
     * progress.
     */
    private static boolean unlocked;
    /**
     * Sub-phases of screen 0, checked in the order logo, intro, title.
     */
    private static boolean titlePhase;
    private static boolean logoPhase;
    private static boolean introPhase;
    private static Image endingImage;
    private Image bufferImage = null;
    private Image overlayImage = null;
    private Image frameImage = null;
    /**
     * Last music id passed to playMusic, kept even while music is off, so resuming the game or
     * turning music on replays it.
     */
    private static int currentMusic;
    /**
     * For each stage record, the pool slot of its live actor, or -1.
     */
    private static short[] actorSlots;
    /**
     * Number of records in the current stage data, read by parseStageData.
     */
    private static int entityCount;
    /**
     * Number of 4-byte entries in the c.bin index.
     */
    private static int dataCount;
    /**
     * c.bin index: each 4-byte big-endian value is the end offset of one stage's data, counted
     * from just after the index.
     */
    private static byte[] indexBytes;
    /**
     * Four shorts per stage record, copied by getHitBox as left, top, right, bottom for
     * rectsOverlap.
     */
    private static short[] hitBoxes;
    /**
     * Per-record flags from the stage data. updateActors spawns on 0x10 regardless of view, keeps
     * an actor alive off view on 0x20, and sets 0x800 once a record has spawned.
     */
    static int[] actorFlags;
    /**
     * Rectangle that updateActors tests against the player, shot and wing rectangles; this class
     * only allocates it.
     */
    public static int[] inputRect;
    /**
     * Counts qualifying overlap hits in updateActors; when it passes maxSpawns it returns to 0
     * without an explosion. The HUD draws one charge icon per maxSpawns.
     */
    public static int spawnCount;
    public static int maxSpawns;
    /**
     * Overlap checks in updateActors run only on frames where frameCounter is a multiple of this.
     */
    private static int hitInterval;
    /**
     * Frames of the current shake so far; a strong shake lasts 8, a weak one 4.
     */
    private static int shakeCount;
    public static int previousScreenId;
    /**
     * Title-screen sparkles, each row holding x, y, frames left before it appears, and fall speed
     * in pixels per frame at indices 0 to 3.
     */
    private static short[][] sparkles;
    private static short sparkleLeft;
    private static short sparkleTop;
    private static short sparkleWidth;
    /**
     * Positions of the two planes in the title animation, set by a per-frame script in paint and
     * then moved by popupDX and popupDY.
     */
    private static int popupX;
    private static int popupY;
    /**
     * Vertical positions of the two scrolling images in the title animation; each wraps to 0 after
     * moving off the bottom.
     */
    private static int flowerY;
    private static int webY;
    private static int popupDX;
    private static int popupDY;
    private static int flowerCount;
    /**
     * Story page state: webX is the x of the picture, webTarget the y of the text top, webStage
     * picks texts[43 + webStage], and webMoving is true while the text scrolls.
     */
    private static int webX;
    private static int webTarget;
    private static int webStage;
    private static boolean webMoving;
    /**
     * Step of drawFade; expanding counts 0 to 10, shrinking 10 to 20.
     */
    private static int curtainStep;
    private static int idleCounter;
    /**
     * Title-menu columns and rows used when paint draws from stageScripts row 0.
     */
    private int[] menuXs = {67, 120, 172};
    private int[] menuYs = {129, 156, 128, 156};
    private int[] offsets = {16, 14, 5, 1, -3, -2, 2};
    private int[] dirs;
    /**
     * Rows of three kind and value pairs plus a delay, some with one more entry; paint's title
     * phase reads row 0 only.
     */
    private int[][] stageScripts;
    /**
     * Top y of the about text; rises 6 px a frame from 255 and restarts after passing -145.
     */
    private static int aboutScroll;
    public static String[] statusTexts;
    /**
     * Help page 0 to 5, reset to 0 by setScene.
     */
    private static int helpPage;
    private static Image[] helpImages;
    /**
     * Pool actor shown on help pages 2 to 5; created on entering page 2 and released when going
     * back to page 1 or leaving help.
     */
    private static Actor helpSprite;
    /**
     * Shown on plane select after trying to pick the locked plane; any left or right move or
     * backing out clears it.
     */
    private static boolean lockedHint;
    /**
     * x of the glow on stage select.
     */
    private static int fadeOffset;
    /**
     * How many result lines are revealed, 0 to 7; the results screen advances it every 8 frames
     * and on each confirm.
     */
    private static int stepCount;
    /**
     * Row and column cursors of the current menu; setScene puts both at 0.
     */
    private static int selection;
    private static int subSelection;
    /**
     * texts index of the caption for each main-menu entry; -1 marks the entry that has no caption
     * and shows a red hint line instead.
     */
    private static int[] menuItems;
    private static String promoText;
    /**
     * x of the boss icon while it slides in from 245 toward 220.
     */
    private static int priceX;
    /**
     * Fill percent of the boss bar during its opening animation.
     */
    private static int bossBarFill;
    /**
     * While true, the boss bar plays its fill animation instead of showing boss health.
     */
    static boolean bonusActive;
    /**
     * Up to ten floating score labels: bonusValues holds the value (0 = slot free), bonusOffsets
     * the rise so far, and popupPos x, y pairs.
     */
    public static int[] bonusValues;
    private static int[] bonusOffsets;
    public static int[] popupPos;
    /**
     * While true, actor updates stop, soft keys are hidden and drawHud draws the dialog box.
     */
    public static boolean dialogOpen;
    /**
     * Dialog box step: 0 to 3 open the box, and from 4 on the text is drawn.
     */
    public static int dialogStep;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int boxSlide;
    /**
     * Columns of the two start banners revealed so far, and the wait counted after both are
     * complete.
     */
    private static int stepX;
    private static int stepY;
    private static int stepTimer;
    private static boolean introDone;
    /**
     * Flash at flashX, flashY drawn over four frames by drawHud after an overlap explosion.
     */
    private static boolean hitFlash;
    private static int flashStep;
    private static int flashX;
    private static int flashY;
    /**
     * Stage result values copied from stats after clamping, summed for the stage total.
     */
    private static int[] statValues;
    /**
     * Which plane picture is drawn in front on plane select (false = the first); flipDir picks
     * which way the two pictures move.
     */
    private static boolean flip;
    private static boolean flipDir;
    private static int p1X;
    private static int p1Y;
    private static int p2X;
    private static int p2Y;
    /**
     * Stat bars on plane select, growing 10 a frame up to caps that depend on which plane is in
     * front.
     */
    private static int gaugeA;
    private static int gaugeB;
    private static int gaugeC;
    /**
     * Vertical offsets of the drifting frames drawn on several menu backgrounds.
     */
    private static int sweepA;
    private static int sweepB;
    /**
     * Stages that can be chosen, 1 to 6; raised on clearing a stage and saved.
     */
    private static int unlockedCount;
    /**
     * Edges of the panel opened by drawCurtain.
     */
    private static int curtainTop;
    private static int curtainBottom;
    /**
     * Tells drawCurtain to start a new panel from its middle; set by every setScene.
     */
    private static boolean firstFrame;
    /**
     * Picks the loading tip texts[39 + randomIndex]; drawn again by setScene on each screen
     * change.
     */
    private static int randomIndex;
    /**
     * Range of stageTexts lines in the current dialog: selectedItem is the line shown, -1 means
     * none, and the dialog ends once it passes lastItem.
     */
    static int selectedItem;
    static int lastItem;
    /**
     * drawWrappedText's result kept between frames: [page start, last character shown].
     */
    public static int[] textCursor;
    /**
     * While true, drawHud draws no dialog even if dialogOpen is set.
     */
    public static boolean skipText;
    private static boolean digitFlag;
    public static int textLength;
    private static int textColumn;
    private static int textRow;
    private static int textPage;
    /**
     * Set by the '{' markup in drawWrappedText: 1 after '{+', 2 after '{-', 3 otherwise, back to 0
     * once the value is drawn.
     */
    private static int textMode;
    private static SpriteSheet fontSheet;
    public static final Font smallFont;
    private static Font currentFont;
    /**
     * 0 until the save has been read, then 1, which makes the loading screens and quit pages save;
     * -1 after a quit page has saved.
     */
    private static int loadState;
    private static RecordStore recordStore;
    /**
     * Serialized progress shared with loadSave and saveGame: one byte unlockedCount, one boolean
     * unlocked, then twelve int scores.
     */
    private static byte[] saveData;
    /**
     * Background read or write job polled by paint; null when none is running.
     */
    private static PollThread loadingThread;
    /**
     * Keys down in the state consumed this frame; keysNewlyPressed holds the ones that were up the
     * frame before.
     */
    private static int keysPressed;
    private static int keysNewlyPressed;
    /**
     * Set for one frame when the same newly pressed key comes again within four frames of the
     * last.
     */
    private static int keysRepeated;
    private static int debounceKey;
    private static int debounceTimer;
    /**
     * Live key bits kept by the key and pointer callbacks; each change is queued for paint.
     */
    private static int keysHeld;
    /**
     * Ring buffer of key states; paint takes one per frame, so a quick press and release still
     * gives one frame with the key down.
     */
    private static int[] keyQueue;
    private static int queueTail;
    private static int queueHead;
    /**
     * Delay entry used by most stageScripts rows.
     */
    private static int defaultDelay;
    /**
     * Names of purchasable items; the shop cursor covers the first four.
     */
    public static String[] purchaseItems;
    public static int gameState;

    static {
        String[] menuNames = {"\u5f00\u59cb\u6e38\u620f", "", "\u6e38\u620f\u5e2e\u52a9", "\u6700\u9ad8\u5f97\u5206",
                "\u5173\u4e8e\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f"};
        labels = new String[]{"\u786e\u5b9a", "\u8fd4\u56de", "\u6682\u505c", "\u9000\u51fa", "\u91cd\u65b0\u5f00\u59cb",
                "\u6b66\u5668\u5e93", "\u65b9\u5411\u952e\u4e0b\u67e5\u770b", "\u4e0a\u4f20\u79ef\u5206",
                "QQ\u793e\u533a", "\u8df3\u8fc7", "\u56f0\u96be", "\u6b63\u5e38",
                "\u70b9\u51fb\u91ca\u653e\u4fdd\u9669", "\u58f0\u97f3", "\u52a0\u8f7d\u4e2d...", "\u5c0f\u63d0\u793a",
                "\u8bfb\u53d6\u4e2d", "\u8bc4\u4ef7", "\u7b80\u5355\u96be\u5ea6", "\u56f0\u96be\u96be\u5ea6",
                "\u4fdd\u9669", "\u751f\u547d", "\u96be\u5ea6", "\u672c\u5173\u5f97\u5206", "\u6e38\u620f\u603b\u5206",
                "\u901a\u8fc7\u5173\u5361", "\u6e38\u620f\u7ed3\u675f", "\u63090\u952e", "\u662f\u5426\u9000\u51fa",
                "\u662f", "\u5426", "\u9000\u51fa\u6e38\u620f\uff1f", "\u66f4\u591a\u6e38\u620f",
                "\u6309\u65b9\u5411\u952e\u5de6\u53f3\u9009\u62e9\u98de\u673a,\u6309\u65b9\u5411\u952e\u4e0a\u4e0b\u9009\u62e9\u96be\u5ea6\u3002",
                "\u901a\u5173\u540e\u65b9\u53ef\u4f7f\u7528\u65b0\u578b\u673a\u4f53\uff01"};
        purchaseItems = new String[]{"\u6b63\u7248\u6fc0\u6d3b", "\u65e0\u9650\u706b\u529b", "\u7ec8\u6781\u50da\u673a",
                "\u72c2\u8f70\u6ee5\u70b8", "\u539f\u5730\u590d\u6d3b"};
        String[] purchaseStates = {"\u672a\u8d2d\u4e70", "\u5df2\u8d2d\u4e70"};
        quitRequested = false;
        lastFrameTime = 0L;
        totalTime = 0L;
        wavPlayers = new Player[3];
        effectPlayers = new Player[9];
        wavIndex = 0;
        stats = new int[12];
        scores = new int[12];
        viewRect = new int[4];
        // The game opens on the main loading screen.
        screenId = 6;
        stageImages = new Image[3];
        cloudImages = new Image[3];
        npcImages = new Image[8];
        beginImages = new Image[3];
        effectImages = new Image[6];
        screenGraphics = null;
        spriteImages = new Image[50][];
        titlePhase = true;
        logoPhase = true;
        introPhase = true;
        inputRect = new int[4];
        spawnCount = 0;
        // Overlap explosions are checked one frame in four.
        hitInterval = 4;
        popupDX = 3;
        popupDY = 2;
        idleCounter = 0;
        statusTexts = new String[]{"", ""};
        helpImages = new Image[4];
        String[] difficultyNames = {labels[18], labels[19]};
        // Seven main-menu entries; the -1 entry has no caption.
        menuItems = new int[]{4, -1, 5, 6, 7, 8, 9};
        promoText = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u5c3d\u5728\u6e38\u620f\u9891\u9053 ";
        priceX = 245;
        bossBarFill = 0;
        bonusValues = new int[10];
        bonusOffsets = new int[10];
        popupPos = new int[20];
        dialogStep = 0;
        boxX = 0;
        boxY = 0;
        boxW = 0;
        boxH = 0;
        flashStep = 0;
        flashX = 0;
        flashY = 0;
        statValues = new int[5];
        sweepA = 100;
        sweepB = 100;
        unlockedCount = 1;
        firstFrame = true;
        selectedItem = -1;
        lastItem = -1;
        textCursor = new int[2];
        skipText = true;
        digitFlag = false;
        textColumn = 0;
        textRow = 0;
        textPage = 0;
        textMode = 0;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        currentFont = smallFont;
        saveData = new byte[0];
        keyQueue = new int[6];
        defaultDelay = 40;
    }

    /**
     * Loads what every screen needs, in order: actor pool, stage manager, two backgrounds, the
     * font sheet (3), the UI sheet (6), strings and scenes. A failure is logged and the remaining
     * steps are skipped.
     */
    public GameCanvas() {
        int[] extraOffsets = {16, 12, 2, -8, -12};
        dirs = new int[]{18, 15, -2, 0};
        // Rows refer to offsets and dirs, so both arrays must be filled before this table is
        // built.
        stageScripts = new int[][]{{2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
                {2, offsets[2], 0, offsets[2], 1, offsets[2], defaultDelay},
                {2, offsets[1], 0, offsets[1], 1, offsets[1], defaultDelay},
                {2, offsets[0], 0, offsets[0], 1, offsets[0], defaultDelay, 2},
                {-1, dirs[0], -1, dirs[0], -1, dirs[0], defaultDelay},
                {-1, dirs[0], 5, dirs[0], -1, dirs[0], defaultDelay},
                {-1, dirs[0], 5, dirs[1], -1, dirs[0], defaultDelay},
                {-1, dirs[0], 5, dirs[2], -1, dirs[0], defaultDelay},
                {-1, dirs[0], 5, dirs[3], -1, dirs[0], defaultDelay},
                {-1, dirs[0], 5, dirs[0], -1, dirs[0], defaultDelay},
                {-1, dirs[0], 5, dirs[1], 5, dirs[0], defaultDelay, 1},
                {-1, dirs[0], 5, dirs[2], 5, dirs[1], defaultDelay},
                {5, dirs[0], 5, dirs[3], 5, dirs[2], defaultDelay},
                {5, dirs[1], 5, dirs[0], 5, dirs[3], defaultDelay},
                {5, dirs[2], 5, dirs[1], 5, dirs[0], defaultDelay},
                {5, dirs[3], 5, dirs[2], 5, dirs[1], defaultDelay},
                {5, dirs[0], 5, dirs[3], 5, dirs[2], defaultDelay},
                {5, dirs[1], 5, dirs[0], 5, dirs[3], defaultDelay},
                {5, dirs[2], 2, offsets[0], 5, dirs[0], defaultDelay},
                {5, dirs[3], 2, offsets[1], 5, dirs[1], defaultDelay},
                {5, dirs[0], 2, offsets[2], 5, dirs[2], defaultDelay},
                {5, dirs[1], 2, offsets[3], 5, dirs[3], defaultDelay},
                {5, dirs[2], 2, offsets[4], 5, dirs[0], defaultDelay},
                {5, dirs[3], 2, offsets[5], 5, dirs[1], defaultDelay},
                {3, offsets[0], 2, offsets[6], 5, dirs[2], defaultDelay},
                {3, offsets[1], 2, offsets[6], 5, dirs[3], defaultDelay},
                {3, offsets[2], 2, offsets[6], 5, dirs[0], defaultDelay},
                {3, offsets[3], 2, offsets[6], 5, dirs[1], defaultDelay},
                {3, offsets[4], 2, offsets[6], 5, dirs[2], defaultDelay},
                {3, offsets[5], 2, offsets[6], 5, dirs[3], defaultDelay},
                {4, offsets[0], 2, offsets[6], 3, offsets[6], defaultDelay},
                {4, offsets[1], 2, offsets[6], 3, offsets[6], defaultDelay},
                {4, offsets[2], 2, offsets[6], 3, offsets[6], defaultDelay},
                {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}};
        sprites = new SpriteSheet[50];
        loadState = 0;
        try {
            // Must come before anything spawns; resetActors on the loading screens then links the
            // pool.
            initActors();
            StageManager.init();
            backgroundImage = Image.createImage("/background_two.png");
            logoImage = Image.createImage("/splashlogo.png");
            // Slots 3 and 6 are the two sheets the loading screens never unload.
            this.loadSprite("font", 3, false, 0, 0);
            fontSheet = sprites[3];
            this.loadSprite("face", 6, false, 0, 0);
            spriteSheet = sprites[6];
            maxSpawns = 2;
            Actor.lives = 3;
            loadStrings();
            Scene.init();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Reads /s.bin: a short count and an int byte size, then that many UTF strings for texts,
     * followed by a second short count, an int and the dialog strings.
     */
    private static void loadStrings() {
        try {
            DataInputStream dis = new DataInputStream(GameCanvas.class.getResourceAsStream("/s.bin"));
            short stringCount = dis.readShort();
            int blockSize = dis.readInt();
            // texts is filled on the first call only; later calls skip its block by the stored
            // byte size and reread only stageTexts.
            if (texts == null) {
                texts = new String[stringCount];
                for (int i = 0; i < stringCount; i++) {
                    texts[i] = dis.readUTF();
                }
            } else {
                dis.skip(blockSize);
            }
            short dialogCount = dis.readShort();
            dis.readInt();
            stageTexts = new String[dialogCount];
            for (int i = 0; i < dialogCount; i++) {
                stageTexts[i] = dis.readUTF();
            }
            dis.close();
        } catch (IOException e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Id 0 uses the three-copy rotation; any other id starts its own player unless that player is
     * already playing. Nothing plays while soundOn is false, and errors are logged.
     */
    public static void playSound(int sndResId) {
        if (!soundOn) {
            return;
        }
        try {
            if (sndResId != 0) {
                if (effectPlayers[sndResId].getState() != Player.STARTED) {
                    effectPlayers[sndResId].start();
                }
                return;
            }
            // If the next copy is still playing, the sound is dropped and wavIndex stays where it
            // is.
            if (wavPlayers[wavIndex].getState() == Player.STARTED) {
                return;
            }
            wavPlayers[wavIndex].start();
            // Example: with wavIndex at 2, the start makes it 3 and it wraps to 0.
            if (++wavIndex < 3) {
                return;
            }
            wavIndex = 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Ids 8 to 15 replace the background player. Ids 12 to 14 reuse the three stage tunes, so
     * stages 0 to 5 map to ids 9 to 14. Other ids leave the current player alone.
     */
    public static void playMusic(int music) {
        // Stored before the musicOn check so a later resume or music toggle can replay it.
        currentMusic = music;
        if (!musicOn) {
            return;
        }
        switch (music) {
            case 8:
                GraphicsUtil.stopPlayer(bgmPlayer);
                GraphicsUtil.startPlayer(bgmPlayer = GraphicsUtil.createPlayer("title.mid"));
                return;
            case 9:
                GraphicsUtil.stopPlayer(bgmPlayer);
                GraphicsUtil.startPlayer(bgmPlayer = GraphicsUtil.createPlayer("stage_1.mid"));
                return;
            case 10:
                GraphicsUtil.stopPlayer(bgmPlayer);
                GraphicsUtil.startPlayer(bgmPlayer = GraphicsUtil.createPlayer("stage_2.mid"));
                return;
            case 11:
                GraphicsUtil.stopPlayer(bgmPlayer);
                GraphicsUtil.startPlayer(bgmPlayer = GraphicsUtil.createPlayer("stage_3.mid"));
                return;
            case 12:
                GraphicsUtil.stopPlayer(bgmPlayer);
                GraphicsUtil.startPlayer(bgmPlayer = GraphicsUtil.createPlayer("stage_1.mid"));
                return;
            case 13:
                GraphicsUtil.stopPlayer(bgmPlayer);
                GraphicsUtil.startPlayer(bgmPlayer = GraphicsUtil.createPlayer("stage_2.mid"));
                return;
            case 14:
                GraphicsUtil.stopPlayer(bgmPlayer);
                GraphicsUtil.startPlayer(bgmPlayer = GraphicsUtil.createPlayer("stage_3.mid"));
                return;
            case 15:
                // The boss tune gets a loop count of 1 before it starts; the other tunes start as
                // createPlayer left them.
                GraphicsUtil.stopPlayer(bgmPlayer);
                (bgmPlayer = GraphicsUtil.createPlayer("boss_fight.mid")).setLoopCount(1);
                GraphicsUtil.startPlayer(bgmPlayer);
                break;
            default:
                break;
        }
    }

    /**
     * Allocates the 200 actors and their link arrays once; resetActors must run before the pool is
     * used.
     */
    private static void initActors() {
        actors = new Actor[200];
        actorNext = new short[200];
        actorPrev = new short[200];
        sortNext = new short[200];
        slotKeys = new int[200];
        for (int i = 0; i < 200; i++) {
            actors[i] = new Actor();
        }
    }

    // Links all 200 actor slots into the free list.
    private static void resetActors() {
        // Afterwards freeHead is 0, the free list runs 0, 1, …, 199, and the active list is empty
        // with actorHead -1.
        actorCount = 0;
        for (int i = 0; i < 200; i++) {
            actorNext[i] = (short) (i + 1);
            actorPrev[i] = (short) (i - 1);
            actors[i].slot = -1;
            actors[i].reset();
            // Starting keys for record-less actors; see slotKeys.
            slotKeys[i] = -i - 256;
            actors[i].attached = null;
        }
        actorPrev[0] = -1;
        actorNext[199] = -1;
        actorHead = -1;
        freeHead = 0;
    }

    /**
     * Sized from entityCount, so it must run after parseStageData; the new array drops every
     * record-to-slot link of the previous stage.
     */
    private static void clearActorSlots() {
        actorSlots = null;
        actorSlots = new short[entityCount];
        for (int i = 0; i < entityCount; i++) {
            actorSlots[i] = -1;
        }
        frameCounter = 0;
    }

    // Takes a slot from the free list and moves it to the head of the active list.
    static Actor spawnActor(int recordIndex, boolean ignoreExisting) {
        short slot;
        // Returns null when the free list is empty.
        if ((slot = (short) freeHead) < 0) {
            return null;
        }
        // A record that already has a live actor is refused unless ignoreExisting is set; a
        // negative recordIndex means no stage record.
        boolean available = !(recordIndex >= 0 && !ignoreExisting && actorSlots[recordIndex] >= 0);
        // activate may also refuse, and then the slot stays on the free list.
        if (available && actors[slot].activate(slot, recordIndex)) {
            if (recordIndex >= 0) {
                actorSlots[recordIndex] = slot;
            } else {
                // A record-less actor takes its slot's current key, so its recordIndex is
                // negative.
                recordIndex = actors[slot].recordIndex = slotKeys[slot];
            }
            // Pops the slot from the free list and pushes it on the front of the active list, so
            // the newest actor is visited first.
            if ((freeHead = actorNext[slot]) >= 0) {
                actorPrev[freeHead] = -1;
            }
            actorNext[slot] = (short) actorHead;
            if (actorHead >= 0) {
                actorPrev[actorHead] = slot;
            }
            actorHead = slot;
            actorCount++;
            System.out.println(new StringBuffer().append("++Actor==").append(actorCount).toString());
            // Only actors spawned for a stage record get onSpawn.
            if (recordIndex >= 0) {
                actors[slot].onSpawn();
            }
            return actors[slot];
        }
        return null;
    }

    // Unlinks an active slot and returns it to the free list.
    static Actor releaseActor(int slot) {
        // canRelease may refuse; then null is returned and nothing changes.
        if (actors[slot].canRelease()) {
            int recordIndex;
            if ((recordIndex = actors[slot].recordIndex) >= 0) {
                actorSlots[recordIndex] = -1;
            } else {
                // Changes the key the next record-less actor in this slot gets.
                slotKeys[slot] -= 256;
            }
            // Unlinks from the active list, moving actorHead on if the slot was first.
            if (actorPrev[slot] >= 0) {
                actorNext[actorPrev[slot]] = actorNext[slot];
            } else {
                actorHead = actorNext[slot];
            }
            if (actorNext[slot] >= 0) {
                actorPrev[actorNext[slot]] = actorPrev[slot];
            }
            actorPrev[slot] = -1;
            // Pushes the slot on the front of the free list.
            actorNext[slot] = (short) freeHead;
            if (freeHead >= 0) {
                actorPrev[freeHead] = (short) slot;
            }
            freeHead = slot;
            actorCount--;
            System.out.println(new StringBuffer().append("--Actor==").append(actorCount).toString());
            return actors[slot];
        }
        return null;
    }

    /**
     * Stage data is a 2-byte big-endian record count followed by records that each start with a
     * 2-byte length L; the next record begins 6 + L bytes later. Flags come from bytes 4 to 7 of a
     * record and the hit box from four 2-byte values at bytes 14, 16, 18 and 20. Example: a first
     * record at offset 2 with L = 30 puts the second at 38.
     */
    private static void parseStageData() {
        actorRecords = new int[entityCount = readBigEndian(stageBytes, 0, 2)];
        int pos = 2;
        hitBoxes = new short[entityCount << 2];
        actorFlags = new int[entityCount];
        for (int i = 0; i < entityCount; i++) {
            actorRecords[i] = pos;
            // Only the low 16 bits of the 4-byte flag value are kept, sign-extended, so a set bit
            // 15 makes the stored int negative.
            actorFlags[i] = (short) readBigEndian(stageBytes, pos + 4, 4);
            hitBoxes[i << 2] = (short) readBigEndian(stageBytes, pos + 10 + 3 + 1, 2);
            hitBoxes[(i << 2) + 1] = (short) readBigEndian(stageBytes, pos + 12 + 3 + 1, 2);
            hitBoxes[(i << 2) + 2] = (short) readBigEndian(stageBytes, pos + 14 + 3 + 1, 2);
            hitBoxes[(i << 2) + 3] = (short) readBigEndian(stageBytes, pos + 16 + 3 + 1, 2);
            pos += 6 + readBigEndian(stageBytes, pos, 2);
        }
    }

    /**
     * Reads len bytes as an unsigned big-endian number: 0x01 0x2C gives 300. With len 4 and a
     * first byte of 0x80 or more the int comes out negative.
     */
    static int readBigEndian(byte[] array, int offset, int len) {
        int result = 0;
        for (int i = 0; i < len; i++) {
            result = result << 8 | array[offset + i] & 0xff;
        }
        return result;
    }

    /**
     * Rectangles are [left, top, right, bottom]. A zero-width rectangle never overlaps, and edges
     * that only touch do not count: [0,0,10,10] against [10,0,20,10] gives false.
     */
    private static boolean rectsOverlap(int[] a, int[] b) {
        if (a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]) {
            return true;
        }
        return false;
    }

    /**
     * Fills out with the record's box and returns it, overwriting whatever out held.
     */
    private static int[] getHitBox(int index, int[] out) {
        out[0] = hitBoxes[index << 2];
        out[1] = hitBoxes[(index << 2) + 1];
        out[2] = hitBoxes[(index << 2) + 2];
        out[3] = hitBoxes[(index << 2) + 3];
        return out;
    }

    /**
     * Reads /<resName>.data into a new SpriteSheet, then loads its images from /<resName> with the
     * given loader mode, and stores both under spriteId.
     */
    private void loadSprite(String resName, int spriteId, boolean mirrored, int loaderMode, int flags) throws IOException {
        dataStream = new DataInputStream(GameCanvas.class.getResourceAsStream("/" + resName + ".data"));
        SpriteSheet sheet;
        (sheet = new SpriteSheet()).load(dataStream);
        sprites[spriteId] = sheet;
        dataStream.close();
        dataStream = null;
        sheet.images = imageLoader.loadImages("/" + resName, loaderMode, false, 0);
        spriteImages[spriteId] = sheet.images;
    }

    /**
     * Runs one frame: input first, then the current screen. Everything sits in one try, so an
     * exception is logged and the rest of that frame, including the frameCounter increment, is
     * skipped.
     */
    protected final void paint(Graphics g) {
        try {
            // The static draw helpers all draw through screenGraphics, so it must be set before
            // any of them run.
            screenGraphics = g;
            DirectUtils.getDirectGraphics(g);
            screenGraphics.fillRect(0, 0, 240, 320);
            int keys;
            // One queued key state is used per frame; with the queue empty the live keysHeld is
            // used.
            if (queueTail == queueHead) {
                keys = keysHeld;
            } else {
                int queued = keyQueue[queueHead];
                queueHead = (queueHead + 1) % 6;
                keys = queued;
            }
            // Bits down now but not last frame: with keysPressed 0b0101 and keys 0b0111,
            // keysNewlyPressed is 0b0010.
            keysNewlyPressed = ~keysPressed & keys;
            keysPressed = keys;
            debounceTimer++;
            // A new key equal to the previous new key within four frames sets keysRepeated and
            // clears debounceKey, so a third press starts counting afresh.
            if (keysNewlyPressed != 0) {
                if (debounceKey != 0 && debounceTimer < 4 && debounceKey == keysNewlyPressed) {
                    keysRepeated = keysNewlyPressed;
                    debounceKey = 0;
                } else {
                    debounceTimer = 0;
                    keysRepeated = 0;
                    debounceKey = keysNewlyPressed;
                }
            } else if (keysRepeated != 0) {
                keysRepeated = 0;
            }
            // Each case draws its screen and reads keys through isHeld; a return inside a case
            // also skips frameCounter++ for that frame.
            switch (screenId) {
                case 0:
                    g.setClip(0, 0, 240, 320);
                    // Screen 0 shows the logo, then the intro, then the title, each phase ending
                    // the frame with a return.
                    if (logoPhase) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(null, 120, 160, 3);
                        return;
                    }
                    if (introPhase) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(null, 120, 160, 3);
                        g.drawImage(null, 120, 320, 33);
                        // The left soft key turns sound and music on; the right soft key moves on
                        // leaving them as they are.
                        if (isHeld(65536)) {
                            titlePhase = true;
                            introPhase = false;
                            soundOn = true;
                            musicOn = true;
                            return;
                        }
                        if (isHeld(131072)) {
                            titlePhase = true;
                            introPhase = false;
                        }
                        return;
                    }
                    // Title menu from stageScripts row 0: kind -1 hides an item, 3 and 4 move it
                    // to the first or last column, 5 picks one of three images by comparing its
                    // value with dirs, and any other kind offsets its y from menuYs[3] by the
                    // value.
                    if (titlePhase) {
                        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
                        g.setColor(0);
                        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                        g.drawImage(null, 120, 160, 3);
                        for (int i = 0; i < 3; i++) {
                            if (this.stageScripts[0][i << 1] != -1) {
                                int menuX = this.menuXs[i];
                                if (this.stageScripts[0][i << 1] == 3) {
                                    menuX = this.menuXs[0];
                                } else if (this.stageScripts[0][i << 1] == 4) {
                                    menuX = this.menuXs[2];
                                }
                                if (this.stageScripts[0][i << 1] == 5) {
                                    int[] shifts = {0, -1, -1};
                                    if (this.stageScripts[0][(i << 1) + 1] == this.dirs[0]) {
                                        g.drawImage(null, menuX + shifts[i], this.menuYs[0], 17);
                                    } else if (this.stageScripts[0][(i << 1) + 1] == this.dirs[1]) {
                                        g.drawImage(null, menuX, this.menuYs[1], 3);
                                    } else if (this.stageScripts[0][(i << 1) + 1] == this.dirs[2]) {
                                        g.drawImage(null, menuX + shifts[i], this.menuYs[2], 17);
                                    }
                                } else {
                                    g.drawImage(null, menuX, this.stageScripts[0][(i << 1) + 1] + this.menuYs[3], 3);
                                }
                            }
                        }
                        return;
                    }
                    // After the phases, screen 0 hands over to loading screen 6.
                    g.setColor(0);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                    setScene(6);
                    break;
                // Opening page: the left soft key turns sound and music on and loads; 1228800 is
                // fire, right soft, pound and star, which load without them.
                case 1: {
                    if (isHeld(65536)) {
                        soundOn = true;
                        musicOn = true;
                        setScene(6);
                    } else if (isHeld(1228800)) {
                        setScene(6);
                    }
                    screenGraphics.setColor(16777215);
                    drawTextLines(0, texts[0], 0, 120, 106, 1, 240, 1);
                    drawTextLines(0, texts[1], 0, 10, 300, 1, 240, 1);
                    drawTextLines(0, texts[2], 0, 230, 300, 1, 240, 1);
                    break;
                }
                // Press-any-key page: any newly pressed key opens the main menu and stops the
                // music.
                case 2:
                    drawBackground(screenId);
                    screenGraphics.setClip(0, 0, 240, 320);
                    drawMenuTitle(1);
                    if (hasInput()) {
                        setScene(3);
                        GraphicsUtil.stopPlayer(bgmPlayer);
                        frameCounter = 0;
                    }
                    break;
                // Main menu: after 250 frames without navigation it plays the title animation
                // again; up or left and down or right move the cursor, fire or the left soft key
                // opens the entry, and the right soft key goes back to screen 2.
                case 3: {
                    drawBackground(screenId);
                    drawMenuExtra(3);
                    if (frameCounter > 250) {
                        resetSceneTimer();
                        setScene(21);
                    }
                    // The first visit starts the read thread, which is then polled each frame.
                    // readSaveData runs once the thread reports the save read.
                    if (loadState == 0) {
                        if (loadingThread == null) {
                            (loadingThread = new PollThread(0)).start();
                        }
                        int loaded;
                        if (loadingThread.result) {
                            readSaveData();
                            loadingThread = null;
                            loaded = 1;
                        } else {
                            loaded = 0;
                        }
                        if (loaded != 0) {
                            loadState = 1;
                        }
                    }
                    // isHeld(5) is up or left and isHeld(10) is down or right.
                    int confirmKey = 65536;
                    if (isHeld(5)) {
                        selection--;
                        frameCounter = 0;
                        playSound(0);
                    } else if (isHeld(10)) {
                        selection++;
                        frameCounter = 0;
                        playSound(0);
                    } else if (isHeld(0x100000 | confirmKey)) {
                        // Entries 0 to 6 open plane select, a platform request followed by
                        // quitting, settings, help, high scores, about and the quit page.
                        if (selection == 0) {
                            setScene(4);
                        } else if (selection == 1) {
                            try {
                                midlet.platformRequest("http://wap.portal.example/?from=game");
                            } catch (ConnectionNotFoundException e) {
                                e.printStackTrace();
                            }
                            quitRequested = true;
                        } else if (selection == 2) {
                            setScene(29);
                        } else if (selection == 3) {
                            setScene(28);
                        } else if (selection == 4) {
                            setScene(13);
                        } else if (selection == 5) {
                            setScene(270);
                        } else if (selection == 6) {
                            setScene(30);
                        }
                        playSound(1);
                    } else if (isHeld(131072)) {
                        setScene(2);
                        playSound(1);
                    }
                    // Cursor wraps over the seven menuItems entries.
                    if (selection < 0) {
                        selection = menuItems.length - 1;
                    } else if (selection > menuItems.length - 1) {
                        selection = 0;
                    }
                    String hint;
                    // The entry without a caption shows labels[32] in red instead.
                    if (menuItems[selection] == -1 && (hint = labels[32]).equals(labels[32])) {
                        screenGraphics.setColor(255, 0, 0);
                        GraphicsUtil.drawWrapped(screenGraphics, hint, 0, new int[]{0, -3, 267, 240, 320}, 17);
                    }
                    drawSoftKeys(1, 2);
                    break;
                }
                // Plane select: up and down change selection, which drawMenuTitle copies to
                // selectedPage; left and right change the plane, swap which picture is in front
                // and restart the stat bars.
                case 4: {
                    drawBackground(screenId);
                    drawMenuExtra(4);
                    drawMenuTitle(4);
                    if (isHeld(1)) {
                        selection--;
                        playSound(0);
                    } else if (isHeld(4)) {
                        lockedHint = false;
                        subSelection++;
                        flip = !flip;
                        gaugeA = 0;
                        gaugeB = 0;
                        gaugeC = 0;
                        playSound(0);
                    } else if (isHeld(8)) {
                        lockedHint = false;
                        subSelection--;
                        flip = !flip;
                        gaugeA = 0;
                        gaugeB = 0;
                        gaugeC = 0;
                        playSound(0);
                    } else if (isHeld(2)) {
                        selection++;
                        playSound(0);
                    }
                    if (selection < 0) {
                        selection = 1;
                    } else if (selection > 1) {
                        selection = 0;
                    }
                    if (subSelection < 0) {
                        subSelection = 1;
                    } else if (subSelection > 1) {
                        subSelection = 0;
                    }
                    // Picking plane 1 while it is locked shows a hint and stays here; the labelled
                    // break skips the move to stage select but still draws the hint.
                    confirm: {
                        if (isHeld(0x10000 | 0x100000)) {
                            if (subSelection == 0) {
                                Actor.planeType = 0;
                            } else {
                                Actor.planeType = 1;
                            }
                            playSound(1);
                            if (subSelection == 1 && !unlocked) {
                                lockedHint = true;
                                break confirm;
                            }
                            setScene(5);
                        } else if (isHeld(131072)) {
                            playSound(1);
                            lockedHint = false;
                            setScene(3);
                        }
                        if (lockedHint) {
                            spriteSheet.drawFrame(0, 63, 120, 90, false, false, 0);
                        }
                    }
                    drawSoftKeys(1, 2);
                    break;
                }
                // Stage select over the unlockedCount open stages; confirm starts the chosen stage
                // with three lives through loading screen 11.
                case 5: {
                    drawBackground(screenId);
                    drawMenuExtra(5);
                    drawMenuTitle(5);
                    if (isHeld(1)) {
                        selection--;
                        playSound(0);
                    } else if (isHeld(2)) {
                        selection++;
                        playSound(0);
                    }
                    if (selection < 0) {
                        selection = unlockedCount - 1;
                    } else if (selection > unlockedCount - 1) {
                        selection = 0;
                    }
                    if (isHeld(0x10000 | 0x100000)) {
                        playSound(1);
                        stageIndex = selection;
                        Actor.lives = 3;
                        setScene(11);
                    } else if (isHeld(131072)) {
                        playSound(1);
                        setScene(4);
                    }
                    drawSoftKeys(1, 2);
                    break;
                }
                // Main loading: sceneTimer rises 5 a frame, so each case at a multiple of 10 runs
                // once, and the screen ends on the frame the timer passes 100, the 21st.
                case 6: {
                    drawBackground(screenId);
                    drawLoading();
                    switch (sceneTimer) {
                        // Drops stage resources and resets scores; sheets 3 and 6 are kept.
                        case 10:
                            GraphicsUtil.stopPlayer(bgmPlayer);
                            resetActors();
                            for (int i = 0; i < stageImages.length; i++) {
                                stageImages[i] = null;
                            }
                            for (int i = 0; i < beginImages.length; i++) {
                                beginImages[i] = null;
                            }
                            bgImage = null;
                            playerOneImage = null;
                            playerTwoImage = null;
                            if (spriteImages != null) {
                                for (int i = 0; i < spriteImages.length; i++) {
                                    if (i != 3 && i != 6) {
                                        spriteImages[i] = null;
                                        if (sprites[i] != null) {
                                            sprites[i].images = null;
                                        }
                                    }
                                }
                            }
                            for (int i = 0; i < npcImages.length; i++) {
                                npcImages[i] = null;
                            }
                            bossBarFill = 0;
                            totalScore = 0;
                            for (int i = 0; i < statValues.length; i++) {
                                statValues[i] = 0;
                            }
                            for (int i = 0; i < cloudImages.length; i++) {
                                cloudImages[i] = null;
                            }
                            break;
                        case 20:
                            glowImage = Image.createImage("/guang.png");
                            bgImage = Image.createImage("/background.png");
                            backgroundImage = Image.createImage("/background_two.png");
                            emptyImage = Image.createImage("/background_empty.png");
                            break;
                        // Sound players must exist before play uses playSound.
                        case 30:
                            playerOneImage = Image.createImage("/player_one.png");
                            playerTwoImage = Image.createImage("/player_two.png");
                            try {
                                int index = 0;
                                // The players of an earlier visit are closed before new ones take
                                // their place.
                                for (int l = 0; l < 3; l++) {
                                    GraphicsUtil.stopPlayer(wavPlayers[l]);
                                }
                                for (int l = 0; l < effectPlayers.length; l++) {
                                    GraphicsUtil.stopPlayer(effectPlayers[l]);
                                }
                                wavPlayers = new Player[3];
                                // effectPlayers shrinks to seven entries here, loaded from wav1 to
                                // wav7.
                                effectPlayers = new Player[7];
                                for (int l = 0; l < 3; l++) {
                                    InputStream stream = GameCanvas.class.getResourceAsStream("/wav1.wav");
                                    wavPlayers[l] = Manager.createPlayer(stream, "audio/x-wav");
                                    wavPlayers[l].realize();
                                    wavPlayers[l].setLoopCount(1);
                                    wavPlayers[l].prefetch();
                                }
                                // Only empty slots are filled; the array was just replaced, so all
                                // seven are.
                                for (; index < 7; index++) {
                                    if (effectPlayers[index] == null) {
                                        InputStream stream = GameCanvas.class
                                                .getResourceAsStream("/wav" + (index + 1) + ".wav");
                                        effectPlayers[index] = Manager.createPlayer(stream, "audio/x-wav");
                                        effectPlayers[index].realize();
                                        effectPlayers[index].setLoopCount(1);
                                        effectPlayers[index].prefetch();
                                        stream.close();
                                    }
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                            break;
                        case 50:
                            StageManager.reset();
                            break;
                        case 60:
                            this.loadSprite("item", 5, false, 0, 0);
                            this.loadSprite("player", 0, false, 1, 0);
                            this.loadSprite("player2", 7, false, 1, 0);
                            this.loadSprite("shop", 46, false, 0, 0);
                            break;
                        case 80:
                            effectImages[0] = Image.createImage("/red.png");
                            effectImages[1] = Image.createImage("/blue.png");
                            effectImages[2] = Image.createImage("/xingqiu1.png");
                            effectImages[3] = Image.createImage("/xingqiu2.png");
                            effectImages[4] = playerOneImage;
                            effectImages[5] = Image.createImage("/blue2.png");
                            break;
                        // itemSheet takes sheet 5, loaded at step 60.
                        case 100:
                            itemSheet = sprites[5];
                            break;
                        default:
                            break;
                    }
                    // Coming from the opening screens 0 or 1, loading ends in the title animation
                    // with sparkles and title music; from anywhere else it returns to the main
                    // menu. At start previousScreenId is 0, so the first load takes the first
                    // path.
                    if ((sceneTimer += 5) > 100) {
                        if (previousScreenId != 1 && previousScreenId != 0) {
                            setScene(3);
                        } else {
                            resetSceneTimer();
                            setScene(21);
                            initSparkles(0, 0, 240, 320);
                            playMusic(8);
                        }
                    }
                    // While saving is enabled, each frame starts or polls a background save.
                    if (loadState == 1) {
                        saveInBackground();
                    }
                    break;
                }
                // Stage loading, stepped like screen 6: reset state, read this stage's data, load
                // the scene, plane sheets, stage sheets and images, then link records to slots and
                // start the stage music.
                case 11: {
                    drawBackground(screenId);
                    drawLoading();
                    switch (sceneTimer) {
                        // Of the sheets kept from screen 6, this keeps 0, 3, 5, 6, 7 and 46 and
                        // frees all other sheet images.
                        case 10:
                            resetActors();
                            Scene.reset();
                            Actor.startY = -20;
                            Actor.startSpeed = 1;
                            stepCount = 0;
                            bonusScore = 0;
                            Actor.bossEntering = true;
                            bonusActive = false;
                            dialogOpen = false;
                            skipText = true;
                            Actor.boss = null;
                            Actor.player = null;
                            Actor.bossEntering = true;
                            emptyImage = null;
                            bgImage = null;
                            playerOneImage = null;
                            playerTwoImage = null;
                            for (int i = 0; i < Actor.playerRect.length; i++) {
                                Actor.shotRect[i] = 0;
                                Actor.wingRect[i] = 0;
                            }
                            for (int i = 0; i < stats.length; i++) {
                                stats[i] = 0;
                            }
                            for (int i = 0; i < statValues.length; i++) {
                                statValues[i] = 0;
                            }
                            for (int i = 0; i < effectImages.length; i++) {
                                effectImages[i] = null;
                            }
                            for (int i = 0; i < beginImages.length; i++) {
                                beginImages[i] = null;
                            }
                            if (spriteImages != null) {
                                for (int i = 0; i < spriteImages.length; i++) {
                                    if (i != 3 && i != 6 && i != 0 && i != 7 && i != 46 && i != 5) {
                                        spriteImages[i] = null;
                                        if (sprites[i] != null) {
                                            sprites[i].images = null;
                                        }
                                    }
                                }
                            }
                            break;
                        case 20: {
                            // c.bin starts with an unsigned short count and that many 4-byte end
                            // offsets. Stage n > 0 skips to the previous stage's end and reads
                            // end[n] - end[n-1] bytes; stage 0 reads end[0] bytes from the start.
                            // Example: ends 500, 900, 1500 with stageIndex 2 skip 900 and read
                            // 600.
                            DataInputStream dis = new DataInputStream(GameCanvas.class.getResourceAsStream("/c.bin"));
                            indexBytes = new byte[(dataCount = dis.readUnsignedShort()) << 2];
                            dis.readFully(indexBytes, 0, dataCount << 2);
                            int skip = 0;
                            if (stageIndex > 0) {
                                // "stageIndex - 1 << 2" means (stageIndex - 1) * 4, because shift
                                // binds more loosely than subtraction.
                                skip = readBigEndian(indexBytes, stageIndex - 1 << 2, 4);
                            }
                            dis.readFully(new byte[skip]);
                            int start = 0;
                            if (stageIndex > 0) {
                                start = readBigEndian(indexBytes, stageIndex - 1 << 2, 4);
                            }
                            int length;
                            stageBytes = new byte[length = readBigEndian(indexBytes, stageIndex << 2, 4) - start];
                            dis.readFully(stageBytes, 0, length);
                            dis.close();
                            System.gc();
                            // Must come before step 100, which sizes actorSlots from entityCount.
                            parseStageData();
                            break;
                        }
                        case 30:
                            cameraX = cameraBase = Scene.load(new int[0], stageIndex);
                            break;
                        case 40:
                            // Only the chosen plane's extra sheet is loaded, and the other plane's
                            // sheet images (7 or 0) are freed.
                            if (Actor.planeType == 0) {
                                this.loadSprite("baoxian1", 8, false, 0, 0);
                                spriteImages[7] = null;
                                sprites[7].images = null;
                            } else {
                                this.loadSprite("baoxian2", 9, false, 0, 0);
                                spriteImages[0] = null;
                                sprites[0].images = null;
                            }
                            this.loadSprite("bang", 4, false, 0, 0);
                            this.loadSprite("effect", 1, false, 0, 0);
                            this.loadSprite("enemy_bullet", 2, false, 0, 0);
                            break;
                        case 50:
                            switch (stageIndex) {
                                case 0:
                                    this.loadSprite("ST4", 27, false, 1, 0);
                                    this.loadSprite("SP1", 11, false, 0, 0);
                                    this.loadSprite("ST6", 28, false, 1, 0);
                                    webImage = Image.createImage("/web.png");
                                    flowerImage = Image.createImage("/chahua_1.png");
                                    this.loadSprite("BP2", 15, false, 1, 0);
                                    this.loadSprite("BT1", 19, false, 1, 0);
                                    this.loadSprite("PT4", 24, false, 1, 0);
                                    this.loadSprite("boss1", 31, false, 1, 0);
                                    this.loadSprite("boss1_effect", 32, false, 0, 0);
                                    this.loadSprite("help", 44, false, 0, 0);
                                    break;
                                case 1:
                                    this.loadSprite("SP1", 11, false, 0, 0);
                                    this.loadSprite("BP2", 15, false, 1, 0);
                                    this.loadSprite("ST1", 25, false, 1, 0);
                                    this.loadSprite("BT5", 20, false, 1, 0);
                                    this.loadSprite("PT2", 23, false, 1, 0);
                                    this.loadSprite("BT1", 19, false, 1, 0);
                                    this.loadSprite("boss3", 35, false, 1, 0);
                                    this.loadSprite("boss3_effect", 36, false, 0, 0);
                                    this.loadSprite("stone", 45, false, 0, 0);
                                    break;
                                case 2:
                                    this.loadSprite("SP6", 14, false, 0, 0);
                                    this.loadSprite("ST2", 26, false, 1, 0);
                                    this.loadSprite("BP5", 17, false, 1, 0);
                                    this.loadSprite("PT2", 23, false, 1, 0);
                                    this.loadSprite("SH2", 29, false, 1, 0);
                                    this.loadSprite("SH3", 30, false, 1, 0);
                                    this.loadSprite("PT4", 24, false, 1, 0);
                                    this.loadSprite("BP2", 15, false, 1, 0);
                                    this.loadSprite("boss2", 33, false, 1, 0);
                                    this.loadSprite("boss2_effect", 34, false, 0, 0);
                                    break;
                                case 3:
                                    this.loadSprite("SP3", 12, false, 0, 0);
                                    this.loadSprite("BP7", 18, false, 1, 0);
                                    this.loadSprite("ST4", 27, false, 1, 0);
                                    this.loadSprite("boss5", 39, false, 1, 0);
                                    this.loadSprite("boss5_effect", 40, false, 0, 0);
                                    this.loadSprite("BT6", 21, false, 1, 0);
                                    this.loadSprite("PT1", 22, false, 1, 0);
                                    break;
                                case 4:
                                    this.loadSprite("BP7", 18, false, 1, 0);
                                    this.loadSprite("BT5", 20, false, 1, 0);
                                    this.loadSprite("SP6", 14, false, 0, 0);
                                    this.loadSprite("BT6", 21, false, 1, 0);
                                    this.loadSprite("PT4", 24, false, 1, 0);
                                    this.loadSprite("PT1", 22, false, 1, 0);
                                    this.loadSprite("boss4", 37, false, 1, 0);
                                    this.loadSprite("boss4_effect", 38, false, 0, 0);
                                    break;
                                case 5:
                                    this.loadSprite("SP4", 13, false, 0, 0);
                                    this.loadSprite("BP5", 17, false, 1, 0);
                                    this.loadSprite("BP7", 18, false, 1, 0);
                                    this.loadSprite("BT5", 20, false, 1, 0);
                                    this.loadSprite("ST1", 25, false, 1, 0);
                                    this.loadSprite("PT1", 22, false, 1, 0);
                                    this.loadSprite("boss6", 41, false, 1, 0);
                                    this.loadSprite("boss6_effect", 42, false, 0, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 60:
                            cloudImages[0] = Image.createImage("/yun.png");
                            this.loadSprite("BP3", 16, false, 1, 0);
                            break;
                        case 70:
                            if (Actor.planeType == 0) {
                                npcImages[0] = Image.createImage("/player1.png");
                            } else {
                                npcImages[0] = Image.createImage("/player2.png");
                            }
                            npcImages[1] = Image.createImage("/NPC3.png");
                            npcImages[2] = Image.createImage("/NPC4.png");
                            npcImages[3] = Image.createImage("/NPC5.png");
                            npcImages[4] = Image.createImage("/NPC6.png");
                            npcImages[5] = Image.createImage("/NPC7.png");
                            break;
                        case 80:
                            beginImages[0] = Image.createImage("/begin_" + (stageIndex + 1) + "_1.png");
                            beginImages[1] = Image.createImage("/begin_" + (stageIndex + 1) + "_2.png");
                            beginImages[2] = Image.createImage("/begin_" + (stageIndex + 1) + "_3.png");
                            break;
                        case 90:
                            if (Actor.planeType == 0) {
                                shadowImage = Image.createImage("/shadow_1.png");
                                break;
                            }
                            shadowImage = Image.createImage("/shadow_2.png");
                            break;
                        case 100:
                            // Runs after parseStageData so actorSlots matches this stage's
                            // records.
                            clearActorSlots();
                            playMusic(9 + stageIndex);
                            break;
                        default:
                            break;
                    }
                    // Stage 0 first shows story page 0 (screen 20); the other stages go straight
                    // to screen 18.
                    if ((sceneTimer += 5) > 100 && stageIndex == 0) {
                        setScene(20);
                        webX = 40;
                        webTarget = 260;
                        webStage = 0;
                        webMoving = true;
                    } else if (sceneTimer > 100) {
                        setScene(18);
                    }
                    if (loadState == 1) {
                        saveInBackground();
                    }
                    break;
                }
                // Play: actors stay frozen while a dialog is open, but the scene and HUD still
                // draw, and the start banners animate until drawIntroAnimation reports done.
                case 12:
                    if (!dialogOpen) {
                        updateActors();
                    }
                    drawScene(screenGraphics);
                    drawHud();
                    if (!introDone) {
                        introDone = drawIntroAnimation();
                    }
                    drawSoftKeys(0, 3);
                    break;
                case 13:
                    drawBackground(screenId);
                    drawMenuExtra(12);
                    drawMenuTitle(12);
                    if (isHeld(4)) {
                        playSound(1);
                        selection--;
                    } else if (isHeld(8)) {
                        playSound(1);
                        selection++;
                    }
                    if (isHeld(131072)) {
                        playSound(1);
                        setScene(3);
                    }
                    if (selection < 0) {
                        selection = 1;
                    } else if (selection > 1) {
                        selection = 0;
                    }
                    drawSoftKeys(0, 2);
                    break;
                // Results: actors keep updating unless the screen was entered straight from play
                // (screen 12), which is the path that shows the retry soft key.
                case 15:
                    if (previousScreenId != 12) {
                        updateActors();
                    }
                    drawScene(screenGraphics);
                    GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, 1325400064);
                    drawStageResult();
                    if (previousScreenId != 12) {
                        drawSoftKeys(0, 1);
                    }
                    break;
                // Pause: entered from play, settings, help or the quit-to-menu page, it draws the
                // frozen scene with the pause menu; from any other screen it shows a single text
                // page whose right soft key returns there and replays the music.
                case 16:
                    if (previousScreenId != 12 && previousScreenId != 29 && previousScreenId != 28
                            && previousScreenId != 17) {
                        GraphicsUtil.stopPlayer(bgmPlayer);
                        screenGraphics.setColor(0);
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        drawTextLines(0, texts[33], 0, 120, 106, 1, 240, 1);
                        drawSoftKeys(0, 2);
                        if (isHeld(131072)) {
                            if (musicOn) {
                                playMusic(currentMusic);
                            }
                            setScene(previousScreenId);
                        }
                        return;
                    }
                    drawScene(screenGraphics);
                    GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, 1325400064);
                    drawPauseMenu();
                    drawSoftKeys(1, 2);
                    break;
                // Quit-to-menu confirm over the frozen scene; confirm goes through loading screen
                // 6, which then ends in the main menu.
                case 17:
                    drawScene(screenGraphics);
                    GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, 1325400064);
                    if (!drawCurtain(80, 140)) {
                        drawMenuExtra(11);
                        drawMenuTitle(11);
                        if (isHeld(0x100000 | 0x10000)) {
                            setScene(6);
                            playSound(1);
                        } else if (isHeld(131072)) {
                            playSound(1);
                            setScene(previousScreenId);
                        }
                        drawSoftKeys(1, 2);
                    }
                    break;
                // Screens 18 and 19 leave stage progress to Actor.updateStageEnd; 19 draws without
                // updating actors and resets StageManager every frame.
                case 18:
                    updateActors();
                    drawScene(screenGraphics);
                    Actor.updateStageEnd();
                    break;
                case 19:
                    drawScene(screenGraphics);
                    Actor.updateStageEnd();
                    StageManager.reset();
                    break;
                // Story page: the picture slides left a pixel a frame until its right edge meets x
                // 240, and the text top rises a pixel a frame. When the text bottom reaches y 160
                // the page fades out through drawFade and moves on by stageIndex; the right soft
                // key jumps the text to its end.
                case 20: {
                    screenGraphics.setClip(20, 0, 200, 320);
                    screenGraphics.drawImage(flowerImage, webX, 100, 6);
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.drawImage(webImage, 0, 100, 6);
                    screenGraphics.setColor(57087);
                    screenGraphics.setClip(0, 160, 240, 100);
                    int height = GraphicsUtil.drawWrapped(screenGraphics, texts[43 + webStage], 0,
                            new int[]{0, 40, webTarget, 160, 100}, 20);
                    // height is the drawn text height, so this holds once the last text line is
                    // above y 160.
                    if (webTarget <= 160 - height) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        webMoving = false;
                        if (drawFade(screenGraphics, 240, 320, 16, 12, 0, 20, true)) {
                            webX = 40;
                            webTarget = 260;
                            screenGraphics.fillRect(0, 0, 240, 320);
                            // The results screen already advanced stageIndex: 1 and 5 load that
                            // stage, 6 (the final page) returns to loading screen 6, and 0 goes on
                            // to the stage already loaded.
                            if (stageIndex == 1) {
                                setScene(11);
                            } else if (stageIndex == 5) {
                                setScene(11);
                            } else if (stageIndex == 6) {
                                setScene(6);
                                webStage = 0;
                            } else {
                                setScene(18);
                            }
                            webImage = null;
                            flowerImage = null;
                            curtainStep = 0;
                        }
                    } else if (webMoving) {
                        webTarget--;
                        if (--webX <= 240 - flowerImage.getWidth()) {
                            webX = 240 - flowerImage.getWidth();
                        }
                    } else {
                        screenGraphics.setClip(0, 0, 240, 320);
                        if (drawFade(screenGraphics, 240, 320, 16, 12, 0, 20, false)) {
                            webMoving = true;
                        }
                    }
                    if (isHeld(131072)) {
                        webTarget = 160 - height;
                    }
                    drawSoftKeys(0, 5);
                    break;
                }
                // Title animation driven by frameCounter: the two planes fly in and drift until
                // frame 112 while two images scroll down, frames 59 to 104 flash and sweep two
                // images across, 105 to 112 darken the screen, 117 to 121 bring in the logo, and
                // frame 123 moves to screen 2. The right soft key skips straight to screen 2.
                case 21:
                    updateSparkles();
                    drawSparkles(screenGraphics);
                    if (frameCounter >= 112) {
                        screenGraphics.drawImage(emptyImage, 0, 0, 0);
                    } else {
                        if (flowerY < effectImages[2].getHeight() + 320) {
                            screenGraphics.drawImage(effectImages[2], 240, flowerY, 40);
                            flowerY += 10;
                        } else {
                            flowerY = 0;
                        }
                        if (webY < effectImages[3].getHeight() + 320) {
                            screenGraphics.drawImage(effectImages[3], 0, webY, 36);
                            webY += 5;
                        } else {
                            webY = 0;
                        }
                    }
                    switch (frameCounter) {
                        case 1:
                            playMusic(8);
                            popupX = 300;
                            popupY = 280;
                            break;
                        case 2:
                            popupX = 260;
                            popupY = 240;
                            break;
                        case 3:
                            popupX = 220;
                            popupY = 200;
                            break;
                        case 4:
                            popupX = 180;
                            popupY = 160;
                            break;
                        case 5:
                            popupX = 160;
                            popupY = 140;
                            break;
                        case 6:
                        case 8:
                            popupX = 150;
                            popupY = 110;
                            break;
                        case 9:
                            popupX = 160;
                            popupY = 140;
                            break;
                        case 10:
                            popupX = 170;
                            popupY = 160;
                            break;
                        case 11:
                            popupX = 180;
                            popupY = 170;
                            break;
                        case 12:
                            popupX = 190;
                            popupY = 180;
                            break;
                        case 13:
                            popupX = 200;
                            popupY = 190;
                            break;
                        case 14:
                            popupX = 210;
                            popupY = 200;
                            break;
                        case 15:
                            popupX = 220;
                            popupY = 210;
                            break;
                        case 16:
                            popupX = 230;
                            popupY = 220;
                            break;
                        case 17:
                            popupX = 240;
                            popupY = 230;
                            break;
                        case 18:
                            popupX = 250;
                            popupY = 240;
                            break;
                        case 59:
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            break;
                        case 60:
                            drawAt(effectImages[0], -60, 0, 17);
                            break;
                        case 61:
                            drawAt(effectImages[0], 0, 0, 17);
                            break;
                        case 62:
                            drawAt(effectImages[0], 60, 0, 17);
                            break;
                        case 63:
                            drawAt(effectImages[0], 80, 0, 17);
                            break;
                        case 64:
                            drawAt(effectImages[0], 90, 0, 17);
                            break;
                        case 65:
                            drawAt(effectImages[0], 100, 0, 17);
                            break;
                        case 66:
                            drawAt(effectImages[0], 105, 0, 17);
                            break;
                        case 67:
                            drawAt(effectImages[0], 110, 0, 17);
                            break;
                        case 68:
                            drawAt(effectImages[0], 123, 0, 17);
                            break;
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                            drawAt(effectImages[0], 120, 0, 17);
                            break;
                        case 73:
                            drawAt(effectImages[0], 180, 0, 17);
                            break;
                        case 74:
                            drawAt(effectImages[0], 200, 0, 17);
                            break;
                        case 75:
                            drawAt(effectImages[0], 210, 0, 17);
                            break;
                        case 76:
                            drawAt(effectImages[0], 220, 0, 17);
                            break;
                        case 77:
                            drawAt(effectImages[0], 225, 0, 17);
                            break;
                        case 78:
                            drawAt(effectImages[0], 230, 0, 17);
                            break;
                        case 79:
                            drawAt(effectImages[0], 240, 0, 17);
                            break;
                        case 80:
                            drawAt(effectImages[0], 300, 0, 17);
                            break;
                        case 83:
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            break;
                        case 84:
                            drawAt(effectImages[1], 300, 320, 33);
                            break;
                        case 85:
                            drawAt(effectImages[1], 240, 320, 33);
                            break;
                        case 86:
                            drawAt(effectImages[1], 230, 320, 33);
                            break;
                        case 87:
                            drawAt(effectImages[1], 225, 320, 33);
                            break;
                        case 88:
                            drawAt(effectImages[1], 220, 320, 33);
                            break;
                        case 89:
                            drawAt(effectImages[1], 210, 320, 33);
                            break;
                        case 90:
                            drawAt(effectImages[1], 200, 320, 33);
                            break;
                        case 91:
                            drawAt(effectImages[1], 115, 320, 33);
                            break;
                        case 92:
                        case 93:
                        case 94:
                        case 95:
                            drawAt(effectImages[1], 120, 320, 33);
                            break;
                        case 96:
                            drawAt(effectImages[1], 125, 320, 33);
                            break;
                        case 97:
                            drawAt(effectImages[1], 110, 320, 33);
                            break;
                        case 98:
                            drawAt(effectImages[1], 105, 320, 33);
                            break;
                        case 99:
                            drawAt(effectImages[1], 100, 320, 33);
                            break;
                        case 100:
                            drawAt(effectImages[1], 90, 320, 33);
                            break;
                        case 101:
                            drawAt(effectImages[1], 80, 320, 33);
                            break;
                        case 102:
                            drawAt(effectImages[1], 60, 320, 33);
                            break;
                        case 103:
                            drawAt(effectImages[1], 0, 320, 33);
                            break;
                        case 104:
                            drawAt(effectImages[1], -60, 320, 33);
                            break;
                        case 105:
                            // The values passed on frames 105 to 112 are 0x1F000000 through
                            // 0xFF000000 in hex, rising by 0x20000000 a frame.
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, 520093696);
                            break;
                        case 106:
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, 1056964608);
                            break;
                        case 107:
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, 1593835520);
                            break;
                        case 108:
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, 2130706432);
                            break;
                        case 109:
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, -1627389952);
                            break;
                        case 110:
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, -1090519040);
                            break;
                        case 111:
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, -553648128);
                            break;
                        case 112:
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, -16777216);
                            drawSprite(0, 17 + frameCounter % 5, 55, popupX, false, false, 0);
                            drawSprite(7, 1 + frameCounter % 5, 180, popupY, false, false, 0);
                            break;
                        case 113:
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, -1627389952);
                            drawSprite(0, 17 + frameCounter % 5, 55, popupX - 30, false, false, 0);
                            drawSprite(7, 1 + frameCounter % 5, 180, popupY - 30, false, false, 0);
                            break;
                        case 114:
                            GraphicsUtil.fillAlpha(screenGraphics, 0, 0, 240, 320, 1325400064);
                            drawSprite(0, 17 + frameCounter % 5, 55, 0, false, false, 0);
                            drawSprite(7, 1 + frameCounter % 5, 180, 0, false, false, 0);
                            break;
                        case 117:
                            screenGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                                    effectImages[4].getHeight(), 2, 240, 60, 17);
                            drawAt(logoImage, 0, 5, 17);
                            break;
                        case 118:
                            screenGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                                    effectImages[4].getHeight(), 2, 200, 90, 17);
                            drawAt(logoImage, 80, 5, 17);
                            break;
                        case 119:
                            drawAt(effectImages[5], 230, 80, 3);
                            screenGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                                    effectImages[4].getHeight(), 2, 180, 110, 17);
                            drawAt(logoImage, 100, 5, 17);
                            break;
                        case 120:
                            drawAt(effectImages[5], 135, 130, 3);
                            screenGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                                    effectImages[4].getHeight(), 2, 155, 120, 17);
                            drawAt(logoImage, 110, 5, 17);
                            break;
                        case 121:
                            drawAt(effectImages[5], 130, 140, 3);
                            screenGraphics.drawRegion(effectImages[4], 0, 0, effectImages[4].getWidth(),
                                    effectImages[4].getHeight(), 2, 150, 130, 17);
                            drawAt(logoImage, 120, 5, 17);
                            break;
                        case 122:
                            screenGraphics.setColor(16777215);
                            screenGraphics.fillRect(0, 0, 240, 320);
                            break;
                        case 123:
                            setScene(2);
                            break;
                        default:
                            break;
                    }
                    // From frame 112 the planes play frames 32 to 38 once (flowerCount 0 to 6);
                    // before that they move by popupDX and popupDY, which reverse every 20 and 30
                    // frames after frame 30.
                    if (frameCounter >= 112) {
                        if (flowerCount <= 6) {
                            drawSprite(0, 32 + flowerCount, 50, popupX + 90, false, false, 0);
                            drawSprite(0, 32 + flowerCount, 60, popupX + 90, false, false, 0);
                            drawSprite(0, 32 + flowerCount, 180, popupY + 90, false, false, 0);
                            flowerCount++;
                        }
                        if (frameCounter > 122) {
                            screenGraphics.drawImage(bgImage, 0, 0, 20);
                        }
                    } else {
                        drawSprite(0, 17 + frameCounter % 5, 55, popupX, false, false, 0);
                        drawSprite(7, 1 + frameCounter % 5, 180, popupY, false, false, 0);
                        popupX -= popupDX;
                        popupY -= popupDY;
                        // Clamps keep the planes from drifting past x 270 and y 240.
                        if (frameCounter > 30) {
                            if (popupX >= 270) {
                                popupX = 270;
                            }
                            if (popupY >= 240) {
                                popupY = 240;
                            }
                        }
                        if (frameCounter > 30) {
                            if (frameCounter % 30 == 0) {
                                popupDY = -popupDY;
                            }
                            if (frameCounter % 20 == 0) {
                                popupDX = -popupDX;
                            }
                        }
                    }
                    if (isHeld(131072)) {
                        setScene(2);
                    }
                    drawSoftKeys(0, 5);
                    break;
                // Shop over the background, with Back and OK soft keys.
                case 22:
                    drawBackground(screenId);
                    drawShop();
                    drawSoftKeys(1, 2);
                    break;
                // Purchase status: SmsPurchase draws and advances itself; the soft keys depend on
                // its state and on whether textCursor has reached the end of the text last drawn.
                case 23:
                    screenGraphics.fillRect(0, 0, 240, 320);
                    SmsPurchase.drawStatus(g);
                    SmsPurchase.tick();
                    if (SmsPurchase.state == 2) {
                        drawSoftKeys(1, 0);
                        break;
                    }
                    if (SmsPurchase.state == 0 && textLength != textCursor[1] + 1) {
                        drawSoftKeys(0, 2);
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.drawString(labels[6], 0, 319, 36);
                        break;
                    }
                    drawSoftKeys(1, 2);
                    break;
                // Help, settings and about each run on their own background with a back soft key.
                case 28:
                    drawBackground(screenId);
                    drawHelp();
                    drawSoftKeys(0, 2);
                    break;
                case 29:
                    drawBackground(screenId);
                    drawSettings();
                    drawSoftKeys(0, 2);
                    break;
                case 30:
                    drawBackground(screenId);
                    // The last logo covers the quit dialog and takes the keys, so the dialog gets none.
                    int newKeys = keysNewlyPressed;
                    keysNewlyPressed = 0;
                    drawQuitDialog();
                    keysNewlyPressed = newKeys;
                    drawSoftKeys(1, 2);
                    drawLastLogo();
                    break;
                // More-games page with its two corner labels drawn on top.
                case 31:
                    drawMoreGames();
                    screenGraphics.setColor(255, 0, 0);
                    screenGraphics.drawString(labels[0], 5, 310, 36);
                    drawLabel(null, "\u9000\u51fa");
                    break;
                case 270:
                    drawBackground(screenId);
                    drawScrollText();
                    drawSoftKeys(0, 2);
                    break;
                default:
                    break;
            }
            // Reached only when no case returned early.
            frameCounter++;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Updates each active actor, explodes qualifying actors that touch inputRect, runs
     * StageManager, then spawns stage records that come into view and releases those that leave
     * it, and finally scrolls the scene.
     */
    private static void updateActors() {
        // The view spans the full scene width and 320 px down from the current scroll.
        viewRect[0] = 0;
        viewRect[1] = Scene.scrollY;
        viewRect[2] = Scene.width;
        viewRect[3] = Scene.scrollY + 320;
        Actor actor = null;
        for (int index = actorHead; index >= 0; index = nextActor) {
            nextActor = actorNext[index];
            actor = actors[index];
            // Update and check each have their own try, so one failing actor does not stop the
            // rest of the list.
            try {
                actor.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Only destructible actors whose type is not in the excluded list qualify, and
                // only on every hitInterval-th frame.
                if (Actor.player != null && frameCounter % hitInterval == 0
                        && (rectsOverlap(inputRect, Actor.playerRect) || rectsOverlap(inputRect, Actor.shotRect)
                        || rectsOverlap(inputRect, Actor.wingRect)) && actor.type != 0
                        && actor.type != 7 && actor.type != 1 && actor.type != 4 && actor.type != 5
                        && actor.type != 27 && actor.type != 24 && actor.type != 16 && actor.type != 26
                        && actor.type != 15 && actor.type != 30 && actor.type != 25 && actor.type != 18
                        && actor.type != 32 && actor.type != 34 && actor.type != 36 && actor.type != 38
                        && actor.type != 40 && actor.type != 42 && actor.type != 8 && actor.type != 9
                        && actor.type != 43 && actor.type != 44 && actor.type != 45 && actor.destructible) {
                    // Example with maxSpawns 2: the first two qualifying hits explode their
                    // actors, and the third resets spawnCount to 0 without an explosion.
                    if (++spawnCount > maxSpawns) {
                        spawnCount = 0;
                    } else {
                        hitFlash = true;
                        // positions are fixed point with 8 fractional bits
                        flashX = actor.posX >> 8;
                        flashY = actor.posY >> 8;
                        actor.explode();
                        playSound(6);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StageManager.update();
        // A record with no live actor spawns when flagged 0x10 or when its box meets the view,
        // unless 0x800 shows it spawned before. A live record is released when off view, unless it
        // is the player or is flagged 0x20 or 0x800.
        for (int i = 0; i < entityCount; i++) {
            int flags = actorFlags[i];
            short slot;
            if ((slot = actorSlots[i]) < 0) {
                if (((flags & 0x10) != 0 || rectsOverlap(viewRect, getHitBox(i, Actor.playerRect)))
                        && (flags & 0x800) == 0) {
                    actor = spawnActor(i, false);
                    // Set even when spawnActor returned null, so that record is not tried again
                    // until parseStageData rebuilds the flags.
                    actorFlags[i] |= 0x800;
                }
            } else if (!rectsOverlap(viewRect, getHitBox(i, Actor.playerRect)) && actors[slot] != Actor.player
                    && (flags & 0x20) == 0 && (flags & 0x800) == 0 && (actor = releaseActor(slot)) != null) {
                // A released actor is reset at once so its slot is clean for the next spawn.
                actor.reset();
            }
            actorFlags[i] = Actor.clearBits(16, actorFlags[i]);
        }
        Scene.update(cameraX, 2);
    }

    /**
     * Draws the scene, the player's shadow, the actors in layer order, the player's children
     * during play and the stage manager, then applies screen shake and runs scene effects.
     */
    private static void drawScene(Graphics graphics) {
        cameraShift = cameraBase - cameraX;
        Scene.draw(graphics, cameraX);
        if (Actor.player != null) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(shadowImage, (Actor.player.posX >> 8) + cameraX - shadowImage.getWidth(),
                    Actor.player.posY >> 8, 0);
        }
        // insertion sort of the active actors by layer into sortNext
        int head = -1;
        for (int index = actorHead; index >= 0; index = actorNext[index]) {
            int layer;
            // Actors with a negative layer are not drawn.
            if ((layer = actors[index].layer) >= 0) {
                int current = head;
                int prev = -1;
                // Insertion goes before the first equal layer. The active list is newest first, so
                // among equal layers the older actor ends up first and is drawn under the newer: A
                // (newest) then B, both layer 1, gives the order B, A.
                for (; current >= 0 && actors[current].layer < layer; current = sortNext[current]) {
                    prev = current;
                }
                if (prev < 0) {
                    head = index;
                } else {
                    sortNext[prev] = (short) index;
                }
                sortNext[index] = (short) current;
            }
        }
        sortCursor = head;
        while (sortCursor >= 0) {
            // Types 10 and 43 are skipped, as are actors whose timer has not reached appearTime.
            if (actors[sortCursor].type != 10 && actors[sortCursor].type != 43
                    && actors[sortCursor].timer >= actors[sortCursor].appearTime) {
                actors[sortCursor].draw();
            }
            sortCursor = sortNext[sortCursor];
        }
        if (Actor.player != null && screenId == 12) {
            for (int i = 1; i < Actor.player.children.length; i++) {
                if (Actor.player.children[i] != null && !Actor.player.children[i].hidden) {
                    Actor.player.children[i].draw(screenGraphics);
                }
            }
        }
        StageManager.draw();
        // Strong shake: 8 frames of one-pixel camera jiggle with a white fill on even frames,
        // clearing bullets, and it waits while a dialog is open. Weak shake: 4 frames of jiggle
        // only. An even count of alternating steps brings cameraX back to where it was.
        if (Actor.strongShake && !dialogOpen) {
            StageManager.clearBullets();
            if (frameCounter % 2 == 0) {
                cameraX++;
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 240, 320);
            } else {
                cameraX--;
            }
            if (++shakeCount == 8) {
                shakeCount = 0;
                Actor.strongShake = false;
            }
        } else if (Actor.weakShake) {
            if (frameCounter % 2 == 0) {
                cameraX++;
            } else {
                cameraX--;
            }
            if (++shakeCount == 4) {
                shakeCount = 0;
                Actor.weakShake = false;
            }
        }
        // An effect whose update returns true is removed; effects are frozen on the pause screens
        // 16 and 17.
        for (int i = 0; i < Scene.effects.length; i++) {
            if (Scene.effects[i] != null && screenId != 16 && screenId != 17
                    && Scene.effects[i].update(graphics, -1, -1, 320)) {
                Scene.effects[i] = null;
            }
        }
    }

    /**
     * Switches screens and resets per-screen state. The loop handles redirects: entering screen 11
     * with stageIndex 6 shows the final story page (screen 20) and unlocks the second plane, and
     * leaving play while stageIndex is 6 goes on to loading screen 6.
     */
    public static void setScene(int scene) {
        while (true) {
            previousScreenId = screenId;
            screenId = scene;
            sceneTimer = 0;
            selection = 0;
            subSelection = 0;
            helpPage = 0;
            Actor.usedCharges = 0;
            firstFrame = true;
            flip = false;
            bonusApplied = false;
            randomIndex = GraphicsUtil.random(0, 4);
            if (scene == 6 || scene == 11) {
                introDone = false;
            }
            if (scene == 3) {
                frameCounter = 0;
            }
            // Help images are dropped on every change and reloaded by drawHelp.
            for (int i = 0; i < helpImages.length; i++) {
                if (helpImages[i] != null) {
                    helpImages[i] = null;
                }
            }
            if (scene == 11 && stageIndex == 6) {
                try {
                    webImage = Image.createImage("/web.png");
                    flowerImage = Image.createImage("/chahua_4.png");
                } catch (IOException e) {
                    ErrorLogger.log(e);
                    return;
                }
                webX = 40;
                webTarget = 260;
                webStage = 3;
                webMoving = true;
                unlocked = true;
                // The nested call records screen 11 as the story page's previousScreenId.
                setScene(20);
                return;
            }
            if (previousScreenId != 12 || stageIndex != 6) {
                return;
            }
            scene = 6;
        }
    }

    /**
     * Creates 30 sparkles with random x, delay and speed, and sets the respawn band to x 0 to 240
     * above the top of the screen.
     */
    private static void initSparkles(int left, int top, int width, int height) {
        sparkles = new short[30][6];
        for (int i = 0; i < sparkles.length; i++) {
            sparkles[i][0] = (short) GraphicsUtil.random(0, 240);
            sparkles[i][1] = (short) GraphicsUtil.random(0, 0);
            sparkles[i][2] = (short) GraphicsUtil.random(100);
            sparkles[i][3] = (short) GraphicsUtil.random(5, 15);
            sparkles[i][4] = (short) GraphicsUtil.random(2);
            sparkles[i][5] = (short) GraphicsUtil.random(10, 30);
        }
        sparkleLeft = 0;
        sparkleTop = 0;
        sparkleWidth = 240;
    }

    /**
     * Draws each sparkle whose delay has run out as a small white cross with a coloured centre.
     */
    private static void drawSparkles(Graphics graphics) {
        for (int i = 0; i < sparkles.length; i++) {
            if (sparkles[i][2] <= 0) {
                short x = sparkles[i][0];
                short y = sparkles[i][1];
                graphics.setColor(16777215);
                graphics.drawLine(x, y - 1, x, y + 1);
                graphics.drawLine(x - 1, y, x + 1, y);
                graphics.setColor(16776960);
                graphics.drawLine(x, y, x, y);
            }
        }
    }

    /**
     * Counts down each sparkle's delay, then moves it down by its speed; past y 320 it restarts 10
     * px above sparkleTop at a random x with a new delay and speed.
     */
    private static void updateSparkles() {
        for (int i = 0; i < sparkles.length; i++) {
            if (sparkles[i][2] > 0) {
                sparkles[i][2]--;
            } else {
                short x = sparkles[i][0];
                int y = sparkles[i][1] + sparkles[i][3];
                sparkles[i][0] = (short) x;
                sparkles[i][1] = (short) y;
                if (y > 320) {
                    sparkles[i][0] = (short) GraphicsUtil.random(sparkleLeft, sparkleLeft + sparkleWidth);
                    sparkles[i][1] = (short) (sparkleTop - 10);
                    sparkles[i][2] = (short) GraphicsUtil.random(30);
                    sparkles[i][3] = (short) (GraphicsUtil.random(15) + 1);
                }
            }
        }
    }

    /**
     * Restarts the title animation clock and its closing frames.
     */
    private static void resetSceneTimer() {
        frameCounter = 0;
        flowerCount = 0;
    }

    private static void drawAt(Image img, int x, int y, int anchor) {
        screenGraphics.drawImage(img, x, y, anchor);
    }

    /**
     * Draws frame of sprites[sheet] at x, y without flipping.
     */
    private static void drawSprite(int sheet, int frame, int x, int y, boolean flipX, boolean flipY, int extra) {
        sprites[sheet].drawFrame(0, frame, x, y, false, false, 0);
    }

    /**
     * Draws a 12 by 16 grid of black squares centred in 20-px cells and returns true when the step
     * is done. Expanding grows each square by 2 px a call: curtainStep 5 draws 10-px squares at
     * offset 5, and at step 10 it returns true without drawing, leaving curtainStep at 11.
     * Shrinking runs from step 10 (full cells) to 20 (nothing), then resets curtainStep to 0.
     */
    private static boolean drawFade(Graphics g, int clipW, int clipH, int cols, int rows, int color, int step,
            boolean expanding) {
        g.setColor(0);
        int blockX;
        int blockY;
        int w;
        int h;
        if (expanding) {
            blockX = 10 - curtainStep;
            blockY = 10 - curtainStep;
            w = 2 * curtainStep;
            h = 2 * curtainStep;
            if (blockX <= 0 && blockY <= 0) {
                curtainStep++;
                return true;
            }
        } else {
            blockX = curtainStep - 10;
            blockY = curtainStep - 10;
            w = 20 - 2 * (curtainStep - 10);
            h = 20 - 2 * (curtainStep - 10);
            if (w <= 0 && h <= 0) {
                curtainStep = 0;
                return true;
            }
        }
        curtainStep++;
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 12; x++) {
                g.fillRect(blockX + x * 20, blockY + y * 20, w, h);
            }
        }
        return false;
    }

    /**
     * Draws the background of a screen once painting has begun, and leaves a full-screen clip.
     */
    public static void drawBackground(int screen) {
        if (screenGraphics != null) {
            switch (screen) {
                case 2:
                    screenGraphics.drawImage(bgImage, 0, 0, 0);
                    break;
                case 3:
                case 30:
                    screenGraphics.drawImage(bgImage, 0, 0, 0);
                    break;
                case 4:
                case 13:
                case 28:
                case 270:
                    if (backgroundImage != null) {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    }
                    // Two pairs of frames 255 px apart drift in opposite directions: sweepA rises
                    // 2 a frame and wraps from above 130 to 103, sweepB falls 2 and wraps from
                    // below 120 to 133.
                    spriteSheet.drawFrame(0, 24, 10, sweepA, false, false, 0);
                    spriteSheet.drawFrame(0, 24, 10, sweepA + 255, false, false, 0);
                    spriteSheet.drawFrame(0, 24, 240, sweepB, false, false, 0);
                    spriteSheet.drawFrame(0, 24, 240, sweepB + 255, false, false, 0);
                    if ((sweepA += 2) > 130) {
                        sweepA = 103;
                    }
                    if ((sweepB -= 2) < 120) {
                        sweepB = 133;
                    }
                    break;
                case 5:
                case 15:
                    if (backgroundImage != null) {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    }
                    break;
                case 6:
                case 11:
                    if (backgroundImage != null) {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    }
                    if (logoImage != null) {
                        screenGraphics.drawImage(logoImage, 120, 50, 3);
                    }
                    break;
                case 22:
                case 29:
                    if (backgroundImage != null) {
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    }
                    break;
                default:
                    break;
            }
            screenGraphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * About page: opens the panel, then scrolls texts[13] up 6 px a frame inside y 55 to 255,
     * restarting from 255; the right soft key returns to the main menu.
     */
    private static void drawScrollText() {
        if (drawCurtain(55, 200)) {
            // Each frame of the opening panel resets the scroll so the text starts from the
            // bottom.
            aboutScroll = 255;
            return;
        }
        drawMenuExtra(8);
        drawMenuTitle(8);
        screenGraphics.setColor(57087);
        screenGraphics.setClip(0, 55, 240, 200);
        GraphicsUtil.drawWrapped(screenGraphics, texts[13], 0, new int[]{0, 0, aboutScroll, 240, 320}, 17);
        if ((aboutScroll -= 6) < -145) {
            aboutScroll = 255;
        }
        if (isHeld(131072)) {
            setScene(3);
        }
    }

    /**
     * Six help pages: left goes back, fire or right goes forward, both clamped to 0 to 5, and the
     * right soft key leaves to the previous screen.
     */
    private static void drawHelp() {
        // Missing images are loaded at the start of each frame, since setScene drops them on every
        // screen change.
        for (int i = 0; i < helpImages.length; i++) {
            if (helpImages[i] == null) {
                try {
                    helpImages[i] = Image.createImage("/help_" + (i + 1) + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (drawCurtain(60, 180)) {
            return;
        }
        drawMenuExtra(6);
        drawMenuTitle(6);
        if (helpPage == 0) {
            drawTextLines(0, "8504", 0, 120, 70, 1, 240, 2);
            drawTextLines(0, "x3", 0, 215, 85, 1, 240, 3);
            screenGraphics.setClip(0, 0, 240, 320);
            spriteSheet.drawFrame(0, 1, 0, 60, false, false, 0);
            spriteSheet.drawFrame(0, 2, 0, 60, false, false, 0);
            spriteSheet.drawFrame(0, 8, 180, 85, false, false, 0);
            spriteSheet.drawFrame(0, 39, 220, 170, false, false, 0);
            for (int i = 0; i < 3; i++) {
                spriteSheet.drawFrame(0, 9, 180 + i * 15, 65, false, false, 0);
            }
            for (int i = 0; i < 5; i++) {
                spriteSheet.drawFrame(0, frameCounter % 5 + 3, 0, 60 + (25 + (i << 3)), false, false, 0);
            }
            drawTable(helpPage);
        } else if (helpPage == 1) {
            // Going back from page 2 returns the help actor to the pool.
            if (helpSprite != null) {
                releaseActor(helpSprite.slot);
                helpSprite = null;
            }
            itemSheet.drawFrame(0, frameCounter % 3 + 4, 40, 80, false, false, 0);
            itemSheet.drawFrame(0, frameCounter % 3 + 1, 40, 105, false, false, 0);
            itemSheet.drawFrame(0, frameCounter % 3 + 7, 40, 130, false, false, 0);
            itemSheet.drawFrame(0, frameCounter % 3 + 20, 40, 155, false, false, 0);
            itemSheet.drawFrame(0, frameCounter % 3 + 23, 40, 178, false, false, 0);
            itemSheet.drawFrame(0, frameCounter % 5 + 15, 40, 200, false, false, 0);
            itemSheet.drawFrame(0, frameCounter % 5 + 10, 40, 220, false, false, 0);
            drawTable(helpPage);
        } else if (helpPage == 2) {
            // Pages are reached one step at a time, so pages 3 to 5 find the actor created here.
            if (helpSprite == null) {
                helpSprite = Actor.create(6, 32, -1, 7680, 51200, -1, 0, -1, false, false);
            }
            helpSprite.setAnimation(32);
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(helpImages[0], 100, 80, 0);
        } else if (helpPage == 3) {
            helpSprite.setAnimation(31);
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(helpImages[1], 100, 80, 0);
        } else if (helpPage == 4) {
            helpSprite.setAnimation(31);
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(helpImages[2], 100, 80, 0);
        } else if (helpPage == 5) {
            helpSprite.setAnimation(33);
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(helpImages[3], 100, 80, 0);
        }
        spriteSheet.drawFrame(0, 32, 120, 260, false, false, 0);
        drawTextLines(0, (helpPage + 1) + "/" + 6, 0, 120, 230, 1, 240, 2);
        spriteSheet.drawFrame(0, 26, 120 - (frameCounter % 3 == 0 ? 20 : 21), 233, true, false, 0);
        spriteSheet.drawFrame(0, 26, 120 + (frameCounter % 3 == 0 ? 20 : 21), 233, false, false, 0);
        screenGraphics.setColor(57087);
        GraphicsUtil.drawMarquee(screenGraphics, texts[22 + helpPage], 10, 261, 220, 20, 3);
        if (helpSprite != null) {
            helpSprite.draw();
        }
        if (isHeld(4)) {
            if (--helpPage < 0) {
                helpPage = 0;
            }
        } else if (isHeld(1048584)) {
            if (++helpPage >= 5) {
                helpPage = 5;
            }
        } else if (isHeld(131072)) {
            // The actor goes back to the pool before leaving, so its slot does not stay active.
            if (helpSprite != null) {
                releaseActor(helpSprite.slot);
                helpSprite = null;
            }
            playSound(1);
            setScene(previousScreenId);
        }
    }

    /**
     * Sound and music toggles. 1114124 is fire, left soft, left and right, so any of them flips
     * the selected row.
     */
    private static void drawSettings() {
        if (drawCurtain(70, 90)) {
            return;
        }
        drawMenuExtra(7);
        drawMenuTitle(7);
        if (isHeld(1)) {
            selection--;
            playSound(0);
        } else if (isHeld(2)) {
            selection++;
            playSound(0);
        }
        if (selection < 0) {
            selection = 1;
        } else if (selection > 1) {
            selection = 0;
        }
        if (isHeld(1114124)) {
            playSound(1);
            if (selection == 0) {
                soundOn = !soundOn;
                return;
            }
            if (selection == 1) {
                // Turning music on replays currentMusic unless settings were opened from the main
                // menu; turning it off, or on from the main menu, stops the player.
                if ((musicOn = !musicOn) && previousScreenId != 3) {
                    playMusic(currentMusic);
                    return;
                }
                GraphicsUtil.stopPlayer(bgmPlayer);
            }
        } else if (isHeld(131072)) {
            playSound(1);
            setScene(previousScreenId);
        }
    }

    /**
     * Confirm logic of the results screen. Until all seven lines are shown, confirm reveals one
     * more. Then the path entered from play restarts the stage or goes to loading screen 6, and
     * the other path advances stageIndex, with story pages 1 and 2 after stages 0 and 4.
     */
    private static void drawStageResult() throws IOException {
        if (drawCurtain(30, 240)) {
            return;
        }
        drawMenuExtra(13);
        drawMenuTitle(13);
        if (previousScreenId == 12) {
            if (isHeld(1114112)) {
                if (stepCount < 7) {
                    stepCount++;
                } else {
                    playSound(1);
                    setScene(11);
                    Actor.lives = 3;
                    // Restores the score as it was after the last cleared stage.
                    totalScore = finalScore;
                    StageManager.reset();
                }
            } else if (isHeld(131072)) {
                if (stepCount < 7) {
                    stepCount++;
                } else {
                    playSound(1);
                    setScene(6);
                }
            }
        } else if (isHeld(1179648)) {
            if (stepCount < 7) {
                stepCount++;
            } else if (stageIndex == 0) {
                webImage = Image.createImage("/web.png");
                flowerImage = Image.createImage("/chahua_2.png");
                stageIndex++;
                webX = 40;
                webTarget = 260;
                webStage = 1;
                webMoving = true;
                playSound(1);
                setScene(20);
                GraphicsUtil.stopPlayer(bgmPlayer);
            } else if (stageIndex == 4) {
                webImage = Image.createImage("/web.png");
                flowerImage = Image.createImage("/chahua_3.png");
                stageIndex++;
                webX = 40;
                webTarget = 260;
                webStage = 2;
                webMoving = true;
                playSound(1);
                setScene(20);
                GraphicsUtil.stopPlayer(bgmPlayer);
            } else {
                stageIndex++;
                playSound(1);
                setScene(11);
                GraphicsUtil.stopPlayer(bgmPlayer);
            }
        }
        if (previousScreenId == 12) {
            drawSoftKeys(4, 2);
        }
    }

    /**
     * Four item rows 43 px apart, each with a bought mark; confirm sends the purchase for the
     * selected row and opens status screen 23, and the right soft key returns to play.
     */
    private static void drawShop() {
        spriteSheet.drawFrame(0, 17, 60, 5, false, false, 0);
        spriteSheet.drawFrame(0, 15, 120, 60, false, true, 0);
        spriteSheet.drawFrame(0, 15, 120, 270, false, false, 0);
        for (int i = 0; i < 4; i++) {
            spriteSheet.drawFrame(0, 19, 120, 65 + i * 43, false, false, 0);
        }
        spriteSheet.drawFrame(0, 20, 120, 65 + selection * 43, false, false, 0);
        spriteSheet.drawFrame(0, 32, 120, 240, false, false, 0);
        screenGraphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 4; i++) {
            sprites[46].drawFrame(0, i, 25, 75 + i * 43, false, false, 0);
            sprites[46].drawFrame(0, i + 5, 60, 80 + i * 43, false, false, 0);
            sprites[46].drawFrame(0, SmsPurchase.completedCounts[i] == 0 ? 11 : 10, 180, 80 + i * 43, false,
                    false, 0);
        }
        sprites[46].drawFrame(0, 4, 100, 12, false, false, 0);
        screenGraphics.setColor(57087);
        GraphicsUtil.drawMarquee(screenGraphics, null, 10, 240, 220, 20, 3);
        if (isHeld(1)) {
            selection--;
            playSound(0);
        } else if (isHeld(2)) {
            selection++;
            playSound(0);
        } else if (isHeld(1114112)) {
            SmsPurchase.trySend((byte) selection);
            setScene(23);
        } else if (isHeld(131072)) {
            setScene(12);
        }
        // Cursor wraps over purchaseItems.length - 1 entries, which is four with five names.
        if (selection < 0) {
            selection = purchaseItems.length - 2;
            return;
        }
        if (selection > purchaseItems.length - 2) {
            selection = 0;
        }
    }

    /**
     * Four entries: resume (replays music), settings, help and quit to menu. The music is stopped
     * every frame while this is shown.
     */
    private static void drawPauseMenu() {
        GraphicsUtil.stopPlayer(bgmPlayer);
        if (drawCurtain(60, 180)) {
            return;
        }
        drawMenuExtra(10);
        drawMenuTitle(10);
        if (isHeld(5)) {
            selection--;
            playSound(0);
        } else if (isHeld(10)) {
            selection++;
            playSound(0);
        }
        if (isHeld(0x100000 | 0x10000)) {
            if (selection == 0) {
                playMusic(currentMusic);
                setScene(12);
            } else if (selection == 1) {
                setScene(29);
            } else if (selection == 2) {
                setScene(28);
            } else if (selection == 3) {
                setScene(17);
            }
            playSound(1);
        } else if (isHeld(131072)) {
            playMusic(currentMusic);
            playSound(1);
            setScene(12);
        }
        if (selection < 0) {
            selection = 3;
            return;
        }
        if (selection > 3) {
            selection = 0;
        }
    }

    /**
     * Fire matches both key checks, so the first action wins.
     */
    private static void drawMoreGames() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        if (endingImage != null) {
            screenGraphics.drawImage(endingImage, 120, 160, 3);
        }
        screenGraphics.setColor(16777215);
        GraphicsUtil.drawWrapped(screenGraphics, promoText + "|studio.example", 0, new int[]{0, 73, 120, 99, 320}, 20);
        if (isHeld(0x100000 | 0x10000)) {
            playSound(1);
            try {
                midlet.platformRequest("http://wap.portal.example/?from=game");
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            quitRequested = true;
            return;
        }
        if (isHeld(0x100000 | 0x20000)) {
            playSound(1);
            quitRequested = true;
        }
    }

    /**
     * Saves in the background first and marks loadState -1 once written, so the save is not
     * repeated.
     */
    private static void drawQuitDialog() {
        if (loadState == 1 && saveInBackground()) {
            loadState = -1;
        }
        if (drawCurtain(100, 150)) {
            return;
        }
        drawMenuExtra(9);
        drawMenuTitle(9);
        if (isHeld(1114112)) {
            playSound(1);
            quitRequested = true;
            return;
        }
        if (isHeld(131072)) {
            playSound(1);
            setScene(3);
        }
    }

    /**
     * Draws the last logo page over the quit dialog and handles its keys, saving first as
     * drawQuitDialog does.
     */
    private static void drawLastLogo() {
        if (loadState == 1 && saveInBackground()) {
            loadState = -1;
        }
        if (endingImage == null) {
            try {
                endingImage = Image.createImage("/logo/last.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.drawImage(endingImage, 120, 160, 3);
        screenGraphics.setColor(16777215);
        screenGraphics.drawString(labels[28], 120, 190, 17);
        screenGraphics.drawString(labels[30], 10, 310, 36);
        screenGraphics.drawString(labels[29], 230, 310, 40);
        if (isHeld(1114112)) {
            playSound(1);
            // Back in the menu, the loading screens and the next quit page save again.
            if (loadState == -1) {
                loadState = 1;
            }
            setScene(3);
            return;
        }
        if (isHeld(131072)) {
            playSound(1);
            setScene(31);
        }
    }

    /**
     * Draws the play HUD and handles the play-screen keys: pause, shop and the bought weapon
     * cycle. It also runs the boss bar and the dialog box.
     */
    private static void drawHud() {
        if (Actor.player == null) {
            return;
        }
        // Each label rises 5 px a frame and is dropped once its offset passes -50, so it shows for
        // 11 frames (offsets 0 to -50).
        for (int i = 0; i < bonusValues.length; i++) {
            if (bonusValues[i] != 0) {
                drawTextLines(0, "+" + bonusValues[i], 0, popupPos[i << 1] - 10,
                        popupPos[(i << 1) + 1] - 10 + bonusOffsets[i], 1, 240, 0);
                bonusOffsets[i] -= 5;
                if (bonusOffsets[i] < -50) {
                    bonusValues[i] = 0;
                    bonusOffsets[i] = 0;
                }
            }
        }
        drawTextLines(0, "" + totalScore, 0, 100, 10, 4, 240, 2);
        spriteSheet.drawFrame(0, 64, 210, 25, false, false, 0);
        // bombCount -1 draws three icons; otherwise one per bomb, aligned to the right.
        if (Actor.bombCount == -1) {
            for (int i = 0; i < 3; i++) {
                spriteSheet.drawFrame(0, 8, 175 + i * 18, 25, false, false, 0);
            }
        } else {
            for (int n = Actor.bombCount; n > 0; n--) {
                spriteSheet.drawFrame(0, 8, 228 - n * 18, 25, false, false, 0);
            }
        }
        screenGraphics.setClip(0, 0, 240, 320);
        spriteSheet.drawFrame(0, 1, 0, 0, false, false, 0);
        // Health bar width is hp as a percent of 75 px: hp 30 of 120 gives 25%, and 25 * 75 / 100
        // = 18 px.
        clipTo(20, 13, Actor.player.hp * 100 / Actor.player.maxHp * 75 / 100, 8);
        spriteSheet.drawFrame(0, 2, 0, 0, false, false, 0);
        screenGraphics.setClip(0, 0, 240, 320);
        // The charge icon blinks when bombCharge is above 90 and a bomb is available (count above
        // 0 or -1).
        if (Actor.bombCount > 0 && Actor.bombCharge > 90 || Actor.bombCount == -1 && Actor.bombCharge > 90) {
            spriteSheet.drawFrame(0, frameCounter % 2 + 59, 193, 8, false, false, 0);
        } else {
            spriteSheet.drawFrame(0, 61, 193, 8, false, false, 0);
        }
        for (int i = 0; i < Actor.lives - 1; i++) {
            spriteSheet.drawFrame(0, Actor.planeType == 0 ? 9 : 42, 40 + i * 15, 25, false, false, 0);
        }
        for (int i = 0; i < maxSpawns; i++) {
            spriteSheet.drawFrame(0, frameCounter % 5 + 3, 0, 25 + (i << 3), false, false, 0);
        }
        // Used charges, counted from the top slot down, are drawn over with frame 6.
        for (int i = maxSpawns - 1; i >= maxSpawns - Actor.usedCharges; i--) {
            spriteSheet.drawFrame(0, 6, 0, 25 + (i << 3), false, false, 0);
        }
        // Flash steps 1 to 4 shrink the flash; the next step ends it.
        if (hitFlash) {
            switch (flashStep) {
                case 1:
                    GraphicsUtil.drawFlash(screenGraphics, 16777215, flashX - 30, flashY - 30, 80, 80, 0);
                    break;
                case 2:
                    GraphicsUtil.drawFlash(screenGraphics, 16777215, flashX - 20, flashY - 20, 60, 60, 60);
                    break;
                case 3:
                    GraphicsUtil.drawFlash(screenGraphics, 16777215, flashX - 10, flashY - 10, 40, 40, 120);
                    break;
                case 4:
                    GraphicsUtil.drawFlash(screenGraphics, 16777215, flashX, flashY, 20, 20, 180);
                    break;
                default:
                    hitFlash = false;
                    flashStep = 0;
                    break;
            }
            flashStep++;
        }
        if (isHeld(65536) && !dialogOpen) {
            playSound(1);
            setScene(16);
        }
        if (isHeld(131072) && !dialogOpen) {
            playSound(1);
            setScene(22);
        }
        // With item 2 bought, fire cycles weaponStage 0, -2, -3 and back to 0, setting weapons 17,
        // 39 and 21.
        if (isHeld(1048576) && SmsPurchase.completedCounts[2] != 0 && !dialogOpen) {
            switch (Actor.weaponStage) {
                case -3:
                    Actor.player.setWeapon(21);
                    Actor.weaponStage = 0;
                    Actor.weaponAnim = 21;
                    break;
                case -2:
                    Actor.player.setWeapon(39);
                    Actor.weaponStage = -3;
                    Actor.weaponAnim = 39;
                    break;
                case 0:
                    Actor.player.setWeapon(17);
                    Actor.weaponStage = -2;
                    Actor.weaponAnim = 17;
                    break;
                default:
                    break;
            }
        }
        // While bonusActive, the boss icon slides to x 220 and then the bar fills 2 per frame to
        // 100, which ends the fill; otherwise the bar shows boss hp as a percent.
        if (Actor.boss != null) {
            if (bonusActive && Actor.bossEntering) {
                spriteSheet.drawFrame(0, 31, Actor.bossEntering ? priceX : 220, 160, false, false, 0);
                if (--priceX < 220) {
                    priceX = 220;
                    drawPowerBar(214, 65, 195, bossBarFill, 7, true, true);
                    if ((bossBarFill += 2) > 100) {
                        bossBarFill = 100;
                        bonusActive = false;
                    }
                }
            } else if (Actor.bossEntering) {
                spriteSheet.drawFrame(0, 31, Actor.bossEntering ? priceX : 220, 160, false, false, 0);
                drawPowerBar(214, 65, 195, Actor.boss.hp * 100 / Actor.boss.maxHp, 7, true, true);
            } else if (!Actor.bossEntering) {
                spriteSheet.drawFrame(0, 31, Actor.bossEntering ? priceX : 220, 160, false, false, 0);
                drawPowerBar(214, 65, 195, Actor.boss.hp * 100 / Actor.boss.maxHp, 7, true, true);
            }
        }
        if (dialogOpen && !skipText) {
            // first digit: speaker side, second digit: portrait index
            String line;
            // Example: a line starting "15" puts the portrait on side 1, drawn unflipped at the
            // left, and uses npcImages[3]; a second digit of 2 or less uses npcImages[0].
            int side = Integer.parseInt((line = stageTexts[selectedItem]).substring(0, 1));
            int portrait;
            if ((portrait = Integer.parseInt(line.substring(1, 2))) > 2) {
                portrait -= 2;
            } else {
                portrait = 0;
            }
            // Steps 0 to 3 grow the box and slide the portrait in by a third of its width per
            // step. Later frames reach default, which pins the step at 3, so the increment below
            // makes it 4 and the text is drawn.
            switch (dialogStep) {
                case 0:
                    if (npcImages[portrait] != null) {
                        if (side == 1) {
                            boxSlide = -npcImages[portrait].getWidth();
                        } else {
                            boxSlide = 240 + npcImages[portrait].getWidth();
                        }
                        boxX = 25;
                        boxY = 278;
                        boxW = 190;
                        boxH = 2;
                        GraphicsUtil.fillAlpha(screenGraphics, boxX, boxY, boxW, boxH, -1627389952);
                    }
                    break;
                case 1:
                    if (npcImages[portrait] != null) {
                        if (side == 1) {
                            boxSlide += npcImages[portrait].getWidth() / 3;
                        } else {
                            boxSlide -= npcImages[portrait].getWidth() / 3;
                        }
                        boxX = 25;
                        boxY = 270;
                        boxW = 190;
                        boxH = 20;
                        GraphicsUtil.fillAlpha(screenGraphics, boxX, boxY, boxW, boxH, -1627389952);
                    }
                    break;
                case 2:
                    if (npcImages[portrait] != null) {
                        if (side == 1) {
                            boxSlide += npcImages[portrait].getWidth() / 3;
                        } else {
                            boxSlide -= npcImages[portrait].getWidth() / 3;
                        }
                        boxX = 18;
                        boxY = 260;
                        boxW = 204;
                        boxH = 40;
                    }
                    break;
                case 3:
                    if (npcImages[portrait] != null) {
                        if (side == 1) {
                            boxSlide += npcImages[portrait].getWidth() / 3;
                        } else {
                            boxSlide -= npcImages[portrait].getWidth() / 3;
                        }
                        boxX = 2;
                        boxY = 250;
                        boxW = 236;
                        boxH = 60;
                        GraphicsUtil.fillAlpha(screenGraphics, boxX, boxY, boxW, boxH, -1627389952);
                    }
                    break;
                default:
                    dialogStep = 3;
                    GraphicsUtil.fillAlpha(screenGraphics, boxX, boxY, boxW, boxH, -1627389952);
                    spriteSheet.drawFrame(0, frameCounter % 4 + 47, 220, 310, false, false, 0);
                    break;
            }
            if (npcImages[portrait] != null) {
                screenGraphics.setClip(0, 0, 240, 320);
                if (side == 1) {
                    screenGraphics.drawImage(npcImages[portrait], boxSlide, 248, 36);
                } else {
                    screenGraphics.drawRegion(npcImages[portrait], 0, 0, npcImages[portrait].getWidth(),
                            npcImages[portrait].getHeight(), 2, boxSlide, 248, 40);
                }
            }
            screenGraphics.setColor(2077173);
            screenGraphics.drawRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
            screenGraphics.setColor(732007);
            screenGraphics.drawRect(boxX, boxY, boxW, boxH);
            dialogStep++;
            // No text until the box is fully open and a line is selected.
            if (selectedItem == -1 || dialogStep != 4) {
                return;
            }
            textCursor = drawWrappedText(line.substring(2), screenGraphics, textCursor[0], textCursor[1], 20, 260,
                    190, 40, 2);
            // drawWrappedText advances selectedItem after the last page of a line; past lastItem
            // the dialog closes and play resumes.
            if (selectedItem > lastItem) {
                selectedItem = -1;
                lastItem = -1;
                skipText = true;
                dialogOpen = false;
                dialogStep = 0;
            }
        }
    }

    /**
     * Reveals two start banners 16 px at a time, 4 columns and then 7, advancing on even frames
     * with a white block at the next column on odd frames. After both are done it waits 31 more
     * even frames, resets its counters and returns true.
     */
    private static boolean drawIntroAnimation() {
        screenGraphics.setClip(90, 90, 16 * stepX, 16);
        screenGraphics.drawImage(beginImages[0], 90, 90, 0);
        screenGraphics.setClip(75, 115, 16 * stepY, 16);
        screenGraphics.drawImage(beginImages[1], 75, 115, 0);
        if (frameCounter % 2 != 0) {
            if (stepX <= 3) {
                screenGraphics.setColor(16777215);
                screenGraphics.setClip(90 + 16 * stepX, 90, 16, 16);
                screenGraphics.fillRect(90 + 16 * stepX, 90, 16, 16);
            } else if (stepY <= 6) {
                screenGraphics.setColor(16777215);
                screenGraphics.setClip(75 + 16 * stepY, 115, 16, 16);
                screenGraphics.fillRect(75 + 16 * stepY, 115, 16, 16);
            }
        }
        if (frameCounter % 2 == 0) {
            if (stepX > 3) {
                if (stepY > 6) {
                    if (stepTimer > 30) {
                        stepX = 0;
                        stepY = 0;
                        stepTimer = 0;
                        return true;
                    }
                    stepTimer++;
                } else {
                    stepY++;
                }
            } else {
                stepX++;
            }
        }
        return false;
    }

    /**
     * Only the right text is drawn, aligned right at the bottom.
     */
    private static void drawLabel(String left, String right) {
        screenGraphics.setColor(1433326);
        screenGraphics.setClip(0, 0, 240, 320);
        if (right != null) {
            screenGraphics.drawString(right, 235, 310, 40);
        }
    }

    /**
     * Left kinds 1 and 4 draw a key with texts[10] or labels[4]; right kinds 2, 1, 3 and 5 draw
     * texts[11], texts[10], a bare icon or labels[9]. Nothing is drawn while a dialog is open.
     */
    private static void drawSoftKeys(int left, int right) {
        if (!dialogOpen) {
            screenGraphics.setClip(0, 0, 240, 320);
            if (left == 1) {
                spriteSheet.drawFrame(0, 23, 40, 308, false, false, 0);
                drawTextLines(0, texts[10], 0, 45, 302, 1, 240, 1);
            } else if (left == 4) {
                spriteSheet.drawFrame(0, 23, 40, 308, false, false, 0);
                drawTextLines(0, labels[4], 0, 45, 302, 1, 240, 1);
            }
            if (right == 2) {
                spriteSheet.drawFrame(0, 23, 200, 308, true, false, 0);
                drawTextLines(0, texts[11], 0, 195, 302, 1, 240, 1);
                return;
            }
            if (right == 3) {
                spriteSheet.drawFrame(0, 57, 20, 300, true, false, 0);
                return;
            }
            if (right == 1) {
                spriteSheet.drawFrame(0, 23, 200, 308, true, false, 0);
                drawTextLines(0, texts[10], 0, 195, 302, 1, 240, 1);
                return;
            }
            if (right == 5) {
                drawTextLines(0, labels[9], 0, 220, 305, 1, 240, 1);
            }
        }
    }

    /**
     * Draws the text part of a screen. Case 13 also computes the result bonuses and updates
     * scores, the run total and the unlocked stage count.
     */
    private static void drawMenuTitle(int screen) {
        screenGraphics.setClip(0, 0, 240, 320);
        switch (screen) {
            case 0:
                screenGraphics.setColor(16777215);
                screenGraphics.drawString("menu_string[MENU_INDEX_14]", 120, 160, 3);
                return;
            case 1:
                if (frameCounter % 5 != 0) {
                    screenGraphics.setColor(16777215);
                    drawTextLines(0, texts[3], 0, 120, 270, 1, 240, 1);
                    return;
                }
                break;
            case 3:
                return;
            case 4: {
                spriteSheet.drawFrame(0, 62, 120, selection == 0 ? 270 : 248, false, false, 0);
                drawTextLines(0, labels[11], 0, 120, 242, 1, 240, 1);
                drawTextLines(0, labels[10], 0, 120, 268, 1, 240, 1);
                selectedPage = selection;
                return;
            }
            // Rows of the open stages with their best score on the current page, a rank frame per
            // score, locked frames for the rest, and the page total.
            case 5: {
                drawTextLines(0, texts[14], 0, 50, 20, 1, 240, 1);
                if (unlockedCount > 1) {
                    drawTextLines(0, texts[15], 0, 50, 60, 1, 240, 1);
                }
                if (unlockedCount > 2) {
                    drawTextLines(0, texts[16], 0, 50, 100, 1, 240, 1);
                }
                if (unlockedCount > 3) {
                    drawTextLines(0, texts[17], 0, 50, 140, 1, 240, 1);
                }
                if (unlockedCount > 4) {
                    drawTextLines(0, texts[18], 0, 50, 180, 1, 240, 1);
                }
                if (unlockedCount > 5) {
                    drawTextLines(0, texts[19], 0, 50, 220, 1, 240, 1);
                }
                drawTextLines(0, texts[21], 0, 50, 260, 1, 240, 3);
                for (int i = 0; i < unlockedCount; i++) {
                    drawTextLines(0, texts[20], 0, 120, 20 + i * 40, 1, 240, 1);
                    drawTextLines(0, "" + scores[i + selectedPage * 6], 0, 160, 35 + i * 40, 8, 240, 1);
                }
                for (int i = 0; i < unlockedCount; i++) {
                    // Rank frames by score: above 0 and below 3500 gives 14, then 13, 12 and 11
                    // from 3500, 5000 and 6500, and 10 from 7000; 0 or less gives 0. Example: 5200
                    // gives 12.
                    int rank;
                    if (scores[i + selectedPage * 6] > 0 && scores[i + selectedPage * 6] < 3500) {
                        rank = 14;
                    } else if (scores[i + selectedPage * 6] >= 3500 && scores[i + selectedPage * 6] < 5000) {
                        rank = 13;
                    } else if (scores[i + selectedPage * 6] >= 5000 && scores[i + selectedPage * 6] < 6500) {
                        rank = 12;
                    } else if (scores[i + selectedPage * 6] >= 6500 && scores[i + selectedPage * 6] < 7000) {
                        rank = 11;
                    } else if (scores[i + selectedPage * 6] >= 7000) {
                        rank = 10;
                    } else {
                        rank = 0;
                    }
                    spriteSheet.drawFrame(0, rank, 170, 18 + i * 40, false, false, 0);
                }
                for (int j = unlockedCount; j < 6; j++) {
                    spriteSheet.drawFrame(0, 30, 90, 28 + j * 40, false, false, 0);
                }
                drawTextLines(0, "" + (scores[0 + selectedPage * 6] + scores[1 + selectedPage * 6]
                        + scores[2 + selectedPage * 6] + scores[3 + selectedPage * 6] + scores[4 + selectedPage * 6]
                        + scores[5 + selectedPage * 6]), 0, 200, 260, 8, 240, 1);
                return;
            }
            case 6: {
                drawTextLines(0, texts[36], 0, 120, 20, 1, 240, 1);
                return;
            }
            case 7: {
                drawTextLines(0, texts[35], 0, 120, 30, 1, 240, 1);
                drawTextLines(0, texts[28], 0, 90, 94, 1, 240, 1);
                drawTextLines(0, texts[29], 0, 90, 119, 1, 240, 1);
                drawTextLines(0, musicOn ? texts[30] : texts[31], 0, 130, 119, 1, 240, 1);
                drawTextLines(0, soundOn ? texts[30] : texts[31], 0, 130, 94, 1, 240, 1);
                return;
            }
            case 8: {
                drawTextLines(0, texts[8], 0, 120, 20, 1, 240, 1);
                return;
            }
            case 9: {
                drawTextLines(0, texts[12], 0, 120, 160, 1, 240, 1);
                break;
            }
            case 10: {
                drawTextLines(0, texts[34], 0, 120, 88, 1, 240, 1);
                drawTextLines(0, texts[35], 0, 120, 123, 1, 240, 1);
                drawTextLines(0, texts[36], 0, 120, 158, 1, 240, 1);
                drawTextLines(0, texts[37], 0, 120, 193, 1, 240, 1);
                return;
            }
            case 11: {
                drawTextLines(0, texts[38], 0, 120, 140, 1, 240, 1);
                return;
            }
            // High-score table for one score page; left and right switch the page through
            // selection, which is copied to selectedPage here.
            case 12: {
                spriteSheet.drawFrame(0, 15, 120, 0, false, false, 0);
                drawTextLines(0, texts[14], 0, 35, 40, 1, 240, 1);
                drawTextLines(0, texts[15], 0, 35, 75, 1, 240, 1);
                drawTextLines(0, texts[16], 0, 35, 110, 1, 240, 1);
                drawTextLines(0, texts[17], 0, 35, 145, 1, 240, 1);
                drawTextLines(0, texts[18], 0, 35, 180, 1, 240, 1);
                drawTextLines(0, texts[19], 0, 35, 215, 1, 240, 1);
                drawTextLines(0, texts[21], 0, 35, 250, 1, 240, 3);
                drawTextLines(0, selection == 0 ? labels[18] : labels[19], 0, 120, 20, 1, 240, 1);
                selectedPage = selection;
                spriteSheet.drawFrame(0, 26, 120 - (frameCounter % 3 == 0 ? 45 : 46), 25, true, false, 0);
                spriteSheet.drawFrame(0, 26, 120 + (frameCounter % 3 == 0 ? 45 : 46), 25, false, false, 0);
                for (int i = 0; i < 6; i++) {
                    drawTextLines(0, texts[20], 0, 40, 58 + i * 35, 1, 240, 1);
                    drawTextLines(0, "" + scores[i + selectedPage * 6], 0, 145, 55 + i * 35, 8, 240, 1);
                }
                drawTextLines(0, "" + (scores[0 + selectedPage * 6] + scores[1 + selectedPage * 6]
                        + scores[2 + selectedPage * 6] + scores[3 + selectedPage * 6] + scores[4 + selectedPage * 6]
                        + scores[5 + selectedPage * 6]), 0, 120, 280, 8, 240, 1);
                drawTextLines(0, labels[17], 0, 170, 280, 1, 240, 1);
                for (int i = 0; i < unlockedCount; i++) {
                    int rank;
                    if (scores[i + selectedPage * 6] > 0 && scores[i + selectedPage * 6] < 3500) {
                        rank = 14;
                    } else if (scores[i + selectedPage * 6] >= 3500 && scores[i + selectedPage * 6] < 5000) {
                        rank = 13;
                    } else if (scores[i + selectedPage * 6] >= 5000 && scores[i + selectedPage * 6] < 6500) {
                        rank = 12;
                    } else if (scores[i + selectedPage * 6] >= 6500 && scores[i + selectedPage * 6] < 7000) {
                        rank = 11;
                    } else if (scores[i + selectedPage * 6] >= 7000) {
                        rank = 10;
                    } else {
                        rank = 0;
                    }
                    spriteSheet.drawFrame(0, rank, 180, 45 + i * 35, false, false, 0);
                    drawTextLines(0, labels[17], 0, 170, 55 + i * 35, 1, 240, 1);
                }
                return;
            }
            // Bonuses: 100 per bomb left (300 when the count is -1), 5 per percent of health, and
            // 1000 on score page 1. Example: two bombs and 60 of 80 hp give 200 and 75 * 5 = 375.
            case 13: {
                stats[2] = Actor.bombCount < 0 ? 300 : Actor.bombCount * 100;
                stats[3] = Actor.player.hp * 100 / Actor.player.maxHp * 5;
                stats[4] = selectedPage == 0 ? 0 : 1000;
                if (previousScreenId == 12) {
                    drawTextLines(0, labels[26], 0, 120, 50, 1, 240, 1);
                } else {
                    drawTextLines(0, labels[25], 0, 120, 50, 1, 240, 1);
                }
                // Reveals one more line every 8 frames, up to 7.
                if (frameCounter % 8 == 0 && stepCount < 7) {
                    stepCount++;
                }
                if (stepCount > -1) {
                    sprites[5].drawFrame(0, 10 + frameCounter % 5, 23, 80, false, false, 0);
                    drawTextLines(0, "" + stats[0] / 100, 0, 140, 80, 8, 240, 1);
                    drawTextLines(0, "x", 0, 170, 80, 8, 240, 1);
                    drawTextLines(0, "100", 0, 215, 80, 8, 240, 1);
                }
                if (stepCount > 0) {
                    sprites[5].drawFrame(0, 15 + frameCounter % 5, 23, 105, false, false, 0);
                    drawTextLines(0, "" + stats[1] / 50, 0, 140, 105, 8, 240, 1);
                    drawTextLines(0, "x", 0, 170, 105, 8, 240, 1);
                    drawTextLines(0, "50", 0, 215, 105, 8, 240, 1);
                }
                if (stepCount > 1) {
                    drawTextLines(0, labels[20], 0, 30, 130, 1, 240, 1);
                    drawTextLines(0, Actor.bombCount < 0 ? "3" : "" + Actor.bombCount, 0, 140, 130, 8, 240, 1);
                    drawTextLines(0, "x", 0, 170, 130, 8, 240, 1);
                    drawTextLines(0, "100", 0, 215, 130, 8, 240, 1);
                }
                if (stepCount > 2) {
                    drawTextLines(0, labels[21], 0, 30, 155, 1, 240, 1);
                    drawTextLines(0, Actor.player.hp > 0 ? "" + Actor.player.hp * 100 / Actor.player.maxHp : "0", 0,
                            140, 155, 8, 240, 1);
                    drawTextLines(0, "x", 0, 170, 155, 8, 240, 1);
                    drawTextLines(0, "5", 0, 215, 155, 8, 240, 1);
                }
                if (stepCount > 3) {
                    drawTextLines(0, labels[22], 0, 30, 180, 1, 240, 1);
                    drawTextLines(0, selectedPage == 0 ? "0" : "1", 0, 140, 180, 8, 240, 1);
                    drawTextLines(0, "x", 0, 170, 180, 8, 240, 1);
                    drawTextLines(0, "1000", 0, 215, 180, 8, 240, 1);
                }
                drawTextLines(0, labels[17], 0, 158, 215, 1, 240, 1);
                drawTextLines(0, labels[23], 0, 30, 207, 1, 240, 1);
                drawTextLines(0, labels[24], 0, 30, 230, 1, 240, 1);
                // From step 5 on the totals are final: negative stats become 0, the bonuses join
                // totalScore once, and the stage best is updated.
                if (stepCount > 4) {
                    for (int i = 0; i < stats.length; i++) {
                        if (stats[i] <= 0) {
                            stats[i] = 0;
                        }
                    }
                    statValues[0] = stats[0];
                    statValues[1] = stats[1];
                    statValues[2] = stats[2];
                    statValues[3] = stats[3];
                    statValues[4] = stats[4];
                    drawTextLines(0, "" + (statValues[0] + statValues[1] + statValues[2] + statValues[3]
                            + statValues[4] + bonusScore), 0, 130, 208, 8, 240, 1);
                    if (!bonusApplied) {
                        totalScore += stats[2];
                        totalScore += stats[3];
                        totalScore += stats[4];
                        bonusApplied = true;
                    }
                    drawTextLines(0, "" + totalScore, 0, 130, 230, 8, 240, 1);
                    int stageTotal = statValues[0] + statValues[1] + statValues[2] + statValues[3] + statValues[4]
                            + bonusScore;
                    // Runs every frame with the same total, so repeating it changes nothing.
                    if (scores[stageIndex + selectedPage * 6] < stageTotal) {
                        scores[stageIndex + selectedPage * 6] = stageTotal;
                    }
                    if (previousScreenId != 12) {
                        // On the path not entered from play, the total becomes the score a later
                        // retry restores.
                        finalScore = totalScore;
                        // Clearing stage n opens stages up to n + 1 by raising unlockedCount to n
                        // + 2, at most the six stages. Example: clearing stage 2 shows four stages.
                        if (unlockedCount < stageIndex + 2) {
                            unlockedCount = Math.min(stageIndex + 2, 6);
                        }
                    }
                }
                if (stepCount > 5) {
                    int sum;
                    int rank;
                    if ((sum = statValues[0] + statValues[1] + statValues[2] + statValues[3] + statValues[4]
                            + bonusScore) > 0 && sum < 3500) {
                        rank = 14;
                    } else if (sum >= 3500 && sum < 5000) {
                        rank = 13;
                    } else if (sum >= 5000 && sum < 6500) {
                        rank = 12;
                    } else if (sum >= 6500 && sum < 7000) {
                        rank = 11;
                    } else if (sum >= 7000) {
                        rank = 10;
                    } else {
                        rank = 0;
                    }
                    spriteSheet.drawFrame(0, rank, 175, 215, false, false, 0);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the decorations and animated parts of a screen.
     */
    private static void drawMenuExtra(int screen) {
        switch (screen) {
            case 1:
                return;
            case 3: {
                drawTextLines(0, menuItems[selection] < 0 ? "" : texts[menuItems[selection]], 0, 120, 270, 1, 240, 1);
                spriteSheet.drawFrame(0, 26, 105 - (frameCounter % 3 == 0 ? 40 : 41), 275, true, false, 0);
                spriteSheet.drawFrame(0, 26, 140 + (frameCounter % 3 == 0 ? 40 : 41), 275, false, false, 0);
                return;
            }
            case 4:
                spriteSheet.drawFrame(0, 25, subSelection == 0 ? 52 : 187, 285, subSelection != 0, false, 0);
                // The chosen plane's half is shaded. With flip set the gauges grow toward 80, 100
                // and 90, otherwise toward 60, 50 and 50.
                GraphicsUtil.fillAlpha(screenGraphics, subSelection == 0 ? 0 : 120, 215, 120, 106, 1326672079);
                spriteSheet.drawFrame(0, 15, 120, 0, false, false, 0);
                spriteSheet.drawFrame(0, 16, 120, 268, false, false, 0);
                spriteSheet.drawFrame(0, 27 + frameCounter % 3, subSelection == 0 ? 55 : 182, 260, false, false, 0);
                if (selectedPage == 0) {
                    spriteSheet.drawFrame(0, 65 + frameCounter % 3, 120, 282, false, true, 0);
                } else {
                    spriteSheet.drawFrame(0, 65 + frameCounter % 3, 120, 235, false, false, 0);
                }
                sprites[0].drawFrame(0, (subSelection == 0 ? 18 : 12) + frameCounter % 3, 55, 260, false, false, 0);
                sprites[7].drawFrame(0, (subSelection == 0 ? 11 : 1) + frameCounter % 5, 182, 260, false, false, 0);
                spriteSheet.drawFrame(0, 32, 120, 182, false, false, 0);
                screenGraphics.setColor(57087);
                if (subSelection != 0 && !unlocked) {
                    GraphicsUtil.drawMarquee(screenGraphics, labels[34], 10, 185, 220, 20, 2);
                } else {
                    GraphicsUtil.drawMarquee(screenGraphics, labels[33], 10, 185, 220, 20, 2);
                }
                if (flip) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.drawImage(GraphicsUtil.dimImage(playerOneImage), p1X, p1Y, 0);
                    screenGraphics.drawImage(playerTwoImage, p2X, p2Y, 0);
                    // Each bar is clipped to gauge * 72 / 100 px: a gauge of 50 shows 36 px.
                    clipTo(15, 147, gaugeB * 72 / 100, 12);
                    spriteSheet.drawFrame(0, 45, 52, 158, false, false, 0);
                    clipTo(15, 170, gaugeC * 72 / 100, 12);
                    spriteSheet.drawFrame(0, 46, 52, 182, false, false, 0);
                    screenGraphics.setClip(0, 0, 240, 320);
                    spriteSheet.drawFrame(0, 43, 40, 182, false, false, 0);
                    gaugeA += 10;
                    gaugeB += 10;
                    gaugeC += 10;
                    if (gaugeA > 80) {
                        gaugeA = 80;
                    }
                    if (gaugeB > 100) {
                        gaugeB = 100;
                    }
                    if (gaugeC > 90) {
                        gaugeC = 90;
                    }
                    clipTo(15, 124, gaugeA * 72 / 100, 12);
                    spriteSheet.drawFrame(0, 44, 52, 135, false, false, 0);
                } else {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.drawImage(GraphicsUtil.dimImage(playerTwoImage), p2X, p2Y, 0);
                    screenGraphics.drawImage(playerOneImage, p1X, p1Y, 0);
                    clipTo(15, 124, gaugeA * 72 / 100, 12);
                    spriteSheet.drawFrame(0, 44, 52, 135, false, false, 0);
                    clipTo(15, 147, gaugeB * 72 / 100, 12);
                    spriteSheet.drawFrame(0, 45, 52, 158, false, false, 0);
                    clipTo(15, 170, gaugeC * 72 / 100, 12);
                    spriteSheet.drawFrame(0, 46, 52, 182, false, false, 0);
                    screenGraphics.setClip(0, 0, 240, 320);
                    spriteSheet.drawFrame(0, 43, 40, 182, false, false, 0);
                    gaugeA += 10;
                    gaugeB += 10;
                    gaugeC += 10;
                    if (gaugeA > 60) {
                        gaugeA = 60;
                    }
                    if (gaugeB > 50) {
                        gaugeB = 50;
                    }
                    if (gaugeC > 50) {
                        gaugeC = 50;
                    }
                }
                // Steps both pictures 10 px a frame within y 20 to 40 in opposite directions;
                // flipDir changes when p2 reaches 40.
                if (flip) {
                    if (!flipDir) {
                        p1X = 10;
                        if ((p1Y -= 10) < 20) {
                            p1Y = 20;
                        }
                        p2X = 10;
                        if ((p2Y += 10) > 40) {
                            p2Y = 40;
                            flipDir = true;
                        }
                    } else {
                        p1X = 10;
                        if ((p1Y += 10) > 40) {
                            p1Y = 40;
                        }
                        p2X = 10;
                        if ((p2Y -= 10) < 20) {
                            p2Y = 20;
                        }
                    }
                } else if (!flipDir) {
                    p1X = 10;
                    if ((p1Y += 10) > 40) {
                        p1Y = 40;
                    }
                    p2X = 10;
                    if ((p2Y -= 10) < 20) {
                        p2Y = 20;
                    }
                } else {
                    p1X = 10;
                    if ((p1Y -= 10) < 20) {
                        p1Y = 20;
                    }
                    p2X = 10;
                    if ((p2Y += 10) > 40) {
                        p2Y = 40;
                        flipDir = false;
                    }
                }
                break;
            // The glow slides 5 px a frame across the selected stage row and wraps from past 220
            // back to 20.
            case 5:
                for (int i = 0; i < 6; i++) {
                    spriteSheet.drawFrame(0, 19, 120, 13 + i * 40, false, false, 0);
                }
                spriteSheet.drawFrame(0, 20, 120, 13 + selection * 40, false, false, 0);
                spriteSheet.drawFrame(0, 15, 120, 0, false, false, 0);
                screenGraphics.drawImage(glowImage, fadeOffset, 16 + selection * 40, 0);
                if ((fadeOffset += 5) > 220) {
                    fadeOffset = 20;
                }
                break;
            case 6:
                return;
            case 7:
                for (int i = 0; i < 2; i++) {
                    spriteSheet.drawFrame(0, 18, 60, 88 + i * 25, false, false, 0);
                }
                spriteSheet.drawFrame(0, 17, 60, 88 + selection * 25, false, false, 0);
                spriteSheet.drawFrame(0, 26, 120 - (frameCounter % 3 == 0 ? 0 : 1), 100 + selection * 25, true, false,
                        0);
                spriteSheet.drawFrame(0, 26, 120 + (frameCounter % 3 == 0 ? 20 : 21), 100 + selection * 25, false,
                        false, 0);
                return;
            case 8:
                return;
            case 10:
                for (int i = 0; i < 4; i++) {
                    spriteSheet.drawFrame(0, 18, 60, 80 + i * 35, false, false, 0);
                }
                spriteSheet.drawFrame(0, 17, 60, 80 + selection * 35, false, false, 0);
                break;
            case 12:
                return;
            // Frame around the result total boxes.
            case 13:
                screenGraphics.setColor(1272015);
                screenGraphics.fillRect(140, 210, 80, 2);
                screenGraphics.fillRect(140, 250, 80, 2);
                screenGraphics.fillRect(140, 210, 2, 10);
                screenGraphics.fillRect(140, 240, 2, 10);
                screenGraphics.fillRect(220, 210, 2, 10);
                screenGraphics.fillRect(220, 240, 2, 12);
                return;
            default:
                break;
        }
    }

    // Opens a panel from its middle towards topPos..topPos+height; returns true while still opening.
    private static boolean drawCurtain(int topPos, int height) {
        if (firstFrame) {
            // Example for drawCurtain(60, 180): the calls draw the panel at 150..150, 120..180 and
            // 90..210, and the third call returns false because the edges have reached 60 and 240.
            curtainTop = curtainBottom = topPos + height / 2;
            firstFrame = false;
        }
        GraphicsUtil.fillAlpha(screenGraphics, 0, curtainTop, 240, curtainBottom - curtainTop, -1894634678);
        spriteSheet.drawFrame(0, 15, 120, curtainTop, false, true, 0);
        spriteSheet.drawFrame(0, 15, 120, curtainBottom, false, false, 0);
        curtainTop -= 30;
        curtainBottom += 30;
        if (curtainTop <= topPos) {
            curtainTop = topPos;
        }
        if (curtainBottom > topPos + height) {
            curtainBottom = topPos + height;
        }
        if (curtainTop == topPos && curtainBottom == topPos + height) {
            return false;
        }
        return true;
    }

    /**
     * Draws the numbered leader lines for help pages 0 and 1.
     */
    private static void drawTable(int page) {
        screenGraphics.setFont(smallFont);
        screenGraphics.setClip(0, 0, 240, 320);
        switch (page) {
            case 0:
                screenGraphics.setColor(57087);
                screenGraphics.fillRect(22, 126, 2, 40);
                screenGraphics.drawString("1", 20, 169, 0);
                screenGraphics.fillRect(50, 85, 2, 80);
                screenGraphics.drawString("2", 48, 169, 0);
                screenGraphics.fillRect(110, 80, 2, 20);
                screenGraphics.fillRect(80, 100, 32, 2);
                screenGraphics.fillRect(80, 100, 2, 65);
                screenGraphics.drawString("3", 78, 169, 0);
                screenGraphics.fillRect(160, 71, 20, 2);
                screenGraphics.fillRect(160, 71, 2, 50);
                screenGraphics.fillRect(110, 120, 52, 2);
                screenGraphics.fillRect(110, 120, 2, 45);
                screenGraphics.drawString("4", 108, 169, 0);
                screenGraphics.fillRect(188, 103, 2, 30);
                screenGraphics.fillRect(140, 133, 50, 2);
                screenGraphics.fillRect(140, 133, 2, 32);
                screenGraphics.drawString("5", 138, 169, 0);
                screenGraphics.fillRect(170, 150, 30, 2);
                screenGraphics.fillRect(170, 150, 2, 15);
                screenGraphics.drawString("6", 168, 169, 0);
                return;
            case 1:
                screenGraphics.setColor(57087);
                screenGraphics.fillRect(60, 80, 120, 2);
                screenGraphics.drawString("1", 185, 73, 0);
                screenGraphics.fillRect(60, 105, 100, 2);
                screenGraphics.drawString("2", 165, 97, 0);
                screenGraphics.fillRect(60, 130, 80, 2);
                screenGraphics.drawString("3", 145, 123, 0);
                screenGraphics.fillRect(60, 155, 60, 2);
                screenGraphics.drawString("4", 125, 147, 0);
                screenGraphics.fillRect(60, 178, 40, 2);
                screenGraphics.drawString("5", 105, 170, 0);
                screenGraphics.fillRect(60, 200, 20, 2);
                screenGraphics.drawString("6", 85, 193, 0);
                screenGraphics.fillRect(60, 220, 0, 2);
                screenGraphics.drawString("7", 65, 213, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Bar width is sceneTimer * 170 / 100: a timer of 50 gives 85 px.
     */
    private static void drawLoading() {
        drawMenuTitle(2);
        clipTo(33, 290, sceneTimer * 170 / 100, 25);
        spriteSheet.drawFrame(0, 41, 120, 310, false, false, 0);
        screenGraphics.setClip(0, 0, 240, 320);
        spriteSheet.drawFrame(0, 40, 120, 310, false, false, 0);
        screenGraphics.setClip(0, 0, 240, 320);
        spriteSheet.drawFrame(0, 58, 120, 220, false, false, 0);
        drawTextLines(0, labels[15], 0, 120, 120, 1, 240, 1);
        screenGraphics.setColor(57087);
        screenGraphics.setClip(0, 0, 240, 320);
        GraphicsUtil.drawWrapped(screenGraphics, texts[39 + randomIndex], 0, new int[]{0, 53, 140, 130, 320}, 20);
    }

    /**
     * Fills a 7-px bar up from y 260 at x 214 with height level * 195 / 100, capped at 195; level
     * 50 gives 97 px. Nothing is drawn for level 0 or below, and even levels add a red top line.
     */
    private static void drawPowerBar(int x, int middleX, int maxHeight, int level, int width, boolean vertical,
            boolean blink) {
        screenGraphics.setClip(0, 0, 240, 320);
        if (level <= 0) {
            return;
        }
        int height;
        if ((height = level * 195 / 100) > 195) {
            height = 195;
        }
        screenGraphics.setColor(16776960);
        screenGraphics.fillRect(214, 260 - height, 7, height);
        if (level % 2 == 0) {
            screenGraphics.setColor(16711680);
            screenGraphics.drawLine(214, 260 - height, 221, 260 - height);
        }
    }

    /**
     * Maps a one-digit string 0 to 4 to a fixed colour; other numbers leave the colour unchanged,
     * and a non-number throws.
     */
    private static void setColorByIndex(Graphics graphics, String colorIndex) {
        switch (Integer.valueOf(colorIndex)) {
            case 0:
                graphics.setColor(16575680);
                return;
            case 1:
                graphics.setColor(16711680);
                return;
            case 2:
                graphics.setColor(65280);
                return;
            case 3:
                graphics.setColor(255);
                return;
            case 4:
                graphics.setColor(1433326);
                break;
            default:
                break;
        }
    }

    // Draws dialog text page by page; "/n" breaks a line, "x]" sets color x, "{+"/"{-" and "x}" insert a value.
    public static int[] drawWrappedText(String text, Graphics graphics, int start, int end, int left, int top,
            int width, int height, int mode) {
        // Typewriter: each call draws from start through one character past the previous
        // shownIndex, so one new character appears per call. Holding a fast key (soft keys or 0 in
        // play, down on screen 23) shows the rest of the page at once. Returns [next page start,
        // last shown index] for the caller to pass back as start and end.
        textLength = text.length();
        int[] cursor = new int[2];
        String digits = "";
        try {
            char[] newline = {'/', 'n'};
            Font font = smallFont;
            int charWidth = font.charWidth('\u5bbd');
            int digitWidth = font.charWidth('0');
            int lineHeight = font.getHeight() + 1;
            // Example: a 12-px wide glyph and width 190 give 15 characters a line; maxLines is how
            // many lineHeight rows fit in height.
            int charsPerLine = width / charWidth;
            int maxLines = height / lineHeight;
            int lineCount = 0;
            int column = 0;
            int drawX = left;
            int drawY = top;
            int shownIndex = end;
            int nextStart = start;
            // Resuming mid-text restores the colour set by the last ']' before start.
            if (start > 0) {
                for (int pos = start; pos >= 0; pos--) {
                    if (text.charAt(pos) == ']') {
                        setColorByIndex(graphics, text.substring(pos - 1, pos));
                        break;
                    }
                }
            }
            for (int pos = start; pos < text.length(); pos++) {
                if (text.charAt(pos) == ']') {
                    setColorByIndex(graphics, text.substring(pos - 1, pos));
                } else if (text.charAt(pos) == '[') {
                    pos++;
                } else {
                    // For "{+c}" or "{-c}", codes 0 to 2 give 0 in mode 1 and 3 in mode 2, and
                    // anything else gives 0; the value is drawn in place of '}'.
                    if (text.charAt(pos) == '}') {
                        String code = text.substring(pos - 1, pos);
                        StringBuffer buffer = new StringBuffer().append("");
                        int value = 0;
                        if (textMode > 0) {
                            switch (Integer.valueOf(code)) {
                                case 0:
                                    if (textMode == 1) {
                                        value = 0;
                                        break;
                                    }
                                    if (textMode == 2) {
                                        value = 3;
                                    }
                                    break;
                                case 1:
                                    if (textMode == 1) {
                                        value = 0;
                                        break;
                                    }
                                    if (textMode == 2) {
                                        value = 3;
                                    }
                                    break;
                                case 2:
                                    if (textMode == 1) {
                                        value = 0;
                                        break;
                                    }
                                    if (textMode == 2) {
                                        value = 3;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        digits = buffer.append(value).toString();
                    } else {
                        // '{' sets textMode from the next character and skips that character and
                        // the code digit.
                        if (text.charAt(pos) == '{') {
                            if (text.substring(pos + 1, pos + 2).equals("+")) {
                                textMode = 1;
                            } else if (text.substring(pos + 1, pos + 2).equals("-")) {
                                textMode = 2;
                            } else {
                                textMode = 3;
                            }
                            pos += 2;
                            continue;
                        }
                        // "/n" starts a new line; spaces are skipped without moving.
                        if (text.charAt(pos) == newline[0] && text.charAt(pos + 1) == newline[1]) {
                            drawX = left;
                            drawY += lineHeight;
                            column = 0;
                            lineCount++;
                            pos++;
                            continue;
                        }
                        if (text.charAt(pos) == ' ') {
                            continue;
                        }
                    }
                    graphics.setColor(16575680);
                    graphics.setFont(smallFont);
                    if (textMode > 0 && !digits.equals("")) {
                        GraphicsUtil.drawOutlinedText(graphics, digits, drawX, drawY, 0, 5330260, 5330260);
                        graphics.drawString(digits, drawX, drawY, 0);
                        drawX += digitWidth;
                        textMode = 0;
                        digits = "";
                    } else {
                        GraphicsUtil.drawOutlinedText(graphics, String.valueOf(text.charAt(pos)), drawX, drawY, 0, 5330260,
                                5330260);
                        graphics.drawString(String.valueOf(text.charAt(pos)), drawX, drawY, 0);
                        // Digits advance by the digit width, everything else by the wide-glyph
                        // width.
                        if (text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                            drawX += digitWidth;
                            digitFlag = true;
                        } else {
                            digitFlag = false;
                        }
                        if (!digitFlag) {
                            drawX += charWidth;
                        }
                    }
                    // Wraps when the line has charsPerLine characters and drawX has reached width.
                    if (++column >= charsPerLine && drawX >= width) {
                        drawX = left;
                        drawY += lineHeight;
                        column = 0;
                        lineCount++;
                    }
                    // First character beyond what the last call showed: stop here unless a fast
                    // key is held, in which case keep going and return at the page end or the text
                    // end.
                    if (pos > shownIndex) {
                        if ((!isHeld(196624) || screenId != 12) && (screenId != 23 || !isHeld(2))) {
                            shownIndex = pos;
                            break;
                        }
                        shownIndex = pos;
                        if (lineCount == maxLines || pos == text.length() - 1) {
                            cursor[0] = start;
                            cursor[1] = shownIndex;
                            return cursor;
                        }
                    }
                    // Page full: a confirm key (fire, right soft or 0 in play, down on screen 23)
                    // moves the next start past this character, or to the next dialog line when
                    // the text is used up.
                    if (lineCount >= maxLines) {
                        if (isHeld(1179664) && screenId == 12 || screenId == 23 && isHeld(2)) {
                            resetInput();
                            if ((nextStart = pos + 1) >= text.length()) {
                                dialogStep = 0;
                                selectedItem++;
                                shownIndex = 0;
                                nextStart = 0;
                            }
                        }
                        break;
                    }
                    // End of text: a confirm key moves to the next dialog line and restarts the
                    // box animation.
                    if (pos == text.length() - 1) {
                        if (isHeld(1179664) && screenId == 12 || screenId == 23 && isHeld(2)) {
                            dialogStep = 0;
                            selectedItem++;
                            shownIndex = 0;
                            nextStart = 0;
                            resetInput();
                        }
                        break;
                    }
                }
            }
            cursor[0] = nextStart;
            cursor[1] = shownIndex;
            return cursor;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // After a logged exception the returned cursor is [0, 0].
        return cursor;
    }

    /**
     * Fixed advance per glyph: type 0 is always 12, type 2 11 and type 3 20. Type 1 gives digits
     * 10, most lowercase letters 7 (i 6, n 9; g, a and d 8), ':' and '.' 4, 'B', 'O', 'S', '%' and
     * '-' 8, and 14 for anything else.
     */
    private static int glyphWidth(int fontType, char ch) {
        switch (fontType) {
            case 0:
                if (ch >= '0' && ch <= '9' || ch == ':' || ch == '%' || ch == '!') {
                    return 12;
                }
                return 12;
            case 1:
                if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch == ':' || ch == '%' || ch == 'B'
                        || ch == 'O' || ch == 'S' || ch == '.' || ch == '-') {
                    if (ch != ':' && ch != '.') {
                        if (ch >= 'a' && ch <= 'z') {
                            if (ch == 'i') {
                                return 6;
                            }
                            if (ch == 'n') {
                                return 9;
                            }
                            if (ch != 'g' && ch != 'a' && ch != 'd') {
                                return 7;
                            }
                            return 8;
                        }
                        if (ch >= '0' && ch <= '9') {
                            return 10;
                        }
                        return 8;
                    }
                    return 4;
                }
                return 14;
            case 2:
                return 11;
            case 3:
                return 20;
            default:
                return 0;
        }
    }

    // Draws text with the bitmap font sheet; align 8 is right, 1 is centered.
    private static boolean drawTextLines(int sheet, String text, int start, int x, int y, int align, int width,
            int fontType) {
        // Lines break before the running glyph width reaches 240, and y moves down by the font
        // height plus 1 per line. Lines above y 0 are measured but not drawn, and drawing stops
        // with false once y passes 320. Returns true only if it finished with y still above the
        // screen.
        int end = 0;
        int length = text.length();
        if (text.equals("lv.")) {
            int frame;
            // The exact text "lv." draws a single frame numbered just past the first three glyph
            // groups.
            if ((frame = "1234567890+".length()
                    + "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
                    .length() + "1234567890/".length()) >= 0) {
                fontSheet.drawFrame(0, frame, x, y, false, false, 0);
            }
        } else {
            for (; start != length; start = end) {
                int lineWidth = 0;
                for (; end < length && (lineWidth += glyphWidth(fontType, text.charAt(end))) < 240; end++) {
                }
                if (end >= length) {
                    end = length;
                }
                if (y > 320) {
                    return false;
                }
                if (y >= 0) {
                    int drawX = x;
                    if (align == 8) {
                        drawX = x - lineWidth;
                    } else if (align == 1) {
                        drawX = x - lineWidth / 2;
                    }
                    for (int pos = start; pos < end; pos++) {
                        try {
                            char ch = text.charAt(pos);
                            // Font frames are stored group after group: type 0 uses the first
                            // group, and types 1, 2 and 3 add the lengths of the groups before
                            // theirs to the index found in their own string.
                            switch (fontType) {
                                case 0: {
                                    int frame;
                                    if ((frame = "1234567890+".indexOf(ch)) >= 0) {
                                        fontSheet.drawFrame(0, frame, drawX, y, false, false, 0);
                                    }
                                    break;
                                }
                                case 1: {
                                    int frame;
                                    if ((frame = "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
                                            .indexOf(ch) + "1234567890+".length()) >= 0) {
                                        fontSheet.drawFrame(0, frame, drawX, y, false, false, 0);
                                    }
                                    break;
                                }
                                case 2: {
                                    int frame;
                                    if ((frame = "1234567890/".indexOf(ch) + "1234567890+".length()
                                            + "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
                                            .length()) >= 0) {
                                        fontSheet.drawFrame(0, frame, drawX, y, false, false, 0);
                                    }
                                    break;
                                }
                                case 3: {
                                    int frame;
                                    if ((frame = "x0123\u603b\u5f97\u5206".indexOf(ch) + "1234567890+".length()
                                            + "\u7b2c\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u5173\u5f00\u8bfb\u53d6\u4e2d.\u662f\u5426\u542f\u58f0\u97f3\uff1f\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u59cb\u6e38\u620f\u8bbe\u7f6e\u5e2e\u52a9\u5f97\u5206\u4e8e\u4fe1\u606f\u9000\u51fa\u786e\u5b9a\u8fd4\u56de\u6b63\u5e38\u56f0\u96be\u8bc4\u7ea7\u603b\u822c\u7ed3\u675f\u91cd\u65b0\u6682\u505c\u5230\u4e3b\u83dc\u5355\u901a\u8fc7\u6700\u9ad8\u4eba\u751f\u547d\u6548\u4e50\u8840\u91cf\u5361\u516d\u7b80\u5ea6\u4ef7\u4fdd\u9669\u91cd\u5c0f\u63d0\u793a\u8df3\u8fc7\u672c\u65e0\u96501234567890x"
                                            .length() + "1234567890/".length()) >= 0) {
                                        fontSheet.drawFrame(0, frame, drawX, y, false, false, 0);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            drawX += glyphWidth(fontType, ch);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
                if (end == length) {
                    if (y < 0) {
                        return true;
                    }
                    return false;
                }
                y += currentFont.getHeight() + 1;
            }
        }
        if (y < 0) {
            return true;
        }
        return false;
    }

    private static void clipTo(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
    }

    /**
     * The byte snapshot is taken on the calling thread before the worker starts. Once the worker
     * ends, it is cleared so the next call starts a new save, and the call returns whether the save
     * was written.
     */
    private static boolean saveInBackground() {
        if (loadingThread == null) {
            writeSaveData();
            (loadingThread = new PollThread(1)).start();
        }
        // While the worker runs this returns false, so callers poll it each frame.
        if (!loadingThread.isAlive()) {
            boolean saved = loadingThread.result;
            loadingThread = null;
            return saved;
        }
        return false;
    }

    /**
     * Opens the record store, creating it if needed. If it has records, record 1 becomes saveData;
     * otherwise the current saveData, empty at start, is stored as the first record. Returns false
     * after a logged error.
     */
    public static boolean loadSave() {
        try {
            if ((recordStore = RecordStore.openRecordStore("SKY.sav", true)).getNumRecords() != 0) {
                saveData = recordStore.getRecord(1);
                recordStore.closeRecordStore();
            } else {
                recordStore.addRecord(saveData, 0, saveData.length);
                recordStore.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * Writes saveData over record 1, or adds it as the first record of an empty store. Returns
     * false after a logged error.
     */
    public static boolean saveGame() {
        try {
            if ((recordStore = RecordStore.openRecordStore("SKY.sav", true)).getNumRecords() != 0) {
                recordStore.setRecord(1, saveData, 0, saveData.length);
            } else {
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * Unpacks saveData in the order writeSaveData packs it: unlockedCount byte, unlocked flag,
     * twelve scores. An empty array keeps the defaults; a short one logs an error after the fields
     * already read.
     */
    private static boolean readSaveData() {
        try {
            if (saveData != null && saveData.length > 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(saveData);
                DataInputStream dataInputStream;
                unlockedCount = (dataInputStream = new DataInputStream(byteArrayInputStream)).readByte();
                unlocked = dataInputStream.readBoolean();
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = dataInputStream.readInt();
                }
                dataInputStream.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Returns true in every case.
        return true;
    }

    /**
     * Packs progress into 50 bytes (1 + 1 + 12 × 4); the order must match readSaveData.
     */
    private static boolean writeSaveData() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(unlockedCount);
            dataOutputStream.writeBoolean(unlocked);
            for (int i = 0; i < scores.length; i++) {
                dataOutputStream.writeInt(scores[i]);
            }
            dataOutputStream.close();
            saveData = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return true;
    }

    /**
     * Clears every key state and empties the queue, so no earlier press shows up on the next
     * frame.
     */
    private static void resetInput() {
        keysPressed = 0;
        keysNewlyPressed = 0;
        keysRepeated = 0;
        debounceKey = 0;
        debounceTimer = 0;
        keysHeld = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    // Ring buffer of key states, consumed one per frame in paint.
    private static boolean pushInput(int key) {
        // One slot stays empty so that head equal to tail means empty; the buffer holds five
        // states and drops new ones when full.
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = key;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    /**
     * True while any masked key is down in this frame's state.
     */
    public static boolean justPressed(int keyMask) {
        if ((keysPressed & keyMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True on a frame where any key went down.
     */
    public static boolean hasInput() {
        if (keysNewlyPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the frame a masked key went down; holding it does not repeat.
     */
    public static boolean isHeld(int keyMask) {
        if ((keysNewlyPressed & keyMask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps key codes to bits: 1 up, 2 down, 4 left, 8 right from codes -1 to -4 or keys 2, 8, 4,
     * 6; 1048576 fire from -5 or key 5; 65536 and 131072 from the soft keys -6 and -7; the other
     * number keys, star and pound get their own bits. Unknown codes give 0.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
            case KEY_NUM5:
                return 1048576;
            case -4:
            case KEY_NUM6:
                return 8;
            case -3:
            case KEY_NUM4:
                return 4;
            case -2:
            case KEY_NUM8:
                return 2;
            case -1:
            case KEY_NUM2:
                return 1;
            case KEY_POUND:
                return 32768;
            case KEY_STAR:
                return 16384;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 128;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM9:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Adds the key's bit to keysHeld and queues the whole state.
     */
    protected final void keyPressed(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        pushInput(keysHeld |= mapped);
    }

    /**
     * Removes the bit and queues the result, so a press and release before the next frame still
     * give one frame with the key down.
     */
    protected final void keyReleased(int keyCode) {
        pushInput(keysHeld &= ~mapKeyCode(keyCode));
    }

    /**
     * A touch becomes a key bit by its position and is queued like a key press.
     */
    protected final void pointerPressed(int x, int y) {
        int mapped = pointerToKey(x, y);
        pushInput(keysHeld |= mapped);
    }

    /**
     * Lifting clears all input, held keys included.
     */
    protected final void pointerReleased(int x, int y) {
        resetInput();
    }

    /**
     * Dragging steers only during play.
     */
    protected final void pointerDragged(int x, int y) {
        if (screenId == 12) {
            int mapped = pointerToKey(x, y);
            pushInput(keysHeld |= mapped);
        }
    }

    /**
     * Below y 295 the left and right corners are the soft keys on every screen; the rest depends
     * on the screen.
     */
    private static int pointerToKey(int x, int y) {
        if (x <= 70 && y >= 295) {
            return 65536;
        }
        if (x > 170 && y >= 295) {
            return 131072;
        }
        if (screenId == 2) {
            return 1048576;
        }
        if (screenId == 3) {
            if (x < 90 && y > 240) {
                return 4;
            }
            if (x > 160 && y > 240) {
                return 8;
            }
            if (x > 90 && x < 160 && y > 240) {
                return 1048576;
            }
        } else if (screenId != 28 && screenId != 4) {
            if (screenId != 5 && screenId != 29 && screenId != 16) {
                // During play the touch is compared with the player: within 20 px of its row it is
                // left or right, within 20 px of its column up or down, and the four diagonal
                // zones give the corner number-key bits. A tap with x above 180 and y below 70
                // gives the key-0 bit. Input is reset first so only this bit is held.
                if (screenId == 12) {
                    if (y < 70 && x > 180) {
                        resetInput();
                        return 16;
                    }
                    if (x > Actor.player.posX >> 8 && y > (Actor.player.posY >> 8) - 20
                            && y < (Actor.player.posY >> 8) + 20) {
                        resetInput();
                        return 8;
                    }
                    if (x < Actor.player.posX >> 8 && y > (Actor.player.posY >> 8) - 20
                            && y < (Actor.player.posY >> 8) + 20) {
                        resetInput();
                        return 4;
                    }
                    if (y > Actor.player.posY >> 8 && x > (Actor.player.posX >> 8) - 20
                            && x < (Actor.player.posX >> 8) + 20) {
                        resetInput();
                        return 2;
                    }
                    if (y < Actor.player.posY >> 8 && x > (Actor.player.posX >> 8) - 20
                            && x < (Actor.player.posX >> 8) + 20) {
                        resetInput();
                        return 1;
                    }
                    if (y < (Actor.player.posY >> 8) - 20 && x < (Actor.player.posX >> 8) - 20) {
                        resetInput();
                        return 32;
                    }
                    if (y < (Actor.player.posY >> 8) - 20 && x > (Actor.player.posX >> 8) + 20) {
                        resetInput();
                        return 128;
                    }
                    if (y > (Actor.player.posY >> 8) + 20 && x < (Actor.player.posX >> 8) - 20) {
                        resetInput();
                        return 2048;
                    }
                    if (y > (Actor.player.posY >> 8) + 20 && x > (Actor.player.posX >> 8) + 20) {
                        resetInput();
                        return 8192;
                    }
                    resetInput();
                    return 0;
                }
                // Shop rows: the first tap on a row selects it, and a tap on the already selected
                // row returns fire.
                if (screenId == 22) {
                    if (x > 20 && y < 103 && x < 230 && y > 70) {
                        if (selection == 0) {
                            resetInput();
                            return 1048576;
                        }
                        selection = 0;
                    } else if (x > 20 && x < 230 && y < 147 && y > 113) {
                        if (selection == 1) {
                            resetInput();
                            return 1048576;
                        }
                        selection = 1;
                    } else if (x > 20 && x < 230 && y < 189 && y > 155) {
                        if (selection == 2) {
                            resetInput();
                            return 1048576;
                        }
                        selection = 2;
                    } else if (x > 20 && x < 230 && y < 233 && y > 198) {
                        if (selection == 3) {
                            resetInput();
                            return 1048576;
                        }
                        selection = 3;
                    }
                }
            } else {
                // Screens 5, 29 and 16: top and bottom bands are up and down, and the left and
                // right edges are left and right.
                if (y < 50) {
                    resetInput();
                    return 1;
                }
                if (y > 140) {
                    resetInput();
                    return 2;
                }
                if (x < 60) {
                    resetInput();
                    return 4;
                }
                if (x > 180) {
                    resetInput();
                    return 8;
                }
            }
        } else {
            // Screens 28 and 4: lower left and lower right are left and right, and the lower
            // middle is fire.
            if (x < 90 && y > 200) {
                return 4;
            }
            if (x > 160 && y > 200) {
                return 8;
            }
            if (x > 90 && x < 160 && y > 240) {
                return 1048576;
            }
        }
        return 0;
    }

    /**
     * Input is cleared when the canvas is shown again.
     */
    public final void showNotify() {
        resetInput();
    }

    /**
     * Losing the screen opens pause unless help, settings, pause, the quit-to-menu page, the shop,
     * the purchase page or screen 24 is up; then input is cleared and music stops.
     */
    public final void hideNotify() {
        if (screenId != 28 && screenId != 29 && screenId != 16 && screenId != 17 && screenId != 24 && screenId != 22
                && screenId != 23) {
            setScene(16);
        }
        resetInput();
        GraphicsUtil.stopPlayer(bgmPlayer);
    }

    /**
     * Frame loop: paint at once, then yield until 60 ms have passed since the frame started; the
     * second condition ends the wait if the clock goes back. After quitRequested is set the MIDlet
     * is destroyed and notified.
     */
    public final void run() {
        while (!quitRequested) {
            totalTime += System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() < lastFrameTime + 60L && System.currentTimeMillis() >= lastFrameTime);
        }
        try {
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
