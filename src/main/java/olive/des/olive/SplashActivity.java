/*
 * Shows the splash layout for SPLASH_TIME_MS (2500 ms), then opens NowLoadingActivity and
 * finishes; a nonzero finishApp extra makes it finish at once without showing anything.
 */
package olive.des.olive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends AsMasterActivity {

    final public static int SPLASH_TIME_MS = 2500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent preIntent = getIntent();

        int finishApp = preIntent.getIntExtra("finishApp", 0);

        Handler handler;
        if (finishApp == 0) {
            setContentView(R.layout.activity_splash);
            handler = new Handler();
            // The Handler is created on the main thread, so run() executes there after the delay,
            // and as an inner class splashHandler can call isFinishing and startActivity.
            handler.postDelayed(new splashHandler(), SPLASH_TIME_MS);
        }else{
            finish();
        }
    }

    private class splashHandler implements Runnable {
        private Intent intent;

        public void run() {
            // Left with Back during the delay: open nothing.
            if (isFinishing()) {
                return;
            }
            intent = new Intent(getApplication(), NowLoadingActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
