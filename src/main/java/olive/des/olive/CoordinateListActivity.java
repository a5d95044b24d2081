/*
 * Lists the coordinate entries for one day, given as Year, Month and Day intent extras, fetched
 * from the server. onCreate sets up the list with a footer and an adapter over
 * mCoordinateDataList, shows a progress dialog and checks login. When the login check returns 1
 * and mNowApi still names the calendar-detail API, the request is posted through CallAPIAsyncTask.
 * callAPIFinish receives the reply; on a "true" Result with Data for that tag, each array element
 * is appended as a CoordinateList and the adapter is refreshed, while other outcomes show an error
 * alert or move offline. Tapping a row opens CoordinateDetailActivity with that entry.
 */
package olive.des.olive;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.CoordinateList;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoordinateListActivity extends AsMasterActivity{

	private static final String LOG_TAG = "CoordinateListActivity";
	private ListView mLvCoordinateListView;
	/**
	 * Each instance has its own list and adapter, so opening the screen again leaves an earlier
	 * instance's rows as they were.
	 */
	List<CoordinateList> mCoordinateDataList = new ArrayList<CoordinateList>();
	CoordinateListAdapter mCoordinateAdapter;
	private String mYear = StringUtils.EMPTY;
	private String mMonth = StringUtils.EMPTY;
	private String mDay = StringUtils.EMPTY;
	private String mDayOfWeek = StringUtils.EMPTY;
	/**
	 * Names the API call still pending; set in onCreate and cleared once its reply is handled, so
	 * a later login check does not fetch again.
	 */
	private String mNowApi = StringUtils.EMPTY;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coordinate_list);
		Intent intent = getIntent();
		mYear = intent.getExtras().getString("Year","");
		mMonth = intent.getExtras().getString("Month","");
		mDay = intent.getExtras().getString("Day","");
		mDayOfWeek = intent.getExtras().getString("DayOfWeek","");
		mLvCoordinateListView = (ListView)findViewById(R.id.lv_coordinate_list);
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View footer = inflater.inflate(R.layout.layout_listview_footer,null);
		// The footer sits at position mCoordinateDataList.size(), which is why the click handler
		// guards that index.
		mLvCoordinateListView.addFooterView(footer);
		mCoordinateDataList.clear();
		mCoordinateAdapter = new CoordinateListAdapter();
		mLvCoordinateListView.setAdapter(mCoordinateAdapter);

		mLvCoordinateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the footer row has no entry behind it
				if(position >= mCoordinateDataList.size()){
					return;
				}
				// With no header view, list positions map straight onto mCoordinateDataList
				// indexes.
				CoordinateList entity = mCoordinateDataList.get(position);
				Intent intent= new Intent(getApplication(), CoordinateDetailActivity.class);
				intent.putExtra("coordinate_list", entity);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}

		});

		// Set before checkLoginStatus so afterCheckLoginMaster knows which call to make.
		mNowApi = getResources().getString(R.string.API_NAME_GET_CALENDER_DETAIL);
		showProcessDialog();
		resetASMasterApiStatus();
		checkLoginStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setPublicFooter(2);
		setPulicHeader(2,"CoordinateList",1);
		readAllAndSetBell();
	}

	@Override
	public void onClick(View v) {
		getPublicHeaderEvent(v,0,1);
		getPublicFooterEvent(v,1);
		getPublicMenuEvent(v);
	}

	/**
	 * setBell runs whichever value readAllUnReadPromotion returns.
	 */
	private void readAllAndSetBell() {
		if(readAllUnReadPromotion()){
			setBell();
		}else{
			setBell();
		}
	}

	private void showProcessDialog() {
		showProcessDialog(CoordinateListActivity.this, "", "");
	}



	@Override
	public void afterCheckLoginMaster(int result) {
		super.afterCheckLoginMaster(result);
		if(result > 0){
			if(result == 1)
			{
				resetASMasterApiStatus();
				if(StringUtils.equals(mNowApi, getResources().getString(R.string.API_NAME_GET_CALENDER_DETAIL))){
					CallApiForGetCoordinateDetail();
				}
			}else{
				resetASMasterApiStatus();
				doLogoutbyError();
			}
		}
	}

	/**
	 * Posts to getApiPath() + "Form" using the base params plus "key", which holds the JSON of
	 * action, Year, Month and Day after addCommonParameter; the reply arrives in callAPIFinish
	 * tagged with the API name. A resource or JSON exception here only prints a stack trace.
	 */
	private void CallApiForGetCoordinateDetail() {
		showProcessDialog(CoordinateListActivity.this,"","");
		String apiUrlHead = getApiPath() + "Form";
		Map<String, String> params = getBaseParams();
		JSONObject jo = new JSONObject();
		try {
			jo.put("action", getResources().getString(R.string.API_NAME_GET_CALENDER_DETAIL));
			jo.put("Year",mYear);
			jo.put("Month",mMonth);
			jo.put("Day",mDay);
			params.put("key", addCommonParameter(jo).toString());
			CallAPIAsyncTask caa = new CallAPIAsyncTask(this,getResources().getString(R.string.API_NAME_GET_CALENDER_DETAIL),getApplicationContext());
			caa.setAPIParams(params);
			caa.execute(apiUrlHead);
		} catch (Resources.NotFoundException | JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rows are appended rather than replaced, so the list grows by ja.length() on each reply
	 * handled.
	 */
	private void afterApiForGetCoordinateDetail(JSONArray ja) throws JSONException {
		mNowApi = StringUtils.EMPTY;
		Log.d("astest","astest ja = " + ja);
		for(int i=0; i<ja.length(); i++){
			JSONObject jo = ja.getJSONObject(i);
			CoordinateList item = new CoordinateList();
			item.setCoordinateList(jo);
			mCoordinateDataList.add(item);
		}
		// The adapter is normally already set in onCreate, so this usually just calls
		// notifyDataSetChanged.
		if(mCoordinateAdapter == null){
			mCoordinateAdapter = new CoordinateListAdapter();
			mLvCoordinateListView.setAdapter(mCoordinateAdapter);
		}else{
			mCoordinateAdapter.notifyDataSetChanged();
		}

		dismissProcessDialog();

	}



	@Override
	public void callAPIFinish(String tag, JSONObject result,
			List<ErrorInfo> error) {
		String title = "エラー";
		String message = StringUtils.EMPTY;
		try {
			// The success path needs all of the following: no errors, a non-null result, Result
			// equal to "true", non-null Data and a matching tag. Any break along the way shows the
			// generic network-error alert.
			if(error.size() == 0 && result != null){
				if(!result.isNull("Result")){
					if(StringUtils.equals("true", result.getString("Result"))){
						if(!result.isNull("Data")){

							if(StringUtils.equals(getResources().getString(R.string.API_NAME_GET_CALENDER_DETAIL),tag)){
								afterApiForGetCoordinateDetail(result.getJSONArray("Data"));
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
			} else if(error.size() != 0) {
				// Error messages are joined with newlines, and an empty code contributes the
				// generic text. For example, errors with code "" and then code "E1" with message
				// "X" give "generic text\nX"; code "000" marks the offline path.
				boolean toOfflineFlag = false;
				for( int i=0; i<error.size(); i++ ) {
					ErrorInfo tmpError = error.get(i);
					if(i != 0) {
						message = message + "\n";
					}
					if(tmpError.getCode() == null || tmpError.getCode().isEmpty()) {
						message =message + "ネットワークエラーが発生しました";
					} else {
						if(StringUtils.equals("000",tmpError.getCode())){
							toOfflineFlag = true;
						}


						message = message + tmpError.getMessage();
					}

				}
				dismissProcessDialog();
				// Code "000" goes offline; otherwise the alert appears unless result has
				// "sysError", which also goes offline. A null result here throws inside the try
				// and ends in the generic alert below.
				if(toOfflineFlag){
					intentToOffline();
				}else if(!result.has("sysError")){
					showAlertDialog(this, title, message);
				}else{
					intentToOffline();
				}
			}else{
				message = "ネットワークエラーが発生しました";
				showAlertDialog(this, title, message);
			}
		} catch (Exception e) {
			message = "ネットワークエラーが発生しました";
			showAlertDialog(this, title, message);

		}
	}


	private class CoordinateListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mCoordinateDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCoordinateDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {


			CoordinateListViewHolder holder;
			// Recycled rows keep their holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			View v = convertView;
			if(v == null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.layout_listview_coordinate_list,null);
				holder = new CoordinateListViewHolder();
				holder.mTitle = (TextView)v.findViewById(R.id.tv_title);
				holder.mImg = (ImageView)v.findViewById(R.id.iv_news_image);
				v.setTag(holder);
			}else{
				holder = (CoordinateListViewHolder)v.getTag();
			}

			CoordinateList cl = (CoordinateList)getItem(position);

			holder.mTitle.setText(cl.getItemName());

			// Cancelling the row's pending load and clearing the image first keeps a recycled row
			// from showing the previous row's thumbnail when the URL is empty, invalid or still loading.
			Picasso.with(getApplicationContext()).cancelRequest(holder.mImg);
			holder.mImg.setImageResource(android.R.color.transparent);
			// The image's tag records the row position as a string.
			holder.mImg.setTag(""+position);

			// A thumbnail loads only for a non-empty, valid URL, resized to 90x90 px and
			// center-cropped; otherwise the row stays transparent.
			if(!StringUtils.equals("",cl.getThumbnailImageUrl())){
				if(URLUtil.isValidUrl(cl.getThumbnailImageUrl())){
				Picasso.with(getApplicationContext()).load(cl.getThumbnailImageUrl()).resize(90, 90).centerCrop().into(holder.mImg);
				}
			}

			return v;
		}
	}

	static class CoordinateListViewHolder{
		ImageView mImg;
		TextView mTitle;
	}

}
