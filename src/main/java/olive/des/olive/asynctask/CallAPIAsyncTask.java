/*
 * Runs one basic-auth HTTP request off the UI thread and hands the parsed JSON, with a list of
 * ErrorInfo, to a CallAPIListener on the UI thread. By default it GETs params[0]; calling
 * setAPIParams before execute switches it to a UTF-8 form POST of those parameters. In POST mode a
 * jpeg or png response is re-encoded, saved in the app files directory and replaced by a small
 * JSON that describes the saved image. Transport, status and parse failures become coded ErrorInfo
 * entries instead of exceptions. onPostExecute then either flags the result with sysError or turns
 * a server "Error" array into ErrorInfo entries.
 */
package olive.des.olive.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import olive.des.olive.R;
import olive.des.olive.listener.CallAPIListener;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallAPIAsyncTask extends AsyncTask<String, Void, JSONObject> {

    private static final String LOG_TAG = "CallAPIAsyncTask";
    /**
     * Used in milliseconds for both the connect timeout and the socket read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 10000;

    private Context mContext = null;
    private CallAPIListener listener;
    private String tag;
    /**
     * Filled first by doInBackground and then by onPostExecute, and passed whole to the listener;
     * each task instance has its own list.
     */
    private List<ErrorInfo> error = new ArrayList<ErrorInfo>();

    /**
     * Serves mainly as the holder of the timeout parameters: each request builds a fresh
     * DefaultHttpClient from this client's params.
     */
    private DefaultHttpClient client;
    private Map<String, String> mPostParams;
    private String asynctask_api_url_base = "";
    private String basic_access_name = "";
    private String basic_access_pass = "";
    /**
     * 1 means GET; setAPIParams sets it to 2, which selects the POST branch.
     */
    private Integer sTypeFlag = 1;
    /**
     * Read from the testFlag resource: "0" scopes the credentials to port 443, and any other value
     * scopes them to port 80.
     */
    private String sTestFlag = "0";

    /**
     * Constructor definition.
     *
     * @param listener CallAPIListener
     * @param tag      String
     * @param context  Context
     */
    public CallAPIAsyncTask(CallAPIListener listener, String tag, Context context) {
        super();

        client = new DefaultHttpClient();
        this.listener = listener;
        this.tag = tag;
        this.mContext = context;

        // The host and credentials come from resources, so the context passed in must be non-null.
        asynctask_api_url_base = mContext.getResources().getString(R.string.asynctask_api_url_base);
        basic_access_name = mContext.getResources().getString(R.string.basic_access_name);
        basic_access_pass = mContext.getResources().getString(R.string.basic_access_pass);
        sTestFlag = mContext.getResources().getString(R.string.testFlag);
        // パラメータをセットする。
        HttpParams params = client.getParams();
        // 接続のタイムアウトを設定する。
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        // Socketのタイムアウトを設定する
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        HttpPost httpRequest;
        // Starts as an empty object, so on any failure the listener still receives a non-null
        // JSONObject that onPostExecute can mark.
        JSONObject json = new JSONObject();
        // A single ErrorInfo per call means doInBackground adds at most one entry to the list.
        ErrorInfo er = new ErrorInfo();

        if (sTypeFlag == 1) {
            // ConnectTimeoutException and ClientProtocolException are IOException subclasses, so
            // they are caught before IOException to keep their own codes 000 and 003. In this GET
            // branch a read timeout is not caught separately and falls through to 004.
            try {
                Log.d(LOG_TAG, "Call API " + params[0] +
                        (tag == null ? "" : " " + tag) + "  - START");

                HttpGet httpGet = new HttpGet(params[0]);

                DefaultHttpClient httpClient = new DefaultHttpClient(client.getParams());
                Credentials credentials = new UsernamePasswordCredentials(basic_access_name, basic_access_pass);
                AuthScope scope;

                if (StringUtils.equals(sTestFlag, "0")) {
                    // The credentials are offered only to this host and port pair, so requests to
                    // another host or port get no basic-auth answer.
                    scope = new AuthScope(asynctask_api_url_base, 443);

                } else {
                    scope = new AuthScope(asynctask_api_url_base, 80);
                }
                httpClient.getCredentialsProvider().setCredentials(scope, credentials);

                HttpResponse response = httpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 is accepted; any other status is thrown as an IOException
                // carrying the reason phrase, which ends up as code 004.
                if (statusLine.getStatusCode() == 200) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();

                    // The body is decoded with the platform default charset before JSON parsing; a
                    // body that is not a JSON object ends up as code 005.
                    String responseData = out.toString();
                    json = new JSONObject(responseData);

                } else {
                    // The content stream is closed to release the connection before the exception
                    // is thrown.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ConnectTimeoutException e) {
                Log.e(LOG_TAG, String.valueOf(e));
                er.setCode("000");
                er.setMessage("タイムアウトしました");
                error.add(er);

            } catch (ClientProtocolException e) {
                Log.e(LOG_TAG, String.valueOf(e));
                er.setCode("003");
                er.setMessage("ClientProtocolException");
                error.add(er);

            } catch (IOException e) {
                Log.e(LOG_TAG, String.valueOf(e));
                er.setCode("004");
                er.setMessage("IOException");
                error.add(er);

            } catch (JSONException e) {
                Log.e(LOG_TAG, String.valueOf(e));
                er.setCode("005");
                er.setMessage("JSONエラー");
                error.add(er);

            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, String.valueOf(e));
                er.setCode("006");
                er.setMessage("IllegalStateException");
                error.add(er);
            }
        } else {
            try {
                httpRequest = new HttpPost(params[0]);
                // Reuses the shared params object, so setting the timeouts here writes the same
                // 10000 ms values into it again.
                HttpParams httpParams = client.getParams();
                // 接続のタイムアウトを設定する。
                HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
                // Socketのタイムアウトを設定する
                HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
                Credentials credentials = new UsernamePasswordCredentials(basic_access_name, basic_access_pass);
                AuthScope scope;
                if (StringUtils.equals(sTestFlag, "0")) {
                    scope = new AuthScope(asynctask_api_url_base, 443);

                } else {
                    scope = new AuthScope(asynctask_api_url_base, 80);
                }
                httpClient.getCredentialsProvider().setCredentials(scope, credentials);

                List<NameValuePair> formParams = new ArrayList<NameValuePair>();
                // mPostParams is non-null here because setAPIParams is the only way to reach this
                // branch. Each pair is logged and added as a form field.
                for (Map.Entry<String, String> entry : mPostParams.entrySet()) {
                    formParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                    Log.d("params", entry.getKey() + " : " + entry.getValue());
                }
                httpRequest.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));

                HttpResponse response = httpClient.execute(httpRequest);
                StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == 200) {
                    String responseData;

                    // The part of the Content-Type before the slash decides the path: "image/png"
                    // takes the image branch, and anything else is read as a JSON text body.
                    if (response.getEntity().getContentType().getValue().split("/")[0].equalsIgnoreCase("image")) {
                        // The subtype after the slash picks the encoding; for example "image/jpeg"
                        // gives "jpeg".
                        String sType = response.getEntity().getContentType().getValue().split("/")[1];
                        InputStream is = response.getEntity().getContent();
                        Bitmap bit = BitmapFactory.decodeStream(is);
                        is.close();
                        // decodeStream returns null for bytes it cannot decode, which is turned
                        // into an IOException and reported as code 004.
                        if (bit == null) {
                            throw new IOException("not an image");
                        }

                        ByteArrayOutputStream output = new ByteArrayOutputStream();

                        String fileExtension = "";
                        // Only jpeg and png are re-encoded, at quality 100; any other subtype,
                        // such as gif, throws and becomes code 004.
                        if (StringUtils.equals(sType, "jpeg")) {
                            bit.compress(Bitmap.CompressFormat.JPEG, 100, output);
                            fileExtension = "jpg";
                        } else if (StringUtils.equals(sType, "png")) {
                            bit.compress(Bitmap.CompressFormat.PNG, 100, output);
                            fileExtension = "png";
                        } else {
                            throw new IOException("image/" + sType + " is not saved");
                        }
                        byte[] byteArray = output.toByteArray();
                        String pathFile = mContext.getFilesDir().toString();
                        // The image_id post parameter names the file; if it is absent, string
                        // concatenation puts "null" into the name.
                        String sImageId = mPostParams.get("image_id");
                        String sImageType = "";
                        // The image type comes from params[1] when the caller passes a second
                        // argument, otherwise from the function_type post parameter, and otherwise
                        // stays empty.
                        if (params.length != 1) {
                            sImageType = params[1];
                        } else {
                            String sFunctionType = "";
                            if (mPostParams.containsKey("function_type")) {
                                sFunctionType = mPostParams.get("function_type");
                            }

                            if (!StringUtils.isEmpty(sFunctionType)) {
                                sImageType = sFunctionType;
                            }
                        }

                        // For example, type "profile", id "12" and a png response give
                        // "profile-12.png" in the files directory.
                        String sFileName = sImageType + "-" + sImageId + "." + fileExtension;
                        File f = new File(pathFile, sFileName);
                        // mkdirs makes sure the directory exists. createNewFile does nothing if
                        // the file already exists, and FileOutputStream then overwrites its
                        // contents.
                        f.getParentFile().mkdirs();
                        f.createNewFile();

                        FileOutputStream outputStream = new FileOutputStream(f);
                        outputStream.write(byteArray);
                        outputStream.flush();
                        outputStream.close();

                        // The synthetic reply has the shape
                        // {"respons":{"code":0,"message":"","imagedata":{"image_id":...,"image_type":...}}}.
                        // The id and type are inserted without escaping, so a quote in either
                        // would cause a JSONException, code 005.
                        responseData = "{\"respons\": {\"code\": 0,\"message\": \"\",\"imagedata\": {\"image_id\":\"";
                        responseData += sImageId + "\",";
                        responseData += "\"image_type\":\"";
                        responseData += sImageType + "\"}}}";

                    } else {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getEntity().writeTo(out);
                        out.close();

                        responseData = out.toString();
                    }

                    json = new JSONObject(responseData);
                } else if (statusLine.getStatusCode() == 500 || statusLine.getStatusCode() == 503) {
                    response.getEntity().getContent().close();
                    er.setCode("000");
                    er.setMessage("ネットワークエラー");
                    error.add(er);
                } else {
                    response.getEntity().getContent().close();
                    er.setCode("001");
                    er.setMessage("ネットワークエラー");
                    error.add(er);
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ConnectTimeoutException e) {
                er.setCode("000");
                er.setMessage("タイムアウトしました");
                error.add(er);
            } catch (SocketTimeoutException e) {
                er.setCode("000");
                er.setMessage("タイムアウトしました");
                error.add(er);
            } catch (ClientProtocolException e) {
                er.setCode("003");
                er.setMessage("ClientProtocolException");
                error.add(er);
            } catch (IOException e) {
                e.printStackTrace();
                if (error.isEmpty()) {   // a status other than 200, 500 or 503 has already added its 001
                    er.setCode("004");
                    er.setMessage("IOException");
                    error.add(er);
                }
            } catch (JSONException e) {
                er.setCode("005");
                er.setMessage("JSONエラー");
                error.add(er);
            } catch (IllegalStateException e) {
                er.setCode("006");
                er.setMessage("IllegalStateException");
                error.add(er);
            }
        }
        return json;
    }

    /**
     * Must be called before execute: doInBackground reads both the map and the mode flag on the
     * background thread.
     */
    public void setAPIParams(Map<String, String> postParams) {
        mPostParams = postParams;
        sTypeFlag = 2;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        Log.d(LOG_TAG, "Call API" + (tag == null ? "" : " " + tag) + " - FINISH");

        /**
         * Kiểm tra Error.
         */
        if (listener != null) {
            // Server-side errors are read only when doInBackground recorded nothing. Each element
            // of an "Error" array needs ErrorCode and ErrorMessage; the first malformed element
            // stops the loop, and the entries added before it are kept.
            if (error.size() == 0) {
                if (result.has("Error")) {
                    try {
                        JSONArray ja = result.getJSONArray("Error");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            ErrorInfo er = new ErrorInfo();
                            er.setCode(jo.getString("ErrorCode"));
                            er.setMessage(jo.getString("ErrorMessage"));
                            error.add(er);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // When a transport or status error was recorded, "sysError":"1" is added so
                    // the listener can tell these failures apart from server-reported errors.
                    result.put("sysError", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Nothing is delivered when listener is null; otherwise the listener receives the tag,
            // the non-null result and the full error list.
            listener.callAPIFinish(tag, result, error);
        }
    }
}
