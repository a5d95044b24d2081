/*
 * Tests the in-app web screens. It covers loading, history and link handling in WebViewActivity
 * and CalenderWebViewActivity, and how their WebViewClient reacts to failed loads. It also covers
 * the SNS and version screens opened by deep links, and the push list handing a row to its detail.
 * Robolectric's ShadowWebView runs no page, so tap() and the tests push history and fire the
 * client callbacks themselves.
 */
package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static WebView view (WebViewActivity page) {
        return (WebView) page.findViewById(R.id.main_web_view);
    }

    private static ShadowWebView web (WebViewActivity page) {
        return shadowOf(view(page));
    }

    /** The user taps a link of the page: the app takes it, or the page loads it. */
    private static void tap (WebViewActivity page, String url) {
        // A true return means the app consumed the URL, as with mailto and tel. Otherwise the
        // helper does what a load would do: it pushes the URL to the shadow history, fires the
        // page-load callbacks so the activity can react (for example, by showing its back button),
        // and then calls loadUrl.
        if (!web(page).getWebViewClient().shouldOverrideUrlLoading(view(page), url)) {
            web(page).pushEntryToHistory(url);
            web(page).performSuccessfulPageLoadClientCallbacks();
            view(page).loadUrl(url);
            AppDriver.settle();
        }
    }

    @Test
    public void webPagesOpenFromTheFooterAndFromLinksAndStepBack () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        CalenderWebViewActivity coordinate = Steps.open(AppDriver.launch(VersionActivity.class, new Intent()), R.id.public_footer_btn_2);
        assertEquals("http://localhost/pages/coordinate", web(coordinate).getLastLoadedUrl());
        // The first page is pushed to the history by hand, so that after one tap the history holds
        // two entries. Back then returns to coordinate, and canGoBack() becomes false.
        web(coordinate).pushEntryToHistory(web(coordinate).getLastLoadedUrl());
        tap(coordinate, "http://localhost/pages/item_1");
        View back = coordinate.findViewById(R.id.public_header_back_btn);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertEquals("http://localhost/pages/coordinate", view(coordinate).getUrl());
        assertFalse(view(coordinate).canGoBack());

        // Uri.encode lets an inner URL with its own query travel inside the url parameter. With
        // add_terminal_cd=1, from=menu is replaced by terminal_cd and the member number. Without
        // the flag, ?from=menu is kept. intentTo=17 adds terminal_cd even without the flag.
        String campaign = Uri.encode("http://localhost/pages/campaign?from=menu");
        WebViewActivity page = PointsTest.link("intentTo=6&title=Campaign&add_terminal_cd=1&url=" + campaign);
        assertEquals("http://localhost/pages/campaign?terminal_cd=" + Steps.HANAKO, web(page).getLastLoadedUrl());
        assertEquals("Campaign", page.getIntent().getStringExtra("title"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view(page).getSettings().getMixedContentMode());
        // The client takes mailto and tel itself and starts SENDTO and DIAL intents that carry the
        // original URI.
        tap(page, "mailto:info@example.com");
        Intent mail = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        tap(page, "tel:0300000000");
        assertEquals(Intent.ACTION_DIAL, AppDriver.nextStarted().getAction());
        assertTrue(PointsTest.<WebViewActivity>link("intentTo=6&url=" + campaign).getIntent().getStringExtra("url").endsWith("?from=menu"));

        WebViewActivity linked = PointsTest.link("intentTo=17&url=" + campaign);
        assertEquals("http://localhost/pages/campaign?terminal_cd=" + Steps.HANAKO, web(linked).getLastLoadedUrl());
    }

    /** A failed load of the page itself, or of one of its images. */
    private static WebResourceRequest failed (boolean page) {
        // The dynamic proxy answers isForMainFrame with the page flag, and every other method call
        // gets the Uri of page a.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("isForMainFrame") ? page : Uri.parse("http://localhost/pages/a"));
    }

    @Test
    public void aFailedImageKeepsThePageAndAFailedPageGoesOffline () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        WebViewActivity page = AppDriver.launch(WebViewActivity.class,
            new Intent().putExtra("url", "http://localhost/pages/a").putExtra("isMenuBtn", false));
        // Host lookup fails in each case. A failed image (not the main frame) keeps the page and
        // starts nothing, and a failed main frame starts OfflineActivity. On the home screen, an
        // image failure also starts nothing.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode () { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription () { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        web(page).getWebViewClient().onReceivedError(view(page), failed(false), error);
        assertNull(AppDriver.nextStarted());
        web(page).getWebViewClient().onReceivedError(view(page), failed(true), error);
        assertEquals(OfflineActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        WebView top = (WebView) AppDriver.launch(HomeActivity.class, new Intent()).findViewById(R.id.main_web_view);
        // Discards whatever was started while Home launched, so the assertNull below sees only
        // what the error causes.
        AppDriver.nextStarted();
        shadowOf(top).getWebViewClient().onReceivedError(top, failed(false), error);
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void snsTilesOpenTheirPagesAndTheVersionScreenShowsTheVersion () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        SnsActivity sns = PointsTest.link("intentTo=15");
        StringBuilder opened = new StringBuilder();
        // The four tiles are clicked in a fixed order, and each started intent's data URI is
        // appended with a space. The expected string therefore fixes both the order and the exact
        // URLs; only the line tile points at the backend host.
        for (int id : new int[] {R.id.sns_line, R.id.sns_instagram, R.id.sns_twitter, R.id.sns_facebook}) {
            sns.findViewById(id).performClick();
            opened.append(AppDriver.nextStarted().getDataString()).append(' ');
        }
        assertEquals("http://localhost/pages/line https://www.instagram.com/sample_shop_official https://twitter.com/sampleshopjp?lang=ja "
                + "https://ja-jp.facebook.com/Sample-Shop-100000000000000/ ", opened.toString());

        VersionActivity version = PointsTest.link("intentTo=10");
        // Only the start is checked, up to the first newline; whatever follows is free.
        assertTrue(Steps.text(version, R.id.tv_version).startsWith("Version : " + version.getString(R.string.version_name) + "\n"));
    }

    @Test
    public void pushListHandsATappedRowToTheDetail () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        PushListActivity list = AppDriver.launch(PushListActivity.class, new Intent());
        ListView rows = (ListView) list.findViewById(R.id.lv_push_list);
        // The list shows 4 rows. Tapping row 2 must give the detail the same title the adapter
        // renders for row 2, and the detail shows a fixed date.
        assertEquals(4, rows.getCount());

        rows.performItemClick(null, 2, 0);
        PushDetailActivity detail = (PushDetailActivity) AppDriver.follow();
        assertEquals(Steps.text(rows.getAdapter().getView(2, null, rows), R.id.tv_title), Steps.text(detail, R.id.tv_title));
        assertEquals("2015/06/25", Steps.text(detail, R.id.tv_date));
    }
}
