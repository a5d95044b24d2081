/*
 * Checks that BitmapEffector.shadeBitmap also averages the pixels on the picture's edge, using a 1
 * by 2 bitmap of black and grey 90.
 */
package olive.des.olive.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapEffectorTest {

    @Test
    public void shadingAveragesTheFirstRowAndColumnToo () {
        // Width 1 and height 2 put both pixels in the first column; each is expected to become (0
        // + 90) / 2 = 45.
        Bitmap line = Bitmap.createBitmap(new int[] {Color.rgb(0, 0, 0), Color.rgb(90, 90, 90)}, 1, 2, Bitmap.Config.ARGB_8888);
        Bitmap shaded = BitmapEffector.shadeBitmap(line);
        assertEquals(Color.rgb(45, 45, 45), shaded.getPixel(0, 0));
        assertEquals(Color.rgb(45, 45, 45), shaded.getPixel(0, 1));
    }
}
