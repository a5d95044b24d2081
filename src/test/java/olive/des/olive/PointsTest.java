/*
 * Robolectric tests that drive the point card screen, its coupon tab, the purchase list and the
 * news list through AppDriver and Steps, checking what each shows against the backend's seed data.
 * Screens are reached either by launching an activity directly or by a deep link, which link()
 * hands to BrowserLaunchActivity and then follows to the activity that one starts. The paging
 * tests share loadsMore, which scrolls a list to its top and then to its last row and reports
 * whether a new dialog showed, taking that as a sign that a page load began. Counts are written as
 * data rows plus the footer row every list carries, and plus a header row for the purchase list.
 */
package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import olive.des.olive.model.BoughtList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    /** The screen a deep link of the backend's side menu opens, e.g. "intentTo=11". */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T link (String query) throws Exception {
        AppDriver.launch(BrowserLaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("apptop://open?" + query)));
        // The cast to T is unchecked, so an activity of the wrong class fails only where the
        // caller assigns it, with a ClassCastException.
        return (T) AppDriver.follow();
    }

    @Test
    public void pointsShowTheCardThePointsAndTheCoupons () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        // Steps.open clicks the fifth footer button of the start screen and returns the activity
        // it opens, which must be PointActivity.
        PointActivity points = Steps.open(AppDriver.launch(VersionActivity.class, new Intent()), R.id.public_footer_btn_5);

        assertEquals("2000000000017", Steps.text(points, R.id.tv_barcode_txt));
        ImageView barcode = (ImageView) points.findViewById(R.id.iv_barcode);
        assertNotNull(((BitmapDrawable) barcode.getDrawable()).getBitmap());
        assertEquals("GOLD", Steps.text(points, R.id.tv_rank_txt));
        assertEquals(12 + 1, ((ListView) points.findViewById(R.id.lv_point_list)).getCount());   // pages of 10 and 2
        // The shown total is compared with the member's "Point" in the backend record rather than
        // with a literal, so the check follows the seed data.
        assertEquals(String.valueOf(((java.util.Map<?, ?>) AppDriver.backend("member", Steps.HANAKO)).get("Point")), Steps.text(points, R.id.tv_point_num_point));
        assertEquals("ポイント有効期限：2027/03/31", Steps.text(points, R.id.tv_custom));
        barcode.performClick();
        // A tap on the barcode must raise the window brightness to its maximum, 1.0; the delta of
        // 0 demands that exact value.
        assertEquals(1.0f, points.getWindow().getAttributes().screenBrightness, 0);

        points.findViewById(R.id.rl_tab_coupon).performClick();
        // settle lets the tab's load finish before the coupon list and the totals are read.
        AppDriver.settle();
        ListView coupons = (ListView) points.findViewById(R.id.lv_coupon_list);
        // Three coupons plus the footer row, with the totals below summing those three.
        assertEquals(3 + 1, coupons.getCount());
        assertEquals("1,800", Steps.text(points, R.id.tv_total_price));
        assertEquals("3", Steps.text(points, R.id.tv_total_count));
        assertEquals("300円割引クーポン", ((olive.des.olive.model.CouponList) coupons.getItemAtPosition(0)).get_coupon_type());
        assertEquals(View.GONE, points.findViewById(R.id.rl_coupon_empty_view).getVisibility());
    }

    @Test
    public void aLinkOpensTheCouponsTabWhichShowsTheEmptyViewWhenThereAreNone () throws Exception {
        Steps.newMember();
        // tab=2 in the link selects the coupon tab; a fresh member has no coupons, so the empty
        // view shows and the count reads "0".
        PointActivity points = link("intentTo=5&tab=2");

        assertEquals(View.VISIBLE, points.findViewById(R.id.rl_tab2_area).getVisibility());
        assertEquals(View.VISIBLE, points.findViewById(R.id.rl_coupon_empty_view).getVisibility());
        assertEquals("0", Steps.text(points, R.id.tv_total_count));
    }

    @Test
    public void purchasesListTheMembersPurchases () throws Exception {
        Steps.signIn("1000000000024", "taro", "taro1234");
        BoughtListActivity bought = link("intentTo=11");

        ListView list = (ListView) bought.findViewById(R.id.lv_bought_list);
        assertEquals(1 + 2 + 1, list.getCount());   // header, the purchases, footer
        // Position 1 is the first purchase, because position 0 is the header.
        BoughtList first = (BoughtList) list.getItemAtPosition(1);
        assertEquals("デニムジャケット", first.get_item_name());
        // getChildAt(1) reads the rendered row view, which checks how the adapter formats colour
        // and size, not only the model item.
        assertEquals("color:インディゴ  size:L", Steps.text(list.getChildAt(1), R.id.tv_size_color));
    }

    /** Whether scrolling the list to its end again starts a load (its spinner shows). */
    private static boolean loadsMore (ListView list) {
        // The dialogs already shown are counted first, so only one opened by this scroll makes the
        // result true.
        int shown = ShadowDialog.getShownDialogs().size();
        // Jumping to the top first makes the jump to the last row a real change of position even
        // when the list already sat at its end.
        list.setSelection(0);
        AppDriver.settle();
        list.setSelection(list.getCount() - 1);
        AppDriver.settle();
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    @Test
    public void aPageThatFailedLoadsOnTheNextScroll () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        ListView[] lists = new ListView[2];
        try {
            // The property names the one backend request that fails while it is set: first the
            // news page request, then the point history request.
            System.setProperty("backend.failing", "GET_PROMOTION_LIST");
            lists[0] = (ListView) AppDriver.launch(NewsListActivity.class, new Intent()).findViewById(R.id.lv_new_arrival_list);
            // A failed first page sends the app to OfflineActivity instead of leaving the screen
            // empty.
            assertEquals(OfflineActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
            System.setProperty("backend.failing", "GET_POINT_LIST");
            lists[1] = (ListView) AppDriver.launch(PointActivity.class, new Intent()).findViewById(R.id.lv_point_list);
            assertEquals(OfflineActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        } finally {
            // Clearing it in finally keeps the failure from reaching the retries below or any
            // later test in the same JVM.
            System.clearProperty("backend.failing");
        }
        for (ListView list : lists) {
            // Both lists start with only the footer, since their first page never arrived.
            assertEquals(1, list.getCount());   // the footer alone
            assertTrue(loadsMore(list));
            // The retry brings the full 12 entries plus the footer.
            assertEquals(12 + 1, list.getCount());
        }
    }

    @Test
    public void pagingEndsAtAShortPageOrAtTheCouponCount () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        ListView news = (ListView) AppDriver.launch(NewsListActivity.class, new Intent()).findViewById(R.id.lv_new_arrival_list);
        assertEquals(12 + 1, news.getCount());
        // The 12 news items come as a page of 10 and a short page of 2, and a short page ends
        // paging, so scrolling to the end starts no load.
        assertFalse(loadsMore(news));

        PointActivity points = AppDriver.launch(PointActivity.class, new Intent());
        ListView history = (ListView) points.findViewById(R.id.lv_point_list);
        assertEquals(12 + 1, history.getCount());
        assertFalse(loadsMore(history));
        points.findViewById(R.id.rl_tab_coupon).performClick();
        AppDriver.settle();
        ListView coupons = (ListView) points.findViewById(R.id.lv_coupon_list);
        assertEquals(3 + 1, coupons.getCount());
        // Three coupons are the member's whole coupon count, so paging stops there even though
        // that page is short of 10 as well.
        assertFalse(loadsMore(coupons));

        ListView bought = (ListView) AppDriver.launch(BoughtListActivity.class, new Intent()).findViewById(R.id.lv_bought_list);
        // Header, five purchases and the footer; five is less than a full page, so paging has
        // ended.
        assertEquals(1 + 5 + 1, bought.getCount());
        assertFalse(loadsMore(bought));
    }
}
