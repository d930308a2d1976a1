import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet inside the test JVM the way org.microemu.app.Headless does: no window, no display,
 * record stores in memory, device descriptor device/keypad.xml (soft keys -21 / -22).
 *
 * <pre>
 * GameHarness h = new GameHarness();
 * h.start("Midlet");                          // fresh record store, fresh game classes
 * Canvas c = h.canvas();                      // waits for the Canvas the MIDlet set current
 * h.tap(-22);                                 // keyPressed + keyReleased, on the event thread
 * GameHarness.waitFor(() -> ..., 5000);       // bounded poll, fails the test on timeout
 * int s = (Integer) GameHarness.get(c, "gameState");
 * h.restart();                                // same record store, new MIDlet, statics reset
 * h.stop();                                   // in @After
 * </pre>
 *
 * Every start loads the default-package classes (Midlet, GameCanvas, ...) in a new class loader,
 * as a phone starts a new VM: static fields begin afresh. So tests cannot cast to GameCanvas; they
 * use get/set/call (reflection) or the javax.microedition types. Other classes (MicroEmulator, the
 * stubs, org.microemu.cldc.sms.Connection.paid) are shared with the test.
 *
 * Keys go through MicroEmulator's own path (DisplayAccess.keyPressed, as the emulator window's
 * buttons do): the Canvas's keyPressed/keyReleased run on the MIDlet's event thread, serialized
 * with paint, and press/release return only after the event was handled. hide()/show() switch
 * to another Displayable and back, which calls the Canvas's hideNotify/showNotify the same way.
 * (GameCanvas's own keyPressed is public, but calling it from the test thread would race the
 * game and paint threads.)
 *
 * One harness at a time per JVM: MicroEmulator keeps its state in statics.
 */
public final class GameHarness {

    /** Class-path location of the device descriptor (copied from device/ by the build). */
    public static final String DEVICE = "device/keypad.xml";

    private static Common emulator;
    private static NoUiDisplayComponent screen;

    private final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
    private String midletClassName;
    private ClassLoader loader;
    private ThreadGroup threads;
    private MIDlet midlet;
    private Displayable hidden;
    private Displayable hiddenBy;

    public GameHarness() {
        org.microemu.cldc.sms.Connection.paid = false;
        org.microemu.cldc.sms.Connection.sends = 0;
    }

    /** Starts the MIDlet with an empty record store; returns once startApp has returned. */
    public MIDlet start(String midletClassName) throws Exception {
        if (midlet != null) {
            stop();
        }
        store.deleteStores();
        this.midletClassName = midletClassName;
        return launch();
    }

    /** Ends the running MIDlet and starts a new one of the same class on the same record store. */
    public MIDlet restart() throws Exception {
        stop();
        return launch();
    }

    /**
     * Ends the MIDlet by MicroEmulator's destroy path (destroyApp(true), hideNotify of the current
     * screen, media players closed), then ends every thread it started, as a phone ends the VM.
     */
    @SuppressWarnings("deprecation")
    public void stop() throws InterruptedException {
        if (midlet == null) {
            return;
        }
        MIDletAccess access = access();
        if (access != null) {
            try {
                access.destroyApp(true);
            } catch (Exception e) {
                // destroyApp(true) may not refuse; the threads are ended below anyway
            }
        }
        Thread[] list = new Thread[threads.activeCount() + 16];
        int n = threads.enumerate(list, true);
        for (int i = 0; i < n; i++) {
            list[i].interrupt();
        }
        long end = System.currentTimeMillis() + 300;
        for (int i = 0; i < n; i++) {
            list[i].join(Math.max(1, end - System.currentTimeMillis()));
            if (list[i].isAlive()) {
                list[i].stop(); // works on Java 17; the game's loop has no exit of its own
            }
        }
        midlet = null;
        hidden = null;
        hiddenBy = null;
    }

    /** The running MIDlet (an instance of the freshly loaded class), or null after stop(). */
    public MIDlet midlet() {
        return midlet;
    }

    /** The record stores that survive restart(). */
    public MemoryRecordStoreManager store() {
        return store;
    }

    /** A game class as loaded for the running MIDlet, e.g. for static fields: get(h.gameClass("GameCanvas"), "x"). */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }

    /** The Displayable the MIDlet has made current (null before the first setCurrent or after destroy). */
    public Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Waits up to 5 s for the current Displayable to be a Canvas and returns it. */
    public Canvas canvas() {
        waitFor(() -> current() instanceof Canvas && current() != hiddenBy, 5000);
        return (Canvas) current();
    }

    public void press(int keyCode) {
        displayAccessOrFail().keyPressed(keyCode);
        sync();
    }

    public void release(int keyCode) {
        displayAccessOrFail().keyReleased(keyCode);
        sync();
    }

    /** press then release. */
    public void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** Another screen takes the display (as an incoming call would): the Canvas gets hideNotify. */
    public void hide() {
        hidden = current();
        hiddenBy = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        display().setCurrent(hiddenBy);
        sync();
        sync(); // setCurrent queues the hideNotify as a second event
    }

    /** The screen that hide() covered comes back: showNotify. */
    public void show() {
        display().setCurrent(hidden);
        sync();
        hiddenBy = null;
    }

    /** The platform pauses the MIDlet (pauseApp), as MicroEmulator does when its window is iconified. */
    public void pause() throws Exception {
        final MIDletAccess access = access();
        inMidletThread(() -> {
            access.pauseApp();
            return null;
        });
    }

    /** The platform resumes the MIDlet (startApp again). */
    public void resume() throws Exception {
        final MIDletAccess access = access();
        inMidletThread(() -> {
            access.startApp();
            return null;
        });
    }

    /** Waits until every event queued so far (keys, paints, setCurrent) has been handled, or the MIDlet is gone. */
    public void sync() {
        if (displayAccess() == null) {
            return; // the key ended the MIDlet (notifyDestroyed), and its event thread with it
        }
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // a key that ends the MIDlet (notifyDestroyed) also stops its event thread
        waitFor(() -> done.getCount() == 0 || displayAccess() == null, 5000);
    }

    /** A copy of the last frame painted to the 176x220 screen (null before the first paint). */
    public BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
        if (image == null) {
            return null;
        }
        java.awt.Image src = image.getImage();
        BufferedImage copy = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Polls condition every 10 ms; fails the test if it is not true within timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Reads a field of any visibility; target may be a Class for a static field. */
    public static Object get(Object target, String field) throws Exception {
        return field(target, field).get(target instanceof Class ? null : target);
    }

    /** Writes a field of any visibility; target may be a Class for a static field. */
    public static void set(Object target, String field, Object value) throws Exception {
        field(target, field).set(target instanceof Class ? null : target, value);
    }

    /** Calls a method of any visibility by name and argument count (on the calling thread). */
    public static Object call(Object target, String method, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private MIDlet launch() throws Exception {
        init();
        emulator.setRecordStoreManager(store);
        loader = new GameClassLoader(GameHarness.class.getClassLoader());
        final Class<?> cls = Class.forName(midletClassName, true, loader);
        threads = new ThreadGroup("midlet " + midletClassName);
        midlet = (MIDlet) inMidletThread(() -> {
            MIDletContext context = new MIDletContext();
            MIDletBridge.setThreadMIDletContext(context);
            try {
                MIDlet m = (MIDlet) cls.newInstance();
                context.getMIDletAccess().startApp();
                return m;
            } finally {
                MIDletBridge.setThreadMIDletContext(null);
            }
        });
        return midlet;
    }

    /**
     * Runs a platform call (startApp, pauseApp) on a new thread of the MIDlet's thread group and
     * waits for it, so the event thread and every thread the game starts belong to that group and
     * stop() can end them.
     */
    private Object inMidletThread(final Callable<Object> call) throws Exception {
        final Object[] result = new Object[1];
        Thread t = new Thread(threads, () -> {
            try {
                result[0] = call.call();
            } catch (Throwable e) {
                result[0] = e;
            }
        }, "midlet call");
        t.start();
        t.join(10000);
        if (t.isAlive()) {
            throw new AssertionError("MIDlet call did not return within 10 s");
        }
        if (result[0] instanceof Throwable) {
            throw new AssertionError("MIDlet call failed", (Throwable) result[0]);
        }
        return result[0];
    }

    @SuppressWarnings("deprecation")
    private static synchronized void init() {
        if (emulator != null) {
            return;
        }
        screen = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        ArrayList<String> params = new ArrayList<String>();
        params.add("--device");
        params.add(DEVICE);
        params.add("--quiet");
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        if (!DEVICE.equals(((DeviceImpl) emulator.getDevice()).getDescriptorLocation())) {
            throw new AssertionError(DEVICE + " not loaded; run through Maven so target/classes/device exists");
        }
    }

    /** null when no MIDlet runs or it has been destroyed (also by its own notifyDestroyed). */
    private MIDletAccess access() {
        MIDletContext context = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        return context == null ? null : context.getMIDletAccess();
    }

    private DisplayAccess displayAccess() {
        MIDletAccess access = access();
        return access == null ? null : access.getDisplayAccess();
    }

    private DisplayAccess displayAccessOrFail() {
        DisplayAccess da = displayAccess();
        if (da == null) {
            throw new AssertionError("no running MIDlet with a display");
        }
        return da;
    }

    private Display display() {
        return displayAccessOrFail().getDisplay();
    }

    /** Loads default-package classes anew (one loader per start); everything else from the parent. */
    private static final class GameClassLoader extends ClassLoader {
        GameClassLoader(ClassLoader parent) {
            super(parent);
        }

        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name.indexOf('.') >= 0) {
                return super.loadClass(name, resolve);
            }
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try (InputStream in = getParent().getResourceAsStream(name + ".class")) {
                    if (in == null) {
                        throw new ClassNotFoundException(name);
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int r; (r = in.read(buf)) > 0;) {
                        out.write(buf, 0, r);
                    }
                    c = defineClass(name, out.toByteArray(), 0, out.size());
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
