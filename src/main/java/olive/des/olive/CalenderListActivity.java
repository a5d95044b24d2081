/*
 * Shows one month of calendar entries from a server API in a five-column grid and opens a detail
 * screen for a tapped entry. onCreate reads today's year and month, fills the header labels and
 * sends the first request. The async task replies through callAPIFinish, which passes the "Data"
 * object to afterApiForGetCalenderList to refill mDataList and attach a fresh adapter. The
 * previous and next buttons change year and month, record the pending API name in mNowApi and
 * start a login check. afterCheckLoginMaster then sends the request again if the check succeeded
 * and that name still matches.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.CalenderList;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalenderListActivity extends AsMasterActivity {

    private GridView mGvCalenderList;
    /**
     * Replaced on every successful response. The instance built in onCreate is never attached, so
     * the grid stays empty until the first response arrives.
     */
    private ListAdapter mGvAdapter;

    private TextView mTvNowYear;
    private TextView mTvNowMonth;
    private TextView mTvNowMonthNum;

    private RelativeLayout mRlPrevMonth;
    private RelativeLayout mRlNextMonth;

    /**
     * Each instance of this screen has its own list. It is cleared in onCreate and again before
     * each response is loaded.
     */
    private List<CalenderList> mDataList = new ArrayList<CalenderList>();

    /**
     * Name of the request waiting for the login check. The month buttons set it,
     * afterCheckLoginMaster reads it and callAPIFinish resets it to empty after every reply. An
     * empty value means nothing is pending.
     */
    private String mNowApi = "";

    /**
     * The displayed year and month, sent as the "Year" and "Month" request parameters.
     */
    private int year = 0;
    private int month = 0;
    /**
     * Copied from the last response. While they stay zero, including before the first reply, the
     * matching arrow does nothing.
     */
    private int NextMonth = 0;
    private int BeforeMonth = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calender_list);
        mRlPrevMonth = (RelativeLayout) findViewById(R.id.rl_prev_month);
        mRlPrevMonth.setClickable(true);
        mRlPrevMonth.setOnClickListener(this);
        mRlNextMonth = (RelativeLayout) findViewById(R.id.rl_next_month);
        mRlNextMonth.setClickable(true);
        mRlNextMonth.setOnClickListener(this);

        mTvNowYear = (TextView) findViewById(R.id.tv_now_year);
        mTvNowMonth = (TextView) findViewById(R.id.tv_now_month);
        mTvNowMonthNum = (TextView) findViewById(R.id.tv_now_month_num);
        mGvCalenderList = (GridView) findViewById(R.id.gv_calender_list);
        mGvCalenderList.setNumColumns(5);
        mGvCalenderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mDataList directly because the adapter reads the same list,
                // so a tap always matches the cell drawn there.
                String year = mDataList.get(position).get_Year();
                String month = mDataList.get(position).get_Month();
                String day = mDataList.get(position).get_Day();
                String dayOfWeek = mDataList.get(position).get_DayOfWeek();
                // Passes the entry's date fields to the detail screen as the strings held by the
                // model.
                Intent intent = new Intent(getApplication(), CalenderDetailActivity.class);
                intent.putExtra("Year",year);
                intent.putExtra("Month",month);
                intent.putExtra("Day",day);
                intent.putExtra("DayOfWeek",dayOfWeek);
                CalenderListActivity.this.startActivity(intent);
                CalenderListActivity.this.overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
            }
        });
        mGvAdapter = new CalenderListAdapter();
        mTvNowYear.setText(getNowYear());
        // Parsed from the same formatted strings that are displayed, so a month of "07" becomes 7.
        year = Integer.parseInt(getNowYear());
        mTvNowMonth.setText(getNowMonthEn(getNowMonth()));
        month = Integer.parseInt(getNowMonth());
        mTvNowMonthNum.setText(getNowMonth());
        mDataList.clear();
        // The first load calls the API directly, without the login check that the month buttons go
        // through.
        CallApiForGetCalenderList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPublicFooter(2);
        setPulicHeader(1, "CalenderList", 1);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The shared header, footer and menu handlers run only when getPortFlag() is true. The
        // month arrows below are checked in every case.
        if (getPortFlag()) {
            // common event
            getPublicHeaderEvent(v, 1, 1);
            getPublicFooterEvent(v, 1);
            getPublicMenuEvent(v);
        }

        // Steps back one month and wraps the year: month 1 of year Y becomes month 12 of Y-1.
        if (v == mRlPrevMonth && BeforeMonth > 0) {
            if (month == 1){
                month = 12;
                year -= 1;
            } else {
                month -= 1;
            }
            mTvNowYear.setText("" + year);
            // The number label is zero-padded through monthFormat, while getNowMonthEn gets the
            // unpadded number.
            mTvNowMonthNum.setText(monthFormat(month));
            mTvNowMonth.setText(getNowMonthEn("" + month));

            // mNowApi must be set before checkLoginStatus. Otherwise afterCheckLoginMaster finds
            // no pending request and nothing is reloaded.
            mNowApi = getResources().getString(R.string.API_NAME_GET_CALENDER_LIST);
            showProcessDialog(CalenderListActivity.this, "", "");

            resetASMasterApiStatus();
            checkLoginStatus();
        }
        // Steps forward one month and wraps: month 12 of year Y becomes month 1 of Y+1.
        if (v == mRlNextMonth && NextMonth > 0) {
            if (month == 12){
                month = 1;
                year += 1;
            } else {
                month += 1;
            }
            mTvNowYear.setText("" + year);
            mTvNowMonthNum.setText(monthFormat(month));
            mTvNowMonth.setText(getNowMonthEn("" + month));

            mNowApi = getResources().getString(R.string.API_NAME_GET_CALENDER_LIST);
            showProcessDialog(CalenderListActivity.this, "", "");

            resetASMasterApiStatus();
            checkLoginStatus();
        }
    }

    /**
     * Holds one grid cell's child views. It is stored as the cell's tag so that a recycled cell
     * skips findViewById.
     */
    static class ViewHolder {
        RelativeLayout mRlThisDay;
        ImageView mIvThisDayImage;
        TextView mTvThisDay;
        TextView mTvThisDayNum;
    }

    /**
     * Reads mDataList directly rather than a copy. getItemId returns 0 for every row, which is
     * harmless here because the click handler uses only the position.
     */
    public class CalenderListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public boolean getChangeColorFlag(int position) {
            // True for even positions (0, 2, 4…), which get the month tint; odd positions get the
            // white background.
            return position % 2 != 1;
        }

        public void setColor(String month_str, RelativeLayout rl) {
            // Chooses one of three tints from the month number mod 3. For example, "07" gives 1
            // and calender_31_color, 9 gives 0 and calender_30_color, and 8 gives 2 and
            // calender_32_color.
            int month = Integer.parseInt(month_str);
            if (month % 3 == 0) {
                Log.d("", "astest_0");
                rl.setBackgroundColor(getResources().getColor(R.color.calender_30_color));
            } else if (month % 3 == 1) {
                Log.d("", "astest_1");
                rl.setBackgroundColor(getResources().getColor(R.color.calender_31_color));
            } else {
                Log.d("", "astest_2");
                rl.setBackgroundColor(getResources().getColor(R.color.calender_32_color));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // A layout is inflated only when the grid has no recycled view to reuse. Otherwise the
            // cached holder is read back from the tag.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.layout_gridview_calender_list, null);

                holder = new ViewHolder();
                holder.mTvThisDay = (TextView) v.findViewById(R.id.tv_this_day);
                holder.mTvThisDayNum = (TextView) v.findViewById(R.id.tv_this_day_num);
                holder.mIvThisDayImage = (ImageView) v.findViewById(R.id.iv_this_day_image);
                holder.mRlThisDay = (RelativeLayout) v.findViewById(R.id.rl_this_day);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Every field is set on each call, including the background and the image, so a
            // recycled cell shows nothing from its previous item.
            CalenderList tmpdata = (CalenderList) getItem(position);
            holder.mTvThisDay.setText(tmpdata.get_DayOfWeek());
            holder.mTvThisDayNum.setText(tmpdata.get_Day());
            if (getChangeColorFlag(position)) {
                setColor(tmpdata.get_Month(), holder.mRlThisDay);
            } else {
                holder.mRlThisDay.setBackgroundColor(getResources().getColor(R.color.default_white_text_color));
            }
            // An image load starts only when the URL is not empty. With an empty URL, a reused
            // cell's pending load is cancelled and its image cleared.
            if(!StringUtils.equals("", tmpdata.get_ListImageUrl())){
                //imageViewにURLから画像を設定する
                Picasso.with(getApplicationContext())
                        .load(tmpdata.get_ListImageUrl())
                        .into(holder.mIvThisDayImage);
                Log.d("", "astest_1" + tmpdata.get_ListImageUrl());
            }else{
                Picasso.with(getApplicationContext()).cancelRequest(holder.mIvThisDayImage);
                holder.mIvThisDayImage.setImageDrawable(null);
                Log.d("", "astest_2" + tmpdata.get_ListImageUrl());
            }
            return v;
        }
    }

    /**
     * Uses the device's default time zone and locale, as do getNowMonth and getNowDay.
     */
    private static String getNowYear() {
        DateFormat df = new SimpleDateFormat("yyyy");
        Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    /**
     * Pads to two digits: 3 gives "03" and 11 gives "11". The result matches what getNowMonth
     * shows on first load.
     */
    private String monthFormat(int month) {
        String res;
        if (month < 10){
            res = "0" + month;
        } else {
            res = "" + month;
        }
        return res;
    }

    /**
     * Always two digits, such as "03". Callers parse it with Integer.parseInt, which drops the
     * leading zero.
     */
    private static String getNowMonth() {
        DateFormat df = new SimpleDateFormat("MM");
        Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    /**
     * Returns an empty string for any number outside 1–12. Input that is not numeric makes
     * parseInt throw.
     */
    private String getNowMonthEn(String month) {
        int tmpMonth = Integer.parseInt(month);
        String result = "";
        switch (tmpMonth) {
            case 1:
                result = "January";
                break;
            case 2:
                result = "February";
                break;
            case 3:
                result = "March";
                break;
            case 4:
                result = "April";
                break;
            case 5:
                result = "May";
                break;
            case 6:
                result = "June";
                break;
            case 7:
                result = "July";
                break;
            case 8:
                result = "August";
                break;
            case 9:
                result = "September";
                break;
            case 10:
                result = "October";
                break;
            case 11:
                result = "November";
                break;
            case 12:
                result = "December";
                break;
        }
        return result;
    }

    /**
     * Two-digit day of the month, formatted the same way as getNowYear.
     */
    private static String getNowDay() {
        DateFormat df = new SimpleDateFormat("dd");
        Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    @Override
    public void afterCheckLoginMaster(int status) {
        super.afterCheckLoginMaster(status);
        // A status of 1 means the login check passed, so the pending request is sent. Any other
        // positive status logs out, and zero or negative does nothing here.
        if (status > 0) {
            // api success
            if (status == 1) {
                resetASMasterApiStatus();

                // ログインが正常にとれた場合のみ後の処理をする

                // 保留APIを処理する
                if (StringUtils.equals(mNowApi, getResources().getString(R.string.API_NAME_GET_CALENDER_LIST))) {
                    CallApiForGetCalenderList();
                }
            }

            // 失敗ならLogoutへ
            else {
                resetASMasterApiStatus();
                doLogoutbyError();
            }
        }
    }

    private void CallApiForGetCalenderList() {
        // On success, afterApiForGetCalenderList dismisses this dialog after the grid is rebuilt.
        showProcessDialog(CalenderListActivity.this, "", "");
        // The request goes to the API base path with "Form" appended. The JSON body, with common
        // parameters added, is sent as a string under the "key" parameter.
        String apiUrlHead = getApiPath() + "Form";

        Map<String, String> params = getBaseParams();
        JSONObject jo = new JSONObject();
        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_CALENDER_LIST));
            jo.put("Year", year);
            jo.put("Month", month);
            params.put("key", addCommonParameter(jo).toString());

            CallAPIAsyncTask caa = new CallAPIAsyncTask(this,
                    getResources().getString(R.string.API_NAME_GET_CALENDER_LIST),getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void afterApiForGetCalenderList(JSONObject jo) throws JSONException {
        // Both counts arrive as strings and are parsed. A missing key or a non-numeric value
        // throws, and callAPIFinish's catch turns that into error message 6.
        NextMonth = Integer.parseInt(jo.getString("NextMonth"));
        BeforeMonth = Integer.parseInt(jo.getString("BeforeMonth"));
        JSONArray ja = jo.getJSONArray("Coordinate");
        // Runs only after the counts and the array have been read, so a reply without "Coordinate"
        // leaves the previous month's list in place.
        mDataList.clear();
        for (int i=0; i < ja.length(); i++) {
            // An entry that fails to parse is logged and skipped, so later entries move up one
            // position.
            try {
                CalenderList cl = new CalenderList();
                cl.setCalenderList(ja.getJSONObject(i));
                mDataList.add(cl);
            }catch(JSONException e) {
                Log.d("", "astest" + e.toString());
            }
        }
        // Setting a new adapter makes the grid redraw from the refilled list.
        mGvAdapter = new CalenderListAdapter();
        mGvCalenderList.setAdapter(mGvAdapter);
        Log.d("", "astest ja.length()" + ja.length());
        dismissProcessDialog();
    }

    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
        String title = "エラー";
        String message = "";
        Log.d("", "astest result=" + result);

        try {
            if (error.size() == 0 && result != null) {

                if (!result.isNull("Result")) {
                    if (StringUtils.equals("true", result.getString("Result"))) {
                        // 成功
                        if (!result.isNull("Data")) {
                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_CALENDER_LIST), tag)) {
                                afterApiForGetCalenderList(result.getJSONObject("Data"));
                            } else {
                                message = "ネットワークエラーが発生しました1";
                                showAlertDialog(CalenderListActivity.this, title, message);
                            }
                        } else {
                            message = "ネットワークエラーが発生しました2";
                            showAlertDialog(CalenderListActivity.this, title, message);
                        }
                    } else {
                        message = "ネットワークエラーが発生しました3";
                        showAlertDialog(CalenderListActivity.this, title, message);
                    }
                }
            } else if (error.size() != 0) {
                //errorの種類判定
                boolean toOfflineFlag = false;
                // Builds one line per error. An error without a code adds the generic text instead
                // of its own message.
                for (int i = 0; i < error.size(); i++) {
                    ErrorInfo tmpError = error.get(i);
                    if (i != 0) {
                        message += "\n";
                    }
                    if (tmpError.getCode() != null && !tmpError.getCode().isEmpty()) {
                        // A code of "000" on any error sends the user to the offline screen
                        // instead of showing the alert.
                        if (StringUtils.equals("000", tmpError.getCode())) {
                            toOfflineFlag = true;
                        }
                        message += tmpError.getMessage();
                    } else {
                        message += "ネットワークエラーが発生しました4";
                    }
                }
                // The dialog is dismissed before either the offline screen or the alert is shown.
                dismissProcessDialog();
                if (toOfflineFlag) {
                    intentToOffline();
                } else {
                    // Without a "sysError" key the joined messages are shown as an alert. With
                    // one, the user goes to the offline screen.
                    if (!result.has("sysError")) {
                        //システムエラーじゃない場合
                        showAlertDialog(CalenderListActivity.this, title, message);
                    } else {
                        intentToOffline();
                    }
                }
            } else {
                // Reached when there are no errors but the result is null.
                message = "ネットワークエラーが発生しました5";
                showAlertDialog(CalenderListActivity.this, title, message);
            }
        } catch (Exception e) {
            // Catches the JSON exceptions thrown by the loader as well as any other failure during
            // handling.
            message = "ネットワークエラーが発生しました6";
            showAlertDialog(CalenderListActivity.this, title, message);
        }
        // 現在の保留APIをリセット
        mNowApi = "";
    }
}
