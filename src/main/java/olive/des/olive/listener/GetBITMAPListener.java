/*
 * Called by GetBitmapAsyncTask with its tag and the downloaded Bitmap, which is null on failure.
 */
package olive.des.olive.listener;

import android.graphics.Bitmap;

import olive.des.olive.model.ErrorInfo;

public interface GetBITMAPListener {

	void getBITMAPFinish(String tag, Bitmap result, ErrorInfo error);
}
