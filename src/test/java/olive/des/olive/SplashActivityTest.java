package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherShowsItsLayoutThenHandsOverToNowLoading () {
        SplashActivity splash = AppDriver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ImageView);
        assertNull(AppDriver.nextStarted());

        AppDriver.idleFor(SplashActivity.SPLASH_TIME_MS);
        assertEquals(NowLoadingActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
