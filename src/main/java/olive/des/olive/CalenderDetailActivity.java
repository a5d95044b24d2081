/*
 * Shows one day's entry from a month of calendar data fetched from the server, with arrows to step
 * between days and a button that opens the coordinate list for the day on screen. onCreate reads
 * the date from the launching intent, fills the header texts and starts a login check. When the
 * login check returns status 1, afterCheckLoginMaster requests the month's list, and callAPIFinish
 * passes a successful response to afterApiForGetCalenderList, which refills the static list and
 * draws the day. Day is kept as a string and used as a 1-based index into that list, so arrow
 * clicks and drawing both rely on it staying between 1 and the list size.
 */
package olive.des.olive;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.CalenderList;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.widget.ImageLoader;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalenderDetailActivity extends AsMasterActivity {

	/**
	 * Keys shared by intent extras and JSON fields; YEAR, MONTH, DAY and DAY_OF_WEEK are read here
	 * and written again under the same names when opening CoordinateListActivity.
	 */
	private class HashKey {
		private static final String ACTION = "action";
		private static final String YEAR = "Year";
		private static final String MONTH = "Month";
		private static final String DAY = "Day";
		private static final String DAY_OF_WEEK = "DayOfWeek";
		private static final String KEY = "key";
		private static final String RESULT = "Result";
		private static final String DATA = "Data";
		private static final String COORDINATE = "Coordinate";
	}
	// UI
	private TextView mTvYearMonth;
	private TextView mTvDayOfWeek;
	private TextView mTvDay;
	private TextView mTvDetail;
	private ImageView mIvArrowLeft;
	private ImageView mIvArrowRight;
	private ImageView mIvCodinateList;
	private ImageView mIvCordinate;

	//API
	private String mNowApi = "";

	//切替用
	private static List<CalenderList> mDataList = new ArrayList<>();
	/**
	 * Day and Month are passed to Integer.parseInt, so they must hold plain digits.
	 */
	private String Year = "";
	private String Month = "";
	private String Day = "";
	private int    Max = 0;
	/**
	 * Holds a three-letter code such as "MON"; getDayOfWeekLong turns any other value into empty
	 * text.
	 */
	private String DayOfWeek = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_calender_detail);
		Intent intent = getIntent();
		Year = intent.getExtras().getString(HashKey.YEAR, "");
		Month = intent.getExtras().getString(HashKey.MONTH, "");
		Day = intent.getExtras().getString(HashKey.DAY, "");
		DayOfWeek = intent.getExtras().getString(HashKey.DAY_OF_WEEK, "");

		mTvYearMonth = (TextView)findViewById(R.id.tv_year_month);
		// Example: Month "03" parses to 3 and gives "MARCH", so the header reads Year followed by
		// ".MARCH".
		mTvYearMonth.setText(Year + "." + getNowMonthEn(Month));
		mTvDayOfWeek = (TextView)findViewById(R.id.tv_day_of_week);
		mTvDayOfWeek.setText(getDayOfWeekLong());
		mTvDay = (TextView)findViewById(R.id.tv_day);
		mTvDay.setText(Day);
		mTvDetail = (TextView)findViewById(R.id.tv_detail);

		mIvArrowLeft = (ImageView)findViewById(R.id.iv_arrow_left);
		mIvArrowLeft.setClickable(true);
		// Clicks on both arrows and the list button go to this activity's onClick;
		// setCordinateData later turns off the arrow at either end of the list.
		mIvArrowLeft.setOnClickListener(this);
		mIvArrowRight = (ImageView)findViewById(R.id.iv_arrow_right);
		mIvArrowRight.setClickable(true);
		mIvArrowRight.setOnClickListener(this);
		mIvCodinateList = (ImageView)findViewById(R.id.iv_codinate_list);
		mIvCodinateList.setClickable(true);
		mIvCodinateList.setOnClickListener(this);

		mIvCordinate = (ImageView)findViewById(R.id.iv_cordinate);

		// 呼び出すAPIを設定
		mNowApi = getResources().getString(R.string.API_NAME_GET_CALENDER_LIST);
		// ログインチェック
		checkLoginStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setPublicFooter(2);
		setPulicHeader(2,"CalenderList",1);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Header, footer and menu events are handled only when getPortFlag is true, but the arrow
		// and list checks below always run.
		if(getPortFlag()){
			// ヘッダーイベント
			getPublicHeaderEvent(v,0,1);
			// フッターのオンクリックイベント取得
			getPublicFooterEvent(v, 1);
			//メニュー
			getPublicMenuEvent(v);
		}
		if (v == mIvArrowLeft) {
			// The arrow changes Day first and then redraws it; setCordinateData makes the left
			// arrow non-clickable on day 1, and the right one on the last day.
			int prevDay = Integer.parseInt(Day) -1;
			Day = "" + prevDay;
			setCordinateData();
		}
		if (v == mIvArrowRight) {
			int nextDay = Integer.parseInt(Day) + 1;
			Day = "" + nextDay;
			setCordinateData();
		}
		if (v == mIvCodinateList) {
			// Passes the date now on screen, including any Day and DayOfWeek changed by the
			// arrows.
			Intent intent = new Intent(getApplication(), CoordinateListActivity.class);
			intent.putExtra(HashKey.YEAR, Year);
			intent.putExtra(HashKey.MONTH, Month);
			intent.putExtra(HashKey.DAY, Day);
			intent.putExtra(HashKey.DAY_OF_WEEK, DayOfWeek);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	/**
	 * Reads element Day-1, so Day "5" shows element 4; the list must be loaded and Day must lie
	 * between 1 and its size, or get throws. DayOfWeek is taken from the entry, so the weekday
	 * text follows the day shown. With a one-entry list, both arrows are turned off.
	 */
	private void setCordinateData() {
		int nowDay = Integer.parseInt(Day);
		CalenderList tmpCl = mDataList.get(nowDay - 1);
		mTvDay.setText("" + tmpCl.get_Day());
		DayOfWeek = tmpCl.get_DayOfWeek();
		mTvDayOfWeek.setText(getDayOfWeekLong());
		mTvDetail.setText(tmpCl.getText());
		if (nowDay == 1) {
			mIvArrowLeft.setClickable(false);
			mIvArrowLeft.setImageDrawable(getResources().getDrawable(R.drawable.coordinate_arrow_gray_l));
		} else {
			mIvArrowLeft.setClickable(true);
			mIvArrowLeft.setImageDrawable(getResources().getDrawable(R.drawable.coordinate_arrow_blue_l));
		}
		if (nowDay == mDataList.size()) {
			mIvArrowRight.setClickable(false);
			mIvArrowRight.setImageDrawable(getResources().getDrawable(R.drawable.coordinate_arrow_gray_r));
		} else {
			mIvArrowRight.setClickable(true);
			mIvArrowRight.setImageDrawable(getResources().getDrawable(R.drawable.coordinate_arrow_blue_r));
		}
		// Cancels the previous loader and clears the view before loading this entry's image, so
		// the old picture is not left showing during the new load.
		if(il!=null){
			il.cancel();
		}
		mIvCordinate.setImageResource(android.R.color.transparent);
		il = new ImageLoader();
		il.setImage(mIvCordinate, getApplicationContext(), "jpg", tmpCl.get_ImageUrl());

	}

	private ImageLoader il;

	/**
	 * Formats the current time with the default time zone and locale, giving a four-digit year.
	 */
	private static String getNowYear() {
		DateFormat df = new SimpleDateFormat("yyyy");
		Date date = new Date(System.currentTimeMillis());
		return df.format(date);
	}
	private static String getNowMonth() {
		DateFormat df = new SimpleDateFormat("MM");
		Date date = new Date(System.currentTimeMillis());
		return df.format(date);
	}
	private String getNowMonthEn(String month) {

		// Non-numeric input throws NumberFormatException, and numbers outside 1 to 12 return an
		// empty string.
		int tmpMonth = Integer.parseInt(month);
		String result = "";
		switch (tmpMonth) {
			case 1: result = "JANUARY"; 	break;
			case 2: result = "FEBRUARY"; 	break;
			case 3: result = "MARCH"; 	break;
			case 4: result = "APRIL"; 	break;
			case 5: result = "MAY"; 	break;
			case 6: result = "JUNE"; 	break;
			case 7: result = "JULY"; 	break;
			case 8: result = "AUGUST"; 	break;
			case 9: result = "SEPTEMBER"; 	break;
			case 10: result = "OCTOBER"; 	break;
			case 11: result = "NOVEMBER"; 	break;
			case 12: result = "DECEMBER"; 	break;
			default: break;
		}
		return result;
	}
	private String getDayOfWeekLong() {
		String result = "";
		// A switch on a null string throws NullPointerException, so DayOfWeek must not be null
		// here.
		switch (DayOfWeek){
			case "MON": result = "Monday"; 	break;
			case "TUE": result = "Tuesday"; 	break;
			case "WED": result = "Wednesday"; 	break;
			case "THU": result = "Thursday"; 	break;
			case "FRI": result = "Friday"; 	break;
			case "SAT": result = "Saturday"; 	break;
			case "SUN": result = "Sunday"; 	break;
			default: break;
		}
		return result;
	}
	private static String getNowDay() {
		DateFormat df = new SimpleDateFormat("dd");
		Date date = new Date(System.currentTimeMillis());
		return df.format(date);
	}
	@Override
	public void afterCheckLoginMaster(int status) {
		super.afterCheckLoginMaster(status);

		// Status 1 calls the pending API only while mNowApi still names the calendar list. Any
		// other positive status logs out, and zero or a negative status does nothing here.
		if(status > 0){
			if(status ==1){
				resetASMasterApiStatus();
				if(StringUtils.equals(mNowApi, getResources().getString(R.string.API_NAME_GET_CALENDER_LIST))){
					CallApiForGetCalenderList();
				}
			}else{
				resetASMasterApiStatus();
				//ログイン画面に戻る
				doLogoutbyError();
			}
		}
	}

	/**
	 *【API】カレンダー一覧取得処理
	 */
	private void CallApiForGetCalenderList(){

		// ダイアログを開く
		showProcessDialog(this, "", "");
		// APIを開く
		String apiUrlHead = getApiPath() + "Form";
		// The request sends the base params plus "key": a JSON object with action, Year and Month,
		// after addCommonParameter. Day is not sent, so the whole month comes back. The reply
		// reaches callAPIFinish, tagged with the API name.
		Map<String, String> params = getBaseParams();

		JSONObject jo = new JSONObject();
		try {
			jo.put(HashKey.ACTION,
					getResources().getString(R.string.API_NAME_GET_CALENDER_LIST));
			jo.put(HashKey.YEAR, Year);
			jo.put(HashKey.MONTH, Month);
			params.put(HashKey.KEY, addCommonParameter(jo).toString());
		    CallAPIAsyncTask caa = new CallAPIAsyncTask(this,
					getResources().getString(R.string.API_NAME_GET_CALENDER_LIST),
													getApplicationContext());
		    caa.setAPIParams(params);
		    caa.execute(apiUrlHead);

		} catch (Resources.NotFoundException | JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * カレンダー一覧取得APIのレスポンスデータ
	 * @param jo
	 * @throws JSONException
	 */
	private void afterApiForGetCalenderList(JSONObject jo) throws JSONException{

		// Data.Coordinate must be an array; otherwise the JSONException reaches the catch in
		// callAPIFinish and shows the generic error. mDataList is static, so every instance of
		// this activity shares the refilled list.
		JSONArray ja = jo.getJSONArray(HashKey.COORDINATE);
		mDataList.clear();

		for (int i = 0; i < ja.length(); i++) {

			// An entry that fails to parse is logged and left out, so the list then has fewer
			// items than the array and later entries move to lower indices.
			try{
				CalenderList cl = new CalenderList();
				cl.setCalenderList(ja.getJSONObject(i));
				mDataList.add(cl);
			}catch(JSONException e){
				Log.d("", "astest" + e.toString());
			}
		}
		Log.d("", "astest ja.length()" + ja.length());
		// 処理ダイアログを閉じる
		dismissProcessDialog();
		// The first draw uses the Day received from the intent.
		setCordinateData();
	}
	@Override
	public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
		String message = "";
		String title ="エラー";

		Log.d("", "astest result="+result.toString());
		try {
			// The data is used only with no errors, Result exactly "true", Data present and a tag
			// naming the calendar list API. Anything else shows the generic error.
			if(error.size() ==0 && result != null){
				if(!result.isNull(HashKey.RESULT)){
					if(StringUtils.equals("true", result.getString(HashKey.RESULT))){
						if(!result.isNull(HashKey.DATA)){
							if(StringUtils.equals(getResources().getString(R.string.API_NAME_GET_CALENDER_LIST), tag)){
								afterApiForGetCalenderList(result.getJSONObject(HashKey.DATA));

							}else{
								message = "ネットワークエラーが発生しました";
								showAlertDialog(this, title, message);
							}
						}else{
							message = "ネットワークエラーが発生しました";
							showAlertDialog(this, title, message);
						}
					}else{
						message = "ネットワークエラーが発生しました";
						showAlertDialog(this, title, message);
					}
				}else{
					message = "ネットワークエラーが発生しました";
					showAlertDialog(this, title, message);
				}
			}else if(error.size() !=0 ){
				// Error messages are joined one per line, and an error with no code adds the
				// generic text. If any error has code "000", the user goes offline: for errors
				// "E1" and "000", the two-line message is built, but intentToOffline runs instead
				// of the dialog.
				boolean toOfflineFlag = false;
				for(int i = 0; i< error.size();i++){
					ErrorInfo tmpError = error.get(i);
					if(i!=0){
						message += "\n";
					}
					if(tmpError.getCode()!=null && !tmpError.getCode().isEmpty()){
						if(StringUtils.equals("000", tmpError.getCode())){
							toOfflineFlag = true;
						}
						message += tmpError.getMessage();

					}else{
						message += "ネットワークエラーが発生しました";
					}
				}
				dismissProcessDialog();
				if(toOfflineFlag){
					intentToOffline();
				}else{
					// With no "000" code, a "sysError" key in the result also goes offline;
					// otherwise the joined messages are shown.
					if(!result.has("sysError")){
							showAlertDialog(this, title, message);
					}else{
						intentToOffline();
					}
				}
			}else{
				message = "ネットワークエラーが発生しました";
				showAlertDialog(this, title, message);
			}
		} catch (Exception e) {
			// Any exception, including a JSON failure while reading the response, ends in the
			// generic alert.
			message = "ネットワークエラーが発生しました";

			showAlertDialog(this, title, message);
		}
		// Cleared after every response, so a later login check does not call the calendar list API
		// again.
		mNowApi = "";
	}
}
