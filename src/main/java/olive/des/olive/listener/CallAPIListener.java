/*
 * Callback receiving a request tag, a JSON result and a list of errors.
 */
package olive.des.olive.listener;

import java.util.List;

import olive.des.olive.model.ErrorInfo;

import org.json.JSONObject;

public interface CallAPIListener {

	void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> errors);
}
