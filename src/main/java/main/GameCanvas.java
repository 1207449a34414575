/*
 * Runs the game client on one canvas. A thread from startThread polls the shared server
 * connection, sends a periodic heartbeat and repaints. Each paint dispatches on screenState
 * (intro, staged loading, menu, in-game, world map, exit) and then advances the HTTP step named by
 * stateCode. Pointer handlers and form callbacks turn taps and form commands into screen changes,
 * server writes or account requests. Account work goes through beginAccountRequest, which may
 * first discover passport URLs and the phone number before handleAccountResponse parses the reply.
 * Preferences persist in the settings array and in small stored records.
 */
package main;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.RayIntersection;

import unnamed.AnimationManager;
import unnamed.Arena;
import unnamed.BannerImage;
import unnamed.BaseCanvas;
import unnamed.ChaseCamera;
import unnamed.DataLoader;
import unnamed.MapScroller;
import unnamed.EventHandler;
import unnamed.FormActionListener;
import unnamed.FormElement;
import unnamed.FormListener;
import unnamed.FrameTimer;
import main.GameBoard;
import unnamed.GraphicsCache;
import unnamed.HttpFetcher;
import unnamed.ItemInfo;
import unnamed.LayoutState;
import unnamed.MenuWidget;
import unnamed.ObjectList;
import unnamed.InputField;
import unnamed.ParticleEmitter;
import unnamed.PendingCall;
import unnamed.PlayerUnit;
import unnamed.ContainerNode;
import unnamed.ProtocolFactory;
import unnamed.ResourceUtil;
import unnamed.ServiceRegistry;
import unnamed.Transport;
import unnamed.StoredUnit;
import unnamed.TargetSelector;
import unnamed.TerrainRenderer;
import unnamed.Theme;
import unnamed.Widget;

/**
 * Implements the listener interfaces handed to the forms it builds. onEvent, onFocusChanged and
 * handleEvent are the entry points for their callbacks.
 */
public final class GameCanvas extends BaseCanvas implements FormListener, EventHandler, Runnable,
        FormActionListener {

    /**
     * The run loop continues only while this field refers to the thread running it. Setting it to
     * null (stopThread, the exit screens) ends the loop after the current frame. It is volatile so
     * that write is seen by the loop thread.
     */
    private volatile Thread gameThread;

    /**
     * M3G renderer obtained at load step 10. render3D binds it to the paint Graphics on each
     * frame.
     */
    private Graphics3D graphics3D;

    /**
     * Built at load step 40. setSkyTheme and scrollBackground both dereference it, so neither may
     * run before loading reaches that step.
     */
    private static Background background;

    /**
     * Scene root from load step 10. Camera, terrain mesh and player are attached to it during
     * steps 45 and 46. It is updated, rendered and picked against on each in-game frame.
     */
    private Arena sceneRoot;

    /**
     * Created at load step 2. The default paint branch checks it for null because paints can
     * happen before that step.
     */
    public FrameTimer frameTimer;

    public ChaseCamera camera;

    public TerrainRenderer terrainRenderer;

    private GraphicsCache graphicsCache;

    private TargetSelector targetSelector;

    /**
     * Built at step 35 and installed as the camera's bounds.
     */
    private MapScroller mapScroller;

    private GameBoard board;

    private ParticleEmitter particleEmitter;

    private AnimationManager animationManager;

    /**
     * Created at load step 46. Its slots hold the shortcut actions that toolbar taps and action
     * keys dispatch, and its rows table is the shortcut layout that refreshShortcutBar fills.
     */
    public DataLoader mapTable;

    /**
     * Main in-game menu, loaded once at load step 15. It is re-added whenever the home icon or
     * command 24578 opens it.
     */
    private static FormElement mainForm;

    /**
     * Settings form, loaded at step 15. The popSet command reloads it if it is still null, then
     * fills its widgets from settings.
     */
    private static FormElement setForm;

    SplashScreen menuScreen;

    public byte exitFlag;

    /**
     * Shared sprite renderer for HUD icons, clock digits and frames; installed as the canvas
     * renderer at load step 2.
     */
    public static ResourceUtil sprites = new ResourceUtil();

    public Font font;

    /**
     * Set at the end of the constructor. Static helpers such as setSubState, and code that must
     * reach the canvas from outside, go through it.
     */
    public static GameCanvas instance;

    /**
     * Screen being painted: 0 intro, 1 loading, 2 main menu, 3 tip screen while entering, 4 in
     * game, 7 world map, 9 exit confirmation, 10 promo before quitting. Other values, such as the
     * 100 set by leaveGame, fall to the default paint branch, which only ticks the timer.
     */
    public static int screenState;

    /**
     * Sub-state of screen 4. 0 is normal play, 1 is a wait box that times out, and 2 is the
     * scrolling intro text set up by showIntro.
     */
    public static int subState;

    /**
     * Last number handed to SmsSender by the sendsms command.
     */
    private static String smsNumber;

    /**
     * Credentials typed in the logon or register forms. They are sent in passport requests and
     * saved as the ususer record after a successful login or the saveuser command.
     */
    public static String userName;

    public static String password;

    /**
     * New password for the change-password request; it becomes password once the server accepts
     * it.
     */
    private static String newPassword;

    /**
     * Guest details filled by the guest command before guest registration entry 261 is sent.
     */
    public static String guestName;

    public static String guestEmail;

    public static String guestPhone;

    public static String guestCode;

    /**
     * Width used for the 3D viewport, the background crop and pick normalisation; reset to the
     * screen size when the menu is shown.
     */
    private static int viewWidth;

    private static int viewHeight;

    /**
     * Selects which HTTP step drawContent polls each frame, with -1 meaning none. 0 fetches the
     * passport key, 2 looks up the phone, 3 awaits an account reply, 4 waits for SMS, 8 fetches
     * the server list, 9 fetches a form, 10 and 14 fetch the URL list, 12 a download descriptor,
     * 13 the install notification and 15 the jar.
     */
    private static byte stateCode;

    /**
     * Holds the account operation waiting for a reply (0 balance, 1 charge, 2 login, 3 register, 4
     * password, 5 top UI, 6 bind, 8 server list). During the download flow it also holds the
     * action to resume: 0 opens pendingUrl as a form, 1 notifies the server, 2 comes after login,
     * and -1 means none.
     */
    private byte pendingType;

    /**
     * Network mode, 0 or 1, restored from the ushttp record or set by the cm command and passed to
     * each HttpFetcher. At 1, beginAccountRequest sends most requests directly without URL and
     * phone discovery. Any value other than 0 refuses the download commands.
     */
    public byte cmwapMode = 0;

    /**
     * The single in-flight request; starting a new one replaces it. The state machine treats
     * status() 0 as running, 1 as done with data and 2 as failed.
     */
    private HttpFetcher httpRequest;

    /**
     * Default user id, restored when parseUserKey sees hRet=1 and before a direct login. The value
     * in use is sent in login, top UI and charge requests.
     */
    protected String userId = "DEFAULT_USER_ID";

    protected String userKey = "";

    /**
     * Text after the first '-' of the game property. Its prefix selects the promo text and link,
     * the exit behaviour and the network label on the logon form.
     */
    public static String channelId;

    /**
     * Text before the first '-' of the game property, sent as game= in passport requests. cbfw, or
     * a prefix of cbqq, sets isCbfwGame.
     */
    private static String gameCode;

    public String phoneNumber;

    /**
     * Sub-game sent with passport requests and as entry 6911 on connect. connectServer saves it as
     * the ussubgame record.
     */
    private static String subGame = "0";

    private static String downloadUrl = "http://store.example/InstallSuccessServlet?CPID=YOUR_CP_ID&CPServiceID=YOUR_SERVICE_ID&sender=202&ChannelID=1000&UaID=51&GameEntityID=YOUR_GAME_ID&Fee=0&PackageID=null";

    // server addresses; the app properties passport, gateway and ping override them
    public static String passportHost = "203.0.113.10";

    public static String gatewayHost = "10.0.0.172";

    static String pingAddress = "ping.example:10086";

    /**
     * Address for the phone lookup. It stays empty until a URL-list reply supplies its first line.
     */
    private static String loginUrl = "";

    /**
     * Address that returns userId and key. It is the remainder of the URL-list reply; while it is
     * empty, the flows skip the key fetch.
     */
    private static String passportUrl = "";

    /**
     * Address waiting for the download flow: the form URL for gaddzf or the payload for dce. It is
     * used once the install notification succeeds.
     */
    private static String pendingUrl = "";

    /**
     * Name and password saved by the last successful login or saveuser; they prefill the logon
     * form.
     */
    public static String[] savedUser;

    /**
     * True once the downloadg record exists. It lets downloads skip the descriptor and
     * notification steps.
     */
    private boolean downloadEnabled = false;

    /**
     * Notice text from a successful login reply; cleared when the menu is shown.
     */
    public static String loginNotice;

    /**
     * When true, a successful login lists the servers from the reply. Otherwise the fixed
     * selectServer1 form is shown.
     */
    private boolean localMode;

    /**
     * Server rows of four strings: name, host, port, id.
     */
    private String[][] serverList;

    /**
     * Role value chosen by index in the enter command.
     */
    public byte serverId;

    /**
     * Shared server connection, null while not connected. Many commands write to it directly, so
     * they require a live connection.
     */
    public static Transport connection;

    /**
     * True after the guest command and false after connectServer. While true, settings and custom
     * colours are not saved, and exit 1 does not reset module ids.
     */
    private boolean guestLogin;

    /**
     * Three values captured by the gtreg command before entry 263 is sent.
     */
    public String[] gtRegFields = new String[3];

    /**
     * Preference bytes, normally 23. Index 0 is the theme, 1 the label mode, 2 the follow mode and
     * 3 the chat mode. Indexes 4 to 9 switch chat channels off when 1. Index 10 is sound, 11 chat
     * text size, 12 name display, 20 path blocking and 22 HP bars.
     */
    public byte[] settings;

    /**
     * Exit-screen images, loaded on first use and then kept.
     */
    private static Image titleImage;

    private static Image logoImage;

    private static Image hbImage;

    /**
     * Set from gameCode. It changes the logon form name, menu numbering, promo text and whether
     * mode 1 blocks some account requests.
     */
    public static boolean isCbfwGame;

    /**
     * gn property, default all_b. It is sent at registration and matched against the name list
     * that enables DirectGraphics.
     */
    public static String gameName;

    /**
     * Platform property, or N/A. It is reduced to letters, digits and dots before being sent.
     */
    public static String platformName;

    /**
     * Line height and the width of a wide sample character in the small system font, measured once
     * in the constructor and used for text layout.
     */
    public static int lineHeight;

    public static int charWidth;

    /**
     * HUD messages stored as pairs: the type as a decimal string, then the text. drawHud shows and
     * removes the head pair.
     */
    public static ObjectList messageQueue = new ObjectList();

    /**
     * Type of the head message, parsed each frame in drawHud; it indexes messageColors.
     */
    public static byte messageType;

    /**
     * Marquee position for types 0 and 1, in pixels moved from the right edge. It doubles as a
     * frame counter for boxed messages.
     */
    private float scrollOffset = 0;

    /**
     * Completed marquee passes of the head message.
     */
    private byte scrollLoops = 0;

    /**
     * Text colour per message type 0 to 5.
     */
    private int[] messageColors = { 0xffff00, 0xffffff, 0x00ff00, 0xff0000, 0xf684ed, 0xff0000 };

    /**
     * Channel of the last say command. 6 uses the world cooldown, 5 skips all checks, and the rest
     * use settings[4 + sayType] and the channel cooldown.
     */
    public byte sayType;

    /**
     * Text and target of the last chat message sent.
     */
    public String lastSayText;

    public int sayTargetId;

    /**
     * Becomes true at load step 46. Taps on the scene are ignored before then.
     */
    public boolean sceneReady = false;

    /**
     * True when settings[20] is 0; in this class only applySettings sets it.
     */
    public static boolean pathBlocked = true;

    /**
     * Set on each in-game frame that has no form open.
     */
    public static boolean warnedAttack;

    /**
     * When set, message backgrounds are filled with the DirectGraphics polygon call from the
     * platform library instead of fillRoundRect.
     */
    public static boolean useDirectGraphics;

    /**
     * Promo link and text, replaced at load step 15 and by some channel prefixes when the promo
     * screens are used.
     */
    public static String promoUrl = "http://promo.example";

    public static String promoText = "Больше игр`Лудшие технологии`more-games.example";

    /**
     * Home and shortcut icons drawn at the bottom corners in game.
     */
    private Image homeIcon = null;

    private Image shortcutIcon = null;

    /**
     * Loading progress 0 to 50. Twice its value is the percent shown.
     */
    private int loadStep;

    /**
     * Wrapped tip text for screen 3; entering screen 4 clears it so the next load picks a new tip.
     */
    public static String[] helpLines;

    /**
     * -1 while load step 48 waits for the pinger thread to report. It is set to 0 when that wait
     * times out.
     */
    byte connectWait = -1;

    SocketConnection socket;

    // client information sent to the game server with login (256) and guest registration (261)
    public static String screenResolution;

    public static String biosVersion = "1";

    public static String uiVersion = "1";

    public String mapVersion = "1";

    public String modelVersion = "1";

    public String voiceVersion;

    public static long sessionId;

    public static String noticeTitle;

    public static String noticeText;

    /**
     * Shows sprite spriteBase + 63 above the bottom-left corner in game.
     */
    public boolean statusIconVisible;

    /**
     * Accumulated background scroll; its integer part is the crop x.
     */
    private static float backgroundScroll;

    /**
     * Account type carried through URL discovery and the phone lookup. sendAccountRequest replays
     * it when they finish or fail.
     */
    private static byte pendingRequestType;

    /**
     * True when the next drag event starts a new gesture.
     */
    private boolean touchReleased = true;

    /**
     * x of the previous drag event. Each event turns the unit by half the movement since then and
     * stores the new x.
     */
    private int dragStartX;

    /**
     * x where the drag began. A drift over 3 px from it marks a drag, so onPointerUp does not
     * treat the release as a tap.
     */
    private int dragLastX;

    /**
     * y where the drag began; used for the downward swipe near the bottom.
     */
    private int dragStartY;

    /**
     * Set by a drag, cleared on the next press. While set, release does not tap the toolbar or the
     * scene.
     */
    private boolean dragMoved;

    /**
     * Frame load factor from the timer; scales particle, scene and background movement.
     */
    private float frameDelta;

    static long totalPing = 0;

    static long pingTime;

    static int pingCount;

    /**
     * Toggled by command 24588 to replace the 3D view with a cache-size readout.
     */
    private boolean sceneHidden;

    /**
     * Busy-spinner frame 0 to 3.
     */
    private int iconFrame = 0;

    /**
     * Milliseconds reported by the timer for the current frame.
     */
    private int elapsedMs;

    /**
     * Duration of the last paint, used for frame pacing.
     */
    private long renderTime;

    /**
     * Target frame period in ms for the run loop.
     */
    private static int frameDelayMs = 100;

    /**
     * Count of exceptions caught in the loop and render paths.
     */
    public static int errorCount;

    /**
     * 1x1 target that run paints into while the canvas is hidden, so game and HTTP state keep
     * advancing.
     */
    private static Image offscreenImage = Image.createImage(1, 1);

    private static Graphics offscreenGraphics = offscreenImage.getGraphics();

    /**
     * Value of FrameTimer.elapsedSinceStart when the last heartbeat was sent.
     */
    private int lastPingTime;

    /**
     * Set when entry 258 is sent by the crnew command.
     */
    public static boolean crnewPending;

    /**
     * Copy of the arguments of the last connectServer call. drawHud uses it to offer a reconnect
     * when the connection closes, and the severa command reconnects with it.
     */
    public static StringBuffer pendingServerMessage;

    /**
     * Start time of the current request; the state machine compares frameTime against it for the
     * 40000 and 50000 timeouts.
     */
    private long requestStartTime = 0;

    /**
     * Allows a single retry of the fixed descriptor URL when a descriptor lacks
     * MIDlet-Install-Notify.
     */
    private boolean downloadRetried = false;

    private int clockHour = 0;

    private int clockMinute = 0;

    /**
     * Raw offset of the default time zone in ms, read at load step 2 and added to frameTime for
     * the HUD clock.
     */
    private long timeZoneOffset;

    /**
     * State of the subState 2 intro text: image, wrapped columns, first visible column, x of that
     * column, visible column count, right limit, fade level and completion flag.
     */
    private int helpMode;

    private int helpPage;

    private int helpOffset;

    private int helpScrollY;

    private int helpPosX;

    private int helpRows;

    private int helpFirst;

    private String[] helpText;

    private boolean scrollDone;

    private int helpLimit;

    private Image helpImage;

    /**
     * Reads configuration from application properties and stored records, measures the font and
     * creates the intro screen. The 3D scene and forms are built later, one stage per paint, by
     * drawLoading.
     */
    public GameCanvas(GameMidlet midlet) {
        super(midlet);
        String port;

        // isLocal equal to "0", or absent, turns localMode on; any other value turns it off.
        if ((port = midlet.getAppProperty("isLocal")) != null) {
            localMode = port.equals("0");
        } else {
            localMode = true;
        }
        // The game property is split at its first '-': "cbfw-djoy01" gives gameCode cbfw and
        // channelId djoy01. The value must contain a '-', since substring(0, -1) would throw.
        if((port = midlet.getAppProperty("game")) != null) {
            gameCode = port.substring(0, port.indexOf("-"));
            channelId = port.substring(port.indexOf("-") + 1, port.length());

            if (gameCode.equals("cbfw") || gameCode.startsWith("cbqq")) {
                isCbfwGame = true;
            } else {
                isCbfwGame = false;
            }
        } else {
            gameCode = "cbfw";
            channelId = "djoy";
            isCbfwGame = true;
        }

        if ((gameName = midlet.getAppProperty("gn")) == null) {
            gameName = "all_b";
        }
        if ((port = midlet.getAppProperty("passport")) != null) {
            passportHost = port;
        }
        if ((port = midlet.getAppProperty("gateway")) != null) {
            gatewayHost = port;
        }
        if ((port = midlet.getAppProperty("ping")) != null) {
            pingAddress = port;
        }

        // When gn equals one of these names, message backgrounds are filled through
        // DirectGraphics.
        String[] devices = { "n7610", "n73", "e62", "n5800", "n6230i", "n7370", "p908", "n5500",
            "x800", "k700c", "k790" };
        for (int i = 0; i < devices.length; i++) {
            if (gameName.equals(devices[i])) {
                useDirectGraphics = true;
                break;
            }
        }

        // Credentials saved by an earlier login prefill the logon form later in showLogon.
        if ((savedUser = ResourceUtil.readStringArray("ususer", 2)) != null) {
            userName = savedUser[0];
            password = savedUser[1];
        }

        String[] userConfig;
        if((userConfig = ResourceUtil.readStringArray("ussubgame", 1)) != null) {
            subGame = userConfig[0];
        }
        String[] phone;
        if ((phone = ResourceUtil.readStringArray("phone", 1)) != null) {
            phoneNumber = phone[0];
        }
        // Only the presence of the downloadg record matters; it is written after a successful
        // install notification.
        downloadEnabled = ResourceUtil.readStringArray("downloadg", 1) != null;
        byte[] config;
        // The first byte of the ushttp record restores the mode chosen with the cm command.
        if ((config = ResourceUtil.readBytes("ushttp")) != null) {
            cmwapMode = config[0];
        }

        if ((platformName = System.getProperty("microedition.platform")) == null) {
            platformName = "N/A";
        }
        screenResolution = screenWidth + "x" + screenHeight;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Both metrics pass through a byte cast before being stored; LayoutState gets the same
        // font for form layout.
        charWidth = (byte) font.charWidth('\u4e2d');
        lineHeight = (byte) font.getHeight();
        LayoutState.setFont(font);
        // Published before menuScreen is built, because the static helpers reach the canvas
        // through this field.
        instance = this;

        screenState = 0;
        loadStep = 0;
        // Screen state 0 paints the intro through menuScreen; its sound prompt is handled in
        // onPointerDown.
        menuScreen = new SplashScreen(this);

        homeIcon = ResourceUtil.loadImage("/menu.png");
        shortcutIcon = ResourceUtil.loadImage("/shortcut.png");
    }

    /**
     * Performs one loading stage per paint and draws the progress screen. Only steps 2, 10, 15,
     * 16, 20, 30, 35, 40, 45, 46 and 48 do work. Their order is the construction order, and later
     * steps depend on earlier ones: the camera from step 10 becomes MapScroller's owner at 35, and
     * the background from 40 is used by setSkyTheme at 46.
     */
    private void drawLoading(Graphics g) {
        // Refreshed on every call, so the screen sizes written at step 46 last only until the next
        // paint; setScreenState(2) sets them again when loading ends.
        viewHeight = getHeight();
        viewWidth = getWidth();
        if (loadStep == 2) {
            // Step 2: timer, banner, sprite renderer, UI and sprite data, and the time-zone offset
            // for the HUD clock.
            frameTimer = new FrameTimer();
            new BannerImage();
            setRenderer(sprites);
            ResourceUtil.loadUi("xfui");
            ResourceUtil.loadSprites("sui");
            timeZoneOffset = TimeZone.getDefault().getRawOffset();
        } else if (loadStep == 5) {
        } else if (loadStep == 10) {
            // Step 10: renderer, chase camera sized to the view, and the scene root.
            graphics3D = Graphics3D.getInstance();
            camera = new ChaseCamera(viewWidth, viewHeight, 1, 10.0f);
            sceneRoot = Arena.getInstance();
        } else if (loadStep == 15) {
            // Step 15: main and settings forms, promo link and text, chat panel and stored
            // settings. A failure while loading the forms or /www is only printed, and the focus
            // call below still runs.
            mainForm = new FormElement(this, this);
            setForm = new FormElement(this, this);
            try {
                mainForm.load(readEncryptedResource("/xml/mainMenu.xml"), "form");
                setForm.load(readEncryptedResource("/xml/setform.xml"), "form");

                // /www holds seven UTF strings read in order. sina uses entries 0 and 3, 17sy
                // entries 6 and 5, cbfw-type games entry 1 with entry 2 appended to fixed text,
                // and the rest entries 4 and 2.
                InputStream is = getClass().getResourceAsStream("/www");
                DataInputStream dis = new DataInputStream(is);
                String[] url = new String[7];
                for (int i = 0; i < 7; i++) {
                    url[i] = dis.readUTF();
                }
                if (channelId.startsWith("sina")) {
                    promoUrl = url[0];
                    promoText = url[3];
                } else if (channelId.startsWith("17sy")) {
                    promoUrl = url[6];
                    promoText = url[5];
                } else if (isCbfwGame) {
                    promoUrl = url[1];
                    promoText = "Больше игр`Лудшие технологии`" + url[2];
                } else {
                    promoUrl = url[4];
                    promoText = url[2];
                }
                dis.close();
            } catch (Exception e) {
                System.out.println("load mainForm error");
            }
            mainForm.setFocused(mainForm.findByName("man"));
            ChatPanel.init();

            // A stored record shorter than 23 bytes is copied into the front of a fresh array, so
            // missing trailing settings stay 0. A record of equal or greater length replaces the
            // array outright.
            settings = new byte[23];
            byte[] value;
            if ((value = ResourceUtil.readBytes("usset")) != null) {
                if (value.length < settings.length) {
                    System.arraycopy(value, 0, settings, 0, value.length);
                } else {
                    settings = value;
                }
                // Applied only when a record exists; with none, every setting stays 0.
                applySettings(settings);
            }

            // These channel prefixes override whatever /www supplied.
            if (channelId.startsWith("djoy")) {
                promoText = "Совет、Валюта、Поделиться опытом`Новости、Hot、События`Рекорды，Скорей，Fiat`Форум，Немедленно";
                promoUrl = "http://forum.example/a091111_netgame_forum_promotion/index.pih?fid=4799&cid=203";
            } else if (channelId.startsWith("ucwb")) {
                promoText = "Лудшая игра в этой области";
                promoUrl = "http://portal.example";
            }
        } else if (loadStep == 16) {
            ResourceUtil.loadText("t");
        } else if (loadStep == 20) {
            // Step 20: graphics cache, then the selector built on it, then the terrain renderer
            // built on the selector, in dependency order.
            graphicsCache = new GraphicsCache(this);
            targetSelector = new TargetSelector(graphicsCache);
            terrainRenderer = new TerrainRenderer(targetSelector);
        } else if (loadStep == 30) {
            // Step 30: animations need the cache from step 20.
            graphicsCache.loadAnimations();
            ResourceUtil.prepare();
        } else if (loadStep == 35) {
            // Step 35: the board, and a scroller over it that becomes the camera's bounds; this
            // needs the camera from step 10.
            board = GameBoard.getInstance();
            mapScroller = new MapScroller(board, terrainRenderer);
            camera.bounds = mapScroller;
        } else if (loadStep == 40) {
            // Step 40: board resources and terrain mesh, then the shared background using theme
            // gradient 0 and cached image 0, cropped to the view.
            board.loadResources();
            terrainRenderer.buildMesh();

            background = new Background();
            background.setColor(Theme.gradientColors[0]);
            background.setImage(GraphicsCache.getCachedImage2D(0));
            background.setImageMode(Background.REPEAT, Background.BORDER);
            background.setCrop(0, 0, viewWidth, viewHeight);
        } else if (loadStep == 45) {
            // Step 45: the player joins the scene at (-125, 160), is bound to the camera and is
            // turned by 250.
            animationManager = AnimationManager.getInstance();

            TargetSelector.current = PlayerUnit.getInstance();
            sceneRoot.addObject(TargetSelector.current, true);
            TargetSelector.current.moveTo(-125, 160);
            TargetSelector.current.setController(camera, Theme.dialogMarginY);
            TargetSelector.current.turn(250.0f);
        } else if (loadStep == 46) {
            // Step 46: particles, shortcut table, camera, background and terrain mesh join the
            // scene and the viewport is set. From here sceneReady lets taps pick in the scene.
            particleEmitter = ParticleEmitter.getInstance();

            mapTable = DataLoader.getInstance(ServiceRegistry.getInstance());

            sceneRoot.addChild(camera);
            sceneRoot.setActiveCamera(camera);
            sceneRoot.setBackground(background);

            sceneRoot.addChild(terrainRenderer.mesh);

            graphics3D.setViewport(0, 0, viewWidth, viewHeight);

            sceneReady = true;
            viewHeight = screenHeight;
            viewWidth = screenWidth;

            CoreMessageHandler.defaultVertexColor = -13895;

            // Theme 0 is applied and one 3D frame is rendered inside the loading paint; the
            // loading screen below is drawn over it.
            setSkyTheme(0);
            render3D(g);

            // connectWait is set to -1 before the pinger thread starts; step 48 waits for that
            // thread to change it.
            connectWait = -1;
            new Thread(new SocketPinger(this)).start();
        } else if (loadStep == 48) {
            // Step 48: blocks this paint in 100 ms sleeps until connectWait leaves -1. After 50
            // tries (about 5 seconds) it sets connectWait to 0 and falls back to cmwapMode 0.
            int retries = 0;
            while (connectWait == -1) {
                retries++;
                if (retries > 50) {
                    connectWait = 0;
                    cmwapMode = 0;
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // loadStep stops at 50; reaching 50 switches to the menu below.
        if (loadStep < 50) {
            loadStep++;
        }

        g.setColor(0x06131c);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(SplashScreen.images[0], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        ResourceUtil.drawText(g, "3D версия", screenWidth >> 1, 0, 0x8c5c12, 0xf5f5f5, 17);
        ResourceUtil.drawText(g, "", screenWidth >> 1, lineHeight, 0x8c5c12, 0xf5f5f5, 17);
        // The percent shown is twice the step, so step 25 reads 50%.
        ResourceUtil.drawText(g, "Загрузка... " + (loadStep << 1) + "%", screenWidth >> 1,
                screenHeight - 35, 0x000000, 0xffff33, 17);
        g.setColor(0);
        g.fillRect(screenWidth - 72 >> 1, screenHeight - 10, 74, 6);
        g.setColor(0xffffff);
        g.drawRect(screenWidth - 72 >> 1, screenHeight - 10, 74, 6);
        // Marker offset is 57 * percent / 100: 28 at 50% and 57 at 100%, inside the 74-pixel bar.
        drawProgressGlow(g, 0, screenWidth - 72 >> 1, screenHeight - 10, 57 * (loadStep << 1) / 100, 15, 5);
        // Loading ends in the menu, and the splash image is dropped.
        if (loadStep >= 50) {
            setScreenState(2);
            SplashScreen.images[0] = null;
        }

    }

    // draws the bright marker at the current end of the progress bar
    private static void drawProgressGlow(Graphics g, int unused, int x, int y, int width, int height, int progress) {
        // Draws seven single-pixel columns on each side of x + 7 + width, blended from the bright
        // colour toward the dark one. Offsets -6 to +6 give a 13-pixel glow centred on the marker.
        for (int i = 0; i < 7; i++) {
            g.setColor(Widget.blendColor(0xffcc00, 0x663300, i, 15));
            g.fillRect(x + 7 + i + width, y + 1, 1, 5);
            g.fillRect(x + 7 - i + width, y + 1, 1, 5);
        }
    }

    /**
     * Sets background colour, fog colour (when fog is on) and background image from one theme
     * slot. The slot is |theme| mod 4, so 5 and -5 both pick slot 1. The terrain renderer then
     * reapplies its theme.
     */
    public final void setSkyTheme(int theme) {
        int index = Math.abs(theme) % 4;
        background.setColor(Theme.gradientColors[index]);
        if (Theme.fogEnabled) {
            TerrainRenderer.getFog().setColor(Theme.gradientColors[index]);
        }
        background.setImage(GraphicsCache.getCachedImage2D(index));
        background.setImageMode(Background.REPEAT, Background.BORDER);
        background.setCrop(0, 0, viewWidth, viewHeight);
        terrainRenderer.applyTheme();
    }

    /**
     * Prepares the target screen, then stores it. State 2 restores the full-screen view, hides
     * menuScreen, resets shortcut paging, restarts the two menu-scene animations, and clears
     * messages, the HTTP step and open forms. State 4 shows menuScreen. State 3 picks a tip to
     * show while entering.
     */
    public final void setScreenState(int state) {
        if (state == 2) {
            mapTable.showLayer(0);
            viewHeight = screenHeight;
            viewWidth = screenWidth;
            menuScreen.setVisible(false);
            PlayerUnit.getInstance().shortcutPage = 0;
            PlayerUnit.getInstance().screenOffset = 0;
            animationManager.clear();
            animationManager.spawnFrom(PlayerUnit.getInstance(), 21, false);
            animationManager.spawn(-150, 160, 27, false);
            animationManager.stopById(21);
            animationManager.stopById(27);
            animationManager.spawnFrom(PlayerUnit.getInstance(), 21, false);
            animationManager.spawn(-150, 160, 27, false);
            messageQueue.clear();
            scrollOffset = 0;
            // stateCode -1 stops polling of any outstanding HTTP request.
            stateCode = -1;
            loginNotice = null;
            instance.setInputEnabled(true);
            instance.addChild((FormElement) null);
            // Menu music restarts only if sound was turned on at the intro prompt.
            if (SplashScreen.soundStarted) {
                SplashScreen.sound.play(2, -1, true);
                SplashScreen.sound.delay = 0;
            }
        } else if (state == 4) {
            menuScreen.setVisible(true);
            // subState 2 (intro text) survives entering the game; any other sub-state is reset to
            // normal play.
            if (subState != 2) {
                subState = 0;
            }
            helpLines = null;
        } else if (state == 3) {
            // A random tip from tipIds is wrapped to the screen width minus 10, once per entry,
            // because state 4 clears helpLines.
            if (helpLines == null) {
                String disclaimer = ResourceUtil
                        .getText(ResourceUtil.tipIds[FrameTimer
                                .nextRandom(ResourceUtil.tipIds.length)]);
                helpLines = Widget.wrapText(disclaimer, screenWidth - 10, instance.font);
            }
            instance.addChild((FormElement) null);
        }
        screenState = state;
    }

    /**
     * Accumulates the fractional scroll and crops the background from its integer part.
     * updateWorld calls this with frameDelta * 2 each frame. It requires the background from load
     * step 40.
     */
    public static void scrollBackground(float dx) {
        backgroundScroll += dx;
        background.setCrop((int) backgroundScroll, 0, viewWidth, viewHeight);
    }

    /**
     * Starts registration 88, guest registration 87 or the visitor server list 8. If cmwapMode is
     * 1 or a phone number is known, sendAccountRequest acts at once. Otherwise the phone is first
     * looked up through loginUrl, fetching the URL list when loginUrl is still empty, and
     * handlePhoneLookup continues.
     */
    private void requestRegistration(byte requestType) {
        if (cmwapMode == 1 || (phoneNumber != null && !"".equals(phoneNumber))) {
            sendAccountRequest(requestType);
        } else {
            // For type 88, an open logon form runs its alarmnet() command before the lookup
            // starts.
            if (requestType == 88 && getCurrentLayer() != null) {
                FormElement form
                        = getCurrentLayer().findForm("logon");
                if (form != null) {
                    form.sendCommand("alarmnet()");
                }
            }

            if (phoneNumber != null && !"".equals(phoneNumber)) {
                if (!"".equals(passportUrl)) {
                    stateCode = 0;
                    httpRequest = null;
                    httpRequest = new HttpFetcher(passportUrl, null, cmwapMode);
                    httpRequest.start();
                    requestStartTime = System.currentTimeMillis();
                } else {
                    sendAccountRequest(requestType);
                }
            } else if ("".equals(loginUrl)) {
                // pendingRequestType carries the type through the URL fetch (state 10) and the
                // phone lookup (state 2).
                pendingRequestType = requestType;
                httpRequest = null;
                httpRequest = new HttpFetcher("http://" + passportHost + "/passport/mobileurl?&gurl=1");
                httpRequest.start();
                stateCode = 10;
            } else {
                pendingRequestType = requestType;
                httpRequest = null;
                httpRequest = new HttpFetcher(loginUrl);
                httpRequest.start();
                stateCode = 2;
                requestStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Acts only in game, with no form open and input accepted. A downward drag of more than 6 px
     * that reaches the bottom 35 px sends event 33 to the current unit. Otherwise the unit turns
     * by half the horizontal move, reversed, so a 10 px move right turns it by -5.
     */
    public final void onPointerDrag(int x, int y) {
        if (screenState == 4) {
            if (instance.getCurrentLayer() != null || !instance.canAcceptInput()) {
                return;
            }
            if (!canAcceptInput()) {
                return;
            }
            if (touchReleased) {
                dragStartX = x;
                dragLastX = x;
                dragStartY = y;
                touchReleased = false;
            }
            // After the swipe fires, touchReleased is set so the next event starts a fresh
            // gesture.
            if (y > screenHeight - 35 && y - dragStartY > 6) {
                TargetSelector.current.handleEvent(33, this, null);
                touchReleased = true;
                dragMoved = true;
            } else {
                int delta = x - dragStartX;
                dragStartX = x;
                TargetSelector.current.turn((float) (-delta >> 1));
                // A drift over 3 px from the start marks a drag, which suppresses tap handling in
                // onPointerUp.
                if (x - dragLastX > 3 || x - dragLastX < -3) {
                    dragMoved = true;
                }
            }
        }
    }

    /**
     * Handles releases in game with no form open, checked in order. The home icon opens the main
     * menu, and the left soft-key area toggles soft keys. Unless the gesture was a drag, the
     * toolbar row then dispatches shortcut slots or opens the shortcut form, and any other tap
     * picks into the 3D scene to walk or to select a target.
     */
    public final void onPointerUp(int x, int y) {
        if (screenState != 4) {
            return;
        }
        if (instance.getCurrentLayer() != null || !instance.canAcceptInput()) {
            return;
        }
        if (!canAcceptInput()) {
            return;
        }

        // Home icon hit box: the bottom 17 px, between 20 and 3 px from the right edge.
        boolean menuBtn = (x > screenWidth - 20 && y > screenHeight - 17 && x < screenWidth - 3
                && y < screenHeight);
        if (menuBtn) {
            mainForm.addChild((FormElement) null);
            addChild(mainForm);
            setInputEnabled(true);
            clearKeys();
            return;
        }

        // The soft-key toggle area is 40 px wide on screens up to 240 px and 60 px on wider ones,
        // between 43 and 23 px above the bottom.
        int sknLeft = BaseCanvas.screenWidth < 241 ? 40 : 60;
        if (x < sknLeft && y > screenHeight - 43 && y < screenHeight - 23) {
            BaseCanvas.softKeysVisible = !BaseCanvas.softKeysVisible;
            return;
        }

        if (!dragMoved) {
            if (y > screenHeight - 18 - 15 && y < screenHeight - 2) {
                if (!canAcceptInput()) {
                    return;
                }
                // Toolbar cells are 16 px wide, starting 72 px left of centre. On a 240 px screen
                // a tap at x = 100 gives (100 - 120 + 72) >> 4 = 3 and dispatches slot 3 + 1 = 4.
                if (x > (screenWidth >> 1) - 72 && x < screenWidth - 25) {
                    byte toolIndex = (byte) (x - (screenWidth >> 1) + 72 >> 4);
                    PendingCall toolEvent = mapTable.slots[toolIndex + 1];
                    if (toolEvent != null) {
                        toolEvent.dispatch();
                    }
                } else {
                    int sktLeft = BaseCanvas.screenWidth < 241 ? 40 : 60;
                    if (x < sktLeft) {
                        showXmlScreen("/xml/shortcut.xml");
                    } else if (x > screenWidth - 18) {}
                }
            } else {
                if (!sceneReady) {
                    return;
                }
                // Coordinates are normalised to 0..1 for picking, x by viewWidth and y by
                // screenHeight.
                RayIntersection ray = new RayIntersection();
                sceneRoot.pick(-1, (float) x / viewWidth,
                        (float) y / screenHeight, camera, ray);
                Node node;
                // Nodes with user ID 34567 are walkable ground. The hit point is origin +
                // direction * distance from getRay (origin in 0..2, direction in 3..5), keeping x
                // and z.
                if ((node = ray.getIntersected()) != null && node.getUserID() == 34567) {
                    float[] rayData = new float[16];
                    ray.getRay(rayData);
                    float[] pos;
                    (pos = new float[2])[0] = rayData[0] + rayData[3] * ray.getDistance();
                    pos[1] = rayData[2] + rayData[5] * ray.getDistance();
                    // With a path still queued, the exitPath form is shown instead. Otherwise the
                    // current move is cancelled, the unit is sent to the point with event 23, and
                    // marker animation 1 spawns there.
                    if (!PlayerUnit.getInstance().moveQueue.isEmpty()) {
                        instance.showXmlScreen("/xml/exitPath.xml");
                        return;
                    }
                    PlayerUnit.getInstance().cancelMove();
                    TargetSelector.current.handleEvent(23, null, pos);
                    animationManager.spawn((int) pos[0], (int) pos[1], 1, true);
                } else {
                    // Other nodes carrying a Long user object are selectable; that id becomes the
                    // target.
                    Object data;
                    if (node != null && (data = node.getUserObject()) != null
                            && data instanceof Long) {
                        long hit = ((Long) data).longValue();
                        targetSelector.setTarget(hit, false);
                    }
                }
            }
        }
        // Marks the gesture finished so the next drag starts fresh; the early returns above skip
        // this.
        touchReleased = true;
    }

    /**
     * Routes presses by screen. Any press dismisses the intro text of subState 2. At the intro's
     * sound prompt the bottom corners turn music on or off and advance the intro, to stage 32 for
     * cbfw-type games. In the menu, taps scroll, move the highlight or select. States 9 and 10 use
     * the bottom corners as soft buttons.
     */
    public final void onPointerDown(int x, int y) {
        if (subState == 2) {
            helpImage = null;
            helpText = null;
            subState = 0;
            return;
        }
        if (screenState == 0) {
            if (menuScreen.stage == 1) {
                // By precedence the left bound is (screenWidth - 120) >> 1, so on a 240 px screen
                // the left button is x < 60 and the right one is x > (240 + 120) >> 1 = 180.
                if (y > screenHeight - 50 && x < screenWidth - 120 >> 1) {
                    SplashScreen.soundStarted = true;
                    SplashScreen.sound.start();
                    if (isCbfwGame) {
                        menuScreen.stage = 32;
                        return;
                    }
                    menuScreen.stage++;
                    return;
                }
                if (y > screenHeight - 50 && x > screenWidth + 120 >> 1) {
                    SplashScreen.soundStarted = false;
                    if (isCbfwGame) {
                        menuScreen.stage = 32;
                    } else {
                        menuScreen.stage++;
                    }
                    SplashScreen.sound.stop();
                    return;
                }
            }
        } else if (screenState == 7) {
            WorldMap.onPointer(x, y);
            return;
        } else if (screenState == 4) {
            // In game a press only starts a new gesture; the drag and release handlers do the
            // rest.
            touchReleased = true;
            dragMoved = false;
            return;
        } else if (screenState == 2) {
            // Scrolling wraps: above index 0 goes to the last item.
            if (y < menuScreen.menuTop) {
                menuScreen.scrollIndex--;
                if (menuScreen.scrollIndex < 0) {
                    menuScreen.scrollIndex = (byte) (ResourceUtil.menuItems.length - 1);
                    return;
                }
            } else if (y > menuScreen.menuTop + (menuScreen.lineSpacing == 8 ? 110 : 200)) {
                // Below the list area (110 px tall when lineSpacing is 8, otherwise 200) a tap
                // scrolls down, and past the last item wraps to 0.
                menuScreen.scrollIndex++;
                if (menuScreen.scrollIndex == ResourceUtil.menuItems.length) {
                    menuScreen.scrollIndex = 0;
                    return;
                }
            } else {
                int menuIndex;
                // Rows are 37 px. With selectedLine 1 and a tap on row 3, scrollIndex grows by 2
                // and is wrapped into 0..length-1. The highlight moves, and nothing is selected
                // until the highlighted row is tapped again.
                if ((menuIndex = (y - menuScreen.menuTop) / 37) != menuScreen.selectedLine) {
                    menuScreen.scrollIndex += (menuIndex - menuScreen.selectedLine);
                    if (menuScreen.scrollIndex < 0) {
                        menuScreen.scrollIndex += ResourceUtil.menuItems.length;
                    }
                    if (menuScreen.scrollIndex >= ResourceUtil.menuItems.length) {
                        menuScreen.scrollIndex -= ResourceUtil.menuItems.length;
                    }
                    menuScreen.selectedLine = menuIndex;
                    return;
                } else {
                    onMenuSelected();
                }
            }
        } else if (screenState == 10) {
            // Screen 10: bottom-left opens the promo link, bottom-right ends the MIDlet.
            if (y > screenHeight - 50 && x < 50) {
                openLink(buildPromoUrl());
                return;
            }
            if (y > screenHeight - 50 && x > screenWidth - 50) {
                gameThread = null;
                midlet.notifyDestroyed();
                return;
            }
        } else if (screenState == 9) {
            // Screen 9: bottom-left returns to the menu. Bottom-right quits at once for 3533 and
            // wap3 channels and goes to screen 10 for the others.
            if (y > screenHeight - 50 && x < 50) {
                setScreenState(2);
                clearKeys();
                return;
            }
            if (y > screenHeight - 50 && x > screenWidth - 50) {
                if (channelId.startsWith("3533") || channelId.startsWith("wap3")) {
                    gameThread = null;
                    midlet.notifyDestroyed();
                } else {
                    setScreenState(10);
                }
                clearKeys();
                return;
            }
        } else if (subState == 2) {
            helpImage = null;
            helpText = null;
            subState = 0;
        }
    }

    /**
     * Advances one frame. It ticks the timer and chat, reads elapsed time and load, and dispatches
     * shortcut keys in game. It then updates scene, animations, terrain, particles, camera,
     * background scroll and graphics cache, in that order.
     */
    private void updateWorld() {
        frameTimer.tick();
        ChatPanel.update();
        elapsedMs = frameTimer.elapsed();
        frameDelta = frameTimer.getLoad();
        if (screenState == 4) {
            GameCanvas canvas = this;
            // Shortcut keys run only when idle, with no form open and some key state present. Each
            // of the 20 slots fires if its action was triggered, honouring the slot's locked
            // repeat flag. After any of slots 10 to 13 fires, the index jumps to 14, so the rest
            // of that range and slot 14 are not checked this frame.
            if (isIdle() && canvas.getCurrentLayer() == null && canvas.hasAnyKeyState()) {
                for (int i = 0; i < 20; i++) {
                    PendingCall toolEvent;
                    if ((toolEvent = canvas.mapTable.slots[i]) != null
                            && canvas.wasActionTriggeredWithRepeat((byte) i, toolEvent.locked)) {
                        if (i >= 10 && i <= 13) {
                            i = 14;
                        }
                        toolEvent.dispatch();
                        // For visible slots the key states are cleared so the same press is not
                        // reused.
                        if (toolEvent.visible) {
                            canvas.clearKeys();
                        }
                    }
                }
            }
        }
        sceneRoot.update(elapsedMs, frameDelta);
        animationManager.updateAll(elapsedMs, frameDelta);
        terrainRenderer.update();
        particleEmitter.update(frameDelta);
        camera.clearDirty();
        scrollBackground(frameDelta * 2.0f);
        GraphicsCache.update(FrameTimer.getTotalFrames());
    }

    /**
     * Renders the scene into g, widening the viewport to the full screen height while soft keys
     * are visible, then paints the menuScreen overlay. releaseTarget sits in finally because the
     * target must be released even when render throws. Errors are counted and printed.
     */
    private void render3D(Graphics g) {
        try {
            graphics3D.bindTarget(g);
            if (BaseCanvas.softKeysVisible) {
                graphics3D.setViewport(0, 0, viewWidth, screenHeight);
            }
            graphics3D.render(sceneRoot);
        } catch (Exception e) {
            errorCount++;
            e.printStackTrace();
        } finally {
            graphics3D.releaseTarget();
        }
        menuScreen.paintScene(g, elapsedMs);
    }

    /**
     * Paints the current screen, then advances the HTTP step in stateCode. Network replies are
     * therefore processed on the painting thread once per frame.
     */
    public final void drawContent(Graphics g) {
        g.setFont(font);
        int i;
        switch (screenState) {
        case 0:
            menuScreen.paintIntro(g);
            break;
        case 1:
            drawLoading(g);
            break;
        case 2:
            // While a full-screen form covers the menu, the 3D pass is skipped and the paint
            // sleeps 80 ms.
            if (getCurrentLayer() != null && getCurrentLayer().hasFullScreenForm()) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                render3D(g);
            }
            menuScreen.paintMenu(g);
            break;
        case 3:
            menuScreen.paintLoading(g);
            break;
        case 4:
            switch (subState) {
            case 0:
                updateWorld();
                if (getCurrentLayer() != null && getCurrentLayer().hasFullScreenForm()) {
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        errorCount++;
                        e.printStackTrace();
                    }
                } else if (sceneHidden) {
                    Graphics gfx = g;
                    g.setColor(0);
                    gfx.fillRect(0, 0, screenWidth, screenHeight);
                    gfx.setColor(0xff00);
                    gfx.drawString("Кэш:" + GraphicsCache.meshPool.size(), 0, lineHeight * 14, Graphics.TOP | Graphics.LEFT);
                } else {
                    render3D(g);
                    if (getCurrentLayer() == null) {
                        // When bit 0x1000 is set in the player flags, the LoginClew form opens
                        // every 500 frames.
                        if ((PlayerUnit.getInstance().flags | 0x1000)
                                == PlayerUnit.getInstance().flags) {
                            if (FrameTimer.getTotalFrames() % 500 == 0) {
                                showXmlScreen("/xml/LoginClew.xml");
                            }
                        }

                        g.drawImage(homeIcon, screenWidth - 32, screenHeight - 14, 0);
                        g.drawImage(shortcutIcon, 2, screenHeight - 14, 0);

                        if (statusIconVisible) {
                            sprites.drawSprite(g, ResourceUtil.spriteBase + 63, 5, screenHeight - 42, 0);
                        }

                        // A pending skill effect is spawned once and lastSkillId is reset to -1.
                        // animCount queued animations are played and the count cleared.
                        if (PlayerUnit.lastSkillId > 0) {
                            ParticleEmitter.getInstance().spawn(PlayerUnit.lastSkillId, 4,
                                    TargetSelector.current);
                            PlayerUnit.lastSkillId = -1;
                        }
                        for (i = 0; i < PlayerUnit.animCount; i++) {
                            AnimationManager.getInstance().spawnFrom(TargetSelector.current, 3, true);
                        }
                        PlayerUnit.animCount = 0;
                    } else {
                        // With a form open, the HUD shows sprite 286 at bottom right instead of
                        // the two icons.
                        sprites.drawSprite(g, 286, screenWidth - 15, screenHeight - 9, 0);
                    }

                    drawOverlay(g, false);
                }
                if (getCurrentLayer() == null) {
                    warnedAttack = true;
                }
                break;
            case 1:
                // The wait box reverts to normal play after more than 6000 has passed since
                // FrameTimer.mark, which setSubState calls.
                frameTimer.tick();
                if (FrameTimer.elapsedSinceMark() > 6000)
                    setSubState((byte) 0);
                g.setColor(-529453299);
                g.fillRect(screenWidth - 100 >> 1, screenHeight - 38 >> 1, 100, 38);
                sprites.drawFrame(g, screenWidth - 100 >> 1, screenHeight - 38 >> 1, 100, 38, 2);
                g.setColor(0xffffff);
                g.drawString(ResourceUtil.getText(4), screenWidth >> 1,
                        (screenHeight - 38 >> 1) - 5 + (38 - lineHeight >> 1), 17);
                break;
            }
            // Chat cooldowns count in-game paints; a say needs more than 250 (world) or 30 (other
            // channels). Near Integer.MAX_VALUE each counter is set back to its threshold instead
            // of wrapping negative.
            if (ChatPanel.worldCooldown++ > 2147483642)
                ChatPanel.worldCooldown = 250;
            if (ChatPanel.channelCooldown++ > 2147483642) {
                ChatPanel.channelCooldown = 30;
            }
            break;
        // The world map is painted first, and the world keeps updating underneath.
        case 7:
            WorldMap.paint(g);
            updateWorld();
            break;
        // Exit confirmation: action 18 confirms, actions 17 or 14 return to the menu.
        case 9:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (logoImage == null) {
                logoImage = ResourceUtil.loadImage("/logo/logo13.png");
            }
            g.drawImage(logoImage, screenWidth >> 1, screenHeight - (lineHeight << 1), Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString("Нет", charWidth, screenHeight - lineHeight - (lineHeight >> 1),
                    Graphics.TOP | Graphics.LEFT);
            g.drawString("Быть", screenWidth - (charWidth << 1),
                    screenHeight - lineHeight - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
            g.drawString("Вы уверены что хотите выйти?", screenWidth >> 1,
                    screenHeight - (lineHeight << 1) - lineHeight >> 1, 17);
            // Channel hb adds its own centred image and repeats the question at the top.
            if ("hb".equals(channelId)) {
                if (hbImage == null) {
                    hbImage = ResourceUtil.loadImage("/logo/hb.png");
                }
                g.drawImage(hbImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER
                        | Graphics.HCENTER);
                g.drawString("Вы уверены что хотите выйти?",
                        screenWidth >> 1, 2, 17);
            }
            if (wasActionTriggered((byte) 18)) {
                if (channelId.startsWith("3533") || channelId.startsWith("wap3")) {
                    gameThread = null;
                    midlet.notifyDestroyed();
                } else {
                    setScreenState(10);
                }
                clearKeys();
            } else if (wasActionTriggered((byte) 17) || wasActionTriggered((byte) 14)) {
                setScreenState(2);
                clearKeys();
            }
            break;
        // Promo screen before quitting. Text is chosen by channel, and djoy and ucwb also reset
        // promoUrl. Actions 17 or 14 open the promo link; action 18 quits.
        case 10:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (titleImage == null) {
                titleImage = ResourceUtil.loadImage("/logo/logo12.png");
            }
            String[] text = new String[3];
            if (isCbfwGame) {
                if (channelId.startsWith("djoy")) {
                    text = Widget
                            .wrapText(
                                    "Совет、Валюта、Поделиться опытом`Новости、Hot、События`Рекорды，Скорей，Fiat`Форум，Немедленно",
                                    screenWidth, font);
                    promoUrl = "http://forum.example/a091111_netgame_forum_promotion/index.pih?fid=4799&cid=203";
                } else if (channelId.startsWith("ucwb")) {
                    text = Widget.wrapText("Лудшая игра в этой области", screenWidth, font);
                    promoUrl = "http://portal.example";
                } else {
                    text = Widget.wrapText(promoText, screenWidth, font);
                }
            } else {
                text[0] = "Больше игр";
                text[1] = "Каждый канал в игре.";
                text[2] = "wap.partner.example";
            }
            g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER
                    | Graphics.HCENTER);
            g.drawImage(logoImage, screenWidth >> 1, screenHeight - (lineHeight << 1), Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString("Больше", charWidth, screenHeight - lineHeight - (lineHeight >> 1),
                    Graphics.TOP | Graphics.LEFT);
            g.drawString("Выход", screenWidth - charWidth * 3, screenHeight - lineHeight
                    - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
            // Three text lines centred above the two bottom lines: by precedence y = (screenHeight
            // - 2 * lineHeight - 3 * lineHeight) >> 1.
            int lineY = screenHeight - (lineHeight << 1) - lineHeight * 3 >> 1;
            for (i = 0; i < text.length; i++) {
                g.drawString(text[i], screenWidth >> 1, lineY + i * lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
            }

            if (wasActionTriggered((byte) 17) || wasActionTriggered((byte) 14)) {
                openLink(buildPromoUrl());
            } else if (wasActionTriggered((byte) 18)) {
                gameThread = null;
                midlet.notifyDestroyed();
            }
            break;
        default:
            if (frameTimer != null) {
                frameTimer.tick();
                elapsedMs = frameTimer.elapsed();
                GraphicsCache.update(FrameTimer.getTotalFrames());
            }
            break;
        }

        // Across the cases, status() 1 is treated as finished with data, 2 as failed and 0 as
        // still running, with input disabled meanwhile. Each step either starts the next request
        // or ends by setting stateCode to -1.
        switch (stateCode) {
        case -1:
            break;
        // State 0: passport key fetch. The reply gives userId and key through parseUserKey.
        // Success, failure and a wait of more than 40000 all go on to the account request in
        // pendingType, so the request proceeds even without a key.
        case 0:
            byte requestType = pendingType;
            if (httpRequest != null) {
                if (httpRequest.status() == 1) {
                    parseUserKey(new String(httpRequest.getData()));
                    sendAccountRequest(requestType);
                } else if (httpRequest.status() == 2) {
                    sendAccountRequest(requestType);
                } else if (httpRequest.status() == 0) {
                    setInputEnabled(false);
                }
                if (frameTime - requestStartTime > 40000) {
                    httpRequest.cancel();
                    httpRequest = null;
                    sendAccountRequest(requestType);
                }
            }
            break;
        // State 2: phone lookup through loginUrl.
        case 2:
            handlePhoneLookup();
            break;
        // State 3: reply to a login, register, balance, charge or password request.
        case 3:
            handleAccountResponse(pendingType);
            break;
        // State 4: waits for SmsSender; attemptCount 0 is reported as an error.
        case 4:
            if (SmsSender.isDone()) {
                SmsSender.reset();
                stateCode = -1;
                showMessage(SmsSender.attemptCount == 0 ? "Ошибка!" : "СМС");
            }
            break;
        // State 8: visitor server list.
        case 8:
            handleServerList();
            break;
        // State 9: form delivered over HTTP, shown as soon as it arrives. Failure shows text 23.
        case 9:
            if (httpRequest != null) {
                if (httpRequest.status() == 1) {
                    ByteArrayInputStream is = new ByteArrayInputStream(httpRequest.getData());
                    showFormFromStream(new DataInputStream(is));
                    stateCode = -1;
                } else if (httpRequest.status() == 0) {
                    setInputEnabled(false);
                } else if (httpRequest.status() == 2) {
                    httpRequest = null;
                    showMessage(ResourceUtil.getText(23));
                    stateCode = -1;
                }
            }
            break;
        // State 10: URL list from the passport host. The reply is loginUrl, a newline, then
        // passportUrl; without a newline both stay unchanged. The phone lookup (state 2) follows,
        // and a failure sends the pending account request directly.
        case 10:
            if (httpRequest != null) {
                if (httpRequest.status() == 1) {
                    String data = new String(httpRequest.getData());
                    int separatorIndex;
                    if ((separatorIndex = data.indexOf('\n')) != -1) {
                        loginUrl = data.substring(0, separatorIndex);
                        passportUrl = data.substring(separatorIndex + 1, data.length());
                    }
                    httpRequest = null;
                    httpRequest = new HttpFetcher(loginUrl);
                    httpRequest.start();
                    stateCode = 2;
                    requestStartTime = System.currentTimeMillis();
                } else if (httpRequest.status() == 0) {
                    setInputEnabled(false);
                } else if (httpRequest.status() == 2) {
                    httpRequest = null;
                    stateCode = -1;
                    sendAccountRequest(pendingRequestType);
                }
            }
            break;
        case 12:
            if (httpRequest != null) {
                if (httpRequest.status() == 1) {
                    String result = new String(httpRequest.getData());
                    int pos;
                    if (httpRequest.kind == 3 && (pos = result.indexOf("http://")) != -1) {
                        startRequest((byte) 12, result);
                        break;
                    }
                    // Without a notify line the fixed descriptor URL, with the user agent, is
                    // tried once; after that the step ends.
                    if ((pos = result.indexOf("MIDlet-Install-Notify:")) == -1) {
                        if (!downloadRetried) {
                            requestStartTime = System.currentTimeMillis();
                            startRequest((byte) 12,
                                    "http://store.example/DownloadGame?CPID=YOUR_CP_ID&PackageID=null&CPServiceID=YOUR_SERVICE_ID&ChannelID=1000&Fee=0&sender=202&uaStr="
                                    + DeviceInfo.userAgent());
                            downloadRetried = true;
                            return;
                        }
                        httpRequest.cancel();
                        httpRequest = null;
                        stateCode = -1;
                        break;
                    }
                    String data = result.substring(pos + "MIDlet-Install-Notify:".length());
                    int endPos;
                    if ((endPos = data.indexOf("\n")) != -1) {
                        data = data.substring(0, endPos);
                    }
                    data = data.trim();
                    if ((pos = data.indexOf("http://")) != -1) {
                        downloadUrl = data;
                    }
                    if ((pos = result.indexOf("MIDlet-Jar-URL:")) == -1) {
                        startRequest((byte) 13, downloadUrl);
                        break;
                    }
                    data = result.substring(pos + "MIDlet-Jar-URL:".length());
                    if ((endPos = data.indexOf("\n")) != -1) {
                        data = data.substring(0, endPos);
                    }
                    data = data.trim();
                    if ((pos = data.indexOf("http://")) != -1) {
                        startRequest((byte) 15, data);
                    } else {
                        startRequest((byte) 13, downloadUrl);
                    }
                } else if (httpRequest.status() == 2) {
                    requestStartTime = System.currentTimeMillis();
                    startRequest((byte) 13, downloadUrl);
                } else if (httpRequest.status() == 0) {
                    setInputEnabled(false);
                }
                if (frameTime - requestStartTime > 40000) {
                    httpRequest.cancel();
                    httpRequest = null;
                    requestStartTime = System.currentTimeMillis();
                    startRequest((byte) 13, downloadUrl);
                }
            }
            break;
        // State 13: install notification. Success writes the downloadg record so later downloads
        // skip these steps, then resumes the waiting action: pendingType 0 loads pendingUrl as a
        // form, 1 sends entry 286 with userId:pendingUrl. Failure or a wait of more than 50000
        // clear the request, which leaves this case idle.
        case 13:
            byte downloadType = pendingType;
            if (httpRequest != null) {
                if (httpRequest.status() == 1) {
                    requestStartTime = System.currentTimeMillis();
                    ResourceUtil.writeStrings(new String[] { "0" }, "downloadg");
                    downloadEnabled = true;
                    httpRequest = null;
                    pendingType = -1;
                    if (downloadType == 0) {
                        startRequest((byte) 9, pendingUrl);
                    } else if (downloadType == 1) {
                        connection.writeEntry(PacketHandler.moduleId, (short) 286, userId
                                + ":" + pendingUrl);
                    }
                } else if (httpRequest.status() == 2) {
                    requestStartTime = System.currentTimeMillis();
                    httpRequest = null;
                    pendingType = -1;
                } else if (httpRequest.status() == 0) {
                    setInputEnabled(false);
                }
                if (frameTime - requestStartTime > 50000) {
                    httpRequest.cancel();
                    httpRequest = null;
                    pendingType = -1;
                    requestStartTime = System.currentTimeMillis();
                }
            }
            break;
        // State 14: URL list fetched while the phone is already known. It goes straight to the key
        // fetch (state 0), or sends the account request if no passportUrl came back or the fetch
        // failed.
        case 14:
            if (httpRequest != null) {
                if (httpRequest.status() == 1) {
                    String passportData = new String(httpRequest.getData());
                    int separatorIndex;
                    if ((separatorIndex = passportData.indexOf('\n')) != -1) {
                        loginUrl = passportData.substring(0, separatorIndex);
                        passportUrl = passportData.substring(separatorIndex + 1, passportData
                                .length());
                    }
                    if ("".equals(passportUrl)) {
                        httpRequest = null;
                        stateCode = -1;
                        sendAccountRequest(pendingRequestType);
                    } else {
                        stateCode = 0;
                        httpRequest = null;
                        httpRequest = new HttpFetcher(passportUrl, null, cmwapMode);
                        httpRequest.start();
                        requestStartTime = System.currentTimeMillis();
                    }
                } else if (httpRequest.status() == 0) {
                    setInputEnabled(false);
                } else if (httpRequest.status() == 2) {
                    httpRequest = null;
                    stateCode = -1;
                    sendAccountRequest(pendingRequestType);
                }
            }
            break;
        // State 15: jar fetch. Success sleeps 4000 ms on this thread before the notification
        // (state 13); failure and timeout go to state 13 at once.
        case 15:
            if (httpRequest != null) {
                if (httpRequest.status() == 1) {
                    requestStartTime = System.currentTimeMillis();
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startRequest((byte) 13, downloadUrl);
                } else if (httpRequest.status() == 2) {
                    requestStartTime = System.currentTimeMillis();
                    startRequest((byte) 13, downloadUrl);
                } else if (httpRequest.status() == 0) {
                    setInputEnabled(false);
                }
                if (frameTime - requestStartTime > 40000) {
                    httpRequest.cancel();
                    httpRequest = null;
                    requestStartTime = System.currentTimeMillis();
                    startRequest((byte) 13, downloadUrl);
                }
            }
            break;
        }
    }

    /**
     * Opens the link on a LinkOpener thread; null does nothing.
     */
    private void openLink(String link) {
        if (link == null) {
            return;
        }
        new LinkOpener(this, link).start();
    }

    private static String buildPromoUrl() {
        StringBuffer url;
        url = new StringBuffer();
        url.append(promoUrl);
        return url.toString();
    }

    /**
     * Paints over the screen: music switch delay, busy spinner, the head HUD message, the intro
     * text of subState 2, and the reaction to a closed server connection.
     */
    public final void drawHud(Graphics g) {
        // sound.delay counts down once per frame. At zero a track in pending is played unless it
        // is already current, and pending is cleared.
        if (SplashScreen.soundStarted && SplashScreen.sound.delay > 0) {
            SplashScreen.sound.delay--;
            if (SplashScreen.sound.delay <= 0) {
                SplashScreen.sound.delay = 0;
                if (SplashScreen.sound.pending != -1) {
                    if (SplashScreen.sound.pending != SplashScreen.sound.current) {
                        SplashScreen.sound.play(SplashScreen.sound.pending, -1, true);
                    }
                    SplashScreen.sound.pending = -1;
                }
            }
        }
        // While input is blocked, sprite 268 is drawn at top right, rotated a further 90 degrees
        // each frame through four transforms.
        if (!canAcceptInput()) {
            iconFrame++;
            if (iconFrame > 3) {
                iconFrame = 0;
            }
            int[] transforms = { ResourceUtil.transRot90, ResourceUtil.transRot180, ResourceUtil.transRot270, 0 };
            sprites.drawSprite(g, 268, screenWidth - 22, 20, transforms[iconFrame]);
        }
        int h;
        // Only the head pair is shown each frame; the second entry is the text.
        if (messageQueue.size() > 0) {
            messageType = (byte) Integer.parseInt(messageQueue.get(0).toString());
            String text;
            if ((text = messageQueue.get(1).toString()) != null) {
                int w;
                int y;
                int lines;
                // Types 0 and 1 scroll 5 px per frame across a top banner, starting at the right
                // edge. A pass ends when the text's right end leaves the screen: a 240 px screen
                // and a 160 px text take 80 frames. Type 0 is removed after two passes, type 1
                // after one.
                if (messageType == 0 || messageType == 1) {
                    w = font.stringWidth(text);
                    y = font.getHeight() + 4;
                    scrollOffset += 5;
                    if (useDirectGraphics) {
                        DirectGraphics ig = DirectUtils.getDirectGraphics(g);
                        ig.fillPolygon(new int[] { 2, 2, screenWidth - 4, screenWidth - 4 }, 0,
                                new int[] { 2, y - 2, y - 2, 2 }, 0, 4, Integer.MIN_VALUE);
                    } else {
                        g.setColor(0);
                        g.fillRoundRect(0, 0, screenWidth, y, 4, 4);
                    }
                    g.setColor(11900001);
                    g.drawRoundRect(2, 2, screenWidth - 4, y - 4, 2, 2);
                    g.setColor(messageColors[messageType]);
                    g.setColor(messageColors[messageType]);
                    g.drawString(text, (int) (screenWidth - scrollOffset), y - lineHeight >> 1, Graphics.TOP
                            | Graphics.LEFT);
                    if (screenWidth - scrollOffset + w <= 0) {
                        scrollLoops++;
                        scrollOffset = 0.0f;
                    }
                    if ((messageType == 0 && scrollLoops >= 2) || (messageType == 1 && scrollLoops > 0)) {
                        messageQueue.removeAt(0);
                        messageQueue.removeAt(0);
                        scrollOffset = 0;
                        scrollLoops = 0;
                    }
                } else {
                    // Other types appear as a wrapped box above the bottom 30 px, but only while a
                    // form is open or for type 5. Either way they last 11 frames: scrollOffset
                    // rises by 1 per frame and the pair goes once it exceeds 10.
                    if (getCurrentLayer() != null || messageType == 5) {
                        y = screenHeight - 30;
                        w = screenWidth - 20;
                        String[] wrapped = Widget.wrapText(text, w, font);
                        lines = wrapped.length * font.getHeight() + 6;
                        y -= lines;
                        if (useDirectGraphics) {
                            DirectGraphics ig = DirectUtils.getDirectGraphics(g);
                            ig.fillPolygon(new int[] { 8, 8, w + 8, w + 8 }, 0, new int[] {
                                y - 2, y - 2 + lines, y - 2 + lines, y - 2 }, 0, 4, Integer.MIN_VALUE);
                        } else {
                            g.setColor(0);
                            g.fillRoundRect(8, y - 2, w, lines, 4, 4);
                        }

                        g.setColor(11900001);
                        g.drawRoundRect(10, y, w - 4, lines - 4, 2, 2);
                        g.setColor(messageColors[messageType]);
                        for (h = 0; h < wrapped.length; h++) {
                            g.drawString(wrapped[h], screenWidth >> 1, y + 2 + h * font.getHeight(),
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    scrollOffset += 1.0f;
                    if (scrollOffset > 10.0f) {
                        messageQueue.removeAt(0);
                        messageQueue.removeAt(0);
                        scrollOffset = 0.0f;
                    }
                }
            }
        }
        // Intro text of subState 2: columns of characters drawn top to bottom, moving left 1 px
        // per frame over the image, with fading near both edges and a blend toward black once
        // scrolling is done.
        if (subState == 2) {
            GameCanvas canvas = this;
            Graphics gfx = g;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(canvas.helpImage, screenWidth >> 1, screenHeight >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
            int alpha = canvas.helpScrollY;
            if (canvas.scrollDone && canvas.helpPage == 2) {
                alpha -= 24;
                if (alpha < 0) {
                    alpha = 0;
                }
            }
            int stride = canvas.helpPosX;
            int verticalAdjust = (screenHeight - canvas.helpImage.getHeight() >> 1) + 8;
            // text is laid out in vertical columns that scroll to the left
            for (int i = canvas.helpFirst; (i < canvas.helpFirst + canvas.helpRows) && (i < canvas.helpText.length) && (stride < canvas.helpLimit); i++, stride += lineHeight) {
                // Edge fade: within one line height of either edge, the blend factor is the
                // distance to that edge. 4 px from the left with lineHeight 16 gives 4/16 of the
                // way from the dark colour to the light one.
                int colorIntensity = lineHeight;
                if (stride < lineHeight) {
                    colorIntensity = stride;
                } else if (stride + lineHeight > canvas.helpLimit) {
                    colorIntensity = canvas.helpLimit - stride;
                }
                int targetColor;
                if (colorIntensity < lineHeight) {
                    targetColor = Widget.blendColor(0x75512c, 0xdfe0ca, colorIntensity,
                            lineHeight);
                } else {
                    targetColor = 0xdfe0ca;
                }
                if (canvas.scrollDone) {
                    targetColor = Widget.blendColor(0x00, targetColor, alpha, 16);
                }
                gfx.setColor(targetColor);
                String line = canvas.helpText[i];
                int len = line.length();
                // Each character sits one line height below the previous, forming a vertical
                // column at x = stride + 2.
                for (int j = 0; j < len; j++) {
                    gfx.drawChar(line.charAt(j), stride + 2, verticalAdjust + 3 + (j * lineHeight),
                            20);
                }
            }
            g.setColor(0xffffff);
            g.drawString("0 пропуск", screenWidth >> 1, screenHeight - 30, Graphics.HCENTER
                    | Graphics.TOP);

            GameCanvas canvas2 = canvas;
            // The frame after scrollDone is set, the text is drawn once more and then cleared, and
            // play resumes.
            if (canvas.scrollDone) {
                canvas2.helpImage = null;
                canvas2.helpText = null;
                subState = 0;
            } else {
                // When the first column has scrolled past x 0, the next column becomes first and
                // the offset restarts at lineHeight - 1.
                canvas2.helpPosX--;
                if (canvas2.helpPosX < 0) {
                    if (canvas2.helpMode == 2) {
                        canvas2.helpPosX = lineHeight - 1;
                    } else {
                        canvas2.helpPosX = lineHeight - 1;
                    }
                    canvas2.helpFirst++;
                }
                // Scrolling ends when every column has passed or action 0 is pressed.
                if (canvas2.helpFirst >= canvas2.helpText.length || canvas2.wasActionTriggered((byte) 0)) {
                    canvas2.scrollDone = true;
                    if (canvas2.helpImage != null || canvas2.helpFirst < canvas2.helpText.length) {
                        canvas2.helpScrollY = 0;
                    }
                }
            }
        }
        // When the connection has closed and a connectServer message is kept, the severmessage
        // form is shown and the severa command reconnects with it. Otherwise the game is left for
        // the logon screen with a notice.
        if (connection != null && connection.isClosed()) {
            if (pendingServerMessage != null) {
                connection.reset();
                connection = null;
                showFormFromStream(ResourceUtil.toStream(ResourceUtil
                        .readTextFile("/xml/severmessage.xml")));
                return;
            }
            leaveGame((byte) 0);
            showMessage("Подключение к серверу,пожалуйста войти снова!");
        }
    }

    /**
     * Sets the in-game sub-state, marks the timer for the wait box timeout, closes open forms and
     * zeroes boardPartsReceived.
     */
    public static void setSubState(byte subStateValue) {
        subState = subStateValue;
        FrameTimer.mark();
        instance.addChild((FormElement) null);
        CoreMessageHandler.boardPartsReceived = 0;
    }

    /**
     * Clears key states when the canvas is hidden, so a key held at that moment is not acted on
     * afterwards.
     */
    public final void hideNotify() {
        clearKeys();
    }

    /**
     * Thread.start may be called once per Thread object. This must not run again while gameThread
     * still holds a started thread; after stopThread a new thread is created.
     */
    public final synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
        }
        gameThread.start();
    }

    /**
     * Reads the connection and sends heartbeat entry 264 when more than 30000 has passed on
     * FrameTimer.elapsedSinceStart, then paints. When shown it repaints and waits for the paint;
     * when hidden it paints into the 1x1 image. Frames are paced to frameDelayMs: a 30 ms frame
     * waits 70 more, and one of 80 ms or longer only sleeps 20.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == gameThread) {
            try {
                try {
                    if (connection != null && !connection.isClosed()) {
                        connection.readAll();
                        GameCanvas canvas = this;
                        if (FrameTimer.elapsedSinceStart()
                                - canvas.lastPingTime > 30000) {
                            canvas.lastPingTime = FrameTimer.elapsedSinceStart();
                            connection.writeEntry(PacketHandler.moduleId,
                                    (short) 264, null);
                        }
                    }
                } catch (Exception e2) {
                    errorCount++;
                    e2.printStackTrace();
                }
                long frameStart = System.currentTimeMillis();
                if (shown = isShown()) {
                    repaint();
                    serviceRepaints();
                } else {
                    paint(offscreenGraphics);
                }
                renderTime = System.currentTimeMillis() - frameStart;
                if (renderTime < frameDelayMs - 20) {
                    synchronized (this) {
                        wait(frameDelayMs - renderTime);
                    }
                } else {
                    Thread.sleep(20);
                }
            } catch (Exception e3) {
                errorCount++;
                e3.printStackTrace();
            }
        }
    }

    /**
     * Applies preferences: index 0 theme, 1 label mode, 3 chat mode, 11 text size. Index 10
     * controls sound (0 is on) but is acted on only in game. Indexes 20 and 22 set pathBlocked and
     * showHpBars when they are 0. Targets are refreshed once the selector exists.
     */
    private void applySettings(byte[] data) {
        Widget.themeIndex = data[0];
        SplashScreen.labelMode = data[1];
        if (targetSelector != null) {
            targetSelector.refreshTargets();
        }
        if (screenState == 4) {
            SplashScreen.soundStarted = data[10] == 0;
            if (!SplashScreen.soundStarted) {
                SplashScreen.sound.close();
                SplashScreen.sound.stop();
                System.gc();
            } else {
                // Resumes the queued track, else the current one, else track 4.
                SplashScreen.sound.play(SplashScreen.sound.pending != -1 ? SplashScreen.sound.pending
                        : (SplashScreen.sound.current != -1 ? SplashScreen.sound.current : 4),
                        -1, true);
            }
        }
        ChatPanel.textSize = data[11];
        ChatPanel.setMode(data[3]);
        pathBlocked = data[20] == 0;
        StoredUnit.showHpBars = data[22] == 0;
    }

    /**
     * Opens the chat panel with channel switches 4 to 9 filled from settings (1 shows one label, 0
     * the other). It focuses the current channel's tab and selects that channel.
     */
    private void showChat() {
        FormElement form = ChatPanel.uiForm.findChild("set");

        for (int i = 4; i < 10; i++) {
            ((InputField) form.findByName(Integer.toString(i)))
                    .setText(settings[i] == 1 ? "Рядом" : "Открыть");
            ((InputField) form.findByName(Integer.toString(i))).setValue(settings[i] == 1 ? "1" : "0");
        }

        addChild(ChatPanel.uiForm);
        ChatPanel.uiForm.setListener((FormListener) this);
        Widget w;
        if ((w = ChatPanel.uiForm.findByName("c" + ChatPanel.currentChannel)) != null) {
            ChatPanel.uiForm.setFocused(w);
        }

        ChatPanel.selectChannel(ChatPanel.currentChannel);
        setInputEnabled(true);
        clearKeys();
    }

    /**
     * Null streams are ignored; anything else is parsed and shown as a form.
     */
    public final void showFormFromStream(InputStream is) {
        if (is == null)
            return;
        loadForm(is);
    }

    /**
     * Loads an XML form stored in the encoded resource format.
     */
    public final void showXmlScreen(String xmlPath) {
        loadForm(readEncryptedResource(xmlPath));
    }

    // resource layout: 4-byte big-endian length, then bytes stored as 127 - (b ^ 0xff)
    public final InputStream readEncryptedResource(String path) {
        try {
            InputStream is = this.getClass().getResourceAsStream(path);
            // Length comes from the first four bytes, most significant first: 00 00 01 02 gives
            // 258.
            int size = (is.read() & 0xff) << 24 | (is.read() & 0xff) << 16
                    | (is.read() & 0xff) << 8 | is.read() & 0xff;

            byte[] data = new byte[size];
            for (int i = 0; i < size; i++) {
                // Each stored byte b becomes (127 - b) ^ 0xff, keeping the low 8 bits.
                data[i] = (byte) ((127 - is.read()) ^ 0xff);
            }

            is.close();

            return new ByteArrayInputStream(data);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses the XML into a new form and adds it above the top layer, or as the base layer when
     * none is open. An open reging form is refreshed first. A parse exception is printed and
     * nothing is shown.
     */
    private void loadForm(InputStream xmlStream) {
        if (getCurrentLayer() != null) {
            getCurrentLayer().findForm("logoning");
            FormElement r;
            if ((r = getCurrentLayer().findForm("reging")) != null) {
                r.refresh();
            }
        }

        FormElement form = new FormElement(this, this);
        try {
            form.load(xmlStream, "form");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (form.needsListener()) {
            form.setListener((FormListener) this);
        }
        if (getTopLayer() != null) {
            getTopLayer().addChild(form);
        } else {
            addChild(form);
        }
        setInputEnabled(true);
    }

    /**
     * Dispatches a form command by its first ':' token. A token starting with r sends a server
     * entry: "r:sm:70a:x" sends command 0x70a with payload x and keeps input on, while "r:70a:x"
     * sends the same with input disabled. Tokens starting with n connect to a server; tokens
     * starting with g go to onGameCommand.
     */
    public final void onEvent(Widget widget, String data) {
        StringBuffer text;
        String token;
        if ((token = MenuWidget.readToken(text = new StringBuffer(data), ':')).startsWith("r")) {
            short cmd;
            StringBuffer buf = text;
            GameCanvas canvas = this;
            if ((token = MenuWidget.readToken(buf, ':')).equals("sm")) {
                cmd = Short.parseShort(MenuWidget.readToken(buf, ':'), 16);
                canvas.setInputEnabled(true);
            } else {
                cmd = Short.parseShort(token, 16);
                canvas.setInputEnabled(false);
                // Command 0x30a carries a map mark. Its two decimal values are stored in markX and
                // markY, the walk is cancelled, and x:y is sent instead of the remaining payload.
                if (cmd == 0x30a) {
                    SplashScreen.markX = Short.parseShort(MenuWidget.readToken(buf, ':'));
                    SplashScreen.markY = Short.parseShort(MenuWidget.readToken(buf, ':'));

                    PlayerUnit.getInstance().cancelMove();
                    connection.writeEntry((byte) 0, cmd,
                            SplashScreen.markX + ":"
                                    + SplashScreen.markY);
                    return;
                } else if (cmd == 0x70a) {
                    PlayerUnit.getInstance().waiting = false;
                }
            }

            connection.writeEntry((byte) 0, cmd, buf.toString());
        } else if (token.startsWith("n")) {
            connectServer(text);
        } else if (token.startsWith("g")) {
            onGameCommand(widget, text);
        }
    }

    /**
     * Handles game commands from forms, reading further ':' tokens from data as each command
     * needs. Account commands set credentials and start account requests. The rest open forms,
     * change settings, send server entries or start HTTP steps.
     */
    public final void onGameCommand(Widget widget, StringBuffer data) {
        String token;
        // logon, register and modifypd read the user and password (and, for modifypd, the new
        // password) and start account requests 2, 3 and 4.
        if ((token = MenuWidget.readToken(data, ':')).equals("logon")) {
            userName = MenuWidget.readToken(data, ':');
            password = MenuWidget.readToken(data, ':');
            beginAccountRequest((byte) 2);
        } else if (token.equals("enter")) {
            // The token after enter is skipped; the next one indexes roleValues for serverId.
            // Targets and the board are reset, entry 259 is sent and the tip screen shows.
            MenuWidget.readToken(data, ':');
            String serverIndex = MenuWidget.readToken(data, ':');
            targetSelector.clear();
            serverId = PacketHandler.roleValues[Integer.parseInt(serverIndex)];
            GameBoard.getInstance().reset();

            connection.writeEntry(PacketHandler.moduleId, (short) 259, null);
            camera.setMode(1);
            setScreenState(3);
        } else if (token.equals("reg"))
            requestRegistration((byte) 88);
        else if (token.equals("guestReg"))
            requestRegistration((byte) 87);
        else if (token.equals("visitor")) {
            setInputEnabled(true);
            requestRegistration((byte) 8);
        } else if (token.equals("cpass"))
            showFormFromStream(ResourceUtil.toStream(ResourceUtil.replace(ResourceUtil
                    .readTextFile("/xml/chgpass.xml"), "$n", userName)));
        else if (token.equals("setview")) {
            // rotationMode cycles 0, 1, 2, 0; each value selects the player mode of the same
            // number and shows a type-5 message.
            PlayerUnit.getInstance().rotationMode++;
            PlayerUnit.getInstance().rotationMode %= 3;
            if (PlayerUnit.getInstance().rotationMode == 0) {
                PlayerUnit.getInstance().setMode(0);
                showMessage("Камера", 5);
            } else if (PlayerUnit.getInstance().rotationMode == 1) {
                PlayerUnit.getInstance().setMode(1);
                showMessage("Бесплатные перспективы", 5);
            } else if (PlayerUnit.getInstance().rotationMode == 2) {
                PlayerUnit.getInstance().setMode(2);
                showMessage("Фкс.угол", 5);
            }
        } else if (token.equals("pop")) {
            // pop shows any XML form. For reg and guestReg, the name and both password fields are
            // prefilled with makeRandomName's value, guestReg's field ni gets its last six
            // characters, and focus moves to widget sub.
            String pop = MenuWidget.readToken(data, ':');
            showXmlScreen(pop);
            FormElement form;
            if ("/xml/reg.xml".equals(pop)) {
                if ((form = getForm("login")) != null) {
                    String randomName = makeRandomName(7);
                    Widget nameField;
                    if ((nameField = form.findByName("name")) != null) {
                        ((InputField) nameField).setText(randomName);
                        ((InputField) form
                                .findByName("password")).setText(randomName);
                        ((InputField) form
                                .findByName("password1"))
                                .setText(randomName);
                        form.setFocused(form
                                .findByName("sub"));
                    }
                }
            } else if ("/xml/guestReg.xml".equals(pop)) {
                if ((form = getForm("login")) != null) {
                    String randomName = makeRandomName(7);
                    Widget nameField;
                    if ((nameField = form.findByName("name")) != null) {
                        ((InputField) nameField).setText(randomName);

                        ((InputField) form.findByName("password")).setText(randomName);

                        ((InputField) form.findByName("password1")).setText(randomName);

                        ((InputField) form.findByName("ni")).setText(randomName.substring(randomName
                                .length() - 6, randomName.length()));
                        form.setFocused(form.findByName("sub"));
                    }
                }
            }
        } else if (token.equals("register")) {
            userName = MenuWidget.readToken(data, ':');
            password = MenuWidget.readToken(data, ':');
            beginAccountRequest((byte) 3);
        } else if (token.equals("saveuser")) {
            // saveuser stores the credentials without contacting the server.
            userName = MenuWidget.readToken(data, ':');
            password = MenuWidget.readToken(data, ':');
            savedUser = new String[2];
            savedUser[0] = userName;
            savedUser[1] = password;
            ResourceUtil.writeStrings(savedUser, "ususer");
        } else if (token.equals("back")) {
            // back drops the connection and returns to the menu.
            if (connection != null) {
                connection.reset();
                connection = null;
            }
            setScreenState(2);
        } else if (token.equals("say")) {
            // say: type 6 is refused when settings[9] is 1 or worldCooldown is at most 250. Type 5
            // is not checked. Other types are refused when settings[4 + type] is 1 or
            // channelCooldown is at most 30. A send resets the cooldown for its type.
            sayType = Byte.parseByte(MenuWidget.readToken(data, ':'));
            if (sayType == 6) {
                if (settings[9] == 1) {
                    showMessage("Канал был закрыт.");
                    return;
                }
                if (ChatPanel.worldCooldown <= 250) {
                    showMessage("Вы говорите слишком быстро, это ^ _ ^ Koucha Се Хуэй");
                    return;
                }
            } else if (sayType == 5) {}
            else {
                if (settings[4 + sayType] == 1) {
                    showMessage("Канал был закрыт.");
                    return;
                }
                if (ChatPanel.channelCooldown <= 30) {
                    showMessage("Вы говорите слишком быстро, это ^ _ ^ Koucha Се Хуэй");
                    return;
                }
            }
            showMessage("Сообщение было отправленно!");

            String msg = MenuWidget.readToken(data, ':');
            String targetStr = MenuWidget.readToken(data, ':');
            String senderName = MenuWidget.readToken(data, ':');
            // Type 0 is added to local chat at once and sent as entry 4609; other types are sent
            // as 4608. For type 0 to target 0, lastSayText gets the sender prefix.
            if (msg != null && msg.length() > 0) {
                lastSayText = msg;
                if (msg != null) {
                    sayTargetId = Integer.parseInt(targetStr);
                }

                if (sayType != 0) {
                    connection.writeEntry(ExtraMessageHandler.moduleId, (short) 4608, null);
                } else {
                    ChatPanel.addMessage(sayType, sayTargetId, senderName, msg, true);
                    if (sayTargetId == 0) {
                        lastSayText = senderName + ":" + lastSayText;
                    }
                    connection.writeEntry(ExtraMessageHandler.moduleId, (short) 4609, null);
                }
                if (sayType == 6)
                    ChatPanel.worldCooldown = 0;
                else
                    ChatPanel.channelCooldown = 0;
            }
        } else if (token.equals("disworld")) {
            // disworld returns to the game screen and unloads the world map.
            screenState = 4;
            WorldMap.unload();
        } else if (token.equals("exit")) {
            // exit 0 sends entry 285 and closes forms. exit 1 resets module ids unless a guest,
            // shows the wait box, leaves the game with reason 1 and sends 265. exit 2 only shows
            // the wait box. exit 3 sets spellIndex 3 and sends 1561.
            int exitType;
            if ((exitType = Byte.parseByte(token = MenuWidget.readToken(data, ':'))) == 0) {
                connection.writeEntry(PacketHandler.moduleId, (short) 285, null);
                addChild((FormElement) null);
                setInputEnabled(true);
            } else if (exitType == 1) {
                if (!guestLogin) {
                    resetModuleIds();
                }
                addChild((FormElement) null);
                setSubState((byte) 1);
                leaveGame((byte) 1);
                connection.writeEntry(PacketHandler.moduleId, (short) 265, null);
            } else if (exitType == 2) {
                addChild((FormElement) null);
                setSubState((byte) 1);
            } else if (exitType == 3) {
                PlayerUnit.spellIndex = 3;
                setInputEnabled(false);
                connection.writeEntry(ExtraMessageHandler.moduleId, (short) 1561, null);
            }
        } else if (token.equals("exit1"))
            leaveGame((byte) 0);
        else if (token.equals("state"))
            setScreenState((int) Byte.parseByte(MenuWidget.readToken(data, ':')));
        else if (token.equals("subs"))
            setSubState(Byte.parseByte(token = MenuWidget.readToken(data, ':')));
        else if (token.equals("team")) {
            // team 0 lists the team. Otherwise, with units present, group2 is shown when the
            // player's target is not the current unit, and group1 when it is.
            if (Byte.parseByte(MenuWidget.readToken(data, ':')) == 0) {
                showTeam();
            } else if (PlayerUnit.getInstance().units.isEmpty()) {
                showMessage("У вас не одной еденици.");
            } else if (PlayerUnit.getInstance().target != TargetSelector.current) {
                showXmlScreen("/xml/group2.xml");
            } else {
                showXmlScreen("/xml/group1.xml");
            }
        } else if (token.equals("team1")) {
            String group = MenuWidget.readToken(data, ':');
            showFormFromStream(ResourceUtil.toStream(PlayerUnit.getInstance().buildUnitForm(group)));
        } else if (token.equals("ups")) {
            // ups sends a hex command id to the player module.
            short cmd = Short.parseShort(MenuWidget.readToken(data, ':'), 16);
            connection.writeEntry(PlayerMessageHandler.moduleId, cmd, null);
        } else if (token.equals("import"))
            showSkillKeys();
        else if (token.equals("export"))
            saveSkillKeys(data);
        else if (token.equals("modifypd")) {
            userName = MenuWidget.readToken(data, ':');
            password = MenuWidget.readToken(data, ':');
            newPassword = MenuWidget.readToken(data, ':');
            beginAccountRequest((byte) 4);
        } else if (token.equals("guest")) {
            guestLogin = true;
            guestName = MenuWidget.readToken(data, ':');
            guestPhone = MenuWidget.readToken(data, ':');
            guestEmail = MenuWidget.readToken(data, ':');
            String protocol = MenuWidget.readToken(data, ':');
            String address = MenuWidget.readToken(data, ':');
            String port = MenuWidget.readToken(data, ':');
            String chan = MenuWidget.readToken(data, ':');
            guestCode = MenuWidget.readToken(data, ':');
            subGame = chan;
            connection = ProtocolFactory.connect(protocol + "://" + address
                    + ":" + port);
            resetModuleIds();
            connection.writeEntry((byte) 0, (short) 6911, subGame);
            connection.writeEntry(PacketHandler.moduleId, (short) 261, null);
        } else if (token.equals("creatRole")) {
            showXmlScreen("/xml/creatRole.xml");
        } else if (token.equals("family")) {
            showXmlScreen(MenuWidget.readToken(data, ':'));
        } else if (token.equals("priChat")) {
            if (TargetSelector.target != null) {
                MenuWidget who = (MenuWidget) ChatPanel.uiForm.findByName("who");
                if (widget != null) {
                    StringBuffer title = new StringBuffer();
                    title.append(ChatPanel.senderLabels[0]);
                    title.append("Вы");
                    title.append(TargetSelector.target.name);
                    title.append("Сказал：");
                    who.setText(title.toString());
                }
                MenuWidget send = (MenuWidget) ChatPanel.uiForm.findByName("send");
                if (send != null) {
                    send.setValue("0");
                    send.setTarget(TargetSelector.target.nodeId + ":"
                            + TargetSelector.target.name);
                }
            }
            ChatPanel.selectChannel(0);
            ChatPanel.currentChannel = 0;
            ChatPanel.uiForm.title = "Личка";
            if (getTopLayer() != null) {
                if (findLayer("chatf") == null) {
                    getTopLayer().addChild(ChatPanel.uiForm);
                }
                Widget talkField;
                if ((talkField = ChatPanel.uiForm.findByName("talk")) != null) {
                    ChatPanel.uiForm.setFocused(talkField);
                    ((InputField) talkField).setOwner(ChatPanel.uiForm, true);
                }

            }
        } else if (token.equals("addbarChat")) {
            if (ChatPanel.lastWasIncoming) {
                addBarChat();
                ChatPanel.lastWasIncoming = false;
            }
        } else if (token.equals("barChat")) {
            String senderName = MenuWidget.readToken(data, ':');
            String targetStr = MenuWidget.readToken(data, ':');
            String msg;
            if ((msg = MenuWidget.readToken(data, ':')) != null && msg.length() > 0) {
                lastSayText = msg;
                if (targetStr != null) {
                    sayTargetId = Integer.parseInt(targetStr);
                }
                ChatPanel.addMessage((byte) 0, sayTargetId, senderName, msg, true);
                connection.writeEntry(ExtraMessageHandler.moduleId, (short) 4609, null);
                addBarChat();
            }
        } else if (token.equals("trade"))
            showMessage("Запрос был отправлен,ожидйте");
        else if (token.equals("chat"))
            showChat();
        else if (token.equals("lookNpc")) {
            String position;
            int separatorIndex = (position = MenuWidget
                    .readToken(data, ':')).indexOf(",");
            short[] coords = new short[2];
            // lookNpc takes "a,b": a becomes markY and b markX, with 0 raised to 1, so "12,0"
            // marks x 1, y 12. The unit then gets event 38 with the coordinates, then event 16.
            coords[1] = Short.parseShort(position.substring(0, separatorIndex));
            coords[0] = Short.parseShort(position.substring(separatorIndex + 1, position
                    .length()));
            if (coords[1] == 0) {
                coords[1]++;
            }
            if (coords[0] == 0) {
                coords[0]++;
            }
            SplashScreen.markX = coords[0];
            SplashScreen.markY = coords[1];
            TargetSelector.target = null;
            TargetSelector.current.handleEvent(38, this, coords);
            TargetSelector.current.handleEvent(16, this, null);
        } else if (token.equals("setting")) {
            // setting supplies 22 values for indexes 1 to 22; index 0 (theme) is set by chaUI
            // instead. The values are applied, saved as usset unless a guest, and entries 4610,
            // 772 and 775 are sent.
            for (int i = 1; i < 23; i++) {
                settings[i] = (byte) Integer.parseInt(MenuWidget.readToken(data, ':'));
            }
            PlayerUnit.getInstance().followMode = settings[2];
            PlayerUnit.getInstance().showNames = settings[12];
            byte[] newSettings = settings;
            applySettings(newSettings);
            if (!guestLogin) {
                ResourceUtil.writeBytes(newSettings, "usset");
            }
            connection.writeEntry(ExtraMessageHandler.moduleId, (short) 4610, null);
            connection.writeEntry(PlayerMessageHandler.moduleId, (short) 772, null);
            connection.writeEntry(PlayerMessageHandler.moduleId, (short) 775, null);
        } else if (token.equals("worldmap"))
            openWorldMap();
        else if (token.equals("cm")) {
            // cm persists the chosen mode in the ushttp record.
            cmwapMode = (byte) Integer.parseInt(MenuWidget.readToken(data, ':'));
            byte[] cmVal = new byte[1];
            cmVal[0] = cmwapMode;
            ResourceUtil.writeBytes(cmVal, "ushttp");
        } else if (token.equals("chaUI")) {
            Widget.themeIndex = settings[0] = (byte) Integer.parseInt(MenuWidget.readToken(data, ':'));
        } else if (token.equals("help")) {
            // help fills $tl and $con in helpc.xml with the next two tokens, in that order, since
            // the inner call runs first.
            showFormFromStream(ResourceUtil.toStream(ResourceUtil.replace(ResourceUtil.replace(ResourceUtil.readTextFile("/xml/helpc.xml"), "$tl", MenuWidget.readToken(data, ':')), "$con", MenuWidget.readToken(data, ':'))));
        } else if (token.equals("popSet")) {
            try {
                if (setForm == null) {
                    setForm = new FormElement(this, this);
                    setForm.load(readEncryptedResource("/xml/setform.xml"), "form");
                }
            } catch (Exception e) {}
            // Widgets are named by index: 0 to 3, 10 to 12 and 22 in the form itself, 4 to 9 in
            // child cc, 13 to 21 in child tban. Each shows optionLabels for its value and stores
            // the value: set i for 0 to 3, set 2 for 12, set 5 for text size, set 4 for the rest.
            // Index 10 reflects soundStarted instead of settings.
            FormElement chatSet = setForm.findChild("cc");
            FormElement sysSet = setForm.findChild("tban");
            for (int i = 0; i < 23; i++) {
                if (i < 4) {
                    Widget ui;
                    if ((ui = setForm.findByName(i + "")) instanceof MenuWidget) {
                        ((MenuWidget) ui)
                                .setText(ResourceUtil.optionLabels[i][settings[i]]);
                        ((MenuWidget) ui).setValue(settings[i] + "");
                    }
                } else if (i < 10) {
                    Widget ui;
                    if ((ui = chatSet.findByName(i + "")) instanceof MenuWidget) {
                        ((MenuWidget) ui)
                                .setText(ResourceUtil.optionLabels[4][settings[i]]);
                        ((MenuWidget) ui).setValue(settings[i] + "");
                    }
                } else if (i < 12) {
                    Widget ui;
                    if ((ui = setForm.findByName(i + "")) instanceof MenuWidget) {
                        ((MenuWidget) ui)
                                .setText(i == 10 ? ResourceUtil.optionLabels[4][(byte) (SplashScreen.soundStarted ? 0
                                        : 1)]
                                        : ResourceUtil.optionLabels[5][ChatPanel.textSize]);
                        ((MenuWidget) ui).setValue(i == 10 ? (byte) (SplashScreen.soundStarted ? 0 : 1) + ""
                                : ChatPanel.textSize + "");
                    }
                } else if (i < 13) {
                    Widget ui;
                    if ((ui = setForm.findByName(i + "")) instanceof MenuWidget) {
                        ((MenuWidget) ui)
                                .setText(ResourceUtil.optionLabels[2][settings[i]]);
                        ((MenuWidget) ui).setValue(settings[i] + "");
                    }
                } else if (i < 22) {
                    Widget ui;
                    if ((ui = sysSet.findByName(i + "")) instanceof MenuWidget) {
                        ((MenuWidget) ui).setText(ResourceUtil.optionLabels[4][settings[i]]);
                        ((MenuWidget) ui).setValue(settings[i] + "");
                    }
                } else if (i == 22) {
                    Widget ui;
                    ((MenuWidget) (ui = setForm.findByName(i + ""))).setText(ResourceUtil.optionLabels[4][settings[i]]);
                    ((MenuWidget) ui).setValue(settings[i] + "");
                }
            }
            setForm.addChild((FormElement) null);
            addChild(setForm);
            setInputEnabled(true);
        } else if (token.equals("gtreg")) {
            // gtreg: if bit 0x10000000 is already set on the current unit, only a success message
            // is shown. Otherwise the three fields are kept and entry 263 is sent.
            if ((TargetSelector.current.flags & 0x10000000) != 0) {
                showMessage("Регистрация прошла успешно!");
            } else {
                gtRegFields[0] = MenuWidget.readToken(data, ':');
                gtRegFields[1] = MenuWidget.readToken(data, ':');
                gtRegFields[2] = MenuWidget.readToken(data, ':');
                connection.writeEntry(PacketHandler.moduleId, (short) 263, null);
            }
        } else if (token.equals("chatset")) {
            // chatset replaces channel switches 4 to 9, without saving them, and sends entry 4610.
            for (int i = 4; i < 10; i++) {
                settings[i] = Byte.parseByte(MenuWidget.readToken(data, ':'));
            }

            connection.writeEntry(ExtraMessageHandler.moduleId, (short) 4610, null);
        } else if (token.equals("pri")) {
            // pri opens private chat to the given id and name. Only when no chat layer exists is
            // the chat form added (unless chatf is already present), with focus on its talk field.
            String targetId = MenuWidget.readToken(data, ':');
            String senderName = MenuWidget.readToken(data, ':');
            MenuWidget send = (MenuWidget) ChatPanel.uiForm.findByName("send");
            send.setValue("0");
            MenuWidget who = (MenuWidget) ChatPanel.uiForm.findByName("who");
            who.setText("[личка]вы" + senderName + "Сказал:");
            ((MenuWidget) ChatPanel.uiForm.findByName("send"))
                    .setTarget(targetId + ":" + senderName);
            ChatPanel.selectChannel(0);
            ChatPanel.currentChannel = 0;
            ChatPanel.uiForm.title = "Личка";
            if (findLayer("chat") == null) {
                if (getTopLayer() != null) {
                    if (findLayer("chatf") == null) {
                        getTopLayer().addChild(ChatPanel.uiForm);
                    }
                    Widget ui;
                    if ((ui = ChatPanel.uiForm.findByName("talk")) != null) {
                        ChatPanel.uiForm.setFocused(ui);
                        ((InputField) ui).setOwner(ChatPanel.uiForm, true);
                    }
                }
            }
        } else if (token.equals("chach")) {
            byte channel;
            // The channel is selected exactly as given, but a negative value is stored as 0 in
            // currentChannel.
            ChatPanel.selectChannel(channel = (byte) Integer
                    .parseInt(MenuWidget.readToken(data, ':')));
            if (channel < 0)
                channel = 0;
            ChatPanel.currentChannel = channel;
        } else if (token.equals("adduic")) {
            // adduic reads ten hex colours into custom theme slot 4; entry 5 is forced to 0 and
            // each value is masked to 24 bits. A parse failure stops the loop, leaving earlier
            // colours written but the theme unselected. On success theme 4 is selected and saved.
            boolean valid = true;
            for (int i = 0; i < 10; i++) {
                if (i == 5) {
                    Widget.themeColors[4][i] = 0;
                } else {
                    try {
                        Widget.themeColors[4][i] = Integer.parseInt(MenuWidget.readToken(data, ':'),
                                16) & 0xffffff;
                    } catch (Exception e) {
                        valid = false;
                        break;
                    }
                }
            }
            if (valid) {
                Widget.themeIndex = 4;
                saveCustomUi();
            }
        } else if (token.equals("sendsms")) {
            // sendsms passes target code, point count and number to SmsSender; state 4 waits for
            // the result.
            String tarCode = MenuWidget.readToken(data, ':');
            String pointCount = MenuWidget.readToken(data, ':');
            smsNumber = MenuWidget.readToken(data, ':');
            SmsSender.send(Integer.parseInt(pointCount), smsNumber, tarCode);
            stateCode = 4;
        } else if (token.equals("send1")) {}
        else if (token.equals("send2"))
            beginAccountRequest((byte) 5);
        else if (token.equals("sktr") || token.equals("sklpt")) {}
        else if (token.equals("sendC")) {
            PlayerUnit.spellIndex = Byte.parseByte(MenuWidget.readToken(data, ':'));
            connection.writeEntry(ExtraMessageHandler.moduleId, (short) 1561, null);
        } else if (token.equals("rbk")) {}
        else if (token.equals("clsnet"))
            connection.reset();
        else if (token.equals("upd")) {
            String url = MenuWidget.readToken(data, ':');
            openLink("http://" + url);
        } else if (token.equals("del")) {
            MenuWidget.readToken(data, ':');
        } else if (token.equals("chr"))
            beginAccountRequest((byte) 5);
        else if (token.equals("chr1")) {
            if (screenState == 4)
                setInputEnabled(false);
            else
                beginAccountRequest((byte) 0);
        } else if (token.equals("sms")) {
        } else if (token.equals("lchr")) {
        } else if (token.equals("lo2"))
            beginAccountRequest((byte) 6);
        else if (token.equals("lo3"))
            beginAccountRequest((byte) 2);
        else if (token.equals("vsm")) {
            // vsm asks the platform to open the URL; input is re-enabled either way.
            try {
                midlet.platformRequest("http://" + MenuWidget.readToken(data, ':'));
            } catch (ConnectionNotFoundException e) {
                setInputEnabled(true);
                System.out.println("Ошибка,посетите вэб сайт!");
                e.printStackTrace();
            }
            setInputEnabled(true);
        } else if (token.equals("htp")) {
            setInputEnabled(false);
            httpRequest = null;
            httpRequest = new HttpFetcher(
                    "http://" + data.toString(), null, cmwapMode);
            httpRequest.start();
            stateCode = 7;
        } else if (token.equals("compa")) {
            // compa and httpui start a request of the given state type. Full-width colons in the
            // address become ':'.
            String address = MenuWidget.readToken(data, ':');
            startRequest(Byte.parseByte(MenuWidget.readToken(data, ':')),
                    address.replace('：', ':'));
        } else if ("htp1".equals(token)) {}
        else if (token.equals("httpui")) {
            String client = MenuWidget.readToken(data, ':');
            String path = ("http://" + MenuWidget.readToken(data, ':')).replace('：', ':');
            startRequest(Byte.parseByte(client), path);
        } else if (token.equals("gaddzf")) {
            // gaddzf downloads a form by URL, refused unless cmwapMode is 0. With downloadg
            // recorded the form is requested directly (state 9). Otherwise the descriptor flow
            // (state 12) runs first, and state 13 resumes it through pendingType 0.
            pendingType = 0;
            pendingUrl = ("http://" + MenuWidget.readToken(data, ':')).replace('：', ':');
            if (cmwapMode != 0) {
                showMessage("Эта функция может быть только при использование cmwap");
            } else if (downloadEnabled) {
                startRequest((byte) 9, pendingUrl);
            } else {
                requestStartTime = System.currentTimeMillis();
                startRequest((byte) 12,
                        "http://store.example/DownloadGame?CPID=YOUR_CP_ID&PackageID=null&CPServiceID=YOUR_SERVICE_ID&ChannelID=1000&Fee=0&sender=202&uaStr="
                        + DeviceInfo.userAgent());
            }
        } else if (token.equals("dce")) {
            // dce works like gaddzf, but the resumed action sends entry 286 with
            // userId:pendingUrl.
            pendingUrl = data.toString();
            pendingType = 1;
            if (cmwapMode != 0) {
                showMessage("Эта функция может быть только CMWAP / Monternet связи, пожалуйста, измените.");
            } else if (downloadEnabled) {
                connection.writeEntry(PacketHandler.moduleId, (short) 286, userId
                + ":" + pendingUrl);
            } else {
                requestStartTime = System.currentTimeMillis();
                startRequest((byte) 12,
                        "http://store.example/DownloadGame?CPID=YOUR_CP_ID&PackageID=null&CPServiceID=YOUR_SERVICE_ID&ChannelID=1000&Fee=0&sender=202&uaStr="
                        + DeviceInfo.userAgent());
            }
        } else if ("idk".equals(token))
            parseUserKey(MenuWidget.readToken(data, ':'));
        else if ("ldc".equals(token)) {
            // ldc opens the passport charge form with account, game, channel and key parameters.
            String url = "http://" + passportHost + "/passport/ui?ui=charge.xml&passport="
                    + userName + "&game="
                    + gameCode + "&subgame="
                    + subGame + "&chanId=" + channelId
                    + "&" + "userId=" + userId + "&key=" + userKey;
            startRequest((byte) 9, url);
        } else if (token.equals("exitPath")) {
            PlayerUnit.getInstance().cancelMove();
        } else if ("baidupay".equals(token)) {
        } else if ("cnet".equals(token)) {
            showMessage("</a>\u0412\u0430\u0448\u0438 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0441\u0435\u0442\u0438 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043f\u0440\u043e\u0431\u043b\u0435\u043c\u0430, \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0445 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u0439:\u0432\u044b\u0431\u043e\u0440<a c='ff00'> CMWAP/Monternet </a>\u0441\u0432\u044f\u0437\u044c \u0441 Monternet\uff0c\u0432\u044b\u0431\u0438\u0440\u0438\u0442\u0435<a c='ff00'>CMNET/GPRS \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442</a> \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435, \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u044f GPRS \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435. Unicom \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f\u043c:\u0432\u044b\u0431\u0438\u0440\u0438\u0442\u0435<a c='ff00'>Unicom  </a>\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435, \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u044f GPRS \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435<a>");
            stateCode = -1;
            setInputEnabled(true);
        } else if (token.equals("severa")) {
            connectServer(pendingServerMessage);
            pendingServerMessage = null;
        } else if (token.equals("stay")) {
            // stay sends all remaining data as entry 788, then reads three weapon slot names from
            // it.
            connection.writeEntry(PlayerMessageHandler.moduleId, (short) 788, data
            .toString());
            for (int i = 0; i < 3; i++) {
                PlayerUnit.getInstance().weaponSlots[i] = MenuWidget
                        .readToken(data, ':');
            }
        } else if (token.equals("sos"))
            showStayOnline();
        else if (token.equals("crnew")) {
            // crnew sends the rest of data as entry 258.
            String msg = data.toString();
            crnewPending = true;
            connection.writeEntry(PacketHandler.moduleId, (short) 258, msg);
        }
    }

    /**
     * Shows a notice without units, team1 when the player's target is the current unit, team2
     * otherwise.
     */
    private void showTeam() {
        if (PlayerUnit.getInstance().units.isEmpty()) {
            showMessage("У вас нет команды!");
            return;
        }
        if (PlayerUnit.getInstance().target == TargetSelector.current) {
            showXmlScreen("/xml/team1.xml");
            return;
        }
        showXmlScreen("/xml/team2.xml");
    }

    /**
     * Maps the menu row to an action with i = scrollIndex + 1. For games other than cbfw-type,
     * rows after the third skip action 4, so scrollIndex 3 runs action 5. The actions are: 1
     * logon, 2 help, 3 network mode, 4 promo, 5 bind, 6 top UI, 7 about, 8 exit confirmation.
     */
    public final void onMenuSelected() {
        byte i = (byte) (menuScreen.scrollIndex + 1);
        if (!isCbfwGame && i > 3)
            i++;
        FormElement form;
        switch (i) {
        case 0:
        case 1:
            if (!isCbfwGame)
                showLogon("logon1");
            else
                showLogon("logon");
            break;
        case 2:
            showXmlScreen("/xml/gamehelp.xml");
            break;
        case 3:
            showXmlScreen("/xml/setCm.xml");
            // Form cm focuses the widget named after the current cmwapMode.
            if ((form = findLayer("cm")) != null) {
                Widget w;
                if ((w = form.findByName(cmwapMode + "")) != null) {
                    form.setFocused(w);
                }
                return;
            }
            break;
        case 4:
            // 3533 channels skip the promo. Others open promoUrl, which djoy, ucwb and non-cbfw
            // games replace here first.
            if (!channelId.startsWith("3533")) {
                String tips[] = new String[3];
                tips[0] = "Больше игр";
                if (isCbfwGame) {
                    if (channelId.startsWith("sina")) {
                        tips[1] = "Лудшая игра в Китае";
                        tips[2] = promoText;
                    } else if (channelId.startsWith("djoy")) {
                        Widget
                                .wrapText(
                                        "Совет、Валюта、Поделиться опытом`Новости、Hot、События`Рекорды，Скорей，Fiat`Форум，Немедленно",
                                        screenWidth, font);
                        promoUrl = "http://forum.example/a091111_netgame_forum_promotion/index.pih?fid=4799&cid=203";
                    } else if (channelId.startsWith("ucwb")) {
                        Widget
                                .wrapText("Лудшая игра в этой области",
                                        screenWidth, font);
                        promoUrl = "http://portal.example";
                    } else if (channelId.startsWith("ucwb")) {
                        Widget
                                .wrapText("Лудшая игра в этой области",
                                        screenWidth, font);
                        promoUrl = "http://portal.example";
                    } else {
                        Widget.wrapText(promoText, screenWidth, font);
                    }
                } else {
                    tips[1] = "Каждый канал в игре.";
                    tips[2] = "wap.partner.example";
                    promoUrl = "http://catalog.example/gamecms/go/jpg";
                }
                openLink(buildPromoUrl());
                return;
            }
            break;
        case 5:
            beginAccountRequest((byte) 6);
            break;
        case 6:
            beginAccountRequest((byte) 5);
            break;
        case 7:
            showXmlScreen("/xml/about.xml");
            break;
        case 8:
            setScreenState(9);
            break;
        }
    }

    /**
     * Builds the skill-key form nine cells per row in Hashtable enumeration order, with rows =
     * ceil(count / 9). 20 entries give 3 rows, the last padded with 7 placeholder cells (picture
     * 10000). Each skill slot widget k + "a" then shows its assigned entry's hint and picture.
     */
    private void showSkillKeys() {
        Hashtable skillTable = mapTable.getEntries();
        StringBuffer skillBuffer = new StringBuffer();
        String keySlot = "<td><a nm='$nm'pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>";
        int rowCount;
        if (skillTable.size() % 9 == 0) {
            rowCount = skillTable.size() / 9;
        } else {
            rowCount = skillTable.size() / 9 + 1;
        }
        Enumeration skills = skillTable.elements();
        for (int i = 0; i < rowCount; i++) {
            skillBuffer.append("<tr>");
            for (int j = 0; j < 9; j++) {
                String temp;
                if (i * 9 + j < skillTable.size() && skills.hasMoreElements()) {
                    PendingCall info = (PendingCall) skills
                            .nextElement();
                    temp = keySlot;
                    temp = ResourceUtil.replace(temp, "$nm", info.name + "");
                    temp = ResourceUtil.replace(temp, "$pic", info.priority + "");
                    temp = ResourceUtil.replace(temp, "$v1", info.hint);
                    temp = ResourceUtil
                            .replace(temp, "$v2", info.label);
                } else {
                    temp = keySlot;
                    temp = ResourceUtil
                            .replace(temp, "$pic", Integer
                                    .toString(10000));
                    temp = ResourceUtil.replace(temp, "$v1", "");
                    temp = ResourceUtil.replace(temp, "$v2", "");
                }

                skillBuffer.append(temp);
            }

            skillBuffer.append("</tr>");
        }

        showFormFromStream(ResourceUtil.toStream(ResourceUtil.replace(ResourceUtil
                .readTextFile("/xml/skillKey.xml"), "$fun", skillBuffer.toString())));

        FormElement scForm;
        if ((scForm = getForm("ssk")) != null) {
            int count = PlayerUnit.getInstance().skillNames.length;
            for (int k = 0; k < count; k++) {
                MenuWidget scArray = (MenuWidget) scForm.findByName(k + "a");
                String scName = PlayerUnit.getInstance().skillNames[k];
                if (scArray != null && scName != null && !"null".equals(scName)) {
                    scArray.setValue(scName);
                    PendingCall info;
                    if ((info = (PendingCall) skillTable
                            .get(new String(scName))) != null) {
                        scArray.setText(info.hint);
                        scArray.setPicture(info.priority + "");
                    }
                }
            }
        }
    }

    /**
     * Builds the stay-online form from the skill table keys, nine cells per row, the row count
     * computed from all keys. Keys starting with 0, and horse, zhanche and food, add no cell, so
     * their rows are shorter. Keys without an ItemInfo get a placeholder. The three weapon slots
     * then show their item names and icons.
     */
    private void showStayOnline() {
        ObjectList oList = new ObjectList();
        if (PlayerUnit.getSkillTable() != null) {
            Enumeration e = PlayerUnit.getSkillTable().keys();
            while (e.hasMoreElements()) {
                Object obj;
                if ((obj = e.nextElement()) != null) {
                    oList.add(obj);
                }
            }
        }
        StringBuffer rows = new StringBuffer();
        String sSkill = "<td><a nm='$nm'pic='$pic' cmd='' val='$v1:$v2' type='cell' oc='ope()'></a></td>";
        int grids;
        if (oList.size() % 9 == 0) {
            grids = oList.size() / 9;
        } else {
            grids = oList.size() / 9 + 1;
        }
        for (int i = 0; i < grids; i++) {
            rows.append("<tr h='14'>");
            for (int k = 0; k < 9; k++) {
                int a = i * 9 + k;
                String tempSkill = null;
                if (a < oList.size()) {
                    String sk;
                    if (!(sk = (String) oList.get(a)).startsWith("0")
                            && !sk.equals("horse") && !sk.equals("zhanche")
                            && !sk.equals("food")) {
                        ItemInfo sInfo;
                        if ((sInfo = (ItemInfo) PlayerUnit
                                .getSkillTable().get(sk)) != null) {
                            tempSkill = sSkill;
                            tempSkill = ResourceUtil.replace(tempSkill,
                                    "$nm", sk);
                            tempSkill = ResourceUtil.replace(tempSkill,
                                    "$pic", sInfo.iconId + "");
                            tempSkill = ResourceUtil.replace(tempSkill,
                                    "$v1", sInfo.name);
                            tempSkill = ResourceUtil.replace(tempSkill,
                                    "$v2", sInfo.description);
                        } else {
                            tempSkill = sSkill;
                            tempSkill = ResourceUtil.replace(tempSkill,
                                    "$nm", "null");
                            tempSkill = ResourceUtil.replace(tempSkill,
                                    "$pic",
                                    Integer
                                            .toString(10000));
                            tempSkill = ResourceUtil.replace(tempSkill,
                                    "$v1", "");
                            tempSkill = ResourceUtil.replace(tempSkill,
                                    "$v2", "");
                        }
                    }
                } else {
                    tempSkill = sSkill;
                    tempSkill = ResourceUtil.replace(tempSkill,
                            "$nm", "null");
                    tempSkill = ResourceUtil.replace(tempSkill, "$pic",
                            Integer
                                    .toString(10000));
                    tempSkill = ResourceUtil.replace(tempSkill, "$v1",
                            "");
                    tempSkill = ResourceUtil.replace(tempSkill, "$v2",
                            "");
                }

                if (tempSkill != null) {
                    rows.append(tempSkill);
                }
            }

            rows.append("</tr>");
        }

        showFormFromStream(ResourceUtil.toStream(ResourceUtil.replace(ResourceUtil.readTextFile(
                "/xml/stayonline.xml"), "$skill", rows.toString())));
        FormElement scForm;
        if ((scForm = getForm("soset")) != null) {
            for (int k = 0; k < 3; k++) {
                MenuWidget scArray;
                String scName;
                if ((scArray = (MenuWidget) scForm.findByName(k
                        + "a")) != null
                        && (scName = PlayerUnit.getInstance().weaponSlots[k]) != null
                        && !"null".equals(scName)) {
                    scArray.setValue(scName);
                    ItemInfo sInfo;
                    if ((sInfo = (ItemInfo) PlayerUnit
                            .getSkillTable().get(scName)) != null) {
                        scArray.setText(sInfo.name);
                        scArray.setPicture(sInfo.iconId + "");
                    }
                }
            }
        }
    }

    /**
     * Reads one ':' token per skill slot into skillNames, refreshes the shortcut bar and sends
     * entry 781.
     */
    private void saveSkillKeys(StringBuffer in) {
        String cmd;
        int length = PlayerUnit.getInstance().skillNames.length;
        for (int i = 0; i < length; i++) {
            cmd = MenuWidget.readToken(in, ':');
            PlayerUnit.getInstance().skillNames[i] = cmd;
        }
        refreshShortcutBar();
        connection.writeEntry(PlayerMessageHandler.moduleId, (short) 781, null);
    }

    /**
     * Copies assigned skills into the shortcut table: slot i goes to rows[i / 9 + 2][i % 9 + 1],
     * so slot 10 lands in rows[3][2]. Slots holding "null" keep their old cell. Layer 2 is then
     * shown.
     */
    public final void refreshShortcutBar() {
        int row = PlayerUnit.getInstance().skillNames.length;
        for (int i = 0; i < row; i++) {
            String skillName = PlayerUnit.getInstance().skillNames[i];
            if (!"null".equals(skillName)) {
                mapTable.rows[i / 9 + 2][i % 9 + 1] = skillName;
            }
        }

        instance.mapTable.showLayer(2);
    }

    /**
     * Assigns the fixed module ids 0 to 3 and registers the four handlers on the current
     * connection. Callers run this after ProtocolFactory.connect and before writing, since their
     * writes use these ids.
     */
    public final void resetModuleIds() {
        PacketHandler.moduleId = 0;
        ExtraMessageHandler.moduleId = 3;
        CoreMessageHandler.moduleId = 1;
        PlayerMessageHandler.moduleId = 2;
        registerModules();
    }

    private void connectServer(StringBuffer in) {
        setInputEnabled(false);
        pendingServerMessage = new StringBuffer(in.toString());
        MenuWidget.readToken(in, ':');
        String net = MenuWidget.readToken(in, ':');
        String ip = MenuWidget.readToken(in, ':');
        String port = MenuWidget.readToken(in, ':');
        subGame = MenuWidget.readToken(in, ':');
        ResourceUtil.writeStrings(new String[] { subGame }, "ussubgame");
        connection = ProtocolFactory.connect(net + "://" + ip + ":"
                + port);
        resetModuleIds();
        connection.writeEntry((byte) 0, (short) 6911, subGame);
        connection.writeEntry(PacketHandler.moduleId, (short) 256, null);
        guestLogin = false;
    }

    private void saveCustomUi() {
        if (guestLogin) {
            return;
        }
        // Packs the ten custom colours as three bytes each, red first: 0x12ab34 becomes 0x12,
        // 0xab, 0x34, for 30 bytes in all.
        byte[] data = new byte[30];
        for (int i = 0; i < 10; i++) {
            data[i * 3] = (byte) (Widget.themeColors[4][i] >> 16);
            data[i * 3 + 1] = (byte) (Widget.themeColors[4][i] >> 8);
            data[i * 3 + 2] = (byte) Widget.themeColors[4][i];
        }
        ResourceUtil.writeBytes(data, "SetUi");
    }

    /**
     * Starts a request whose state is reqType, with input blocked. Descriptor (12), notification
     * (13) and jar (15) requests get fetcher kinds 0, 1 and 2; other types keep the fetcher's
     * default.
     */
    private void startRequest(byte reqType, String url) {
        httpRequest = null;
        stateCode = reqType;
        httpRequest = new HttpFetcher(url, null, cmwapMode);
        if (reqType == 12)
            httpRequest.kind = 0;
        else if (reqType == 13)
            httpRequest.kind = 1;
        else if (reqType == 15)
            httpRequest.kind = 2;
        httpRequest.start();
        setInputEnabled(false);
    }


    /**
     * Registers the four message handlers on connection, which must already be set.
     */
    public static void registerModules() {
        connection.register(PacketHandler.getInstance());
        connection.register(ExtraMessageHandler.getInstance());
        connection.register(CoreMessageHandler.getInstance());
        connection.register(PlayerMessageHandler.getInstance());
    }

    public final void stopThread() {
        gameThread = null;
    }

    /**
     * On form sr, focusing a widget whose command is p<index> fills s0 to s2 with attribute labels
     * plus that role's first three values, and s3 with its fields 3, 5 and 4 joined.
     */
    public final void onFocusChanged(FormElement form) {
        if ("sr".equals(form.getName())) {
            if (PacketHandler.roleData == null || PacketHandler.roleData.length == 0)
                return;
            String cmd;
            if (form.getFocused() != null && (cmd = form.getFocused().getCommand()) != null
                    && cmd.startsWith("p")) {
                byte index = Byte.parseByte(ResourceUtil.substringFrom(cmd, 1));
                for (int i = 0; i < 3; i++) {
                    MenuWidget menuWidget = (MenuWidget) form.findByName("s" + i);
                    menuWidget.setText(ResourceUtil.translateAll(ResourceUtil.attributeLabels)[i] + PacketHandler.roleData[index][i]);
                }
                MenuWidget menuWidget = (MenuWidget) form.findByName("s3");
                menuWidget.setText(PacketHandler.roleData[index][3] + PacketHandler.roleData[index][5] + PacketHandler.roleData[index][4]);
            }
        }
    }

    /**
     * Starts an account operation. Password change (4) and bind (6) go out at once. With cmwapMode
     * 1, login, register and the server list are sent directly; 0, 1 and 5 are sent too for
     * cbfw-type games, while other games get a notice. With cmwapMode 0 the request first goes
     * through URL, phone and key discovery.
     */
    private void beginAccountRequest(byte type) {
        pendingType = type;
        switch (type) {
        case 0:
        case 1:
        case 5:
            if (cmwapMode == 1) {
                if (!GameCanvas.isCbfwGame) {
                    showMessage("CMWAP может не работать,поставьте в настройках на CMNET");
                    return;
                }
                sendAccountRequest(type);
            }
            break;
        case 2:
            if (cmwapMode == 1) {
                setInputEnabled(false);
                userId = "DEFAULT_USER_ID";
                userKey = "";
                sendLogin();
                return;
            }
            break;
        case 3:
            if (cmwapMode == 1) {
                userId = "DEFAULT_USER_ID";
                sendRegister();
                return;
            }
            break;
        case 4:
            httpRequest = null;
            StringBuffer passUrl;
            (passUrl = new StringBuffer(
                    "http://" + passportHost + "/passport/password"))
                    .append("?user=").append(encodeQuery(userName));
            // The new and old passwords are percent-encoded like the user name.
            passUrl.append("&password=").append(encodeQuery(newPassword));
            passUrl.append("&oldpassword=").append(encodeQuery(password));
            passUrl.append("&detail=1");
            httpRequest = new HttpFetcher(passUrl.toString(), null, cmwapMode);
            httpRequest.start();

            stateCode = 3;
            return;
        case 6:
            sendAccountRequest(type);
            return;
        case 8:
            if (cmwapMode == 1) {
                requestServerList();
                return;
            }
            break;
        }

        if (cmwapMode == 0) {
            setInputEnabled(false);

            // With a phone number, the key URL is fetched directly (state 0) when known, else the
            // URL list (state 14). Without one, the URL list (state 10) or the known loginUrl
            // (state 2) leads to the phone lookup first.
            if (phoneNumber != null && !"".equals(phoneNumber)) {
                if (!"".equals(passportUrl)) {
                    stateCode = 0;
                    httpRequest = null;
                    httpRequest = new HttpFetcher(passportUrl, null, cmwapMode);
                    httpRequest.start();
                    requestStartTime = System.currentTimeMillis();
                } else {
                    pendingRequestType = type;
                    httpRequest = null;
                    httpRequest = new HttpFetcher(
                            "http://" + passportHost + "/passport/mobileurl?&gurl=1");
                    httpRequest.start();
                    stateCode = 14;
                }
            } else if ("".equals(loginUrl)) {
                pendingRequestType = type;
                httpRequest = null;
                httpRequest = new HttpFetcher(
                        "http://" + passportHost + "/passport/mobileurl?&gurl=1");
                httpRequest.start();
                stateCode = 10;
            } else {
                pendingRequestType = type;
                httpRequest = null;
                httpRequest = new HttpFetcher(loginUrl);
                httpRequest.start();
                stateCode = 2;
                requestStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Sends the login request, handled in state 3 as operation 2. The platform name keeps ASCII
     * letters and digits and turns every other character into '.', so "ABC 12/3.0" becomes
     * "ABC.12.3.0". User and password are percent-encoded; the other fields are appended as they
     * are.
     */
    private void sendLogin() {
        StringBuffer validPlatform = new StringBuffer();
        int len = platformName.length();
        char c;
        for (int i = 0; i < len; i++) {
            if ((((c = platformName.charAt(i)) > '/' && c < ':')
                    || (c > '@' && c < '[') || (c > '`' && c < '{'))) {
                validPlatform.append(c);
            } else {
                validPlatform.append('.');
            }
        }

        String loginInfo = "http://" + passportHost + "/passport/login?user=" + encodeQuery(userName)
        + "&password=" + encodeQuery(password) + "&game=" + gameCode + "&subgame=" + subGame
                + "&chanId=" + channelId + "&userId=" + userId + "&key="
                + userKey + "&mobile="
                + (phoneNumber != null ? phoneNumber : "") + "&platform="
                + validPlatform.toString() + "&detail=1" + "&version="
                + PacketHandler.versionName + PacketHandler.versionSuffix;

        httpRequest = null;
        httpRequest = new HttpFetcher(loginInfo, null, cmwapMode);
        httpRequest.start();
        stateCode = 3;
        pendingType = 2;
    }

    /**
     * Applies the same platform cleanup as sendLogin, then sends the register request with game,
     * channel, phone, gn and client version. State 3 handles the reply using the operation already
     * in pendingType.
     */
    private void sendRegister() {
        httpRequest = null;

        StringBuffer validPlatform = new StringBuffer();
        int len = platformName.length();
        char c;
        for (int i = 0; i < len; i++) {
            if ((((c = platformName.charAt(i)) > '/' && c < ':')
                    || (c > '@' && c < '[') || (c > '`' && c < '{'))) {
                validPlatform.append(c);
            } else {
                validPlatform.append('.');
            }
        }
        StringBuffer registerUrl;
        (registerUrl = new StringBuffer(
                "http://" + passportHost + "/passport/register"))
                .append("?user=").append(encodeQuery(userName));
        registerUrl.append("&password=").append(encodeQuery(password));
        registerUrl.append("&game=").append(gameCode);
        registerUrl.append("&subgame=").append(subGame);
        registerUrl.append("&chanId=").append(channelId);
        registerUrl.append("&mobile=").append(
                phoneNumber != null ? phoneNumber : "");

        registerUrl.append("&platform=").append(validPlatform.toString());
        registerUrl.append("&gn=").append(gameName);
        registerUrl.append("&cilent_version=").append(
                new StringBuffer().append(PacketHandler.versionName).append(PacketHandler.versionSuffix).toString());
        registerUrl.append("&detail=1");
        registerUrl.append("&userId=").append(userId);
        httpRequest = new HttpFetcher(registerUrl.toString(), null, cmwapMode);
        httpRequest.start();
        stateCode = 3;
    }

    /** A typed value for a passport query: UTF-8, percent-encoded but for letters, digits and -_.* */
    private static String encodeQuery(String value) {
        StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            // Falls back to the platform default encoding if UTF-8 is unsupported.
            bytes = value.getBytes("UTF-8");
        } catch (IOException e) {
            bytes = value.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if ((c > '/' && c < ':') || (c > '@' && c < '[') || (c > '`' && c < '{')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                encoded.append((char) c);
            } else {
                // Every other byte becomes %XY in upper-case hex: a space is %20, and 'é' (UTF-8
                // C3 A9) is %C3%A9.
                encoded.append('%').append("0123456789ABCDEF".charAt(c >> 4))
                        .append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return encoded.toString();
    }

    /**
     * Parses the visitor server list. A first byte of 0 is followed by one UTF string of
     * comma-separated groups of four: name, host, port, id. A name ending in '.' selects datagram,
     * otherwise socket, so "S1,h,9,7" gives a row S1 with value socket:h:9:7 and id 7. Any other
     * first byte or a read error shows text 23. The step ends either way.
     */
    private void handleServerList() {
        if (httpRequest != null) {
            if (httpRequest.status() == 1) {
                ByteArrayInputStream is = new ByteArrayInputStream(httpRequest
                        .getData());
                DataInputStream dis = new DataInputStream(is);
                try {
                    if (dis.readByte() == 0) {
                        String[] t = ResourceUtil.split(dis.readUTF(), ',');
                        int count = t.length / 4;
                        serverList = new String[count][4];
                        StringBuffer buffer = new StringBuffer();
                        String type = "socket";
                        String template = "<tr><td></td><td w='80%'><a nm='$id' pic='0' type='menu' cmd='m:creatSc' val='$c'>$t</a></td><td></td></tr>";
                        for (int i = 0; i < count; i++) {
                            serverList[i][0] = t[(i << 2)];
                            serverList[i][1] = t[(i << 2) + 1];
                            serverList[i][2] = t[(i << 2) + 2];
                            serverList[i][3] = t[(i << 2) + 3];
                            if (serverList[i][0].endsWith("."))
                                type = "datagram";
                            else
                                type = "socket";
                            String strTmp = ResourceUtil.replace(template,
                                    "$c", type + ":" + serverList[i][1] + ":" + serverList[i][2] + ":" + serverList[i][3]);
                            strTmp = ResourceUtil.replace(strTmp, "$t", serverList[i][0]);
                            strTmp = ResourceUtil.replace(strTmp, "$id", serverList[i][3]);
                            buffer.append(strTmp);
                        }

                        showFormFromStream(ResourceUtil.toStream(ResourceUtil.replace(
                                ResourceUtil.readTextFile("/xml/visitorSelectC.xml"),
                                "$list", buffer.toString())));
                    } else {
                        httpRequest = null;
                        showMessage(ResourceUtil.getText(23));
                        stateCode = -1;
                    }
                    dis.close();
                    is.close();
                    httpRequest = null;
                    stateCode = -1;
                } catch (Exception e) {
                    e.printStackTrace();
                    httpRequest = null;
                    showMessage(ResourceUtil.getText(23));
                    stateCode = -1;
                }
            } else if (httpRequest.status() == 2) {
                httpRequest = null;
                showMessage(ResourceUtil.getText(23));
                stateCode = -1;
            } else if (httpRequest.status() == 0) {
                setInputEnabled(false);
            }
        }
    }

    /**
     * Sends an account operation now. 5 and 6 request passport forms (state 9). 0 queries the
     * balance and 1 charges SmsSender.points (state 3). 2 and 3 log in or register. 88 and 87 open
     * the register or guest forms prefilled with a generated name. 8 fetches the server list.
     */
    private void sendAccountRequest(byte type) {
        switch (type) {
        case 5:
            StringBuffer url;
            (url = new StringBuffer())
                    .append("&user=").append(userName);
            url.append("&password=").append(password);
            url.append("&userId=").append(userId);
            url.append("&key=").append(userKey);
            url.append("&game=").append(gameCode);
            url.append("&subgame=").append(subGame);
            url.append("&chanId=").append(channelId);
            url.append("&roleId=").append(
                    TargetSelector.current != null ? TargetSelector.current.nodeId
                            + "" : "");
            url.append("&level=").append(
                    TargetSelector.current != null ? TargetSelector.current.level
                            + "" : "");
            // Only cbfw-type games report the network mode to the top UI.
            if (isCbfwGame)
                url.append("&cmwap=").append(cmwapMode);
            startRequest((byte) 9,
                    "http://" + passportHost + "/passport/ui?cmd=topui"
                            + url.toString());
            break;
        case 3:
            sendRegister();
            break;
        case 2:
            sendLogin();
            break;
        case 0:
            httpRequest = null;
            StringBuffer queryUrl;
            (queryUrl = new StringBuffer(
                    "http://" + passportHost + "/passport/clientQueryBalance"))
                    .append("?user=").append(userName);
            queryUrl.append("&password=").append(password);
            queryUrl.append("&userId=").append(userId);
            queryUrl.append("&game=").append(gameCode);
            queryUrl.append("&subgame=").append(subGame);
            queryUrl.append("&chanId=").append(channelId);
            queryUrl.append("&detail=1");
            httpRequest = new HttpFetcher(queryUrl.toString(), null, cmwapMode);
            httpRequest.start();
            stateCode = 3;
            break;
        case 1:
            httpRequest = null;
            StringBuffer chargeUrl;
            (chargeUrl = new StringBuffer(
                    "http://" + passportHost + "/passport/clientCharge")).append("?user=")
                    .append(userName);
            chargeUrl.append("&password=").append(password);
            chargeUrl.append("&userId=").append(userId);
            chargeUrl.append("&key=").append(userKey);
            chargeUrl.append("&point=").append(SmsSender.points);
            chargeUrl.append("&game=").append(gameCode);
            chargeUrl.append("&subgame=").append(subGame);
            chargeUrl.append("&chanId=").append(channelId);
            chargeUrl.append("&balance=1&detail=1");
            httpRequest = new HttpFetcher(chargeUrl.toString(), null, cmwapMode);
            httpRequest.start();
            stateCode = 3;
            break;
        case 88: {
            FormElement logoning;
            // An open logoning form is refreshed before the register form is shown.
            if (getCurrentLayer() != null && (logoning = getCurrentLayer().findForm("logoning")) != null) {
                logoning.refresh();
            }
            showXmlScreen("/xml/reg.xml");
            FormElement login = getForm("login");
            if (login != null) {
                String randomName = makeRandomName(7);
                Widget nameField;
                if ((nameField = login.findByName("name")) != null) {
                    ((InputField) nameField).setText(randomName);
                    ((InputField) login.findByName("password")).setText(randomName);
                    ((InputField) login.findByName("password1")).setText(randomName);
                    login.setFocused(login.findByName("sub"));
                }
            }
            break;
        }
        case 6:
            startRequest((byte) 9,
                    "http://" + passportHost + "/passport/bingService?cmd=applyBind&user=" + userName);
            break;
        case 87: {
            showXmlScreen("/xml/guestReg.xml");
            FormElement login;
            if ((login = getForm("login")) != null) {
                String generated = makeRandomName(7);
                Widget nameField;
                if ((nameField = login.findByName("name")) != null) {
                    ((InputField) nameField).setText(generated);
                    ((InputField) login.findByName("password"))
                            .setText(generated);
                    ((InputField) login.findByName("password1"))
                            .setText(generated);
                    ((InputField) login.findByName("ni"))
                            .setText(generated.substring(generated
                                    .length() - 6, generated.length()));
                    login.setFocused(login.findByName("sub"));
                }
            }
            break;
        }
        case 8:
            requestServerList();
            break;
        }
    }

    /**
     * Polls the phone lookup. The first run of eleven ASCII digits starting with 1 becomes
     * phoneNumber and is saved. With no match the number is unchanged; with no data or a read
     * error it becomes empty. Register types 88 and 87, or an empty passportUrl, send the request
     * next; otherwise the key is fetched (state 0). A failed lookup makes the same choice, and a
     * wait of more than 40000 sends the request.
     */
    private void handlePhoneLookup() {
        if (httpRequest != null) {
            if (httpRequest.status() == 1) {
                if (httpRequest.getData() != null) {
                    try {
                        // look for an 11-digit number starting with '1'
                        for (int i = 0; i <= httpRequest.getData().length - 11; i++) {
                            if (httpRequest.getData()[i] == 0x31) {
                                boolean isPhone = true;
                                // Bytes 0x30 to 0x39 are the digits 0 to 9.
                                for (int j = 1; j < 11; j++) {
                                    if (httpRequest.getData()[i + j] < 0x30
                                            || httpRequest.getData()[i + j] > 0x39) {
                                        isPhone = false;
                                        break;
                                    }
                                }
                                if (isPhone) {
                                    phoneNumber = new String(httpRequest
                                            .getData(), i, 11);
                                    ResourceUtil.writeStrings(
                                            new String[] { phoneNumber },
                                            "phone");
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        phoneNumber = "";
                        e.printStackTrace();
                    }
                } else {
                    phoneNumber = "";
                }
                httpRequest = null;
                stateCode = -1;
                if ("".equals(passportUrl) || pendingRequestType == 88 || pendingRequestType == 87) {
                    sendAccountRequest(pendingRequestType);
                } else {
                    stateCode = 0;
                    pendingType = pendingRequestType;
                    httpRequest = new HttpFetcher(passportUrl, null, cmwapMode);
                    httpRequest.start();
                }
            } else if (httpRequest.status() == 2) {
                httpRequest = null;
                stateCode = -1;
                if (!"".equals(passportUrl) && pendingRequestType != 88
                && pendingRequestType != 87) {
                    stateCode = 0;
                    pendingType = pendingRequestType;
                    httpRequest = new HttpFetcher(passportUrl, null, cmwapMode);
                    httpRequest.start();
                } else {
                    sendAccountRequest(pendingRequestType);
                }
            } else if (httpRequest.status() == 0) {
                setInputEnabled(false);
            }
            if (frameTime - requestStartTime > 40000) {
                httpRequest.cancel();
                httpRequest = null;
                stateCode = -1;
                sendAccountRequest(pendingRequestType);
            }
        }
    }

    /**
     * Reads a state 3 reply: a status byte, 0 for success, then fields that depend on the
     * operation. A non-zero status carries a UTF message, which is shown. Afterwards a login
     * either finishes or, with cmwapMode 0 and no downloadg record, starts the descriptor flow
     * with pendingType 2. Other operations except 0 end the step.
     */
    private void handleAccountResponse(byte operation) {
        if (httpRequest != null) {
            if (httpRequest.status() == 1) {
                ByteArrayInputStream is = new ByteArrayInputStream(httpRequest
                        .getData());
                DataInputStream dis = new DataInputStream(is);
                try {
                    byte code = dis.readByte();
                    if (code == 0) {
                        switch (operation) {
                        case 1: {
                            // Charge reply: the new balance goes into widget ban of form chg1,
                            // followed by a message.
                            int point = dis.readInt();
                            FormElement form2;
                            MenuWidget w2;
                            if ((form2 = findLayer("chg1")) != null
                            && (w2 = (MenuWidget) form2
                                    .findByName("ban")) != null) {
                                w2.setText(Integer.toString(point));
                            }
                            showMessage(dis.readUTF());
                            break;
                        }
                        case 2: {
                            // Login reply: credentials are saved, then the notice and the server
                            // list string are read.
                            savedUser = new String[2];
                            savedUser[0] = userName;
                            savedUser[1] = password;
                            ResourceUtil.writeStrings(savedUser, "ususer");

                            loginNotice = dis.readUTF();
                            String serverListText = dis.readUTF();

                            FormElement form;
                            if (getCurrentLayer() != null
                            && (form = getCurrentLayer().findForm(
                                    "logoning")) != null) {
                                form.refresh();
                            }
                            // Local mode lists servers from the reply in groups of four, as in
                            // handleServerList. Each row's command is n:0100:type:host:port:id,
                            // which onEvent routes to connectServer.
                            if (localMode) {
                                String[] t = ResourceUtil.split(
                                        serverListText, ',');
                                int count = t.length / 4;
                                serverList = new String[count][4];
                                StringBuffer buffer = new StringBuffer();
                                String type = "socket";
                                String template = "<tr><td></td><td w='80%'><a pic='0' type='menu' cmd='$c'>$t</a></td><td></td></tr>";
                                for (int i = 0; i < count; i++) {
                                    serverList[i][0] = t[(i << 2)];
                                    serverList[i][1] = t[(i << 2) + 1];
                                    serverList[i][2] = t[(i << 2) + 2];
                                    serverList[i][3] = t[(i << 2) + 3];
                                    if (serverList[i][0].endsWith(".")) {
                                        type = "datagram";
                                    } else {
                                        type = "socket";
                                    }
                                    String strTmp = ResourceUtil.replace(template, "$c", "n:0100:" + type + ":" +
                                            serverList[i][1] + ":" + serverList[i][2] + ":" + serverList[i][3]);
                                    strTmp = ResourceUtil.replace(strTmp, "$t",
                                            serverList[i][0]);
                                    buffer.append(strTmp);
                                }

                                showFormFromStream(ResourceUtil.toStream(ResourceUtil.replace(
                                        ResourceUtil.readTextFile("/xml/selectServer.xml"),
                                        "$list", buffer.toString())));
                                break;
                            }
                            showXmlScreen("/xml/selectServer1.xml");
                            break;
                        }
                        // Register reply: shows panel lo1 of the login form with the new
                        // credentials and fills the logon form. The displayed password is masked
                        // while its value keeps the real one.
                        case 3: {
                            FormElement form;
                            if ((form = findLayer("login")) != null) {
                                form.addChild(form.findChild("lo1"));
                                ((MenuWidget) form.findChild("lo1").findByName(
                                        "usern")).setText(userName);
                                ((MenuWidget) form.findChild("lo1").findByName(
                                        "passw")).setText(password);
                            }
                            if ((form = findLayer("logon")) != null) {
                                ((InputField) form.findByName("name"))
                                        .setText(userName);
                                ((InputField) form.findByName("password"))
                                        .setText(InputField
                                                .mask(password));
                                ((InputField) form.findByName("password"))
                                        .setValue(password);
                            }
                            break;
                        }
                        case 4: {
                            // Password change reply: the new password becomes current.
                            password = newPassword;
                            findLayer("mps").refresh();
                            showMessage(ResourceUtil.getText(22));
                            FormElement form;
                            if ((form = findLayer("logon")) != null) {
                                ((InputField) form.findByName("name"))
                                        .setText(userName);
                                ((InputField) form.findByName("password"))
                                        .setText(InputField
                                                .mask(password));
                                ((InputField) form.findByName("password"))
                                        .setValue(password);
                            }
                            break;
                        }
                        }
                    } else {
                        String message = dis.readUTF();
                        showMessage(message);
                        setInputEnabled(true);
                        httpRequest = null;
                        stateCode = -1;
                    }

                    dis.close();
                    is.close();
                } catch (IOException e) {
                    // A read error ends the step with input enabled; the operation check below
                    // still runs.
                    setInputEnabled(true);
                    httpRequest = null;
                    stateCode = -1;
                    e.printStackTrace();
                }
                if (operation == 2) {
                    if (cmwapMode != 0 || downloadEnabled) {
                        setInputEnabled(true);
                        httpRequest = null;
                        stateCode = -1;
                    } else {
                        pendingType = 2;
                        requestStartTime = System.currentTimeMillis();
                        startRequest((byte) 12,
                                "http://store.example/DownloadGame?CPID=YOUR_CP_ID&PackageID=null&CPServiceID=YOUR_SERVICE_ID&ChannelID=1000&Fee=0&sender=202&uaStr="
                                + DeviceInfo.userAgent());
                    }
                } else if (operation != 0) {
                    setInputEnabled(true);
                    httpRequest = null;
                    stateCode = -1;
                }
            } else if (httpRequest.status() == 2) {
                httpRequest = null;
                showMessage(ResourceUtil.getText(23));
                stateCode = -1;
            } else if (httpRequest.status() == 0) {
                setInputEnabled(false);
            }
        }
    }

    /**
     * Scans the passport reply line by line for userId=, key= and hRet=. Carriage returns become
     * newlines and a final newline is ensured, so "userId=5\r\nkey=ab\r\nhRet=0" gives the lines
     * userId=5, empty, key=ab, empty, hRet=0. Each pass skips index lines from the start to reach
     * the next one. hRet=1 restores the default id and an empty key.
     */
    private void parseUserKey(String response) {
        String ret = "";
        int index = 0;
        for (;;) {
            String line = response.replace('\r', '\n');
            if (!line.endsWith("\n")) {
                line = line + "\n";
            }
            if (line != null) {
                for (int i = 0; i < index; i++) {
                    if ((line.indexOf('\n') + 1) <= line.length())
                        line = line.substring(line.indexOf('\n') + 1);
                }
                if (line.indexOf('\n') != -1) {
                    line = line.substring(0, line.indexOf('\n'));
                } else {
                    line = null;
                }
            }
            if (line == null) {
                break;
            }
            if (line.startsWith("userId=")) {
                userId = line.substring(line.indexOf("userId=") + 7);
            } else if (line.startsWith("key=")) {
                userKey = line.substring(line.indexOf("key=") + 4);
            } else if (line.startsWith("hRet=")) {
                ret = line.substring(line.indexOf("hRet=") + 5);
            }
            index++;
        }

        if (userId == null || ret.equals("1")) {
            userId = "DEFAULT_USER_ID";
            userKey = "";
        }
    }

    /**
     * In a scene whose subtitle starts with world, the map loads from a bundled file. Elsewhere it
     * is requested with entry 0x0203 and input waits.
     */
    private void openWorldMap() {
        if (TerrainRenderer.subtitle.startsWith("world")) {
            InputStream is = getClass().getResourceAsStream("/worldmap.data");
            DataInputStream dis = new DataInputStream(is);
            WorldMap.useShift = true;
            WorldMap.load(dis, true);
            setScreenState(7);
            clearKeys();
        } else {
            connection.writeEntry(CoreMessageHandler.moduleId, (short) 0x0203, null);
            setInputEnabled(false);
        }
    }

    /**
     * Requests the passport server list for this game and sub-game; state 8 parses the reply.
     */
    private void requestServerList() {
        httpRequest = null;
        StringBuffer serverUrl;
        (serverUrl = new StringBuffer(
                "http://" + passportHost + "/passport/listServer")).append("?&game=").append(
                gameCode);
        serverUrl.append("&subgame=").append(subGame);
        httpRequest = new HttpFetcher(serverUrl.toString(), null, cmwapMode);
        httpRequest.start();
        stateCode = 8;
    }

    /**
     * Inserts a new private-chat row at the top of the prichart container of form bar. It first
     * removes the tenth child when more than nine exist, so a list of ten stays at ten.
     */
    private void addBarChat() {
        FormElement barForm;
        Widget widget;
        if (getTopLayer() != null && (barForm = getTopLayer().findForm("bar")) != null
                && (widget = barForm.findByName("prichart")) != null && widget instanceof ContainerNode) {
            InputStream is = ResourceUtil.toStream(ChatPanel.barTemplate);
            Widget unit = Widget.parseForm(is, instance, instance);
            if (((ContainerNode) widget).getChildCount() > 9)
                ((ContainerNode) widget).removeAt(9);
            ((ContainerNode) widget).insertChild(unit, 0);
        }
    }

    /**
     * Shows text in the message form and re-enables input.
     */
    public final void showMessage(String message) {
        showFormFromStream(ResourceUtil.toStream(ResourceUtil.replace(ResourceUtil
                .readTextFile("/xml/message.xml"), "$text", message)));
        setInputEnabled(true);
    }

    /**
     * Resets the game state shared with the scene: chat, player, sound, board, particles,
     * shortcuts, targets and animations. Reason 0 also drops the connection and returns to the
     * menu with the logon form. Reason 1 refreshes an open creatSc form and moves to state 100,
     * which the paint handles in its default branch.
     */
    public final void leaveGame(byte reason) {
        stateCode = -1;
        exitFlag = 0;
        ChatPanel.clear();
        PlayerUnit.getInstance().reset();
        if (SplashScreen.sound != null)
            SplashScreen.sound.close();
        GameBoard.step = 0;
        messageQueue.clear();
        GameBoard.getInstance().reset();
        particleEmitter.clear();
        mapTable.reset();
        SplashScreen.markX = -1;
        targetSelector.clear();
        PlayerUnit.getInstance().handleEvent(28, this, null);
        animationManager.clear();

        switch (reason) {
        case 0:
            connection.reset();
            connection = null;
            mapTable.showLayer(0);
            setScreenState(2);
            addChild((FormElement) null);
            if (!GameCanvas.isCbfwGame)
                showLogon("logon1");
            else
                showLogon("logon");
            break;
        case 1:
            FormElement form;
            if (getCurrentLayer() != null
            && (form = getCurrentLayer().findForm("creatSc")) != null) {
                form.refresh();
            }

            setScreenState(100);
            break;
        }
    }

    private void showLogon(String ui) {
        String xml = ResourceUtil.readTextFile("/xml/" + ui + ".xml");
        // The label follows cmwapMode; channels starting with cucc force mode 1 and use their own
        // label.
        String net = cmwapMode == 0 ? "CMWAP/Monternet" : "CMNET/GPRS Интернет";
        if (channelId.startsWith("cucc")) {
            cmwapMode = 1;
            net = "Unicom";
        }
        showFormFromStream(ResourceUtil.toStream(ResourceUtil.replace(xml, "$net", net)));

        // Saved credentials prefill the logon form: the text shows the masked password while the
        // value holds the real one.
        if (savedUser != null) {
            ((InputField) getForm("logon").findByName("name"))
                    .setText(savedUser[0]);
            ((InputField) getForm("logon").findByName("password"))
                    .setText(InputField
                            .mask(savedUser[1]));
            ((InputField) getForm("logon").findByName("password"))
                    .setValue(savedUser[1]);
        }

        setInputEnabled(true);
    }

    /**
     * Returns the known phone number unless it is empty or eleven zeros; otherwise seven random
     * decimal digits.
     */
    private String makeRandomName(int length) {
        if (phoneNumber != null && !"".equals(phoneNumber) && !"00000000000".equals(phoneNumber)) {
            return phoneNumber;
        }
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < 7; i++) {
            name.append(FrameTimer.nextRandom(10));
        }
        return name.toString();
    }

    /**
     * Queues a HUD message as a type and text pair. Beyond 30 entries (15 messages) the oldest
     * pair is dropped.
     */
    public static void showMessage(String text, int type) {
        messageQueue.add(Integer.toString(type));
        messageQueue.add(text);
        if (messageQueue.size() > 30) {
            messageQueue.removeAt(0);
            messageQueue.removeAt(0);
        }
    }

    /**
     * Draws the HUD clock and channel lights, in game only. The full layout sits at bottom right;
     * the mini layout is centred above the bottom line.
     */
    public final void drawOverlay(Graphics g, boolean mini) {
        if (screenState != 4)
            return;
        int baseY;
        int baseX;
        if (!mini) {
            baseY = (screenHeight - 25);
            baseX = (screenWidth - 24);
        } else {
            baseY = (screenHeight - LayoutState.lineHeight - 4);
            baseX = (screenWidth >> 1) - 15;
        }
        // frameTime is used as epoch milliseconds. With the zone offset, 13:05 gives hour (t /
        // 3600000) % 24 = 13 and minute 5, drawn as 13, colon sprite 28, then 0 and 5.
        long timestamp = frameTime + timeZoneOffset;
        clockHour = (int) ((timestamp / (60 * 60 * 1000)) % 24);
        clockMinute = (int) ((timestamp / (60 * 1000)) % 60);
        sprites.drawNumber(g, clockHour, baseX - 4, baseY);
        sprites.drawSprite(g, 28, baseX + 6, baseY, 0);
        if (clockMinute > 9) {
            sprites.drawNumber(g, clockMinute, baseX + 12, baseY);
        } else {
            sprites.drawNumber(g, 0, baseX + 7, baseY);
            sprites.drawNumber(g, clockMinute, baseX + 12, baseY);
        }
        baseX -= 2;
        // Seven channel lights with channel 5 skipped. Lights 2 and 3 read each other's flag, and
        // light 6 sits left of the others. A set flag blinks green when frameTime is a multiple of
        // 4 and is blue otherwise.
        for (int ch = 0; ch < 7; ch++) {
            if (ch == 5)
                continue;
            int mapIdx = ch;
            if (ch == 2)
                mapIdx = 3;
            else if (ch == 3) {
                mapIdx = 2;
            }
            if (ChatPanel.channelFlags[mapIdx]) {
                if (BaseCanvas.frameTime % 4 == 0)
                    g.setColor(0, 255, 0);
                else
                    g.setColor(0, 0, 255);
            } else {
                g.setColor(0, 0, 255);
            }

            if (ch != 6) {
                g.fillRect(baseX + ch * 5, baseY + 8, 4, 2);
                g.setColor(9736079);
                g.drawRect(baseX + ch * 5 - 1, baseY + 7, 5, 3);
            } else {
                g.fillRect(baseX - 5, baseY + 8, 4, 2);
                g.setColor(9736079);
                g.drawRect(baseX - 6, baseY + 7, 5, 3);
            }
        }
    }

    /**
     * Maps command ids 24577 to 24588 to actions. Main menu, chat, team, world map and the
     * scene-hiding toggle run locally. 24587 sends entry 8193. The rest send a server entry with
     * input disabled until the reply, and clear key states.
     */
    public final void handleEvent(int commandId, EventHandler agent, Object params) {
        switch (commandId) {
        case 24578:
            mainForm.addChild((FormElement) null);
            addChild(mainForm);
            setInputEnabled(true);
            break;
        case 24577:
            showChat();
            break;
        case 24579:
            setInputEnabled(false);
            connection.writeEntry(ExtraMessageHandler.moduleId, (short) 1536,
                    null);
            clearKeys();
            break;
        case 24580:
            setInputEnabled(false);
            connection.writeEntry(PlayerMessageHandler.moduleId, (short) 770,
                    null);
            clearKeys();
            break;
        case 24581:
            showTeam();
            clearKeys();
            break;
        case 24582:
            setInputEnabled(false);
            connection.writeEntry(ExtraMessageHandler.moduleId, (short) 2308,
                    null);
            clearKeys();
            break;
        case 24583:
            setInputEnabled(false);
            connection.writeEntry(ExtraMessageHandler.moduleId, (short) 2821,
                    null);
            clearKeys();
            break;
        case 24584:
            openWorldMap();
            break;
        case 24585:
            setInputEnabled(false);
            connection.writeEntry(ExtraMessageHandler.moduleId, (short) 3075,
                    null);
            clearKeys();
            break;
        case 24586:
            setInputEnabled(false);
            connection.writeEntry(ExtraMessageHandler.moduleId, (short) 3328, null);
            clearKeys();
            break;
        case 24588:
            if (sceneHidden) {
                sceneHidden = false;
            } else {
                sceneHidden = true;
            }
            break;
        case 24587:
            connection.writeEntry(PlayerMessageHandler.moduleId, (short) 8193, ":");
            clearKeys();
            break;
        }
    }

    /**
     * Prepares the intro text for subState 2. It sets the image, starts the columns one line
     * height from the right edge, fits as many visible columns as the width allows, and wraps the
     * text to the image height minus 32.
     */
    public final void showIntro() {
        GameCanvas canvas = this;
        if (helpImage == null) {
            canvas.helpImage = ResourceUtil.loadImage("/nlogo5.png");
        }
        canvas.helpMode = 2;
        canvas.helpPage = 1;
        if (canvas.helpMode == 3) {
            canvas.helpMode = 1;
        }
        if (canvas.helpPage == 3) {
            canvas.helpPage = 1;
        }
        canvas.helpScrollY = 16;
        canvas.helpOffset = 0;
        String s = "\u0416\u0435\u043b\u0442\u044b\u0439 \u0441\u043f\u043e\u0440\u043e\u0432 \u0412\u043e\u0441\u0441\u0442\u0430\u043d\u0438\u044f \u0422\u044e\u0440\u0431\u0430\u043d`\u043f\u044d\u0442 \u0432\u043e\u0439\u043d\u044b`\u0421\u0443\u0434\u044c\u0431\u0430 \u0434\u0438\u043d\u0430\u0441\u0442\u0438\u0438 \u0425\u0430\u043d\u044c`\u043d\u0435\u0443\u0441\u0442\u043e\u0439\u0447\u0438\u0432\u044b\u043c \u0435\u0449\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0442`\u041c\u0438\u0440\u043e\u0432\u043e\u0439 \u0442\u0438\u0440\u0430\u0436`\u0441\u0435\u0440\u0434\u0446\u0430 \u0442\u0440\u0430\u043d\u0441`\u0441\u0443\u0434\u044c\u0431\u044b \u0437\u0430\u043f\u0443\u0442\u0430\u043b\u0441\u044f`\u041d\u0435\u0431\u0435\u0441\u0430 \u0441\u043b\u043e\u043c\u0430\u043d\u043d\u043e\u0439 \u0445\u0430\u043e\u0441`\u041a\u0442\u043e \u043f\u043e\u0449\u0430\u0434\u0438\u043b` \u0441\u043e\u043b\u043d\u0435\u0447\u043d\u044b\u0439 \u0442\u0440\u0435\u0442\u044c\u0435\u0433\u043e \u043c\u0438\u0440\u0430`\u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043f\u0430\u0432\u0448\u0435\u0433\u043e \u0433\u0435\u0440\u043e\u044f`\u043c\u0438\u0440\u043e\u0432\u043e\u0439 \u0442\u0435\u043d\u0434\u0435\u043d\u0446\u0438\u0438`\u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u043f\u0435\u0440\u0438\u043e\u0434\u0430 \u0440\u0430\u0437\u0434\u0435\u043b\u0435\u043d\u0438\u044f`\u0432\u043c\u0435\u0441\u0442\u0435 \u0432 \u0442\u0435\u0447\u0435\u043d\u0438\u0435 \u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0433\u043e \u0432\u0440\u0435\u043c\u0435\u043d\u0438 \u0431\u0443\u0434\u0435\u0442 \u043c\u0438\u043d\u0443\u0442`\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0432\u044b\u0431\u043e\u0440 \u0432\u0435\u0440\u043d\u0443\u043b\u0441\u044f \u0432 \u043e\u0442\u0434\u0430\u043b\u0435\u043d\u043d\u043e\u043c \u0433\u043e\u0440\u043e\u0434\u043a\u0435 \u0433\u0440\u0430\u043d\u0438\u0446\u0443\uff0c\u0412\u043e\u0442 \u0433\u0435\u0440\u043e\u0439 \u0441\u0443\u0434\u044c\u0431\u044b`\u041b\u043e\u0448\u0430\u0434\u0438 \u0446\u0435\u043d\u0442\u0440\u0430\u043b\u044c\u043d\u043e\u0439 \u0440\u0430\u0432\u043d\u0438\u043d\u044b\uff0c\u0438\u0437 \u0434\u0435\u0440\u0435\u0432\u043d\u0438\uff0c\u0421\u043e\u043a\u0440\u043e\u0432\u0438\u0449\u0435\u3001\u0414\u0435\u043d\u044c\u0433\u0438\u3001\u041b\u044e\u0431\u043e\u0432\u044c\u3001\u0434\u0440\u0443\u0433\u0443\u3001\u0441\u043f\u0440\u0430\u0432\u0430\u3001\u0432\u0441\u0435 \u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0435, \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c \u0441\u0443\u0434\u044c\u0431\u0430\u2026\u2026";
        // With a 240 px screen and 16 px lines, 15 columns are visible and the first starts at x
        // 224.
        canvas.helpRows = screenWidth / lineHeight;
        canvas.helpPosX = screenWidth - lineHeight;
        canvas.helpText = Widget.wrapTextByHeight(s, canvas.helpImage.getHeight() - 32, canvas.font, true);
        canvas.helpLimit = canvas.helpPosX;
        canvas.helpFirst = 0;
        canvas.scrollDone = false;
        subState = 2;
    }

}
