import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Runs the packaged GMIDlet (property midlet.jar) in a headless MicroEmulator in the test JVM, on
 * the 240x320 "large" device with RMS in memory, and plays it like a phone. One driver is one
 * game start; stop() it before the next start. Not for parallel tests: MicroEmulator is global.
 */
public class GameDriver {
    /** What the host was asked to tell the user, such as a platformRequest's URL. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    /** What the game printed (MicroEmulator hands a MIDlet's System.out to its Logger). */
    public static final List<String> log = new CopyOnWriteArrayList<>();
    static {
        // Registered once when this class loads, so entries from every start in this JVM pile up
        // here; nothing in this class clears them.
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        Logger.addAppender(event -> log.add(event.getMessage()));
    }

    /** The MIDlet class loader of this start: the game's classes and statics. */
    public final ClassLoader loader;
    /**
     * Only repaintRequest increments it, and the emulator calls that off the test thread; volatile
     * lets waitFrames see each new count.
     */
    private volatile int frames;

    public static GameDriver start() throws Exception {
        // The midlet.jar property has to be set; without it new File(null) throws a
        // NullPointerException.
        return new GameDriver(System.getProperty("midlet.jar"));
    }

    public GameDriver(String jar) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless(); // a new Common: new in-memory RMS, launcher, context
        // A frame: every repaint the game services reaches the display component once.
        setField(field(headless, "context"), "displayComponent", new NoUiDisplayComponent() {
            public void repaintRequest(int x, int y, int w, int h) {
                frames++;
                super.repaintRequest(x, y, w, h);
            }
        });
        Common emulator = (Common) field(headless, "emulator");
        // --device makes a new device, holding the context above, even if DeviceFactory has one.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--quiet", "--device",
                "org/microemu/device/large/device.xml", new File(jar).getAbsolutePath())), null, J2SEDevice.class);
        emulator.initMIDlet(true); // a new MIDletClassLoader for the jar; runs GMIDlet()
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null) throw new IllegalStateException("GMIDlet did not start from " + jar);
        // Every start has its own loader. cls, get and set therefore see this start's statics, not
        // a class of the same name in the test's loader.
        loader = midlet.getClass().getClassLoader();
    }

    /** Device key code of a game key: 1 up, 2 down, 3 left, 4 right, 5 fire, 6/7 soft, or '#', '2'... */
    public static int keyCode(int key) {
        // Values 1 to 7 are game keys and anything else is read as a character, so the character
        // '2' (50) is a different key from down (2).
        ButtonName name = key >= 1 && key <= 7 ? new ButtonName[] {ButtonName.UP, ButtonName.DOWN,
                ButtonName.LEFT, ButtonName.RIGHT, ButtonName.SELECT, ButtonName.SOFT1,
                ButtonName.SOFT2}[key - 1] : ButtonName.getButtonName(String.valueOf((char) key));
        // A key is matched by functional name among the buttons of the device that initParams
        // made. With no match it throws rather than send some other code.
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getFunctionalName() == name) return ((J2SEButton) b).getKeyCode();
        throw new IllegalArgumentException("no device button for key " + key);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Queues the key on the event thread and returns once the game's keyPressed has run. */
    public void press(int key) throws InterruptedException {
        display().keyPressed(keyCode(key));
        sync();
    }

    public void release(int key) throws InterruptedException {
        display().keyReleased(keyCode(key));
        sync();
    }

    private void sync() throws InterruptedException { // callSerially runs after the queued key
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        // It fails after 5 s rather than hang when the event thread is busy or gone.
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
    }

    /** Keeps key down through at least n whole game updates, then releases it and waits a frame. */
    public void hold(int key, int n) throws InterruptedException {
        // The press can land mid-update, so waiting n + 1 frames leaves at least n whole updates
        // with the key down: n = 1 waits 2 frames.
        press(key);
        waitFrames(n + 1);
        release(key);
        waitFrames(1);
    }

    public void tap(int key) throws InterruptedException {
        hold(key, 1);
    }

    /** Answers the music prompt with no, then waits through loading and the title to the main menu. */
    public GameDriver toMainMenu() throws Exception {
        Object screen = get("GMIDlet", "gameScreen");
        // The prompt is up in state 2 once stateFrame reaches 20; right soft (7) answers no.
        waitFor("the music prompt", 5000, () -> field(screen, "state").equals(2)
                && (Integer) field(screen, "stateFrame") >= 20);
        tap(7);
        // Keys are ignored until the cover (titlePhase 2), so fire is tapped only then.
        waitFor("the title's cover", 30000, () -> scene() == 2 && field(canvas(), "titlePhase").equals(2));
        tap(5);
        waitScene("the main menu", 4);
        return this;
    }

    /** Steps right through a button menu (main menu index menuIndex, in-game gameMenuIndex) and confirms. */
    public void choose(String index, int entry) throws Exception {
        Object[] buttons = (Object[]) field(canvas(), "buttons");
        // A tap is sent only once the first two buttons have both finished animating.
        Callable<Boolean> idle = () -> (Boolean) field(buttons[0], "animFinished") && (Boolean) field(buttons[1], "animFinished");
        while (((Number) field(canvas(), index)).intValue() != entry) {
            waitFor("the menu buttons", 5000, idle);
            tap(4);
        }
        waitFor("the menu buttons", 5000, idle);
        tap(5);
    }

    /** From the main menu: a new game, past the opening page, until the first map is in play. */
    public GameDriver newGame() throws Exception {
        choose("menuIndex", 0);
        waitScene("the opening page", 5);
        tap(7);
        return play();
    }

    /** Confirms dialogs (fire) until no script, dialog or transition runs and a map is in play. */
    public GameDriver play() throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !inPlay(); waitFrames(1)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for play");
            // Fire is tapped only while a dialog or other UI is up (uiMode not 0); otherwise the
            // loop just waits a frame. The 60 s limit covers the whole loop.
            if (!field(canvas(), "uiMode").equals(0)) tap(5);
        }
        return this;
    }

    private boolean inPlay() throws Exception {
        return scene() == 5 && field(canvas(), "subState").equals(0) && field(canvas(), "uiMode").equals(0)
                && get("Flow", "state").equals(0) && (Boolean) get("GameMap", "mapReady")
                && !(Boolean) get("GameUtil", "wipeActive");
    }

    /** Warps to cell (x, y) of the map as an event tile does (GameMap.requestMapLoad); waits for play. */
    public void warp(int map, int x, int y, int dir) throws Exception {
        cls("GameMap").getMethod("requestMapLoad", int.class, int.class, int.class, int.class, boolean.class)
                .invoke(null, map, x, y, dir, true);
        waitFor("map " + map, 10000, () -> get("GameMap", "currentMap").equals(map));
        play();
    }

    /** The hero's cell {x, y}. */
    public int[] heroCell() throws Exception {
        Object hero = get("GameCanvas", "hero");
        return new int[] {(Integer) field(hero, "gridX"), (Integer) field(hero, "gridY")};
    }

    /** The game canvas, once loaded; GameCanvas.screenState is the scene. */
    public Object canvas() throws Exception {
        return get("GameUtil", "canvas");
    }

    public int scene() throws Exception {
        return (Integer) field(canvas(), "screenState");
    }

    /** Waits for the scene, and for its transition to end: the game ignores keys until then. */
    public void waitScene(String what, int scene) throws InterruptedException {
        waitFor(what, 20000, () -> scene() == scene && !(Boolean) get("GameUtil", "wipeActive"));
    }

    /** The Displayable on screen. */
    public Object current() {
        return display().getCurrent();
    }

    public void waitFrames(int n) throws InterruptedException {
        // Counting starts from the current total, so a frame already under way counts as the
        // first. The limit is 200 ms a frame plus 5 s, so 10 frames may take 7 s.
        int end = frames + n;
        for (long t = System.currentTimeMillis() + 200L * n + 5000; frames < end; Thread.sleep(2))
            if (System.currentTimeMillis() > t) throw new AssertionError("game stopped painting");
    }

    /** Polls cond until true; fails after timeoutMs. An exception in cond counts as false. */
    public void waitFor(String what, long timeoutMs, Callable<Boolean> cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutMs;; Thread.sleep(5)) {
            try {
                // An exception counts as false: field() on a null object throws, so waiting for
                // something not yet made just keeps polling.
                if (Boolean.TRUE.equals(cond.call())) return;
            } catch (Exception ignored) {
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        }
    }

    public Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** Static field of a game class, e.g. get("GameCanvas", "hero"). */
    public Object get(String cls, String name) throws Exception {
        return find(cls(cls), name).get(null);
    }

    public void set(String cls, String name, Object value) throws Exception {
        find(cls(cls), name).set(null, value);
    }

    /** Field of any object, e.g. field(get("GameCanvas", "hero"), "health"). */
    public static Object field(Object obj, String name) throws Exception {
        return find(obj.getClass(), name).get(obj);
    }

    public static void setField(Object obj, String name, Object value) throws Exception {
        find(obj.getClass(), name).set(obj, value);
    }

    private static Field find(Class<?> c, String name) throws NoSuchFieldException {
        // The walk goes up from the class itself, so a field declared lower hides one of the same
        // name higher up.
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    /** Records of an RMS store by id (index 0 unused, deleted ones null); null if no such store. */
    public byte[][] records(String store) throws Exception {
        RecordStore rs;
        try { // never closed: the game shares this one instance, and a close would close its handle
            rs = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException none) {
            return null;
        }
        // Ids start at 1, so the array has one slot more than the highest id: next id 4 puts ids 1
        // to 3 in out[1..3].
        byte[][] out = new byte[rs.getNextRecordID()][];
        for (int id = 1; id < out.length; id++)
            try {
                out[id] = rs.getRecord(id);
            } catch (Exception deleted) {
            }
        return out;
    }

    /** Destroys the MIDlet and ends its threads, so the next start has fresh statics. */
    @SuppressWarnings("deprecation")
    public void stop() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Common.dispose() leaves each start's input method's non-daemon timer thread.
        ((Timer) field(DeviceFactory.getDevice().getInputMethod(), "keyReleasedDelayTimer")).cancel();
        Common.dispose(); // destroyApp(true)
        if (midlet != null) MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        // MicroEmulator only interrupts MIDlet threads (the game ignores it); the old event thread
        // would go on painting. Both would run against the next start's globals.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof MIDletThread || t.getName().equals("event-thread")) {
                t.stop();
                t.join(1000);
            }
    }

    // ---- Walking and the map's objects (PlayTest) ----

    /**
     * Holds the direction key (1 up, 2 down, 3 left, 4 right) until the hero has gone n cells
     * from the centre of its cell along that axis, then lets go; fails if the hero gets stuck.
     * A cell is 48x24 px: a step on the right/left axis moves +-(24, 12), on up/down +-(24, -12).
     */
    public void walk(int key, int n) throws Exception {
        Object hero = get("GameCanvas", "hero");
        int[] c = heroCell();
        // This is the pixel centre of the cell, with odd rows shifted 24 px right: cell (5, 7)
        // gives (5*48 + 24 + 24, 7*12 + 12) = (288, 96).
        int x = c[0] * 48 + 24 + (c[1] & 1) * 24, y = c[1] * 12 + 12, sign = key == 1 || key == 4 ? 1 : -1;
        boolean alongU = key == 3 || key == 4; // u = x + 2y grows to the right, v = x - 2y upward
        // One cell moves u or v by 48 (right: 24 + 2*12), so n cells along the chosen axis is 48n
        // away.
        int target = (alongU ? x + 2 * y : x - 2 * y) + sign * 48 * n;
        boolean there = false;
        press(key);
        // The limit is 4n + 12 frames, e.g. 20 for two cells; going past the target also counts as
        // arriving.
        for (int f = 0; f < 4 * n + 12 && !there; f++) {
            waitFrames(1);
            int px = (Integer) field(hero, "posX"), py = (Integer) field(hero, "posY");
            there = sign * ((alongU ? px + 2 * py : px - 2 * py) - target) >= 0;
        }
        release(key);
        waitFrames(1);
        if (!there) throw new AssertionError("hero stuck at " + Arrays.toString(heroCell()) + " walking " + n + " with key " + key);
    }

    /** The first object of the current map with that type (objectType), or null. */
    public Object object(int type) throws Exception {
        Object[] objects = (Object[]) get("GameMap", "objects");
        for (int i = 0; i < (Integer) get("GameMap", "objectCount"); i++)
            if (objects[i] != null && field(objects[i], "objectType").equals(type)) return objects[i];
        return null;
    }
}
