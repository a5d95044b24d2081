/*
 * Fetches one image over HTTP with basic credentials and delivers it as a decoded Bitmap to a
 * GetBITMAPListener. The constructor loads the server host and credentials from string resources
 * and sets 10-second connect and read timeouts on a template client whose params each run reuses.
 * doInBackground returns the Bitmap, or null when the URL is invalid, the status is not 200, the
 * body is not an image, or any caught failure occurs. onPostExecute passes that value with the tag
 * to the listener on the main thread.
 */
package olive.des.olive.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import olive.des.olive.R;
import olive.des.olive.listener.GetBITMAPListener;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.codec.binary.StringUtils;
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

public class GetBitmapAsyncTask extends AsyncTask<String, Void, Bitmap>{
	
	private static final String LOG_TAG = "GetBITMAPAsyncTask";
	private DefaultHttpClient client= new DefaultHttpClient();
	private GetBITMAPListener listener;
	private String type = null;
	private ErrorInfo error;
	private String tag;
	private ImageView iv;
	private String asynctask_image_url_base = "";	
	private String basic_access_name = "";	
	private String basic_access_pass = "";

	private static final int CONNECTION_TIMEOUT = 10000;
	
		
	public GetBitmapAsyncTask(GetBITMAPListener pListener, String pTag, Context pContext, String ptype, ImageView imageView) {
		listener = pListener;
		tag = pTag;
		type = ptype;
		iv = imageView;
		
		asynctask_image_url_base = pContext.getResources().getString(R.string.asynctask_image_url_base);		
		basic_access_name = pContext.getResources().getString(R.string.basic_access_name);		
		basic_access_pass = pContext.getResources().getString(R.string.basic_access_pass);
		
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		
			final int STATUS_OK = 200;
		
		try {
            Log.d(LOG_TAG, "Call IMAGE "+params[0]+(tag==null? "":" "+tag) + "  - START");
            
            // URLUtil.isValidUrl rejects a malformed URL before any network work; the task then
            // finishes with a null bitmap and no request is made.
            if(!URLUtil.isValidUrl(params[0])){
            	Log.d(LOG_TAG, "URL check..."+params[0]+"無効なURL");
            	return null;
            }
            
            HttpGet httpGet = new HttpGet(params[0]);

            DefaultHttpClient httpClient = new DefaultHttpClient(client.getParams());
            Credentials credentials = new UsernamePasswordCredentials(basic_access_name, basic_access_pass);
            // The credentials are offered only to the configured host on port 80.
            AuthScope authscope = new AuthScope(asynctask_image_url_base, 80);
            httpClient.getCredentialsProvider().setCredentials(authscope, credentials);

            HttpResponse httpResponse = httpClient.execute( httpGet );
            StatusLine status = httpResponse.getStatusLine();

            // A non-200 response closes the body and throws, ending in the IOException catch below
            // with a null result.
            if (status.getStatusCode() != STATUS_OK) {
                httpResponse.getEntity().getContent().close();
                throw new IOException(status.getReasonPhrase());
    }
        
			InputStream istream = httpResponse.getEntity().getContent();
			
			// decodeStream consumes the body, and the stream is closed only after decoding
			// finishes.
			Bitmap bit = BitmapFactory.decodeStream(istream);

			
			istream.close();
			// A body that is not an image decodes to null and fails like a bad status.
			if (bit == null) {
				throw new IOException("not an image");
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			if (StringUtils.equals(type, "jpg")){
				bit.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			} else if (StringUtils.equals(type, "png")){
				bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
			}
			
			
			return bit;
				


		} catch (ConnectTimeoutException e) {
			Log.e(LOG_TAG, String.valueOf(e));
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, String.valueOf(e));
		} catch (IOException e) {
			Log.e(LOG_TAG, String.valueOf(e));
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, String.valueOf(e));
		} catch (OutOfMemoryError e){
			Log.e(LOG_TAG, String.valueOf(e));			
		}

		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		
		Log.d(LOG_TAG, "Call IMAGE"+(tag==null? "":" "+tag) + " - FINISH");
		
		// The listener must treat a null result as failure, since every failure path above returns
		// null.
		if(listener!=null) {
			listener.getBITMAPFinish( tag, result, error);
		}
	}
	

}
