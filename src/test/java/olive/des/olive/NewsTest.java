/*
 * Tests the news list, picture loading, and the news detail with its coupon. The list test signs
 * in, seeds an unread promotion, and reaches NewsListActivity through footer button 3 from another
 * screen. It then counts rows per tab, waits for the first row's picture, and taps rows. The
 * detail tests launch NewsDetailActivity with a promotion id and use its coupon through the
 * confirmation dialog. They also show that a coupon already used elsewhere is refused with the
 * backend's error.
 */
package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import olive.des.olive.asynctask.GetBitmapAsyncTask;
import olive.des.olive.model.NewsList;
import olive.des.olive.widget.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * getChildAt(0) is the first row on screen, not an adapter position.
     */
    private static ImageView picture (ListView list) {
        return (ImageView) list.getChildAt(0).findViewById(R.id.iv_news_image);
    }

    @Test
    public void newsListLoadsEachTabPageByPageAndOpensItsRows () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        // P112 is stored as unread under this member's key. Once the list loads, it must appear in
        // readPromotionList, and the bell must show its off state.
        AppDriver.prefs().edit().putString("unReadPromotionList" + Steps.HANAKO, "P112").commit();
        NewsListActivity news = Steps.open(AppDriver.launch(VersionActivity.class, new Intent()), R.id.public_footer_btn_3);

        ListView information = (ListView) news.findViewById(R.id.lv_new_arrival_list);
        assertEquals(12 + 1, information.getCount());   // pages of 10 and 2, and the footer
        // Items run from P112 at position 0 down to P101 at position 11. For example, position 1
        // is P111 and position 5 is P107.
        assertEquals("P101", ((NewsList) information.getItemAtPosition(11)).get_id());
        // Pictures load asynchronously, so the test waits until the first row's image has a
        // drawable.
        Steps.until(() -> picture(information).getDrawable() != null);
        assertNotNull(picture(information).getDrawable());
        assertEquals(View.VISIBLE, news.findViewById(R.id.public_header_notice_off_btn).getVisibility());
        assertEquals("P112", AppDriver.prefs().getString("readPromotionList" + Steps.HANAKO, ""));

        news.findViewById(R.id.rl_tab_coupon).performClick();
        AppDriver.settle();
        // The coupon and news tabs each hold 3 items plus the footer row.
        assertEquals(3 + 1, ((ListView) news.findViewById(R.id.lv_coupon_list)).getCount());
        news.findViewById(R.id.rl_tab_news).performClick();
        AppDriver.settle();
        ListView messages = (ListView) news.findViewById(R.id.lv_news_list);
        assertEquals(3 + 1, messages.getCount());
        assertEquals("お誕生月のお客様へ", ((TextView) messages.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        information.performItemClick(null, 5, 0);   // P107 links to a page
        Intent page = AppDriver.nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost/pages/campaign", page.getStringExtra("url"));
        // Row 1 starts an intent that carries its promotion id, P111, as the id extra.
        information.performItemClick(null, 1, 0);
        assertEquals("P111", AppDriver.nextStarted().getStringExtra("id"));
        information.performItemClick(null, 12, 0);   // the footer row
        assertNull(AppDriver.nextStarted());
        assertFalse(news.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes as a device does
    public void aPictureThatIsNoImageEndsEmptyAndOneThatFitsIsNotRecycled () throws Exception {
        AppDriver.backend("port");
        boolean[] ended = {false};
        // A page URL is fetched as if it were a jpg. Since it decodes to no bitmap, the callback
        // gets a null result. The one-element array lets the lambda record that.
        new GetBitmapAsyncTask((tag, result, error) -> ended[0] = result == null, "", AppDriver.app(), "jpg", null)
                .execute("http://localhost/pages/campaign");
        AppDriver.settle();
        assertTrue(ended[0]);

        // copy(..., false) makes an immutable 320x200 bitmap. With a 320x320 target and scale flag
        // 1, resize() must return a bitmap that is not recycled.
        Bitmap picture = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(new ImageLoader().setXY(320, 320).setScaleFlag(1).resize(picture).isRecycled());
    }

    private static NewsDetailActivity detail (String promotionId) {
        return AppDriver.launch(NewsDetailActivity.class, new Intent().putExtra("id", promotionId));
    }

    private static void useCoupon (NewsDetailActivity detail) {
        // Tapping the coupon area opens a confirmation dialog, and its negative button is the one
        // that goes on to use the coupon.
        detail.findViewById(R.id.coupon_area).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
    }

    @Test
    public void newsDetailShowsThePromotionAndUsesItsCoupon () throws Exception {
        Steps.newMember();
        NewsDetailActivity detail = detail("P202");

        assertEquals("スタッフブログ：着回し術", ((TextView) detail.findViewById(R.id.tv_title_c)).getText().toString());
        assertEquals("2026/06/02", ((TextView) detail.findViewById(R.id.tv_date)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_detail)).getText().toString().startsWith("1枚のシャツで"));
        // P202 has two pictures, so the flipper holds two pages, and the dot tagged
        // ViewFlipperButton1 jumps to page 1.
        ViewFlipper flipper = (ViewFlipper) detail.findViewById(R.id.flipper);
        assertEquals(2, flipper.getChildCount());
        assertNotNull(((ImageView) flipper.getChildAt(1).findViewById(R.id.iv_news_image)).getDrawable());
        LinearLayout dots = (LinearLayout) detail.findViewById(R.id.ll_news_image_control_area);
        dots.findViewWithTag("ViewFlipperButton1").performClick();
        assertEquals(1, flipper.getDisplayedChild());

        TextView coupon = (TextView) detail.findViewById(R.id.coupon_area_text);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.coupon_area).getVisibility());
        assertEquals("このクーポンを使用する", coupon.getText().toString());
        useCoupon(detail);
        assertEquals("このクーポンは使用済みです", coupon.getText().toString());
        assertFalse(detail.findViewById(R.id.coupon_area).isEnabled());
    }

    @Test
    public void aUsedCouponShowsAsUsedAndUsingItAgainShowsTheBackendsError () throws Exception {
        Steps.newMember();
        // before is opened while P303 is unused and keeps that state on screen. A second detail
        // then uses the coupon, so a third detail opens it disabled while before still shows it
        // enabled. Using it from before reaches the backend, and the backend's used-coupon error
        // is shown. P112 has no coupon, so its area is GONE.
        NewsDetailActivity before = detail("P303");
        useCoupon(detail("P303"));

        assertFalse(detail("P303").findViewById(R.id.coupon_area).isEnabled());
        assertTrue(before.findViewById(R.id.coupon_area).isEnabled());
        useCoupon(before);
        assertEquals("このクーポンは使用済みです", Steps.alert());
        assertEquals(View.GONE, detail("P112").findViewById(R.id.coupon_area).getVisibility());
    }
}
