/*
 * Installs secondary dex files before anything else runs, and registers a LifecycleHandler for the
 * activities of this process when it starts. It lazily creates one analytics Tracker and offers
 * app-wide dialog helpers. The current alert and progress dialogs are kept in fields, so a new
 * request is ignored while the previous one is still showing. It also builds API base URLs from
 * string resources and holds shared state that activities read and write through this single
 * instance: the notice flag, side menu list, finish and SNS flags, and the transition timer
 * fields.
 */
package olive.des.olive.application;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import olive.des.olive.R;
import olive.des.olive.model.SideMenu;
import olive.des.olive.widget.CustomDialog;

public class AsMasterApplication extends MultiDexApplication {
	/**
	 * Created on the first getTracker call and returned on every later call.
	 */
	Tracker mTracker;
	private static final String PROPERTY_ID = "UA-00000000-0";
	
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;
	private CustomDialog mCustomDialog;
	public Timer mActivityTransitionTimer;
	public TimerTask mActivityTransitionTimerTask;
	public boolean wasInBackground;
	public final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
	
	private boolean mNoticeFlag = true;
	private List<SideMenu> mSideMenu;
	
	public boolean finishFlag;
	
	public boolean snsDialogFlag;
	
	public AsMasterApplication() {
		mSideMenu = new ArrayList<SideMenu>();
		finishFlag = false;
		snsDialogFlag = false;
	}
	
	/**
	 * Synchronized so that two concurrent first calls cannot each build a tracker; the check and
	 * the creation both run under the application's lock.
	 */
	synchronized public Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(PROPERTY_ID);
		}
		return mTracker;
	}

	@Override
	public void onCreate() {
	    // Registering here covers every activity that this process creates afterwards.
	    registerActivityLifecycleCallbacks(new LifecycleHandler());
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	    // MultiDex.install has to run in attachBaseContext, before any class from a secondary dex
	    // file is loaded.
	    MultiDex.install(this);
	}
	
	public void showCustomDialog(Context activity, CustomDialog cd, FragmentManager fm) {
		// Keeps a reference to the dialog being shown, which is displayed through the caller's
		// fragment manager under the tag "dialog".
		mCustomDialog = cd;
		mCustomDialog.show(fm, "dialog");
	}
	
	/**
	 * Only one alert can show at a time: if the last alert shown by either overload is still
	 * visible, this call returns and shows nothing. The OK button only closes the dialog, and back
	 * can dismiss it.
	 */
	public void showAlertDialog(Context activity, String title, String message) {

		// Check Dialog is Showing
		if(mAlertDialog != null && mAlertDialog.isShowing()){
			return;
		} else {
			// Show Alert Dialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

			// set title
			alertDialogBuilder.setTitle(title);
 
			// set dialog message
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			 
			// set cancelable
			alertDialogBuilder.setCancelable(true);
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			mAlertDialog = alertDialog;
			 
			// show it
			alertDialog.show();
		}
	}
	
	/**
	 * Follows the same one-alert rule, but this dialog cannot be cancelled and OK navigates. It
	 * goes to cls when one is given, otherwise to an intent carrying only FLAG_ACTIVITY_CLEAR_TOP;
	 * both intents carry animation_flag 0.
	 */
	public void showAlertDialog(final Context activity, String title, String message, final Class<?> cls) {

		// Check Dialog is Showing
		if(mAlertDialog != null && mAlertDialog.isShowing()){
			return;
		} else {
			// Show Alert Dialog
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

			// set title
			alertDialogBuilder.setTitle(title);
 
			// set dialog message
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(cls == null) {
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("animation_flag", 0);
						startActivity(intent);
					} else {
						Intent intent = new Intent(activity, cls);
						// startActivity here belongs to the Application, and starting an activity
						// from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("animation_flag", 0);
						startActivity(intent);
						
					}
				}
			});
			 
			// set cancelable
			alertDialogBuilder.setCancelable(false);
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			mAlertDialog = alertDialog;
			 
			// show it
			alertDialog.show();
		}
	}
	
	public void showProcessDialog(Context activity, String title, String message){
		if((mProgressDialog == null) || (!mProgressDialog.isShowing())) {
		    // A null or empty title or message becomes "", and the spinner is indeterminate and
		    // not cancelable. Nothing happens if a progress dialog is already showing.
		    mProgressDialog = ProgressDialog.show(activity, title == null || title.isEmpty() ? "" : title, message == null || message.isEmpty() ? "" : message, true, false);
		}
	}

	public void dismissProcessDialog() {
		// Any exception from dismissing is swallowed, for example one thrown when the owning
		// window is already gone.
		try {
		    if (mProgressDialog != null && mProgressDialog.isShowing()) {
		    	mProgressDialog.dismiss();
		    }
		} catch (Exception e) {
		}
	}
	
	public boolean isProdMode() {
		boolean isProdMode = false;
		try {
		    ApplicationInfo appliInfo =
		        getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		    // Reads the IS_PROD_MODE boolean from the manifest meta-data, giving false when it is
		    // absent or the package lookup fails.
		    isProdMode = appliInfo.metaData.getBoolean("IS_PROD_MODE", false);
		} catch (PackageManager.NameNotFoundException e) {
		    isProdMode = false;
		}
		
		return isProdMode;
	}
	
	public String getApiHost() {
		String host;
		if(isProdMode()) {
			host = getResources().getString(R.string.asynctask_api_url_base);
		} else {
			host = getResources().getString(R.string.asynctask_api_url_base);
		}
		
		
		return host;
	}
	
	public String getHttpApiUrl() {
		String apipath = getResources().getString(R.string.asynctask_api_url_folder);
		String url = "http://" + getApiHost() + apipath;
		
		if(!url.endsWith("/")) {
			url += "/";
		}
		
		return url;
	}
	
	public String getHttpsApiUrl() {
		String apipath = getResources().getString(R.string.asynctask_api_url_folder);
		// Builds the URL the same way as getHttpApiUrl, but with the https scheme.
		String url = "https://" + getApiHost() + apipath;
		
		if(!url.endsWith("/")) {
			url += "/";
		}
		
		return url;
	}
	
	public void setNoticeFlag(boolean flag) {
		this.mNoticeFlag = flag;
	}
	
	public boolean getNoticeFlag() {
		return this.mNoticeFlag;
	}
	
	public void setSideMenu(List<SideMenu> mList) {
		// Stores the caller's list itself, so later changes made through that reference are seen
		// by getSideMenu.
		this.mSideMenu = mList;
	}
	
	public List<SideMenu> getSideMenu() {
		return this.mSideMenu;
	}
}
