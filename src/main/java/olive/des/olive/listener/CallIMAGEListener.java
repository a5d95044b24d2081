/*
 * Called by CallIMAGEAsyncTask with its tag, the string "true" and the error, or null.
 */
package olive.des.olive.listener;

import olive.des.olive.model.ErrorInfo;

public interface CallIMAGEListener {

	void callIMAGEFinish(String tag, String result, ErrorInfo error);
}
