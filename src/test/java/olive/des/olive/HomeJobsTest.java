package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import olive.des.olive.widget.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8 to 11 of issue 5 (Home, side menu and deep links, footer, landscape barcode) and their rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * HANAKO is the member with a linked card. TARO has no linked card and has unread notices, as
     * the bell and card-prompt tests below rely on.
     */
    private static final String HANAKO = "1000000000017";   // rank 02 (gold)
    private static final String TARO = "1000000000024";     // rank 04 (black)

    @Before
    public void backend () throws Exception {
        AppDriver.backend("port");
    }

    /**
     * The member is committed before launching, so HomeActivity sees it from its first start. Each
     * call launches a fresh HomeActivity, which is how the tests re-check state after a preference
     * change.
     */
    private static HomeActivity home (String member) {
        AppDriver.prefs().edit().putString("user_key", member).commit();
        return AppDriver.launch(HomeActivity.class, new Intent());
    }

    /** Opens a link as the system would: the activity whose intent filter takes it. */
    private static Activity open (Intent link) {
        // Resolving through the package manager proves that the manifest's intent filter routes
        // the link to BrowserLaunchActivity. The same intent is then launched, so the link
        // activity sees exactly what the system would hand it.
        ResolveInfo target = AppDriver.app().getPackageManager().resolveActivity(link, 0);
        assertEquals(BrowserLaunchActivity.class.getName(), target.activityInfo.name);
        return AppDriver.launch(BrowserLaunchActivity.class, link);
    }

    /**
     * Drawables are compared by the resource id that Robolectric's shadow recorded when each one
     * was inflated, not by instance.
     */
    private static int drawableId (Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Resolves a colour resource to its ARGB int, so it can be compared with getCurrentTextColor()
     * or ColorDrawable.getColor().
     */
    private static int color (int id) {
        return AppDriver.app().getColor(id);
    }

    @Test
    public void homeLoadsTheTopPageAndRoutesItsAppLinks () throws Exception {
        HomeActivity home = home(HANAKO);
        WebView web = (WebView) home.findViewById(R.id.main_web_view);
        assertEquals("http://localhost/pages/top", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // A true return means the home client consumed the link itself. For intentTo=17 it starts
        // NewsListActivity directly: tab becomes an int extra, and promotionId is passed on under
        // the key id.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "apptop://open?intentTo=17&tab=2&promotionId=P112"));
        Intent news = AppDriver.nextStarted();
        assertEquals(NewsListActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(2, news.getIntExtra("tab", 0));
        assertEquals("P112", news.getStringExtra("id"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "apptop://open?tab=2");   // no intentTo
        // With no intentTo, the home client does not route the link; it starts
        // BrowserLaunchActivity instead.
        assertEquals(BrowserLaunchActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // Unlike 17, intentTo=5 reaches BrowserLaunchActivity. That activity must start
        // PointActivity with tab parsed to the int 2 and then finish itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "apptop://open?intentTo=5&tab=2");
        Activity link = AppDriver.follow();   // BrowserLaunchActivity, which opens the points screen on tab 2
        Intent points = AppDriver.nextStarted();
        assertEquals(PointActivity.class.getName(), points.getComponent().getClassName());
        assertEquals(2, points.getIntExtra("tab", 0));
        assertTrue(link.isFinishing());
    }

    @Test
    public void bellShowsUnreadNoticesAndOpensTheNoticeTab () throws Exception {
        // TARO has unread notices, so the "on" bell shows, and tapping it opens NewsListActivity
        // on tab 3.
        HomeActivity home = home(TARO);
        View on = home.findViewById(R.id.public_header_notice_on_btn);
        assertEquals(View.VISIBLE, on.getVisibility());
        on.performClick();
        Intent news = AppDriver.nextStarted();
        assertEquals(NewsListActivity.class.getName(), news.getComponent().getClassName());
        assertEquals(3, news.getIntExtra("tab", 0));

        // The read list is stored per member: the member number is appended to the key, and the
        // promotion ids are comma separated. With P402 and P401 both marked read, the next launch
        // swaps the bell to its off state.
        AppDriver.prefs().edit().putString("readPromotionList" + TARO, "P402,P401").commit();
        home = home(TARO);
        assertEquals(View.VISIBLE, home.findViewById(R.id.public_header_notice_off_btn).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.public_header_notice_on_btn).getVisibility());
    }

    @Test
    public void sideMenuListsTheBackendMenuAndOpensItsLinks () throws Exception {
        HomeActivity home = home(HANAKO);
        home.findViewById(R.id.public_header_menu_btn).performClick();
        ViewGroup menu = (ViewGroup) home.findViewById(R.id.ll_menu_sv_ll);
        assertTrue(menu.isShown());
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i < menu.getChildCount(); i++) {   // row 0: the menu header
            View row = menu.getChildAt(i);
            // Each row becomes its title, with # in front when the row is not clickable. The
            // expected string therefore fixes both the order and which rows are headings; here
            // exactly one row carries #.
            rows.append(row.isClickable() ? "" : "#").append(((TextView) row.findViewById(R.id.tv_title)).getText()).append(' ');
        }
        assertEquals("ホーム #会員メニュー プロフィール変更 購入履歴 設定 コーディネートカレンダー 公式SNS アプリの使い方 バージョン情報 ご利用規約 ",
                rows.toString());

        menu.getChildAt(5).performClick();   // 設定 (a sub-item): apptop://open?intentTo=7
        // The sub-item starts an apptop intent, not a screen. open() confirms that the intent
        // resolves to BrowserLaunchActivity and runs it, and that activity then starts
        // SettingListActivity.
        open(AppDriver.nextStarted());
        assertEquals(SettingListActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        menu.getChildAt(10).performClick();  // ご利用規約: a web page
        // A web entry skips BrowserLaunchActivity, and the intent started for it carries the page
        // URL as its data.
        assertEquals(Uri.parse("http://localhost/pages/agreement"), AppDriver.nextStarted().getData());
    }

    @Test
    public void deepLinksOpenTheScreenTheirIntentToNames () throws Exception {
        AppDriver.prefs().edit().putString("user_key", HANAKO).commit();
        // links and extras are parallel arrays. Entry i of extras lists the space-separated
        // key=value pairs expected on the intent started for link i. An empty entry checks only
        // the target class.
        Object[][] links = {
            {"intentTo=2", HomeActivity.class}, {"intentTo=3&tab=2", NewsListActivity.class},
            {"intentTo=4", ChapterActivity.class}, {"intentTo=5&tab=x", PointActivity.class},
            {"intentTo=6&title=T&url=http%3A%2F%2Flocalhost%2Fpages%2Fa%3Fq%3D1&add_terminal_cd=1", WebViewActivity.class},
            {"intentTo=7", SettingListActivity.class}, {"intentTo=8", TutorialActivity.class},
            {"intentTo=10", VersionActivity.class}, {"intentTo=11", BoughtListActivity.class},
            {"intentTo=14", EditProfileActivity.class}, {"intentTo=15", SnsActivity.class},
            {"intentTo=16&i=CODE", NonLoginActivity.class},
            {"intentTo=17&url=http%3A%2F%2Flocalhost%2Fpages%2Fb", WebViewActivity.class},
        };
        String[] extras = {"", "tab=2", "", "tab=0", "url=http://localhost/pages/a?terminal_cd=" + HANAKO + " title=T", "",
            "fromMenu=1", "", "", "", "", "ChallengeCode=CODE", "url=http://localhost/pages/b?terminal_cd=" + HANAKO};
        for (int i = 0; i < links.length; i++) {
            Activity link = open(new Intent(Intent.ACTION_VIEW, Uri.parse("apptop://open?" + links[i][0])));
            Intent next = AppDriver.nextStarted();
            assertEquals(links[i][0].toString(), ((Class<?>) links[i][1]).getName(), next.getComponent().getClassName());
            for (String extra : extras[i].split(" ")) {
                if (!extra.isEmpty()) {
                    // Splitting with a limit of 2 keeps any '=' inside the value, as in the url
                    // extras.
                    String[] kv = extra.split("=", 2);
                    assertEquals(links[i][0] + " " + kv[0], kv[1], String.valueOf(next.getExtras().get(kv[0])));
                }
            }
            assertTrue(link.isFinishing());
        }
        // intentTo=9 is a known code that starts nothing and leaves the link activity open.
        // Unknown codes behave differently: they go home with an error, as the later test shows.
        Activity stays = open(new Intent(Intent.ACTION_VIEW, Uri.parse("apptop://open?intentTo=9")));
        assertNull(AppDriver.nextStarted());
        assertFalse(stays.isFinishing());
    }

    @Test
    public void linksToAnotherHostOpenWithoutTheMemberNumber () throws Exception {
        AppDriver.prefs().edit().putString("user_key", HANAKO).commit();
        // terminal_cd is added only for the app's own host. For another host, both intentTo=6 with
        // add_terminal_cd=1 and intentTo=17 must pass the decoded url through unchanged, q=1
        // included.
        String other = Uri.encode("http://example.com/a?q=1");
        for (String query : new String[] {"intentTo=6&add_terminal_cd=1&url=" + other, "intentTo=17&url=" + other}) {
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("apptop://open?" + query)));
            assertEquals(query, "http://example.com/a?q=1", AppDriver.nextStarted().getStringExtra("url"));
        }
        // intentTo=17 with no url at all still opens WebViewActivity and finishes the link
        // activity.
        Activity noUrl = open(new Intent(Intent.ACTION_VIEW, Uri.parse("apptop://open?intentTo=17")));
        assertEquals(WebViewActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertTrue(noUrl.isFinishing());
    }

    @Test
    public void backBeforeTheTopPageArrivesAsksBeforeClosing () throws Exception {
        AppDriver.backendDown();   // the top URL never comes back
        HomeActivity home = home(HANAKO);
        // Both the header back button and a BACK key-down are sent. The only check is that an exit
        // confirmation alert is showing afterwards.
        home.findViewById(R.id.public_header_back_btn).performClick();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("アプリを終了します、よろしいでしょうか？", AppDriver.alertMessage());
    }

    @Test
    public void aMemberWithoutALinkedCardIsAskedToLinkOne () throws Exception {
        HomeActivity home = home(TARO);   // LinkFlg 0
        assertEquals(home.getString(R.string.alert2_text), AppDriver.alertMessage());
        // In the card prompt, the negative button leads to EditLinkCardActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        assertEquals(EditLinkCardActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        home(TARO);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // do not show again
        AppDriver.settle();
        // Clearing the shadow's record of the latest dialog means the earlier prompt cannot
        // satisfy the assertNull checks. A null result then shows that neither later launch made a
        // new prompt.
        ShadowAlertDialog.reset();
        home(TARO);
        assertNull(AppDriver.alertMessage());
        home(HANAKO);   // linked
        assertNull(AppDriver.alertMessage());
    }

    @Test
    public void unknownOrMalformedLinksGoHomeWithAnError () throws Exception {
        // Three failure shapes are tried: a code with no screen (13), a non-numeric intentTo, and
        // no intentTo at all. Each must start HomeActivity and show the URL error alert. The alert
        // is dismissed after each round, so the next round reads its own alert.
        for (String query : new String[] {"intentTo=13", "intentTo=abc", "tab=1"}) {
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("apptop://open?" + query)));
            assertEquals(query, HomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
            assertEquals(query, "URLが不正です", AppDriver.alertMessage());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void footerOpensItsScreensInTheMembersRankColours () throws Exception {
        // HANAKO's rank is gold, so with Home selected in the footer, the gold resources are
        // expected: icon and text colour on item 1, and the colour-change background on item 3.
        HomeActivity home = home(HANAKO);
        ImageView icon = (ImageView) home.findViewById(R.id.public_footer_btn_image_1);
        assertEquals(R.drawable.parts_07_icon_gold, drawableId(icon.getDrawable()));
        assertEquals(color(R.color.rank_gold_color), ((TextView) home.findViewById(R.id.public_footer_btn_txt_1)).getCurrentTextColor());
        assertEquals(R.drawable.white_view_color_change_rank_gold, drawableId(home.findViewById(R.id.public_footer_btn_3).getBackground()));

        int[] buttons = {R.id.public_footer_btn_1, R.id.public_footer_btn_2, R.id.public_footer_btn_3, R.id.public_footer_btn_4, R.id.public_footer_btn_5};
        Class<?>[] screens = {HomeActivity.class, CalenderWebViewActivity.class, NewsListActivity.class, ChapterActivity.class, PointActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent next = AppDriver.nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only the second button, which opens CalenderWebViewActivity, is checked for a url
            // extra: the coordinate page on the backend host.
            if (i == 1) {
                assertEquals("http://localhost/pages/coordinate", next.getStringExtra("url"));
            }
        }
    }

    @Test
    public void footerHighlightFollowsEachRank () {
        // ranks, icons, texts and backgrounds are parallel arrays indexed alike. Rank 03 is
        // absent, so only 00, 01, 02 and 04 are checked.
        String[] ranks = {"00", "01", "02", "04"};
        int[] icons = {R.drawable.parts_09_icon_standard, R.drawable.parts_09_icon_silver, R.drawable.parts_09_icon_gold, R.drawable.parts_09_icon_black};
        int[] texts = {R.color.rank_standard_color, R.color.rank_silver_color, R.color.rank_gold_color, R.color.rank_black_color};
        int[] backgrounds = {R.drawable.white_view_color_change_rank_standard, R.drawable.white_view_color_change_rank_silver,
            R.drawable.white_view_color_change_rank_gold, R.drawable.white_view_color_change_rank_black};
        // Member "0" is used only to get a HomeActivity. Each round rewrites the rank preference
        // and calls setPublicFooter(3) again without relaunching. For example, rank 04 expects
        // parts_09_icon_black on item 3 and white_view_color_change_rank_black behind item 5.
        HomeActivity home = home("0");
        for (int i = 0; i < ranks.length; i++) {
            AppDriver.prefs().edit().putString("rank", ranks[i]).commit();
            home.setPublicFooter(3);
            assertEquals(ranks[i], icons[i], drawableId(((ImageView) home.findViewById(R.id.public_footer_btn_image_3)).getDrawable()));
            assertEquals(ranks[i], color(texts[i]), ((TextView) home.findViewById(R.id.public_footer_btn_txt_3)).getCurrentTextColor());
            assertEquals(ranks[i], backgrounds[i], drawableId(home.findViewById(R.id.public_footer_btn_5).getBackground()));
        }
    }

    @Test
    public void landscapeShowsTheBarcodeInTheRankColoursAndTapBrightens () throws Exception {
        AppDriver.prefs().edit().putString("user_key", TARO).commit();
        // setup() brings the activity up in portrait first. setQualifiers("+land") then switches
        // the resources, and configurationChange hands over a configuration copied from them.
        // get() returns the activity in use after that change.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        AppDriver.settle();
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(AppDriver.app().getResources().getConfiguration());
        HomeActivity home = controller.configurationChange(land).get();
        AppDriver.settle();

        // TARO's rank is 04, so the landscape area shows his member number, the black background
        // colour, the black card logo, and a barcode bitmap 400 px wide.
        assertEquals(View.VISIBLE, home.findViewById(R.id.public_land_barcode_area).getVisibility());
        assertEquals(TARO, ((TextView) home.findViewById(R.id.tv_land_barcode_txt)).getText().toString());
        assertEquals(color(R.color.rank_bg_black_color), ((ColorDrawable) home.findViewById(R.id.rl_land_background).getBackground()).getColor());
        assertEquals(R.drawable.cardlogo_bk, drawableId(((ImageView) home.findViewById(R.id.iv_land_rank)).getDrawable()));
        ImageView barcode = (ImageView) home.findViewById(R.id.iv_land_barcode);
        assertEquals(400, ((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth());
        // Tapping the barcode sets the window brightness to full, 1.0f, and the comparison allows
        // zero tolerance.
        barcode.performClick();
        assertEquals(1.0f, home.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void aDialogMadeAgainAfterARotationTakesItsContentAlong () {
        // A plain Activity hosts the dialog, so only CustomDialog's own handling is exercised.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        View content = new View(controller.get());
        new CustomDialog().setMainContent(content).setIsFrame(false).show(controller.get().getFragmentManager(), "dialog");
        AppDriver.settle();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(AppDriver.app().getResources().getConfiguration()));
        AppDriver.settle();
        // After the rotation, the fragment found again under the tag "dialog" must show a dialog
        // whose decor view is the root of the same content View. This proves the content was
        // carried into the recreated dialog.
        Dialog again = ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(again.isShowing());
        assertSame(again.getWindow().getDecorView(), content.getRootView());
    }
}
