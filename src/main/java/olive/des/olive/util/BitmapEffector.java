/*
 * Produces a box-blurred copy of a bitmap. shadeBitmap walks every pixel and asks summary for the
 * RGB sums of the 7 by 7 window around it, then writes their average with the pixel's own alpha.
 * summary leaves its results in the public fields, so each call's sums must be read before the
 * next call overwrites them. Any exception makes shadeBitmap return null.
 */
package olive.des.olive.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapEffector {
	public int availablePixelCount = 0;
	public int summaryRed;
	public int summaryGreen;
	public int summaryBlue;

	public static final Bitmap shadeBitmap(Bitmap src) {
		Bitmap bitmap;

		try{
			bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
			int width = src.getWidth();
			int height = src.getHeight();
			int[] srcPixels = new int[width * height];
			int[] dstPixels = new int[width * height];
			BitmapEffector effector = new BitmapEffector();
			src.getPixels(srcPixels, 0, width, 0, 0, width, height);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int offset = x + y * width;
					effector.summary(width, height, x, y, srcPixels, offset, 3);
					// availablePixelCount is at least 1 here, because the window always contains
					// the pixel itself; at corner (0,0) only columns and rows 0 to 3 fall inside,
					// so 16 pixels are averaged, against 49 in the interior.
					dstPixels[offset] = Color.argb(Color.alpha(srcPixels[offset]), effector.summaryRed / effector.availablePixelCount,
							effector.summaryGreen / effector.availablePixelCount, effector.summaryBlue / effector.availablePixelCount);
				}
			}
			bitmap.setPixels(dstPixels, 0, width, 0, 0, width, height);
		}catch(Exception e){
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	public void summary(int width, int height, int x, int y, int[] srcPixels, int offset, int summaryLevel) {
		availablePixelCount = 0;
		summaryRed = 0;
		summaryGreen = 0;
		summaryBlue = 0;

		// A summaryLevel of 3 gives a window 7 wide, columns x-3 to x+3 and rows y-3 to y+3; cells
		// outside the image are skipped and not counted.
		int summaryAreaNum = 2 * summaryLevel + 1;
		int tmpx = x - summaryLevel;

		for (int i = 0; i < summaryAreaNum; i++) {
			if (tmpx < 0 || tmpx >= width) {
				tmpx++;
				continue;
			}

			int tmpy = y - summaryLevel;
			for (int j = 0; j < summaryAreaNum; j++) {
				if (tmpy < 0 || tmpy >= height) {
					tmpy++;
					continue;
				}

				availablePixelCount++;
				// Moves offset by (i - summaryLevel) columns and (j - summaryLevel) rows, which
				// lands on the pixel at (tmpx, tmpy).
				int pixel = srcPixels[offset - summaryLevel + i + (j - summaryLevel) * width];
				summaryRed += Color.red(pixel);
				summaryGreen += Color.green(pixel);
				summaryBlue += Color.blue(pixel);

				tmpy++;
			}

			tmpx++;

		}
	}
}
