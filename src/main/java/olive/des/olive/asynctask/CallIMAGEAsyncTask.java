/*
 * Downloads one image over HTTP with basic credentials, decodes it, re-encodes it as JPEG or PNG
 * and writes it to a given folder and file name, then reports back through a CallIMAGEListener.
 * The constructor reads the server host and credentials from string resources and sets timeouts on
 * a template client. On each run, doInBackground builds a fresh client from those settings and
 * stores any caught failure in the error field. onPostExecute then hands the tag, the result
 * string and that error, null when nothing failed, to the listener on the main thread.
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

import olive.des.olive.R;
import olive.des.olive.listener.CallIMAGEListener;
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

public class CallIMAGEAsyncTask extends AsyncTask<String, Void, String>{
	
	private static final String LOG_TAG = "CallIMAGEAsyncTask";
	private DefaultHttpClient client= new DefaultHttpClient();
	private CallIMAGEListener listener;
	private ErrorInfo error;
	private String tag;
	/**
	 * Expected to be "jpg" or "png"; it selects the format of the saved file.
	 */
	private String type = null;
	private String asynctask_image_url_base = "";	
	private String basic_access_name = "";	
	private String basic_access_pass = "";
	private String folderPath = "";	
	private String fileName = "";	
	/**
	 * In milliseconds and used for both the connect and the socket read timeout, so a stalled
	 * transfer fails after 10 seconds without data.
	 */
	private static final int CONNECTION_TIMEOUT = 10000;
	
		
	public CallIMAGEAsyncTask(CallIMAGEListener pListener, String pTag, Context pContext, String ptype, String fileDest, String fname) {
		listener = pListener;
		tag = pTag;
		type = ptype;
		folderPath = fileDest;
		fileName = fname;
		
		asynctask_image_url_base = pContext.getResources().getString(R.string.asynctask_image_url_base);		
		basic_access_name = pContext.getResources().getString(R.string.basic_access_name);		
		basic_access_pass = pContext.getResources().getString(R.string.basic_access_pass);
		
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
		

	}


	@Override
	protected String doInBackground(String... params) {
		
			final int STATUS_OK = 200;
		
		try {
            Log.d(LOG_TAG, "Call IMAGE "+params[0]+(tag==null? "":" "+tag) + "  - START");

            HttpGet httpGet = new HttpGet(params[0]);

            DefaultHttpClient httpClient = new DefaultHttpClient(client.getParams());
            Credentials credentials = new UsernamePasswordCredentials(basic_access_name, basic_access_pass);
            // The credentials are offered only to the configured host on port 80.
            AuthScope authscope = new AuthScope(asynctask_image_url_base, 80);
            httpClient.getCredentialsProvider().setCredentials(authscope, credentials);

            HttpResponse httpResponse = httpClient.execute( httpGet );
            StatusLine status = httpResponse.getStatusLine();

            // A non-200 status closes the body before throwing, and the IOException lands in the
            // catch below with the server's reason phrase as its message.
            if (status.getStatusCode() != STATUS_OK) {
                httpResponse.getEntity().getContent().close();
                throw new IOException(status.getReasonPhrase());
    }
		
			
		        
			
			
			 // A .nomedia file keeps Android's media scanner from indexing this folder. If
			 // creation returns false it is only logged, but a missing folder makes createNewFile
			 // throw and fails the download.
			 File file = new File(folderPath, ".nomedia");
			 if (! file.exists()) {
				 if (file.createNewFile()) {
					 Log.d(LOG_TAG, ".nomedia create success" );
	    		 } else {
	    			 Log.d(LOG_TAG, ".nomedia create false" );
	    		 }
			 }

			File saveFile = new File(folderPath, fileName);

			InputStream istream = httpResponse.getEntity().getContent();

			
			
			Bitmap bit = BitmapFactory.decodeStream(istream);
			
			
			istream.close();
			// A body that is not an image decodes to null; it fails like a bad status, and no file is written.
			if (bit == null) {
				throw new IOException("not an image");
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Quality 100 is the highest JPEG quality, and PNG ignores it; any other type leaves
			// the buffer empty, so a zero-length file is written.
			if (type.equals("jpg")){
				bit.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			} else if (type.equals("png")){
				bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
			}
			
			byte[] imageByte = baos.toByteArray();
			
		    FileOutputStream fileOutputStream= new FileOutputStream(saveFile);        
		    
		    fileOutputStream.write(imageByte);
			
			
			fileOutputStream.flush();
			fileOutputStream.close();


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
		} catch (OutOfMemoryError e){
			Log.e(LOG_TAG, String.valueOf(e));			
			error = new ErrorInfo();
			error.setMessage(String.valueOf(e));
		}

		// The result is "true" on every path that reaches here; a caught failure above also
		// leaves its message in error.
		return "true";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.d(LOG_TAG, "Call IMAGE"+(tag==null? "":" "+tag) + " - FINISH");
		
		// With a null listener the outcome is only logged.
		if(listener!=null) {
			listener.callIMAGEFinish( tag, result, error);
		}
	}
	

}
