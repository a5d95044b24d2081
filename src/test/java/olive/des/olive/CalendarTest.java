package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;

import olive.des.olive.model.CoordinateList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * Finds an image view inside a grid or list row; callers use it to see whether an image has
     * loaded.
     */
    private static ImageView picture (android.view.View row, int id) {
        return (ImageView) row.findViewById(id);
    }

    @Test
    public void calendarLeadsFromTheMonthToADayItsItemsAndTheirShopPage () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        CalenderListActivity month = PointsTest.link("intentTo=12");
        // Day 5 exists in every month, so it serves as the fixed day to open.
        LocalDate fifth = LocalDate.now().withDayOfMonth(5);

        GridView grid = (GridView) month.findViewById(R.id.gv_calender_list);
        // There is one grid cell per day of the month and no filler cells; for example, a 30-day
        // month has 30 cells.
        assertEquals(fifth.lengthOfMonth(), grid.getCount());
        assertEquals(String.format("%02d", fifth.getMonthValue()), Steps.text(month, R.id.tv_now_month_num));
        // Images load after layout, so the test waits for the first cell's drawable before
        // asserting it.
        Steps.until(() -> picture(grid.getChildAt(0), R.id.iv_this_day_image).getDrawable() != null);
        assertNotNull(picture(grid.getChildAt(0), R.id.iv_this_day_image).getDrawable());

        // Positions start at 0, so position 4 is the fifth cell, day 5.
        grid.performItemClick(null, 4, 0);
        CalenderDetailActivity day = (CalenderDetailActivity) AppDriver.follow();
        // The header reads the year, a dot and the English month constant name in capitals, for
        // example the year followed by ".MARCH".
        assertEquals(fifth.getYear() + "." + fifth.getMonth(), Steps.text(day, R.id.tv_year_month));
        assertEquals(fifth.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), Steps.text(day, R.id.tv_day_of_week));
        assertNotNull(((ImageView) day.findViewById(R.id.iv_cordinate)).getDrawable());
        // The right arrow moves this same screen to day 6 without a new activity, so the day and
        // detail texts are read from it again after settling.
        day.findViewById(R.id.iv_arrow_right).performClick();
        AppDriver.settle();
        assertEquals("6", Steps.text(day, R.id.tv_day));
        assertTrue(Steps.text(day, R.id.tv_detail).startsWith(fifth.getYear() + "年" + fifth.getMonthValue() + "月6日"));

        CoordinateListActivity items = Steps.open(day, R.id.iv_codinate_list);
        ListView list = (ListView) items.findViewById(R.id.lv_coordinate_list);
        assertEquals(2 + 1, list.getCount());
        Steps.until(() -> picture(list.getChildAt(0), R.id.iv_news_image).getDrawable() != null);
        assertNotNull(picture(list.getChildAt(0), R.id.iv_news_image).getDrawable());

        // Position 0 is the first item, whose title joins the item name with the month and day of
        // the shown day.
        list.performItemClick(null, 0, 0);
        CoordinateDetailActivity item = (CoordinateDetailActivity) AppDriver.follow();
        assertEquals("トップス " + fifth.getMonthValue() + "/6", Steps.text(item, R.id.tv_title_c));
        ViewFlipper flipper = (ViewFlipper) item.findViewById(R.id.flipper);
        // The flipper has two pages, each with its own image view.
        assertEquals(2, flipper.getChildCount());
        Steps.until(() -> picture(flipper.getChildAt(0), R.id.iv_news_image).getDrawable() != null);
        assertNotNull(picture(flipper.getChildAt(0), R.id.iv_news_image).getDrawable());
        CalenderWebViewActivity shop = Steps.open(item, R.id.ll_coordinate_other);
        // The shop URL is built from the year, the two-digit month and 06, followed by _1.
        assertEquals(String.format("http://localhost/pages/item_%d%02d06_1", fifth.getYear(), fifth.getMonthValue()),
                shadowOf((WebView) shop.findViewById(R.id.main_web_view)).getLastLoadedUrl());
    }

    @Test
    public void aSecondMonthOrItemListLeavesTheFirstAsItWas () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        CalenderListActivity first = PointsTest.link("intentTo=12");
        // A second month screen is opened and stepped to the next month; the first instance must
        // still show the current month.
        step(PointsTest.link("intentTo=12"), R.id.rl_next_month);
        ((GridView) first.findViewById(R.id.gv_calender_list)).performItemClick(null, 4, 0);
        CalenderDetailActivity day = (CalenderDetailActivity) AppDriver.follow();
        // Day 5 of the first screen opens in the current year and month, not in the month the
        // second screen moved to.
        assertEquals(YearMonth.now().getYear() + "." + YearMonth.now().getMonth(), Steps.text(day, R.id.tv_year_month));

        CoordinateListActivity fifth = Steps.open(day, R.id.iv_codinate_list);
        // Moving the detail screen to day 6 and opening another list must not change the list
        // already opened for day 5.
        day.findViewById(R.id.iv_arrow_right).performClick();
        Steps.open(day, R.id.iv_codinate_list);   // the sixth's items
        ListView list = (ListView) fifth.findViewById(R.id.lv_coordinate_list);
        // The first row of that earlier list still names day 5.
        assertEquals("トップス " + YearMonth.now().getMonthValue() + "/5", ((CoordinateList) list.getItemAtPosition(0)).getItemName());
    }

    @Test
    public void anItemWithoutImagesStillReadsItsNeighbours () throws Exception {
        // A fresh item has an empty image URL before any JSON is read.
        CoordinateList item = new CoordinateList();
        assertEquals(0, item.getImageUrl().length());
        // image_count is null here, yet Before and Next are still read, so the result prints as "1
        // 2 0".
        item.setCoordinateList(new JSONObject("{\"ItemName\":\"a\",\"ItemText\":\"\",\"ECURL\":\"\",\"image_count\":null,\"Next\":\"2\",\"Before\":\"1\"}"));
        assertEquals("1 2 0", item.getBefore() + " " + item.getNext() + " " + item.getImageUrl().length());
    }

    private static String shown (CalenderListActivity month) {
        GridView grid = (GridView) month.findViewById(R.id.gv_calender_list);
        // Builds "year/month monthName cellCount", so one comparison checks the header and the
        // grid together.
        return Steps.text(month, R.id.tv_now_year) + "/" + Steps.text(month, R.id.tv_now_month_num) + " " + Steps.text(month, R.id.tv_now_month) + " " + grid.getCount();
    }

    private static String expected (YearMonth ym) {
        // Builds the same shape from java.time; for example, a 31-day month yields its zero-padded
        // number, its English name and 31.
        return String.format("%d/%02d %s %d", ym.getYear(), ym.getMonthValue(), ym.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH), ym.lengthOfMonth());
    }

    private static void step (CalenderListActivity month, int id) {
        // Clicks the control, then lets the screen load the new month.
        month.findViewById(id).performClick();
        AppDriver.settle();
    }

    @Test
    public void monthsStepAsFarAsTheBackendHasThemAndDaysStopAtTheMonthsEnds () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        CalenderListActivity month = PointsTest.link("intentTo=12");
        YearMonth now = YearMonth.now();   // the backend has a month either side of it

        step(month, R.id.rl_prev_month);
        assertEquals(expected(now.minusMonths(1)), shown(month));
        // A second step back, past the previous month, leaves the screen unchanged.
        step(month, R.id.rl_prev_month);
        assertEquals(expected(now.minusMonths(1)), shown(month));
        step(month, R.id.rl_next_month);
        step(month, R.id.rl_next_month);
        assertEquals(expected(now.plusMonths(1)), shown(month));
        // Stepping past the next month is likewise ignored.
        step(month, R.id.rl_next_month);
        assertEquals(expected(now.plusMonths(1)), shown(month));

        GridView grid = (GridView) month.findViewById(R.id.gv_calender_list);
        // Day 1 has no earlier day, so its left arrow starts unclickable and becomes clickable
        // after moving to day 2.
        grid.performItemClick(null, 0, 0);
        CalenderDetailActivity first = (CalenderDetailActivity) AppDriver.follow();
        assertFalse(first.findViewById(R.id.iv_arrow_left).isClickable());
        first.findViewById(R.id.iv_arrow_right).performClick();
        assertTrue(first.findViewById(R.id.iv_arrow_left).isClickable());
        // The last cell opens the month's final day, whose right arrow is not clickable; its day
        // number equals the month's length.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        CalenderDetailActivity last = (CalenderDetailActivity) AppDriver.follow();
        assertFalse(last.findViewById(R.id.iv_arrow_right).isClickable());
        assertEquals(String.valueOf(now.plusMonths(1).lengthOfMonth()), Steps.text(last, R.id.tv_day));
    }
}
