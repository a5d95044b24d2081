/*
 * Drives a first launch from the splash screen into the tutorial and through its ViewFlipper
 * pages. The right-arrow button and a right-to-left swipe each move one page forward, and the
 * left-arrow button and a left-to-right swipe each move one page back. Tapping skip then has to
 * open NonLoginActivity. Before each test, AppDriver.backend("port") is called.
 */
package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void backend () throws Exception {
        AppDriver.backend("port");
    }

    /**
     * Sends three touch events to the activity at a fixed y of 300, each 10 ms after the last:
     * down at fromX, a move to the midpoint, and up at toX. When toX is smaller (300 to 20), the
     * finger moves left, and the test expects the page to advance; the reverse direction goes
     * back.
     */
    private static void swipe (TutorialActivity tutorial, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        tutorial.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        tutorial.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        tutorial.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void firstStartShowsTheTutorialThenTheUnregisteredStart () throws Exception {
        AppDriver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // Waits for the splash delay before following. The activity from the first follow() is
        // discarded, and only the second one is expected to be the tutorial.
        AppDriver.idleFor(SplashActivity.SPLASH_TIME_MS);
        AppDriver.follow();
        TutorialActivity tutorial = (TutorialActivity) AppDriver.follow();

        ViewFlipper pages = (ViewFlipper) tutorial.findViewById(R.id.flipper);
        assertEquals(0, pages.getDisplayedChild());
        tutorial.findViewById(R.id.ib_tutorial_right).performClick();
        assertEquals(1, pages.getDisplayedChild());
        swipe(tutorial, 300, 20);
        assertEquals(2, pages.getDisplayedChild());
        tutorial.findViewById(R.id.ib_tutorial_left).performClick();
        assertEquals(1, pages.getDisplayedChild());
        swipe(tutorial, 20, 300);
        assertEquals(0, pages.getDisplayedChild());

        // Two right clicks from page 0 reach page 2, and skip is pressed from there.
        tutorial.findViewById(R.id.ib_tutorial_right).performClick();
        tutorial.findViewById(R.id.ib_tutorial_right).performClick();
        tutorial.findViewById(R.id.tv_skip).performClick();
        assertSame(NonLoginActivity.class, AppDriver.follow().getClass());
    }
}
