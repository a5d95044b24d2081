package olive.des.olive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the content screens' tests share: the member the app has stored, alerts, late pictures. */
final class Steps {

    static final String HANAKO = "1000000000017";

    private Steps() {
    }


    /** The member number stored as the unregistered start stores it; the backend is started. */
    static void signIn(String memberNumber) throws Exception {
        AppDriver.backend("port");
        AppDriver.prefs().edit().putString("user_key", memberNumber).commit();
    }

    /** A new member, made through the start button of the unregistered start screen. */
    static String newMember() throws Exception {
        AppDriver.backend("port");
        AppDriver.launch(NonLoginActivity.class, new Intent()).findViewById(R.id.rl_start).performClick();
        until(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
        AppDriver.nextStarted();   // the home screen
        return AppDriver.prefs().getString("user_key", "0");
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
