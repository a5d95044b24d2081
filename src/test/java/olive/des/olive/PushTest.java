/*
 * Robolectric tests for device token registration, push delivery and the location-triggered push.
 * push() broadcasts a message the way the push service does. When the app is stopped, the receiver
 * starts GcmIntentService, which notification() runs by hand, returning the one notification it
 * posts. When the app is in front, no service starts and PushDialogActivity shows an alert
 * instead. LifecycleHandler's foreground and visible flags are what the lifecycle test checks for
 * that choice. Each test begins with AppDriver.backend("port"), the call SettingsTest also uses to
 * bring the backend back after backendDown, and reads backend state through AppDriver.backend.
 */
package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.Map;

import olive.des.olive.application.LifecycleHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** Device token, pushes (background notification, foreground dialog) and the GPS push. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The seed's unregistered member; these tests only read its promotions. */
    private static final String GUEST = "1000000000031";
    /**
     * The text each push carries in its "default" extra, which both the notification and the
     * dialog must show unchanged.
     */
    private static final String MESSAGE = "お誕生月のクーポンをお届けしました";
    /** A push for promotion P303 (tab 3, お知らせ) as the backend sends one. */
    private static final String PROMOTION = "apptop://open?intentTo=17&promotionId=P303&promotionType=3";

    @Before
    public void backend () throws Exception {
        AppDriver.backend("port");
        // the push service holds the permission the receiver asks of its senders (Robolectric 4.18.1 does not check it yet)
        shadowOf(AppDriver.app()).grantPermissions("com.google.android.c2dm.permission.SEND");
    }


    /** Delivers a push as the push service does: a broadcast to the app's receiver that only the app may receive. */
    private static void push (String url) {
        // The action and category address the receiver as the push service does, and setPackage
        // keeps the broadcast inside the app.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("olive.des.olive").setPackage("olive.des.olive");
        // Passing the C2D_MESSAGE permission limits receipt to holders of that app permission; the
        // grant made in backend() covers the sender's side.
        AppDriver.app().sendBroadcast(intent.putExtra("default", MESSAGE).putExtra("url", url), "olive.des.olive.permission.C2D_MESSAGE");
        // settle lets the receiver run and start either the service or the dialog activity before
        // the test looks.
        AppDriver.settle();
    }

    /** Runs the service the receiver started, as the system would, and answers the one notification it posted. */
    private static Notification notification () {
        // getNextStartedService removes the intent it returns from the queue, so each call sees a
        // later start; the receiver must have started exactly GcmIntentService.
        Intent service = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The notifications are cancelled so that the next call in the same test counts only its
        // own post; the third test from the end calls this three times.
        manager.cancelAll();
        return posted.get(0);
    }

    private static void assertOpensThePromotion () throws Exception {
        // The notification's intent leads first to NewsListActivity, which starts
        // NewsDetailActivity; the detail title proves that P303 was opened.
        NewsListActivity list = (NewsListActivity) AppDriver.follow();
        assertEquals(View.VISIBLE, list.findViewById(R.id.lv_news_list).getVisibility());
        NewsDetailActivity detail = (NewsDetailActivity) AppDriver.follow();
        assertEquals("お誕生月のお客様へ", ((TextView) detail.findViewById(R.id.tv_title_c)).getText().toString());
    }

    @Test
    public void firstStartRegistersTheTokenThatTheBackendKeepsWithTheMember () throws Exception {
        AppDriver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // A first start from SplashActivity stores the device token in prefs under "deviceToken".
        String token = AppDriver.prefs().getString("deviceToken", "");
        assertEquals(GoogleCloudMessaging.getInstance(AppDriver.app()).register("YOUR_GCM_SENDER_ID"), token);

        // The member is created after the token exists, and the backend record of that member must
        // hold the same token.
        Map<?, ?> member = (Map<?, ?>) AppDriver.backend("member", Steps.newMember());
        assertEquals(token, member.get("DeviceToken"));
    }

    @Test
    public void pushInTheBackgroundPostsANotificationThatOpensThePromotion () throws Exception {
        Steps.signIn(GUEST, "", "");
        push(PROMOTION);
        // The receiver holds a wake lock until the service has handled the intent; the next check
        // proves the service releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification n = notification();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A push in the background starts no activity; it only posts the notification.
        assertNull(AppDriver.nextStarted());
        assertEquals("OLIVE des OLIVE", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MESSAGE, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent stands for the user's tap on the notification.
        n.contentIntent.send();
        assertOpensThePromotion();
    }

    @Test
    public void pushInTheForegroundShowsTheDialogWhoseOkOpensThePromotion () throws Exception {
        Steps.signIn(GUEST, "", "");
        AppDriver.launch(HomeActivity.class, new Intent());
        // This drains what HomeActivity itself started, so the follow() below reaches the dialog
        // activity.
        AppDriver.nextStarted();
        push(PROMOTION);
        // In the foreground the receiver starts no service, so no notification is posted.
        assertNull(shadowOf(AppDriver.app()).getNextStartedService());

        AppDriver.follow();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OLIVE des OLIVE", shadowOf(dialog).getTitle().toString());
        assertEquals(MESSAGE, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertOpensThePromotion();

        // Without promotionType the list opens with its "tab" extra set to 0.
        push("apptop://open?intentTo=17&promotionId=P303");   // no promotionType: the list's first tab
        assertEquals(0, AppDriver.follow().getIntent().getIntExtra("tab", -1));
    }

    @Test
    public void locationWithinATargetsScopeHasTheBackendPushToTheMembersToken () throws Exception {
        LocationManager locations = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String member = Steps.newMember();
        AppDriver.launch(HomeActivity.class, new Intent());
        // Starting HomeActivity stores the GPS push targets in prefs as a JSON array, which must
        // hold P112.
        assertTrue(AppDriver.prefs().getString("getGpsPushTargetJsonArray", "").contains("\"P112\""));

        // P112 is at 35.6591 N 139.7006 E with a Scope of 300 m; 0.0091° of latitude and 0.0111° of longitude are 1 km
        int before = ((List<?>) AppDriver.backend("pushesSent")).size();
        // 0.0091 × 0.35 ≈ 0.0032° of latitude is about 350 m north, outside the 300 m scope, so no
        // push may be sent.
        shadowOf(locations).simulateLocation(Steps.at(35.6591 + 0.0091 * 0.35, 139.7006));
        // idleFor lets 3 s of delayed work, such as the location handling, run.
        AppDriver.idleFor(3000);
        // The count is compared with the count before, since other tests may have added pushes to
        // the same list.
        assertEquals(before, ((List<?>) AppDriver.backend("pushesSent")).size());

        // 0.0111 × 0.25 ≈ 0.0028° of longitude is about 250 m east, inside the scope, so exactly
        // one push must be sent.
        shadowOf(locations).simulateLocation(Steps.at(35.6591, 139.7006 + 0.0111 * 0.25));
        AppDriver.idleFor(3000);
        List<?> sent = (List<?>) AppDriver.backend("pushesSent");
        Map<?, ?> push = (Map<?, ?>) sent.get(sent.size() - 1);
        assertEquals(before + 1, sent.size());
        assertEquals(member, push.get("MemberNumber"));
        assertEquals("P112", push.get("PromotionId"));
        assertEquals(AppDriver.prefs().getString("deviceToken", ""), push.get("DeviceToken"));
    }

    @Test
    public void lifecycleTellsForegroundAndVisibleAndOnlyAStoppedAppGetsTheNotification () throws Exception {
        Steps.signIn(GUEST, "", "");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        // Once the activity is resumed the app is both in the foreground and visible; after pause
        // it is only visible; after stop it is neither.
        assertTrue(LifecycleHandler.isApplicationInForeground() && LifecycleHandler.isApplicationVisible());
        home.pause();
        assertFalse(LifecycleHandler.isApplicationInForeground());
        assertTrue(LifecycleHandler.isApplicationVisible());
        home.stop();
        assertFalse(LifecycleHandler.isApplicationInForeground() || LifecycleHandler.isApplicationVisible());
        AppDriver.settle();
        // This drains what HomeActivity started, so the null check after the push sees only what
        // the push itself started.
        AppDriver.nextStarted();

        push(PROMOTION);
        notification();
        // The stopped app gets the notification and no activity.
        assertNull(AppDriver.nextStarted());
        // Going back through restart, start and resume sets both flags again.
        home.restart().start().resume();
        assertTrue(LifecycleHandler.isApplicationInForeground() && LifecycleHandler.isApplicationVisible());
    }

    @Test
    public void notificationOpensTheSplashUnlessAnUnregisteredMembersPromotion () throws Exception {
        // In three cases the notification must open SplashActivity without an "id" extra: before
        // any member exists, for an intentTo=3 link, and for a registered member's push.
        push(PROMOTION);   // first start: no member yet
        assertSplash(notification());

        Steps.signIn(GUEST, "", "");
        push("apptop://open?intentTo=3&promotionId=P303&promotionType=3");
        assertSplash(notification());

        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        push(PROMOTION);
        assertSplash(notification());
    }

    private static void assertSplash (Notification n) {
        // getSavedIntent yields the intent the PendingIntent wraps, without sending it.
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.hasExtra("id"));
    }

    @Test
    public void dialogOpensNothingWithoutAPromotionOrOnCancel () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        AppDriver.launch(HomeActivity.class, new Intent());
        AppDriver.nextStarted();
        push(PROMOTION);
        PushDialogActivity dialog = (PushDialogActivity) AppDriver.follow();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertTrue(dialog.isFinishing());
        assertNull(AppDriver.nextStarted());

        Steps.signIn(GUEST, "", "");
        push(PROMOTION);
        dialog = (PushDialogActivity) AppDriver.follow();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        assertTrue(dialog.isFinishing());
        assertNull(AppDriver.nextStarted());
    }
}
