/*
 * Walks the app from the launcher intent, one started screen at a time, for at most 20 screens.
 * For each screen it prints the class and title, saves a PNG of the window, and prints the message
 * of an alert not printed before. It then starts the next intent that names an activity class; an
 * intent with no component is printed and ends the walk, as does no intent even after a 3 s wait.
 */
package olive.des.olive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as the launcher does and lets it run, printing each screen it
 * reaches and saving a picture of it in target/screens (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start () throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        Activity activity = AppDriver.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        AlertDialog shown = null;
        // n numbers both the printed screens and the image files; a loop between two screens stops
        // only at 20.
        for (int n = 1; activity != null && n <= 20; n++) {
            System.out.println("screen " + n + ": " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            save(activity, new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // getLatestAlertDialog keeps returning the last dialog created, so shown stops the
            // same dialog being printed again on later screens.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                System.out.println("  dialog: " + (message == null ? "" : message.getText()));
                shown = dialog;
            }
            Intent next = AppDriver.nextStarted();
            // When nothing has started yet, idles three seconds of scheduler time so that delayed
            // starts posted by the screen can fire.
            if (next == null) {
                AppDriver.idleFor(3000);
                next = AppDriver.nextStarted();
            }
            if (next != null && next.getComponent() == null) {
                System.out.println("  opens " + next.getData());
            }
            // Launches the named class with the intent itself, so its extras and data reach the
            // next screen.
            activity = next == null || next.getComponent() == null ? null
                    : AppDriver.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    private static void save (Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out; at these qualifiers the screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
