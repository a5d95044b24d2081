package olive.des.olive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the app's tests share: the member the app has stored, texts, alerts, late pictures, GPS fixes. */
final class Steps {

    static final String HANAKO = "1000000000017";

    private Steps() {
    }

    /** A member stored as the app stores one after the first start and a login; the backend is started. */
    static void signIn(String memberNumber, String userId, String password) throws Exception {
        AppDriver.backend("port");
        AppDriver.prefs().edit().putInt("firstFlag", 1).putString("user_key", memberNumber).putString("user_id", userId)
                .putString("password", password).commit();
    }

    /**
     * A new member, made through the start button of the unregistered start screen, which then stops as
     * it does under the home screen that it asks for (not started here).
     */
    static String newMember() throws Exception {
        AppDriver.backend("port");
        ActivityController<NonLoginActivity> start = Robolectric.buildActivity(NonLoginActivity.class, new Intent()).setup();
        AppDriver.settle();
        start.get().findViewById(R.id.rl_start).performClick();
        until(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
        start.pause().stop();
        AppDriver.nextStarted();   // the home screen
        return AppDriver.prefs().getString("user_key", "0");
    }

    /** A fix of the GPS provider at the given point, taken now. */
    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Clicks a view of the screen and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        AppDriver.settle();
        return (T) AppDriver.follow();
    }

    /** The text a view shows, trimmed. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The message of the alert showing now, or null; the alert is closed as its OK would. */
    static String alert() {
        String message = AppDriver.alertMessage();
        if (message != null) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        return message;
    }

    /** Lets the clock run (Picasso batches its results on it) until done holds, for some seconds at most. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            AppDriver.idleFor(100);
        }
    }
}
