/*
 * Drives a handset music player screen: it lists tracks from a playlist store, shows a control
 * panel with time, volume and progress, and scrolls time-stamped lyrics under it. Local files play
 * through one shared MMAPI Player built in playUrl. For http tracks, a Downloader fills two
 * alternating chunk buffers; onLoadResult starts a loaded chunk and playerUpdate switches to the
 * other buffer at each chunk end. A timer started in showNotify calls tick every 300 ms, which
 * consumes flags set by key, pointer and player threads, updates the play position and current
 * lyric, and repaints. Menu commands arrive in handleCommand and dialog answers in handleByte, and
 * both reach playback through startPlayback or playCurrent. playCurrent always pauses and releases
 * the current players before starting the new row on its own thread.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStoreFullException;

public class PlayerCanvas extends GameCanvas implements PlayerListener, KeyHandler, ByteHandler, TextCallback {
    // When set, playback resumes on the next showNotify.
    public boolean userPaused = false;
    // Pending lyrics text to be parsed on the timer thread.
    private String pendingLyrics = ""; // Кешированный текст песни
    // Current player mode; mode 1 waits for confirmation before playback starts.
    public static byte mode = 0;
    /**
     * Touch rectangles as {x, y, width, height}, built only for the 240x320 layout; pointerPressed
     * maps entries 0 to 3 to LEFT, RIGHT, UP and DOWN, and entries 2 and 3 lie over the
     * scrollbar's up and down arrow images.
     */
    private int[][] buttonAreas = null;
    private int pendingAction = 0;
    // Debug marker tracking playback progress.
    private String debugStatus = "";
    // Logical game action from last key press or pointer press.
    private int gameAction = 0;
    // Raw key code for distinguishing special devices.
    private int lastKeyCode = 0;
    // Frame counter for throttled repeat-key handling.
    private int frameCount = 0;
    // 1 when the current track was reached automatically, so a playback error skips to the next one.
    private int autoAdvance = 0;
    // Time offset in microseconds for the current track (for progress display).
    private long baseTime = 0L;
    // True when the lyrics state should be cleared on the next tick.
    private boolean resetPending = false;
    // True when a navigation action is pending dispatch.
    private boolean scrollPending = false;
    // True while a navigation key is held down.
    private boolean keyHeld = false;
    // True when the placeholder "no text" message is displayed.
    private boolean showingPlaceholder = false;
    // Current status text shown on screen (buffering, error, no text).
    private String statusText = "";
    // Localized labels.
    private String noTextLabel = "\u041d\u0435\u0442 \u0442\u0435\u043a\u0441\u0442\u0430";
    /**
     * Status shown while a stream waits for data; FIRE on the playing streamed row also reads this
     * text as busy and stops playback instead of restarting it.
     */
    private String bufferingLabel = "\u0411\u0443\u0444\u0435\u0440\u0438\u0437\u0430\u0446\u0438\u044f ...";
    /**
     * Prepended to each progress value passed to onValue before it becomes the status text.
     */
    private String statusPrefix = "";
    // Pending textual action: 0=parse lyrics, 1=clear display.
    private byte textAction = -1;
    public long playerTimeMarker = -1L;
    /**
     * Playlist record store, used to load each list type and to add or remove recent and favorite
     * entries.
     */
    private PlaylistStore store = null;
    // States of the two stream buffers: filled and ready to play, or free for the next chunk.
    public static byte BUFFER_READY = 1;
    public static byte BUFFER_FREE = 2;
    // Currently active player channel (0=none, 1=primary, 2=secondary).
    private int activePlayer = 0;
    /**
     * Sum in microseconds of the durations of stream chunks already played; currentMediaTime adds
     * the active chunk's media time to it, so progress keeps counting across chunk switches.
     */
    private long accumulatedTime = 0L;
    /**
     * Players for the two stream chunk buffers; one sounds while the other may be prefetched and
     * waiting, and activePlayer tells which one is sounding.
     */
    private Player primaryPlayer;
    private Player secondaryPlayer;
    /**
     * Downloader for the current streamed track; openStream creates a new one for each track.
     */
    private Downloader downloader;
    /**
     * Per-buffer state read by getFreeBuffer to pick the buffer the download may fill next; always
     * set together with the matching status field below.
     */
    public static byte primaryState;
    public static byte secondaryState;
    /**
     * Per-buffer status that playerUpdate checks at a chunk end to decide whether the other buffer
     * holds a playable chunk.
     */
    private static int primaryStatus;
    private static int secondaryStatus;
    /**
     * Chunk buffers of AppConfig.streamChunkSize kilobytes each, allocated by openStream and
     * wrapped in a stream by loadStream; stopAllPlayers drops both.
     */
    public byte[] primaryBuffer;
    public byte[] secondaryBuffer;
    /**
     * True while a streamed download is wanted; while it is false, getFreeBuffer offers no buffer
     * and onLoadResult discards results.
     */
    public static boolean loadingActive;
    /**
     * True while a chunk is sounding or being switched in; onLoadResult starts a freshly loaded
     * chunk only when this is false, and onValue suppresses progress text while it is true.
     */
    public boolean switching;
    // True when the listed tracks are http streams rather than local files.
    public boolean streaming = false;
    /**
     * Set when the stream is stopped or a stale chunk arrives; it blocks auto-start of loaded
     * chunks and progress text until openStream clears it.
     */
    private boolean cancelled;
    /**
     * When true, playerUpdate treats a chunk end with no ready buffer as the end of the track and
     * calls advanceTrack; openStream clears it.
     */
    public static boolean lastChunkLoaded;
    public int downloadedBytes;
    public int trackSize;
    public int downloadProgress;
    /**
     * Stays 0 until buffer 1 is first loaded; loadStream reads the track header for lyrics and
     * length only at stage 0, so later chunks are not parsed for it.
     */
    private int loadStage;
    public final byte STATE_IDLE;
    public final byte STATE_PLAYING;
    public final byte STATE_PAUSED;
    public final byte STATE_STOPPED;
    /**
     * Two volume values, both 0 to 100: volumeLevel drives the panel marker and moves in steps of
     * 10, and volume is copied from it when a player reports it started or a key step is applied;
     * playUrl reapplies both to each new local player.
     */
    public static int volume = 100;
    /**
     * Repeat behaviour after a track ends: 0 replays the same row, 1 moves to the next row and
     * wraps to the first, 2 picks a random row.
     */
    public static byte repeatMode = 1;
    /**
     * 1 keeps the display lights on by calling DeviceControl.setLights on every tick; 0 leaves the
     * lights to the device.
     */
    public static byte backlightMode = 1;
    /**
     * Absolute index of the highlighted row in rows; it is static, so it survives screen changes,
     * and it can differ from selectedIndex, the row being played.
     */
    public static int cursorRow = 0;
    /**
     * Layout positions by index: 0 panel image y; 1 to 4 list clip x, y, width, height; 5 row icon
     * x; 6 side margin; 7 scrollbar track top; 8 and 9 volume marker x and travel; 10 volume
     * marker y; 11 and 12 progress marker x and y; 13 repeat icon x; 14 y of the repeat icon and
     * time text; 15 lyrics top; 16 title line y; 17 highlight bar y, set in paint.
     */
    private int[] layoutCoords;
    /**
     * Selects the store list to load: 0 getRecentPlayer, 1 getFavoritesPlayer, 2
     * getRecentlyLoaded, 3 getRecentInternet, 4 getFavoritesInternet, 5 getAllItems, 6 to 8
     * getItemsByType with searchQuery; setTitle and every reload switch branch on it.
     */
    public static int playlistType = 0;
    /**
     * URL of the stream being downloaded; onLoadResult drops chunks for any other URL, so results
     * from an earlier track's download are ignored.
     */
    public String currentSource;
    /**
     * One row per entry as {title, path or URL, size, contentId}; setRows fills it, and paint,
     * playback and commands index it by cursorRow or selectedIndex.
     */
    private String[][] rows;
    private String headerTitle;
    public static String searchQuery = "";
    /**
     * Title line shown above the lyrics; playCurrent cuts it to the first wrapped line when it is
     * too wide.
     */
    private String nowPlayingTitle;
    /**
     * Player for local tracks; it is static and shared, and a non-null value also tells paint and
     * FIRE that a local track is loaded, which decides the icon and whether FIRE pauses or
     * resumes.
     */
    private static Player streamPlayer = null;
    /**
     * Wrapped lines of the lyric now playing and of the one after it, picked by tick from
     * lyricTexts; paint draws the first highlighted and the second below it.
     */
    private String[] lyricLineCurrent;
    private String[] lyricLineNext;
    /**
     * Text rows reserved for lyrics under the panel; the constructor sets it to 2 before computing
     * the list height.
     */
    private byte visibleRows;
    private int lyricsBaseY;
    /**
     * Display position in microseconds, baseTime plus the player's media time, updated by tick.
     */
    private long playPosition;
    /**
     * Time of the next lyric mark; tick walks lyricTimes only after playPosition passes it.
     */
    private long nextLyricTime;
    private int barPosition;
    private int scrollbarWidth;
    /**
     * Height of the scrollbar track between the arrow images; rowHeight below is each row's share
     * of it.
     */
    private int listHeight;
    /**
     * Scrollbar thumb step, listHeight divided by the row count; e.g. 100 / 3 gives 33, so the
     * thumb moves 33 pixels per row.
     */
    private int rowHeight;
    /**
     * Row of the highlight within the visible window, from 0 to visibleRowCount - 1, kept equal to
     * cursorRow minus firstVisibleRow.
     */
    private int visibleCursor;
    /**
     * Row that is loaded or playing; advanceTrack, FIRE and deletions update it, and playCurrent
     * plays rows[selectedIndex].
     */
    private int selectedIndex;
    /**
     * Number of rows that fit in the list area, computed in the constructor.
     */
    private int visibleRowCount;
    /**
     * First and last row indices shown in the list window; paint draws rows firstVisibleRow
     * through lastVisibleRow.
     */
    private int firstVisibleRow;
    private int lastVisibleRow;
    private int volumeTemp;
    /**
     * Time marks {time in microseconds, index into lyricTexts} read from lyricTimes while tick
     * advances, and cleared after each pass.
     */
    private long[] currentLyric;
    private long[] nextLyric;
    /**
     * Position in lyricTimes of the next mark to examine.
     */
    private int lyricIndex;
    /**
     * Timer that calls tick every 300 ms; showNotify starts it, and hideNotify or a quit request
     * cancels it.
     */
    private Timer repaintTimer;
    /**
     * Wrapped line arrays from parseLyrics, one per lyric text; lyricTimes holds the marks, sorted
     * by time, that point into it.
     */
    private Vector lyricTexts;
    private Vector lyricTimes;
    /**
     * True after a pause or stop; new players start only while it is false, and paint shows a
     * stopped icon for the selected row.
     */
    private boolean userStopped;
    /**
     * Track length used for the time text and the progress marker; local tracks take it from
     * Player.getDuration, which is in microseconds, and streams take it from the track header in
     * loadStream.
     */
    private long totalDuration;
    /**
     * Volume control of whichever player is sounding; it is replaced on each start or switch and
     * cleared on release.
     */
    private VolumeControl volumeControl;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Pixel travel of the progress marker, set per layout.
     */
    private int barMaxWidth;
    private AppController navigator;
    /**
     * Menu bar behind the soft keys; while its state is non-zero it is open, and key presses go to
     * it instead of the list.
     */
    private Menu commandBar;
    /**
     * Loop counter shared by the constructor and paint; paint also reads its value after a loop to
     * decide whether the next lyric fits.
     */
    private int loopIndex;
    private int barWidthTemp;
    public static int volumeLevel = 0;

    /**
     * Builds the menu bar and computes the screen layout for AppConfig.layout; GameScreen images
     * must already be loaded because their sizes feed the coordinates.
     */
    public PlayerCanvas(final AppController appController) {
        super(false);
        STATE_IDLE = 0;
        STATE_PLAYING = 1;
        STATE_PAUSED = 2;
        STATE_STOPPED = 3;
        layoutCoords = null;
        currentSource = "";
        rows = null;
        headerTitle = "";
        nowPlayingTitle = "";
        lyricLineCurrent = null;
        lyricLineNext = null;
        visibleRows = 3;
        lyricsBaseY = 0;
        playPosition = 0L;
        nextLyricTime = 0L;
        barPosition = 0;
        scrollbarWidth = 5;
        listHeight = 80;
        rowHeight = 0;
        visibleCursor = 0;
        selectedIndex = 0;
        visibleRowCount = 5;
        firstVisibleRow = 0;
        lastVisibleRow = 0;
        volumeTemp = 0;
        lyricIndex = 0;
        repaintTimer = null;
        userStopped = false;
        loopIndex = 0;
        barWidthTemp = 0;
        this.setFullScreenMode(true);
        this.navigator = appController;
        this.canvasWidth = GameScreen.screenWidth;
        this.canvasHeight = GameScreen.screenHeight;
        this.store = PlaylistStore.getInstance();
        // The menu gets one label per entry of AppConfig.menuLabels; command ids index this label
        // table, and the info dialog in handleCommand reads entries 107 to 109 and 79 to 81 from
        // it.
        this.commandBar = new Menu(this.canvasWidth, this.canvasHeight, AppConfig.menuLabels.length, GameScreen.ITEM_HEIGHT);
        for (this.loopIndex = 0; this.loopIndex < AppConfig.menuLabels.length; ++this.loopIndex) {
            this.commandBar.setLabel(this.loopIndex, AppConfig.menuLabels[this.loopIndex]);
        }
        // Registers parent commands with their child ids; in handleCommand the children switch
        // list types (76, 77 and 84, 85, 95, 78), open screens (79 to 81 and the group under 18),
        // set repeat modes (68 to 70) or backlight (105, 106).
        this.commandBar.addCommand((byte) 74, new byte[] { 76, 77 });
        this.commandBar.addCommand((byte) 75, new byte[] { 84, 85, 95, 78 });
        this.commandBar.addCommand((byte) 94, new byte[] { 79, 80, 81 });
        this.commandBar.addCommand((byte) 67, new byte[] { 68, 69, 70 });
        this.commandBar.addCommand((byte) 18, new byte[] { 0, 22, 20, 55, 56, 6, 103, 86 });
        this.commandBar.addCommand((byte) 104, new byte[] { 105, 106 });
        this.commandBar.setListener(this);
        // Two lyric rows are reserved before the list height is computed below.
        this.visibleRows = 2;
        // List rows are the space left after title, panel image, lyric rows and menu bar, in whole
        // rows; e.g. height 320, title 20, panel 60, row 20 and menu 20 give (320 - 20 - 60 - 40 -
        // 20) / 20 = 9 rows.
        this.visibleRowCount = (canvasHeight - BaseScreen.titleHeight - GameScreen.images[0].getHeight() - this.visibleRows * BaseScreen.rowHeight - this.commandBar.getHeight()) / BaseScreen.rowHeight;
        this.scrollbarWidth = GameScreen.images[21].getWidth();
        this.layoutCoords = new int[18];
        // The layouts share one scheme and differ only in marker offsets and bar lengths; each
        // AppConfig.layout value matches at most one branch of this chain.
        if (AppConfig.layout == GameScreen.LAYOUT_176X220 || AppConfig.layout == GameScreen.LAYOUT_176X208) {
            this.barMaxWidth = 160;
            this.layoutCoords[0] = BaseScreen.titleHeight + this.visibleRowCount * BaseScreen.rowHeight;
            this.layoutCoords[1] = 0;
            this.layoutCoords[2] = BaseScreen.titleHeight;
            this.layoutCoords[3] = canvasWidth;
            this.layoutCoords[4] = this.visibleRowCount * BaseScreen.rowHeight;
            // The scrollbar track is the list height minus the up and down arrow images at its
            // ends.
            this.listHeight = this.layoutCoords[4] - GameScreen.images[34].getHeight() - GameScreen.images[35].getHeight();
            this.layoutCoords[5] = 2;
            this.layoutCoords[6] = 0;
            this.layoutCoords[7] = this.layoutCoords[2] + GameScreen.images[34].getHeight();
            this.layoutCoords[8] = 28;
            this.layoutCoords[9] = 26;
            this.layoutCoords[10] = this.layoutCoords[2] + this.layoutCoords[4] + 10;
            this.layoutCoords[11] = 3;
            this.layoutCoords[12] = this.layoutCoords[2] + this.layoutCoords[4] + 27;
            this.layoutCoords[13] = 71;
            this.layoutCoords[14] = this.layoutCoords[2] + this.layoutCoords[4] + 7;
            // The title line sits one row height above the bottom of the panel image.
            this.layoutCoords[16] = this.layoutCoords[2] + this.layoutCoords[4] + GameScreen.images[0].getHeight() - BaseScreen.rowHeight - 1;
            this.layoutCoords[17] = 0;
        } else if (AppConfig.layout == GameScreen.LAYOUT_128X160) {
            this.barMaxWidth = 111;
            this.layoutCoords[0] = BaseScreen.titleHeight + this.visibleRowCount * BaseScreen.rowHeight;
            this.layoutCoords[1] = 0;
            this.layoutCoords[2] = BaseScreen.titleHeight;
            this.layoutCoords[3] = canvasWidth;
            this.layoutCoords[4] = this.visibleRowCount * BaseScreen.rowHeight;
            this.listHeight = this.layoutCoords[4] - GameScreen.images[34].getHeight() - GameScreen.images[35].getHeight();
            this.layoutCoords[5] = 1;
            this.layoutCoords[6] = 0;
            this.layoutCoords[7] = this.layoutCoords[2] + GameScreen.images[34].getHeight();
            this.layoutCoords[8] = 20;
            this.layoutCoords[9] = 12;
            this.layoutCoords[10] = this.layoutCoords[2] + this.layoutCoords[4] + 7;
            this.layoutCoords[11] = 4;
            this.layoutCoords[12] = this.layoutCoords[2] + this.layoutCoords[4] + 21;
            this.layoutCoords[13] = 45;
            this.layoutCoords[14] = this.layoutCoords[2] + this.layoutCoords[4] + 4;
            this.layoutCoords[16] = this.layoutCoords[2] + this.layoutCoords[4] + GameScreen.images[0].getHeight() - BaseScreen.rowHeight - 2;
            this.layoutCoords[17] = 0;
        } else if (AppConfig.layout == GameScreen.LAYOUT_240X320) {
            this.barMaxWidth = 223;
            this.layoutCoords[0] = BaseScreen.titleHeight + this.visibleRowCount * BaseScreen.rowHeight;
            this.layoutCoords[1] = 0;
            this.layoutCoords[2] = BaseScreen.titleHeight;
            this.layoutCoords[3] = canvasWidth;
            this.layoutCoords[4] = this.visibleRowCount * BaseScreen.rowHeight;
            this.listHeight = this.layoutCoords[4] - GameScreen.images[34].getHeight() - GameScreen.images[35].getHeight();
            this.layoutCoords[5] = 2;
            this.layoutCoords[6] = 0;
            this.layoutCoords[7] = this.layoutCoords[2] + GameScreen.images[34].getHeight();
            this.layoutCoords[8] = 32;
            this.layoutCoords[9] = 46;
            this.layoutCoords[10] = this.layoutCoords[2] + this.layoutCoords[4] + 11;
            this.layoutCoords[11] = 5;
            this.layoutCoords[12] = this.layoutCoords[2] + this.layoutCoords[4] + 27;
            this.layoutCoords[13] = 105;
            this.layoutCoords[14] = this.layoutCoords[2] + this.layoutCoords[4] + 7;
            if (AppConfig.deviceModel.equals("")) {
                this.layoutCoords[16] = this.layoutCoords[2] + this.layoutCoords[4] + GameScreen.images[0].getHeight() - BaseScreen.rowHeight - 2;
            } else {
                this.layoutCoords[16] = this.layoutCoords[2] + this.layoutCoords[4] + GameScreen.images[0].getHeight() - BaseScreen.rowHeight - 3;
            }
            this.layoutCoords[17] = 0;
            (this.buttonAreas = new int[4][4])[0][0] = this.layoutCoords[8] - 12;
            this.buttonAreas[0][1] = this.layoutCoords[10];
            this.buttonAreas[0][2] = 12;
            this.buttonAreas[0][3] = 12;
            this.buttonAreas[1][0] = this.layoutCoords[8] + this.layoutCoords[9];
            this.buttonAreas[1][1] = this.layoutCoords[10];
            this.buttonAreas[1][2] = 12;
            this.buttonAreas[1][3] = 12;
            this.buttonAreas[2][0] = canvasWidth - GameScreen.images[34].getWidth();
            this.buttonAreas[2][1] = this.layoutCoords[2];
            this.buttonAreas[2][2] = GameScreen.images[34].getWidth();
            this.buttonAreas[2][3] = GameScreen.images[34].getHeight();
            this.buttonAreas[3][0] = canvasWidth - GameScreen.images[35].getWidth();
            this.buttonAreas[3][1] = this.layoutCoords[2] + this.layoutCoords[4] - GameScreen.images[35].getHeight();
            this.buttonAreas[3][2] = GameScreen.images[35].getWidth();
            this.buttonAreas[3][3] = GameScreen.images[35].getHeight();
        } else if (AppConfig.layout == GameScreen.LAYOUT_320X240) {
            this.barMaxWidth = 302;
            this.layoutCoords[0] = BaseScreen.titleHeight + this.visibleRowCount * BaseScreen.rowHeight;
            this.layoutCoords[1] = 0;
            this.layoutCoords[2] = BaseScreen.titleHeight;
            this.layoutCoords[3] = canvasWidth;
            this.layoutCoords[4] = this.visibleRowCount * BaseScreen.rowHeight;
            this.listHeight = this.layoutCoords[4] - GameScreen.images[34].getHeight() - GameScreen.images[35].getHeight();
            this.layoutCoords[5] = 1;
            this.layoutCoords[6] = 0;
            this.layoutCoords[7] = this.layoutCoords[2] + GameScreen.images[34].getHeight();
            this.layoutCoords[8] = 41;
            this.layoutCoords[9] = 40;
            this.layoutCoords[10] = this.layoutCoords[2] + this.layoutCoords[4] + 10;
            this.layoutCoords[11] = 5;
            this.layoutCoords[12] = this.layoutCoords[2] + this.layoutCoords[4] + 28;
            this.layoutCoords[13] = 110;
            this.layoutCoords[14] = this.layoutCoords[2] + this.layoutCoords[4] + 7;
            this.layoutCoords[16] = this.layoutCoords[2] + this.layoutCoords[4] + GameScreen.images[0].getHeight() - BaseScreen.rowHeight - 2;
            this.layoutCoords[17] = 0;
        }
        // A separate if rather than part of the chain above; for this layout it sets the same
        // values as the 176x220 branch.
        if (AppConfig.layout == GameScreen.LAYOUT_176X204) {
            this.barMaxWidth = 160;
            this.layoutCoords[0] = BaseScreen.titleHeight + this.visibleRowCount * BaseScreen.rowHeight;
            this.layoutCoords[1] = 0;
            this.layoutCoords[2] = BaseScreen.titleHeight;
            this.layoutCoords[3] = canvasWidth;
            this.layoutCoords[4] = this.visibleRowCount * BaseScreen.rowHeight;
            this.listHeight = this.layoutCoords[4] - GameScreen.images[34].getHeight() - GameScreen.images[35].getHeight();
            this.layoutCoords[5] = 2;
            this.layoutCoords[6] = 0;
            this.layoutCoords[7] = this.layoutCoords[2] + GameScreen.images[34].getHeight();
            this.layoutCoords[8] = 28;
            this.layoutCoords[9] = 26;
            this.layoutCoords[10] = this.layoutCoords[2] + this.layoutCoords[4] + 10;
            this.layoutCoords[11] = 3;
            this.layoutCoords[12] = this.layoutCoords[2] + this.layoutCoords[4] + 27;
            this.layoutCoords[13] = 71;
            this.layoutCoords[14] = this.layoutCoords[2] + this.layoutCoords[4] + 7;
            this.layoutCoords[16] = this.layoutCoords[2] + this.layoutCoords[4] + GameScreen.images[0].getHeight() - BaseScreen.rowHeight - 1;
            this.layoutCoords[17] = 0;
        }
        // Lyrics start half the leftover height below the panel, centering the lyric rows between
        // the panel and the menu bar; e.g. 100 free pixels minus 2 rows of 20 leaves 60, so the
        // lyrics start 30 pixels below the panel.
        this.layoutCoords[15] = this.layoutCoords[2] + this.layoutCoords[4] + GameScreen.images[0].getHeight() + (canvasHeight - this.layoutCoords[2] - this.layoutCoords[4] - GameScreen.images[0].getHeight() - this.commandBar.getHeight() - this.visibleRows * BaseScreen.rowHeight) / 2;
    }

    /**
     * Receives a byte code from a dialog or other caller given this object. Code 3 is the confirm
     * code passed both with the mode 1 start prompt and with the delete prompt. Code 64 opens
     * screen 41 for the selected row's contentId.
     */
    public void handleByte(final byte b) {
        if (b != 3) {
            if (b == 64) {
                // The screen change runs on its own thread; column 3 of a row is its contentId.
                new Thread() {
                    public void run() {
                        try {
                            final Object[] array = new Object[1];
                            array[0] = PlayerCanvas.this.rows[PlayerCanvas.this.selectedIndex][3];
                            PlayerCanvas.this.navigator.showScreen(41, array);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }.start();
            }
        } else if (PlayerCanvas.mode == 1) {
            // In mode 1 the confirm answer moves to mode 2, which startPlayback accepts as a
            // playing mode, and starts the current row.
            PlayerCanvas.mode = 2;
            this.playCurrent();
        } else {
            // Any other case confirms deleting the row at cursorRow; the database work and the
            // list rebuild run on a separate thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        ItemDatabase.getInstance().deleteItem(PlayerCanvas.this.rows[PlayerCanvas.cursorRow][1]);
                        boolean b = false;
                        // Deleting the playing row stops it and notes whether to resume: only when
                        // the user had not stopped it and a later row exists. selectedIndex stays
                        // put, so after the rebuild it names the row that followed the deleted
                        // one.
                        if (PlayerCanvas.cursorRow == PlayerCanvas.this.selectedIndex) {
                            b = (!PlayerCanvas.this.userStopped && PlayerCanvas.this.selectedIndex + 1 < PlayerCanvas.this.rows.length);
                            PlayerCanvas.this.setLyricsSource(null);
                            PlayerCanvas.this.pausePlayback();
                            PlayerCanvas.this.releasePlayers();
                        } else if (PlayerCanvas.cursorRow < PlayerCanvas.this.selectedIndex) {
                            if (PlayerCanvas.this.selectedIndex - 1 < 0) {
                                PlayerCanvas.this.selectedIndex = 0;
                            } else {
                                --PlayerCanvas.this.selectedIndex;
                            }
                        }
                        Vector vector = null;
                        // Reloads the list the screen came from; for type 2 the path is also
                        // removed from the recently-loaded list first.
                        switch (PlayerCanvas.playlistType) {
                            case 2: {
                                PlayerCanvas.this.store.removeRecentlyLoaded(PlayerCanvas.this.rows[PlayerCanvas.cursorRow][1]);
                                vector = PlayerCanvas.this.store.getRecentlyLoaded();
                                break;
                            }
                            case 5: {
                                vector = PlayerCanvas.this.store.getAllItems();
                                break;
                            }
                            case 6:
                            case 7:
                            case 8: {
                                vector = PlayerCanvas.this.store.getItemsByType(PlayerCanvas.searchQuery, PlayerCanvas.playlistType);
                                break;
                            }
                        }
                        // The rebuild keeps store order, without moving the selected entry first,
                        // and puts the cursor back at the top.
                        PlayerCanvas.this.setRows(vector, false);
                        PlayerCanvas.this.setTitle(vector.size(), PlayerCanvas.searchQuery);
                        // autoAdvance 1 makes a playback error on the resumed row skip ahead
                        // instead of showing a dialog.
                        if (b) {
                            PlayerCanvas.this.autoAdvance = 1;
                            PlayerCanvas.this.playCurrent();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Runs a menu command id. Commands that leave this screen pause and release all players first,
     * so nothing keeps playing behind the next screen. List switches reload rows through
     * startPlayback, and option commands also tell the menu which choice is checked. Errors are
     * printed and swallowed.
     */
    public void handleCommand(final byte command) {
        try {
            switch (command) {
                case 0: {
                    this.pausePlayback();
                    this.releasePlayers();
                    this.navigator.showScreen(4);
                    break;
                }
                case 1: {
                    this.pausePlayback();
                    this.releasePlayers();
                    this.navigator.goBack();
                    break;
                }
                case 2: {
                    this.pausePlayback();
                    this.releasePlayers();
                    this.navigator.showScreen(99);
                    break;
                }
                case 105: {
                    // Menu extra slot 1 holds the backlight choice and slot 0 the repeat mode,
                    // matching the pairs that setTitle passes to setExtra.
                    PlayerCanvas.backlightMode = 1;
                    this.commandBar.setCommandState(1, 105);
                    break;
                }
                case 106: {
                    PlayerCanvas.backlightMode = 0;
                    this.commandBar.setCommandState(1, 106);
                    break;
                }
                case 6: {
                    this.pausePlayback();
                    this.releasePlayers();
                    this.navigator.showScreen(16);
                    break;
                }
                case 22: {
                    this.pausePlayback();
                    this.releasePlayers();
                    this.navigator.showScreen(9);
                    break;
                }
                case 20: {
                    this.pausePlayback();
                    this.releasePlayers();
                    this.navigator.showScreen(8);
                    break;
                }
                case 55: {
                    this.pausePlayback();
                    this.releasePlayers();
                    this.navigator.showScreen(29);
                    break;
                }
                case 56: {
                    this.pausePlayback();
                    this.releasePlayers();
                    this.navigator.showScreen(38);
                    break;
                }
                case 68: {
                    PlayerCanvas.repeatMode = 1;
                    this.commandBar.setCommandState(0, 68);
                    break;
                }
                case 69: {
                    PlayerCanvas.repeatMode = 2;
                    this.commandBar.setCommandState(0, 69);
                    break;
                }
                case 70: {
                    PlayerCanvas.repeatMode = 0;
                    this.commandBar.setCommandState(0, 70);
                    break;
                }
                case 73: {
                    // Saves the highlighted row to favorites: local list types store title, path
                    // and contentId, and type 3 also stores the size column; the favorites lists
                    // themselves (1 and 4) add nothing.
                    switch (PlayerCanvas.playlistType) {
                        case 0:
                        case 2:
                        case 5:
                        case 6:
                        case 7:
                        case 8: {
                            this.store.addFavoritePlayer(this.rows[PlayerCanvas.cursorRow][0], this.rows[PlayerCanvas.cursorRow][1], this.rows[PlayerCanvas.cursorRow][3]);
                            break;
                        }
                        case 3: {
                            this.store.addFavoriteInternet(this.rows[PlayerCanvas.cursorRow][0], this.rows[PlayerCanvas.cursorRow][1], this.rows[PlayerCanvas.cursorRow][2], this.rows[PlayerCanvas.cursorRow][3]);
                            break;
                        }
                    }
                    break;
                }
                case 76: {
                    // Each list switch sets playlistType before startPlayback, so setTitle inside
                    // it shows the matching header and commands.
                    PlayerCanvas.playlistType = 3;
                    this.startPlayback(-1, this.store.getRecentInternet(), "", PlayerCanvas.playlistType);
                    break;
                }
                case 77: {
                    PlayerCanvas.playlistType = 4;
                    this.startPlayback(-1, this.store.getFavoritesInternet(), "", PlayerCanvas.playlistType);
                    break;
                }
                case 78: {
                    PlayerCanvas.playlistType = 5;
                    this.startPlayback(-1, this.store.getAllItems(), "", PlayerCanvas.playlistType);
                    break;
                }
                case 79: {
                    this.navigator.showScreen(42);
                    break;
                }
                case 80: {
                    this.navigator.showScreen(44);
                    break;
                }
                case 81: {
                    this.navigator.showScreen(43);
                    break;
                }
                case 82: {
                    Vector vector = null;
                    boolean b2 = false;
                    // Removes the highlighted row from the favorites list being shown, with the
                    // same stop-and-resume rule as deletion in handleByte.
                    switch (PlayerCanvas.playlistType) {
                        case 1: {
                            this.store.removeFavoritePlayer(this.rows[PlayerCanvas.cursorRow][1]);
                            vector = this.store.getFavoritesPlayer();
                            if (PlayerCanvas.cursorRow == this.selectedIndex) {
                                b2 = (!this.userStopped && this.selectedIndex + 1 < this.rows.length);
                                this.setLyricsSource(null);
                                this.pausePlayback();
                                this.releasePlayers();
                                break;
                            }
                            if (PlayerCanvas.cursorRow < this.selectedIndex) {
                                if (this.selectedIndex - 1 < 0) {
                                    this.selectedIndex = 0;
                                } else {
                                    --this.selectedIndex;
                                }
                            }
                            break;
                        }
                        case 4: {
                            this.store.removeFavoriteInternet(this.rows[PlayerCanvas.cursorRow][1]);
                            vector = this.store.getFavoritesInternet();
                            if (PlayerCanvas.cursorRow == this.selectedIndex) {
                                b2 = (!this.userStopped && this.selectedIndex + 1 < this.rows.length);
                                this.setLyricsSource(null);
                                this.pausePlayback();
                                this.releasePlayers();
                                break;
                            }
                            if (PlayerCanvas.cursorRow < this.selectedIndex) {
                                if (this.selectedIndex - 1 < 0) {
                                    this.selectedIndex = 0;
                                } else {
                                    --this.selectedIndex;
                                }
                            }
                            break;
                        }
                    }
                    this.setRows(vector, false);
                    this.setTitle(vector.size(), this.headerTitle);
                    if (b2) {
                        this.autoAdvance = 1;
                        this.playCurrent();
                    }
                    break;
                }
                case 83: {
                    // Asks for confirmation; the dialog gets this canvas as handler, and confirm
                    // code 3 comes back through handleByte, which then deletes.
                    this.navigator.showScreen(68, new Object[] { AppConfig.infoTitle, "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0444\u0430\u0439\u043b?", "1", new byte[] { 3 }, new byte[] { 1 }, null, this });
                    break;
                }
                case 46: {
                    // Ordering needs a contentId; without one, an info dialog explains and
                    // playback keeps running.
                    if (this.rows[PlayerCanvas.cursorRow][3] == null || this.rows[PlayerCanvas.cursorRow][3].equals("")) {
                        this.navigator.showScreen(68, new Object[] { AppConfig.infoTitle, "\u042d\u0442\u0430 \u043f\u0435\u0441\u043d\u044f \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0437\u0430\u043a\u0430\u0437\u0430\u043d\u0430.", "1", new byte[] { 3 }, null, null, null });
                        break;
                    }
                    this.pausePlayback();
                    this.releasePlayers();
                    // An empty genreName blocks ordering with an alert; by then the players have
                    // already been released.
                    if (AppConfig.genreName.length() == 0) {
                        this.navigator.showAlert("\u0412\u044b \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0437\u0430\u043a\u0430\u0437\u0430\u0442\u044c \u043c\u0435\u043b\u043e\u0434\u0438\u0438.", null);
                        break;
                    }
                    this.navigator.showScreen(36, new Object[] { null, this.rows[PlayerCanvas.cursorRow][3] });
                    break;
                }
                case 84: {
                    PlayerCanvas.playlistType = 0;
                    this.startPlayback(-1, this.store.getRecentPlayer(), "", PlayerCanvas.playlistType);
                    break;
                }
                case 85: {
                    PlayerCanvas.playlistType = 1;
                    this.startPlayback(-1, this.store.getFavoritesPlayer(), "", PlayerCanvas.playlistType);
                    break;
                }
                case 95: {
                    PlayerCanvas.playlistType = 2;
                    this.startPlayback(-1, this.store.getRecentlyLoaded(), "", PlayerCanvas.playlistType);
                    break;
                }
                case 86: {
                    // Opens screen 13 after pausing but without releasing, so the loaded track is
                    // kept.
                    this.pausePlayback();
                    this.navigator.showScreen(13);
                    break;
                }
                case 103: {
                    this.pausePlayback();
                    this.releasePlayers();
                    this.navigator.showScreen(46);
                    break;
                }
                case 107: {
                    final ItemRecord item = StringUtil.getStorage().findItem(this.rows[PlayerCanvas.cursorRow][1]);
                    String s = "";
                    if (this.rows[PlayerCanvas.cursorRow][1].startsWith("file:///")) {
                        s = this.rows[PlayerCanvas.cursorRow][1].substring(8);
                    } else {
                        s = this.rows[PlayerCanvas.cursorRow][1];
                    }
                    if (item == null) {
                        this.navigator.showScreen(68, new Object[] { AppConfig.infoTitle, new StringBuffer().append(this.rows[PlayerCanvas.cursorRow][0]).append("\u041d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 \u0438 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d.").toString(), "1", new byte[] { 3 }, null, null, null });
                        break;
                    }
                    this.navigator.showScreen(68, new Object[] {
                        AppConfig.menuLabels[107],
                        new StringBuffer().append(AppConfig.menuLabels[108])
                            .append(": ").append(this.rows[PlayerCanvas.cursorRow][0]).append("\n")
                            .append(AppConfig.menuLabels[79])
                            .append(": ").append(item.artist).append("\n")
                            .append(AppConfig.menuLabels[80])
                            .append(": ").append(item.album).append("\n")
                            .append(AppConfig.menuLabels[81])
                            .append(": ").append(item.genre).append("\n")
                            .append(AppConfig.menuLabels[109])
                            .append(": ").append(s).toString(),
                        "1", new byte[] { 3 }, null, null, null, "0"
                    });
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws in a fixed order: header, list rows inside a clip, scrollbar, control panel, time
     * text, volume and progress markers, repeat icon, title and lyrics, and finally the menu bar
     * on top. It reads state written by tick and by other threads, and changes only
     * layoutCoords[17], lyricsBaseY, barPosition and loopIndex.
     */
    public void paint(final Graphics graphics) {
        try {
            graphics.drawImage(GameScreen.images[7], 0, 0, 20);
            BaseScreen.drawText(graphics, this.headerTitle, (this.canvasWidth - GameScreen.defaultFont.stringWidth(this.headerTitle)) / 2, 0);
            // Clips to the list area so long rows and the highlight stay inside it.
            graphics.setClip(this.layoutCoords[1], this.layoutCoords[2], this.layoutCoords[3], this.layoutCoords[4]);
            if (this.rows != null && this.rows.length != 0) {
                // The highlight bar follows visibleCursor, the highlight's row within the window.
                this.layoutCoords[17] = this.layoutCoords[2] + 1 + this.visibleCursor * BaseScreen.rowHeight;
                graphics.setColor(165, 163, 164);
                graphics.fillRect(0, this.layoutCoords[17], this.canvasWidth, BaseScreen.rowHeight - 1);
            }
            if (this.rows != null) {
                for (this.loopIndex = 0; this.loopIndex <= this.lastVisibleRow - this.firstVisibleRow; ++this.loopIndex) {
                    // The selected row's icon shows play state: a playing icon unless the user
                    // stopped it. When stopped, streamed lists show the normal icon and local
                    // lists with a loaded player show a separate one.
                    if (this.selectedIndex == this.loopIndex + this.firstVisibleRow) {
                        if (this.streaming) {
                            if (this.userStopped) {
                                graphics.drawImage(GameScreen.images[1], this.layoutCoords[5], this.layoutCoords[2] + this.loopIndex * BaseScreen.rowHeight + (BaseScreen.rowHeight - GameScreen.images[1].getHeight()) / 2, 20);
                            } else {
                                graphics.drawImage(GameScreen.images[4], this.layoutCoords[5], this.layoutCoords[2] + this.loopIndex * BaseScreen.rowHeight + (BaseScreen.rowHeight - GameScreen.images[1].getHeight()) / 2, 20);
                            }
                        } else if (PlayerCanvas.streamPlayer != null) {
                            if (this.userStopped) {
                                graphics.drawImage(GameScreen.images[3], this.layoutCoords[5], this.layoutCoords[2] + this.loopIndex * BaseScreen.rowHeight + (BaseScreen.rowHeight - GameScreen.images[1].getHeight()) / 2, 20);
                            } else {
                                graphics.drawImage(GameScreen.images[4], this.layoutCoords[5], this.layoutCoords[2] + this.loopIndex * BaseScreen.rowHeight + (BaseScreen.rowHeight - GameScreen.images[1].getHeight()) / 2, 20);
                            }
                        } else {
                            graphics.drawImage(GameScreen.images[1], this.layoutCoords[5], this.layoutCoords[2] + this.loopIndex * BaseScreen.rowHeight + (BaseScreen.rowHeight - GameScreen.images[1].getHeight()) / 2, 20);
                        }
                    } else {
                        graphics.drawImage(GameScreen.images[1], this.layoutCoords[5], this.layoutCoords[2] + this.loopIndex * BaseScreen.rowHeight + (BaseScreen.rowHeight - GameScreen.images[1].getHeight()) / 2, 20);
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(this.rows[this.firstVisibleRow + this.loopIndex][0], this.layoutCoords[5] + GameScreen.images[1].getWidth(), this.layoutCoords[2] + this.loopIndex * BaseScreen.rowHeight, 20);
                }
            }
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            this.loopIndex = 0;
            do {
                // Tiles the scrollbar background down the right edge; anchor 24 is Graphics.RIGHT
                // | Graphics.TOP.
                graphics.drawImage(GameScreen.images[21], this.canvasWidth, this.layoutCoords[2] + this.loopIndex, 24);
                this.loopIndex += GameScreen.images[21].getHeight();
            } while (this.loopIndex < this.layoutCoords[4]);
            graphics.drawImage(GameScreen.images[34], this.canvasWidth, this.layoutCoords[2], 24);
            // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, which places the down arrow's corner
            // on the list's bottom edge.
            graphics.drawImage(GameScreen.images[35], this.canvasWidth, this.layoutCoords[2] + this.layoutCoords[4], 40);
            graphics.setColor(252, 177, 89);
            if (this.rows != null) {
                // Stores the list geometry in StringUtil's static fields on each frame.
                StringUtil.scrollX = this.layoutCoords[6];
                StringUtil.scrollY = this.layoutCoords[2];
                StringUtil.scrollWidth = this.canvasWidth - 2 * this.layoutCoords[6] - this.scrollbarWidth;
                StringUtil.scrollItemHeight = BaseScreen.rowHeight;
                // The thumb is drawn by clipping to one slot and tiling the thumb image through
                // it. The slot is rowHeight + 5 high at cursorRow * rowHeight, and on the last row
                // it is pinned to the track bottom. E.g. listHeight 100, 10 rows and cursor 3 give
                // rowHeight 10 and a slot 30 pixels below the track top.
                if (PlayerCanvas.cursorRow == this.rows.length - 1) {
                    graphics.setClip(this.canvasWidth - this.layoutCoords[6] - this.scrollbarWidth - 1, this.layoutCoords[7] + (this.listHeight - this.rowHeight - 5), this.scrollbarWidth + 1, this.rowHeight + 5);
                } else {
                    graphics.setClip(this.canvasWidth - this.layoutCoords[6] - this.scrollbarWidth - 1, this.layoutCoords[7] + PlayerCanvas.cursorRow * this.rowHeight, this.scrollbarWidth + 1, this.rowHeight + 5);
                }
                this.loopIndex = 0;
                do {
                    graphics.drawImage(GameScreen.images[36], this.canvasWidth, this.layoutCoords[7] + this.loopIndex, 24);
                    this.loopIndex += GameScreen.images[36].getHeight();
                } while (this.loopIndex < this.layoutCoords[4] + GameScreen.images[36].getHeight());
            }
            graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            graphics.drawImage(GameScreen.images[0], 0, this.layoutCoords[0], 20);
            graphics.setFont(BaseScreen.font);
            graphics.setColor(255, 255, 255);
            // Under one second of progress the elapsed part is printed as zero. The 128x160 layout
            // drops the first digit of each time with substring(1), so 02:25 becomes 2:25.
            if (this.playPosition - this.baseTime < 1000000L) {
                if (AppConfig.layout == GameScreen.LAYOUT_128X160) {
                    graphics.drawString(new StringBuffer().append("0:00/").append(this.formatTime(this.totalDuration).substring(1)).toString(), this.canvasWidth - this.layoutCoords[6] - this.scrollbarWidth, this.layoutCoords[14], 24);
                } else {
                    graphics.drawString(new StringBuffer().append("00:00/").append(this.formatTime(this.totalDuration)).toString(), this.canvasWidth - this.layoutCoords[6] - this.scrollbarWidth, this.layoutCoords[14], 24);
                }
            } else if (AppConfig.layout == GameScreen.LAYOUT_128X160) {
                // Elapsed time is capped at the track length, so the text never shows more than
                // the total.
                graphics.drawString(new StringBuffer().append(this.formatTime((this.playPosition - this.baseTime > this.totalDuration) ? this.totalDuration : (this.playPosition - this.baseTime)).substring(1)).append("/").append(this.formatTime(this.totalDuration).substring(1)).toString(), this.canvasWidth - this.layoutCoords[6] - this.scrollbarWidth, this.layoutCoords[14], 24);
            } else {
                graphics.drawString(new StringBuffer().append(this.formatTime((this.playPosition - this.baseTime > this.totalDuration) ? this.totalDuration : (this.playPosition - this.baseTime))).append("/").append(this.formatTime(this.totalDuration)).toString(), this.canvasWidth - this.layoutCoords[6] - this.scrollbarWidth, this.layoutCoords[14], 24);
            }
            // Volume marker x is the start plus volumeLevel percent of the travel; e.g. the
            // 240x320 layout at volume 50 gives 32 + 50 * 46 / 100 = 55.
            graphics.drawImage(GameScreen.images[2], this.layoutCoords[8] + PlayerCanvas.volumeLevel * this.layoutCoords[9] / 100, this.layoutCoords[10], 20);
            // The progress marker moves only for tracks longer than two seconds; an out-of-range
            // result, including -1 for an unknown length, puts it back at the start.
            if (this.totalDuration > 2000000L) {
                this.barPosition = this.positionToBarX(this.playPosition - this.baseTime);
            } else {
                this.barPosition = 0;
            }
            if (this.barPosition < 0 || this.barPosition > this.barMaxWidth) {
                this.barPosition = 0;
            }
            graphics.drawImage(GameScreen.images[19], this.layoutCoords[11] + this.barPosition, this.layoutCoords[12], 20);
            if (PlayerCanvas.repeatMode == 0) {
                graphics.drawImage(GameScreen.images[18], this.layoutCoords[13], this.layoutCoords[14], 20);
            } else if (PlayerCanvas.repeatMode == 1) {
                graphics.drawImage(GameScreen.images[16], this.layoutCoords[13], this.layoutCoords[14], 20);
            } else if (PlayerCanvas.repeatMode == 2) {
                graphics.drawImage(GameScreen.images[17], this.layoutCoords[13], this.layoutCoords[14], 20);
            }
            this.lyricsBaseY = this.layoutCoords[15];
            // The clip reaches 50 pixels above the lyrics so the title line drawn at
            // layoutCoords[16] is not cut.
            graphics.setClip(5, this.lyricsBaseY - 50, this.canvasWidth - 10, this.visibleRows * BaseScreen.rowHeight + 50);
            if (this.nowPlayingTitle != null && !this.nowPlayingTitle.equals("")) {
                BaseScreen.drawLines(graphics, this.nowPlayingTitle, this.layoutCoords[16]);
            }
            graphics.setFont(BaseScreen.font);
            graphics.setColor(255, 255, 255);
            // Any status text (buffering, no text, progress) replaces the lyrics entirely.
            if (this.statusText != null && !this.statusText.equals("")) {
                graphics.drawString(this.statusText, (this.canvasWidth - BaseScreen.font.stringWidth(this.statusText)) / 2, this.layoutCoords[15], 20);
            } else {
                if (this.lyricLineCurrent != null) {
                    graphics.setColor(249, 69, 202);
                    for (this.loopIndex = 0; this.loopIndex < this.lyricLineCurrent.length; ++this.loopIndex) {
                        graphics.drawString(this.lyricLineCurrent[this.loopIndex], (this.canvasWidth - BaseScreen.font.stringWidth(this.lyricLineCurrent[this.loopIndex])) / 2, this.layoutCoords[15] + this.loopIndex * BaseScreen.rowHeight, 20);
                        // lyricsBaseY ends at the last line of the current lyric, so the next
                        // lyric starts one row below it.
                        this.lyricsBaseY = this.layoutCoords[15] + this.loopIndex * BaseScreen.rowHeight;
                    }
                }
                // The following lyric is drawn only if the current one used fewer lines than the
                // lyric rows; with 2 rows, a one-line current lyric leaves room for it.
                if (this.loopIndex <= this.visibleRows - 1 && this.lyricLineNext != null) {
                    graphics.setColor(255, 255, 255);
                    for (this.loopIndex = 0; this.loopIndex < this.lyricLineNext.length; ++this.loopIndex) {
                        graphics.drawString(this.lyricLineNext[this.loopIndex], (this.canvasWidth - BaseScreen.font.stringWidth(this.lyricLineNext[this.loopIndex])) / 2, this.lyricsBaseY + (this.loopIndex + 1) * BaseScreen.rowHeight, 20);
                    }
                }
            }
            this.commandBar.paint(graphics);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a position to a marker offset as position * barMaxWidth / totalDuration, capped at
     * barMaxWidth - 2; e.g. 50 s into 200 s on a 223-pixel bar gives 55. Returns -1 when the
     * length is zero or unknown, which paint treats as out of range.
     */
    private int positionToBarX(final long n) {
        if (this.totalDuration <= 0L) {
            return -1;
        }
        if ((this.barWidthTemp = (int)(n * this.barMaxWidth / this.totalDuration)) >= this.barMaxWidth - 2) {
            return this.barMaxWidth - 2;
        }
        return this.barWidthTemp;
    }

    // Formats a time in microseconds as mm:ss.
    private String formatTime(final long n) {
        // Builds the text one digit at a time: seconds mod 10, tens of seconds mod 6, minutes mod
        // 10, tens of minutes mod 6. E.g. 125 s gives 5, 2, 2, 0, so "02:25". An hour or more
        // wraps around, so 3600 s gives "00:00".
        final long seconds = n / 1000000L;
        final String secondUnits = new StringBuffer().append(seconds % 10L).toString();
        final long tensOfSeconds = seconds / 10L;
        final String secondsText = new StringBuffer().append(tensOfSeconds % 6L).append(secondUnits).toString();
        final long minutes = tensOfSeconds / 6L;
        final String minutesText = new StringBuffer().append(minutes % 10L).append(":").append(secondsText).toString();
        final long tensOfMinutes = minutes / 10L;
        return new StringBuffer().append(tensOfMinutes % 6L).append(minutesText).toString();
    }

    /**
     * Timer step, run every 300 ms. It is synchronized on this canvas like playUrl and loadStream,
     * so it never overlaps them. It consumes flags set by key, pointer and player threads, so
     * lyric parsing and most clearing happen here. It then advances the lyric display from the
     * play position and repaints.
     */
    private synchronized void tick() {
        try {
            if (PlayerCanvas.backlightMode == 1) {
                DeviceControl.setLights(0, 100);
            }
            // The frame counter wraps to 0 after a million ticks so it cannot overflow.
            if (this.frameCount + 1 > 1000000) {
                this.frameCount = 0;
            } else {
                ++this.frameCount;
            }
            // A fresh key or tap is handled once and zeroes the counter. Auto-repeat therefore
            // starts only once the counter passes 2, about 0.9 s later, and only while the menu is
            // closed; FIRE never repeats.
            if (this.scrollPending) {
                this.frameCount = 0;
                this.handleNavigation();
                this.scrollPending = false;
            }
            if (this.gameAction != GameCanvas.FIRE && this.keyHeld && this.frameCount > 2 && this.commandBar.getState() == 0) {
                this.handleNavigation();
            }
            // Lyric clearing requested from other threads by releasePlayers and stopAllPlayers is
            // applied here on the timer thread.
            if (this.resetPending) {
                this.lyricTexts = null;
                this.lyricTimes = null;
                this.lyricLineCurrent = null;
                this.lyricLineNext = null;
                this.resetPending = false;
            }
            // textAction 0 parses the lyrics queued by setLyricsSource; textAction 1 clears the
            // title, lyrics and length.
            if (this.textAction == 0) {
                this.textAction = -1;
                this.parseLyrics(this.pendingLyrics);
                this.pendingLyrics = "";
            } else if (this.textAction == 1) {
                this.nowPlayingTitle = "";
                this.lyricTexts = null;
                this.lyricTimes = null;
                this.lyricLineCurrent = null;
                this.lyricLineNext = null;
                this.totalDuration = 0L;
                this.textAction = -1;
            }
            // Position and lyrics update only while some player exists and is not closed.
            if ((PlayerCanvas.streamPlayer != null && PlayerCanvas.streamPlayer.getState() != Player.CLOSED) || (this.primaryPlayer != null && this.primaryPlayer.getState() != Player.CLOSED) || (this.secondaryPlayer != null && this.secondaryPlayer.getState() != Player.CLOSED)) {
                // Streams report position across chunks through currentMediaTime. Local tracks
                // update only while started, so a paused track keeps its last position.
                if (this.streaming) {
                    this.playPosition = this.baseTime + this.currentMediaTime();
                } else if (PlayerCanvas.streamPlayer != null && PlayerCanvas.streamPlayer.getState() == Player.STARTED) {
                    this.playPosition = this.baseTime + PlayerCanvas.streamPlayer.getMediaTime();
                }
                // Within the first half second the lyric cursor restarts, so a replayed track
                // shows its lyrics from the beginning.
                if (this.playPosition - this.baseTime < 500000L) {
                    this.lyricIndex = 0;
                    this.nextLyricTime = 0L;
                }
                if (this.lyricTexts != null && this.lyricTimes != null) {
                    if (AppConfig.deviceModel.startsWith("")) {
                        this.nextLyricTime = 0L;
                        this.lyricIndex = 0;
                    }
                    // Walks forward from lyricIndex while the following mark has already passed,
                    // so after a jump several marks are skipped in one tick. currentLyric ends as
                    // the last mark reached, and nextLyric as the one after it, or null at the
                    // end.
                    if (this.playPosition > this.nextLyricTime && this.lyricIndex <= this.lyricTimes.size()) {
                        do {
                            if (this.lyricIndex < this.lyricTimes.size()) {
                                this.currentLyric = (long[])this.lyricTimes.elementAt(this.lyricIndex);
                            }
                            if (this.lyricIndex + 1 < this.lyricTimes.size()) {
                                this.nextLyric = (long[])this.lyricTimes.elementAt(this.lyricIndex + 1);
                            }
                            else {
                                this.nextLyric = null;
                            }
                            ++this.lyricIndex;
                        } while (this.nextLyric != null && this.playPosition > this.nextLyric[0] && this.lyricIndex < this.lyricTimes.size());
                        // Entry 1 of a mark is the index into lyricTexts of that mark's wrapped
                        // lines.
                        if (this.currentLyric != null && this.currentLyric.length > 1) {
                            this.lyricLineCurrent = (String[])this.lyricTexts.elementAt((int)this.currentLyric[1]);
                        }
                        if (this.nextLyric != null && this.nextLyric.length > 1) {
                            this.lyricLineNext = (String[])this.lyricTexts.elementAt((int)this.nextLyric[1]);
                        }
                        else {
                            this.lyricLineNext = null;
                        }
                        // nextLyricTime gates the next pass, so no walk happens until that mark is
                        // reached.
                        if (this.nextLyric != null) {
                            this.nextLyricTime = this.nextLyric[0];
                        }
                        this.currentLyric = null;
                        this.nextLyric = null;
                    }
                }
            }
            this.repaint();
            // A quit request is handled on the timer thread: players are released and the timer
            // cancelled before AppController.quit runs.
            if (AppController.quitRequested) {
                this.pausePlayback();
                this.releasePlayers();
                if (this.repaintTimer != null) {
                    this.repaintTimer.cancel();
                    Runtime.getRuntime().gc();
                }
                AppController.quit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the list, cursor, lyrics and StringUtil scroll state before a new list loads.
     * rowHeight becomes the full track height until setRows divides it, userStopped starts true
     * and autoAdvance is set to 1.
     */
    private void resetState() {
        try {
            this.lyricTexts = null;
            this.lyricTimes = null;
            this.autoAdvance = 1;
            this.totalDuration = 0L;
            this.headerTitle = "";
            this.nowPlayingTitle = "";
            this.lyricLineCurrent = null;
            this.lyricLineNext = null;
            this.statusText = "";
            this.rows = null;
            this.selectedIndex = 0;
            PlayerCanvas.cursorRow = 0;
            this.visibleCursor = 0;
            this.firstVisibleRow = 0;
            this.lastVisibleRow = 0;
            this.lyricIndex = 0;
            this.rowHeight = this.listHeight;
            this.userStopped = true;
            StringUtil.scrollCount = 0;
            StringUtil.scrollX = 0;
            StringUtil.scrollY = 0;
            StringUtil.scrollWidth = 0;
            StringUtil.scrollItemHeight = 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Queues lyrics for tick instead of parsing them here: non-empty text is stored and parsed on
     * the next tick, while null or empty text requests clearing of the title, lyrics and length.
     */
    private void setLyricsSource(final String pendingLyrics) {
        if (pendingLyrics != null && !pendingLyrics.equals("")) {
            this.pendingLyrics = pendingLyrics;
            this.textAction = 0;
        }
        else {
            this.textAction = 1;
        }
    }

    private void setStatusText(final String statusText) {
        this.statusText = statusText;
    }

    /**
     * Stream position is accumulatedTime plus the sounding chunk's media time; e.g. after a 30 s
     * chunk has ended and the next is 5 s in, it returns 35 s. A non-positive media time, or no
     * open active player, returns the accumulated part alone.
     */
    private long currentMediaTime() {
        if (this.activePlayer == 1) {
            if (this.primaryPlayer != null && this.primaryPlayer.getState() != Player.CLOSED) {
                final long mediaTime = this.primaryPlayer.getMediaTime();
                System.out.println(new StringBuffer().append("getmediatime()=").append(mediaTime).toString());
                return (mediaTime > 0L) ? (this.accumulatedTime + mediaTime) : this.accumulatedTime;
            }
        }
        else if (this.activePlayer == 2 && this.secondaryPlayer != null && this.secondaryPlayer.getState() != Player.CLOSED) {
            final long mediaTime = this.secondaryPlayer.getMediaTime();
            return (mediaTime > 0L) ? (this.accumulatedTime + mediaTime) : this.accumulatedTime;
        }
        return this.accumulatedTime;
    }

    /**
     * Picks the next row after a streamed track ends, according to repeatMode, and plays it.
     * accumulatedTime is zeroed first so the new track's progress starts at 0; e.g. mode 1 on the
     * last of 4 rows wraps to row 0.
     */
    private void advanceTrack() {
        this.accumulatedTime = 0L;
        switch (PlayerCanvas.repeatMode) {
            case 0: {
                this.playCurrent();
                break;
            }
            case 1: {
                if (this.rows.length > 1) {
                    if (this.selectedIndex + 1 >= this.rows.length) {
                        this.selectedIndex = 0;
                    }
                    else {
                        ++this.selectedIndex;
                    }
                    this.playCurrent();
                    break;
                }
                this.playCurrent();
                break;
            }
            case 2: {
                if (this.rows.length > 1) {
                    // The random pick covers all rows, so it can choose the same row again.
                    this.selectedIndex = Math.abs(GameScreen.random.nextInt()) % this.rows.length;
                    this.playCurrent();
                    break;
                }
                this.playCurrent();
                break;
            }
        }
    }

    /**
     * Offers ordering only for a highlighted row that has a contentId: command 67 in menu slot 0
     * is replaced by 46 if present, otherwise 46 is removed. Skipped for an empty list and in
     * modes 1 and 2.
     */
    private void updateSoftkeys() {
        if (this.rows != null && this.rows.length != 0 && PlayerCanvas.mode != 1 && PlayerCanvas.mode != 2) {
            if (this.rows[PlayerCanvas.cursorRow][3] != null && !this.rows[PlayerCanvas.cursorRow][3].equals("")) {
                final int command = this.commandBar.findCommand(0, 67);
                if (command != -1) {
                    this.commandBar.replaceCommand(0, command, 46);
                }
            }
            else {
                this.commandBar.removeCommand(46);
            }
        }
    }

    /**
     * Sets the header text and menu items for playlistType, then applies the mode restrictions,
     * the checked repeat and backlight options, and updateSoftkeys. For search types a non-empty
     * query replaces searchQuery first.
     */
    private void setTitle(final int count, final String query) {
        byte[] array = null;
        switch (PlayerCanvas.playlistType) {
            case 0: {
                this.headerTitle = "\u041f\u043b\u0435\u0435\u0440 - \u041d\u0435\u0434\u0430\u0432\u043d\u0438\u0435";
                array = new byte[] { 73, 107, 75, 74, 94, 67, 104, 18, 2 };
                break;
            }
            case 1: {
                this.headerTitle = "\u041f\u043b\u0435\u0435\u0440 - \u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435";
                array = new byte[] { 82, 107, 75, 74, 94, 67, 104, 18, 2 };
                break;
            }
            case 2: {
                this.headerTitle = "\u041f\u043b\u0435\u0435\u0440 - \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438";
                array = new byte[] { 73, 83, 107, 75, 74, 94, 67, 104, 18, 2 };
                break;
            }
            case 3: {
                this.headerTitle = "\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 - \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0435";
                array = new byte[] { 73, 75, 74, 94, 67, 104, 18, 2 };
                break;
            }
            case 4: {
                this.headerTitle = "\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 - \u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435";
                array = new byte[] { 82, 75, 74, 94, 67, 104, 18, 2 };
                break;
            }
            case 5: {
                this.headerTitle = "\u041f\u043b\u0435\u0435\u0440 - \u0412\u0441\u0435 \u0442\u0440\u0435\u043a\u0438";
                array = new byte[] { 73, 83, 107, 75, 74, 94, 67, 104, 18, 2 };
                break;
            }
            case 6:
            case 7:
            case 8: {
                if (query != null && !query.equals("")) {
                    PlayerCanvas.searchQuery = query;
                }
                this.headerTitle = new StringBuffer().append(PlayerCanvas.searchQuery).toString();
                array = new byte[] { 73, 83, 107, 75, 74, 94, 67, 104, 18, 2 };
                break;
            }
        }
        // With no rows, the commands that act on a row (favorites, delete, info) are dropped.
        if (count <= 0) {
            array = new byte[] { 75, 74, 94, 67, 104, 18, 2 };
        }
        if (PlayerCanvas.mode == 0) {
            this.commandBar.setItems(array, new byte[] { 1 });
        }
        else if (PlayerCanvas.mode == 1 || PlayerCanvas.mode == 2) {
            this.commandBar.setItems(array, new byte[] { 1 });
            this.commandBar.removeCommand(74);
            this.commandBar.removeCommand(46);
            this.commandBar.removeCommand(18);
            this.commandBar.removeCommand(0);
        }
        // setExtra receives {repeat option, backlight option}: 70, 68 or 69 for repeat modes 0, 1
        // or 2, and 106 or 105 for backlight off or on.
        if (PlayerCanvas.backlightMode == 0) {
            if (PlayerCanvas.repeatMode == 0) {
                this.commandBar.setExtra(new byte[] { 70, 106 });
            }
            else if (PlayerCanvas.repeatMode == 1) {
                this.commandBar.setExtra(new byte[] { 68, 106 });
            }
            else if (PlayerCanvas.repeatMode == 2) {
                this.commandBar.setExtra(new byte[] { 69, 106 });
            }
        }
        else if (PlayerCanvas.repeatMode == 0) {
            this.commandBar.setExtra(new byte[] { 70, 105 });
        }
        else if (PlayerCanvas.repeatMode == 1) {
            this.commandBar.setExtra(new byte[] { 68, 105 });
        }
        else if (PlayerCanvas.repeatMode == 2) {
            this.commandBar.setExtra(new byte[] { 69, 105 });
        }
        this.updateSoftkeys();
    }

    /**
     * Copies ConfigRecords into rows as {title, path, size, contentId} and sizes the list window
     * and the scrollbar step. With selectedFirst, the record at selectedIndex becomes row 0 and
     * the others follow in order; e.g. 4 records with selectedIndex 2 give the order 2, 0, 1, 3.
     * The cursor always returns to the top, even for a null vector.
     */
    private void setRows(final Vector vector, final boolean selectedFirst) {
        if (vector != null) {
            // An empty list clears the lyrics and shows the command set for no rows.
            if (vector.size() == 0) {
                this.setLyricsSource(null);
                this.setTitle(0, PlayerCanvas.searchQuery);
            }
            final String[][] newRows = new String[vector.size()][4];
            if (selectedFirst && vector.size() > 0 && this.selectedIndex >= 0 && this.selectedIndex < vector.size()) {
                final ConfigRecord configRecord = (ConfigRecord)vector.elementAt(this.selectedIndex);
                newRows[0][0] = configRecord.title;
                newRows[0][1] = configRecord.path;
                newRows[0][2] = configRecord.size;
                newRows[0][3] = configRecord.contentId;
                // Each row copied overwrites the streaming flag, so the value left is that of the
                // last row copied.
                if (configRecord.path.startsWith("http")) {
                    this.streaming = true;
                }
                else {
                    this.streaming = false;
                }
                int n = 1;
                for (int i = 0; i < vector.size(); ++i) {
                    if (i != this.selectedIndex) {
                        final ConfigRecord configRecord2 = (ConfigRecord)vector.elementAt(i);
                        newRows[n][0] = configRecord2.title;
                        newRows[n][1] = configRecord2.path;
                        newRows[n][2] = configRecord2.size;
                        newRows[n][3] = configRecord2.contentId;
                        ++n;
                        if (configRecord2.path.startsWith("http")) {
                            this.streaming = true;
                        }
                        else {
                            this.streaming = false;
                        }
                    }
                }
            }
            else {
                for (int j = 0; j < vector.size(); ++j) {
                    final ConfigRecord configRecord3 = (ConfigRecord)vector.elementAt(j);
                    newRows[j][0] = configRecord3.title;
                    newRows[j][1] = configRecord3.path;
                    newRows[j][2] = configRecord3.size;
                    newRows[j][3] = configRecord3.contentId;
                    if (configRecord3.path.startsWith("http")) {
                        this.streaming = true;
                    }
                    else {
                        this.streaming = false;
                    }
                }
            }
            if (newRows != null) {
                this.rows = newRows;
                // The window covers the first visibleRowCount rows, or all rows when there are
                // fewer; StringUtil.scrollCount gets the same count.
                if (this.rows.length > this.visibleRowCount) {
                    StringUtil.scrollCount = this.visibleRowCount;
                    this.lastVisibleRow = this.visibleRowCount - 1;
                    if (this.lastVisibleRow >= this.rows.length) {
                        this.lastVisibleRow = this.rows.length - 1;
                    }
                }
                else {
                    StringUtil.scrollCount = this.rows.length;
                    this.lastVisibleRow = this.rows.length - 1;
                }
                // Left unchanged for an empty list, so the full-height value from resetState
                // remains.
                if (this.rows.length > 0) {
                    this.rowHeight = this.listHeight / this.rows.length;
                }
            }
        }
        this.visibleCursor = 0;
        PlayerCanvas.cursorRow = 0;
        this.firstVisibleRow = 0;
    }

    /**
     * Loads a list and starts its first row. With a real type it resets state, builds rows with
     * the entry at index moved to row 0, and plays row 0 unless mode 1 is waiting for
     * confirmation. With type -1 it reloads the current playlistType from the store on a new
     * thread and calls itself with that type; mode 1 forces type 5.
     */
    public void startPlayback(final int index, final Vector list, final String title, final int type) {
        try {
            System.out.println(new StringBuffer().append("playsongs-state").append(Integer.toString(type)).toString());
            // Existing playback is stopped and released before rows change, so no player refers to
            // a row that is gone.
            this.pausePlayback();
            this.releasePlayers();
            if (type != -1) {
                this.resetState();
                this.selectedIndex = index;
                this.setRows(list, true);
                // Mode 1 shows AppConfig.lastError in a dialog with confirm code 3 and this canvas
                // as handler; handleByte then sets mode 2 and plays.
                if (PlayerCanvas.mode == 1) {
                    this.navigator.showScreen(68, new Object[] { AppConfig.infoTitle, AppConfig.lastError, "1", new byte[] { 3 }, null, null, this });
                }
                if (list != null && list.size() > 0) {
                    // selectedIndex becomes 0 because setRows put the requested entry first; an
                    // index of -1 keeps store order, so the first stored entry plays.
                    this.selectedIndex = 0;
                    if (PlayerCanvas.mode == 0 || PlayerCanvas.mode == 2) {
                        this.playCurrent();
                    }
                }
                PlayerCanvas.playlistType = type;
                this.setTitle(list.size(), title);
            }
            else {
                new Thread() {
                    @Override
                    public void run() {
                        System.out.println("audio-playsongs");
                        try {
                            if (PlayerCanvas.mode == 1) {
                                PlayerCanvas.playlistType = 5;
                            }
                            switch (PlayerCanvas.playlistType) {
                                case 0: {
                                    PlayerCanvas.this.startPlayback(-1, PlayerCanvas.this.store.getRecentPlayer(), "", PlayerCanvas.playlistType);
                                    break;
                                }
                                case 1: {
                                    PlayerCanvas.this.startPlayback(-1, PlayerCanvas.this.store.getFavoritesPlayer(), "", PlayerCanvas.playlistType);
                                    break;
                                }
                                case 2: {
                                    PlayerCanvas.this.startPlayback(-1, PlayerCanvas.this.store.getRecentlyLoaded(), "", PlayerCanvas.playlistType);
                                    break;
                                }
                                case 3: {
                                    PlayerCanvas.this.startPlayback(-1, PlayerCanvas.this.store.getRecentInternet(), "", PlayerCanvas.playlistType);
                                    break;
                                }
                                case 4: {
                                    PlayerCanvas.this.startPlayback(-1, PlayerCanvas.this.store.getFavoritesInternet(), "", PlayerCanvas.playlistType);
                                    break;
                                }
                                case 5: {
                                    PlayerCanvas.this.startPlayback(-1, PlayerCanvas.this.store.getAllItems(), "", PlayerCanvas.playlistType);
                                    break;
                                }
                                case 6:
                                case 7:
                                case 8: {
                                    PlayerCanvas.this.startPlayback(-1, PlayerCanvas.this.store.getItemsByType(PlayerCanvas.searchQuery, PlayerCanvas.playlistType), PlayerCanvas.searchQuery, PlayerCanvas.playlistType);
                                    break;
                                }
                            }
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }.start();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Plays the local track at path s with the shared streamPlayer. It records the track in
     * recents, loads the stored item (lyrics, offset, stream) and skips items whose header marks
     * them as mp3. It then creates, realizes and prefetches the player and starts it unless the
     * user stopped meanwhile. Any failure tears players down, alerts, and then either shows a
     * dialog or moves to the next row. The finally block closes any item stream still held.
     */
    private synchronized void playUrl(final String s) {
        System.out.println(s);
        this.statusText = "";
        this.lyricIndex = 0;
        this.nextLyricTime = 0L;
        this.userStopped = false;
        // List type 0 is the recent list itself, so the track is not re-added; a full record store
        // is ignored.
        if (this.rows != null && PlayerCanvas.playlistType != 0) {
            try {
                this.store.addRecentPlayer(this.rows[this.selectedIndex][0], s, this.rows[this.selectedIndex][3]);
            }
            catch (RecordStoreFullException ex) {}
        }
        ItemRecord item = null;
        try {
            synchronized (this) {
                // A player is created only when none exists; an existing one is reused and just
                // realized and started below.
                if (PlayerCanvas.streamPlayer == null) {
                    item = StringUtil.getStorage().findItem(s);
                    if (item == null) {
                        // An unknown path throws into the error path below.
                        throw new Exception(s);
                    }
                    final String lyrics = item.lyrics;
                    this.debugStatus = "111111111";
                    // Items that isMp3 accepts are closed, announced and skipped; the next row
                    // plays only if one exists after this one, without wrapping.
                    if (this.isMp3(s)) {
                        if (item != null && item.stream != null) {
                            item.stream.close();
                            item.stream = null;
                        }
                        AppController.showAlert(new StringBuffer().append(this.rows[this.selectedIndex][0]).append(" \u041d\u0435 \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0441\u044f").toString());
                        this.releasePlayers();
                        if (this.rows.length > 1 && this.selectedIndex + 1 < this.rows.length) {
                            ++this.selectedIndex;
                            this.playCurrent();
                        }
                        return;
                    }
                    if (lyrics != null && !lyrics.equals("")) {
                        this.setStatusText("");
                        this.setLyricsSource(lyrics);
                        this.showingPlaceholder = false;
                    }
                    else {
                        this.setStatusText(this.noTextLabel);
                        this.showingPlaceholder = true;
                    }
                    // baseTime, the item's durationSeconds times 1000, is added to media time for
                    // the display and the lyric clock.
                    if (item.durationSeconds != null && !item.durationSeconds.equals("")) {
                        this.baseTime = Long.parseLong(item.durationSeconds) * 1000L;
                    }
                    final String s2 = StringUtil.getMimeTypes(s)[0];
                    System.out.println("11111111");
                    // On models with the checked prefix, the stored stream is closed and the
                    // player is built from the path locator. Otherwise the ID3 tag is skipped and
                    // the player reads the stored stream with the first MIME type from
                    // StringUtil.getMimeTypes.
                    if (!AppConfig.deviceModel.startsWith("Nokia")) {
                        try {
                            this.skipId3Tag(item.stream);
                            System.out.println("22222");
                            PlayerCanvas.streamPlayer = Manager.createPlayer(item.stream, s2);
                            System.out.println("333333");
                        }
                        catch (Exception ex) {
                            throw ex;
                        }
                    }
                    else {
                        if (item != null && item.stream != null) {
                            item.stream.close();
                            item.stream = null;
                            item = null;
                        }
                        try {
                            PlayerCanvas.streamPlayer = Manager.createPlayer(s);
                        }
                        catch (Exception ex2) {
                            throw ex2;
                        }
                    }
                    System.out.println("444444");
                    // The listener is added only to a new player; playerUpdate then handles its
                    // end of media.
                    PlayerCanvas.streamPlayer.addPlayerListener(this);
                }
            }
            PlayerCanvas.streamPlayer.realize();
            System.out.println("55555");
            // If not muted, volumeLevel is applied first when it differs from volume, then volume
            // is set and volumeLevel takes the level the control reports back; a muted control is
            // set to 0.
            this.volumeControl = (VolumeControl)PlayerCanvas.streamPlayer.getControl("VolumeControl");
            if (!this.volumeControl.isMuted()) {
                if (PlayerCanvas.volume != PlayerCanvas.volumeLevel) {
                    this.volumeControl.setLevel(PlayerCanvas.volumeLevel);
                }
                PlayerCanvas.volumeLevel = this.volumeControl.setLevel(PlayerCanvas.volume);
            }
            else {
                this.volumeControl.setLevel(0);
            }
            // In MMAPI a loop count of -1 means loop indefinitely.
            PlayerCanvas.streamPlayer.setLoopCount(-1);
            PlayerCanvas.streamPlayer.prefetch();
            System.out.println("666666");
            this.totalDuration = PlayerCanvas.streamPlayer.getDuration();
            if (item != null && item.stream != null) {
                item.stream.close();
                item.stream = null;
                item = null;
            }
            // A known length starts the player only if no pause arrived during prefetch; an
            // unknown length (-1) starts it regardless.
            if (this.totalDuration != -1L) {
                if (!this.userStopped) {
                    PlayerCanvas.streamPlayer.start();
                    this.debugStatus = "99999999";
                }
                System.out.println("777777");
            }
            else {
                PlayerCanvas.streamPlayer.start();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            // A prefetched player is freed here; releasePlayers below handles players in any other
            // state.
            if (PlayerCanvas.streamPlayer != null && PlayerCanvas.streamPlayer.getState() == Player.PREFETCHED) {
                PlayerCanvas.streamPlayer.deallocate();
                PlayerCanvas.streamPlayer.close();
                PlayerCanvas.streamPlayer = null;
            }
            this.pausePlayback();
            this.releasePlayers();
            AppController.showAlert(new StringBuffer().append(this.rows[this.selectedIndex][0]).append("\u041d\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e\u0435 \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435").toString());
            // The follow-up runs on its own thread: autoAdvance 0, a row the user chose, shows a
            // dialog, while 1 moves on to the next row if there is one.
            new Thread() {
                public void run() {
                    if (PlayerCanvas.this.autoAdvance == 0) {
                        PlayerCanvas.this.navigator.showScreen(68, new Object[] { AppConfig.infoTitle, new StringBuffer().append(PlayerCanvas.this.rows[PlayerCanvas.this.selectedIndex][0]).append("\u041d\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442 \u0438\u043b\u0438 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u043e.").toString(), "1", new byte[] { 3 }, null, null, null });
                    }
                    else if (PlayerCanvas.this.rows.length > 1 && PlayerCanvas.this.selectedIndex + 1 < PlayerCanvas.this.rows.length) {
                        ++PlayerCanvas.this.selectedIndex;
                        PlayerCanvas.this.playCurrent();
                    }
                }
            }.start();
        }
        finally {
            if (item != null && item.stream != null) {
                StringUtil.close(item.stream);
                item.stream = null;
            }
        }
    }

    // Reads the stored item's header; items marked "audio/mp3" there are skipped by playUrl.
    private boolean isMp3(final String text) {
        // Skips 3 bytes and compares the next 9 bytes as text with "audio/mp3"; the item's stream
        // is closed afterwards, and any failure, including a missing item, counts as not mp3.
        boolean b = false;
        ItemRecord item = null;
        try {
            item = StringUtil.getStorage().findItem(text);
            item.stream.skip(3L);
            final byte[] array = new byte[9];
            item.stream.read(array);
            final String header = new String(array);
            item.stream.close();
            if (header.startsWith("audio/mp3")) {
                b = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (item != null) {
                StringUtil.close(item.stream);
            }
            return b;
        }
        return b;
    }

    /**
     * Advances a stream past a leading ID3 tag so the player sees the audio data first. The
     * version byte is appended as a decimal number, so only "ID3" followed by version 3 matches
     * "id33"; any other start returns with four bytes consumed. Read failures are printed and
     * leave the stream wherever reading stopped.
     */
    private void skipId3Tag(final InputStream inputStream) {
        try {
            final byte[] array = new byte[3];
            inputStream.read(array, 0, 3);
            int consumed = 3;
            final String tag = new String(array, "UTF-8");
            final byte[] array2 = new byte[1];
            inputStream.read(array2, 0, 1);
            final byte b = array2[0];
            final String tagWithVersion = new StringBuffer().append(tag).append("").append(b).toString();
            ++consumed;
            if (!tagWithVersion.toLowerCase().equals("id33")) {
                return;
            }
            if (tag.toUpperCase().trim().equals("ID3")) {
                // Skips the revision and flag bytes; the next four bytes hold the tag size.
                inputStream.skip(2L);
                consumed += 2;
                final byte[] array3 = new byte[4];
                inputStream.read(array3, 0, 4);
                consumed += 4;
                // Tag size is stored as four 7-bit bytes and leaves out the 10-byte header read above.
                final int n3 = (array3[0] + 256) % 256 * 128 * 128 * 128 + (array3[1] + 256) % 256 * 128 * 128 + (array3[2] + 256) % 256 * 128 + (array3[3] + 256) % 256;
                // (b + 256) % 256 turns each signed byte into 0..255; e.g. size bytes 0, 0, 2, 1
                // give 2 * 128 + 1 = 257 bytes skipped.
                StringUtil.skip(inputStream, n3);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the local player again unless the user stopped it, and releases everything if
     * starting fails; does nothing when no local player exists.
     */
    private void resumePlayer() {
        if (PlayerCanvas.streamPlayer == null) {
            return;
        }
        try {
            this.debugStatus = "88888888";
            if (!this.userStopped) {
                PlayerCanvas.streamPlayer.start();
                this.debugStatus = "99999999";
            }
        }
        catch (Exception ex) {
            this.debugStatus = new StringBuffer().append("bbb").append(ex.getMessage()).toString();
            this.pausePlayback();
            this.releasePlayers();
        }
    }

    /**
     * Stops playback and marks it as user-stopped. A stream is torn down through stopAllPlayers,
     * download included, while a local player is only stopped and keeps its position.
     */
    public void pausePlayback() {
        try {
            if (this.streaming) {
                this.userStopped = true;
                this.stopAllPlayers();
            }
            else if (PlayerCanvas.streamPlayer != null) {
                PlayerCanvas.streamPlayer.stop();
                this.userStopped = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.err.println(ex);
        }
    }

    /**
     * Closes all three players and resets position, length and status; clearing the lyrics is left
     * to tick through resetPending.
     */
    private void releasePlayers() {
        try {
            this.statusText = "";
            this.resetPending = true;
            this.playPosition = 0L;
            this.baseTime = 0L;
            this.totalDuration = 0L;
            this.nowPlayingTitle = "";
            this.volumeControl = null;
            if (PlayerCanvas.streamPlayer != null) {
                PlayerCanvas.streamPlayer.deallocate();
                PlayerCanvas.streamPlayer.close();
                PlayerCanvas.streamPlayer = null;
            }
            if (this.primaryPlayer != null) {
                this.primaryPlayer.deallocate();
                this.primaryPlayer.close();
                this.primaryPlayer = null;
            }
            if (this.secondaryPlayer != null) {
                this.secondaryPlayer.deallocate();
                this.secondaryPlayer.close();
                this.secondaryPlayer = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes a player from whatever state it is in: a started player is stopped first, a
     * prefetched one deallocated, and a realized or unrealized one just closed; null is ignored.
     */
    public void closePlayer(final Player player) throws MediaException {
        this.playerTimeMarker = -1L;
        this.volumeControl = null;
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                player.stop();
                player.deallocate();
                player.close();
            }
            else if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
                player.close();
            }
            else if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
                player.close();
            }
        }
    }

    /**
     * MMAPI event callback for all players. For streams, a chunk end adds its length to
     * accumulatedTime, frees its buffer for the next download and switches to the other buffer if
     * that one is ready. If it is not, onLoadResult starts it when it arrives, and after the last
     * chunk the track advances. For local tracks, end of media picks the next row by repeatMode
     * and plays it through playCurrent.
     */
    public void playerUpdate(final Player player, final String s, final Object o) {
        System.out.println(new StringBuffer().append("audio-playerupdate called").append(s).toString());
        if (this.streaming) {
            if (s == "endOfMedia") {
                try {
                    // An unknown duration (-1) is not added to the accumulated time.
                    if (player.getState() != Player.CLOSED && player.getDuration() != -1L) {
                        this.accumulatedTime += player.getDuration();
                    }
                    this.closePlayer(player);
                }
                catch (Exception ex) {
                    this.stopAllPlayers();
                }
                // Clearing switching lets onLoadResult start the next chunk as soon as it loads,
                // and the buffering label shows in the meantime.
                this.switching = false;
                this.finishSwitching();
                if (this.activePlayer == 1) {
                    try {
                        this.closePlayer(this.primaryPlayer);
                    }
                    catch (Exception ex2) {}
                    this.primaryPlayer = null;
                    // AppConfig.repeatMode 0 ends streaming at the first chunk end and shows a
                    // prompt built from AppConfig.lyricsText, with this canvas as handler.
                    if (AppConfig.repeatMode == 0) {
                        this.stopAllPlayers();
                        AppController.showAlert(new StringBuffer().append(AppConfig.lyricsText).append("\n \u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0437\u0430\u043a\u0430\u0437\u0430\u0442\u044c?").toString(), this);
                        return;
                    }
                    // Marking the buffer free lets getFreeBuffer hand it to the download for the
                    // next chunk.
                    PlayerCanvas.primaryState = PlayerCanvas.BUFFER_FREE;
                    PlayerCanvas.primaryStatus = PlayerCanvas.BUFFER_FREE;
                }
                else if (this.activePlayer == 2) {
                    try {
                        this.closePlayer(this.secondaryPlayer);
                    }
                    catch (Exception ex3) {}
                    this.secondaryPlayer = null;
                    if (AppConfig.repeatMode == 0) {
                        this.stopAllPlayers();
                        AppController.showAlert(new StringBuffer().append(AppConfig.lyricsText).append("\n \u0412\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0437\u0430\u043a\u0430\u0437\u0430\u0442\u044c?").toString(), this);
                        return;
                    }
                    PlayerCanvas.secondaryState = PlayerCanvas.BUFFER_FREE;
                    PlayerCanvas.secondaryStatus = PlayerCanvas.BUFFER_FREE;
                }
                // The other buffer holds a prefetched chunk: it becomes the volume source and
                // starts.
                if (this.activePlayer == 1 && PlayerCanvas.secondaryStatus == PlayerCanvas.BUFFER_READY) {
                    try {
                        this.switching = true;
                        this.startSwitching();
                        this.volumeControl = (VolumeControl)this.secondaryPlayer.getControl("VolumeControl");
                        this.volumeControl.setLevel(PlayerCanvas.volumeLevel);
                        this.activePlayer = 2;
                        this.secondaryPlayer.start();
                    }
                    catch (Exception ex4) {
                        ex4.printStackTrace();
                        this.stopAllPlayers();
                    }
                }
                else if (this.activePlayer == 2 && PlayerCanvas.primaryStatus == PlayerCanvas.BUFFER_READY) {
                    try {
                        this.switching = true;
                        this.startSwitching();
                        this.volumeControl = (VolumeControl)this.primaryPlayer.getControl("VolumeControl");
                        this.volumeControl.setLevel(PlayerCanvas.volumeLevel);
                        this.primaryPlayer.start();
                        this.activePlayer = 1;
                    }
                    catch (Exception ex5) {
                        ex5.printStackTrace();
                        this.stopAllPlayers();
                    }
                }
                else if (PlayerCanvas.lastChunkLoaded) {
                    this.stopAllPlayers();
                    this.advanceTrack();
                }
            }
            else if (s == "stopped") {
            }
            else if (s != "closed" && (s != "deviceUnavailable" || this.cancelled) && (s != "deviceAvailable" || this.cancelled)) {
                // Of the remaining events, a volume change while muted forces level 0, and a start
                // reapplies volumeLevel and copies it into volume.
                if (s == "volumeChanged") {
                    if (this.volumeControl != null && this.volumeControl.isMuted()) {
                        PlayerCanvas.volumeLevel = this.volumeControl.setLevel(0);
                    }
                }
                else if (s == "started" && this.volumeControl != null) {
                    PlayerCanvas.volumeLevel = this.volumeControl.setLevel(PlayerCanvas.volumeLevel);
                    PlayerCanvas.volume = PlayerCanvas.volumeLevel;
                }
            }
        }
        else if (s == "endOfMedia") {
            this.debugStatus = new StringBuffer().append("player.getMediaTime():").append(PlayerCanvas.streamPlayer.getMediaTime()).toString();
            if (PlayerCanvas.streamPlayer.getMediaTime() < 500000L && AppConfig.deviceModel.indexOf("") >= 0) {
                return;
            }
            // repeatMode 0 replays the same row, 1 moves to the next row and wraps, and 2 picks at
            // random; single-row lists replay in every mode. autoAdvance is 1 only when another
            // row was chosen, so a failure there skips on instead of showing a dialog.
            switch (PlayerCanvas.repeatMode) {
                case 0: {
                    if (this.rows.length >= 1) {
                        this.autoAdvance = 0;
                        this.pausePlayback();
                        this.releasePlayers();
                        this.playCurrent();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.rows.length > 1) {
                        if (this.selectedIndex + 1 >= this.rows.length) {
                            this.selectedIndex = 0;
                        }
                        else {
                            ++this.selectedIndex;
                        }
                        this.autoAdvance = 1;
                        this.pausePlayback();
                        this.releasePlayers();
                        this.playCurrent();
                        break;
                    }
                    if (this.rows.length == 1) {
                        this.autoAdvance = 0;
                        this.pausePlayback();
                        this.releasePlayers();
                        this.playCurrent();
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.rows.length > 1) {
                        this.selectedIndex = Math.abs(GameScreen.random.nextInt()) % this.rows.length;
                        this.autoAdvance = 1;
                        this.pausePlayback();
                        this.releasePlayers();
                        this.playCurrent();
                        break;
                    }
                    if (this.rows.length == 1) {
                        this.autoAdvance = 0;
                        this.pausePlayback();
                        this.releasePlayers();
                        this.playCurrent();
                        break;
                    }
                    break;
                }
            }
        }
    }

    public void pointerDragged(final int n, final int n2) {
    }

    /**
     * Maps a tap onto the same actions as keys. Taps above the menu bar on a list row, the repeat
     * icon, a touch area or the scrollbar set gameAction and scrollPending for tick to run, and
     * the first matching region wins. Taps on the menu bar, or any tap while the menu is open, go
     * to the menu.
     */
    public void pointerPressed(final int n, final int n2) {
        if (this.commandBar == null) {
            return;
        }
        if (this.commandBar.getState() == 0 && n2 < this.canvasHeight - this.commandBar.getHeight()) {
            // A non-negative result is taken as a window row index and checked against the rows
            // actually shown.
            final byte findButton = StringUtil.findButton(n, n2);
            if (findButton != -1) {
                if (this.rows == null) {
                    return;
                }
                if (this.rows.length < this.visibleRowCount) {
                    if (findButton >= this.rows.length) {
                        return;
                    }
                }
                else if (findButton >= this.visibleRowCount) {
                    return;
                }
                this.userStopped = true;
                // The cursor moves by the difference between the old and the tapped window rows;
                // e.g. a highlight at window row 2 on row 7, tapping window row 0, moves cursorRow
                // to 5, and FIRE then plays it.
                final int n3 = this.visibleCursor - findButton;
                this.visibleCursor = findButton;
                PlayerCanvas.cursorRow -= n3;
                // Tapping a different row of a local list drops the loaded player at once.
                if (!this.streaming && n3 != 0 && this.selectedIndex != PlayerCanvas.cursorRow) {
                    this.releasePlayers();
                }
                this.gameAction = GameCanvas.FIRE;
                this.scrollPending = true;
                return;
            }
            if (StringUtil.inRect(n, n2, this.layoutCoords[13], this.layoutCoords[14], GameScreen.images[18].getWidth(), GameScreen.images[18].getHeight())) {
                // Each tap on the repeat icon cycles the mode 0, 1, 2, 0 and checks the matching
                // menu option.
                if (PlayerCanvas.repeatMode + 1 > 2) {
                    PlayerCanvas.repeatMode = 0;
                }
                else {
                    ++PlayerCanvas.repeatMode;
                }
                if (PlayerCanvas.repeatMode == 0) {
                    this.commandBar.setCommandState(0, 70);
                }
                else if (PlayerCanvas.repeatMode == 1) {
                    this.commandBar.setCommandState(0, 68);
                }
                else if (PlayerCanvas.repeatMode == 2) {
                    this.commandBar.setCommandState(0, 69);
                }
                return;
            }
            if (this.buttonAreas != null) {
                for (int i = 0; i < this.buttonAreas.length; ++i) {
                    if (StringUtil.inRect(n, n2, this.buttonAreas[i][0], this.buttonAreas[i][1], this.buttonAreas[i][2], this.buttonAreas[i][3])) {
                        if (i == 0) {
                            this.gameAction = GameCanvas.LEFT;
                        }
                        else if (i == 1) {
                            this.gameAction = GameCanvas.RIGHT;
                        }
                        else if (i == 2) {
                            this.gameAction = GameCanvas.UP;
                        }
                        else if (i == 3) {
                            this.gameAction = GameCanvas.DOWN;
                        }
                        this.scrollPending = true;
                        return;
                    }
                }
            }
            if (this.rows == null || this.rows.length == 0) {
                return;
            }
            // Taps on the scrollbar track outside the thumb step one row toward the tap; taps on
            // the thumb itself do nothing.
            if (this.buttonAreas != null && StringUtil.inRect(n, n2, this.buttonAreas[2][0], this.layoutCoords[7], GameScreen.images[34].getWidth(), this.listHeight)) {
                if (!StringUtil.inRect(n, n2, this.buttonAreas[2][0], this.layoutCoords[7] + PlayerCanvas.cursorRow * this.rowHeight, GameScreen.images[34].getWidth(), this.rowHeight + 5)) {
                    if (n2 < this.layoutCoords[7] + PlayerCanvas.cursorRow * this.rowHeight) {
                        this.gameAction = GameCanvas.UP;
                    }
                    else if (n2 > this.layoutCoords[7] + PlayerCanvas.cursorRow * this.rowHeight + this.rowHeight + 5) {
                        this.gameAction = GameCanvas.DOWN;
                    }
                    this.scrollPending = true;
                    return;
                }
                return;
            }
        }
        else {
            this.commandBar.pointerPressed(n, n2);
        }
    }

    /**
     * Routes a key press. While the menu is open, directions and FIRE go to the menu; otherwise
     * the key is flagged for tick, which runs the action and repeats it while the key is held.
     * Soft keys go to the menu in either case, and the right soft key or code -11 resumes the
     * local player if the menu is open afterwards. One device model ignores key code -5.
     */
    @Override
    public void keyPressed(final int lastKeyCode) {
        this.lastKeyCode = lastKeyCode;
        this.gameAction = 0;
        try {
            this.gameAction = this.getGameAction(lastKeyCode);
        }
        catch (Exception ex) {
            this.gameAction = 0;
        }
        if (this.commandBar.getState() != 0) {
            switch (this.gameAction) {
                case GameCanvas.UP: {
                    this.commandBar.pressKey(2);
                    break;
                }
                case GameCanvas.DOWN: {
                    this.commandBar.pressKey(3);
                    break;
                }
                case GameCanvas.LEFT: {
                    this.commandBar.pressKey(4);
                    break;
                }
                case GameCanvas.RIGHT: {
                    this.commandBar.pressKey(5);
                    break;
                }
                case GameCanvas.FIRE: {
                    this.commandBar.pressKey(0);
                    break;
                }
            }
        }
        else {
            if (AppConfig.deviceModel.equals("SonyEricssonK858") && lastKeyCode == -5) {
                return;
            }
            this.keyHeld = true;
            this.scrollPending = true;
        }
        if (lastKeyCode == AppConfig.softKeyLeft) {
            this.commandBar.pressKey(0);
        }
        else if (lastKeyCode == AppConfig.softKeyRight || lastKeyCode == -11) {
            this.commandBar.pressKey(1);
            if (this.commandBar.getState() != 0) {
                this.resumePlayer();
            }
        }
    }

    /**
     * Releasing any key ends auto-repeat in tick and lets the menu react to the release.
     */
    @Override
    public void keyReleased(final int n) {
        this.keyHeld = false;
        this.commandBar.keyReleased();
    }

    /**
     * Runs gameAction on the list and the player. UP and DOWN move cursorRow with wrap-around and
     * keep the window around it, LEFT and RIGHT change the volume, and FIRE plays, pauses, resumes
     * or stops the highlighted row.
     */
    private void handleNavigation() {
        switch (this.gameAction) {
            case GameCanvas.UP: {
                if (this.rows == null || this.rows.length == 0) {
                    return;
                }
                int visibleRowCount = 0;
                if (PlayerCanvas.cursorRow - 1 < 0) {
                    PlayerCanvas.cursorRow = this.rows.length - 1;
                }
                else {
                    --PlayerCanvas.cursorRow;
                }
                // Wrapping to the last row scrolls the window to the end; e.g. 12 rows with 5
                // visible give cursorRow 11, visibleCursor 4 and a window of rows 7 to 11.
                if (PlayerCanvas.cursorRow == this.rows.length - 1) {
                    this.visibleCursor = this.visibleRowCount - 1;
                    if (this.rows.length < this.visibleRowCount) {
                        visibleRowCount = this.rows.length - 1;
                    }
                    else {
                        visibleRowCount = this.visibleRowCount - 1;
                    }
                    this.visibleCursor = visibleRowCount;
                    this.lastVisibleRow = this.rows.length - 1;
                    this.firstVisibleRow = this.lastVisibleRow - visibleRowCount;
                }
                else if (this.visibleCursor == 0) {
                    if (this.firstVisibleRow - 1 < 0) {
                        this.firstVisibleRow = 0;
                    }
                    else {
                        --this.firstVisibleRow;
                    }
                    this.lastVisibleRow = this.firstVisibleRow + this.visibleRowCount - 1;
                    if (this.lastVisibleRow >= this.rows.length) {
                        this.lastVisibleRow = this.rows.length - 1;
                    }
                }
                else {
                    --this.visibleCursor;
                }
                this.updateSoftkeys();
                break;
            }
            case GameCanvas.DOWN: {
                if (this.rows == null || this.rows.length == 0) {
                    return;
                }
                int visibleRowCount2 = 0;
                if (this.rows.length < this.visibleRowCount) {
                    visibleRowCount2 = this.rows.length - 1;
                }
                else {
                    visibleRowCount2 = this.visibleRowCount - 1;
                }
                if (PlayerCanvas.cursorRow + 1 >= this.rows.length) {
                    PlayerCanvas.cursorRow = 0;
                }
                else {
                    ++PlayerCanvas.cursorRow;
                }
                // Wrapping to row 0 resets the window to the first rows.
                if (PlayerCanvas.cursorRow == 0) {
                    this.visibleCursor = 0;
                    this.firstVisibleRow = 0;
                    this.lastVisibleRow = this.firstVisibleRow + visibleRowCount2;
                }
                else if (this.visibleCursor >= visibleRowCount2) {
                    if (this.rows.length > this.visibleRowCount) {
                        if (this.firstVisibleRow + 1 > this.rows.length - this.visibleRowCount) {
                            this.firstVisibleRow = this.rows.length - this.visibleRowCount;
                        }
                        else {
                            ++this.firstVisibleRow;
                        }
                        this.lastVisibleRow = this.firstVisibleRow + this.visibleRowCount - 1;
                        if (this.lastVisibleRow >= this.rows.length) {
                            this.lastVisibleRow = this.rows.length - 1;
                        }
                    }
                }
                else {
                    ++this.visibleCursor;
                }
                this.updateSoftkeys();
                break;
            }
            case GameCanvas.LEFT: {
                this.repeatVolumeDown();
                break;
            }
            case GameCanvas.RIGHT: {
                this.repeatVolumeUp();
                break;
            }
            case GameCanvas.FIRE: {
                if (this.rows == null || this.rows.length == 0) {
                    return;
                }
                if (AppConfig.deviceModel.equals("SonyEricssonK858") && this.lastKeyCode == -5) {
                    return;
                }
                try {
                    // For streams, another row starts that row. The same row is stopped while
                    // chunk players exist, the buffering label shows, or a status beginning with
                    // statusPrefix is shown, and is restarted otherwise.
                    if (this.streaming) {
                        if (this.selectedIndex != PlayerCanvas.cursorRow) {
                            this.selectedIndex = PlayerCanvas.cursorRow;
                            this.playCurrent();
                            break;
                        }
                        if (this.primaryPlayer != null || this.secondaryPlayer != null || this.statusText.equals(this.bufferingLabel) || (this.statusText.length() > this.statusPrefix.length() && this.statusText.startsWith(this.statusPrefix))) {
                            this.stopAllPlayers();
                            break;
                        }
                        this.selectedIndex = PlayerCanvas.cursorRow;
                        this.playCurrent();
                        break;
                    }
                    else if (this.selectedIndex != PlayerCanvas.cursorRow) {
                        this.selectedIndex = PlayerCanvas.cursorRow;
                        this.autoAdvance = 0;
                        this.playCurrent();
                        break;
                    }
                    else {
                        if (PlayerCanvas.streamPlayer == null) {
                            this.selectedIndex = PlayerCanvas.cursorRow;
                            this.autoAdvance = 0;
                            this.playCurrent();
                            break;
                        }
                        if (PlayerCanvas.streamPlayer.getState() == Player.STARTED) {
                            this.pausePlayback();
                            break;
                        }
                        this.userStopped = false;
                        this.resumePlayer();
                        break;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Lowers the volume by 10, not below 0. With an unmuted control, the step starts from the
     * control's own level, and both fields take the level it reports back.
     */
    private void repeatVolumeDown() {
        PlayerCanvas.volumeLevel = ((PlayerCanvas.volumeLevel - 10 >= 0) ? (PlayerCanvas.volumeLevel - 10) : 0);
        if (this.volumeControl != null && !this.volumeControl.isMuted() && this.volumeControl != null) {
            this.volumeTemp = this.volumeControl.getLevel();
            this.volumeTemp -= 10;
            this.volumeTemp = this.volumeControl.setLevel(this.volumeTemp);
            PlayerCanvas.volumeLevel = this.volumeTemp;
            PlayerCanvas.volume = this.volumeTemp;
        }
    }

    /**
     * Raises the volume by 10, to at most 100, using the control's own level in the same way as
     * repeatVolumeDown.
     */
    private void repeatVolumeUp() {
        PlayerCanvas.volumeLevel = ((PlayerCanvas.volumeLevel + 10 <= 100) ? (PlayerCanvas.volumeLevel + 10) : 100);
        if (this.volumeControl != null && !this.volumeControl.isMuted() && this.volumeControl != null) {
            this.volumeTemp = this.volumeControl.getLevel();
            this.volumeTemp += 10;
            this.volumeTemp = this.volumeControl.setLevel(this.volumeTemp);
            PlayerCanvas.volumeLevel = this.volumeTemp;
            PlayerCanvas.volume = this.volumeTemp;
        }
    }

    /**
     * Strips trailing newlines, carriage returns and spaces, then trims; e.g. "ab \r\n" loses 3
     * characters and gives "ab". All-whitespace text ends with n equal to its length and gives "",
     * as do null and "".
     */
    private String trimText(final String s) {
        if (s != null && !s.equals("")) {
            int n = 0;
            while (s.substring(s.length() - n - 1, s.length() - n).equals("\n") || s.substring(s.length() - n - 1, s.length() - n).equals("\r") || s.substring(s.length() - n - 1, s.length() - n).equals(" ")) {
                ++n;
                if (n >= s.length()) {
                    break;
                }
            }
            return s.substring(0, s.length() - n).trim();
        }
        return "";
    }

    // Parses LRC-style "[mm:ss.xx]text" lyrics into wrapped lines and time marks sorted by time.
    private void parseLyrics(final String s) {
        // Times from "[mm:ss.xx]" become microseconds as minutes * 60,000,000 + seconds *
        // 1,000,000 + hundredths * 10,000; e.g. [01:02.50] gives 62,500,000. Each mark stores the
        // index of the text that follows it, so stacked tags such as [00:10.00][00:50.00] share
        // one line.
        try {
            int tokenStart = 0;
            int lineIndex = 0;
            long time = 0L;
            this.lyricTimes = new Vector();
            this.lyricTexts = new Vector();
            int pos;
            // Everything before the first "[0" is skipped, including any header tags before it.
            for (pos = 0; pos < s.length() && !s.startsWith("[0", pos); ++pos) {
            }
            for (; pos < s.length(); ++pos) {
                if (s.substring(pos, pos + 1).equals("[")) {
                    // A "[" that follows text closes that text: it is trimmed, wrapped to
                    // canvasWidth - 30, stored, and lineIndex moves on; a "[" straight after "]"
                    // adds nothing.
                    if (pos != 0 && !s.substring(pos - 1, pos).equals("]")) {
                        this.lyricTexts.addElement(StringUtil.wrapText(this.trimText(s.substring(tokenStart, pos)), this.canvasWidth - 30, BaseScreen.font));
                        ++lineIndex;
                    }
                    tokenStart = pos + 1;
                }
                else if (s.substring(pos, pos + 1).equals(":")) {
                    try {
                        // A field that does not parse is printed and leaves time as it was, so it
                        // shifts that mark without stopping the parse.
                        time = Long.parseLong(s.substring(tokenStart, pos)) * 60000000L;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    tokenStart = pos + 1;
                }
                else if (s.substring(pos, pos + 1).equals(".")) {
                    try {
                        time += Long.parseLong(s.substring(tokenStart, pos)) * 1000000L;
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    tokenStart = pos + 1;
                }
                else if (s.substring(pos, pos + 1).equals("]")) {
                    try {
                        time += Long.parseLong(s.substring(tokenStart, pos)) * 10000L;
                    }
                    catch (Exception ex3) {
                        ex3.printStackTrace();
                    }
                    tokenStart = pos + 1;
                    // After a mark the scan jumps to just before the next "[", so ":" and "."
                    // inside lyric text are not read as time fields; it stops when fewer than 3
                    // characters remain.
                    this.lyricTimes.addElement(new long[] { time, lineIndex });
                    if (pos >= s.length() - 3) {
                        break;
                    }
                    for (; !s.substring(pos + 1, pos + 2).equals("[") && pos < s.length() - 4; ++pos) {
                    }
                    if (pos >= s.length() - 3) {
                        break;
                    }
                }
            }
            // Text after the last mark is added with a wider limit, canvasWidth - 20.
            if (tokenStart != s.length()) {
                this.lyricTexts.addElement(StringUtil.wrapText(this.trimText(s.substring(tokenStart)), this.canvasWidth - 20, BaseScreen.font));
            }
            // A bubble sort by time puts out-of-order tags into time order; text indices move with
            // their marks.
            for (int n6 = 0; n6 < this.lyricTimes.size(); ++n6) {
                for (int n7 = 0; n7 < this.lyricTimes.size() - n6 - 1; ++n7) {
                    final long[] array = (long[])this.lyricTimes.elementAt(n7);
                    final long[] element = (long[])this.lyricTimes.elementAt(n7 + 1);
                    if (array[0] > element[0]) {
                        this.lyricTimes.setElementAt(element, n7);
                        this.lyricTimes.setElementAt(array, n7 + 1);
                    }
                }
            }
        }
        catch (Throwable t) {
            // If nothing was parsed before a failure, the no-text placeholder is shown and tick
            // clears the partial lyrics.
            if (this.lyricTexts.size() == 0) {
                this.setStatusText(this.noTextLabel);
                this.showingPlaceholder = true;
                this.resetPending = true;
            }
            t.printStackTrace();
        }
    }

    /**
     * Shows a progress value as the status text while a stream buffers; ignored while a chunk is
     * switching or sounding, or after cancellation.
     */
    public void onValue(final String s) {
        if (!this.switching && !this.cancelled) {
            this.setStatusText(new StringBuffer().append(this.statusPrefix).append(s).toString());
        }
    }

    /**
     * Called when a chunk starts sounding: clears the buffering text so the lyrics show, or
     * restores the no-text message.
     */
    public void startSwitching() {
        this.switching = true;
        if (this.showingPlaceholder) {
            this.setStatusText(this.noTextLabel);
        }
        else {
            this.setStatusText("");
        }
    }

    /**
     * Called at a chunk end: shows the buffering label until the next chunk starts, unless the
     * stream was cancelled.
     */
    public void finishSwitching() {
        this.switching = false;
        if (!this.cancelled) {
            this.setStatusText(this.bufferingLabel);
        }
    }

    // Returns the buffer (1 or 2) that is free for the next download chunk, or 0.
    public static synchronized int getFreeBuffer() {
        // Buffer 1 is offered before buffer 2, and nothing is offered once loading stops. Being
        // static and synchronized, it locks the class object rather than the canvas that tick and
        // loadStream lock.
        if (PlayerCanvas.loadingActive && PlayerCanvas.primaryState == PlayerCanvas.BUFFER_FREE) {
            return 1;
        }
        if (PlayerCanvas.loadingActive && PlayerCanvas.secondaryState == PlayerCanvas.BUFFER_FREE) {
            return 2;
        }
        return 0;
    }

    // Creates and prefetches the player for the given downloaded buffer (1 or 2).
    public synchronized void loadStream(final int buffer) throws Exception {
        // Only the first load of buffer 1 reads the track header through StringUtil.readTrackInfo;
        // header errors are printed and the player is still created. Realize or prefetch failures
        // are swallowed for buffer 1 but thrown for buffer 2. Closing a ByteArrayInputStream has
        // no effect, so the player can still read it.
        ByteArrayInputStream stream = null;
        try {
            if (buffer == 1) {
                stream = new ByteArrayInputStream(this.primaryBuffer);
                if (this.loadStage == 0) {
                    ++this.loadStage;
                    try {
                        final TrackInfo trackInfo = StringUtil.readTrackInfo(stream);
                        if (trackInfo != null && trackInfo.lyrics != null && !trackInfo.lyrics.equals("")) {
                            this.setStatusText("");
                            this.setLyricsSource(trackInfo.lyrics);
                            this.showingPlaceholder = false;
                        }
                        else {
                            this.setStatusText(this.noTextLabel);
                            this.showingPlaceholder = true;
                        }
                        if (trackInfo != null && trackInfo.durationSeconds != null) {
                            this.totalDuration = Long.parseLong(trackInfo.durationSeconds) * 1000L;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                this.primaryPlayer = Manager.createPlayer(stream, "audio/mpeg");
                this.primaryPlayer.addPlayerListener(this);
                try {
                    this.primaryPlayer.realize();
                    this.primaryPlayer.prefetch();
                }
                catch (Exception ex2) {}
            }
            else if (buffer == 2) {
                stream = new ByteArrayInputStream(this.secondaryBuffer);
                this.secondaryPlayer = Manager.createPlayer(stream, "audio/mpeg");
                this.secondaryPlayer.addPlayerListener(this);
                this.secondaryPlayer.realize();
                this.secondaryPlayer.prefetch();
            }
        }
        catch (Exception ex3) {
            throw ex3;
        }
        finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Handles a finished download into buffer 1 or 2. Results that arrive while loading is off, or
     * for a URL other than currentSource, are stale: the buffer is dropped and the stream marked
     * cancelled. Result 2 stops all playback. Results 0 and 1 load the chunk into its player and
     * mark the buffer ready; it starts at once if nothing is sounding, otherwise playerUpdate
     * starts it at the current chunk's end. Any failure stops the stream.
     */
    public void onLoadResult(final byte result, final int buffer, final String text, final String url) {
        if (!PlayerCanvas.loadingActive) {
            if (buffer == 1) {
                this.primaryBuffer = null;
            }
            else if (buffer == 2) {
                this.secondaryBuffer = null;
            }
            this.cancelled = true;
            this.loadStage = 0;
        }
        else if (!url.equals(this.currentSource)) {
            if (buffer == 1) {
                this.primaryBuffer = null;
            }
            else if (buffer == 2) {
                this.secondaryBuffer = null;
            }
            this.cancelled = true;
            this.loadStage = 0;
        }
        else if (result == 2) {
            this.activePlayer = 0;
            PlayerCanvas.loadingActive = false;
            this.stopAllPlayers();
        }
        else if (result == 1 || result == 0) {
            if (buffer == 1 && PlayerCanvas.loadingActive) {
                try {
                    this.loadStream(1);
                    PlayerCanvas.primaryStatus = PlayerCanvas.BUFFER_READY;
                    PlayerCanvas.primaryState = PlayerCanvas.BUFFER_READY;
                    if (!this.switching && !this.cancelled) {
                        this.switching = true;
                        this.volumeControl = (VolumeControl)this.primaryPlayer.getControl("VolumeControl");
                        this.volumeControl.setLevel(PlayerCanvas.volumeLevel);
                        this.primaryPlayer.start();
                        this.startSwitching();
                        this.activePlayer = 1;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.activePlayer = 0;
                    PlayerCanvas.loadingActive = false;
                    this.stopAllPlayers();
                }
            }
            else if (buffer == 2 && PlayerCanvas.loadingActive) {
                try {
                    this.loadStream(2);
                    PlayerCanvas.secondaryStatus = PlayerCanvas.BUFFER_READY;
                    PlayerCanvas.secondaryState = PlayerCanvas.BUFFER_READY;
                    if (!this.switching && !this.cancelled) {
                        this.switching = true;
                        this.volumeControl = (VolumeControl)this.secondaryPlayer.getControl("VolumeControl");
                        this.volumeControl.setLevel(PlayerCanvas.volumeLevel);
                        this.startSwitching();
                        this.secondaryPlayer.start();
                        this.activePlayer = 2;
                    }
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                    this.activePlayer = 0;
                    PlayerCanvas.loadingActive = false;
                    this.stopAllPlayers();
                }
            }
        }
    }

    /**
     * Ends a stream completely: signals the Downloader to stop, marks both buffers free, sets
     * cancelled, resets position and time, and stops the sounding player and a prefetched standby.
     * The finally block drops both players and buffers whatever happened, so a later openStream
     * allocates new ones.
     */
    public void stopAllPlayers() {
        this.statusText = "";
        this.resetPending = true;
        this.playPosition = 0L;
        this.baseTime = 0L;
        this.totalDuration = 0L;
        Downloader.stopped = true;
        PlayerCanvas.loadingActive = false;
        this.userStopped = true;
        this.switching = false;
        this.cancelled = true;
        this.accumulatedTime = 0L;
        this.loadStage = 0;
        AppController.playbackStopped = true;
        PlayerCanvas.primaryState = PlayerCanvas.BUFFER_FREE;
        PlayerCanvas.secondaryState = PlayerCanvas.BUFFER_FREE;
        PlayerCanvas.primaryStatus = PlayerCanvas.BUFFER_FREE;
        PlayerCanvas.secondaryStatus = PlayerCanvas.BUFFER_FREE;
        Flags.active = false;
        try {
            if (this.activePlayer == 1) {
                if (this.primaryPlayer != null) {
                    if (this.primaryPlayer != null && this.primaryPlayer.getState() == Player.STARTED) {
                        this.primaryPlayer.stop();
                        this.primaryPlayer.deallocate();
                        this.primaryPlayer.close();
                        this.primaryPlayer = null;
                    }
                    if (this.secondaryPlayer != null && this.secondaryPlayer.getState() == Player.PREFETCHED) {
                        this.secondaryPlayer.stop();
                        this.secondaryPlayer.deallocate();
                        this.secondaryPlayer.close();
                        this.secondaryPlayer = null;
                    }
                }
            }
            else if (this.activePlayer == 2 && this.secondaryPlayer != null) {
                if (this.secondaryPlayer != null && this.secondaryPlayer.getState() == Player.STARTED) {
                    this.secondaryPlayer.stop();
                    this.secondaryPlayer.deallocate();
                    this.secondaryPlayer.close();
                    this.secondaryPlayer = null;
                }
                if (this.primaryPlayer != null && this.primaryPlayer.getState() == Player.PREFETCHED) {
                    this.primaryPlayer.stop();
                    this.primaryPlayer.deallocate();
                    this.primaryPlayer.close();
                    this.primaryPlayer = null;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            this.primaryPlayer = null;
            this.secondaryPlayer = null;
            this.primaryBuffer = null;
            this.secondaryBuffer = null;
        }
    }

    /**
     * Starts streaming rows[selectedIndex] on the calling thread, which playCurrent provides. It
     * polls once a second until the previous download finishes, records the row in internet
     * recents, sets up the two buffers, resets their states, and starts a Downloader whose results
     * return through onLoadResult. The row's size column must parse as an int.
     */
    public void openStream() {
        this.baseTime = 0L;
        this.lyricIndex = 0;
        this.nextLyricTime = 0L;
        this.userStopped = false;
        this.accumulatedTime = 0L;
        this.loadStage = 0;
        this.setStatusText(this.bufferingLabel);
        while (!Downloader.finished) {
            try {
                Thread.sleep(1000L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Type 3 is the internet recent list itself, so the row is not re-added; a full store is
        // ignored.
        if (this.rows != null && PlayerCanvas.playlistType != 3) {
            try {
                this.store.addRecentInternet(this.rows[this.selectedIndex][0], this.rows[this.selectedIndex][1], this.rows[this.selectedIndex][2], this.rows[this.selectedIndex][3]);
            }
            catch (RecordStoreFullException ex2) {}
        }
        AppController.playbackStopped = false;
        Flags.active = true;
        System.gc();
        if (this.primaryBuffer == null) {
            // Each buffer is streamChunkSize kilobytes, e.g. 64 gives 65,536 bytes; buffers still
            // held from an earlier stream are reused.
            this.primaryBuffer = new byte[AppConfig.streamChunkSize * 1024];
        }
        if (this.secondaryBuffer == null) {
            this.secondaryBuffer = new byte[AppConfig.streamChunkSize * 1024];
        }
        PlayerCanvas.primaryState = PlayerCanvas.BUFFER_FREE;
        PlayerCanvas.secondaryState = PlayerCanvas.BUFFER_FREE;
        PlayerCanvas.primaryStatus = PlayerCanvas.BUFFER_FREE;
        PlayerCanvas.secondaryStatus = PlayerCanvas.BUFFER_FREE;
        PlayerCanvas.lastChunkLoaded = false;
        this.cancelled = false;
        this.downloadedBytes = 0;
        this.downloadProgress = 0;
        this.totalDuration = 0L;
        this.trackSize = Integer.parseInt(this.rows[this.selectedIndex][2]);
        // When AppConfig.repeatMode is non-zero, a separate thread sends a GET with the row's
        // contentId and closes the response unread; failures are only printed.
        if (AppConfig.repeatMode != 0) {
            new Thread() {
                @Override
                public void run() {
                    InputStream openStream = null;
                    try {
                        openStream = StringUtil.openStream(new StringBuffer().append("http://203.0.113.10/rdp/v5.0/sub/querymonth.aspx?contentid=").append(PlayerCanvas.this.rows[PlayerCanvas.this.selectedIndex][3]).toString(), "GET", null);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                    finally {
                        if (openStream != null) {
                            try {
                                openStream.close();
                            }
                            catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                    }
                }
            }.start();
        }
        // loadingActive and currentSource are set before the downloader starts, so its first
        // result passes the checks in onLoadResult.
        PlayerCanvas.loadingActive = true;
        Downloader.stopped = false;
        this.downloader = new Downloader(this, this.rows[this.selectedIndex][1], Integer.parseInt(this.rows[this.selectedIndex][2]), this);
        this.currentSource = this.rows[this.selectedIndex][1];
        this.downloader.start();
    }

    /**
     * Plays rows[selectedIndex] from the start. It stops and releases everything synchronously,
     * then on a new thread sets the title line and hands off to openStream for streams or playUrl
     * for local files. An out-of-range index or a missing title does nothing, and each call starts
     * its own thread.
     */
    private void playCurrent() {
        this.resetPending = true;
        this.playPosition = 0L;
        this.baseTime = 0L;
        this.totalDuration = 0L;
        this.pausePlayback();
        this.releasePlayers();
        new Thread() {
            public void run() {
                System.out.println("audio-play called");
                if (PlayerCanvas.this.rows == null || PlayerCanvas.this.selectedIndex < 0 || PlayerCanvas.this.selectedIndex >= PlayerCanvas.this.rows.length || PlayerCanvas.this.rows[PlayerCanvas.this.selectedIndex][0] == null) {
                    return;
                }
                // A title wider than the canvas minus 20 pixels is cut to its first wrapped line.
                if (BaseScreen.font.stringWidth(PlayerCanvas.this.rows[PlayerCanvas.this.selectedIndex][0]) > PlayerCanvas.this.canvasWidth - 20) {
                    final String[] wrapText = StringUtil.wrapText(PlayerCanvas.this.rows[PlayerCanvas.this.selectedIndex][0], PlayerCanvas.this.canvasWidth - 20, BaseScreen.font);
                    if (wrapText != null) {
                        PlayerCanvas.this.nowPlayingTitle = wrapText[0];
                    }
                }
                else {
                    PlayerCanvas.this.nowPlayingTitle = PlayerCanvas.this.rows[PlayerCanvas.this.selectedIndex][0];
                }
                if (PlayerCanvas.this.streaming) {
                    PlayerCanvas.this.openStream();
                }
                else {
                    try {
                        PlayerCanvas.this.playUrl(PlayerCanvas.this.rows[PlayerCanvas.this.selectedIndex][1]);
                    }
                    catch (Exception ex) {}
                }
            }
        }.start();
    }

    /**
     * On becoming visible it resumes a local track paused through userPaused and clears key
     * repeat. It also replaces any running timer, so a single tick loop runs, first after 50 ms
     * and then every 300 ms.
     */
    public void showNotify() {
        if (this.userPaused) {
            this.userStopped = false;
            this.resumePlayer();
            this.userPaused = false;
        }
        GameScreen.unloadImages();
        this.keyHeld = false;
        if (this.repaintTimer != null) {
            this.repaintTimer.cancel();
            this.repaintTimer = null;
        }
        (this.repaintTimer = new Timer()).schedule(new TimerTask() {
            public final void run() {
                PlayerCanvas.this.tick();
            }
        }, 50L, 300L);
    }

    /**
     * Closes the menu and stops ticks while hidden; the players are not touched, so playback
     * continues without display updates.
     */
    public void hideNotify() {
        this.commandBar.close();
        this.repaintTimer.cancel();
    }
}
