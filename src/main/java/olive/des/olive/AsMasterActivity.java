/*
 * Serves as the base activity behind the app's screens: it builds the shared header, side drawer
 * and footer, keeps user, rank, promotion and GPS-target state in one private preferences file,
 * and calls the server through CallAPIAsyncTask with a JSON "key" parameter. Lifecycle callbacks
 * drive most of it: onCreate restores GPS targets and requests a device token, onPause starts a
 * two-second timer held by the application object, and onResume reads that timer's flag to refetch
 * targets and version before refreshing rank and the unread bell. Location fixes are compared
 * against a static target list to request a promotion push. The header, footer and landscape card
 * are bound only when setPulicHeader, setPublicFooter or setLandBarcodeArea is called, and results
 * reach callers through the empty hooks afterCheckLoginMaster, setRankAction, getPublicMenuEvent
 * and callAPIFinish.
 */
package olive.des.olive;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.navdrawer.SimpleSideDrawer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import olive.des.olive.application.AsMasterApplication;
import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.listener.CallAPIListener;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.model.GpsPushTarget;
import olive.des.olive.model.NewsList;
import olive.des.olive.model.SideMenu;
import olive.des.olive.util.ValidationMaster;
import olive.des.olive.widget.CustomDialog;
import olive.des.olive.widget.OverScrollScrollView;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsMasterActivity extends Activity implements OnClickListener,CallAPIListener{
	public static boolean inBackground = false;

	/**
	 * Shared application object that carries state which must outlive a single screen: the
	 * background timer and wasInBackground flag, snsDialogFlag, finishFlag, the side menu list,
	 * the analytics tracker and the dialog helpers this class delegates to.
	 */
	protected AsMasterApplication _app;

	// GCM
	private GoogleCloudMessaging gcm;

	// フッターボタン
	private RelativeLayout mPublicFooterBtn1, mPublicFooterBtn2,
			mPublicFooterBtn3, mPublicFooterBtn4, mPublicFooterBtn5;
	/**
	 * Icon and label views of the five footer buttons. setPublicFooter binds them, and only the
	 * pair for the selected tab gets a rank-specific icon and text color; the other four keep
	 * whatever the layout defines.
	 */
	private ImageView mPublicFooterBtnImage1, mPublicFooterBtnImage2,
			mPublicFooterBtnImage3, mPublicFooterBtnImage4,
			mPublicFooterBtnImage5;
	private TextView mPublicFooterBtnTxt1, mPublicFooterBtnTxt2,
			mPublicFooterBtnTxt3, mPublicFooterBtnTxt4, mPublicFooterBtnTxt5;

	// Public header
	protected ImageButton mPublicHeaderMenuBtn;
	protected ImageButton mPublicHeaderBackBtn;
	private ImageView mIvPublicHeaderLogo;
	private TextView mPublicHeaderTitle;
	private ImageButton mPublicHeaderNoticeOnBtn;
	private ImageButton mPublicHeaderNoticeOffBtn;
	/**
	 * Set by setNotice once both bell buttons are bound. onResume calls setBell only when this is
	 * true, because setBell dereferences both buttons without a null check.
	 */
	private boolean mNoticeFlag = false;

	/**
	 * Loading overlay. showOverLay and hideOverLay return false instead of touching it while it is
	 * null, which happens when onCreate ran before any layout existed and setPulicHeader has not
	 * looked it up again.
	 */
	private LinearLayout mOverlay;

	// 戻るキー禁止フラグ
	private boolean mHistoryBackFlagByBeforeActivity = false;
	/**
	 * The three back-key flags are ORed in dispatchKeyEvent, so any one of them blocks the back
	 * key. ByBeforeActivity comes from the launching intent's extra and ByNowActivity from the
	 * screen-name list in resources; both are recomputed in every onResume.
	 */
	private boolean mHistoryBackFlagByNowActivity = false;
	private boolean mHistoryBackFlagByReSetting = false;

	// 現在のオリエンテーションが縦向きかどうかを保持
	private boolean portFlag = true;

	// 横向き時のバーコード表示エリア
	private RelativeLayout mRlLandBarcodeArea;
	private RelativeLayout mRlLandBackground;
	private ImageView mIvLandBarcode;
	private ImageView mIvLandRank;
	private TextView mTvLandBarcodeTxt;

	// マスターAPI状態フラグ（0：処理なし、1：成功、2：失敗、-2：再ログイン処理中）
	private int mASMasterApiStatus = 0;
	// menu
	private SimpleSideDrawer mSlidingMenu;
	/**
	 * Container inside the side drawer; setPublicMenu empties it and adds the header and every
	 * menu row again on each call, so rows are never duplicated.
	 */
	private LinearLayout mLlMenuSvLl;
	/**
	 * True until the first drawer toggle after each onResume. getPublicHeaderEvent uses it so the
	 * saved scroll position is restored only on that first toggle and later toggles keep the
	 * user's position.
	 */
	private boolean menuScrollFlag = true;

	// GPS
	private LocationManager mMasterLocationManager;
	/**
	 * Static, so every instance of this class and of its subclasses shares one target list.
	 * onCreate clears it, the fetch callback appends to it, and the location listener rebuilds it
	 * from preferences on each fix before checking distances.
	 */
	private static List<GpsPushTarget> mMasterDataList = new ArrayList<GpsPushTarget>();
	/**
	 * Gate checked in the location listener before CallApiForGpsPushTarget is sent; it starts as
	 * true and, being static, applies to every screen at once.
	 */
	private static boolean GPSPUSHFLAG = true;

	// SNS
	private CustomDialog snsDialog;

	/**
	 * Holds 1.0f until changeLightFull first raises the brightness; from then on it holds the
	 * window brightness that was in effect before that, and the 1.0f test stops later calls from
	 * overwriting it.
	 */
	private float lightLevel = 1.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// アプリ情報保存用Application
		_app = (AsMasterApplication) getApplication();

		Intent intent = getIntent();

		/** タイトルバーを非表示 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// オフラインの場合はオフライン画面へ遷移
		if (!isConnected(AsMasterActivity.this)
				&& !StringUtils.equals(getScreenName(), "offline")
				&& !StringUtils.equals(getScreenName(), "OLIVE des OLIVE")
				&& !StringUtils.equals(getScreenName(), "now_loading")) {
			// Any screen other than the three listed names goes to OfflineActivity when no network
			// is active. The offline screen is excluded so it does not open itself again, and the
			// two startup names are excluded so they can show without a network. This activity
			// keeps running underneath.
			intentToOffline();
		}

		// get gpsPushFromSP
		String tmpGpsPushTargetArray = getGpsPushTargetFromSP();
		// Targets come from the JSON cached in preferences when present. A parse failure or an
		// empty cache falls back to the server fetch, which CallApiForGetGpsPushTarget skips while
		// no user is logged in.
		if (!StringUtils.isEmpty(tmpGpsPushTargetArray)) {
			try {
				JSONArray ja = new JSONArray(tmpGpsPushTargetArray);
				afterApiForGetGpsPushTarget(ja);
			} catch (JSONException e) {
				e.printStackTrace();
				// gps通知情報再取得
				CallApiForGetGpsPushTarget();
			}
		} else {
			// gps通知情報再取得
			CallApiForGetGpsPushTarget();
		}
		// gps受信用List初期化
		mMasterDataList.clear();
		// Kept for onResume, which registers mMasterGpsListener with it, and onPause, which
		// removes the same listener.
		mMasterLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// アニメーションフラグ 0で遷移アニメーション無し
		switch (intent.getIntExtra("animation_flag", -1)) {
		case 0:
			// An animation_flag extra of 0 suppresses the opening transition. A missing extra
			// reads as -1 and leaves the default transition.
			overridePendingTransition(0, 0);
			break;
		default:
			break;
		}
		// Google Analyticsの使用定義がされていた場合は、Trackerのセットアップを行う
		if (StringUtils.equals(
				this.getString(R.string.google_analytics_flag), "1")) {
			// Called only for its effect on the application object; the returned tracker is not
			// kept here, and onStart fetches it again.
			_app.getTracker();
		}

		// オーバーレイ要素のセット mOverlay
		mOverlay = (LinearLayout) findViewById(R.id.overlay);

		// 端末の向きが横向きでなければ縦向きとする
		Configuration config = getResources().getConfiguration();
		// Anything other than landscape counts as portrait here, while changeConfiguration treats
		// anything other than portrait as landscape. The two tests disagree only for an undefined
		// orientation.
		portFlag = config.orientation != Configuration.ORIENTATION_LANDSCAPE;

		// If no content view is set yet, these lookups return null. changeConfiguration repeats
		// them, together with the other card views, whenever mRlLandBarcodeArea is still null.
		mRlLandBarcodeArea = (RelativeLayout) findViewById(R.id.public_land_barcode_area);
		mIvLandBarcode = (ImageView) findViewById(R.id.iv_land_barcode);

		// Google Cloud Messaging
		// get device token
		gcm = GoogleCloudMessaging.getInstance(this);
		// device tokenが無ければ登録処理を呼び出す
		if (StringUtils.equals("", getDeviceToken())) {
			// A token is requested only while the stored value is empty. registDeviceToken stores
			// whatever text it gets back, an error message included, so after one attempt the
			// stored value is no longer empty and this branch is skipped.
			registDeviceToken();
		}

	}

	@Override
	protected void onRestart() {
		// The application-wide finishFlag makes each activity that comes back to the foreground
		// close itself. The splash screen ends the whole process instead; killProcess does not
		// return, so super.onRestart runs only on the finish path or when the flag is clear.
		if (_app.finishFlag) {
			if (StringUtils.equals(getScreenName(), "splash")) {
				Log.d("", "astest splash");
				// プロセスを強制終了する
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				finish();
			}
		}
		super.onRestart();
	}

	@Override
	protected void onUserLeaveHint() {
		/**
		 * HOME Key が押されたり、
		 * 最近の項目からアプリケーションを起動されたりした場合に呼び出されるメソッド。 呼び出された時点で、
		 * アプリケーションがバックグラウンドに切り替わってしまう。
		 */
		super.onUserLeaveHint();
	}

	/**
	 * デバイストークン取得
	 */
	public void registDeviceToken() {
		final Context context = this.getApplicationContext();
		// Registration is blocking network I/O, so it runs in doInBackground, and the result is
		// written to preferences from the worker thread. With the raw AsyncTask type the
		// parameters are Object..., which is why execute receives three nulls.
		AsyncTask at = new AsyncTask() {
			@Override
			protected String doInBackground(Object... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					msg = gcm.register("YOUR_GCM_SENDER_ID");
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				Log.d("astest", "astest registDeviceToken +" + msg);
				// On failure msg holds "Error :" plus the exception text. It is stored like a real
				// token, and addCommonParameter later sends it as DeviceToken.
				setDeviceToken(msg);
				return msg;
			}

			protected void onPostExecute(String result) {
			}
		};
		at.execute(null, null, null);
	}

	/**
	 * Entry point for a screen that already has its layout: binds the landscape card views if they
	 * are still unbound, then applies the current orientation at once instead of waiting for a
	 * configuration change.
	 */
	public void setLandBarcodeArea() {
		if (mRlLandBarcodeArea == null) {
			mRlLandBarcodeArea = (RelativeLayout) findViewById(R.id.public_land_barcode_area);
			mIvLandBarcode = (ImageView) findViewById(R.id.iv_land_barcode);
			mTvLandBarcodeTxt = (TextView) findViewById(R.id.tv_land_barcode_txt);
			mRlLandBackground = (RelativeLayout) findViewById(R.id.rl_land_background);
			mIvLandRank = (ImageView) findViewById(R.id.iv_land_rank);
		}
		changeConfiguration();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// This callback runs only when the activity is declared to handle the change itself;
		// otherwise the activity is recreated and onCreate sets portFlag again.
		changeConfiguration();
	}

	protected void changeConfiguration() {
		if (mRlLandBarcodeArea == null) {
			mRlLandBarcodeArea = (RelativeLayout) findViewById(R.id.public_land_barcode_area);
			mIvLandBarcode = (ImageView) findViewById(R.id.iv_land_barcode);
			mTvLandBarcodeTxt = (TextView) findViewById(R.id.tv_land_barcode_txt);
			mRlLandBackground = (RelativeLayout) findViewById(R.id.rl_land_background);
			mIvLandRank = (ImageView) findViewById(R.id.iv_land_rank);
		}

		Configuration config = getResources().getConfiguration();
		// Checks the orientation of the screen

		if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
			// Landscape path. It shows the member card with the saved barcode image, the user key
			// and rank colors, and tapping the barcode raises the screen brightness to full
			// through changeLightFull.
			portFlag = false;
			Log.d("astest", "astest changeConfiguration"
					+ config.orientation + "/" + portFlag);
			if (mRlLandBarcodeArea != null) {
				Log.d("astest", "astest changeConfiguration showON");
				mRlLandBarcodeArea.setVisibility(View.VISIBLE);
				// getBarcode reads the barcode.png that saveBracodeByString writes. Before that
				// file exists it returns null, and setImageBitmap(null) leaves the view empty.
				mIvLandBarcode.setImageBitmap(getBarcode());
				mIvLandBarcode.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						changeLightFull();
					}
				});
				// Shows the user_key preference returned by getUserID, which is "0" after logout,
				// and not the user_id value typed on the login screen.
				mTvLandBarcodeTxt.setText(getUserID());

				// Rank codes 00, 01, 02 and 04 choose the background color and logo. Any other
				// value, such as the empty rank written by doLogout, matches no case and leaves
				// the previous colors and logo in place.
				switch (getRankFromSp()) {
				case "00":
					mRlLandBackground.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.default_white_text_color));
					mIvLandRank.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cardlogo_bk));
					break;
				case "01":
					mRlLandBackground.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.rank_bg_silver_color));
					mIvLandRank.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cardlogo_wh));
					break;
				case "02":
					mRlLandBackground.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.rank_bg_gold_color));
					mIvLandRank.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cardlogo_wh));
					break;
				case "04":
					mRlLandBackground.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.rank_bg_black_color));
					mIvLandRank.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.cardlogo_bk));
					break;
				}
			}
		} else {
			portFlag = true;
			Log.d("astest", "astest changeConfiguration" + "showOFF");
			if (mRlLandBarcodeArea != null) {
				// In portrait the card is hidden with GONE, so it takes no layout space and the
				// screen's own content shows.
				mRlLandBarcodeArea.setVisibility(View.GONE);
			}

		}
	}

	// you override this to have your specific hooks called
	protected void setRankAction() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// アクティビティ開始時にGoogle Analyticsの解析を開始
		if (StringUtils.equals(
				this.getString(R.string.google_analytics_flag), "1")) {
			// The screen name sent to analytics is the activity title, the same string
			// getScreenName uses; the resource flag must be exactly "1" for anything to be sent.
			Tracker t = _app.getTracker();
			t.setScreenName(String.valueOf(getTitle()));
			t.send(new HitBuilders.AppViewBuilder().build());
		}
	}

	@Override
	protected void onStop() {
		// アクティビティ停止時にGoogle Analyticsの解析を停止
		if (StringUtils.equals(
				this.getString(R.string.google_analytics_flag), "1")) {
			// Paired with the view hit sent in onStart under the same flag, so both calls are made
			// or neither is.
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		// PublicHeader 通知
		if (mPublicHeaderNoticeOffBtn != null) {
			// Only views that have this activity as their listener reach this method. setNotice
			// and setPulicHeader give the bell buttons and the logo their own listeners, while the
			// menu, back and five footer buttons point here and match none of these branches;
			// getPublicHeaderEvent and getPublicFooterEvent are the methods that act on those
			// views.
			if (v == mPublicHeaderNoticeOffBtn) {
				Intent intent = new Intent(getApplication(),
						NewsListActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
		if (mPublicHeaderNoticeOnBtn != null) {
			if (v == mPublicHeaderNoticeOnBtn) {
				Intent intent = new Intent(getApplication(),
						NewsListActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
		// Home 遷移
		if (mIvPublicHeaderLogo != null) {
			if (v == mIvPublicHeaderLogo) {
				Intent intent = new Intent(getApplication(), HomeActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * The timer lives on the application object, so it spans activities. When one screen pauses
	 * and the next resumes within 2000 ms, that next onResume cancels it before wasInBackground is
	 * set, and only a real stay in the background sets the flag.
	 */
	public void startActivityTransitionTimer() {
		_app.mActivityTransitionTimer = new Timer();
		_app.mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				// Runs on the Timer's own thread and only sets a flag; the UI work it triggers
				// happens later in onResume.
				_app.wasInBackground = true;
			}
		};

		_app.mActivityTransitionTimer.schedule(
				_app.mActivityTransitionTimerTask,
				2000L);
	}

	/**
	 * Both the task and the timer are cancelled because a cancelled Timer cannot be rescheduled;
	 * startActivityTransitionTimer therefore creates fresh ones on every pause.
	 */
	public void stopActivityTransitionTimer() {
		if (_app.mActivityTransitionTimerTask != null) {
			_app.mActivityTransitionTimerTask.cancel();
		}

		if (_app.mActivityTransitionTimer != null) {
			_app.mActivityTransitionTimer.cancel();
		}
		// Cleared after cancelling, so a timer that already fired before this resume does not
		// trigger the refetch a second time.
		_app.wasInBackground = false;
	}

	@Override
	protected void onPause() {
		// The countdown starts on every pause. If no screen of the app resumes within two seconds,
		// wasInBackground becomes true and the next onResume refetches the GPS targets and the
		// version.
		super.onPause();

		// Activity が表示されなくなるとき、カウントダウンだけ開始する
		// この時点でバックグランドに回る可能性があるため
		startActivityTransitionTimer();

		// gps停止
		Log.d("astest", "astest mastergps stop");
		// snsダイアログ削除
		if (snsDialog != null)
			snsDialog.dismiss();

		// menu位置を記憶
		OverScrollScrollView sv = (OverScrollScrollView) findViewById(R.id.sv_common_menu);
		// The drawer's scroll offset is saved on every pause, so the next screen's setPublicMenu
		// can reopen the menu at the same place.
		if (sv != null) {
			int y = sv.getScrollY();
			int height = sv.getHeight();

			boolean r = setLastMenuY(y);
			Log.d("astest", "astest LastMenuY=" + y + " /result =" + r + " /height ="
					+ height);
		}
		// The listener is removed on every pause, matching its registration in onResume, so no
		// fixes arrive and no push requests are sent while the screen is hidden.
		Log.d("astest", "astest onCreateDialogpause");
		// gpsストップ
		mMasterLocationManager.removeUpdates(mMasterGpsListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-armed on each resume so the next drawer toggle restores the saved scroll position
		// once.
		menuScrollFlag = true;

		// Must be read before stopActivityTransitionTimer below, which resets wasInBackground to
		// false.
		if (_app.wasInBackground) {
			// gps通知情報再取得
			CallApiForGetGpsPushTarget();
			CallApiForGetVersion();

		}
		// snsダイアログ場合表示
		if (_app.snsDialogFlag) {
			// Cleared before the dialog is built, so one return from a social link reopens the
			// dialog only once.
			_app.snsDialogFlag = false;
			showSNSDialog();
		}

		// バックグルンドに回っていないためタイムカウントダウンを止める
		stopActivityTransitionTimer();

		// 遷移前アクティビティフラグ設定
		Intent intent = getIntent();
		// int型FLAGを取得。取得した先でのint型の指定がないと０が返される。
		int historyBackFlag = intent.getIntExtra(
				"mHistoryBackFlagByBeforeActivity", 0);
		// A missing extra reads as 0, so back stays enabled unless the launcher passed exactly 1,
		// as intentToOffline does.
		if (historyBackFlag == 1) {
			Log.d("astest", "astest true");
			mHistoryBackFlagByBeforeActivity = true;
		} else {
			Log.d("astest", "astest false");
			mHistoryBackFlagByBeforeActivity = false;
		}
		// 現在画面が戻るボタン禁止フラグを設定
		mHistoryBackFlagByNowActivity = checkHistoryBackNGScreen();

		// ログインしているユーザのランク情報を取得＆更新
		if (!StringUtils.equals("0", getUserID())) {
			// rank情報更新
			CallApiForGetRank();

			// 通知remind取得（ホーム画面のみ未読取得）
			if (StringUtils.equals(getScreenName(), "home")) {
				// Only the home screen asks the server for promotions; that callback rebuilds the
				// unread list and then calls setBell. Other screens just redraw the bell from the
				// stored unread list, and only if both bell buttons are already bound.
				CallApiForGetPromotionListForBell();
			} else if (mPublicHeaderNoticeOnBtn != null
					&& mPublicHeaderNoticeOffBtn != null) {
				setBell();
			}
		}

		// 通知フラグ
		if (mNoticeFlag) {
			// 未読ベルの表示
			setBell();
		}

		// gps動作開始
		Log.d("astest", "astest mastergps start");
		// Minimum interval of 3000 ms and minimum distance of 10 m between updates. GPS is
		// preferred; the network provider is used only when GPS is off and a network is active,
		// and with neither nothing is registered.
		if (mMasterLocationManager != null) {
			if (mMasterLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				mMasterLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 3000, 10,
						mMasterGpsListener);
			} else if (mMasterLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && isConnected(getApplicationContext())) {
				mMasterLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 3000, 10,
						mMasterGpsListener);
			} else {
				if (StringUtils.equals(getScreenName(), "login")) {
				}
			}
		}
	}

	// 未読の有無に応じてベルの表示を切り替える
	public void setBell() {
		// A non-empty unread list for the current user shows the lit bell and hides the plain one;
		// both are toggled with INVISIBLE, so the header layout keeps its size.
		if (getPromotionBellFlag()) {
			mPublicHeaderNoticeOnBtn.setVisibility(View.VISIBLE);
			mPublicHeaderNoticeOffBtn.setVisibility(View.INVISIBLE);
		} else {
			mPublicHeaderNoticeOnBtn.setVisibility(View.INVISIBLE);
			mPublicHeaderNoticeOffBtn.setVisibility(View.VISIBLE);
		}
	}

	// ログイン処理
	private void doLogin() {
		// Sends the stored login id and password, and the callback sets mASMasterApiStatus to 1 on
		// success or 2 on any failure before calling afterCheckLoginMaster with that value.
		String apiUrlHead = getApiPath() + "Form";
		Map<String, String> params = this.getBaseParams();
		JSONObject jo = new JSONObject();
		Log.d("astest", "astest jo start");
		PackageManager pm = this.getPackageManager();
		try {
			pm.getPackageInfo(this.getPackageName(), 0);
			jo.put("action", this.getResources().getString(R.string.API_NAME_LOGIN));
			jo.put("UserId", getUserIdFromSp());
			jo.put("Password", getPasswordFromSp());
			params.put("key", this.addCommonParameter(jo).toString());
		} catch (JSONException | PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		CallAPIAsyncTask caa = new CallAPIAsyncTask(new CallAPIListener() {
			@Override
			public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
				String message = "";
				Log.d("astest", "astest doLogin result = " + result);
				try {
					// jsonオブジェクトの取得(エラーなしの場合)
					if (error.size() == 0 && result != null) {
						// When the response has no Result key, neither branch runs: the status is
						// left as it was and afterCheckLoginMaster is not called.
						if (!result.isNull("Result")) {
							if (StringUtils.equals("true", result.getString("Result"))) {
								if (!result.isNull("Data")) {
									if (StringUtils.equals(getResources().getString(R.string.API_NAME_LOGIN),tag)) {
										boolean apiresult = result.getBoolean("Result");
										if (apiresult) {
											mASMasterApiStatus = 1;
											afterCheckLoginMaster(mASMasterApiStatus);
										} else {
											mASMasterApiStatus = 2;
											afterCheckLoginMaster(mASMasterApiStatus);
										}
									} else {
										mASMasterApiStatus = 2;
										afterCheckLoginMaster(mASMasterApiStatus);
									}
								} else {
									mASMasterApiStatus = 2;
									afterCheckLoginMaster(mASMasterApiStatus);
								}
							} else {
								mASMasterApiStatus = 2;
								afterCheckLoginMaster(mASMasterApiStatus);
							}
						}
					} else if (error.size() != 0) {
						for (int i = 0; i < error.size(); i++) {
							ErrorInfo tmpError = error.get(i);
							if (tmpError.getCode() != null
									&& !tmpError.getCode().isEmpty()) {
								message += tmpError.getMessage();
							} else {
								message += "ネットワークエラーが発生しました";
							}
						}
						// The joined messages are built but not passed on; the hook receives only
						// the failure status 2.
						mASMasterApiStatus = 2;
						afterCheckLoginMaster(mASMasterApiStatus);
					} else {
						mASMasterApiStatus = 2;
						afterCheckLoginMaster(mASMasterApiStatus);
					}
				} catch (Exception e) {
					mASMasterApiStatus = 2;
					afterCheckLoginMaster(mASMasterApiStatus);
				}

			}
		}, this.getResources().getString(R.string.API_NAME_LOGIN),
				getApplicationContext());
		caa.setAPIParams(params);
		caa.execute(apiUrlHead);
	}

	/**
	 * Back to 0, the "nothing in progress" value described on the field.
	 */
	public void resetASMasterApiStatus() { mASMasterApiStatus = 0;}
	public int getASMasterApiStatus() {return mASMasterApiStatus;}

	/**
	 * Marks the login as successful and calls the hook with 1 directly, without contacting the
	 * server.
	 */
	public void checkLoginStatus() {
		mASMasterApiStatus = 1;
		afterCheckLoginMaster(1);
	}

	// ログイン処理後処理メソッド（子クラスで実装）
	protected void afterCheckLoginMaster(int flag) {

	}

	// ログインステータスを確認し、ログインしていない場合ログイン処理を行う
	private void getLoginStatus() {
		String apiUrlHead = getApiPath() + "Form";
		Map<String, String> params = this.getBaseParams();
		JSONObject jo = new JSONObject();
		Log.d("astest", "astest jo start");
		try {
			jo.put("action", this.getResources().getString(
					R.string.API_NAME_GET_LOGIN_STATUS));
			jo.put("MemberNumber", getUserID());
			params.put("key", this.addCommonParameter(jo).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CallAPIAsyncTask caa = new CallAPIAsyncTask(new CallAPIListener() {
			@Override
			public void callAPIFinish(String tag, JSONObject result,
					List<ErrorInfo> error) {
				String message = "";
				Log.d("astest", "astest getLoginStatus result = " + result);
				try {
					// jsonオブジェクトの取得(エラーなしの場合)
					if (error.size() == 0 && result != null) {
						if (!result.isNull("Result")) {
							if (StringUtils.equals("true",
									result.getString("Result"))) {
								if (!result.isNull("Data")) {
									if (StringUtils
											.equals(getResources()
													.getString(
															R.string.API_NAME_GET_LOGIN_STATUS),
													tag)) {
										boolean apiresult = result
												.getBoolean("Result");
										Log.d("", "astest apiresult "
												+ apiresult);
										if (apiresult) {
											mASMasterApiStatus = 1;
											afterCheckLoginMaster(mASMasterApiStatus);
										} else {
											mASMasterApiStatus = -2;
											doLogin();
										}
									} else {
										mASMasterApiStatus = -2;
										doLogin();
									}
								} else {
									mASMasterApiStatus = -2;
									doLogin();
								}
							} else {
								mASMasterApiStatus = -2;
								doLogin();
							}
						}
					} else if (error.size() != 0) {
						for (int i = 0; i < error.size(); i++) {
							ErrorInfo tmpError = error.get(i);
							if (tmpError.getCode() != null
									&& !tmpError.getCode().isEmpty()) {
								message += tmpError.getMessage();
							} else {
								message += "ネットワークエラーが発生しました";
							}
							mASMasterApiStatus = -2;
							doLogin();
						}
					} else {
						mASMasterApiStatus = -2;
						doLogin();
					}
				} catch (Exception e) {
					mASMasterApiStatus = -2;
					doLogin();
				}

			}
		}, this.getResources().getString(R.string.API_NAME_GET_LOGIN_STATUS),
				getApplicationContext());
		caa.setAPIParams(params);
		caa.execute(apiUrlHead);
	}

	// spからユーザーデータ（ランク、ポイント、ユーザーID、性別、誕生年月）を削除
	public boolean doLogout() {
		// Clearing runs left to right with short-circuit &&. The rank, point, sex and birth
		// setters return true whatever their commit does, so only a failed commit in setUserID
		// makes this false, and in that case the sex and birth fields are not cleared.
		boolean result = true;
		if (setRankToSp("") && setPointToSp(0) &&setUserID("0") &&setSexToSp("")&&setBirthMonToSp("")&&setBirthYearToSp("")) {

		} else {
			result = false;
		}
		return result;
	}

	// ログインエラー時にダイアログでメッセージを出す
	public void doLogoutbyError() {
		if (doLogout()) {
			showAlertDialog(
					this,
					"エラー",
					"認証に失敗しました。再度ログインを行ってください。",
					LoginActivity.class);
		} else {
			showAlertDialog(
					this,
					"エラー",
					"認証に失敗しました。再度ログインを行ってください。",
					LoginActivity.class);
		}
	}

	// SP：ユーザー情報、デバイストークンの設定・取得の管理
	// 本アプリ独自のプリファレンスファイルを使用したspオブジェクトを取得
	public SharedPreferences sharedPreferences;

	protected SharedPreferences getSP() {
		// Reassigns the public field on every call, so that field holds the preferences object
		// from the last access; every key in this class lives in the file named by
		// R.string.sp_name.
		sharedPreferences = getSharedPreferences(
				getString(R.string.sp_name), MODE_PRIVATE);
		return sharedPreferences;
	}

	// GPS>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// gpsデータを取得する
	private LocationListener mMasterGpsListener = new LocationListener() {
		// Each fix reloads the targets from preferences, then walks the list and requests a push
		// for the first target whose distance value is below its Scope. Entries missing longitude,
		// latitude or scope are skipped; a non-numeric value throws from parseDouble.
		public void onLocationChanged(Location location) {

			Log.d("", "astest push listner start");
			// SPからプッシュターゲットを読み込み直す
			if (mMasterDataList != null) {
				resetGpsPushTarget();
			}

			if (mMasterDataList != null) {
				double tmpScope;
				double tmpDistance;
				for (int i = 0; i < mMasterDataList.size(); i++) {
					GpsPushTarget gpt = mMasterDataList.get(i);
					if (!StringUtils.isEmpty(gpt.get_Longitude())
							&& !StringUtils.isEmpty(gpt.get_Latitude())
							&& !StringUtils.isEmpty(gpt.get_Scope())) {
						// getDistance gets target longitude and latitude first and the fix second.
						// Its result is multiplied by 1000 before being compared with Scope; for
						// example a longitude gap of 0.0111 with no latitude gap yields 1.0, so
						// 1000 is compared.
						tmpDistance = (getDistance(
								Double.parseDouble(gpt.get_Longitude()),
								Double.parseDouble(gpt.get_Latitude()),
								location.getLongitude(), location.getLatitude())) * 1000;
						tmpScope = Double.parseDouble(gpt.get_Scope());
						Log.d("", "astest push tmpDistance=" + tmpDistance
								+ "/ tmpScope=" + tmpScope);
						if (tmpDistance < tmpScope) {
							Log.d("", "astest push push!");
							// Setting the index past the end stops the loop after the first match,
							// so one fix triggers at most one push request.
							i = mMasterDataList.size() + 1;
							// GPSPUSHFLAGが有効ならＡＰＩを呼び出す
							if (GPSPUSHFLAG) {
								CallApiForGpsPushTarget(gpt.get_PromotionId());
							}
						}
					}
				}
			}
		}

		public void onStatusChanged(String str, int num, Bundle data) {
		}

		public void onProviderDisabled(String str) {
		}

		public void onProviderEnabled(String str) {
		}
	};

	// 2点間の距離を求める
	public double getDistance(double a_lon, double a_lat, double b_lon,
			double b_lat) {
		// Divides the longitude gap by 0.0111 and the latitude gap by 0.0091, then takes the
		// square root of the sum of squares. For gaps of 0.0111 and 0.0091 that gives sqrt(1 + 1),
		// about 1.414.
		double a = 0.0111;
		double b = 0.0091;
		return Math.sqrt((Math.pow(((a_lon - b_lon) / a), 2) + Math.pow(
				((a_lat - b_lat) / b), 2)));
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< GPS

	// SPに情報を保持
	public boolean setGpsPushTargetToSP(String ja) {
		// commit writes synchronously and returns whether the write succeeded; these setters pass
		// that result back, unlike the later setters that return true regardless.
		return getSP().edit().putString("getGpsPushTargetJsonArray", ja)
				.commit();
	}

	public String getGpsPushTargetFromSP() {
		return getSP().getString("getGpsPushTargetJsonArray", "");
	}
	
	public boolean setChapterListToSp(String ja) {
		return getSP().edit().putString("chapterListJsonArray", ja)
				.commit();
	}

	public String getChapterListFromSp() {
		return getSP().getString("chapterListJsonArray", "");
	}

	public boolean setNowLatToSp(String lat) {
		return getSP().edit().putString("gpsNowLat", lat).commit();
	}

	public String getNowLatFromSp() {
		return getSP().getString("gpsNowLat", "");
	}
	public boolean setNowLngToSp(String lng) {
		return getSP().edit().putString("gpsNowLng", lng).commit();
	}

	public String getNowLngFromSp() {
		return getSP().getString("gpsNowLng", "");
	}
	
	/**
	 * Defaults to 0, so the drawer opens at the top until onPause has saved a position.
	 */
	public int getLastMenuY() {
		return getSP().getInt("lastMenuY", 0);
	}

	public boolean setLastMenuY(int y) {
		return getSP().edit().putInt("lastMenuY", y).commit();
	}

	// 未読プロモーションがあるか
	public boolean getPromotionBellFlag() {
		// Promotion lists are stored per user under the key name plus getUserID(), as
		// comma-separated ids. The bell is lit exactly when the unread string is non-empty.
		String unReadPromotionList = getSP().getString("unReadPromotionList" + getUserID(), "");
		String readPromotionList = getSP().getString("readPromotionList" + getUserID(), "");
		Log.d("", "astest getPromotionBellFlag readPromotionList = " + readPromotionList);
		Log.d("", "astest getPromotionBellFlag unReadPromotionList = " + unReadPromotionList);
		return (!StringUtils.isEmpty(unReadPromotionList));
	}
	
	// 全未読プロモーション既読
	public boolean readAllUnReadPromotion() {
		// Appends the unread ids to the read ids with a comma between them, for example read "a,b"
		// and unread "c" become "a,b,c".
		String unReadPromotionList = getSP().getString("unReadPromotionList" + getUserID(), "");
		String readPromotionList = getSP().getString("readPromotionList" + getUserID(), "");
		String newReadPromotionList = readPromotionList;
		if(!StringUtils.isEmpty(newReadPromotionList)){
			newReadPromotionList += ",";
		}
		newReadPromotionList += unReadPromotionList;
		// resetUnReadPromotion runs only when the read list was saved, so on a failed write the
		// unread ids are kept rather than lost.
		return (getSP().edit().putString("readPromotionList" + getUserID(), newReadPromotionList).commit() && resetUnReadPromotion());
	}
	
	// 未読プロモーションリセット
	public boolean resetUnReadPromotion() {
		return getSP().edit().putString("unReadPromotionList" + getUserID(), "").commit();
	}
		
	// 未読プロモーションリストに存在するか判定する（常にfalseを返す）
	public boolean isExistUnReadPromotion(String id) {
		getSP().getString("unReadPromotionList" + getUserID(), "");
		return false;
	}
	
	// 未読プロモーションリストに登録する
	public boolean setUnReadPromotion(String id) {
		boolean result = false;
		// The id is appended without checking for a duplicate; afterApiForGetPromotionListForBell
		// empties the list first, so ids do not pile up across refreshes.
		String unReadPromotionList = getSP().getString("unReadPromotionList" + getUserID(), "");
		if (StringUtils.isEmpty(unReadPromotionList)) {
			Log.d("", "astest add setUnReadPromotion" + id);
			result =  getSP().edit().putString("unReadPromotionList" + getUserID(), id).commit();
		} else {
			Log.d("", "astest update setUnReadPromotion" + id);
			result =  getSP().edit().putString("unReadPromotionList" + getUserID(), unReadPromotionList + "," + id ).commit();
		}
		return result;
	}
	
	// 未読プロモーションリストから削除し、既読リストに登録する
	public boolean removeUnReadPromotion(String id) {
		// Rebuilds the unread list without any entry equal to id, for example "1,2,3" minus "2"
		// gives "1,3", then appends id to the read list. The append happens even when id was not
		// in the unread list.
		String unReadPromotionList = getSP().getString("unReadPromotionList" + getUserID(), "");
		String[] idArray = unReadPromotionList.split(",");
		String newUnReadPromotionList = "";
		for (int i = 0; i < idArray.length; i++) {
			if (!StringUtils.equals(idArray[i],id)) {
				if(!StringUtils.isEmpty(newUnReadPromotionList)){
					newUnReadPromotionList += ",";
				}
				newUnReadPromotionList += idArray[i];
			}
		}
		if (getSP().edit().putString("unReadPromotionList" + getUserID(), newUnReadPromotionList).commit()) {
			return setReadPromotion(id);
		} else {
			return false;
		}
	}
	// 既読プロモーションリストに存在するか判定する
	public boolean isExistReadPromotion(String id) {
		// Matches whole comma-separated tokens, so id "12" is not found in "123,4".
		String readPromotionList = getSP().getString("readPromotionList" + getUserID(), "");
		if (!StringUtils.isEmpty(readPromotionList)) {
			String[] idArray = readPromotionList.split(",");
			for (int i = 0; i < idArray.length; i++) {
				if(StringUtils.equals(idArray[i], id)){
					return true;
				}
			}
		}
		return false;
	}
	// 既読プロモーションリストに登録する
	public boolean setReadPromotion(String id) {
		boolean result = false;
		String readPromotionList = getSP().getString("readPromotionList" + getUserID(), "");
		if (StringUtils.isEmpty(readPromotionList)) {
			result =  getSP().edit().putString("readPromotionList" + getUserID(), id).commit();
		} else {
			result =  getSP().edit().putString("readPromotionList" + getUserID(), readPromotionList + "," + id ).commit();
		}
		return result;
	}
	// ユーザーIDのみログイン画面からの入力値を記録する
	public boolean setUserIdToSp(String user_id) {
		// These setters return true whatever commit reports, so callers that test their result
		// cannot detect a failed write.
		getSP().edit().putString("user_id", user_id).commit();
		return true;
	}

	public String getUserIdFromSp() {
		return getSP().getString("user_id", "");
	}
	
	// パスワードのみログイン画面からの入力値を記録する
	public boolean setPasswordToSp(String password) {
		getSP().edit().putString("password", password).commit();
		return true;
	}

	public String getPasswordFromSp() {
		return getSP().getString("password", "");
	}
	
	//初回登録時に警告が表示されているか
	public boolean setAlertFlagToSp(String alertFlag){
		getSP().edit().putString("alertFlag", alertFlag).commit();
		return true;
	}
	public String getAlertFlagFromSp() {
		return getSP().getString("alertFlag","");
	}
	
	//初回登録時に警告が表示されているか
	public boolean setAlertFlag2ToSp(String alertFlag2){
		getSP().edit().putString("alertFlag2", alertFlag2).commit();
		return true;
	}
	public String getAlertFlag2FromSp() {
		return getSP().getString("alertFlag2","");
	}
	
	// ユーザーランクを取得・セットするためにSPからの出し入れを行う
	public boolean setRankToSp(String rank) {
		getSP().edit().putString("rank", rank).commit();
		return true;
	}

	public String getRankFromSp() {
		// Defaults to "00", so a user with no stored rank gets the standard colors and icons in
		// the footer and the landscape card.
		return getSP().getString("rank", "00");
	}

	// 誕生年を取得・セットするためにSPからの出し入れを行う
	public boolean setBirthYearToSp(String birthYear) {
		getSP().edit().putString("birthYear", birthYear).commit();
		return true;
	}

	public String getBirthYearFromSp() {
		return getSP().getString("birthYear", "");
	}

	// 誕生月を取得・セットするためにSPからの出し入れを行う
	public boolean setBirthMonToSp(String birthMon) {
		getSP().edit().putString("birthMon", birthMon).commit();
		return true;
	}

	public String getBirthMonFromSp() {
		return getSP().getString("birthMon", "");
	}

	// 性別を取得・セットするためにSPからの出し入れを行う
	public boolean setSexToSp(String sex) {
		getSP().edit().putString("sex", sex).commit();
		return true;
	}

	public String getSexFromSp() {
		return getSP().getString("sex", "");
	}

	// ポイントを取得・セットするためにSPからの出し入れを行う
	public boolean setPointToSp(int point) {
		getSP().edit().putInt("point", point).commit();
		return true;
	}

	public int getPointFromSp() {
		return getSP().getInt("point", 0);
	}
	public String getPointFromSpString() {
		int tmpPoint = getSP().getInt("point", 0);
		// Comma grouping with a minimum width of 3: 1234567 becomes "1,234,567" and 5 becomes "
		// 5", padded with two spaces.
		return String.format("%1$,3d", tmpPoint);
	}

	// チャプター名を取得・セットするためにSPからの出し入れを行う
	public boolean setChapterListToSp(JSONArray ja) {
		getSP().edit().putString("chapterListJsonArray", ja.toString()).commit();
		return true;
	}

	// ユーザーIDを取得するためにSPからの出し入れを行う
	public String getUserID() {
		// "0" is the logged-out value: doLogout writes it, and onResume and
		// CallApiForGetGpsPushTarget skip their server calls while it is stored.
		return getSP().getString("user_key", "0");
	}

	// ユーザーIDをセットするためにSPからの出し入れを行う
	public boolean setUserID(String txt) {
		return getSP().edit().putString("user_key", txt).commit();
	}

	public boolean setOkSkyID(String txt) {
		return getSP().edit().putString("ok_sky_id", txt).commit();
	}

	// バーコード番号を取得するためにSPからの出し入れを行う
	public String getBarcodeKey() {
		return getSP().getString("barcode_key", "");
	}

	// GCM デバイストークンを取得するためにSPからの出し入れを行う
	public String getDeviceToken() {
		return getSP().getString("deviceToken", "");
	}

	// GCM デバイストークンを設定する
	public void setDeviceToken(String str) {
		getSP().edit().putString("deviceToken", str).commit();
	}

	// サイドメニュー用情報をセットする
	public boolean setSideMenuToSp(JSONArray ja) {
		getSP().edit().putString("sideMenu", ja.toString()).commit();
		return true;
	}

	// sideMenu情報を取得する
	public boolean setSideMenuToAppFromSp() {
		// Expects an array of objects with Url and Label. An entry with SubMenus becomes a heading
		// of type "2" followed by its children as type "3"; any other entry becomes a link of type
		// "1". For example [{A},{B,SubMenus:[C]}] gives A:1, B:2, C:3.
		String tmpString = getSP().getString("sideMenu", "");
		if (StringUtils.equals(tmpString, "")) {
			return false;
		} else {
			try {
				JSONArray ja = new JSONArray(tmpString);

				List<SideMenu> mList = new ArrayList<SideMenu>();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					String url = jo.getString("Url");
					String label = jo.getString("Label");
					// Url and Label are read with getString, so a missing key throws
					// JSONException, this returns false and the application's menu list is left
					// untouched.
					if (jo.has("SubMenus")) {
						mList.add(new SideMenu(url, label, "2"));
						JSONArray ja2 = jo.getJSONArray("SubMenus");
						for (int j = 0; j < ja2.length(); j++) {
							JSONObject jo2 = ja2.getJSONObject(j);
							String url2 = jo2.getString("Url");
							String label2 = jo2.getString("Label");
							mList.add(new SideMenu(url2, label2, "3"));
						}
					} else {
						mList.add(new SideMenu(url, label, "1"));
					}
				}
				_app.setSideMenu(mList);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d("",
				"astest" + mHistoryBackFlagByBeforeActivity + "/"
						+ mHistoryBackFlagByNowActivity + "/"
						+ mHistoryBackFlagByReSetting + "/");

		// 戻るキー禁止フラグが立っている場合は戻るキーを無効にする
		if (mHistoryBackFlagByBeforeActivity || mHistoryBackFlagByNowActivity
				|| mHistoryBackFlagByReSetting) {
			// Only ACTION_DOWN of the back key is consumed. Because the down event never reaches
			// the default handling, back tracking is never started and the matching up event does
			// not navigate back either; all other keys pass through.
			int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					return true;
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	// 現在画面が戻るキー禁止画面かどうかを判定する
	private Boolean checkHistoryBackNGScreen() {
		// The comparison uses the activity title through getScreenName, so the resource array must
		// list titles, with "splash" standing for the renamed splash title.
		boolean ngFlag = false;
		String screenName = getScreenName();
		String[] historyBackNgArray = this.getResources().getStringArray(
				R.array.history_back_ng_screen);
		for (int i = 0; i < historyBackNgArray.length; i++) {
			if (StringUtils.equals(screenName, historyBackNgArray[i])) {
				ngFlag = true;
			}
		}
		return ngFlag;
	}

	private void setHistoryBackFlagOfReSetting(boolean flag) {
		mHistoryBackFlagByReSetting = flag;
	}

	// 画面名を返す
	public String getScreenName() {
		// The screen name is the activity title as text; this one title is mapped to "splash",
		// which onRestart tests before killing the process.
		String screenName = String.valueOf(this.getTitle());
		if (StringUtils.equals(screenName, "OliveDESOlive")) {
			screenName = "splash";
		}
		return screenName;
	}

	// 以下、全画面共通で使用可能なメソッド
	// ***********
	// * 共通処理
	// ***********
	public void showAlertDialog(Context activity, String title, String message) {
		// The progress dialog is dismissed first so the alert is not hidden behind it; the
		// overload with a target class below does not dismiss it.
		_app.dismissProcessDialog();
		_app.showAlertDialog(activity, title, message);
	}

	public void showAlertDialog(Context activity, String title, String message,
			Class<?> cls) {
		_app.showAlertDialog(activity, title, message, cls);
	}

	public void showCustomDialog(Context activity, CustomDialog cd,
			FragmentManager fp) {
		_app.showCustomDialog(activity, cd, fp);
	}

	public void showProcessDialog(Context activity, String title,
			String message) {
		_app.showProcessDialog(activity, title, message);
	}

	public void dismissProcessDialog() {
		_app.dismissProcessDialog();
	}

	public boolean getPortFlag() {
		return portFlag;
	}

	// ***********
	// * Head_bar
	// ***********
	public void setPulicHeader(int type_num, String title, int flag) {
		// The overlay and logo are looked up again here, because onCreate may have run before the
		// layout existed.
		mOverlay = (LinearLayout) findViewById(R.id.overlay);
		mIvPublicHeaderLogo = (ImageView) findViewById(R.id.iv_public_header_logo);
		if (mIvPublicHeaderLogo != null) {
			mIvPublicHeaderLogo.setClickable(true);
			mIvPublicHeaderLogo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplication(),HomeActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			});
		}
		// setNotice runs for every header type, so any layout using this header must contain both
		// bell buttons; it calls setBell on them without a null check.
		setNotice();

		// type_num=1のときはメニューボタン付き、2のときはバックボタン付き
		switch (type_num) {
		case 1:
			setPublicMenu();
			break;
		case 2:
			setBackButton();
			break;
		default:
			setPublicMenu();
		}
	}

	public void setNotice() {
		// 通知ボタンのクリック時はお知らせ画面へ
		OnClickListener toNews = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),NewsListActivity.class);
				// Opens the news list with the extra tab set to 3.
				intent.putExtra("tab", 3);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		};

		mNoticeFlag = true;

		mPublicHeaderNoticeOffBtn = (ImageButton) findViewById(R.id.public_header_notice_off_btn);
		mPublicHeaderNoticeOffBtn.setClickable(true);
		mPublicHeaderNoticeOffBtn.setOnClickListener(toNews);

		mPublicHeaderNoticeOnBtn = (ImageButton) findViewById(R.id.public_header_notice_on_btn);
		mPublicHeaderNoticeOnBtn.setClickable(true);
		mPublicHeaderNoticeOnBtn.setOnClickListener(toNews);

		setBell();

	}

	// ***********
	// * Menu_bar
	// ***********
	public void setBackButton() {
		// The menu button is hidden with GONE so the back button takes its place in the header;
		// setPublicMenu does the opposite.
		findViewById(R.id.public_header_menu_btn).setVisibility(View.GONE);
		mPublicHeaderBackBtn = (ImageButton) findViewById(R.id.public_header_back_btn);
		mPublicHeaderBackBtn.setVisibility(View.VISIBLE);
		mPublicHeaderBackBtn.setClickable(true);
		mPublicHeaderBackBtn.setOnClickListener(this);
	}

	public void setPublicMenu() {
		findViewById(R.id.public_header_back_btn).setVisibility(View.GONE);
		mPublicHeaderMenuBtn = (ImageButton) findViewById(R.id.public_header_menu_btn);
		mPublicHeaderMenuBtn.setVisibility(View.VISIBLE);
		mPublicHeaderMenuBtn.setClickable(true);
		mPublicHeaderMenuBtn.setOnClickListener(this);

		// メニューを作成
		mSlidingMenu = new SimpleSideDrawer(this);
		// A new drawer is created on each call, and its behind-content view holds the menu
		// container filled below.
		mSlidingMenu.setBehindContentView(R.layout.public_menu);

		mLlMenuSvLl = (LinearLayout) mSlidingMenu.findViewById(R.id.ll_menu_sv_ll);

		mLlMenuSvLl.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		//メニューヘッダー
		View header = inflater.inflate(R.layout.rl_menu_header, null);
		mLlMenuSvLl.addView(header);

		List<SideMenu> mSideMenu = _app.getSideMenu();
		// サイドメニュー情報が無ければSPから取得する
		if (mSideMenu.size() == 0 && setSideMenuToAppFromSp()) {
			// When the application has no menu yet, it is rebuilt from the JSON cached in
			// preferences. If that also fails, the list stays empty and only the header row is
			// shown.
			mSideMenu = _app.getSideMenu();
		}

		// sidemenuにセット
		for (int i = 0; i < mSideMenu.size(); i++) {
			View category = inflater.inflate(R.layout.rl_menu_category, null);

			RelativeLayout mRlCategory = (RelativeLayout) category.findViewById(R.id.rl_category);
			TextView mTvTitle = (TextView) category.findViewById(R.id.tv_title);
			ImageView mIvArrow = (ImageView) category.findViewById(R.id.iv_arrow);

			SideMenu sm = mSideMenu.get(i);
			final String url = sm.get_url();
			String label = sm.get_label();
			mTvTitle.setText(label);
			String type = sm.get_type();
			
			// type = 1　>　リンク　type = 2　＞　見出し　type = 3 ＞　サブメニューのリンク
			if (StringUtils.equals("1", type)) {
				// Type 1 is a top-level link: a clickable row with an arrow that opens its URL
				// through ACTION_VIEW, so the device picks the app that handles it.
				mRlCategory.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.menu_midashi_background));
				mRlCategory.setClickable(true);
				mIvArrow.setVisibility(View.VISIBLE);
				mRlCategory.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri uri = Uri.parse(url);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
					}
				});
				mTvTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_white_text_color));
				mLlMenuSvLl.addView(category);
			} else if (StringUtils.equals("2", type)) {
				// Type 2 is a heading: it has no click listener and no arrow, and it only labels
				// the type 3 rows that follow it.
				mTvTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_white_text_color));
				mIvArrow.setVisibility(View.GONE);
				mLlMenuSvLl.addView(category);
			} else if (StringUtils.equals("3", type)) {
				// Type 3 is a submenu link with the pressed-state background drawable and a
				// different arrow; like type 1 it opens its URL through ACTION_VIEW.
				mRlCategory.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.menu_row_view_color_change));
				mRlCategory.setClickable(true);
				mIvArrow.setVisibility(View.VISIBLE);
				mIvArrow.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.arrow_br));
				mRlCategory.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Log.d("astest", "astest" + url);

						Uri uri = Uri.parse(url);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(i);
					}
				});
				mTvTitle.setTextColor(getResources().getColor(R.color.menu_midashi_text_color));
				mLlMenuSvLl.addView(category);
			}
		}

		// 前回のメニュー位置までスクロールする
		final OverScrollScrollView sv = (OverScrollScrollView) findViewById(R.id.sv_common_menu);
		Log.d("astest", "astest getLastMenuY=" + getLastMenuY());
		// Posting defers the scroll until after layout; a scroll applied before the view has
		// measured its content cannot reach positions beyond the current height.
		sv.post(new Runnable() {
			  @Override
			  public void run() {
				  sv.scrollTo(0, getLastMenuY());
			  }
			});

	}

	// ***********
	// * Footer_bar
	// ***********
	public void setPublicFooter(int type_num) {
		// All five buttons send their clicks to this activity's onClick, so handling them depends
		// on that method and getPublicFooterEvent.
		mPublicFooterBtn1 = (RelativeLayout) findViewById(R.id.public_footer_btn_1);
		mPublicFooterBtn1.setClickable(true);
		mPublicFooterBtn1.setOnClickListener(this);
		mPublicFooterBtn2 = (RelativeLayout) findViewById(R.id.public_footer_btn_2);
		mPublicFooterBtn2.setClickable(true);
		mPublicFooterBtn2.setOnClickListener(this);
		mPublicFooterBtn3 = (RelativeLayout) findViewById(R.id.public_footer_btn_3);
		mPublicFooterBtn3.setClickable(true);
		mPublicFooterBtn3.setOnClickListener(this);
		mPublicFooterBtn4 = (RelativeLayout) findViewById(R.id.public_footer_btn_4);
		mPublicFooterBtn4.setClickable(true);
		mPublicFooterBtn4.setOnClickListener(this);
		mPublicFooterBtn5 = (RelativeLayout) findViewById(R.id.public_footer_btn_5);
		mPublicFooterBtn5.setClickable(true);
		mPublicFooterBtn5.setOnClickListener(this);

		mPublicFooterBtnImage1 = (ImageView) findViewById(R.id.public_footer_btn_image_1);
		mPublicFooterBtnImage2 = (ImageView) findViewById(R.id.public_footer_btn_image_2);
		mPublicFooterBtnImage3 = (ImageView) findViewById(R.id.public_footer_btn_image_3);
		mPublicFooterBtnImage4 = (ImageView) findViewById(R.id.public_footer_btn_image_4);
		mPublicFooterBtnImage5 = (ImageView) findViewById(R.id.public_footer_btn_image_5);

		mPublicFooterBtnTxt1 = (TextView) findViewById(R.id.public_footer_btn_txt_1);
		mPublicFooterBtnTxt2 = (TextView) findViewById(R.id.public_footer_btn_txt_2);
		mPublicFooterBtnTxt3 = (TextView) findViewById(R.id.public_footer_btn_txt_3);
		mPublicFooterBtnTxt4 = (TextView) findViewById(R.id.public_footer_btn_txt_4);
		mPublicFooterBtnTxt5 = (TextView) findViewById(R.id.public_footer_btn_txt_5);

		// フッターのカラー変更
		String rank = getRankFromSp();
		// setFooterColor reads the footer button fields, so it must run after they are assigned
		// above.
		setFooterColor(rank);

		// フッター画像・テキストカラー変更
		TextView changeTextView = null;
		ImageView changeImageView = null;

		// type_num 1 to 5 selects the active tab; its icon is swapped for the rank variant, with
		// an unknown rank falling back to standard. Any other value leaves all icons and label
		// colors as they are.
		switch (type_num) {
		case 1:
			changeImageView = mPublicFooterBtnImage1;
			changeTextView = mPublicFooterBtnTxt1;
			switch (rank) {
			case "00":
				mPublicFooterBtnImage1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_07_icon_standard));
				break;
			case "01":
				mPublicFooterBtnImage1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_07_icon_silver));
				break;
			case "02":
				mPublicFooterBtnImage1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_07_icon_gold));
				break;
			case "04":
				mPublicFooterBtnImage1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_07_icon_black));
				break;
			default:
				mPublicFooterBtnImage1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_07_icon_standard));
			}
			break;
		case 2:
			changeImageView = mPublicFooterBtnImage2;
			changeTextView = mPublicFooterBtnTxt2;
			switch (rank) {
			case "00":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_08_icon_standard));
				break;
			case "01":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_08_icon_silver));
				break;
			case "02":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_08_icon_gold));
				break;
			case "04":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_08_icon_black));
				break;
			default:
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_08_icon_standard));
			}
			break;
		case 3:
			changeImageView = mPublicFooterBtnImage3;
			changeTextView = mPublicFooterBtnTxt3;
			switch (rank) {
			case "00":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_09_icon_standard));
				break;
			case "01":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_09_icon_silver));
				break;
			case "02":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_09_icon_gold));
				break;
			case "04":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_09_icon_black));
				break;
			default:
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_09_icon_standard));
			}
			break;
		case 4:
			changeImageView = mPublicFooterBtnImage4;
			changeTextView = mPublicFooterBtnTxt4;
			switch (rank) {
			case "00":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_10_icon_standard));
				break;
			case "01":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_10_icon_silver));
				break;
			case "02":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_10_icon_gold));
				break;
			case "04":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_10_icon_black));
				break;
			default:
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_10_icon_standard));
			}
			break;
		case 5:
			changeImageView = mPublicFooterBtnImage5;
			changeTextView = mPublicFooterBtnTxt5;
			switch (rank) {
			case "00":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_11_icon_standard));
				break;
			case "01":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_11_icon_silver));
				break;
			case "02":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_11_icon_gold));
				break;
			case "04":
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_11_icon_black));
				break;
			default:
				changeImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.parts_11_icon_standard));
			}
			break;
		}

		// Only the selected tab's label is recolored, so the other labels keep their layout
		// colors.
		if (changeTextView != null) {

			switch (rank) {
			case "00":
				changeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.rank_standard_color));
				break;
			case "01":
				changeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.rank_silver_color));
				break;
			case "02":
				changeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.rank_gold_color));
				break;
			case "04":
				changeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.rank_black_color));
				break;
			default:
				changeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.rank_standard_color));
			}
		}
	}

	// ランクに応じたフッター背景カラー
	public void setFooterColor(String rank){
		// Only the four known rank codes change the backgrounds. For example rank "03" leaves the
		// layout backgrounds in place, while the icon and label in setPublicFooter fall back to
		// standard.
		switch (rank) {
		case "00":
			mPublicFooterBtn1.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_standard));
			mPublicFooterBtn2.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_standard));
			mPublicFooterBtn3.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_standard));
			mPublicFooterBtn4.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_standard));
			mPublicFooterBtn5.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_standard));
			break;
		case "01":
			mPublicFooterBtn1.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_silver));
			mPublicFooterBtn2.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_silver));
			mPublicFooterBtn3.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_silver));
			mPublicFooterBtn4.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_silver));
			mPublicFooterBtn5.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_silver));
			break;
		case "02":
			mPublicFooterBtn1.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_gold));
			mPublicFooterBtn2.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_gold));
			mPublicFooterBtn3.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_gold));
			mPublicFooterBtn4.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_gold));
			mPublicFooterBtn5.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_gold));
			break;
		case "04":
			mPublicFooterBtn1.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_black));
			mPublicFooterBtn2.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_black));
			mPublicFooterBtn3.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_black));
			mPublicFooterBtn4.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_black));
			mPublicFooterBtn5.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_view_color_change_rank_black));
			break;
		}
	}

	// ***********
	// * ローディング時にオーバーレイをかける
	// ***********
	// オーバーレイを有効にする
	public boolean showOverLay() {
		// Returns false rather than failing when no overlay is bound, so callers can tell whether
		// anything was shown.
		if (mOverlay == null) {
			return false;
		} else {
			mOverlay.setVisibility(View.VISIBLE);
			return true;
		}
	}

	// オーバーレイを解除する
	public boolean hideOverLay() {
		if (mOverlay == null) {
			return false;
		} else {
			mOverlay.setVisibility(View.GONE);
			return true;
		}
	}

	public void setAnimationForIntent(int animation_num) {
		// Applies to the transition of the startActivity or finish that just happened; any value
		// other than 0, 1 or 2 keeps the default animation.
		switch (animation_num) {
		case 0://横遷移なし
			overridePendingTransition(0, 0);
			break;
		case 1: // 左->右
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		case 2: // 右->左
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
	}

	// ヘッダーボタンのイベント処理
	// type_num : 0でbackボタンによりfinish／1でbackボタンによりChapterActivityへ遷移
	// animation_num : 画面遷移時のアニメーション 0:なし／1:左->右／2:右->左
	public void getPublicHeaderEvent(View v, int type_num, int animation_num) {
		// The menu button toggles the drawer. The first toggle after a resume also restores the
		// saved scroll, through a post so it runs after the drawer is laid out.
		if (v == mPublicHeaderMenuBtn) {
			mSlidingMenu.toggleDrawer();
			Log.d("astest", "astest befLastMenuY=" );
			if (menuScrollFlag) {
				menuScrollFlag = false;
				final OverScrollScrollView sv = (OverScrollScrollView) findViewById(R.id.sv_common_menu);
				Log.d("astest", "astest getLastMenuY="+getLastMenuY() );
				
				sv.post(new Runnable() {
					  @Override
					  public void run() {
						  sv.scrollTo(0, getLastMenuY());
					  }
					});
			}
		}
		// type 0 makes back finish this screen; type 1 makes back open ChapterActivity. The
		// animation is applied after either, or after nothing when v was not the back button.
		switch (type_num) {
		case 0:
			if (v == mPublicHeaderBackBtn)
				finish();
			break;
		case 1:
			if (v == mPublicHeaderBackBtn) {
				Intent intent = new Intent(getApplication(), ChapterActivity.class);
				startActivity(intent);
			}
			break;
		}
		setAnimationForIntent(animation_num);
	}

	// 画面classを指定するタイプ
	// type_num : 1でbackボタンにより指定画面へ遷移
	// animation_num : 画面遷移時のアニメーション 0:なし／1:左->右／2:右->左
	public void getPublicHeaderEvent(View v, int type_num, int animation_num,
			Class<?> cls) {
		// Same as the overload above, but the back button opens the given class. The menu button
		// is not toggled here; getPublicMenuEvent is called instead for every view passed in.
		switch (type_num) {
		case 1:
			if (v == mPublicHeaderBackBtn) {
				Intent intent = new Intent(getApplication(), cls);
				startActivity(intent);
			}
			break;
		}
		setAnimationForIntent(animation_num);
		getPublicMenuEvent(v); // オーバーライド推奨
	}

	// メニューにつけ加える処理
	// you can override this to have your specific hooks
	public void getPublicMenuEvent(View v) {

	}

	// 現在のactivityと同じ画面へ遷移する場合は現在のactivityをfinishさせる
	public void getPublicFooterEvent(View v, int type_num) {

		// Tapping the tab of the current screen finishes it before starting a fresh copy, so the
		// stack does not grow with repeated taps of the same tab.
		if (v == mPublicFooterBtn1) {
			if (this instanceof HomeActivity) {
				finish();
			}
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}

		if (v == mPublicFooterBtn2) {
			if (this instanceof CalenderWebViewActivity) {
				finish();
			}
			String url = "";
			String title = "";
			url = this.getResources().getString(R.string.url_codinate);
			Intent intent = new Intent(getApplication(),CalenderWebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", title);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		if (v == mPublicFooterBtn3) {
			if (this instanceof NewsListActivity) {
				finish();
			}
			Intent intent = new Intent(getApplication(),NewsListActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		if (v == mPublicFooterBtn4) {
			if (this instanceof ChapterActivity) {
				finish();
			}
			Intent intent = new Intent(getApplication(),ChapterActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		
		if (v == mPublicFooterBtn5) {
			if (this instanceof PointActivity) {
				finish();
			}
			Intent intent = new Intent(getApplication(),PointActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Builds the social links dialog each time it is shown; a tapped link sets snsDialogFlag, so
	 * the next onResume reopens this dialog when the user returns from the browser or app.
	 */
	private void showSNSDialog() {
		Log.d("", "astest sns");
		// リンク用のDialog
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupContent = inflater.inflate(R.layout.public_snsmenu, null);
		snsDialog = new CustomDialog();

		RelativeLayout mRlSnsFacebook = (RelativeLayout) popupContent.findViewById(R.id.rl_sns_facebook);
		RelativeLayout mRlSnsInstagram = (RelativeLayout) popupContent.findViewById(R.id.rl_sns_instagram);
		RelativeLayout mRlSnsTwitter = (RelativeLayout) popupContent.findViewById(R.id.rl_sns_twitter);
		RelativeLayout mRlSnsFacebookWomen =  (RelativeLayout) popupContent.findViewById(R.id.rl_sns_facebook_women);
		RelativeLayout mRlSnsInstagramWomen =  (RelativeLayout) popupContent.findViewById(R.id.rl_sns_instagram_women);
		RelativeLayout mRlSnsTwitterWomen  =  (RelativeLayout) popupContent.findViewById(R.id.rl_sns_twitter_women);
		RelativeLayout mRlCancel = (RelativeLayout) popupContent.findViewById(R.id.rl_cancel);

		// バーの監視
		mRlSnsFacebook.setClickable(true);
		mRlSnsInstagram.setClickable(true);
		mRlSnsTwitter.setClickable(true);
		mRlCancel.setClickable(true);
		
		mRlSnsFacebook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_app.snsDialogFlag = true;
				String url = getResources().getString(R.string.url_facebook);
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
		
		mRlSnsInstagram.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_app.snsDialogFlag = true;
				String url = getResources().getString(R.string.url_instagram);
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
		mRlSnsTwitter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_app.snsDialogFlag = true;
				String url = getResources().getString(R.string.url_twitter);
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
		
		// setOnClickListener also makes a view clickable, so these three rows work without the
		// explicit setClickable calls used above.
		mRlSnsFacebookWomen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_app.snsDialogFlag = true;
				String url = getResources().getString(R.string.url_facebook_women);
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
		
		mRlSnsInstagramWomen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_app.snsDialogFlag = true;
				String url = getResources().getString(R.string.url_instagram_women);
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
		mRlSnsTwitterWomen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_app.snsDialogFlag = true;
				String url = getResources().getString(R.string.url_twitter_women);
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
		});
		
		mRlCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snsDialog.dismiss();
			}
		});
		snsDialog.setMainContent(popupContent).setIsFrame(false)
				.setCancelable(false);
		// The flag is cleared again before showing, so the dialog reopens only after a link is
		// actually tapped.
		_app.snsDialogFlag = false;
		showCustomDialog(this, snsDialog, getFragmentManager());
	}
	
	
	private String guessAppropriateEncoding(CharSequence contents) {
		// Very crude at the moment
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	// 12桁の数字データをもとに13桁目のチェックディジットをつくる。
	private String get13NumFrom12NumString(String num12) {
		String tmpString = "";
		int odd = 0;
		int even = 0;
		double tmpNum12 = Double.parseDouble(num12);
		
		for (int i = 0; i < 12; i++) {
			if (i % 2 == 0) {
				odd+=tmpNum12%10;
			} else {
				even+=tmpNum12%10;
			}
			tmpNum12 = tmpNum12/10;
		}
		Log.d("astest", "odd="+odd+"/even="+even);
		// 奇数番目の各桁の合計に3を乗じ、偶数番目の各桁の合計に加算
		int tmpNum = odd*3+even;
		// 10で割った余り
		tmpNum = tmpNum%10;
		// 10から余りを差し引く
		tmpNum = 10-tmpNum;
		// 10である場合、0を使用します。
		tmpNum = tmpNum%10;

		return num12 + tmpNum + tmpString;
	}
	
	// 渡された文字列をCode128バーコード画像にして保存する
	public boolean saveBracodeByString(String text) {
		// Encodes text as a 400 by 45 Code 128 image, writes it as barcode.png in the app's files
		// folder and then saves text under barcode_key. The return value is true only when the
		// file was written.
		Log.d("", "astest saveBracodeByString");
		// ファイル出力に使用するフォルダを取得
		String directory = getRootFolder();
		 
		boolean result = false;
		try {
			  Log.d("astest", "astest 12 to 13 test "+ text);
			  BarcodeFormat format = BarcodeFormat.CODE_128;
			  int width = 400;
			  int height = 45;
			  
			  Code128Writer writer = new Code128Writer();
			  
			  // The writer stretches the symbol to the requested width; each matrix cell set to
			  // true becomes a black pixel in the loop below.
			  BitMatrix bitMatrix = writer.encode(text, format, width, height);
			  
			  Log.d("", "test02");
			  
			  // RGB_565 has no alpha channel, which is enough for a black and white image and uses
			  // half the memory of ARGB_8888.
			  Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			  for (int x = 0; x < width; x++) {
				  for (int y = 0; y < height; y++) {
					  bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
				  }
			  }
			  
			  // Writing over the same file name keeps only the latest barcode, and getBarcode
			  // reads it from the same folder.
			  FileOutputStream fos = new FileOutputStream(new File(directory, "barcode.png"));
			  bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			  fos.close();
			  
				// バーコード画像作成完了
				result = true;
				// The key is saved only after the image was written, so the stored key and the
				// image on disk match.
				getSP().edit()
						.putString("barcode_key",text)
						.commit();
			
		} catch (WriterException e) {
			Log.d("", "asteste" + e.toString());
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.d("", "asteste" + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.d("", "asteste" + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	// 画像表示
	public Bitmap getBarcode() {
		// A missing file raises FileNotFoundException, an IOException, so this returns null
		// instead of throwing.
		Bitmap bitmap = null;
		try {
			String directory = getRootFolder();
			File srcFile = new File(directory, "barcode.png");
			FileInputStream fis = new FileInputStream(srcFile);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// ファイル出力に使用するルートフォルダ名を返します。
	public String getRootFolder() {
		// Internal app storage; files written here are private to the app.
		return getFilesDir().toString();
	}

	// ディレクトリを作成します。
	public boolean mkdir(String path) {
		// Creates one directory level only. It returns true when the path already exists, even if
		// that path is a file.
		File file = new File(path);
		if (!file.exists()) {
			return file.mkdir();
		}
		return true;
	}

	// 指定したディレクトリに.nomediaファイルを作成します。
	public boolean mknomedia(String directory) {
		// Returns true when the file already existed or when createNewFile ran without an
		// exception, even if it returned false; only an IOException yields false.
		File dummyfile = new File(directory, ".nomedia");
		boolean result = false;
		try {
			if (!dummyfile.exists()) {
				if (dummyfile.createNewFile()) {
					Log.d("AS-MasterActivity-File", ".nomedia create success");
				} else {
					Log.d("AS-MasterActivity-File", ".nomedia create false");
				}
			}
			result = true;
		} catch (IOException e) {
		}
		return result;
	}

	// モザイク処理
	public static Bitmap mosaic(Bitmap input_bitmap) {
		// ブロックの大きさ
		int dot_size = 16;
		// Each 16 by 16 block is replaced by its average color, summed over 256 pixels. For a 100
		// by 50 bitmap that is 6 by 3 blocks covering 96 by 48 pixels; the last 4 columns and 2
		// rows stay unchanged.
		int rect_slide_size = dot_size * dot_size;

		// 配列の取得
		int width = input_bitmap.getWidth();
		int height = input_bitmap.getHeight();
		int[] pixels = new int[width * height];
		IntBuffer ib = IntBuffer.wrap(pixels);
		ib.position(0);
		input_bitmap.copyPixelsToBuffer(ib);
		// 平均色計算
		int r, g, b;
		for (int dw = 0; dw < width / dot_size; dw++) {
			for (int dh = 0; dh < height / dot_size; dh++) {
				int start_w = dw * dot_size;
				int start_h = dh * dot_size;
				r = g = b = 0;

				// 色の合計
				for (int i = 0; i < dot_size; i++) {
					for (int j = 0; j < dot_size; j++) {
						int wid = start_w + i;
						int hei = start_h + j;
						int dot_color = pixels[wid + (hei * width)];
						// The int array holds width times height entries, one per pixel, so this
						// copy assumes a 4-byte pixel config.
						r += Color.red(dot_color);
						g += Color.green(dot_color);
						b += Color.blue(dot_color);
					}
				}
				// 平均値算出
				r = r / rect_slide_size;
				g = g / rect_slide_size;
				b = b / rect_slide_size;
				// 色をつける
				for (int i = 0; i < dot_size; i++) {
					for (int j = 0; j < dot_size; j++) {
						int wid = start_w + i;
						int hei = start_h + j;
						pixels[wid + (hei * width)] = Color.rgb(r, g, b);
					}
				}
			}
		}
		// Bitmapに書き戻す
		ib.position(0);
		// The result is written back into the input, so the bitmap passed in must be mutable;
		// copyPixelsFromBuffer throws on an immutable one.
		input_bitmap.copyPixelsFromBuffer(ib);
		return input_bitmap;

	}

	// ぼかし
	public static final Bitmap shadeBitmap(Context context, Bitmap src) {
		// Creates and destroys a RenderScript context per call, so each blur pays the setup cost.
		RenderScript rs = RenderScript.create(context);
		Allocation input = Allocation.createFromBitmap(rs, src,
				Allocation.MipmapControl.MIPMAP_NONE,
				Allocation.USAGE_SCRIPT);
		Allocation output = Allocation.createTyped(rs, input.getType());
		ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs,
				Element.U8_4(rs));
		// ScriptIntrinsicBlur accepts radii above 0 up to 25; 7 gives a moderate blur.
		script.setRadius(7f);
		script.setInput(input);
		script.forEach(output);
		// The blurred pixels are copied back into src, which is modified in place and returned.
		output.copyTo(src);
		rs.destroy();
		return src;
	}

	// Bitmap画像を画面の横幅いっぱいかつアスペクト比が壊れないようにsetする
	public void setImageYokoZoom(ImageView view, Bitmap bm) {

		// Sets the view to the screen width and scales its height by the bitmap's aspect ratio,
		// for example a 1080 wide screen and a 400 by 200 bitmap give 1080 by 540. Multiplying
		// before the integer division keeps precision; a zero-width bitmap throws
		// ArithmeticException.
		WindowManager wm = getWindowManager();
		Display disp = wm.getDefaultDisplay();

		int bit_width = bm.getWidth();
		int bit_height = bm.getHeight();

		view.setImageBitmap(bm);
		// These are LinearLayout parameters, so the view's parent is expected to be a
		// LinearLayout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				disp.getWidth(), disp.getWidth() * bit_height / bit_width);
		view.setLayoutParams(params);
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this returns false; otherwise it reports whether that network is
		// connected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
	}

	// オフライン画面へ遷移するメソッド
	public void intentToOffline() {
		// The extra value 1 makes the offline screen's onResume block the back key.
		Intent intent = new Intent(getApplication(), OfflineActivity.class);
		intent.putExtra("mHistoryBackFlagByBeforeActivity", 1);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * testFlag "0" selects the HTTPS URL and any other value the HTTP one; the API calls in this
	 * class then append "Form" to the result.
	 */
	protected String getApiPath() {
		String result;
		if (StringUtils
				.equals(getResources().getString(R.string.testFlag), "0")) {
			result = _app.getHttpsApiUrl();
		} else {
			result = _app.getHttpApiUrl();
		}
		return result;
	}

	public Map<String, String> getBaseParams() {
		// Every API call starts from this map; the request JSON is then added under the key named
		// "key".
		Map<String, String> params = new HashMap<String, String>();
		params.put("company_id",
				this.getResources().getString(R.string.company_id));
		return params;
	}

	public JSONObject addCommonParameter(JSONObject params) {
		// Adds the version, OS, OS version and stored device token to the given object and returns
		// that same object, so callers may use either reference.
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
			params.put("APPVersion", packageInfo.versionName);
			params.put("Os", "Android");
			params.put("OsVersion", android.os.Build.VERSION.RELEASE);
			params.put("DeviceToken", getDeviceToken());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	// API クライアント側公開鍵取得API
	public void CallShakeHand1() {
		// Unlike the other calls, this posts to the bare API path without "Form" and passes this
		// activity as listener, so the response arrives in callAPIFinish. A progress dialog is
		// shown before the request starts.
		String apiUrlHead = getApiPath();
		Map<String, String> params = new HashMap<String, String>();
		params.put("publickKey", this.getResources().getString(
				R.string.shake_hand1_open_key));
		params.put("action", this.getResources().getString(
				R.string.API_NAME_SHAKE_HAND_1));
		CallAPIAsyncTask caa = new CallAPIAsyncTask(this, this.getResources()
				.getString(R.string.API_NAME_SHAKE_HAND_1),
				getApplicationContext());
		caa.setAPIParams(params);
		showProcessDialog(this, null, null);
		caa.execute(apiUrlHead);
	}

	public void showDebugAlert(String msg) {
		showAlertDialog(this, "デバック", msg);
	}

	/**
	 * Empty by default; responses to requests that name this activity as listener, such as
	 * CallShakeHand1, arrive here.
	 */
	@Override
	public void callAPIFinish(String tag, JSONObject result,
			List<ErrorInfo> error) {
	}

	// api呼び出し
	// Gpsプッシュ通知用。距離が近づいたらそのプロモーションの通知を依頼する。
	public void CallApiForGpsPushTarget(final String promotionId) {
		// Reports that the user came near promotionId; the response is only checked for shape and
		// logged, and nothing is stored.
		String apiUrlHead = getApiPath() + "Form";
		Map<String, String> params = this.getBaseParams();
		JSONObject jo = new JSONObject();
		Log.d("astest", "astest jo start");

		try {
			jo.put("action", this.getResources().getString(
					R.string.API_NAME_GPS_PUSH_TARGET));
			jo.put("MemberNumber", getUserID());
			jo.put("PromotionId", promotionId);
			// comonParameter
			jo = addCommonParameter(jo);
			params.put("key", jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d("", "astest gpspush" + jo.toString());
		CallAPIAsyncTask caa = new CallAPIAsyncTask(new CallAPIListener() {
			@Override
			public void callAPIFinish(String tag, JSONObject result,
					List<ErrorInfo> error) {
				String message = "";
				Log.d("astest", "astest jo result = " + result);
				try {
					// jsonオブジェクトの取得(エラーなしの場合)
					if (error.size() == 0 && result != null) {
						// Every failure branch in this callback ends silently: errors are
						// collected into message and exceptions are swallowed, so a failed push
						// request has no effect on the screen.
						if (!result.isNull("Result")) {
							if (StringUtils.equals("true",
									result.getString("Result"))) {
								if (!result.isNull("Data")) {
									if (StringUtils.equals(getResources()
											.getString(
													R.string.API_NAME_GPS_PUSH_TARGET),
											tag)) {
									}
								}
							}
						}
					} else if (error.size() != 0) {
						for (int i = 0; i < error.size(); i++) {
							ErrorInfo tmpError = error.get(i);
							if (tmpError.getCode() != null
									&& !tmpError.getCode().isEmpty()) {
								message += tmpError.getMessage();
							} else {
								message += "ネットワークエラーが発生しました";
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}, this.getResources().getString(R.string.API_NAME_GPS_PUSH_TARGET),
				getApplicationContext());
		caa.setAPIParams(params);
		caa.execute(apiUrlHead);
	}

	// api呼び出し
	// ベル表示用にプロモーションリストを取得する。
	private void CallApiForGetPromotionListForBell() {
		// Requests the first page of up to 20 promotions of type 4 for the current user; only the
		// home screen's onResume calls it.
		String apiUrlHead = getApiPath() + "Form";
		Map<String, String> params = this.getBaseParams();
		JSONObject jo = new JSONObject();
		Log.d("astest", "astest jo start");

		try {
			jo.put("action", this.getResources().getString(
					R.string.API_NAME_GET_PROMOTION_LIST));
			jo.put("MemberNumber", getUserID());
			jo.put("PromotionType", 4);
			jo.put("Limit", 20);
			jo.put("Page", 1);
			params.put("key", this.addCommonParameter(jo).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CallAPIAsyncTask caa = new CallAPIAsyncTask(new CallAPIListener() {
			@Override
			public void callAPIFinish(String tag, JSONObject result,
					List<ErrorInfo> error) {
				String message = "";
				Log.d("astest", "astest jo result = " + result);
				try {
					// jsonオブジェクトの取得(エラーなしの場合)
					if (error.size() == 0 && result != null) {
						if (!result.isNull("Result")) {
							if (StringUtils.equals("true",
									result.getString("Result"))) {
								if (!result.isNull("Data")) {
									if (StringUtils.equals(getResources()
											.getString(
													R.string.API_NAME_GET_PROMOTION_LIST),
											tag)) {
										JSONArray ja = result.getJSONArray("Data");
										afterApiForGetPromotionListForBell(ja);
									}
								}
							}
						}
					} else if (error.size() != 0) {
						for (int i = 0; i < error.size(); i++) {
							ErrorInfo tmpError = error.get(i);
							if (tmpError.getCode() != null
									&& !tmpError.getCode().isEmpty()) {
								message += tmpError.getMessage();
							} else {
								message += "ネットワークエラーが発生しました";
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}, this.getResources().getString(R.string.API_NAME_GET_PROMOTION_LIST),
				getApplicationContext());
		caa.setAPIParams(params);
		caa.execute(apiUrlHead);
	}
	
	// プロモーションリストを元に通知があるかどうか確認し、表示する
	private void afterApiForGetPromotionListForBell(JSONArray ja) throws JSONException {
		// 一旦未読を消す
		resetUnReadPromotion();
		// The unread list was emptied just before this loop and is rebuilt from this response:
		// each id not already in the read list becomes unread, and ids without a value are
		// skipped.
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			NewsList news = new NewsList();
			news.setNewList(jo);
			// Parsing of each entry is done by NewsList; only its id is used here.
			String tmpId = news.get_id();
			// 既読リストに無ければ未読リストに登録する
			if(!StringUtils.isEmpty(tmpId) &&  !isExistReadPromotion(tmpId) ) {
				setUnReadPromotion(tmpId);
			}
		}
		// 更新状態を反映する
		setBell();
	}
	
	// バージョン情報取得
	public void CallApiForGetVersion() {
		// Runs from onResume after a return from the background and compares the server's Android
		// version with the installed one.
		String apiUrlHead = getApiPath() + "Form";
		Map<String, String> params = this.getBaseParams();
		JSONObject jo = new JSONObject();
		Log.d("astest", "astest jo start");
		try {
			jo.put("action", this.getResources().getString(
					R.string.API_NAME_APP_VERSION));
			jo.put("MemberNumber", getUserID());
			params.put("key", this.addCommonParameter(jo).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CallAPIAsyncTask caa = new CallAPIAsyncTask(new CallAPIListener() {
			@Override
			public void callAPIFinish(String tag, JSONObject result,
					List<ErrorInfo> error) {
				String message = "";
				Log.d("astest", "astest jo result = " + result);
				try {
					// jsonオブジェクトの取得(エラーなしの場合)
					if (error.size() == 0 && result != null) {
						if (!result.isNull("Result")) {
							if (StringUtils.equals("true",
									result.getString("Result"))) {
								if (!result.isNull("Data")) {
									if (StringUtils.equals(getResources()
											.getString(
													R.string.API_NAME_APP_VERSION),
											tag)) {
										JSONObject jo = result
												.getJSONObject("Data");
										afterApiForGetVersion(jo);
									}
								}
							}
						}
					} else if (error.size() != 0) {
						for (int i = 0; i < error.size(); i++) {
							ErrorInfo tmpError = error.get(i);
							if (tmpError.getCode() != null
									&& !tmpError.getCode().isEmpty()) {
								message += tmpError.getMessage();
							} else {
								message += "ネットワークエラーが発生しました";
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}, this.getResources().getString(R.string.API_NAME_APP_VERSION),
				getApplicationContext());
		caa.setAPIParams(params);
		caa.execute(apiUrlHead);
	}

	// バージョン情報取得API 後処理
	private void afterApiForGetVersion(JSONObject jo) throws JSONException {

		// getString throws when AndroidVersion is missing; the exception reaches the callback's
		// catch and no update screen is shown.
		String AndroidVersion = jo.getString("AndroidVersion");
		Log.d("", "astest master AndroidVersion=" + AndroidVersion);

		String versionName = "";
		boolean result = false;
		PackageManager packageManager = null;
		try {
			packageManager = this.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d("", "astest master versionName=" + versionName);
		// サーバーのバージョンの方が新しいか比較する
		if (!StringUtils.isEmpty(versionName)) {
			// The comparison is skipped when the installed version name could not be read, so the
			// update screen is not shown in that case.
			result = isNewerVersion(AndroidVersion, versionName);
		}
		// true の場合アップデート案内
		if (result) {
			Intent intent = new Intent(getApplication(),
					UpdateAppActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		Log.d("", "astest master verFlag=" + result);
	}
	
	// ver1がver2より新しいか、"."で区切った数を前から順に比べる（"1.10" > "1.9"、足りない区切りは0）
	public static boolean isNewerVersion(String ver1, String ver2) {
		// Compares dot-separated parts as numbers, for example "2.1.0" against "2.0.5" gives 1 >
		// 0, so true. Missing parts count as 0, so "2.0" against "2" is false.
		String[] v1 = ver1.split("\\.");
		String[] v2 = ver2.split("\\.");
		for (int i = 0; i < Math.max(v1.length, v2.length); i++) {
			// Non-digits are stripped before parsing, so "3b" reads as 3; an empty or overlong
			// part becomes 0 because NumberUtils.toLong returns its default instead of throwing.
			long n1 = i < v1.length ? NumberUtils.toLong(v1[i].replaceAll("[^0-9]", "")) : 0;
			long n2 = i < v2.length ? NumberUtils.toLong(v2[i].replaceAll("[^0-9]", "")) : 0;
			if (n1 != n2) {
				return n1 > n2;
			}
		}
		return false;
	}

	// api呼び出し gpsプッシュ通知用リスト取得。
	public void CallApiForGetGpsPushTarget() {
		// ユーザIDが無ければ呼び出さない
		if (!StringUtils.equals("0", getUserID())
				&& !StringUtils.equals("", getUserID())) {
			// Skipped for both the logged-out "0" and an empty user key, so no request goes out
			// without a member number.
			String apiUrlHead = getApiPath() + "Form";
			Map<String, String> params = this.getBaseParams();
			JSONObject jo = new JSONObject();
			Log.d("astest", "astest jo start");
			try {
				jo.put("action", this.getResources().getString(
						R.string.API_NAME_GET_GPS_PUSH_TARGET));
				jo.put("MemberNumber", getUserID());
				// comonParameter
				params.put("key", this.addCommonParameter(jo).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			CallAPIAsyncTask caa = new CallAPIAsyncTask(new CallAPIListener() {
				@Override
				public void callAPIFinish(String tag, JSONObject result,
						List<ErrorInfo> error) {
					String message = "";
					Log.d("astest", "astest jo result = " + result);
					try {
						// jsonオブジェクトの取得(エラーなしの場合)
						if (error.size() == 0 && result != null) {
							if (!result.isNull("Result")) {
								if (StringUtils.equals("true",
										result.getString("Result"))) {
									if (!result.isNull("Data")) {
										if (StringUtils
												.equals(getResources()
														.getString(
																R.string.API_NAME_GET_GPS_PUSH_TARGET),
														tag)) {
											JSONArray ja = result
													.getJSONArray("Data");
											afterApiForGetGpsPushTarget(ja);
										}
									}
								}
							}
						} else if (error.size() != 0) {
							for (int i = 0; i < error.size(); i++) {
								ErrorInfo tmpError = error.get(i);
								if (tmpError.getCode() != null
										&& !tmpError.getCode().isEmpty()) {
									message += tmpError.getMessage();
								} else {
									message += "ネットワークエラーが発生しました";
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}, this.getResources().getString(
					R.string.API_NAME_GET_GPS_PUSH_TARGET),
					getApplicationContext());
			caa.setAPIParams(params);
			caa.execute(apiUrlHead);
		}
	}
	
	// gpsプッシュ通知対象取得API 後処理
	private void afterApiForGetGpsPushTarget(JSONArray ja) throws JSONException {
		// Appends to the static list without clearing it first, then caches the raw array so the
		// listener and the next onCreate can rebuild the list.
		Log.d("", "astest master ja=" + ja.toString());
		// gps通知の対象をリストとして作成
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			GpsPushTarget gpt = new GpsPushTarget();
			gpt.setGpsPushTarget(jo);
			mMasterDataList.add(gpt);
		}
		setGpsPushTargetToSP(ja.toString());
	}
	
	// SPに保持したgpsプッシュ対象でリストを作り直す
	private void resetGpsPushTarget() {
		try {
			// An empty cache throws JSONException before clear runs, so the list keeps its current
			// entries in that case.
			JSONArray ja = new JSONArray(getGpsPushTargetFromSP());
			mMasterDataList.clear();
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				GpsPushTarget gpt = new GpsPushTarget();
				gpt.setGpsPushTarget(jo);
				mMasterDataList.add(gpt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// api呼び出し
	public void CallApiForGetRank() {
		// The response updates the stored rank, points and barcode, then refreshes the landscape
		// card and calls setRankAction.
		String apiUrlHead = getApiPath() + "Form";
		Map<String, String> params = this.getBaseParams();
		JSONObject jo = new JSONObject();
		Log.d("astest", "astest jo start");
		try {
			jo.put("action", this.getResources().getString(
					R.string.API_NAME_GET_RANK));
			jo.put("MemberNumber", getUserID());
			// comonParameter
			params.put("key", this.addCommonParameter(jo).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		CallAPIAsyncTask caa = new CallAPIAsyncTask(new CallAPIListener() {
			@Override
			public void callAPIFinish(String tag, JSONObject result,
					List<ErrorInfo> error) {
				String message = "";
				Log.d("astest", "astest jo result = " + result);
				try {
					// jsonオブジェクトの取得(エラーなしの場合)
					if (error.size() == 0 && result != null) {
						if (!result.isNull("Result")) {
							if (StringUtils.equals("true",
									result.getString("Result"))) {
								if (!result.isNull("Data")) {
									if (StringUtils.equals(getResources()
											.getString(
											R.string.API_NAME_GET_RANK), tag)) {
								JSONObject jo = result.getJSONObject("Data");
								afterApiForGetRank(jo);
									}
								}
							}
						}
					} else if (error.size() != 0) {
						for (int i = 0; i < error.size(); i++) {
							ErrorInfo tmpError = error.get(i);
							if (tmpError.getCode() != null
									&& !tmpError.getCode().isEmpty()) {
								message += tmpError.getMessage();
							} else {
								message += "ネットワークエラーが発生しました";
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}, this.getResources().getString(R.string.API_NAME_GET_RANK),
				getApplicationContext());
		caa.setAPIParams(params);
		caa.execute(apiUrlHead);
	}
	
	// ランク取得API 後処理
	public void afterApiForGetRank(JSONObject jo) throws JSONException {
		Log.d("astest", "astest, jo = " + jo);
		// rankを取得
		String rank = jo.getString("ShopperRank");
		// Pointを取得
		String point = jo.getString("Point");
		// stringをバーコードに変換し、その画像を保存する
		String barcode = jo.getString("Barcode");
		// Read only so that a response without Expiredate throws; its value is not used.
		jo.getString("Expiredate");

		// Whatever the outcome of the stores, changeConfiguration and setRankAction run, so the
		// card and the subclass hook see the newest values that were saved. A non-numeric Point
		// throws from parseInt, and the callback's catch swallows it before either call.
		if (setRankToSp(rank) && setPointToSp(Integer.parseInt(point))
				&& saveBracodeByString(barcode)) {
			Log.d("astest", "rank=" + getRankFromSp() + "/Point="
					+ getPointFromSp());
			changeConfiguration();
			setRankAction();
		} else {
			changeConfiguration();
			setRankAction();
		}
	}
	
	public  String getConmaNumber(String str){
		// When the ValidationMaster check passes, the value is parsed and grouped with commas, for
		// example "12345" becomes "12,345"; otherwise the input comes back unchanged.
		ValidationMaster vm = new ValidationMaster();
		if(vm.setPar(str).ValiInt().getResult()){
			int num = Integer.parseInt(str);
			str = String.format("%1$,3d", num);
		}
		return  str;
	}
	public  String getConmaNumber(int num){
		// Same format as getPointFromSpString, so 7 becomes "  7", padded to a width of 3.
		return  String.format("%1$,3d", num);
	}

	// 画面の明るさを最大にする
	public void changeLightFull() {
		// Only the first call changes anything: it saves the current window brightness in
		// lightLevel and sets it to 1.0f. setAttributes is applied on every call.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if(lightLevel == 1.0f) {
			lightLevel = lp.screenBrightness;
			lp.screenBrightness = 1.0f;
		}
		getWindow().setAttributes(lp);
	}

	static class ViewHolder {
		TextView mTvAddr;
		TextView mTvDistance;
		TextView mTvKm;
		TextView mTvName;
		TextView mTvTel;
	}
}
