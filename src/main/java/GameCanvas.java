/*
 * Runs the whole game on one thread: run() loops at about 12 frames per second, calling updateGame
 * and then a blocking repaint, and both dispatch on screenState to paired update and draw methods
 * for each scene. setScene pushes the previous scene onto a small byte stack that back keys pop.
 * switchScene and setSubScene can defer a change until a screen wipe ends, with
 * GameUtil.transitionAction telling updateMessage what to run then. Platform key events build a
 * bit mask in GameUtil.screenDims[0], which updateEdges turns into per-frame press edges before
 * any input check. Dialogs, captions and wipes are drawn over every scene, while gameplay frames
 * drive the camera, screen effects, key prompts and minigames, with Flow scripts resumed by
 * dialogs, camera pans and prompts. Progress is saved to and loaded from a record store, and MIDI
 * tracks play through looping players.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏画布类
 * <p>
 * 继承自FullCanvas，负责整个游戏的渲染和输入处理，
 * 包含游戏主循环线程、场景管理、音乐系统、对话框系统等。
 */
public class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    // ==================== 场景状态常量 ====================
    /** 启动黑屏 */
    public static final int SCENE_LOGO = 1;
    /** 片头场景 */
    public static final int SCENE_TITLE = 2;
    /** 空场景 */
    public static final int SCENE_EMPTY = 3;
    /** 主菜单场景 */
    public static final int SCENE_MAIN_MENU = 4;
    /** 游戏场景 */
    public static final int SCENE_GAME = 5;
    /** 选项场景（音乐、存档、读档） */
    public static final int SCENE_OPTIONS = 6;
    /** 帮助文本页面场景 */
    public static final int SCENE_HELP = 8;
    /** 关于文本页面场景 */
    public static final int SCENE_ABOUT = 9;
    /** 游戏内菜单场景 */
    public static final int SCENE_GAME_MENU = 20;
    public static final int SCENE_ENDING = 25;
    /** 加载场景 */
    public static final int SCENE_LOADING = 30;
    /** 退出确认场景 */
    public static final int SCENE_EXIT_CONFIRM = 90;
    /** 退出前图片场景 */
    public static final int SCENE_IMAGE = 95;
    /** 退出场景 */
    public static final int SCENE_QUIT = 100;

    // ==================== 子场景常量 ====================
    /** 子场景：游戏进行 */
    public static final int SUB_PLAY = 0;
    /** 子场景：开场剧情 */
    public static final int SUB_INTRO = 8;
    /** 子场景：结局剧情 */
    public static final int SUB_ENDING = 9;
    /** 子场景：失败剧情 */
    public static final int SUB_DEFEAT = 10;

    // ==================== 菜单项索引常量 ====================
    public static final int MENU_START = 0;
    public static final int MENU_OPTIONS = 1;
    public static final int MENU_EXIT = 2;
    /**
     * Seven main-menu items cycle modulo this count, and buttons is allocated with this many
     * slots, all of which clearButtons empties. The in-game menu cycles over its own count of 6.
     */
    public static final int MENU_COUNT = 7;

    // ==================== 确认对话框选项常量 ====================
    public static final int CHOICE_YES = 0;
    public static final int CHOICE_NO = 1;
    public static final int CHOICE_LATER = 2;
    public static final int CHOICE_SKIP = 3;
    public static final int CHOICE_RETRY = 4;
    public static final int CHOICE_MAP = 5;
    public static final int CHOICE_BACK = 6;
    public static final int CHOICE_LIMIT = 6;

    // ==================== 按键映射常量 ====================
    public static final int BTN_LEFT = 0;
    public static final int BTN_RIGHT = 1;
    public static final int BTN_UP = 2;
    public static final int BTN_DOWN = 3;
    public static final int BTN_FIRE = 4;
    public static final int BTN_ALT = 5;

    // ==================== 输入状态变量 ====================
    /** 流程计数器 */
    int flowCounter;
    /** 按键位掩码，用于存储具体键值 */
    int keyMask;
    /** 最近一次按下的时间戳 */
    long lastPressTime;
    /** 上一次按下的时间戳 */
    long prevPressTime;
    /** 按键释放时间戳 */
    long releaseTime;

    // ==================== 渲染控制变量 ====================
    /** 是否需要重绘 */
    boolean needsRepaint;
    /** 游戏线程运行标志 */
    boolean running;
    /** 游戏暂停标志 */
    boolean paused;
    /** 帧间隔毫秒数（约12帧每秒） */
    long frameDelayMs = 1000L / 12L;

    public static final int FONT_SIZE = 12;

    /** 图形上下文 */
    public static Graphics gfx;

    // ==================== 场景控制变量 ====================
    /** 当前场景 */
    int screenState;
    /** 当前子场景 */
    int subState = 0;
    /** 选项界面光标位置 */
    public static int menuCursor;
    /** 片头阶段 */
    public static int titlePhase;

    // ==================== 游戏对象引用 ====================
    /** 主角 */
    static GameScreen2 hero;
    /**
     * These three holders are created in loadAssets step 85. resetGame places them at cell 0,0 and
     * reconfigures the partner, and applyChoice and initMinigame later move them to fixed cells.
     */
    static MobileUnit mainSprite;
    static MobileUnit partnerSprite;
    static MobileUnit altSprite;
    /**
     * Created in title phase 0 rather than in loadAssets. While bossMode is set, drawBattleHud
     * sizes the boss bar from its health.
     */
    static MobileUnit bossSprite;
    /** Boss模式标志 */
    static boolean bossMode = false;
    static MapUnit minigameEffect;

    // ==================== 图片资源数组 ====================
    public static Image[] backgroundImages;
    public static Image[] dialogImages;
    public static Image[] spriteImages;

    public static int frameIndex;

    int pendingAction;

    // ==================== 按钮管理数组 ====================
    /** 按钮组件数组，最多7个按钮 */
    public static FrameHitboxes[] buttons;

    /** 主菜单索引 */
    int menuIndex;
    /**
     * Index 0-5 into the in-game menu, kept separate from menuIndex so each menu keeps its own
     * selection.
     */
    int gameMenuIndex;

    /** 对话框画板 */
    FrameHitboxes dialogBoxPanel;
    /** 帮助画板 */
    FrameHitboxes helpPanel;

    // ==================== 滚动控制变量 ====================
    /** 滚动步进值 */
    int scrollStep = 6;

    /** 钥匙图标画板 */
    FrameHitboxes hudPanel;
    /** 对话头像画板 */
    FrameHitboxes dialogPanel;

    /** 对话框类型 */
    int dialogType;

    // ==================== 游戏剧情文本 ====================
    /** 开场文本 */
    String introText = "__400年前，魔龙奥斯降临诺亚大地，对人类进行疯狂屠杀。身为雷神后裔的勇士达特，用雷神剑打败了魔龙，并将它封印在8根魔柱之下。^__从此，达特一族肩负起保护封印的使命，代代相传。但是，魔龙的力量开始复苏，封印的力量已经摇摇欲坠...";
    /** 游戏结局文本（通关后） */
    String endingText = "__悲壮的凯歌已落下幕帘，达特一族的努力换来了诺亚大陆的和平。^__达特村也逐渐繁荣了起来，而勇者的故事被吟游诗人四处传颂....";
    /** 失败文本 */
    String apologyText = "__父亲，请原谅我的无能，也许我还要经过更多的磨练才能为您报仇!";

    /** 游戏网址 */
    String gameUrl = "http://portal.example/gamecms/go/jpgd";

    // ==================== 按键状态管理变量 ====================
    /** 按键保持标志 */
    static boolean keyHeld;
    /** 按键释放标志 */
    static boolean keyReleasedFlag;
    /** 按键按下掩码（用于边沿检测） */
    static int keysPressed;
    /** 重置待处理标志 */
    static boolean inputBlocked;
    /** 最近一次按键按住的时长 */
    static int releaseDuration;
    /** 按下时距上次释放的时长 */
    static int pressDuration;
    /** 两次按下之间的间隔 */
    static int pressInterval;

    // ==================== 场景栈管理 ====================
    /** 场景栈大小 */
    public static final int STACK_SIZE = 8;
    /** 场景栈数组，用于存储场景返回路径 */
    byte[] stack;
    /** 栈顶指针（-1表示空） */
    int stackTop = -1;

    // ==================== 存档系统变量 ====================
    /** 正在加载存档标志 */
    boolean loadingSave;
    /** 可保存标志 */
    boolean canSave;
    /** RMS存档存储对象 */
    RecordStore saveStore;
    /** 有存档标志 */
    boolean hasSave = false;
    boolean settingsDirty = false;

    int scene = SCENE_LOGO;
    /** 预备场景（用于场景转换） */
    int pendingScene;
    /** 预备子场景 */
    int pendingSubScene;

    static final int PHASE_NONE = 0;
    static final int PHASE_INIT = 1;
    static final int PHASE_RUN = 2;
    static final int PHASE_WAIT = 3;
    static final int PHASE_DONE = 4;

    // ==================== 对话/UI状态变量 ====================
    /** UI正忙标志 */
    public static boolean uiBusy = false;
    /** UI模式（0=无，1=对话框，2=帮助页，3=消息，4=滚动文本对话框） */
    public static int uiMode;
    public static int uiTimer;
    public static int idleCount;
    public static boolean soundLocked;
    /** 背景颜色 */
    public static int backColor = 0x653600;
    /** 文字颜色 */
    public static int textColor = 0xFFFFFF;
    /** 对话框已确认标志 */
    public static boolean dialogAccepted = false;
    /** 消息计时器 */
    public static int messageTimer;
    /** 消息可见标志 */
    public static boolean messageVisible;
    /** 消息缓冲StringBuffer */
    public StringBuffer messageBuffer = new StringBuffer();
    /** 其他用途StringBuffer */
    public static StringBuffer otherBuffer = new StringBuffer();

    /** 加载文字 */
    public String loadingText = "数据载入中";
    /** 加载进度 */
    public static int loadProgress = 0;

    /** 片头背景颜色 */
    int titleBackColor = 0;

    /** 状态标志 */
    private int gameMenuPage = 0;

    /**
     * Frames left to flash a save or load result on the options screen. updateOptions sets it to
     * 10 and returns actionResult to 0 when it runs out.
     */
    public int cooldown;

    /**
     * Index shared by saveMessages, saveColors and loadMessages: 0 is the plain prompt, 1 success,
     * 2 failure. The three arrays must stay the same length.
     */
    public int actionResult;

    public String[] saveMessages = {"保存记录", "保存成功", "保存失败"};
    /**
     * Decimal colours paired with saveMessages: 0xFF0000 for the prompt, 0x00FF00 for success,
     * 0x00FFFF for failure.
     */
    public int[] saveColors = {16711680, 65280, 65535};
    public String[] loadMessages = {"读取记录", "读取成功", "读取失败"};

    /**
     * Set by updateQuit when the code 6 key confirms. run() then issues a platform request for
     * gameUrl after its loop ends, and hideNotify skips pausing while this is set.
     */
    private static boolean openUrlOnQuit = false;

    /** 是否更新游戏世界 */
    boolean worldUpdateEnabled = true;

    /** 状态条画板 */
    FrameHitboxes barPanel;
    /**
     * Position where drawBattleHud places the first status panel; the health panel is drawn 40
     * pixels to its right.
     */
    int barX = 20;
    int barY = 5;

    // ==================== 镜头变量 ====================
    Rect screenOrigin;
    /**
     * Top-left of the visible area in world coordinates, plus its size. drawMap receives its x and
     * y, inCameraView tests against it, and a shake nudges it for one frame.
     */
    Rect cameraView;
    /**
     * Centre that matches cameraView after clamping. centreCamera compares against it to report
     * movement, and stepCameraToward steps from it. It starts at 120,160.
     */
    Rect cameraCentre;
    /**
     * Limits cameraView's top-left, not its centre: x may run from bounds.x to bounds.x +
     * bounds.width, and y likewise. It starts as an empty Rect in loadAssets.
     */
    Rect cameraBounds;
    /** 镜头模式 */
    int cameraMode;
    /**
     * Target of the two fixed camera modes; setCameraCell fills it with a cell's world position.
     */
    int cameraTargetX;
    int cameraTargetY;
    /**
     * Piece tracked by the two follow modes. While it is null in those modes, updateCamera returns
     * before doing anything else.
     */
    Piece cameraTarget;
    /**
     * Step size handed to GameUtil.computeStep by the smooth camera modes.
     */
    int moveSpeed = 6;
    int cameraSpareX;
    int cameraSpareY;
    /** 上一次更新时镜头是否移动 */
    boolean cameraMoved;
    int cameraCounter = 0;
    /**
     * Frames of shake left. shakeDir flips sign each frame, and shakeAmount is the upper bound
     * passed to randomBetween.
     */
    int shakeTime;
    int shakeDir = 1;
    int shakeAmount = 4;

    /**
     * Follow modes track cameraTarget's position, and fixed modes use cameraTargetX/Y. The smooth
     * variants move one computed step per frame, while the others snap straight to the clamped
     * target.
     */
    public static final int CAMERA_FOLLOW = 0;
    public static final int CAMERA_FOLLOW_SMOOTH = 1;
    public static final int CAMERA_FIXED = 2;
    public static final int CAMERA_FIXED_SMOOTH = 3;

    // ==================== 画面效果变量 ====================
    int effectTimer;
    /**
     * effectColorA fills the screen for effect types 1 and 2, and B and C alternate for type 3.
     * setEffect resets them to white, red and black on every call.
     */
    int effectColorA;
    int effectColorB;
    int effectColorC;
    /**
     * 0 draws the world normally, 1 draws a solid fill, 2 alternates world and fill on effectTimer
     * parity, and 3 alternates two colours. Types 2 and 3 end themselves when effectTimer reaches
     * 0.
     */
    int effectType;
    /**
     * Stored by setPendingChoice for updateMessage's action 6: true applies the choice at
     * pendingIndex, false cancels it.
     */
    boolean forceNext;
    int pendingIndex;

    /**
     * screenMode values for drawWorld: the map, a flat highlightColor fill, or a red/white blink
     * lasting cooldownTicks frames.
     */
    public static final int BG_MAP = 0;
    public static final int BG_FILL = 1;
    public static final int BG_BLINK = 2;

    int highlightColor = 0;
    int blinkColorEven = 16711680;
    int blinkColorOdd = 16777215;
    int screenMode;
    /**
     * Frames left of BG_BLINK. updateCamera counts it down, and drawWorld cancels the choice once
     * it reaches 0. applyChoice sets it to 100.
     */
    int cooldownTicks;
    int choiceIndex;
    /**
     * While set, updateWorld passes false to updateObjects and skips effects, the script actor,
     * the locked refresh and the minigame. updateCamera clears it through finishCameraPan once the
     * camera stops moving.
     */
    boolean cameraPanPending = false;

    // ==================== 小游戏变量 ====================
    public static int minigameId;
    /**
     * Both are reset to 0 each time initMinigame runs.
     */
    public static int inputSeq;
    public static int selectIndex;
    public static boolean inMinigame;
    FrameHitboxes minigamePanel;
    boolean minigamePanelOn = false;
    /**
     * panelFrame cycles from 0 to panelFrameCount - 1 while minigamePanelOn is set;
     * panelFrameCount is copied from the panel's sequence length.
     */
    int panelFrame;
    int panelFrameCount;

    /**
     * First value written to a save record. showMapTitle picks the map 0 caption from values 0-2,
     * and skipMinigame sets 3.
     */
    static int chapter;

    // ==================== 按键提示变量 ====================
    public static int effectStep;
    /** 需要按下的按键掩码 */
    public static int promptKeyMask;
    /**
     * Frames the prompted key must be down. updateKeyPrompt counts it down only on frames where
     * the key is held or newly pressed.
     */
    public static int promptTicks;
    public static boolean promptActive;
    public static FrameHitboxes leftIcon;
    public static FrameHitboxes rightIcon;
    /**
     * Offsets from the hero's position. updateKeyPrompt reapplies them every frame so both icons
     * follow the hero.
     */
    public static int leftOffsetX;
    public static int leftOffsetY;
    public static int rightOffsetX;
    public static int rightOffsetY;

    // ==================== 事件标志 ====================
    static int flagCount = 55;
    /**
     * Unlock flags per group id, saved in full. Changing flagCount or eventFlagCount shifts every
     * later field of the save layout, so records written before the change would read into the
     * wrong fields.
     */
    boolean[] flags = new boolean[flagCount];
    static int triggerCount = 6;
    /**
     * Set and cleared by setFlag and tested by checkUnlock; unlike flags, they are not saved.
     */
    boolean[] triggers = new boolean[triggerCount];
    public static int eventFlagCount = 150;
    /**
     * One-shot event flags. tryStartEvent refuses an id that is already set, and all of them are
     * saved after flags.
     */
    public boolean[] eventFlags = new boolean[eventFlagCount];
    /**
     * Id of the last event started by tryStartEvent; -1 until one starts.
     */
    public static int lastFlag = -1;

    // ==================== 音乐变量 ====================
    public static int musicIndex = -1;
    /**
     * Track that resumeMusic replays. The initial -1 is rejected by playMusic's index check, so
     * nothing plays before the first real track.
     */
    public static int lastMusic = -1;
    /**
     * Replays left after the current play: -1 repeats forever and 0 stops at the end. playerUpdate
     * uses one up on each end of media.
     */
    public static int loopsLeft = 0;
    /**
     * Level passed to VolumeControl, whose range is 0-100. setVolume overwrites it with every
     * level it applies.
     */
    public static int volume = 50;
    public static int musicCount = 5;
    /**
     * Set by any player failure. playMusic does nothing while it is set; updateGame clears it and
     * retries once sound is on and the scene is the main menu or later.
     */
    public static boolean musicError = false;
    public static boolean soundOn = true;
    /**
     * One player per track, filled by loadMusic from resources numbered 0 to musicCount - 1;
     * releaseMusic sets the array to null.
     */
    public static Player[] players = new Player[musicCount];

    /**
     * 构造函数
     * <p>
     * 初始化游戏画布和主循环线程
     */
    public GameCanvas() {
        // initLayout has to run before setScene, because setScene pushes onto the stack that
        // initStack creates; at this point screenState is still 0, so 0 is the first entry pushed.
        // The loop thread starts last, after the canvas is shown, so its first frame sees
        // SCENE_LOGO.
        GameUtil.canvas = this;
        initLayout();
        setScene(SCENE_LOGO);
        Display.getDisplay(GMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * 初始化布局参数
     */
    protected void initLayout() {
        // MIDP font constants: face 32 is monospace, style 0 is plain, and sizes 8 and 16 are
        // small and large. The second font differs from the first only in its large size.
        GameUtil.font = Font.getFont(32, 0, 8);
        GameUtil.boldFont = Font.getFont(32, 0, 16);
        GameUtil.random = new Random(System.currentTimeMillis());
        // Clears all 14 slots. Slot 0 holds the live key mask and slot 1 the mask as of the last
        // updateEdges; slots 4 onward hold screen and font metrics.
        for (int i = 0; i < 14; i++) {
            GameUtil.screenDims[i] = 0;
        }

        int width = getWidth();
        int height = getHeight();

        GameUtil.screenDims[4] = width;
        GameUtil.screenDims[5] = height;
        GameUtil.screenDims[6] = GameUtil.font.charWidth(GameUtil.textChars[0]);
        GameUtil.screenDims[7] = GameUtil.font.getHeight();
        // Example for a 240x320 screen: slots 8-10 become 120, 80 and 160, and slots 11-13 become
        // 160, 106 and 213, because integer division rounds down.
        GameUtil.screenDims[8] = width / 2;
        GameUtil.screenDims[9] = width / 3;
        GameUtil.screenDims[10] = (width * 2) / 3;
        GameUtil.screenDims[11] = height / 2;
        GameUtil.screenDims[12] = height / 3;
        GameUtil.screenDims[13] = (height * 2) / 3;
        // The stack must exist before the constructor's first setScene, which pushes the previous
        // state onto it.
        initStack();
    }

    // ==================== 按键处理方法 ====================

    /**
     * 按键按下事件处理
     *
     * @param keyCode 按键码
     */
    protected void keyPressed(int keyCode) {
        // Bits are ORed in when no flow is running, or after a release when one is. During a flow,
        // a second key pressed while the first is still down therefore adds nothing.
        if (keyReleasedFlag || Flow.state == Flow.STATE_STOPPED) {
            GameUtil.screenDims[0] |= keyToMask(keyCode);
            keyHeld = true;
            keyReleasedFlag = false;
        }
        // Times come from GameUtil.frameCounter, the frame counter, so these durations are in frames,
        // not milliseconds.
        lastPressTime = GameUtil.frameCounter;
        // pressInterval counts frames since the previous press, and pressDuration frames since the
        // last release. Example: presses at frames 100 and 104 give pressInterval 4, so
        // pressedAgainWithin(5) returns true.
        pressInterval = (int) (lastPressTime - prevPressTime);
        pressDuration = (int) (lastPressTime - releaseTime);
        prevPressTime = lastPressTime;
    }

    /**
     * 按键释放事件处理
     *
     * @param keyCode 按键码
     */
    protected void keyReleased(int keyCode) {
        // Any release clears the whole mask, not just the released key's bit, so other keys still
        // down drop out until pressed again.
        GameUtil.screenDims[0] = 0;
        keyReleasedFlag = true;
        keyHeld = false;
        releaseTime = GameUtil.frameCounter;
        // Frames the key was down: the frame counter at release minus the one stored at the last
        // press.
        releaseDuration = (int) (releaseTime - lastPressTime);
    }

    /**
     * 将物理按键码转换为逻辑按键掩码
     *
     * @param keyCode 物理按键码
     * @return 逻辑按键掩码
     */
    private int keyToMask(int keyCode) {
        // Taking the absolute value makes a negative key code map the same way as its positive
        // counterpart, so -1 and 1 give the same bit.
        int absKey = Math.abs(keyCode);

        // Codes 1-7 and 11 map to single bits from 4096 upward, except code 5. It gives 262176,
        // which is 262144 plus keypad 5's bit 32, so a check against 262176 fires for either key.
        if (absKey < 35) { // '#' = 35
            switch (absKey) {
                case 1:
                    keyMask = 4096;
                    break;
                case 2:
                    keyMask = 16384;
                    break;
                case 3:
                    keyMask = 32768;
                    break;
                case 4:
                    keyMask = 8192;
                    break;
                case 5:
                    keyMask = 262176;
                    break;
                case 6:
                    keyMask = 65536;
                    break;
                case 7:
                    keyMask = 131072;
                    break;
                case 11:
                    keyMask = 524288;
                    break;
                default:
                    // 保持不变
                    break;
            }
        } else if (absKey < 48) { // '0' = 48
            switch (absKey) {
                case 35:
                    keyMask = 2048;
                    break; // KEYPAD_HASH
                case 42:
                    keyMask = 1024;
                    break; // KEYPAD_STAR
                default:
                    // 保持不变
                    break;
            }
        } else if (absKey <= 57) { // '9' = 57
            // KEYPAD_0 到 KEYPAD_9: 48 -> 0, 49 -> 1, ..., 57 -> 9
            keyMask = 1 << (absKey - 48);
        }
        return keyMask;
    }

    /**
     * 更新按键边沿信息
     * <p>
     * 检测刚刚按下的按键
     */
    private void updateEdges() {
        // Keeps only the bits set now that were clear last frame. Example: previous mask 0 and
        // current 4096 give 4096; on the next frame, with the key still down, both masks are 4096
        // and the result is 0. It runs once at the start of each updateGame, so every edge check
        // in a frame sees the same value.
        keysPressed = (GameUtil.screenDims[1] ^ GameUtil.screenDims[0]) & GameUtil.screenDims[0];
        // After this copy, isHeld reads the state as it stood at the start of the current frame.
        GameUtil.screenDims[1] = GameUtil.screenDims[0];
    }

    /**
     * 设置重置待处理标志
     *
     * @param pending 是否待处理
     */
    public final void setInputBlocked(boolean blocked) {
        // While set, handleScene clears input on every play frame. tryStartEvent and initMinigame
        // set it, and endMinigame clears it.
        inputBlocked = blocked;
    }

    /**
     * 清空按键输入状态
     */
    public final void clearInput() {
        // Also sets keyReleasedFlag, so the next keyPressed is accepted even while a flow runs.
        keysPressed = 0;
        pressDuration = 0;
        releaseDuration = 0;
        GameUtil.screenDims[1] = 0;
        GameUtil.screenDims[0] = 0;
        keyReleasedFlag = true;
        keyHeld = false;
    }

    /**
     * 检查指定按键是否刚刚按下
     *
     * @param keyMask 按键掩码
     * @return 是否刚刚按下
     */
    public static final boolean wasPressedEdge(int keyMask) {
        // keysPressed holds one frame's edges. A mask with several bits returns true if any one of
        // them was newly pressed.
        return (keysPressed & keyMask) != 0;
    }

    /**
     * 检查指定按键是否处于按下状态
     *
     * @param keyMask 按键掩码
     * @return 是否处于按下状态
     */
    public final boolean isHeld(int keyMask) {
        // Reads slot 1, which updateEdges copies from the live mask, so the answer stays the same
        // for the rest of the frame.
        return (GameUtil.screenDims[1] & keyMask) != 0;
    }

    /**
     * 检查两次按下之间的间隔是否小于指定值
     *
     * @param duration 间隔（帧数）
     * @return 间隔是否小于指定值
     */
    public final boolean pressedAgainWithin(int frames) {
        return pressInterval < frames;
    }

    /**
     * 检查是否没有按键处于按下状态
     *
     * @return 是否没有按键按下
     */
    public final boolean noKeysHeld() {
        return GameUtil.screenDims[0] == 0;
    }

    /**
     * 软键按下时模拟释放对应按键
     */
    public final void handleMoveKey() {
        // keyReleased clears the whole mask and records a release time, as if the code 6 or code 7
        // key had been let go, so it does not keep registering as held.
        if (wasPressedEdge(65536) || isHeld(65536)) {
            keyReleased(6);
        } else if (wasPressedEdge(131072) || isHeld(131072)) {
            keyReleased(7);
        }
    }

    /**
     * True on the press frame and on every later frame while the key stays down.
     */
    public boolean isKeyHeld(int keyMask) {
        return isHeld(keyMask) || wasPressedEdge(keyMask);
    }

    public boolean isDirection(int direction) {
        return currentDirection() == direction;
    }

    /**
     * Each mask pairs a key code with a keypad digit: 4100 is code 1 plus keypad 2, 32784 code 3
     * plus keypad 4, 8256 code 4 plus keypad 6, and 16640 code 2 plus keypad 8. They return 0, 3,
     * 1 and 2 in checking order, or 8 when none is down; the earlier check wins when several are
     * down.
     */
    public int currentDirection() {
        if (isHeld(4100) || wasPressedEdge(4100)) {
            return 0;
        } else if (isHeld(32784) || wasPressedEdge(32784)) {
            return 3;
        } else if (isHeld(8256) || wasPressedEdge(8256)) {
            return 1;
        } else if (isHeld(16640) || wasPressedEdge(16640)) {
            return 2;
        } else {
            return 8;
        }
    }

    // ==================== 堆栈操作方法 ====================

    /**
     * 初始化场景栈
     */
    private void initStack() {
        // Entries are bytes; scene ids go up to 100, so they fit.
        stack = new byte[STACK_SIZE];
        stackTop = -1;
    }

    /**
     * 清空场景栈
     */
    void clearStack() {
        // Runs on entering the main menu or the game, so back navigation never goes past either of
        // those scenes.
        for (int i = 0; i < STACK_SIZE; i++) {
            stack[i] = 0;
        }
        stackTop = -1;
    }

    /**
     * 检查栈是否为空
     *
     * @return 栈是否为空
     */
    boolean stackEmpty() {
        return stackTop == -1;
    }

    /**
     * 将场景压入栈
     *
     * @param sceneId 场景ID
     */
    void stackPush(int sceneId) {
        // Grows upward from -1 into the eight-entry array.
        stack[++stackTop] = (byte) sceneId;
    }

    /**
     * 从栈中弹出场景并设为当前场景
     *
     * @return 场景ID
     */
    int stackPop() {
        // With nothing stacked, the current scene is returned and nothing changes.
        if (stackEmpty()) {
            return screenState;
        }
        // Sets screenState directly instead of calling setScene. The revealed scene's init code
        // does not run and input is not cleared, so that scene carries on with the state it had.
        screenState = stack[stackTop--];
        return screenState;
    }

    /**
     * 查看栈顶场景但不弹出
     *
     * @return 栈顶场景ID
     */
    int stackPeek() {
        // The options screen uses this to tell whether it was opened from the in-game menu.
        return stack[stackTop];
    }

    // ==================== 生命周期方法 ====================

    /**
     * 隐藏通知（最小化/切后台时）
     */
    protected void hideNotify() {
        // Pauses only from the title scene onward; the logo and loading scenes keep going in the
        // background. paused stays set after the canvas returns, so the pause screen shows until
        // the code 7 key is pressed.
        if (!openUrlOnQuit && screenState >= SCENE_TITLE) {
            pauseMusic();
            running = false;
            paused = true;
        }
    }

    /**
     * 显示通知（恢复前台时）
     */
    protected void showNotify() {
        needsRepaint = true;
        running = true;
        // Restarts the loop. Music resumes here only when the game is not paused; otherwise
        // updateGame resumes it on unpause.
        if (!paused && screenState >= SCENE_MAIN_MENU) {
            try {
                resumeMusic();
            } catch (Exception e) {
            }
        }
    }

    // ==================== 渲染方法 ====================

    /**
     * 主绘制方法
     *
     * @param g 图形上下文
     */
    protected void paint(Graphics g) {
        // gfx is valid only for the duration of paint, so the draw helpers can reach it. It is
        // nulled again afterwards, on the exception path as well.
        gfx = g;
        try {
            // The pause screen replaces all scene drawing, dialogs and wipes.
            if (paused) {
                drawPause();
            } else {
                switch (screenState) {
                    case SCENE_LOGO:
                        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], 0x000000);
                        break;
                    case SCENE_TITLE:
                        drawTitle();
                        break;
                    case SCENE_EMPTY:
                        drawEmpty();
                        break;
                    case SCENE_MAIN_MENU:
                        drawMainMenu();
                        break;
                    case SCENE_GAME:
                        drawScene(subState);
                        break;
                    case SCENE_OPTIONS:
                        drawOptions();
                        break;
                    case SCENE_HELP:
                        drawHelp();
                        break;
                    case SCENE_ABOUT:
                        drawAboutPage();
                        break;
                    case SCENE_GAME_MENU:
                        drawGameMenu();
                        break;
                    case SCENE_LOADING:
                        drawLoadingPercent();
                        break;
                    case SCENE_EXIT_CONFIRM:
                        drawExitConfirm();
                        break;
                    case SCENE_IMAGE:
                        drawSplashImage();
                        break;
                    default:
                        break;
                }
                // Dialog and wipe/caption layers are drawn after the scene, so they sit on top of
                // whichever scene is showing.
                drawDialog(gfx);
                drawMessage();
            }
        } catch (Exception e) {
            // An exception abandons the rest of this frame's drawing; the next repaint starts
            // afresh.
            System.out.println(e);
            gfx = null;
            return;
        }
        gfx = null;
    }

    // ==================== 游戏主循环 ====================

    /**
     * 游戏主循环线程
     */
    public void run() {
        // The loop runs until something sets GameUtil.stopRequested to true. updateQuit, SCENE_QUIT and
        // shutdown all do that.
        while (!GameUtil.stopRequested) {
            // While running is false, for example while the canvas is hidden, the loop only yields
            // and keeps the thread alive until showNotify sets the flag again.
            Thread.yield();
            if (running) {
                long frameStart = System.currentTimeMillis();
                try {
                    // Update first, then a repaint that blocks until it is drawn, so each frame's
                    // logic is on screen before the frame counter advances.
                    updateGame();
                    repaintNow();
                    if (GameUtil.enabled) {
                        GameUtil.frameCounter++;
                        // elapsedTime counts only play frames with no dialog open. When it passes
                        // 12 (that is, at 13), GameUtil.tickTimer runs and the count restarts, so
                        // the timer ticks about once per 13 play frames.
                        if (screenState == SCENE_GAME && uiMode == 0) {
                            GameUtil.elapsedTime++;
                        }
                        if (GameUtil.elapsedTime > 12L) {
                            GameUtil.tickTimer(false);
                            GameUtil.elapsedTime = 0L;
                        }
                    }

                    long elapsed;
                    // Busy-waits with yields until frameDelayMs has passed; 1000 / 12 is 83 in
                    // integer division. A negative elapsed time, from the clock stepping back,
                    // also ends the wait.
                    do {
                        Thread.yield();
                        elapsed = System.currentTimeMillis() - frameStart;
                    } while (elapsed < frameDelayMs && elapsed >= 0L);
                } catch (Exception e) {
                    // An exception in update or draw is printed, and the loop continues with the
                    // next frame.
                    e.printStackTrace();
                }
            }
        }
        // The finally block runs shutdown on both return paths, whether the platform request
        // succeeds or throws.
        if (openUrlOnQuit) {
            try {
                GMIDlet.instance.platformRequest(gameUrl);
                return;
            } catch (ConnectionNotFoundException e) {
                return;
            } finally {
                shutdown();
            }
        }
        shutdown();
    }

    private void shutdown() {
        // Sets the stop flag for callers that reach this without it, then releases images and
        // players before the MIDlet quits.
        GameUtil.stopRequested = true;
        GameUtil.releaseImages();
        releaseMusic();
        GMIDlet.quit();
    }

    public void repaintNow() {
        repaint();
        // serviceRepaints blocks until paint has run, keeping drawing in step with this thread.
        serviceRepaints();
    }

    public void sleepMs(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void updateGame() throws Exception {
        // Edges are computed first, even while paused, so the unpausing press is seen.
        updateEdges();
        if (paused) {
            // Only the code 7 key ends the pause.
            if (wasPressedEdge(131072)) {
                resumeMusic();
                needsRepaint = true;
                paused = false;
            }
            return;
        }
        // Retries once per failure, only from the main menu onward and while the device reports
        // sound available.
        if (musicError && soundOn && screenState >= SCENE_MAIN_MENU) {
            musicError = false;
            resumeMusic();
        }
        // While a wipe is active, scene updates stop and updateMessage drives the transition.
        if (GameUtil.wipeActive) {
            updateMessage();
            return;
        }
        // An open dialog takes over the frame until it closes, unless uiBusy is set.
        if (uiMode != 0 && !uiBusy) {
            updateDialog();
            return;
        }
        switch (screenState) {
            case SCENE_LOGO:
                // The logo scene lasts a single frame before loading starts.
                setScene(SCENE_LOADING);
                break;
            case SCENE_TITLE:
                updateTitle();
                break;
            case SCENE_MAIN_MENU:
                updateMainMenu();
                break;
            case SCENE_GAME:
                // A running flow owns the game frame. Otherwise its wait countdown ticks, and when
                // it reaches zero the flow resumes and the scene update is skipped for this frame.
                if (Flow.state == Flow.STATE_RUNNING) {
                    Flow.runLoop();
                    break;
                }
                if (Flow.waitTarget > 0) {
                    Flow.waitTarget = Math.max(0, Flow.waitTarget - 1);
                }
                if (Flow.state == Flow.STATE_WAIT_TARGET && Flow.waitTarget == 0) {
                    Flow.tryResume();
                    return;
                }
                handleScene(subState);
                break;
            case SCENE_OPTIONS:
                updateOptions();
                break;
            case SCENE_HELP:
                updateHelp();
                break;
            case SCENE_ABOUT:
                updateAboutPage();
                break;
            case SCENE_GAME_MENU:
                updateGameMenu();
                break;
            case SCENE_LOADING:
                loadAssets();
                break;
            case SCENE_EXIT_CONFIRM:
                updateExit();
                break;
            case SCENE_IMAGE:
                updateQuit();
                break;
            case SCENE_QUIT:
                GameUtil.stopRequested = true;
                break;
            default:
                break;
        }
    }

    // ==================== 游戏状态方法 ====================

    public static boolean canSaveGame() {
        if (!GameMap.mapReady || bossMode) {
            return false;
        }
        // Saving needs the hero standing (mode 0), not locked, no running flow, and a map
        // other than 10.
        return hero.mode == 0 && !hero.locked && GameMap.currentMap != 10 && Flow.state == Flow.STATE_STOPPED;
    }

    /**
     * Passing true creates the store if it is missing, and any record counts as a save. An
     * exception leaves the result false.
     */
    boolean hasSaveRecord() {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("mlfh", true);
            if (rs.getNumRecords() > 0) {
                result = true;
            } else {
                result = false;
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    boolean loadGame(int recordId) {
        return saveOrLoad(false, recordId);
    }

    boolean saveGame(int recordId) {
        // The check result is also kept in canSave.
        canSave = canSaveGame();
        if (!canSave) {
            System.out.println("Can't Save");
            return false;
        }
        // The current map's object states are copied into GameMap's arrays before serialising, so
        // the live map is included.
        GameMap.saveObjectStates(GameMap.currentMap);
        if (!saveOrLoad(true, recordId)) {
            return false;
        }
        System.out.println("Game Saved");
        return true;
    }

    /**
     * The record is a fixed sequence of ints and booleans: chapter, map, hero fields, shield,
     * toggle, snow, fade and key flags, key slots, flags, event flags, then a map count followed
     * by an object-triple list per map. The load branch reads the same sequence, so any change on
     * one side must be mirrored on the other.
     */
    boolean saveOrLoad(boolean isSave, int recordId) {
        DataInputStream dis = null;
        DataOutputStream dos = null;
        RecordStore rs = null;
        boolean done = true;
        try {
            byte[] data = null;
            rs = RecordStore.openRecordStore("mlfh", true);
            if (isSave) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeInt(chapter);
                dos.writeInt(GameMap.currentMap);
                dos.writeInt(hero.gridX);
                dos.writeInt(hero.gridY);
                dos.writeInt(hero.state);
                dos.writeInt(hero.mode);
                dos.writeInt(hero.health);
                dos.writeInt(hero.toggleState);
                dos.writeInt(hero.variant);
                dos.writeBoolean(GameScreen2.shieldOn);
                dos.writeBoolean(hero.toggleEnabled);
                dos.writeBoolean(GameMap.snowEnabled);
                dos.writeInt(GameMap.fadeLevel);
                dos.writeBoolean(GameScreen2.hasRedKey);
                dos.writeBoolean(GameScreen2.hasBlueKey);
                for (int i = 0; i < GameScreen2.KEY_SLOTS; i++) {
                    dos.writeBoolean(GameScreen2.keysCollected[i]);
                }
                for (int i = 0; i < flagCount; i++) {
                    dos.writeBoolean(flags[i]);
                }
                for (int i = 0; i < eventFlagCount; i++) {
                    dos.writeBoolean(eventFlags[i]);
                }
                dos.writeShort(GameMap.mapCount);
                for (int i = 0; i < GameMap.mapCount; i++) {
                    if (GameMap.objectStates == null || GameMap.objectStates[i] == null) {
                        dos.writeShort(0);
                    } else {
                        int count = GameMap.objectStates[i].length;
                        dos.writeShort(count);
                        for (int j = 0; j < count; j++) {
                            dos.writeInt(GameMap.initialObjectFlags[i][j]);
                            dos.writeInt(GameMap.objectStates[i][j]);
                            dos.writeInt(GameMap.objectParams[i][j]);
                        }
                    }
                }
                dos.flush();
                data = baos.toByteArray();
                // The first save adds two identical records. In a new MIDP store these get ids 1
                // and 2, so the record id 2 passed by callers then works with setRecord, which
                // every later save uses.
                if (hasSave) {
                    rs.setRecord(recordId, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                    rs.addRecord(data, 0, data.length);
                }
                baos.close();
                dos.close();
                baos = null;
                dos = null;
                data = null;
                hasSave = true;
            } else if (hasSave) {
                data = rs.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // resetGame runs before reading, so anything not stored in the record starts from
                // its reset value. loadingSave marks the span being restored.
                loadingSave = true;
                resetGame();
                chapter = dis.readInt();
                GameMap.currentMap = dis.readInt();
                hero.gridX = dis.readInt();
                hero.gridY = dis.readInt();
                hero.state = dis.readInt();
                hero.mode = dis.readInt();
                hero.health = dis.readInt();
                hero.toggleState = dis.readInt();
                hero.variant = dis.readInt();
                GameScreen2.shieldOn = dis.readBoolean();
                hero.toggleEnabled = dis.readBoolean();
                GameMap.snowEnabled = dis.readBoolean();
                GameMap.fadeLevel = dis.readInt();
                GameScreen2.hasRedKey = dis.readBoolean();
                GameScreen2.hasBlueKey = dis.readBoolean();
                for (int i = 0; i < GameScreen2.KEY_SLOTS; i++) {
                    GameScreen2.keysCollected[i] = dis.readBoolean();
                }
                for (int i = 0; i < flagCount; i++) {
                    flags[i] = dis.readBoolean();
                }
                for (int i = 0; i < eventFlagCount; i++) {
                    eventFlags[i] = dis.readBoolean();
                }
                // mapCount comes from the record, and the three object arrays are rebuilt at that
                // size. A count of 0 restores a null entry, matching the save side, which writes 0
                // for null.
                GameMap.mapCount = dis.readShort();
                GameMap.initialObjectFlags = new int[GameMap.mapCount][];
                GameMap.objectStates = new int[GameMap.mapCount][];
                GameMap.objectParams = new int[GameMap.mapCount][];
                for (int i = 0; i < GameMap.mapCount; i++) {
                    int count = dis.readShort();
                    if (count == 0) {
                        GameMap.initialObjectFlags[i] = null;
                        GameMap.objectStates[i] = null;
                        GameMap.objectParams[i] = null;
                    } else {
                        GameMap.initialObjectFlags[i] = new int[count];
                        GameMap.objectStates[i] = new int[count];
                        GameMap.objectParams[i] = new int[count];
                        for (int j = 0; j < count; j++) {
                            GameMap.initialObjectFlags[i][j] = dis.readInt();
                            GameMap.objectStates[i][j] = dis.readInt();
                            GameMap.objectParams[i][j] = dis.readInt();
                        }
                    }
                }
                loadingSave = false;
                dis.close();
                bais.close();
                dis = null;
                bais = null;
                data = null;
                // Shield visuals and the map are rebuilt from the restored fields before the scene
                // changes.
                hero.setShield(GameScreen2.shieldOn);
                GameMap.loadMap(GameMap.currentMap, hero.gridX, hero.gridY,
                        hero.state);
                // The scene change waits for a wipe, while subState switches to play straight
                // away, so the first frame after the wipe is gameplay.
                switchScene(SCENE_GAME, 2);
                setSubScene(SUB_PLAY, -1);
            }
        } catch (Exception e) {
            // Any exception, including one partway through reading after resetGame, makes the
            // result false; the store is still closed below.
            e.printStackTrace();
            done = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return done;
    }

    // ==================== 场景切换方法 ====================

    void switchScene(int newScene, int transitionType) {
        // A negative transition type switches at once. Otherwise the switch is deferred:
        // transitionAction 1 marks it, and updateMessage completes it when the wipe finishes.
        if (transitionType < 0) {
            // A pending action is cleared only when it is a scene switch (1), so other pending
            // wipe actions survive an immediate scene change.
            if (GameUtil.transitionAction == 1) {
                GameUtil.transitionAction = 0;
            }
            pendingScene = -1;
            setScene(newScene);
        } else {
            GameUtil.transitionAction = 1;
            pendingScene = newScene;
            GameUtil.startWipe(transitionType, false, 2, 0);
        }
    }

    void setScene(int newScene) {
        try {
            // Re-entering the scene that is already current pushes nothing.
            if (screenState != newScene) {
                stackPush(screenState);
            }

            needsRepaint = true;
            // Init code runs while screenState still holds the old scene, after that scene has
            // been pushed; options relies on this when it peeks at the stack.
            switch (newScene) {
                case SCENE_TITLE:
                    enterTitlePhase(0);
                    break;
                case SCENE_EMPTY:
                    flowCounter = 0;
                    break;
                case SCENE_MAIN_MENU:
                    // The main menu and the game clear the stack right after the push, so they
                    // have no back history.
                    clearStack();
                    initMainMenu();
                    break;
                case SCENE_GAME:
                    clearStack();
                    break;
                case SCENE_OPTIONS:
                    initOptions();
                    break;
                case SCENE_HELP:
                    initHelpPage();
                    break;
                case SCENE_ABOUT:
                    initAboutPage();
                    break;
                case SCENE_GAME_MENU:
                    initGameMenu();
                    break;
                case SCENE_LOADING:
                    startLoading();
                    break;
                case SCENE_IMAGE:
                    GameUtil.loadMoreGameImage();
                    break;
                default:
                    break;
            }

            // Input is cleared so the press that caused the change does not act again in the new
            // scene.
            clearInput();
            // Cast to byte; ids up to 100 fit.
            screenState = (byte) newScene;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void setSubScene(int newSubScene, int transitionType) {
        if (transitionType < 0) {
            // An immediate sub-scene change leaves transitionAction at 1 if a scene transition is still
            // pending, so that transition is not cancelled.
            if (GameUtil.transitionAction != 1) {
                GameUtil.transitionAction = 0;
            }
            pendingSubScene = -1;
            initSubScene(newSubScene);
        } else {
            GameUtil.transitionAction = 2;
            pendingSubScene = newSubScene;
            GameUtil.startWipe(transitionType, false, 2, 0);
        }
    }

    /**
     * Story sub-scenes lay out their text before subState changes; any other id only sets
     * subState.
     */
    void initSubScene(int newSubScene) {
        switch (newSubScene) {
            case SUB_INTRO:
            case SUB_ENDING:
            case SUB_DEFEAT:
                initStoryText(newSubScene);
                break;
            default:
                break;
        }
        subState = newSubScene;
    }

    void handleScene(int subScene) throws Exception {
        switch (subScene) {
            case SUB_PLAY:
                // The code 6 key opens the in-game menu with no wipe. setScene pushes SCENE_GAME,
                // so the menu's back action returns here.
                if (wasPressedEdge(65536)) {
                    switchScene(SCENE_GAME_MENU, -1);
                } else if (wasPressedEdge(131072)) {
                    // The code 7 key is checked before inputBlocked clears input, so a minigame
                    // can still be skipped while input is blocked.
                    if (inMinigame) {
                        skipMinigame();
                    } else {
                        pauseMusic();
                        paused = true;
                    }
                } else {
                    // While inputBlocked is set, input is cleared every frame, so the world sees
                    // no keys.
                    if (inputBlocked) {
                        clearInput();
                    }
                    updateWorld();
                }
                break;
            case SUB_INTRO:
            case SUB_ENDING:
            case SUB_DEFEAT:
                updateStoryPage();
                break;
            default:
                break;
        }
        // The camera and the effect and blink timers update on every game frame, story pages
        // included.
        updateCamera();
    }

    void drawScene(int subScene) throws Exception {
        switch (subScene) {
            case SUB_PLAY:
                // The key prompt is drawn after whichever effect type applies.
                switch (effectType) {
                    case 0:
                        drawWorld();
                        break;
                    case 1:
                        GameUtil.fillClippedRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT, effectColorA);
                        break;
                    case 2:
                        // Example: with effectTimer 4, 3, 2, 1 the screen shows world, fill,
                        // world, fill; at 0 the effect clears itself.
                        if (effectTimer > 0) {
                            if ((effectTimer & 1) == 0) {
                                drawWorld();
                            } else {
                                GameUtil.fillClippedRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT, effectColorA);
                            }
                        } else {
                            clearEffect();
                        }
                        break;
                    case 3:
                        if (effectTimer > 0) {
                            GameUtil.fillClippedRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT, (effectTimer & 1) == 1 ? effectColorB : effectColorC);
                        } else {
                            clearEffect();
                        }
                        break;
                    default:
                        break;
                }
                drawKeyPrompt();
                break;
            case SUB_INTRO:
            case SUB_ENDING:
            case SUB_DEFEAT:
                drawStoryPage();
                break;
            default:
                break;
        }

    }

    // ==================== 游戏初始化方法 ====================

    void resetGame() {
        // resetPlayState runs first, so no screen effect or pending pan survives a reset.
        resetPlayState();
        GameMap.clearMap();
        GameMap.placeObject(mainSprite, 0, 0);
        GameMap.placeObject(altSprite, 0, 0);
        GameMap.placeObject(partnerSprite, 0, 0);
        // The partner is reconfigured on every reset: object type 3, animation set 14, move range
        // 3, and its overlay hidden.
        partnerSprite.objectType = 3;
        partnerSprite.setAnimationSet(14);
        partnerSprite.initState(0, 0);
        partnerSprite.moveRange = 3;
        partnerSprite.hideOverlay();
        for (int i = 0; i < flagCount; i++) {
            flags[i] = false;
        }
        for (int i = 0; i < eventFlagCount; i++) {
            eventFlags[i] = false;
        }
        hero.resetKeys();
        hero.setShield(false);
        hero.toggleEnabled = false;
        hero.toggleState = 0;
        // Any running script stops and any minigame ends, which also unblocks input.
        Flow.stopScript();
        endMinigame();
    }

    void restartGame() {
        // resetGame has just cleared every event flag, so tryStartEvent(0) starts event 0 on every
        // restart.
        hero.initType(0);
        resetGame();
        GameMap.disableSnow();
        hideKeyPrompt();
        tryStartEvent(0);
        // Inside the game only the sub-scene wipes. From any other scene the scene wipes, and the
        // sub-scene changes at once so play follows the wipe.
        if (screenState == SCENE_GAME) {
            setSubScene(SUB_PLAY, 2);
        } else {
            switchScene(SCENE_GAME, 2);
            setSubScene(SUB_PLAY, -1);
        }
    }

    /**
     * 显示有标题的对话框
     *
     * @param type    对话框类型，小于0表示不显示头像
     * @param message 显示的消息文本
     */
    public void showDialog(int type, String message) {
        // The box is centred horizontally with its y at the screen bottom, and text slot 1 is laid
        // out inside its push rectangle.
        dialogBoxPanel.setPosition(GameUtil.screenDims[8], GameUtil.screenDims[5]);
        dialogBoxPanel.setAnimation(0);
        dialogBoxPanel.reloadFrame();
        GameUtil.initText(1, message, dialogBoxPanel.pushX, dialogBoxPanel.pushY, dialogBoxPanel.pushW, dialogBoxPanel.pushH);
        dialogPanel.posY = dialogBoxPanel.hurtY;
        dialogType = type;
        if (type >= 0) {
            dialogPanel.setAnimation(dialogType);
            // Portrait x: types 0-3 sit at the left edge, 8-11 at the centre, and other
            // non-negative types at the screen width. A negative type gets no portrait, and
            // drawDialog then skips it.
            if (dialogType < 0 || dialogType > 3) {
                if (dialogType >= 8 && dialogType <= 11) {
                    dialogPanel.posX = GameUtil.screenDims[8];
                } else {
                    dialogPanel.posX = GameUtil.screenDims[4];
                }
            } else {
                dialogPanel.posX = 0;
            }
        }
        // Setting uiMode to 1 makes updateGame send the following frames to updateDialog.
        uiMode = 1;
        uiBusy = false;
    }

    /**
     * 显示帮助页对话框
     *
     * @param text 帮助文本
     */
    public void showHelp(String text) {
        // Text is laid out in animation 1's rectangle at the screen centre, the panel's resting
        // layout. The panel then switches to animation 0 at y 0, so updateDialog slides it down.
        helpPanel.setPosition(GameUtil.screenDims[8], GameUtil.screenDims[11]);
        helpPanel.setAnimation(1);
        GameUtil.initTextAtTop(1, text, helpPanel.pushX, helpPanel.pushY, helpPanel.pushW, helpPanel.pushH);
        helpPanel.setAnimation(0);
        helpPanel.setPosition(GameUtil.screenDims[8], 0);
        uiMode = 2;
        uiBusy = false;
    }

    /**
     * 显示消息对话框
     *
     * @param message 消息内容
     */
    public void showMessage(String message) {
        showDialog(-1, message);
    }

    /**
     * 显示滚动文本对话框
     *
     * @param message 消息内容
     */
    public void showScrollDialog(String message) {
        // Same pattern: text is laid out in animation 4's rectangle, with the bottom of that
        // rectangle as the scroll limit, then animation 3 opens the panel.
        helpPanel.setPosition(GameUtil.screenDims[8], GameUtil.screenDims[11]);
        helpPanel.setAnimation(4);
        GameUtil.initTextScrollable(1, message, helpPanel.pushX, helpPanel.pushY, helpPanel.pushW, helpPanel.pushH, helpPanel.pushY + helpPanel.pushH);
        helpPanel.setAnimation(3);
        uiMode = 4;
        uiBusy = false;
    }

    /**
     * 更新对话框状态
     */
    public void updateDialog() {
        switch (uiMode) {
            case 1:
                // The dialog closes or accepts only when the confirm key (262176) is pressed and
                // nextPage(1) returns false; otherwise it stays open.
                if (!wasPressedEdge(262176) || GameUtil.nextPage(1)) {
                    break;
                }
                if (dialogAccepted) {
                    dialogYes();
                    break;
                }
                closeDialog();
                break;
            case 2:
                if (helpPanel.animIndex == 0) {
                    // Slides down in growing steps. With a target of 160 from y 0, the positions
                    // are 6, 18, 36, 60, 90, 126, then 160 after clamping; scrollStep resets to 6
                    // for the next help panel.
                    helpPanel.posY = Math.min(GameUtil.screenDims[11], helpPanel.posY + scrollStep);
                    scrollStep += 6;
                    if (helpPanel.posY == GameUtil.screenDims[11]) {
                        scrollStep = 6;
                        helpPanel.setAnimation(2);
                        break;
                    }
                    break;
                } else if (helpPanel.animIndex == 2) {
                    if (helpPanel.animFinished) {
                        helpPanel.setAnimation(1);
                        break;
                    }
                    break;
                } else if (helpPanel.animIndex != 1) {
                    break;
                } else if (!wasPressedEdge(262176)) {
                    break;
                } else {
                    if (dialogAccepted) {
                        Flow.tryResume();
                    }
                    closeDialog();
                    break;
                }
            case 3:
            default:
                break;
            case 4:
                // Animation 3 opens the panel, 4 scrolls until stepScrollY reports the end or
                // confirm is pressed, 5 closes it; after that the flow resumes if accepted and the
                // dialog closes.
                switch (helpPanel.animIndex) {
                    case 3:
                        if (helpPanel.animFinished) {
                            helpPanel.setAnimation(4);
                            break;
                        }
                        break;
                    case 4:
                        if (!GameUtil.stepScrollY(1) || wasPressedEdge(262176)) {
                            helpPanel.setAnimation(5);
                            break;
                        }
                        break;
                    case 5:
                        if (helpPanel.animFinished) {
                            if (dialogAccepted) {
                                Flow.tryResume();
                            }
                            closeDialog();
                            break;
                        }
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * 绘制对话框
     *
     * @param g 图形上下文
     */
    public void drawDialog(Graphics g) {
        // Mode 3 draws nothing here.
        if (uiMode != 0) {
            switch (uiMode) {
                case 1:
                    // The box background is filled with backColor under the box art, then text
                    // slot 1 is drawn in textColor.
                    GameUtil.fillClippedRect(dialogBoxPanel.pushX, dialogBoxPanel.pushY, dialogBoxPanel.pushW, dialogBoxPanel.pushH, backColor);
                    dialogBoxPanel.draw();
                    GameUtil.drawTextSlot(1, textColor, true);
                    if (dialogType >= 0) {
                        dialogPanel.draw();
                        break;
                    }
                    break;
                case 2:
                    helpPanel.draw();
                    if (helpPanel.animIndex != 0) {
                        // Text appears only once the slide-in animation 0 is over.
                        GameUtil.drawLines(1, GameUtil.slotCurrentLine[1], 0, 17, helpPanel.pushX, helpPanel.pushY, helpPanel.pushW, helpPanel.pushH);
                        break;
                    }
                    break;
                case 3:
                default:
                    break;
                case 4:
                    helpPanel.draw();
                    if (helpPanel.animIndex == 4) {
                        // Scrolled text is drawn only during animation 4, not while the panel
                        // opens or closes.
                        GameUtil.drawScrollingText(1, 0, 20);
                    }
                    break;
            }
        }
    }

    /**
     * 对话框确认回调
     */
    public void dialogYes() {
        // If no flow resumes, the dialog closes now; otherwise it stays until updateDialog closes
        // it.
        dialogAccepted = true;
        if (!Flow.tryResume()) {
            closeDialog();
        }
    }

    /**
     * 关闭对话框
     */
    public void closeDialog() {
        // Resets text slot 1 and all dialog state, so from the next frame updateGame's scene
        // dispatch runs again.
        GameUtil.resetSlot(1);
        uiMode = 0;
        uiBusy = false;
        dialogAccepted = false;
    }

    /**
     * 设置消息计时器
     *
     * @param duration 持续时间（帧数）
     */
    public void setMessageTimer(int duration) {
        // Action 5 makes updateMessage count this down once the current wipe finishes, then clear
        // the caption and reveal the scene.
        messageTimer = duration;
        GameUtil.transitionAction = 5;
    }

    /**
     * 显示地图标题消息
     *
     * @param mapId 地图编号
     */
    public void showMapTitle(int mapId) {
        switch (mapId) {
            case 0:
                // Only map 0 has a caption, chosen by chapter. Other maps set the timer to 0, so
                // updateMessage clears at once on the next finished frame.
                if (chapter == 0) {
                    messageBuffer.append("达特村");
                } else if (chapter == 1) {
                    messageBuffer.append("3天后");
                } else if (chapter == 2) {
                    messageBuffer.append("十年后");
                }
                // 15 frames is about 1.2 seconds at the loop's 83 ms frames.
                setMessageTimer(15);
                messageVisible = true;
                break;
            default:
                setMessageTimer(0);
                break;
        }
    }

    /**
     * 清除消息
     */
    public void clearMessage() {
        messageTimer = 0;
        messageVisible = false;
        // showMapTitle appends to this buffer, so it must be emptied here or captions would run
        // together.
        messageBuffer.delete(0, messageBuffer.length());
    }

    /**
     * 处理转场结束后的操作
     */
    public void updateMessage() {
        // Called every frame while a wipe is active. Nothing happens until the wipe has finished,
        // except the hero update for action 4 below.
        if (GameUtil.wipeFinished()) {
            if (messageTimer > 0) {
                // The caption countdown ticks on each finished frame and is read by action 5.
                messageTimer = Math.max(0, messageTimer - 1);
            }
            // transitionAction chooses what runs after a transition effect. 0 stop, 1 pending scene, 2
            // pending sub-scene, 3 pending map load, 4 warp, 5 map title timer, 6 pending screen
            // choice, 7 pending minigame.
            switch (GameUtil.transitionAction) {
                case 0:
                    GameUtil.stopWipe();
                    return;
                case 1:
                    // Completes the deferred switch, then starts wipe type 3 with its flag set to
                    // true, which runs after the change.
                    switchScene(pendingScene, -1);
                    GameUtil.startWipe(3, true, 2, 0);
                    return;
                case 2:
                    setSubScene(pendingSubScene, -1);
                    GameUtil.startWipe(3, true, 2, 0);
                    return;
                case 3:
                    // Action 3 leaves transitionAction for showMapTitle to replace with 5, so the
                    // wipe stays until the caption timer ends.
                    GameMap.loadMap(GameMap.pendingMapId, GameMap.pendingX,
                            GameMap.pendingY, GameMap.pendingDir);
                    showMapTitle(GameMap.pendingMapId);
                    return;
                case 4:
                    hero.respawnAtCheckpoint();
                    GameUtil.transitionAction = 0;
                    GameUtil.startWipe(3, true, 2, 0);
                    return;
                case 5:
                    // Waits on the caption timer with the wipe finished; drawMessage shows the
                    // caption meanwhile.
                    if (messageTimer == 0) {
                        clearMessage();
                        GameUtil.transitionAction = 0;
                        GameUtil.startWipe(3, true, 2, 0);
                        return;
                    }
                    return;
                case 6:
                    if (forceNext) {
                        applyChoice(pendingIndex);
                    } else {
                        cancelChoice(pendingIndex);
                    }
                    GameUtil.transitionAction = 0;
                    GameUtil.startWipe(3, true, 2, 0);
                    return;
                case 7:
                    initMinigame(minigameId);
                    GameUtil.transitionAction = 0;
                    GameUtil.startWipe(3, true, 2, 0);
                    return;
                default:
                    return;
            }
        } else if (GameUtil.transitionAction == 4) {
            hero.update();
        }

    }

    /**
     * 绘制转场效果和消息
     */
    public void drawMessage() {
        // The wipe is drawn every frame; GameUtil decides whether anything shows.
        GameUtil.drawWipe();
        if (GameUtil.transitionAction == 4) {
            hero.render();
        }
        // The caption is centred at one third of the height and shows only once the wipe has
        // finished.
        if (GameUtil.wipeFinished() && messageVisible) {
            GameUtil.drawText(gfx, messageBuffer.toString(), GameUtil.screenDims[8], GameUtil.screenDims[12], 17, 0xFFFFFF);
        }
    }

    /**
     * 清除所有按钮
     */
    public void clearButtons() {
        // Drops all seven button slots; each menu init recreates the buttons it needs.
        for (int i = 0; i < MENU_COUNT; i++) {
            buttons[i] = null;
        }
    }

    /**
     * 初始化剧情文本
     *
     * @param subScene 剧情类型
     */
    void initStoryText(int subScene) {
        switch (subScene) {
            case SUB_INTRO:
                // The intro box starts at y 30, spanning the width minus 10 and the height minus
                // 80; on 240x320 that is 230 by 240 with a scroll limit of 270. Ending and defeat
                // use the height minus 160, which is 160 with a limit of 190.
                GameUtil.initTextScrollable(1, introText, 5, 30, GameUtil.screenDims[4] - 10, GameUtil.screenDims[5] - 80, 30 + GameUtil.screenDims[5] - 80);
                break;
            case SUB_ENDING:
                GameUtil.initTextScrollable(1, endingText, 5, 30, GameUtil.screenDims[4] - 10, GameUtil.screenDims[5] - 160, 30 + GameUtil.screenDims[5] - 160);
                break;
            case SUB_DEFEAT:
                GameUtil.initTextScrollable(1, apologyText, 5, 30, GameUtil.screenDims[4] - 10, GameUtil.screenDims[5] - 160, 30 + GameUtil.screenDims[5] - 160);
                // Defeat also shows portrait animation 1, at x 0 on the bottom edge.
                dialogPanel.setAnimation(1);
                dialogPanel.setPosition(0, GameUtil.screenDims[5]);
                break;
            default:
                break;
        }

    }

    /**
     * 处理剧情文本滚动和跳过
     */
    void updateStoryPage() {
        // Holding the 4100 keys moves the text back 2 per frame, and holding the 16640 keys adds
        // 1, on top of stepScrollY's own step.
        if (isHeld(4100)) {
            GameUtil.scrollY -= 2;
        } else if (isHeld(16640)) {
            GameUtil.scrollY++;
        }
        // The page ends when stepScrollY reports the end or the code 7 key skips. The intro then
        // starts play through restartGame, and ending and defeat wipe to the main menu.
        if (!GameUtil.stepScrollY(1) || wasPressedEdge(131072)) {
            if (subState == SUB_INTRO) {
                restartGame();
            } else if (subState == SUB_ENDING || subState == SUB_DEFEAT) {
                switchScene(SCENE_MAIN_MENU, 2);
            }
        }
    }

    /**
     * 绘制剧情文本和跳过提示
     */
    void drawStoryPage() {
        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], 0x000000);
        GameUtil.drawScrollingText(1, 0xFFFFFF, 20);
        switch (subState) {
            case SUB_DEFEAT:
                dialogPanel.draw();
                break;
            default:
                break;
        }
        // Anchor 40 is RIGHT|BOTTOM, so the skip label sits in the bottom-right corner.
        GameUtil.drawText(gfx, "跳过", GameUtil.screenDims[4], GameUtil.screenDims[5], 40, 0xffffff);
    }

    /**
     * 绘制空场景
     */
    void drawEmpty() {
    }

    /**
     * 启动加载流程
     */
    void startLoading() {
        loadProgress = 0;
        // Progress restarts at 0, and the sine table is built on entering the loading scene.
        GameUtil.loadSinTable();
    }

    /**
     * 分步加载游戏资源
     */
    void loadAssets() {
        // Drawn before each step, so the current percentage stays on screen during a slow step.
        repaintNow();
        try {
            // One step runs per frame, and the step number doubles as the displayed percentage. An
            // exception leaves loadProgress unchanged, so the same step runs again next frame.
            switch (loadProgress) {
                case 0:
                    screenOrigin = new Rect(0, 0);
                    cameraView = new Rect(0, 0, GameConstants.VIEW_WIDTH, GameConstants.VIEW_HEIGHT);
                    cameraCentre = new Rect(120, 160);
                    cameraBounds = new Rect();
                    // Whether a save exists is read only here; after that, saveOrLoad sets hasSave
                    // itself.
                    hasSave = hasSaveRecord();
                    loadProgress = 10;
                    break;
                case 10:
                    GameMap.initGame();
                    loadProgress = 16;
                    break;
                case 16:
                    GameUtil.loadText();
                    loadProgress = 22;
                    break;
                case 22:
                    Flow.playIntro();
                    loadProgress = 30;
                    break;
                case 30:
                    GameUtil.loadAnimSet(-1);
                    loadProgress = 40;
                    break;
                case 40:
                    GameUtil.loadImages(8);
                    GameUtil.loadImages(9);
                    GameUtil.loadImages(10);
                    loadProgress = 55;
                    break;
                case 55:
                    loadMusic();
                    loadProgress = 67;
                    break;
                case 67:
                    loadProgress = 80;
                    break;
                case 80:
                    loadProgress = 85;
                    break;
                case 85:
                    // The hero and the holders must exist before title phase 0, which positions
                    // the hero.
                    hero = new GameScreen2(1);
                    mainSprite = Piece.createHolder(2, 1, 0, 0);
                    partnerSprite = Piece.createHolder(3, 0, 0, 0);
                    altSprite = Piece.createHolder(4, 0, 0, 0);
                    buttons = new FrameHitboxes[MENU_COUNT];
                    barPanel = new FrameHitboxes(8);
                    loadProgress = 92;
                    break;
                case 92:
                    helpPanel = new FrameHitboxes(46);
                    helpPanel.setPosition(GameUtil.screenDims[8], GameUtil.screenDims[11]);
                    helpPanel.setAnimation(0);
                    loadProgress = 95;
                    break;
                case 95:
                    dialogBoxPanel = new FrameHitboxes(7);
                    // The box starts below the bottom edge by its own height.
                    dialogBoxPanel.setPosition(GameUtil.screenDims[8], GameUtil.screenDims[5] + dialogBoxPanel.hurtH);
                    dialogBoxPanel.setAnimation(0);
                    loadProgress = 98;
                    break;
                case 98:
                    dialogPanel = new FrameHitboxes(3);
                    dialogPanel.setAnimation(0);
                    GameMap.scriptActor = new MapUnit(55);
                    GameMap.scriptActor.visible = false;
                    leftIcon = new FrameHitboxes(1);
                    rightIcon = new FrameHitboxes(58);
                    hudPanel = new FrameHitboxes(45);
                    loadProgress = 100;
                    break;
                case 100:
                    // Step 100 holds 100 ms so the full percentage shows, then goes to the title
                    // with no wipe.
                    sleepMs(100);
                    switchScene(SCENE_TITLE, -1);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 绘制加载百分比
     */
    void drawLoadingPercent() {
        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], 0x000000);
        gfx.setFont(GameUtil.font);
        // Drawn at the screen centre plus one character width, 40 pixels above the bottom,
        // anchored right-bottom, in green.
        GameUtil.drawText(gfx, new StringBuffer().append(String.valueOf(loadProgress)).append("%").toString(), GameUtil.screenDims[8] + GameUtil.screenDims[6], GameUtil.screenDims[5] - 40, 40, 0x00ff00);
    }

    /**
     * 初始化片头阶段
     *
     * @param phase 片头阶段
     */
    public void enterTitlePhase(int phase) {
        switch (phase) {
            case 0:
                // Phase 0 builds the title animation: the boss at the screen centre and the hero
                // 24 pixels left and 12 below, both added to activeObjects. Event 24 starts only
                // if it has not been flagged yet.
                GameMap.loadAuxImages(11);
                bossSprite = new MobileUnit();
                bossSprite.objectType = 11;
                bossSprite.variant = 1;
                bossSprite.setAnimationSet(21);
                bossSprite.initState(2, 17);
                GameMap.moveObjectTo(bossSprite, GameUtil.screenDims[8], GameUtil.screenDims[11]);
                GameMap.moveObjectTo(hero, GameUtil.screenDims[8] - 24, GameUtil.screenDims[11] + 12);
                hero.initState(0, 0);
                GameMap.activeObjects.addElement(bossSprite);
                GameMap.activeObjects.addElement(hero);
                GameMap.sortObjects();
                tryStartEvent(24);
                break;
            case 2:
                GameUtil.loadCoverImage();
                break;
            default:
                break;
        }
        titlePhase = phase;
    }

    /**
     * 更新片头
     */
    public void updateTitle() {
        switch (titlePhase) {
            case 0:
                // Input is cleared every frame of phases 0 and 1, so no key can skip the
                // animation; only phase 2 reads keys.
                clearInput();
                // Same flow-driving pattern as the game scene in updateGame.
                if (Flow.state == Flow.STATE_RUNNING) {
                    Flow.runLoop();
                } else {
                    if (Flow.waitTarget > 0) {
                        Flow.waitTarget = Math.max(0, Flow.waitTarget - 1);
                    }
                    if (Flow.state == Flow.STATE_WAIT_TARGET && Flow.waitTarget == 0) {
                        Flow.tryResume();
                        return;
                    }
                    hero.update();
                    bossSprite.update();
                    GameMap.sortObjects();
                }
                break;
            case 1:
                clearInput();
                hero.update();
                bossSprite.update();
                // The title animation ends when bossSprite.timer reaches 0. Map and image data
                // are then freed before the cover image loads.
                if (bossSprite.timer == 0) {
                    hero.setShield(false);
                    GameMap.unloadAll();
                    GameUtil.releaseImages();
                    enterTitlePhase(2);
                    titlePhase = 2;
                }
                break;
            case 2:
                // 16777215 has all low 24 bits set, covering every mask keyToMask produces, so any
                // mapped key continues.
                if (wasPressedEdge(16777215)) {
                    switchScene(SCENE_MAIN_MENU, 2);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 绘制片头
     */
    void drawTitle() {
        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], titleBackColor);
        // Phases 0 and 1 draw the live objects; phase 2 draws the cover image and the prompt.
        if (titlePhase == 0 || titlePhase == 1) {
            GameMap.drawObjects();
        } else {
            if (GameUtil.coverImage != null) {
                gfx.drawImage(GameUtil.coverImage, 0, 0, 20);
            }
            GameUtil.drawText(gfx, "按任意键继续", GameUtil.screenDims[8], GameUtil.screenDims[5] - 20, 17, 0xFFFF00);
        }
    }

    /**
     * 释放图片资源
     */
    void freeImages() {
        clearButtons();
        if (backgroundImages != null) {
            for (int i = 0; i < 2; i++) {
                backgroundImages[i] = null;
                dialogImages[i] = null;
                spriteImages[i] = null;
            }
        }
        backgroundImages = null;
        dialogImages = null;
        spriteImages = null;
        // Drops GameUtil image slots 0, 6, 7, 11 and 12; other slots, such as the HUD bar images
        // in 9 and 10, stay loaded.
        GameUtil.images[0] = null;
        GameUtil.images[6] = null;
        GameUtil.images[7] = null;
        GameUtil.images[11] = null;
        GameUtil.images[12] = null;
    }

    /**
     * 绘制暂停界面
     */
    void drawPause() {
        // The band is centred 10 pixels below half the screen height.
        int highlightY = GameUtil.screenDims[11] + 10;
        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], 0x000000);
        for (int i = 0; i < 30; i++) {
            // Each line's colour is the int 120 - 4i, which sets only the blue byte: 120 at the
            // centre, fading to 4 at 29 lines away. drawOptions and the help and about pages draw
            // the same gradient.
            GameUtil.drawLine(0, highlightY - i, GameUtil.screenDims[4], highlightY - i, 120 - i * 4);
            GameUtil.drawLine(0, highlightY + i, GameUtil.screenDims[4], highlightY + i, 120 - i * 4);
        }
        GameUtil.drawText(gfx, "游戏暂停", GameUtil.screenDims[8], GameUtil.screenDims[11], 17, 0xFF0000);
        GameUtil.drawText(gfx, "返回", GameUtil.screenDims[4], GameUtil.screenDims[5], 40, 0xffffff);
    }

    /**
     * 初始化主菜单
     */
    public void initMainMenu() {
        // Frees images, then rebuilds three buttons. Button 2 is centred on button 1's push
        // rectangle and paused, so it shows one fixed frame per menu item.
        freeImages();
        menuIndex = 0;
        for (int i = 0; i < 3; i++) {
            buttons[i] = new FrameHitboxes(2);
            buttons[i].setPosition(GameUtil.screenDims[8], GameUtil.screenDims[11]);
        }
        buttons[0].setAnimation(0);
        buttons[1].setAnimation(2);
        buttons[2].setAnimation(5);
        buttons[2].setPosition(buttons[1].pushX + (buttons[1].pushW >> 1), buttons[1].pushY + (buttons[1].pushH >> 1));
        buttons[2].paused = true;
        // Menu track 0 loops forever (-1) at the stored volume.
        playMusic(0, -1, volume);
    }

    /**
     * 更新主菜单状态
     */
    public void updateMainMenu() {
        // Input is taken only when both animations have finished, so the selection cannot change
        // mid-animation.
        if (buttons[0].animFinished && buttons[1].animFinished) {
            if (wasPressedEdge(32784)) {
                // Adding 6 modulo 7 steps back by one: 0 becomes 6.
                menuIndex = (byte) ((menuIndex + 6) % MENU_COUNT);
                buttons[0].setAnimation(1);
                buttons[1].setAnimation(4);
                buttons[2].setVisible(0);
            } else if (wasPressedEdge(8256)) {
                menuIndex = (byte) ((menuIndex + 1) % MENU_COUNT);
                buttons[0].setAnimation(1);
                buttons[1].setAnimation(3);
                buttons[2].setVisible(0);
            } else if (wasPressedEdge(65536) || wasPressedEdge(262176)) {
                switch (menuIndex) {
                    case 0:
                        // The game scene waits for the wipe, but subState becomes the intro at
                        // once, so the first game frame after the wipe is the intro page.
                        switchScene(SCENE_GAME, 2);
                        initSubScene(SUB_INTRO);
                        break;
                    case 1:
                        if (hasSave) {
                            // With a save, record 2 is loaded; without one, this entry starts a
                            // new game like entry 0.
                            loadGame(2);
                        } else {
                            switchScene(SCENE_GAME, 2);
                            initSubScene(SUB_INTRO);
                        }
                        break;
                    case 2:
                        // The transition type comes from GameUtil.randomBelow(4).
                        switchScene(SCENE_OPTIONS, GameUtil.randomBelow(4));
                        break;
                    case 3:
                        switchScene(SCENE_HELP, GameUtil.randomBelow(4));
                        break;
                    case 4:
                        switchScene(SCENE_ABOUT, GameUtil.randomBelow(4));
                        break;
                    case 5:
                        try {
                            // Issues a platform request for gameUrl; if it fails, the menu simply
                            // stays.
                            GMIDlet.instance.platformRequest(gameUrl);
                        } catch (ConnectionNotFoundException e) {
                        }
                        break;
                    case 6:
                        switchScene(SCENE_EXIT_CONFIRM, GameUtil.randomBelow(4));
                        break;
                    default:
                        break;
                }
            }
        }

        // After a move animation ends, button 0 returns to its idle animation and button 1 to
        // animation 2, and the label switches to the new item's frame.
        if (buttons[0].animIndex == 1 && buttons[0].animFinished) {
            buttons[0].setAnimation(0);
        }

        if (buttons[1].animIndex != 2 && buttons[1].animFinished) {
            buttons[1].setAnimation(2);
            buttons[2].setFrameIndex(menuIndex);
            buttons[2].setVisible(1);
        }
    }

    /**
     * 绘制主菜单
     */
    void drawMainMenu() {
        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], 0x000000);
        buttons[0].draw();
        buttons[1].draw();
        buttons[2].draw();
    }

    /**
     * 初始化游戏内菜单
     */
    void initGameMenu() {
        gameMenuIndex = 0;
        clearButtons();
        for (int i = 0; i < 3; i++) {
            buttons[i] = new FrameHitboxes(2);
            buttons[i].setPosition(GameUtil.screenDims[8], GameUtil.screenDims[11]);
        }
        buttons[0].setAnimation(0);
        buttons[1].setAnimation(2);
        // The in-game menu uses label animation 6 instead of 5. gameMenuPage 0 is the item list,
        // and 1 is the confirm page for returning to the main menu.
        buttons[2].setAnimation(6);
        buttons[2].setPosition(buttons[1].pushX + (buttons[1].pushW >> 1), buttons[1].pushY + (buttons[1].pushH >> 1));
        buttons[2].paused = true;
        gameMenuPage = 0;
    }

    /**
     * 更新游戏内菜单
     */
    void updateGameMenu() {
        // Same pattern over 6 items. The code 7 key or item 0 pops back to the scene that opened
        // the menu, which is the game.
        if (gameMenuPage == 0) {
            if (buttons[0].animFinished && buttons[1].animFinished) {
                if (wasPressedEdge(32784)) {
                    gameMenuIndex = (byte) ((gameMenuIndex + 5) % 6);
                    buttons[0].setAnimation(1);
                    buttons[1].setAnimation(4);
                    buttons[2].setVisible(0);
                } else if (wasPressedEdge(8256)) {
                    gameMenuIndex = (byte) ((gameMenuIndex + 1) % 6);
                    buttons[0].setAnimation(1);
                    buttons[1].setAnimation(3);
                    buttons[2].setVisible(0);
                } else if (!wasPressedEdge(65536) && !wasPressedEdge(262176)) {
                    if (wasPressedEdge(131072)) {
                        stackPop();
                    }
                } else {
                    switch (gameMenuIndex) {
                        case 0:
                            stackPop();
                            break;
                        case 1:
                            // Item 1 shows the confirm page. Confirming there goes to the main
                            // menu, which clears the stack, and the code 7 key returns to the
                            // list.
                            gameMenuPage = 1;
                            break;
                        case 2:
                            switchScene(SCENE_OPTIONS, GameUtil.randomBelow(4));
                            break;
                        case 3:
                            switchScene(SCENE_HELP, GameUtil.randomBelow(4));
                            break;
                        case 4:
                            switchScene(SCENE_ABOUT, GameUtil.randomBelow(4));
                            break;
                        case 5:
                            switchScene(SCENE_EXIT_CONFIRM, GameUtil.randomBelow(4));
                            break;
                        default:
                            break;
                    }
                }
            } else if (buttons[0].animIndex == 1 && buttons[0].animFinished) {
                buttons[0].setAnimation(0);
            } else if (buttons[1].animIndex != 2 && buttons[1].animFinished) {
                buttons[1].setAnimation(2);
                buttons[2].setFrameIndex(gameMenuIndex);
                buttons[2].setVisible(1);
            }
        } else if (!wasPressedEdge(65536) && !wasPressedEdge(262176)) {
            if (wasPressedEdge(131072)) {
                gameMenuPage = 0;
            }
        } else {
            switchScene(SCENE_MAIN_MENU, GameUtil.randomBelow(4));
        }
    }

    /**
     * 绘制游戏内菜单
     */
    void drawGameMenu() throws Exception {
        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], 0x000000);
        if (gameMenuPage == 0) {
            buttons[0].draw();
            buttons[1].draw();
            buttons[2].draw();
        } else {
            GameUtil.drawText(gfx, "确定返回主菜单", GameUtil.screenDims[8], GameUtil.screenDims[11] + 30, 17, 0xFFFFFF);
            GameUtil.drawText(gfx, "确定", 2, GameUtil.screenDims[5] - 2, 36, 0xffffff);
            GameUtil.drawText(gfx, "返回", GameUtil.screenDims[4] - 2, GameUtil.screenDims[5] - 2, 40, 0xffffff);
        }
    }

    /**
     * 初始化选项界面
     */
    void initOptions() {
        menuCursor = 0;
        buttons[0].setAnimation(1);
        buttons[0].setPosition(GameUtil.screenDims[8], GameUtil.screenDims[11]);
    }

    /**
     * 更新选项界面（音乐开关、存档、读档）
     */
    void updateOptions() {

        // Counts down the result display; at 0, actionResult returns to the plain prompt.
        if (cooldown > 0) {
            cooldown = Math.max(0, cooldown - 1);
            if (cooldown == 0 && actionResult != 0) {
                actionResult = 0;
            }
        }
        // Back is checked before confirm.
        if (wasPressedEdge(131072)) {
            stackPop();
        } else if (!wasPressedEdge(65536) && !wasPressedEdge(262176)) {
            // Entries depend on who opened the screen. From the in-game menu there are 3 (music,
            // save, load) when a save exists and no flow runs, and 2 otherwise. From anywhere else
            // there is only music, so confirm just toggles it.
            if (stackPeek() == SCENE_GAME_MENU) {
                if (wasPressedEdge(16640)) {
                    menuCursor = (menuCursor + 1) % (hasSave && Flow.state == Flow.STATE_STOPPED ? 3 : 2);
                    buttons[0].setAnimation(1);
                } else if (wasPressedEdge(4100)) {
                    // Adding the entry count minus one steps back by one: with 3 entries 0 becomes
                    // 2, and with 2 entries 1 becomes 0.
                    menuCursor = (menuCursor + (hasSave && Flow.state == Flow.STATE_STOPPED ? 2 : 1)) % (hasSave && Flow.state == Flow.STATE_STOPPED ? 3 : 2);
                    buttons[0].setAnimation(1);
                }
            }
        } else if (stackPeek() == SCENE_GAME_MENU) {
            switch (menuCursor) {
                case 0:
                    // resumeMusic then starts or stops the track through playMusic's musicOn
                    // check.
                    GameUtil.musicOn = !GameUtil.musicOn;
                    resumeMusic();
                    buttons[0].setAnimation(1);
                    break;
                case 1:
                    // The result shows for 10 frames: 1 on success, 2 on failure.
                    cooldown = 10;
                    if (saveGame(2)) {
                        buttons[0].setAnimation(1);
                        actionResult = 1;
                        break;
                    }
                    actionResult = 2;
                    break;
                case 2:
                    // A successful load switches to the game; a failure shows result 2 for 10
                    // frames.
                    if (!loadGame(2)) {
                        cooldown = 10;
                        actionResult = 2;
                    }
                    break;
                default:
                    break;
            }
        } else {
            GameUtil.musicOn = !GameUtil.musicOn;
            resumeMusic();
            buttons[0].setAnimation(1);
        }
    }

    /**
     * 绘制选项界面
     */
    void drawOptions() throws Exception {
        // The highlight band sits on the selected row; rows are 30 pixels apart, starting 10
        // pixels below half the height.
        int highlightY = GameUtil.screenDims[11] + menuCursor * 30 + 10;
        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], 0x000000);
        for (int i = 0; i < 30; i++) {
            GameUtil.drawLine(0, highlightY - i, GameUtil.screenDims[4], highlightY - i, 120 - i * 4);
            GameUtil.drawLine(0, highlightY + i, GameUtil.screenDims[4], highlightY + i, 120 - i * 4);
        }
        buttons[0].draw();
        // Music state shows green when on and red when off while selected, and grey otherwise.
        GameUtil.drawText(gfx, GameUtil.musicOn ? "开" : "关", GameUtil.screenDims[8], GameUtil.screenDims[11], 17, menuCursor == 0 ? GameUtil.musicOn ? 0x00FF00 : 0xFF0000 : 0x808080);
        if (stackPeek() == SCENE_GAME_MENU) {
            if (menuCursor == 1) {
                // While cooldown runs, the text draws only on even values, so it blinks: with
                // cooldown 10 it shows at 10, 8, 6 and so on.
                if (cooldown == 0 || (cooldown & 1) == 0) {
                    GameUtil.drawText(gfx, saveMessages[actionResult], GameUtil.screenDims[8], GameUtil.screenDims[11] + 30, 17, saveColors[actionResult]);
                }
            } else {
                GameUtil.drawText(gfx, saveMessages[0], GameUtil.screenDims[8], GameUtil.screenDims[11] + 30, 17, 0x808080);
            }
            if (menuCursor == 2) {
                // The load row shows loadMessages[actionResult], so a failed load shows its
                // failure text.
                GameUtil.drawText(gfx, loadMessages[actionResult], GameUtil.screenDims[8], GameUtil.screenDims[11] + 60, 17, 0xFF0000);
            } else {
                GameUtil.drawText(gfx, loadMessages[0], GameUtil.screenDims[8], GameUtil.screenDims[11] + 60, 17, 0x808080);
            }
        }
        GameUtil.drawText(gfx, "确定", 2, GameUtil.screenDims[5] - 2, 36, 0xffffff);
        GameUtil.drawText(gfx, "返回", GameUtil.screenDims[4] - 2, GameUtil.screenDims[5] - 2, 40, 0xffffff);
    }

    /**
     * 初始化文本页面
     */
    void initHelpPage() {
        // Help text goes into slot 0 in a box at 5,30, the width minus 10 and the height minus 60.
        GameUtil.initTextAtTop(0, GameUtil.loadedText.toString(), 5, 30, GameUtil.screenDims[4] - 10, GameUtil.screenDims[5] - 60);
    }

    /**
     * 更新文本页面
     */
    void updateHelp() {
        // Confirm or holding the 16640 keys scrolls down, holding the 4100 keys scrolls up, and
        // the code 7 key pops back.
        if (wasPressedEdge(262176) || isHeld(16640)) {
            GameUtil.scrollDownLimited(0);
        } else if (isHeld(4100)) {
            GameUtil.scrollUp(0);
        } else if (wasPressedEdge(131072)) {
            stackPop();
        }
    }

    /**
     * 绘制文本页面
     */
    void drawHelp() {
        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], 0x000000);
        for (int i = 0; i < 30; i++) {
            GameUtil.drawLine(0, i, GameUtil.screenDims[4], i, 120 - i * 4);
            GameUtil.drawLine(0, GameUtil.screenDims[5] - i, GameUtil.screenDims[4], GameUtil.screenDims[5] - i, 120 - i * 4);
        }
        GameUtil.drawLinesInRect(0, GameUtil.slotCurrentLine[0], 0xFFFFFF, 20);
        GameUtil.drawText(gfx, "返回", GameUtil.screenDims[4], GameUtil.screenDims[5], 40, 0xffffff);
        // Arrows show only when there is more text above or below.
        if (!GameUtil.isAtTop(0)) {
            GameUtil.fillArrow(GameUtil.screenDims[8], 10, 0xFFFFFF, 0);
        }
        if (!GameUtil.isLastPage(0)) {
            GameUtil.fillArrow(GameUtil.screenDims[8], GameUtil.screenDims[5] - 10, 0xFFFFFF, 2);
        }
    }

    /**
     * 更新退出确认界面
     */
    void updateExit() {
        // Uses the held state rather than an edge; the code 6 key moves to the splash image with a
        // wipe.
        if (isHeld(65536)) {
            switchScene(SCENE_IMAGE, GameUtil.randomBelow(4));
        } else if (wasPressedEdge(131072)) {
            stackPop();
        }
    }

    /**
     * 绘制退出确认界面
     */
    void drawExitConfirm() {
        GameUtil.drawText(gfx, "确定要退出游戏吗？", GameUtil.screenDims[8], GameUtil.screenDims[11], 17, 0xFF0000);
        GameUtil.drawText(gfx, "确定", 2, GameUtil.screenDims[5] - 2, 36, 0xffffff);
        GameUtil.drawText(gfx, "返回", GameUtil.screenDims[4] - 2, GameUtil.screenDims[5] - 2, 40, 0xffffff);
    }

    /**
     * 更新退出界面
     */
    void updateQuit() {
        // The code 6 key stops the loop and makes run() open gameUrl afterwards; the code 7 key
        // just stops. run() sees stopRequested on its next loop check.
        if (wasPressedEdge(65536)) {
            GameUtil.stopRequested = true;
            openUrlOnQuit = true;
        } else if (wasPressedEdge(131072)) {
            GameUtil.stopRequested = true;
        }
    }

    /**
     * 绘制退出前图片
     */
    void drawSplashImage() {
        // Anchor 3 centres the image on the screen centre; it is drawn only if setScene loaded it.
        if (GameUtil.moreGameImage != null) {
            gfx.drawImage(GameUtil.moreGameImage, GameUtil.screenDims[8], GameUtil.screenDims[11], 3);
        }
    }

    /**
     * 初始化文本页面
     */
    void initAboutPage() {
        GameUtil.initTextAtTop(0, GameUtil.infoText.toString(), 5, 30, GameUtil.screenDims[4] - 10, GameUtil.screenDims[5] - 60);
    }

    /**
     * 更新文本页面
     */
    void updateAboutPage() {
        if (wasPressedEdge(262176) || isHeld(16640)) {
            GameUtil.scrollDownLimited(0);
        } else if (isHeld(4100)) {
            GameUtil.scrollUp(0);
        } else if (wasPressedEdge(131072)) {
            stackPop();
        }
    }

    /**
     * 绘制文本页面
     */
    void drawAboutPage() {
        GameUtil.fillClippedRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5], 0x000000);
        for (int i = 0; i < 30; i++) {
            GameUtil.drawLine(0, i, GameUtil.screenDims[4], i, 120 - i * 4);
            GameUtil.drawLine(0, GameUtil.screenDims[5] - i, GameUtil.screenDims[4], GameUtil.screenDims[5] - i, 120 - i * 4);
        }
        GameUtil.drawLinesInRect(0, GameUtil.slotCurrentLine[0], 0xFFFFFF, 20);
        GameUtil.drawText(gfx, "返回", GameUtil.screenDims[4], GameUtil.screenDims[5], 40, 0xffffff);
        if (!GameUtil.isAtTop(0)) {
            GameUtil.fillArrow(GameUtil.screenDims[8], 10, 0xFFFFFF, 0);
        }
        if (!GameUtil.isLastPage(0)) {
            GameUtil.fillArrow(GameUtil.screenDims[8], GameUtil.screenDims[5] - 10, 0xFFFFFF, 2);
        }
    }

    /**
     * 绘制背景渐变
     */
    void drawBackground(int color, int direction) {
        // Direction 1 fills the screen; 2 draws horizontal lines outward from the vertical centre,
        // and 3 draws vertical lines outward from the horizontal centre.
        switch (direction) {
            case 1:
                gfx.setColor(color);
                gfx.setClip(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5]);
                gfx.fillRect(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5]);
                break;
            case 2: {
                // Channel index: 255 gives 0 (blue, shift 0), 65280 gives 1 (green, shift 8), and
                // any other colour 2 (red, shift 16). Each line's value is (half - i) << 1 in that
                // channel; for example, half 160 and i 100 give 120.
                int colorCh = color == 255 ? 0 : color == 65280 ? 1 : 2;
                for (int i = 0; i < GameUtil.screenDims[11]; i++) {
                    gfx.setColor((GameUtil.screenDims[11] - i << 1) << (colorCh << 3));
                    gfx.drawLine(0, GameUtil.screenDims[11] - i, GameUtil.screenDims[4], GameUtil.screenDims[11] - i);
                    gfx.drawLine(0, GameUtil.screenDims[11] + i, GameUtil.screenDims[4], GameUtil.screenDims[11] + i);
                }
                break;
            }
            case 3: {
                int colorCh2 = color == 255 ? 0 : color == 65280 ? 1 : 2;
                for (int i = 0; i < GameUtil.screenDims[8]; i++) {
                    gfx.setColor((GameUtil.screenDims[8] - i << 1) << (colorCh2 << 3));
                    gfx.drawLine(GameUtil.screenDims[8] - i, 0, GameUtil.screenDims[8] - i, GameUtil.screenDims[5]);
                    gfx.drawLine(GameUtil.screenDims[8] + i, 0, GameUtil.screenDims[8] + i, GameUtil.screenDims[5]);
                }
                break;
            }
            default:
                break;
        }

    }

    // ==================== 游戏世界更新方法 ====================

    void updateWorld() throws Exception {
        if (worldUpdateEnabled) {
            // The active list is rebuilt every frame by updateObjects and sorted further down.
            GameMap.activeObjects.removeAllElements();
            GameMap.updateObjects(!cameraPanPending);
            if (!cameraPanPending) {
                GameMap.updateEffects();
                GameMap.updateScriptActor();
                // A locked map refreshes its locked objects once, then the flag clears.
                if (GameMap.locked) {
                    GameMap.locked = false;
                    GameMap.refreshLockedObjects();
                }
                updateMinigame();
            }
            // Sorting, snow and the key prompt still update during a camera pan.
            GameMap.sortObjects();
            GameMap.updateSnow();
            updateKeyPrompt();
        }

    }

    void drawWorld() throws Exception {
        switch (screenMode) {
            case BG_MAP:
                GameMap.drawMap(cameraView.x, cameraView.y);
                break;
            case BG_FILL:
                GameUtil.fillClippedRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT, highlightColor);
                break;
            case BG_BLINK:
                // The blink alternates on the parity of cooldownTicks, which updateCamera counts
                // down; at 0, cancelChoice restores map mode.
                if (cooldownTicks > 0) {
                    GameUtil.fillClippedRect(0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT, (cooldownTicks & 1) == 0 ? blinkColorEven : blinkColorOdd);
                    break;
                }
                cancelChoice(choiceIndex);
                break;
            default:
                break;
        }
        GameMap.drawObjects();
        drawMinigame();
        // Snow and the HUD are hidden while a wipe runs.
        if (!GameUtil.wipeActive) {
            GameMap.drawSnow(gfx);
            drawBattleHud();
        }
    }

    void clearFrame() throws Exception {
    }

    /**
     * 绘制状态条和钥匙图标
     */
    void drawBattleHud() throws Exception {
        // The HUD is hidden during minigames and while any flow runs.
        if (inMinigame || Flow.state != Flow.STATE_STOPPED) {
            return;
        }
        barPanel.setPosition(barX, barY);
        // With toggleState 0, one panel is drawn with its animation chosen by shield state;
        // otherwise two panels are drawn plus a clipped bar image.
        if (hero.toggleState == 0) {
            barPanel.setAnimation(GameScreen2.shieldOn ? 1 : 0);
            barPanel.draw();
        } else {
            barPanel.setAnimation(2);
            barPanel.draw();
            barPanel.setAnimation(3);
            barPanel.draw();
            // The clip top moves down by magicCooldown / MAGIC_COOLDOWN of the bar height. Example:
            // half the recovery time left hides the top half.
            gfx.setClip(barPanel.pushX, barPanel.pushY + barPanel.pushH * hero.magicCooldown / GameScreen2.MAGIC_COOLDOWN, barPanel.pushW, barPanel.pushH);
            if (GameUtil.images[9] != null) {
                gfx.drawImage(GameUtil.images[9], barPanel.pushX - 132, barPanel.pushY, 20);
            }
        }
        // The health panel sits 40 pixels right of the first one. Each setClip stays in force for
        // whatever is drawn next.
        barPanel.setPosition(barPanel.posX + 40, barPanel.posY);
        barPanel.setAnimation(4);
        barPanel.draw();
        // The clip width scales with health / MAX_HEALTH. Example: half of the maximum shows half
        // the bar image.
        gfx.setClip(barPanel.pushX, barPanel.pushY, barPanel.pushW * hero.health / GameScreen2.MAX_HEALTH, barPanel.pushH);
        if (GameUtil.images[10] != null) {
            gfx.drawImage(GameUtil.images[10], barPanel.pushX, barPanel.pushY, 20);
        }
        if (GameScreen2.hasRedKey) {
            hudPanel.setAnimation(0);
            hudPanel.setPosition(GameUtil.screenDims[4] - 45, 20);
            hudPanel.draw();
        }
        if (GameScreen2.hasBlueKey) {
            hudPanel.setAnimation(1);
            // The blue key moves to width minus 15 when the red key occupies width minus 45.
            hudPanel.setPosition(GameUtil.screenDims[4] - (GameScreen2.hasRedKey ? 15 : 45), 20);
            hudPanel.draw();
        }
        if (bossMode) {
            gfx.setClip(0, 0, GameUtil.screenDims[4], GameUtil.screenDims[5]);
            gfx.setColor(0xFF0000);
            // The boss bar width is screen width * health / BOSS_MAX_HEALTH, so the boss's starting
            // health fills the full width.
            gfx.fillRect(0, GameUtil.screenDims[5] - 5, GameUtil.screenDims[4] * bossSprite.health / MobileUnit.BOSS_MAX_HEALTH, 5);
        }
    }
    // ==================== 游戏逻辑方法 ====================

    /**
     * 重置画面效果状态
     */
    public void resetPlayState() {
        // Clears shake, the screen effect, the screen mode, the blink timer and any pending pan;
        // the camera mode and target stay as they are.
        shakeTime = 0;
        effectType = 0;
        effectTimer = 0;
        screenMode = BG_MAP;
        cooldownTicks = 0;
        cameraPanPending = false;
    }

    /**
     * 更新镜头位置、震动和效果计时
     */
    public void updateCamera() {
        switch (cameraMode) {
            case CAMERA_FOLLOW:
                // A null target returns from the whole method, so shake, both timers and pan
                // completion are skipped on that frame too.
                if (cameraTarget == null) {
                    return;
                }
                cameraMoved = centreCamera(cameraTarget.posX, cameraTarget.posY);
                break;

            case CAMERA_FOLLOW_SMOOTH:
                if (cameraTarget == null) {
                    return;
                }
                cameraMoved = stepCameraToward(cameraTarget.posX, cameraTarget.posY);
                break;

            case CAMERA_FIXED:
                cameraMoved = centreCamera(cameraTargetX, cameraTargetY);
                break;

            case CAMERA_FIXED_SMOOTH:
                cameraMoved = stepCameraToward(cameraTargetX, cameraTargetY);
                break;

            default:
                break;
        }

        // The offset is added after centring, and the next frame's centring recomputes the view
        // from the target, so each offset lasts one frame. With shakeAmount 4, each axis moves by
        // randomBetween(2, 4), with the sign flipped every frame.
        if (shakeTime != 0) {
            shakeTime = Math.max(0, shakeTime - 1);
            cameraView.x += GameUtil.randomBetween(2, shakeAmount) * shakeDir;
            cameraView.y += GameUtil.randomBetween(2, shakeAmount) * shakeDir;
            shakeDir *= -1;
        }
        if (effectTimer > 0) {
            effectTimer = Math.max(0, effectTimer - 1);
        }
        if (cooldownTicks > 0) {
            cooldownTicks = Math.max(0, cooldownTicks - 1);
        }
        // A pan ends on the first frame the camera does not move: on arrival, or at once if the
        // target is already the centre.
        if (cameraPanPending && !cameraMoved) {
            finishCameraPan();
        }
    }

    /**
     * 设置镜头目标
     */
    public void setCamera(int mode, Piece target, int x, int y) {
        cameraMode = mode;
        cameraTargetX = x;
        cameraTargetY = y;
        cameraTarget = target;
    }

    /**
     * 将镜头对准指定格子或目标
     */
    public void setCameraCell(int mode, Piece target, int cellX, int cellY) {
        // cellToWorld writes its result into GameMap.scratchPoint, which is read immediately.
        GameMap.cellToWorld(cellX, cellY, 1);
        setCamera(mode, target, GameMap.scratchPoint.x, GameMap.scratchPoint.y);
    }

    /**
     * 朝指定位置移动镜头
     */
    boolean stepCameraToward(int moveX, int moveY) {
        // computeStep moves from the current centre toward the target at moveSpeed. stepX and
        // stepY carry 8 fraction bits, which the shift drops, so a stepX of 1536 moves 6 pixels.
        GameUtil.computeStep(cameraCentre.x, cameraCentre.y, moveX, moveY, moveSpeed);
        return centreCamera(cameraCentre.x + (GameUtil.stepX >> 8), cameraCentre.y + (GameUtil.stepY >> 8));
    }

    /**
     * 将镜头限制在边界内并定位，位置未变时返回false
     */
    boolean centreCamera(int x, int y) {
        // Clamps the top-left. Example: view width 240, bounds x 0, width 500: target x 100 gives
        // -20, clamped to 0, so the centre becomes 120; target x 700 gives 580, clamped to 500, so
        // the centre becomes 620.
        int halfWidth = cameraView.width >> 1;
        int halfHeight = cameraView.height >> 1;
        cameraView.x = Math.min(cameraBounds.x + cameraBounds.width, Math.max(cameraBounds.x, x - halfWidth));
        cameraView.y = Math.min(cameraBounds.y + cameraBounds.height, Math.max(cameraBounds.y, y - halfHeight));
        x = cameraView.x + halfWidth;
        y = cameraView.y + halfHeight;
        // Compares the clamped centre, so a target beyond the bounds reports no movement once the
        // edge is reached.
        if (cameraCentre.isAtPosition(x, y)) {
            return false;
        }
        cameraCentre.setPosition(x, y);
        return true;
    }

    /**
     * 检查镜头是否位于边界角落
     */
    boolean dialogAtEdge() {
        // True only when both axes sit at one of their limits, which means a corner.
        return (cameraView.x == cameraBounds.x + cameraBounds.width || cameraView.x == cameraBounds.x)
                && (cameraView.y == cameraBounds.y + cameraBounds.height || cameraView.y == cameraBounds.y);
    }

    /**
     * 检查点是否在镜头可达范围内
     */
    boolean dialogFits(int x, int y) {
        // The reachable area is the bounds range plus the view size, because the bounds limit the
        // top-left.
        return GameUtil.isInsideRect(x, y, cameraBounds.x, cameraBounds.y,
                cameraBounds.width + cameraView.width, cameraBounds.height + cameraView.height);
    }

    /**
     * 检查点是否在镜头内
     */
    boolean inCameraView(int x, int y, int padding) {
        // Padding is applied on every side, so padding 16 widens the test by 32 on each axis.
        return GameUtil.isInsideRect(x, y, cameraView.x - padding, cameraView.y - padding,
                cameraView.width + (padding << 1), cameraView.height + (padding << 1));
    }

    /**
     * 设置镜头震动
     */
    public void setShake(int duration) {
        shakeTime = duration;
    }

    // ==================== 地图效果方法 ====================

    /**
     * 设置效果及颜色
     */
    public void setEffect(int effectId, int duration) {
        // updateCamera counts the timer down, and drawScene clears types 2 and 3 when it reaches
        // zero.
        effectType = effectId;
        effectTimer = duration;
        effectColorA = 0xFFFFFF;
        effectColorB = 0xFF0000;
        effectColorC = 0;
    }

    /**
     * 清除效果
     */
    public void clearEffect() {
        effectType = 0;
        effectTimer = 0;
    }

    // ==================== 游戏流程方法 ====================

    /**
     * 在转场后应用或取消画面效果
     */
    public void setPendingChoice(int index, boolean forced) {
        // Action 6 runs after a type 2 wipe finishes.
        forceNext = forced;
        pendingIndex = index;
        GameUtil.transitionAction = 6;
        GameUtil.startWipe(2, false, 2, 0);
    }

    /**
     * 应用画面效果
     */
    public void applyChoice(int index) {
        choiceIndex = index;
        highlightColor = 0;
        screenMode = BG_FILL;
        // Every object is made non-collidable first, then the chosen case turns some back on; an
        // unlisted index leaves them all off over a black fill.
        for (int i = 0; i < GameMap.objectCount; i++) {
            if (GameMap.objects[i] != null) {
                GameMap.objects[i].collidable = false;
            }
        }
        switch (index) {
            case 0:
                bossSprite.collidable = true;
                break;
            case 1:
                altSprite.collidable = true;
                bossSprite.collidable = true;
                highlightColor = 0xFFFFFF;
                screenMode = BG_BLINK;
                // Cases 1 and 2 blink for 100 frames, after which drawWorld calls cancelChoice.
                cooldownTicks = 100;
                break;
            case 2:
                altSprite.collidable = true;
                screenMode = BG_BLINK;
                cooldownTicks = 100;
                break;
            case 4:
                hero.initState(0, 0);
                GameMap.placeObject(hero, 5, 15);
                partnerSprite.setMode(true, false);
                partnerSprite.initState(2, 17);
                GameMap.placeObject(partnerSprite, 6, 13);
                partnerSprite.collidable = false;
                // Case 4 centres the camera on the hero at once before switching to follow mode,
                // so there is no pan.
                centreCamera(hero.posX, hero.posY);
                setCameraCell(CAMERA_FOLLOW, hero, 5, 15);
                break;
            case 5:
                bossSprite.collidable = true;
                break;
            case 6:
                hero.setAnim(10);
                break;
            case 7:
                hero.setAnim(0);
                break;
            case 8:
                bossSprite.collidable = true;
                break;
            default:
                break;
        }
    }

    /**
     * 取消画面效果
     */
    public void cancelChoice(int index) {
        // Restores collision for every object and map drawing; every index is handled the same
        // way.
        for (int i = 0; i < GameMap.objectCount; i++) {
            if (GameMap.objects[i] != null) {
                GameMap.objects[i].collidable = true;
            }
        }
        switch (index) {
            default:
                screenMode = BG_MAP;
                cooldownTicks = 0;
                return;
        }
    }

    /**
     * 将镜头移动到指定位置，到达后继续流程
     */
    public void panCameraToCell(int cellX, int cellY, boolean smooth) {
        // If either coordinate is -1, the hero's grid cell is the target. The camera gets a null
        // piece in a fixed mode, and finishCameraPan resumes the flow on arrival.
        if (cellX != -1 && cellY != -1) {
            setCameraCell(smooth ? CAMERA_FIXED_SMOOTH : CAMERA_FIXED, null, cellX, cellY);
        } else {
            setCameraCell(smooth ? CAMERA_FIXED_SMOOTH : CAMERA_FIXED, null, hero.gridX, hero.gridY);
        }
        cameraPanPending = true;
    }

    /**
     * 镜头到达后继续流程
     */
    public void finishCameraPan() {
        cameraPanPending = false;
        Flow.tryResume();
    }

    /**
     * 开始小游戏，可选先播放转场
     */
    public void startMinigame(int id, boolean withTransition) {
        // With a transition, only the id is stored; updateMessage calls initMinigame after the
        // wipe.
        if (withTransition) {
            minigameId = id;
            GameUtil.transitionAction = 7;
            GameUtil.startWipe(2, false, 2, 0);
        } else {
            initMinigame(id);
        }
    }

    // ==================== 小游戏系统方法 ====================

    /**
     * 开始小游戏
     */
    public void initMinigame(int id) {
        minigameId = id;
        // Input is blocked, so the world sees no keys; only the skip check in handleScene still
        // reads them.
        inMinigame = true;
        setInputBlocked(true);
        inputSeq = 0;
        selectIndex = 0;
        switch (minigameId) {
            case 0:
                // Ids 0 and 6 create a panel from animation set 4, animation 1, hidden until
                // showMinigamePanel. Its sequence length becomes panelFrameCount.
                minigamePanel = new FrameHitboxes();
                minigamePanel.setAnimationSet(4);
                minigamePanel.setAnimation(1);
                panelFrameCount = minigamePanel.sequenceLength;
                minigamePanel.visible = false;
                break;
            case 1:
                GameMap.placeObject(bossSprite, 7, 12);
                bossSprite.initState(2, 17);
                GameMap.placeObject(hero, 5, 15);
                hero.initState(0, 0);
                break;
            case 3:
                GameMap.placeObject(partnerSprite, 7, 14);
                partnerSprite.initState(2, 17);
                GameMap.placeObject(hero, 5, 18);
                hero.initState(0, 0);
                break;
            case 4:
                GameMap.placeObject(partnerSprite, 6, 17);
                partnerSprite.initState(2, 17);
                GameMap.placeObject(hero, 5, 19);
                hero.initState(0, 0);
                setCameraCell(CAMERA_FOLLOW, hero, 0, 0);
                centreCamera(hero.posX, hero.posY);
                break;
            case 6:
                GameMap.placeObject(bossSprite, 6, 14);
                bossSprite.initState(2, 17);
                GameMap.placeObject(hero, 5, 15);
                hero.initState(0, 0);
                // Id 6 fixes the camera on cell 6,14. setCameraCell leaves that cell's world point
                // in scratchPoint, which centreCamera then uses directly.
                setCameraCell(CAMERA_FIXED, hero, 6, 14);
                centreCamera(GameMap.scratchPoint.x, GameMap.scratchPoint.y);
                minigamePanel = new FrameHitboxes();
                minigamePanel.setAnimationSet(4);
                minigamePanel.setAnimation(1);
                panelFrameCount = minigamePanel.sequenceLength;
                minigamePanel.visible = false;
                break;
            default:
                break;
        }
    }

    /**
     * 跳过小游戏
     */
    public void skipMinigame() {
        // Only minigame 0 can be skipped. Effects, prompt, snow and script are all reset first.
        switch (minigameId) {
            case 0:
                resetPlayState();
                GameMap.disableSnow();
                hideKeyPrompt();
                GameMap.clearEffects();
                Flow.stopScript();
                // If event 1 starts, its flow takes over and nothing more happens here. If it was
                // already used, chapter 3 begins with a load of map 2 at 9,14, direction 2, snow
                // on, and the minigame ends.
                if (!tryStartEvent(1)) {
                    setChapter(3);
                    GameMap.requestMapLoad(2, 9, 14, 2, true);
                    GameMap.enableSnow(true);
                    endMinigame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 结束小游戏
     */
    public void endMinigame() {
        // Id -1 matches no case in the update, draw or skip methods.
        inMinigame = false;
        setInputBlocked(false);
        minigamePanel = null;
        minigameId = -1;
    }

    /**
     * 更新小游戏
     */
    public void updateMinigame() {
        if (!inMinigame) {
            return;
        }
        switch (minigameId) {
            case 0:
            case 6:
                if (minigamePanelOn) {
                    // panelFrameCount comes from the panel's sequence length and must be non-zero for
                    // this modulo.
                    panelFrame = (panelFrame + 1) % panelFrameCount;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘制小游戏跳过提示
     */
    public void drawMinigame() {
        if (!inMinigame) {
            return;
        }
        switch (minigameId) {
            case 0:
                // Only minigame 0 shows the skip label, matching skipMinigame.
                GameUtil.drawText(gfx, "跳过", GameUtil.screenDims[4], GameUtil.screenDims[5], 40, 0xffffff);
                break;
            default:
                break;
        }
    }

    /**
     * 设置小游戏动画开关
     */
    public void showMinigamePanel(boolean visible) {
        minigamePanelOn = visible;
        // The panel is created only for minigame ids 0 and 6, so this is meant for those.
        minigamePanel.visible = visible;
    }

    /**
     * 设置小游戏对象的可见状态
     */
    public void setLockState(boolean isPanel, boolean state) {
        // true sets the visibility of every object of type 12; false sets the panel's instead.
        if (isPanel) {
            for (int i = 0; i < GameMap.objectCount; i++) {
                if (GameMap.objects[i].objectType == 12) {
                    GameMap.objects[i].visible = state;
                }
            }
        } else {
            minigamePanel.visible = state;
        }
    }

    public void setChapter(int chapter) {
        GameCanvas.chapter = chapter;
    }

    // ==================== 按键提示方法 ====================

    public void resetEffectIcon(int effectId) {
    }

    /**
     * 显示按键提示图标
     */
    public void showKeyPrompt(int promptId, int duration) {
        // Icons sit 80 pixels above the hero. The right icon sits diagonally: prompt 0 at (40,
        // -90), 1 at (40, -50), 2 at (-40, -50), 3 at (-40, -90).
        promptActive = true;
        promptTicks = duration;
        leftOffsetX = 0;
        leftOffsetY = -80;
        switch (promptId) {
            case 0:
                promptKeyMask = 4100;
                rightOffsetX = 40;
                rightOffsetY = -20 + leftOffsetY + 10;
                break;
            case 1:
                promptKeyMask = 8256;
                rightOffsetX = 40;
                rightOffsetY = 20 + leftOffsetY + 10;
                break;
            case 2:
                promptKeyMask = 16640;
                rightOffsetX = -40;
                rightOffsetY = 20 + leftOffsetY + 10;
                break;
            case 3:
                promptKeyMask = 32784;
                rightOffsetX = -40;
                rightOffsetY = -20 + leftOffsetY + 10;
                break;
            case 4:
                // Prompts 4 and 5 keep the right offsets from the previous prompt, but
                // setRightIcon hides the right icon for them.
                promptKeyMask = 2048;
                break;
            case 5:
                promptKeyMask = 262176;
                break;
            default:
                // Unknown ids hide the prompt, and setLeftIcon and setRightIcon then hide both
                // icons.
                hideKeyPrompt();
                break;
        }
        setLeftIcon(promptId, hero.posX + leftOffsetX, hero.posY + leftOffsetY);
        setRightIcon(promptId, hero.posX + rightOffsetX, hero.posY + rightOffsetY);
    }

    /**
     * 检查按键提示是否完成
     */
    public boolean isKeyPromptDone() {
        // Done when no prompt is active or the prompted key is down.
        return !promptActive || isKeyHeld(promptKeyMask);
    }

    /**
     * 更新按键提示
     */
    public void updateKeyPrompt() {
        if (!promptActive) {
            return;
        }
        // Example: with duration 10 the key must be down on 10 counted frames, not necessarily in
        // a row. The flow then resumes, and the prompt is hidden only if no flow resumed.
        if (isKeyHeld(promptKeyMask)) {
            if (promptTicks > 0) {
                promptTicks = Math.max(0, promptTicks - 1);
            }
            if (promptTicks == 0 && !Flow.tryResume()) {
                hideKeyPrompt();
            }
        }
        leftIcon.setPosition(hero.posX + leftOffsetX, hero.posY + leftOffsetY);
        rightIcon.setPosition(hero.posX + rightOffsetX, hero.posY + rightOffsetY);
        // Both icon animations are restarted through restartIfLooping every frame.
        leftIcon.restartIfLooping();
        rightIcon.restartIfLooping();
    }

    /**
     * 绘制按键提示
     */
    public void drawKeyPrompt() {
        if (!promptActive) {
            return;
        }
        leftIcon.drawAdjusted();
        rightIcon.drawAdjusted();
    }

    /**
     * 隐藏按键提示
     */
    public void hideKeyPrompt() {
        promptActive = false;
        promptTicks = 0;
        promptKeyMask = 0;
    }

    /**
     * 设置左提示图标
     */
    public static void setLeftIcon(int promptId, int x, int y) {
        leftIcon.visible = true;
        // Prompts 0-3 use animations 0-3; prompts 4 and 5 use animations 5 and 4.
        switch (promptId) {
            case 0:
                leftIcon.setAnimation(0);
                break;
            case 1:
                leftIcon.setAnimation(1);
                break;
            case 2:
                leftIcon.setAnimation(2);
                break;
            case 3:
                leftIcon.setAnimation(3);
                break;
            case 4:
                leftIcon.setAnimation(5);
                break;
            case 5:
                leftIcon.setAnimation(4);
                break;
            default:
                leftIcon.visible = false;
                break;
        }

        leftIcon.setPosition(x, y);
    }

    /**
     * 设置右提示图标
     */
    public static void setRightIcon(int promptId, int x, int y) {
        rightIcon.visible = true;
        // Animation 3 serves prompts 0 and 3, animation 4 prompts 1 and 2; prompts 2 and 3 are
        // flipped, matching their negative x offsets.
        switch (promptId) {
            case 0:
                rightIcon.setAnimation(3);
                rightIcon.flipped = false;
                break;
            case 1:
                rightIcon.setAnimation(4);
                rightIcon.flipped = false;
                break;
            case 2:
                rightIcon.setAnimation(4);
                rightIcon.flipped = true;
                break;
            case 3:
                rightIcon.setAnimation(3);
                rightIcon.flipped = true;
                break;
            default:
                rightIcon.visible = false;
                break;
        }

        rightIcon.setPosition(x, y);
    }

    // ==================== 游戏数据方法 ====================

    public void setFlag(int index, int triggerIndex, int groupId, boolean state) {
        // Index 0 only unlocks. Any other index also sets or clears its trigger slot, which must
        // be below triggerCount (6).
        if (index == 0) {
            if (state) {
                checkUnlock(groupId);
            }
        } else if (state) {
            triggers[triggerIndex] = true;
            checkUnlock(groupId);
        } else {
            triggers[triggerIndex] = false;
        }
    }

    /**
     * 清除所有触发条件
     */
    public void clearTriggers() {
        for (int i = 0; i < triggerCount; i++) {
            triggers[i] = false;
        }
    }

    /**
     * 检查并执行解锁
     */
    public void checkUnlock(int groupId) {
        // Group 0 and groups already unlocked are ignored.
        if (groupId == 0 || flags[groupId]) {
            return;
        }
        // The flag is set before the switch, and conditional groups reassign it from their trigger
        // test, so with triggers missing it drops back to false and a later call retries. Example:
        // group 7 with triggers 1-3 set and 4 clear ends false and updates nothing.
        flags[groupId] = true;
        switch (groupId) {
            case 1:
                GameMap.updateObjectsByGroup(groupId, true);
                break;
            case 2:
            case 9:
            case 10:
            case 16:
                if (flags[groupId] = triggers[1] && triggers[2]) {
                    GameMap.updateObjectsByGroup(groupId, true);
                }
                break;
            case 7:
                if (flags[groupId] = triggers[1] && triggers[2] && triggers[3] && triggers[4]) {
                    GameMap.updateObjectsByGroup(groupId, true);
                }
                break;
            case 8:
            case 22:
                if (flags[groupId] = triggers[1] && triggers[2] && triggers[3] && triggers[4] && triggers[5]) {
                    GameMap.updateObjectsByGroup(groupId, true);
                }
                break;
            case 11:
            case 17:
            case 19:
                if (flags[groupId] = triggers[1] && triggers[2] && triggers[3]) {
                    GameMap.updateObjectsByGroup(groupId, true);
                }
                break;
            case 12:
            case 20:
            case 23:
            case 27:
                // 直接触发
                GameMap.updateObjectsByGroup(groupId, true);
                break;
            case 25:
            case 26:
                // Groups 25 and 26 go through activateType25Objects instead of
                // updateObjectsByGroup.
                GameMap.activateType25Objects(groupId, true);
                break;
            default:
                break;
        }
        // Only a group whose flag ended true is woken.
        if (flags[groupId]) {
            GameMap.wakeObjectGroup(groupId);
        }
    }

    /**
     * 触发一次性剧情事件，已触发过则返回false
     */
    public boolean tryStartEvent(int eventId) {
        // One-shot: the flag is set before the flow starts, so a second call returns false.
        if (eventFlags[eventId]) {
            return false;
        }
        setEventFlag(eventId, 1);
        setInputBlocked(true);
        Flow.startBlock(eventId);
        lastFlag = eventId;
        // A flow started while a dialog is open waits until the dialog resumes it.
        if (uiMode != 0) {
            Flow.requestPause();
        }
        // The hero's target is cleared when an event starts.
        hero.clearTarget();
        return true;
    }

    /* 标记事件已触发 */
    public void setEventFlag(int eventId, int flag) {
        // Only the value 1 sets the flag; any other value clears it.
        eventFlags[eventId] = flag == 1;
    }

    public int itemCountFor(int type) {
        int count = 0;
        // Live objects of the type on the current map; anim 31 marks a removed or dormant one.
        for (int i = 0; i < GameMap.objectCount; i++) {
            if (GameMap.objects[i] != null && GameMap.objects[i].objectType == type && GameMap.objects[i].mode != 31) {
                count++;
            }
        }
        return count;
    }

    public void resetLastFlag() {
    }

    // ==================== 音乐系统方法 ====================

    /**
     * 设置播放器音量
     */
    public static void setVolume(Player player, int level) {
        // A null player is ignored. The control is looked up by its MMAPI interface name, and the
        // static volume keeps the last level applied.
        if (player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        volume = level;
        control.setLevel(volume);
    }

    /**
     * 加载全部音乐播放器
     */
    public void loadMusic() throws Exception {
        for (int i = 0; i < musicCount; i++) {
            // Each track is opened as MIDI from a resource stream named by its index and realized,
            // with this canvas as its listener. An exception ends the method; loadAssets catches
            // it and retries step 55 on the next frame.
            players[i] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/res/date/").append(i).append(".dot").toString()), "audio/midi");
            players[i].realize();
            players[i].addPlayerListener(this);
        }
        soundOn = true;
        volume = 50;
    }

    /**
     * 播放指定音乐
     */
    public void playMusic(int index, int loops, int volume) {
        // Does nothing after release, after a failure until updateGame clears the flag, or while
        // the device is unavailable.
        if (players == null || musicError || !soundOn) {
            return;
        }
        try {
            // 检查索引是否有效
            if (index < 0 || index >= musicCount) {
                return;
            }
            // Switching tracks stops the old one first; musicIndex still points at it here.
            if (index != lastMusic && lastMusic >= 0) {
                stopMusicPlayer();
            }

            // A player missing from the array is created the same way loadMusic does.
            if (players[index] == null) {
                players[index] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/res/date/").append(index).append(".dot").toString()), "audio/midi");
                players[index].realize();
                players[index].addPlayerListener(this);
            }
            // Any negative loop count becomes -1, meaning forever.
            loopsLeft = loops < 0 ? -1 : loops;
            // Music starts only while GameUtil.musicOn is true. The options screen shows this flag
            // as on or off and toggles it. A loop count of 0 stops the player.
            if (GameUtil.musicOn && loopsLeft != 0) {
                setVolume(players[index], volume);
                players[index].start();
                // The count includes this play: loops 2 starts now with loopsLeft 1, playerUpdate
                // replays once, then playback stops.
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
            } else {
                stopMusicPlayer();
            }

            musicIndex = index;
            lastMusic = index;
        } catch (Exception e) {
            // The index is recorded even on failure, so updateGame's retry replays the same track.
            musicError = true;
            musicIndex = index;
            lastMusic = index;
        }

    }

    /**
     * 停止当前音乐并复位播放位置
     */
    public void stopMusicPlayer() {
        // Rewinds to the start so the next start plays from the beginning; pauseMusic only stops,
        // keeping the position.
        if (players != null && musicIndex >= 0 && players[musicIndex] != null) {
            try {
                players[musicIndex].stop();
                players[musicIndex].setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 暂停当前音乐
     */
    public void pauseMusic() {
        try {
            if (players != null && musicIndex >= 0 && players[musicIndex] != null) {
                players[musicIndex].stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 恢复播放上次的音乐
     */
    public void resumeMusic() {
        // Replays the last track with the loops left. With lastMusic still -1, playMusic rejects
        // the index.
        playMusic(lastMusic, loopsLeft, volume);
    }

    /**
     * 释放全部音乐播放器
     */
    public void releaseMusic() {
        try {
            if (players != null) {
                for (int i = 0; i < musicCount; i++) {
                    if (players[i] != null) {
                        players[i].stop();
                        players[i].close();
                    }
                    // Afterwards players is null, so playMusic and both stop methods return early.
                    players[i] = null;
                }
                loopsLeft = 0;
                players = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 处理播放器事件（循环播放、设备状态）
     */
    public void playerUpdate(Player player, String event, Object data) {
        try {
            // At the end of media, a positive loopsLeft rewinds, restarts and uses up one loop; a
            // negative value restarts; 0 leaves the track stopped.
            if (event.equals("endOfMedia")) {
                if (loopsLeft > 0) {
                    player.setMediaTime(0L);
                    player.start();
                    loopsLeft--;
                } else if (loopsLeft < 0) {
                    player.start();
                }
            } else if (event.equals("error")) {
                // An error marks a failure. deviceUnavailable also turns sound off, so updateGame
                // does not retry until deviceAvailable arrives.
                musicError = true;
            } else if (event.equals("deviceUnavailable")) {
                soundOn = false;
                musicError = true;
            } else if (event.equals("deviceAvailable")) {
                soundOn = true;
            }

        } catch (Exception ex) {
            // An exception inside the callback stops the current player and marks a failure for
            // the retry path.
            stopMusicPlayer();
            musicError = true;
        }
    }
}
