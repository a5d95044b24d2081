/*
 * Runs a single screen that switches between logging in (mSubmitType 2) and registering a member
 * (mSubmitType 1), and enables submit only when both the ID and the password are non-empty. When a
 * member number is already stored, onCreate fills the fields from saved values and logs in
 * automatically with login_type 1. Each API call puts a JSON payload under the "key" parameter and
 * runs a CallAPIAsyncTask. Most results come back to callAPIFinish, which uses the tag to pick an
 * afterApiFor handler. A successful login saves the member number and credentials, then requests
 * the rank/barcode and the side menu, and the stored side menu finally opens HomeActivity.
 */
package olive.des.olive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.listener.CallAPIListener;
import olive.des.olive.model.ArrayClass;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.model.SideMenu;
import olive.des.olive.util.ArrayMaster;
import olive.des.olive.widget.CustomInputDialog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This instance is the click listener for its own views and the listener passed to most
 * CallAPIAsyncTask instances, so both UI events and API results arrive here.
 */
public class LoginActivity extends AsMasterActivity{

    private static final String LOG_TAG = "LOGIN";
    private EditText mEdUserId;
    private EditText mEdPassword;
    private TextView mTvLoginSubmit;
    private TextView mTvLoginAgreement;
    private TextView mTvLoginSelect;
    private TextView mTvPasswordReminder;
    private TextView mTvYm;
    private TextView mTvSex;
    private LinearLayout mLlYmArea;
    private LinearLayout mLlSexArea;
    private ImageButton mIvBack;
    private RelativeLayout mMainLayout;
    InputMethodManager inputMethodManager;
    /**
     * Record whether the ID and password fields are non-empty. Each field's text watcher updates
     * its own flag, and changeButtonColor reads both.
     */
    private boolean userIdFlag = false;
	private boolean passwordFlag = false;
    /**
     * 2 means login mode and 1 means registration mode. The toggle in onClick flips between them,
     * and changeButtonName relabels the form to match.
     */
    private int mSubmitType = 2;
    private GoogleCloudMessaging mGcm;
    private boolean gpsPushListFlag = true;
    /**
     * Set only after the side menu has been parsed and stored. AllAPIFinish needs it before
     * leaving for the home screen.
     */
    private boolean sideMenuFlag = false;
    /**
     * -1 means no birth year or month has been chosen yet. The picker then opens on 1990 and
     * January, and registration leaves both fields out because they are not above zero.
     */
    private int birthYear = -1;
    private int birthMon = -1;
    /**
     * 0 marks a login the user started, and 1 marks the automatic login from saved values. The
     * value is sent as loginType and decides in resetPass whether a failure clears the password.
     */
    private int login_type = 0;
    private static boolean gpsFirstFlag = true; // GPS有効チェック画面が1回しか表示されないためのフラグ
    private LocationManager mLocationManager;//GPS有効チェック

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //GPS有効チェック
        mLocationManager = (LocationManager) this.getSystemService
                (Context.LOCATION_SERVICE);

        // GPSが無効のときに有効にするアラートを出す

        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            // gpsFirstFlag is static, so once it is cleared the prompt stays hidden for later
            // instances of this screen in the same process, even if GPS is still off.
            if(gpsFirstFlag) {
                gpsFirstFlag = false;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                // AlertDialogのメッセージを設定
                alertDialogBuilder.setMessage("GPSがOFFになっています。ONにしますか？")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the system location settings screen. GPS is checked only
                                // in onCreate, so returning from settings does not trigger a new
                                // check.
                                Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                // アラートダイアログの作成と表示
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        }

        //GCMオブジェクト生成
        mGcm = GoogleCloudMessaging.getInstance(getApplicationContext());

        // The layout must be set before the findViewById calls below, or those lookups find no
        // views.
        setContentView(R.layout.activity_login);
        mTvLoginSubmit = (TextView)findViewById(R.id.tv_login_submit);
        mTvLoginSubmit.setOnClickListener(this);
        mIvBack = (ImageButton)findViewById(R.id.ib_back);
        mIvBack.setClickable(true);
        mIvBack.setOnClickListener(this);
        mTvLoginSelect = (TextView)findViewById(R.id.tv_login_select);
        mTvLoginSelect.setClickable(true);
        mTvLoginSelect.setOnClickListener(this);
        mTvLoginAgreement = (TextView)findViewById(R.id.tv_login_agreement);
        mTvLoginAgreement.setClickable(true);
        mTvLoginAgreement.setOnClickListener(this);
        mTvPasswordReminder = (TextView)findViewById(R.id.tv_password_reminder);
        mTvPasswordReminder.setClickable(true);
        mTvPasswordReminder.setOnClickListener(this);
        mMainLayout = (RelativeLayout)findViewById(R.id.main_layout);
        inputMethodManager=(InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        mLlYmArea = (LinearLayout)findViewById(R.id.ll_ym_area);
        mLlSexArea = (LinearLayout)findViewById(R.id.ll_sex_area);
        mTvYm = (TextView)findViewById(R.id.tv_ym);
        mTvYm.setClickable(true);
        mTvYm.setOnClickListener(this);
        mTvSex = (TextView)findViewById(R.id.tv_sex);
        mTvSex.setClickable(true);
        mTvSex.setOnClickListener(this);
        // Applies the initial login mode, so the birth and sex rows start hidden and the password
        // reminder is visible.
        changeButtonName();
        //IDに半角英数,@".¥_¥¥-"以外入力不可のフィルター
        InputFilter addressFilter1 = new InputFilter() {
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {

                // Android passes only the newly inserted chunk as source. If any character in it
                // fails the pattern, the whole chunk is dropped, so pasting "ab c" inserts nothing
                // because the space does not match. A deletion passes an empty source, which fails
                // the + pattern, but returning "" keeps the deletion unchanged.
                if (!source.toString().matches("^[0-9a-zA-Z@.¥_¥¥-]+$")) {
                    return "";
                }
                return source;
            }
        };
        InputFilter[] addressFilters1 = new InputFilter[]{ addressFilter1 };
        //パスワードに半角英数,@".¥_¥¥-"以外入力不可のフィルター
        InputFilter addressFilter2 = new InputFilter() {
            public CharSequence filter(CharSequence source, int start,
                                       int end, Spanned dest, int dstart, int dend) {

                // Applies the same character rule to the password field as the ID filter.
                if (!source.toString().matches("^[0-9a-zA-Z@.¥_¥¥-]+$")) {
                    return "";
                }
                return source;
            }
        };
        InputFilter[] addressFilters2 = new InputFilter[]{ addressFilter2 };
        mEdUserId =  (EditText)findViewById(R.id.ed_user_id);
        mEdUserId.setFilters(addressFilters1);
        mEdUserId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text sets the flag. Whitespace cannot get in here because the
                // filter rejects it.
                if(StringUtils.equals("", s.toString())){
                    userIdFlag = false;
                } else {
                    userIdFlag = true;
                }
                // Runs on every edit, so the submit button's color and clickability follow the
                // fields right away.
                changeButtonColor();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Sends focus to the password field when the user moves on from the ID field.
        mEdUserId.setNextFocusDownId(R.id.ed_password);
        mEdPassword = (EditText)findViewById(R.id.ed_password);
        mEdPassword.setFilters(addressFilters2);
        mEdPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(StringUtils.equals("", s.toString())){
                    passwordFlag = false;
                } else {
                    passwordFlag = true;
                }
                changeButtonColor();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEdPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enterキーが押された場合の処理
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Enter submits only in login mode and only when both fields are filled. In
                    // registration mode it just hides the keyboard.
                    if(mSubmitType == 2){
                        if(userIdFlag && passwordFlag){
                            CallApiForLogin();
                        }
                    }
                    // Returning true consumes Enter even when nothing is sent, so the key does not
                    // reach the field's default handling.
                    return true;
                }
                return false;
            }

        });
        // getUserID returns the member number saved by afterApiForLogin. "0" or empty means there
        // is no earlier successful login, so the form stays blank for manual entry.
        if(!StringUtils.equals("0", getUserID()) && !StringUtils.equals("", getUserID())) {
            //IDとパスワードがspに保存されていればそのままログインAPI呼び出す
            login_type = 1;
            this.resetASMasterApiStatus();
            this.checkLoginStatus();
            // The saved ID and password go into the visible fields because CallApiForLogin builds
            // its payload from the EditTexts, not from storage.
            mEdUserId.setText(getUserIdFromSp());
            mEdPassword.setText(getPasswordFromSp());
            // Forces both flags true whatever the saved values contain, so the automatic login is
            // sent even if a stored value turns out empty.
            userIdFlag = true;
            passwordFlag = true;
            // Starts the chain: login result, then afterApiForLogin, then the rank and side-menu
            // calls, then HomeActivity once the side menu is stored.
            CallApiForLogin();

        } else {
            login_type = 0;
            mEdUserId.setText("");
            mEdPassword.setText("");
            // Both flags start false with empty fields, so changeButtonColor keeps the submit
            // button off until both fields are filled.
            userIdFlag = false;
            passwordFlag = false;
            changeButtonColor();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity, meaning no child view consumed it, hides the keyboard
        // and moves focus from the text fields onto the main layout.
        inputMethodManager.hideSoftInputFromWindow(mMainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mMainLayout.requestFocus();
        return true;
    }

    @Override
    public void onClick(View v) {
        // changeButtonColor also makes the button unclickable, but the flags are checked again
        // here before anything is sent.
        if(v == mTvLoginSubmit){
            if(mSubmitType == 2){
                if(userIdFlag && passwordFlag){
                    // A press of the button in login mode counts as a manual login, so login_type
                    // goes back to 0 even after an earlier automatic attempt.
                    login_type = 0;
                    CallApiForLogin();
                }
            } else {
                if(userIdFlag && passwordFlag){
                    CallApiForRegistMember();
                }
            }
        }
        if(v == mTvLoginSelect){
            if(mSubmitType == 1){
                mSubmitType = 2;
                changeButtonName();
            } else {
                mSubmitType = 1;
                changeButtonName();
            }
        }
        if(v == mTvLoginAgreement){
            // Opens the agreement page from the string resource in whatever app handles
            // ACTION_VIEW for that URI.
            Uri uri = Uri.parse(getResources().getString(R.string.url_agreement));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
        if(v == mTvPasswordReminder){
            //処理なし
        }

        if(v == mIvBack){
            finish();
        }
        if(v == mTvYm){

            View numberPickerView = getLayoutInflater().inflate(
                    R.layout.layout_input_year_month, null, false);

            // NumberPickerを取得
            final NumberPicker np_year = (NumberPicker)numberPickerView.findViewById(R.id.np_year);
            // Blocking descendant focus keeps each picker's inner text field from taking focus, so
            // the keyboard stays closed and values can only be scrolled.
            np_year.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            final NumberPicker np_month = (NumberPicker)numberPickerView.findViewById(R.id.np_month);
            np_month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            // NumberPickerの設定値
            // 年
            np_year.setMinValue(1900);
            np_year.setMaxValue(2100);
            // 1900〜2100年の表示文字列
            String[] years = new String[201];
            // setDisplayedValues needs one string for every value from min to max: 2100 - 1900 + 1
            // = 201 entries, where index i shows year 1900 + i, so index 90 shows 1990.
            for(int i = 0; i < years.length; i++){
                years[i] = String.valueOf(1900 + i);
            }
            np_year.setDisplayedValues(years);
            // Restores the year chosen earlier. Before any choice, birthYear is -1 and the picker
            // starts at 1990.
            if(birthYear >= 0){
                np_year.setValue(birthYear);
            } else {
                //初期値は1990年
                np_year.setValue(1990);
            }

            // 月
            np_month.setMinValue(1);
            np_month.setMaxValue(12);
            np_month.setDisplayedValues(new String[]{
                    "1",
                    "2",
                    "3",
                    "4",
                    "5",
                    "6",
                    "7",
                    "8",
                    "9",
                    "10",
                    "11",
                    "12"
            });
            // Same rule for the month: a month chosen earlier is restored, and otherwise the
            // picker starts at 1.
            if(birthMon >= 0){
                np_month.setValue(birthMon);
            } else {
                np_month.setValue(1);
            }

            // AlertDialog の表示
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // Only the positive button commits the choice. birthYear, birthMon and the label
            // change only there, so cancelling or dismissing keeps the previous value.
            alertDialogBuilder.setPositiveButton("決定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //選択された年月を取得
                    final int yearVal = np_year.getValue();
                    final int monthVal = np_month.getValue();
                    birthYear = yearVal;
                    birthMon = monthVal;

                    mTvYm.setText(birthYear + "年　" + birthMon + "月");
                }
            });
            alertDialogBuilder.setNegativeButton("キャンセル", null);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setView(numberPickerView);
            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        if(v == mTvSex){
            final ArrayMaster am = new ArrayMaster();
            final ArrayClass[] sex = am.getSexArray();
            CustomInputDialog cid = new CustomInputDialog();
            String nowName = mTvSex.getText().toString();
            String[] items = am.getStringListByArrayClass(sex);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ListView lw = ((AlertDialog)dialog).getListView();
                    // getCheckedItemPosition gives the index of the selected row. That index is
                    // the order used to look up the display name in the sex array.
                    int tmpOrder = lw.getCheckedItemPosition();
                    am.getValueByOrder(sex, tmpOrder);
                    String tmpName = am.getNameByOrder(sex, tmpOrder);
                    // 選択された
                    mTvSex.setText(tmpName);
                }
            };
            // With an empty label, -1 is passed as the current choice. Otherwise the shown name is
            // mapped back to its order so the dialog can mark it.
            int order = -1;
            if(!StringUtils.isEmpty(nowName)){
                order = am.getOrderByName(sex, nowName);
            }
            cid.createSingleChooseDialog("選択してください","ok", "cancel", items, order, listener, this);
        }
    }

    /**
     * Shows the base class's progress dialog for this activity with an empty title and message.
     * The API handlers dismiss it later.
     */
    private void showProcessDialog(){
        super.showProcessDialog(this, "", "");
    }

    /**
     * Mode 1 (registration) labels submit as "add", labels the toggle as "login", hides the
     * password reminder and shows the birth and sex rows. Mode 2 does the reverse and removes
     * those rows from the layout.
     */
    public void changeButtonName(){
        if (mSubmitType == 1) {
            mTvLoginSubmit.setText(getResources().getString(R.string.layout_login_add));
            mTvLoginSelect.setText(getResources().getString(R.string.layout_login_login));
            mTvPasswordReminder.setVisibility(View.INVISIBLE);
            mLlYmArea.setVisibility(View.VISIBLE);
            mLlSexArea.setVisibility(View.VISIBLE);
        } else {
            mTvLoginSubmit.setText(getResources().getString(R.string.layout_login_login));
            mTvLoginSelect.setText(getResources().getString(R.string.layout_login_add));
            mTvPasswordReminder.setVisibility(View.VISIBLE);
            mLlYmArea.setVisibility(View.GONE);
            mLlSexArea.setVisibility(View.GONE);
        }
    }

    /**
     * Submit turns blue and clickable only when both fields are non-empty. Otherwise it turns gray
     * and stops taking clicks.
     */
    public void changeButtonColor(){
        if(userIdFlag && passwordFlag){
            mTvLoginSubmit.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.default_blue_text_color));
            mTvLoginSubmit.setClickable(true);
        }else{
            mTvLoginSubmit.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.default_gray_text_color));
            mTvLoginSubmit.setClickable(false);
        }
    }

    /**
     * ユーザ登録API
     */
    private void CallApiForRegistMember(){
        //進捗ダイアログ表示
        showProcessDialog();

        // Every request in this class goes to the API path plus "Form". The operation is chosen by
        // the "action" value inside the JSON, not by the URL.
        String apiUrlHead = getApiPath() + "Form";

        // 公通用パラメータ
        Map<String, String> params = getBaseParams();

        // JSONパラメータ
        JSONObject jo = new JSONObject();

        PackageManager pm = getPackageManager();
        ArrayMaster am = new ArrayMaster();
        final ArrayClass[] sex = am.getSexArray();

		try {
			pm.getPackageInfo(getPackageName(), 0);
			jo.put("action", getResources().getString(R.string.API_NAME_RESISTER_MEMBER));
		    jo.put("UserId", mEdUserId.getText().toString());
            jo.put("Password", mEdPassword.getText().toString());
			jo.put("Type", "0");
			// The birth fields default to -1 and are sent only once a value above zero has been
			// picked.
			if(birthYear > 0){
			    jo.put("BirthYear", birthYear);
            }
			if(birthMon > 0){
			    jo.put("BirthMon", birthMon);
            }
			// Sex is sent only when a choice is shown. The displayed name is converted back to its
			// code through the sex array.
			if(!StringUtils.isEmpty(mTvSex.getText().toString())){
                jo.put("Sex", am.getValueByName(sex, mTvSex.getText().toString()));
            }
			jo.put("Password", mEdPassword.getText().toString());
            jo.put("discrinumber", getDeviceToken());

			jo = addCommonParameter(jo);

			// The whole JSON payload travels as one string under "key", next to the base
			// parameters from getBaseParams.
			params.put("key", jo.toString());

			// Passing this as the listener routes the result to callAPIFinish. The tag given here,
			// the action name, selects afterApiForRegistMember.
			CallAPIAsyncTask caa = new CallAPIAsyncTask(
					this,
					getResources().getString(R.string.API_NAME_RESISTER_MEMBER) ,
					getApplicationContext());
			caa.setAPIParams(params);
			caa.execute(apiUrlHead);
		} catch (Resources.NotFoundException | JSONException | PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d("astest","error");
		}
    }

    /**
     * Runs only after Result is "true" and Data is present, and the response content is not read.
     * It switches the form back to login mode with the entered ID and password still filled, so
     * the user can log in next.
     */
    private void afterApiForRegistMember(JSONObject jo) throws JSONException {
        dismissProcessDialog();
        showAlertDialog(this, "登録完了","登録が完了しました。");
        mSubmitType = 2;
        changeButtonName();
    }

    /**
     * ログインAPI
     */
    private void CallApiForLogin(){
        //進捗ダイアログ表示
        showProcessDialog();

        String apiUrlHead = getApiPath() + "Form";

        // 公通用パラメータ
        Map<String, String> params = getBaseParams();

        // JSONパラメータ
        JSONObject jo = new JSONObject();

        PackageManager pm = getPackageManager();

		try {
			pm.getPackageInfo(getPackageName(), 0);
			jo.put("action", getResources().getString(R.string.API_NAME_LOGIN));
            jo.put("UserId", mEdUserId.getText().toString());
            jo.put("Password", mEdPassword.getText().toString());
			// Sent as the string "0" or "1", from the login_type set by the caller.
			jo.put("loginType", ""+login_type);
            jo.put("discrinumber", getDeviceToken());


            jo = addCommonParameter(jo);

			params.put("key", jo.toString());

			CallAPIAsyncTask caa = new CallAPIAsyncTask(
					this,
					getResources().getString(R.string.API_NAME_LOGIN) ,
					getApplicationContext());
			caa.setAPIParams(params);
			caa.execute(apiUrlHead);
		} catch (Resources.NotFoundException | JSONException | PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d("astest","error");
		}
    }

    private void afterApiForLogin(JSONObject jo) throws JSONException {
        Log.d("astest", "astest astest login");

        // getString throws JSONException when MemberNumber is missing. callAPIFinish catches it
        // and reports a network error through resetPass.
        String memberNumber = jo.getString("MemberNumber");
		Log.d("astest","astest" + memberNumber);
		String user_id = mEdUserId.getText().toString();
        String password = mEdPassword.getText().toString();
        // The member number is stored first, because CallApiForGetPoint reads it back through
        // getUserID(). && short-circuits: if any save fails, neither follow-up call runs and the
        // screen stays open.
        boolean flag = setUserID(memberNumber) && setPasswordToSp(password) && setUserIdToSp(user_id);

        if (flag) {
            //バーコード値をspに保持
            CallApiForGetPoint();
            // Only this call's result leads on to HomeActivity. The point call above finishes on
            // its own, so moving to the home screen does not wait for the barcode to be saved.
            CallApiForGetSideMenuList();
        } else {
            Log.d(LOG_TAG, "barcode_gen_error");
        }
    }

    /**
     * ランク取得API
     */
    private void CallApiForGetPoint(){
        // Requests the member's rank, point and barcode. Its result goes to the inline listener
        // below, not to callAPIFinish.
        String apiUrlHead = getApiPath() + "Form";

        // 公通用パラメータ
        Map<String, String> params = getBaseParams();

        // JSONパラメータ
        JSONObject jo = new JSONObject();

        Log.d("astest", "astest jo start");
		try {
			jo.put("action", getResources().getString(R.string.API_NAME_GET_RANK));
			// The member number is read back from storage, where afterApiForLogin wrote it just
			// before calling this method.
			jo.put("MemberNumber", getUserID());

			jo = addCommonParameter(jo);

            params.put("key", jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
        }

		// This inline listener means rank failures never show an alert or clear the password. On
		// success it stores the barcode, and on errors it dismisses the progress dialog and may
		// switch to offline mode.
		CallAPIAsyncTask caa = new CallAPIAsyncTask(new CallAPIListener() {
					public void callAPIFinish(String tag, JSONObject result,
							List<ErrorInfo> error) {

						String message = "";
						// ログ用
						Log.d("astest", "astest jo result = " + result);
						try {
							if (error.size() == 0 && result != null) {//成功
								// 各API個別
								if (!result.isNull("Result") && StringUtils.equals("true", result.getString("Result"))) {
									if (!result.isNull("Data")) {
										if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_RANK), tag)) {
											afterApiForGetPoint(result.getJSONObject("Data"));
										}
									}
								}
							} else if (error.size() != 0) {//エラー
								boolean toOfflineFlag = false;
								// エラーメッセージ
								for (int i = 0; i < error.size(); i++) {
									ErrorInfo tmpError = error.get(i);
									if (i != 0) {
										message += "\n";
									}
									if (tmpError.getCode() != null && !tmpError.getCode().isEmpty()) {
										// オフライン判定
										if (StringUtils.equals("000", tmpError.getCode())) {
											toOfflineFlag = true;
										}
										message += tmpError.getMessage();
									} else {
										message += "ネットワークエラーが発生しました";
									}
								}

								dismissProcessDialog();
								// Offline mode starts for a "000" code or a sysError key in the
								// result. Other errors end here without any message shown.
								if (toOfflineFlag) {
									intentToOffline();
								} else if (result.has("sysError")) {
									intentToOffline();
								}
							}
						} catch (Exception e) {
							// エラー処理
						}

					}
				}, getResources().getString(R.string.API_NAME_GET_RANK) ,
				getApplicationContext());
		caa.setAPIParams(params);
		caa.execute(apiUrlHead);
    }

    public void afterApiForGetPoint(JSONObject jo) throws JSONException{
		Log.d("astest", "astest, jo = " + jo);

		// These reads keep nothing, but they throw if ShopperRank or Point is missing. That stops
		// the method before the barcode is saved, and the inline listener swallows the exception.
		jo.getString("ShopperRank"); //ShopperRank
		jo.getString("Point"); //Point

		// Only the barcode is kept. The boolean from saveBracodeByString is just logged and does
		// not change the login flow.
		String barcode = jo.getString("Barcode"); //Barcode

        //バーコード情報の保存
        boolean result = this.saveBracodeByString(barcode);
		Log.d("", "astest baresu" + result);

    }

	/**
	 * サイドメニューAPI
	 */
	private void CallApiForGetSideMenuList(){
		// The side-menu request carries no member data, only the action and the common parameters.
		String apiUrlHead = getApiPath() + "Form";

		// 公通用パラメータ
		Map<String, String> params = getBaseParams();

		// JSONパラメータ
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", getResources().getString(R.string.API_NAME_GET_SIDE_MENU_LIST));

            params.put("key", addCommonParameter(jo).toString());

            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    this,
                    getResources().getString(R.string.API_NAME_GET_SIDE_MENU_LIST) ,
                    getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException | JSONException e) {
			e.printStackTrace();
			Log.d("astest","error");
		}
	}

	/**
	 * エラーテストAPI
	 */
	private void CallApiForErrorTest(){
		String apiUrlHead = "http://test.example/timeout.php";


		// 公通用パラメータ
		Map<String, String> params = getBaseParams();
		// test
		params.put("aaa", "aaa");
        try {
        	// ログ用
        	Log.d("astest","astest apiUrlHead" + apiUrlHead);
        	Log.d("astest","astest params" + params.toString());
			CallAPIAsyncTask caa = new CallAPIAsyncTask(
					this,
					"",
					getApplicationContext());
			caa.setAPIParams(params);
			caa.execute(apiUrlHead);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			Log.d("astest","astest error");
		}
	}

	private void afterApiForGetSideMenuList(JSONArray ja) throws JSONException{

		// The raw array is saved before parsing, so it is stored even if a later entry lacks Url
		// or Label and the loop throws.
		setSideMenuToSp(ja);

		List<SideMenu> mList = new ArrayList<SideMenu>();

		// Flattens the menu tree in order. Type "1" is a plain entry, "2" is an entry with
		// SubMenus, and "3" is one of its children, so [A, B{C, D}] becomes A"1", B"2", C"3",
		// D"3".
		for(int i = 0; i < ja.length(); i++){
			JSONObject jo = ja.getJSONObject(i);

			String url = jo.getString("Url");
			String label = jo.getString("Label");

		    if(jo.has("SubMenus")){
		    	mList.add(new SideMenu(url, label, "2"));

		    	JSONArray ja2 = jo.getJSONArray("SubMenus");
				for(int j = 0; j < ja2.length(); j++){
				    JSONObject jo2 = ja2.getJSONObject(j);

				    String url2 = jo2.getString("Url");
				    String label2 = jo2.getString("Label");

				    mList.add(new SideMenu(url2, label2, "3"));
				}
		    } else {
		    	mList.add(new SideMenu(url, label, "1"));
		    }

		}

		// The flattened list is handed to _app. The raw JSON has already been saved separately.
		_app.setSideMenu(mList);

		// The flag must be set before AllAPIFinish, which checks it before opening the home
		// screen.
		sideMenuFlag = true;
		AllAPIFinish();

	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles login, registration and side-menu results, and the tag picks the matching after
     * handler. Most failures dismiss the progress dialog, show an error and call resetPass. The
     * exception is errors listed by the server, which skip resetPass and may go offline instead.
     */
    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error){
        String message = "";
        String title = "エラー";
        //ログ用
        try {
            if(result != null && error.size() == 0) { //成功
                Log.d("", "astest api result =" + result);
                // A success without a Result key does nothing here, so no dialog is dismissed or
                // shown.
                if(result.isNull("Result")){
                    // Resultが無い場合は何もしない
                } else if(!StringUtils.equals("true", result.getString("Result"))){
                    message = "ネットワークエラーが発生しました";
                    resetPass();
                    dismissProcessDialog();
                    showAlertDialog(this, title, message);
                } else {
                    if (!result.isNull("Data")) {
                        Log.d("", "astest tag=" + tag);
                        if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_SIDE_MENU_LIST), tag)) {
                            afterApiForGetSideMenuList(result.getJSONArray("Data"));
                        } else if (StringUtils.equals(getResources().getString(R.string.API_NAME_LOGIN), tag)) {
                            afterApiForLogin(result.getJSONObject("Data"));
                        } else if (StringUtils.equals(getResources().getString(R.string.API_NAME_RESISTER_MEMBER), tag)) {
                            afterApiForRegistMember(result.getJSONObject("Data"));
                        } else {
                            message = "ネットワークエラーが発生しました";
                            resetPass();
                            dismissProcessDialog();
                            showAlertDialog(this, title, message);
                        }
                    } else {
                        message = "ネットワークエラーが発生しました";
                        resetPass();
                        dismissProcessDialog();
                        showAlertDialog(this, title, message);
                    }
                }
            }else if(error.size() != 0){ //エラー
                boolean toOfflineFlag = false;
                //エラーメッセージ
                for (int i = 0; i < error.size(); i++) {
                    ErrorInfo tmpError = error.get(i);
                    if (i != 0) {
                        message += "\n";
                    }
                    if (tmpError.getCode() != null && !tmpError.getCode().isEmpty()) {
                        // オフライン判定
                        if (StringUtils.equals("000", tmpError.getCode())) {
                            toOfflineFlag = true;
                        }
                        message += tmpError.getMessage();
                    } else {
                        message += "ネットワークエラーが発生しました";
                    }
                }

                dismissProcessDialog();
                // Offline handling takes precedence over the alert: a "000" code anywhere in the
                // list, or a sysError key in the result, leads to the offline screen.
                if (toOfflineFlag) {
                    intentToOffline();
                } else if (result.has("sysError")) {
                    intentToOffline();
                } else {
                    showAlertDialog(this, title, message);
                }
            }else{
                // Reached when result is null even though no errors were reported.
                message = "ネットワークエラーが発生しました";
                resetPass();
                dismissProcessDialog();
                showAlertDialog(this, title, message);
            }
        } catch (Exception e) {
            // Also catches JSONExceptions thrown by the after handlers, such as login Data without
            // MemberNumber, and reports them as the same network error.
            message = "ネットワークエラーが発生しました";
            resetPass();
            Log.d("", "asteste" + e.toString());
            dismissProcessDialog();
            showAlertDialog(this, title, message);
        }
    }

    /**
     * Runs after failures. It always leaves login_type at 0, so the next attempt counts as a
     * manual login.
     */
    private void resetPass(){
        if(login_type == 1) { //自動ログインで失敗時はパスリセット
            // Clearing the password fires its watcher, which sets passwordFlag false and grays out
            // submit. After a failed automatic login, the user must type the password again.
            mEdPassword.setText("");
        }
        login_type = 0;
    }

    private void AllAPIFinish(){
    	// gpsPushListFlag starts true and nothing in this class clears it, so the stored side menu
    	// alone decides when to leave.
    	if(sideMenuFlag && gpsPushListFlag){
			dismissProcessDialog();
			Intent intent = new Intent(getApplication(), HomeActivity.class);
			intent.putExtra("mHistoryBackFlagByBeforeActivity", 1);
			startActivity(intent);
			// Called right after startActivity so the right-to-left slide applies to this
			// transition.
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
    }

}
