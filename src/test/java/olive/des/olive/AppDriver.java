package olive.des.olive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import javax.imageio.ImageIO;

/**
 * Drives the app under Robolectric as the system would: starts the activities it asks for and runs
 * the main looper and the background tasks until the screen settles.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Calls a method of the backend stand-in (stubs/backend), which is started on port 80 at the first
     * call. It lives in the JVM's own class loader, not in a Robolectric sandbox, so that every test
     * class shares the one server.
     */
    public static Object backend(String method, Object... args) throws Exception {
        Object server;
        synchronized (System.getProperties()) {
            server = System.getProperties().get("backend.instance");
            if (server == null) {
                server = ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer").getMethod("start", int.class).invoke(null, 80);
                System.getProperties().put("backend.instance", server);
            }
        }
        for (java.lang.reflect.Method m : server.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(server, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates, starts and resumes the activity, then lets it settle. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** The activity the app asked for last, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the activity the app asked for last, as the system would; null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity follow() throws ClassNotFoundException {
        Intent intent = nextStarted();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** Lets the clock run on by the given time, running what falls due, then settles. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Runs the main looper until no background task is running and nothing is left to run. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The app's SharedPreferences (file R.string.sp_name). */
    public static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.sp_name), Context.MODE_PRIVATE);
    }

    /** The message of the alert dialog shown last, or null when none is showing. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** The text of the Code128 barcode the app drew into files/barcode.png. */
    public static String barcodeText() throws Exception {
        BufferedImage image = ImageIO.read(new File(app().getFilesDir(), "barcode.png"));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    /** Stops the backend stand-in: unreachable until the next backend() call starts it afresh from its seed. */
    public static void backendDown() throws Exception {
        synchronized (System.getProperties()) {
            Object server = System.getProperties().remove("backend.instance");
            if (server != null) {
                server.getClass().getMethod("stop").invoke(server);
            }
        }
    }
}
