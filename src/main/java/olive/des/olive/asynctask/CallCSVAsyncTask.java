/*
 * Downloads a text or CSV body with a basic-auth GET off the UI thread, decodes it as Shift_JIS
 * and hands it to a CallCSVListener on the UI thread. Failures never throw out of the task: the
 * result stays empty, and one ErrorInfo is created whose message is the exception text. On success
 * that error field remains null.
 */
package olive.des.olive.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import olive.des.olive.R;
import olive.des.olive.listener.CallCSVListener;
import olive.des.olive.model.ErrorInfo;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CallCSVAsyncTask extends AsyncTask<String, Void, String> {

    private static final String LOG_TAG = "CallCSVAsyncTask";
    private static final int CONNECTION_TIMEOUT = 10000;

    private CallCSVListener listener;
    private String tag;
    /**
     * Stays null unless a failure occurs; only the message is set, never a code, and a later
     * failure replaces the earlier object.
     */
    private ErrorInfo error;

    /**
     * Holds the timeout parameters; each download builds a fresh DefaultHttpClient from this
     * client's params.
     */
    private DefaultHttpClient client;

    private String asynctask_csv_url_base = "";
    private String basic_access_name = "";
    private String basic_access_pass = "";

    /**
     * Constructor definition.
     *
     * @param listener CallCSVListener
     * @param tag      String
     * @param context  Context
     */
    public CallCSVAsyncTask(CallCSVListener listener, String tag, Context context) {
        super();

        client = new DefaultHttpClient();
        this.listener = listener;
        this.tag = tag;

        // The CSV host and the credentials come from resources, so the context must be non-null.
        asynctask_csv_url_base = context.getResources().getString(R.string.asynctask_csv_url_base);
        basic_access_name = context.getResources().getString(R.string.basic_access_name);
        basic_access_pass = context.getResources().getString(R.string.basic_access_pass);

        // パラメータをセットする。
        HttpParams params = client.getParams();
        // 接続のタイムアウトを設定する。
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        // Socketのタイムアウトを設定する
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
    }

    @Override
    protected String doInBackground(String... params) {
        // Returned as "" on any failure, so the listener gets an empty string rather than null.
        String resdata = "";

        try {
            Log.d(LOG_TAG, "Call CSV " + params[0] + (tag == null ? "" : " " + tag) + "  - START");

            HttpGet httpGet = new HttpGet(params[0]);

            DefaultHttpClient httpClient = new DefaultHttpClient(client.getParams());
            Credentials credentials = new UsernamePasswordCredentials(basic_access_name, basic_access_pass);
            // The credentials are scoped to the CSV host on port 80 only, so a request to another
            // host or port gets no basic-auth answer.
            AuthScope scope = new AuthScope(asynctask_csv_url_base, 80);
            httpClient.getCredentialsProvider().setCredentials(scope, credentials);

            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
                // "SJIS" is the Java charset name for Shift_JIS; the whole entity is read into one
                // string.
                resdata = EntityUtils.toString(response.getEntity(), "SJIS");
            } else {
                response.getEntity().getContent().close();
                // Any status other than 200 closes the stream and throws an IOException with the
                // reason phrase, which becomes the error message.
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ConnectTimeoutException e) {
            Log.e(LOG_TAG, String.valueOf(e));
            error = new ErrorInfo();
            error.setMessage(String.valueOf(e));

        } catch (ClientProtocolException e) {
            Log.e(LOG_TAG, String.valueOf(e));
            error = new ErrorInfo();
            error.setMessage(String.valueOf(e));

        } catch (IOException e) {
            Log.e(LOG_TAG, String.valueOf(e));
            error = new ErrorInfo();
            error.setMessage(String.valueOf(e));

        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, String.valueOf(e));
            error = new ErrorInfo();
            error.setMessage(String.valueOf(e));
        }

        return resdata;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.d(LOG_TAG, "Call CSV" + (tag == null ? "" : " " + tag) + " - FINISH");

        /*
         * Kiểm tra Error
		 */

        if (listener != null) {
            // Passes the possibly empty result and the error, which is null on success; nothing is
            // delivered when listener is null.
            listener.callCSVFinish(tag, result, error);
        }
    }
}
