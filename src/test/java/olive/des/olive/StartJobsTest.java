/*
 * Checks the start paths against the backend. These are the update prompt when the backend reports
 * a newer Android version, the offline barcode screen when it is down, registering from the
 * unregistered start screen, and linking a member by challenge code. It also checks a wrong code,
 * how the download tasks report failures and timeouts, and which screens ignore the back key.
 * Before each test the backend is set up through AppDriver.backend. Later steps read what the app
 * saved in its preferences or the intents it started. Tests that change the backend's behaviour
 * put it back in a finally block, so later tests in the same JVM see the seed's answers.
 */
package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.ServerSocket;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.asynctask.CallCSVAsyncTask;
import olive.des.olive.asynctask.CallIMAGEAsyncTask;
import olive.des.olive.asynctask.GetBitmapAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2 to 4 of issue 5 (update prompt, offline, unregistered start) and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void backend () throws Exception {
        AppDriver.backend("port");
    }

    @Test
    public void newerBackendVersionOpensTheStorePage () throws Exception {
        System.setProperty("backend.androidVersion", "1.1");   // one part fewer than the app's 1.0.0
        try {
            AppDriver.launch(NowLoadingActivity.class, new Intent());
        } finally {
            // Cleared right after the launch, so the newer version must be asked for during the
            // launch; left set, it would reach later launches in this JVM.
            System.clearProperty("backend.androidVersion");
        }
        AppDriver.follow();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新しいバージョンのアプリケーションをダウンロードして下さい。", shadowOf(prompt).getMessage().toString());
        // The positive button is expected to open the store page for the app's own package rather
        // than another screen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals(Uri.parse("market://details?id=olive.des.olive"), AppDriver.nextStarted().getData());
    }

    @Test
    public void unreachableBackendShowsTheSavedBarcodeOffline () throws Exception {
        AppDriver.prefs().edit().putString("user_key", "1000000000017").commit();
        AppDriver.launch(NowLoadingActivity.class, new Intent());   // saves the barcode (GET_RANK), then Home
        AppDriver.backendDown();
        try {
            AppDriver.launch(NowLoadingActivity.class, new Intent());
            // follow starts the screen the loading screen asks for once the backend no longer
            // answers.
            Activity offline = AppDriver.follow();
            assertSame(OfflineActivity.class, offline.getClass());
            // The offline screen shows the saved barcode number, which differs from the member
            // number stored under user_key.
            assertEquals("2000000000017", ((TextView) offline.findViewById(R.id.tv_offline_id)).getText().toString());
            ImageView barcode = (ImageView) offline.findViewById(R.id.iv_offline_barcode);
            // The barcode picture is expected to be drawn 400 pixels wide.
            assertEquals(400, ((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth());
            assertEquals(View.VISIBLE, offline.findViewById(R.id.ll_offline_user_area).getVisibility());
        } finally {
            // Restores the backend even when an assertion above fails.
            AppDriver.backend("port");
        }
    }

    @Test
    public void unregisteredStartStoresTheMemberAndOpensHome () throws Exception {
        NonLoginActivity start = AppDriver.launch(NonLoginActivity.class, new Intent());
        start.findViewById(R.id.rl_start).performClick();
        // settle lets the registration call answer before the home intent is followed.
        AppDriver.settle();
        assertSame(HomeActivity.class, AppDriver.follow().getClass());
        String member = AppDriver.prefs().getString("user_key", "0");
        // The backend's member record is compared with the barcode the app shows, so the app must
        // show the backend's Barcode and not the member number.
        assertEquals(((java.util.Map<?, ?>) AppDriver.backend("member", member)).get("Barcode"), AppDriver.barcodeText());
        // The side menu answer is expected to be kept in the preferences as JSON text.
        assertTrue(AppDriver.prefs().getString("sideMenu", "").contains("SubMenus"));
    }

    @Test
    public void challengeCodeLinkLinksTheMember () throws Exception {
        // The link carries the code percent-encoded; the backend looks it up both as sent and once
        // URL-decoded, so either form from the app finds the member.
        AppDriver.launch(BrowserLaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("apptop://open?intentTo=16&i=TK%2B24%2F5%3D")));
        // The first follow leaves the link screen; the second reaches Home.
        AppDriver.follow();
        assertSame(HomeActivity.class, AppDriver.follow().getClass());
        assertEquals("1000000000024", AppDriver.prefs().getString("user_key", "0"));
        assertEquals("2000000000024", AppDriver.barcodeText());
    }

    @Test
    public void unknownChallengeCodeShowsTheBackendError () throws Exception {
        AppDriver.launch(NonLoginActivity.class, new Intent().putExtra("ChallengeCode", "NO-SUCH-CODE"));
        // The alert is the backend's E300 message for a code it does not know.
        assertEquals("引継ぎコードが正しくありません", AppDriver.alertMessage());
        // Nothing starts and user_key keeps its default, so a failed link stores no member.
        assertNull(AppDriver.nextStarted());
        assertEquals("0", AppDriver.prefs().getString("user_key", "0"));
    }

    /** The start screen's sample image, sample CSV and version JSON: a failed download reaches the listener, as an error where it has one. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes as a device does
    public void failedDownloadsReachTheirListenersAsErrors () throws Exception {
        // One slot per listener; a listener that never runs leaves null in the joined text.
        String[] seen = new String[3];
        // The image listener records its result, the CSV one whether an error came, and the JSON
        // one how many errors it got.
        new CallIMAGEAsyncTask((tag, result, error) -> seen[0] = "image " + result, "", AppDriver.app(), "png",
                AppDriver.app().getFilesDir().getPath(), "sample.png").execute("http://localhost/pages/sample");
        new CallCSVAsyncTask((tag, result, error) -> seen[1] = "csv " + (error != null), "", AppDriver.app())
                .execute("http://localhost/sample.csv");
        new CallAPIAsyncTask((tag, result, errors) -> seen[2] = "json " + errors.size(), "", AppDriver.app())
                .execute(AppDriver.app().getString(R.string.json_url_version));
        AppDriver.settle();
        assertEquals("image true, csv true, json 1", String.join(", ", seen));
    }

    @Test
    public void downloadsFromAServerThatNeverAnswersEndAfterTheirTimeout () throws Exception {
        String[] seen = new String[4];
        try (ServerSocket silent = new ServerSocket(0)) {   // its backlog takes the connections; nothing answers
            String url = "http://localhost:" + silent.getLocalPort() + "/sample.png";
            // Each task runs on the thread pool; on the default serial executor, the four 10 s
            // timeouts would add up to 40 s, past the 20 s that settle allows.
            new GetBitmapAsyncTask((tag, result, error) -> seen[0] = "bitmap " + result, "", AppDriver.app(), "png", null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            new CallIMAGEAsyncTask((tag, result, error) -> seen[1] = "image " + result, "", AppDriver.app(), "png",
                    AppDriver.app().getFilesDir().getPath(), "sample.png").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            new CallCSVAsyncTask((tag, result, error) -> seen[2] = "csv " + (error != null), "", AppDriver.app())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            new CallAPIAsyncTask((tag, result, errors) -> seen[3] = "json " + errors.size(), "", AppDriver.app())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            AppDriver.settle();   // 20 s at most; the tasks' timeouts are 10 s
        }
        // The bitmap task gives null where the others report an error.
        assertEquals("bitmap null, image true, csv true, json 1", String.join(", ", seen));
    }

    @Test
    public void backKeyIsLockedAfterTheStartScreensAndOnLockedScreens () throws Exception {
        // The extra locks this screen by a flag from the screen before it; OfflineActivity is
        // expected to be locked by its class alone.
        Activity locked = AppDriver.launch(NonLoginActivity.class, new Intent().putExtra("mHistoryBackFlagByBeforeActivity", 1));
        Activity lockedByName = AppDriver.launch(OfflineActivity.class, new Intent());
        Activity free = AppDriver.launch(NonLoginActivity.class, new Intent());
        // Both down and up are sent, so a screen that acts on either event is covered.
        for (Activity a : new Activity[] {locked, lockedByName, free}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        assertFalse(locked.isFinishing());
        assertFalse(lockedByName.isFinishing());
        // Only the unlocked start screen finishes.
        assertTrue(free.isFinishing());
    }
}
