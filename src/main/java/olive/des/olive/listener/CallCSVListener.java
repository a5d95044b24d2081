/*
 * Callback receiving a request tag, a string result and one ErrorInfo.
 */
package olive.des.olive.listener;

import olive.des.olive.model.ErrorInfo;

public interface CallCSVListener {

	void callCSVFinish(String tag, String result, ErrorInfo error);
}
