/*
 * Shows a member's point history and coupon history in two tabbed, paged lists, along with a
 * barcode, the point balance and rank-based styling. Each list loads one page per request. When a
 * list scrolls to its last row, its listener records the API name in mNowApi and asks the base
 * activity for a login check. afterCheckLoginMaster then sends the matching request, and
 * callAPIFinish routes the JSON reply to the afterApiFor method that appends rows and decides
 * whether more pages remain. An empty mNowApi is the shared gate, so only one list request runs at
 * a time, and callAPIFinish empties it whenever a reply arrives.
 */
package olive.des.olive;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.CouponList;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.model.PointList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends AsMasterActivity{
    /**
     * Adapters and row lists are static, so every instance of this activity shares them; onCreate
     * clears the lists so each new screen starts from empty data.
     */
    static PointListAdapter mPointAdapter;
    static List<PointList> mPointDataList = new ArrayList<PointList>();
    static CouponListAdapter mCouponAdapter;
    static List<CouponList> mCouponDataList = new ArrayList<CouponList>();

    /**
     * Rows per page, read once from the pageLimit resource and compared against reply sizes to
     * tell when the last page has been reached.
     */
    private int limit;

    /**
     * Next page number to request for each list, starting at 1. Each request method increments its
     * counter as it sends, and callAPIFinish decrements it after a failed reply so the same page
     * is asked for again.
     */
    public int mPointPage = 1;
    public int mCouponPage = 1;

    private ImageView mBarcode;
    private TextView mBarcodeTxt;
    private RelativeLayout mRlRankArea;
    private TextView mTvRankTxt;
    private RelativeLayout mRlRankImgArea;
    private ImageView mIvPointRank;
    private ListView mLvPointList;
    private ListView mLvCouponList;
    private RelativeLayout mRlCouponEmptyView;
    private TextView mTvTotalPrice;
    private TextView mTvTotalCount;
    private RelativeLayout mRlTab1Area;
    private RelativeLayout mRlTab2Area;
    private RelativeLayout mRlTabCoupon;
    private RelativeLayout mRlTabPoint;
    private TextView mTvTabCouponTxt;
    private TextView mTvPointNumPoint;
    private TextView mTvCustom;

    /**
     * Name of the list API currently in flight, or empty when none is. Scroll listeners only start
     * a load while it is empty, afterCheckLoginMaster reads it to choose the request, and
     * callAPIFinish resets it.
     */
    private String mNowApi = "";

    /**
     * While true, no further point-list load starts: it is set while a request is pending and kept
     * true after a short page ends the list. sLoadingFlag2 plays the same role for coupons.
     */
    private boolean sLoadingFlag = false;
    private boolean sLoadingFlag2 = false;
    private static final String LOG_TAG = "NEWS LIST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        limit = getResources().getInteger(R.integer.pageLimit);

        // Layoutを生成
        setContentView(R.layout.activity_point_list);
        // Clearing the static lists before the adapters are built keeps rows from an earlier
        // instance from showing, and from being duplicated when page 1 is fetched again.
        mPointDataList.clear();
        mCouponDataList.clear();

        ViewDataInit();
        setLandBarcodeArea();
    }


    private void showProcessDialog() {
        showProcessDialog(PointActivity.this, "", "");
    }


    @SuppressWarnings("deprecation")
    private void ViewDataInit() {
        setPulicHeader(1, "Point", 1);
        mTvCustom = (TextView) findViewById(R.id.tv_custom);
        mRlTab1Area = (RelativeLayout) findViewById(R.id.rl_tab1_area);
        mRlTab2Area = (RelativeLayout) findViewById(R.id.rl_tab2_area);
        mBarcode = (ImageView) findViewById(R.id.iv_barcode);
        mBarcodeTxt = (TextView) findViewById(R.id.tv_barcode_txt);

        String barcode_key = getBarcodeKey();
        mBarcodeTxt.setText(barcode_key);
        // The barcode image is only made tappable when a bitmap exists; tapping it reaches
        // changeLightFull through onClick.
        Bitmap tmpBitmap = getBarcode();

        if (tmpBitmap != null) {
            mBarcode.setImageBitmap(tmpBitmap);
            mBarcode.setClickable(true);
            mBarcode.setOnClickListener(this);
        }

        mTvPointNumPoint = (TextView) findViewById(R.id.tv_point_num_point);
        mTvPointNumPoint.setText(getPointFromSpString());
        mLvPointList = (ListView) findViewById(R.id.lv_point_list);
        mLvCouponList = (ListView) findViewById(R.id.lv_coupon_list);
        mRlCouponEmptyView = (RelativeLayout) findViewById(R.id.rl_coupon_empty_view);
        mRlCouponEmptyView.setVisibility(View.GONE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Each list gets its own footer view instance, because one view cannot sit in two lists.
        // The footer also counts in totalItemCount, so the scroll check below always sees at least
        // one item even when no data is loaded.
        View footer = inflater.inflate(R.layout.layout_listview_footer, null);
        View footer2 = inflater.inflate(R.layout.layout_listview_footer, null);
        mLvPointList.addFooterView(footer);
        mLvCouponList.addFooterView(footer2);

        inflater.inflate(R.layout.layout_listview_point_coupon_empty, null);
        mPointAdapter = new PointListAdapter();
        mLvPointList.setAdapter(mPointAdapter);
        mCouponAdapter = new CouponListAdapter();
        mLvCouponList.setAdapter(mCouponAdapter);

        mLvPointList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last item, which may be the footer, is on screen when the visible range ends
                // at the total. Example: 21 items (20 rows plus footer), first visible 12, 9
                // visible: 12 + 9 = 21, so a load is due.
                boolean isLastItemVisible = (totalItemCount == firstVisibleItem + visibleItemCount) ? true : false;

                Log.d("", "isLastItemVisible=" + isLastItemVisible + "/sLoadingFlag" + sLoadingFlag+ "/mNowApi"+mNowApi);

                // All three must hold: the list is at the bottom, this list is not blocked, and no
                // other list request is pending. The request is not sent here; checkLoginStatus
                // leads to afterCheckLoginMaster, which calls CallApiForGetPointList because
                // mNowApi names it.
                if (isLastItemVisible && !sLoadingFlag && StringUtils.equals("",mNowApi)) {
                    //次へ
                    sLoadingFlag = true;
                    mNowApi = getResources().getString(R.string.API_NAME_GET_POINT_LIST);
                    showProcessDialog();
                    resetASMasterApiStatus();
                    checkLoginStatus();
                }
            }
        });

        mLvCouponList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean isLastItemVisible = (totalItemCount == firstVisibleItem + visibleItemCount) ? true : false;

                Log.d("", "isLastItemVisible=" + isLastItemVisible + "/sLoadingFlag2" + sLoadingFlag2+ "/mNowApi"+mNowApi);

                // Same gate as the point list, but using sLoadingFlag2. Because mNowApi is shared,
                // a coupon load waits until any point load has finished, and the other way round.
                if (isLastItemVisible && !sLoadingFlag2 &&  StringUtils.equals("",mNowApi)) {
                    //次へ
                    sLoadingFlag2 = true;
                    mNowApi = getResources().getString(R.string.API_NAME_GET_COUPON_LIST);
                    showProcessDialog();
                    resetASMasterApiStatus();
                    checkLoginStatus();
                }
            }
        });




        mRlTabPoint = (RelativeLayout) findViewById(R.id.rl_tab_point);
        mRlTabPoint.setClickable(true);
        mRlTabPoint.setOnClickListener(this);
        mRlTabCoupon = (RelativeLayout) findViewById(R.id.rl_tab_coupon);
        mRlTabCoupon.setClickable(true);
        mRlTabCoupon.setOnClickListener(this);
        mTvTabCouponTxt = (TextView) findViewById(R.id.tv_tab_coupon_txt);

        mTvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        mTvTotalCount = (TextView) findViewById(R.id.tv_total_count);

        //Rankによる画面色変え
        mRlRankArea = (RelativeLayout) findViewById(R.id.rl_rank_area);
        mTvRankTxt = (TextView) findViewById(R.id.tv_rank_txt);
        mRlRankImgArea = (RelativeLayout) findViewById(R.id.rl_rank_img_area);
        mIvPointRank = (ImageView) findViewById(R.id.iv_point_rank);

        // The starting tab comes from the "tab" intent extra; a missing extra or a value of 0 or
        // less falls back to the point tab.
        int num = getIntent().getIntExtra("tab", 0);

        if (num > 0) {
            setTabActive(num);
        } else {
            setTabActive(1);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rank styling is reapplied each time the screen returns to the foreground, so a rank
        // stored while the screen was away is shown.
        setRankAction();
        setPublicFooter(5);
    }

    @Override
    public void afterCheckLoginMaster(int status) {
        super.afterCheckLoginMaster(status);

        // Status 1 means the login check passed, and the pending request named by mNowApi is sent.
        // Any other positive status logs out, and zero or a negative status does nothing here.
        if (status > 0) {
            //ログイン成功したか通信エラー
            if (status == 1) {
                //成功
                resetASMasterApiStatus();
                //このクラスではこの２つ
                if(StringUtils.equals(mNowApi, getResources().getString(R.string.API_NAME_GET_POINT_LIST))) {
                    CallApiForGetPointList();
                };

                if(StringUtils.equals(mNowApi, getResources().getString(R.string.API_NAME_GET_COUPON_LIST))) {
                    CallApiForGetCoupontList();
                };

            } else {
                resetASMasterApiStatus();
                doLogoutbyError();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Every click first goes to the shared header, footer and menu handlers, then is matched
        // against this screen's own views.
        getPublicHeaderEvent(v, 1, 1);
        getPublicFooterEvent(v, 1);
        getPublicMenuEvent(v);

        if (v == mRlTabPoint) {
            setTabActive(1);
        }
        if (v == mRlTabCoupon) {
            setTabActive(2);
        }
        if (v == mBarcode) {
            changeLightFull();
        }
    }

    @Override
    public void setRankAction() {
        super.setRankAction();
        // Colours, label and logo are picked from the stored rank code; a code outside the four
        // cases leaves the views as the layout or an earlier call set them.
        String rank = getRankFromSp();
        switch (rank) {
            case "00":
                mTvPointNumPoint.setTextColor(getResources().getColor(R.color.rank_standard_color));
                mRlRankArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_standard_view_color_change));
                mTvRankTxt.setText("STANDARD");
                mRlRankImgArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_view_color_change));
                mIvPointRank.setImageDrawable(getResources().getDrawable(R.drawable.parts_05_logo2_bk));
                break;
            case "01":
                mTvPointNumPoint.setTextColor(getResources().getColor(R.color.rank_silver_color));
                mRlRankArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_silver_view_color_change));
                mTvRankTxt.setText("SILVER");
                mRlRankImgArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_silver_view_color_change));
                mIvPointRank.setImageDrawable(getResources().getDrawable(R.drawable.parts_05_logo2_wh));
                break;
            case "02":
                mTvPointNumPoint.setTextColor(getResources().getColor(R.color.rank_gold_color));
                mRlRankArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_gold_view_color_change));
                mTvRankTxt.setText("GOLD");
                mRlRankImgArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_gold_view_color_change));
                mIvPointRank.setImageDrawable(getResources().getDrawable(R.drawable.parts_05_logo2_wh));
                break;
            case "04":
                mTvPointNumPoint.setTextColor(getResources().getColor(R.color.rank_black_color));
                mRlRankArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_black_view_color_change));
                mTvRankTxt.setText("BLACK");
                mRlRankImgArea.setBackgroundDrawable(getResources().getDrawable(R.drawable.rank_black_view_color_change));
                mIvPointRank.setImageDrawable(getResources().getDrawable(R.drawable.parts_05_logo2_bk));
                break;
        }
    }

    private void setTabActive(int tab_num) {
        // Both tabs are reset to the inactive state first, so only the selected one ends up
        // visible and highlighted. A tab number other than 1 or 2 leaves both lists hidden and the
        // tab areas unchanged.
        mLvPointList.setVisibility(View.GONE);
        mLvCouponList.setVisibility(View.GONE);
        mRlTabPoint.setClickable(true);
        mRlTabCoupon.setClickable(true);
        mRlTabPoint.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_left_off));
        mRlTabCoupon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_right_off));
        mTvTabCouponTxt.setTextColor(getResources().getColor(R.color.default_text_color));

        switch (tab_num) {
            case 1:
                mLvPointList.setVisibility(View.VISIBLE);
                // The active tab is made unclickable, so tapping it again does nothing.
                mRlTabPoint.setClickable(false);
                mRlTabPoint.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_left_on));
                mRlTab1Area.setVisibility(View.VISIBLE);
                mRlTab2Area.setVisibility(View.GONE);
                break;
            case 2:
                mLvCouponList.setVisibility(View.VISIBLE);
                mRlTabCoupon.setClickable(false);
                mRlTabCoupon.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_right_on));
                mTvTabCouponTxt.setTextColor(getResources().getColor(R.color.default_white_text_color));
                mRlTab1Area.setVisibility(View.GONE);
                mRlTab2Area.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Sends one point-list page request to the Form endpoint; the "key" parameter carries JSON
     * with the action, member number, page size and page number on top of the base parameters.
     */
    private void CallApiForGetPointList() {
        showProcessDialog(this, "", "");
        // 対象URL
        String apiUrlHead = getApiPath() + "Form";

        //共通パラメータの設定
        Map<String, String> params = getBaseParams();

        //個別パラメータの設定
        JSONObject jo = new JSONObject();

        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_POINT_LIST));
            jo.put("MemberNumber", getUserID());
            jo.put("Limit", getResources().getInteger(R.integer.pageLimit));
            // The page sent is the value before the increment below: with mPointPage at 1, page 1
            // is requested and the counter becomes 2.
            jo.put("Page", mPointPage);

            mPointPage++;

            params.put("key", addCommonParameter(jo).toString());

            // 通信
            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    PointActivity.this,
                    getResources().getString(R.string.API_NAME_GET_POINT_LIST),
                    getApplicationContext());
            caa.setAPIParams(params);
            // The reply comes back through callAPIFinish with this API name as its tag, which is
            // how it is routed to afterApiForGetPointList.
            caa.execute(apiUrlHead);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void CallApiForGetCoupontList() {
        // 対象URL
        String apiUrlHead = getApiPath() + "Form";

        //共通パラメータの設定
        Map<String, String> params = getBaseParams();

        //個別パラメータの設定
        JSONObject jo = new JSONObject();

        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_COUPON_LIST));
            jo.put("MemberNumber", getUserID());
            jo.put("Limit", getResources().getInteger(R.integer.pageLimit));
            // The coupon counter is incremented after the key is built but before sending. As for
            // points, the page sent is the pre-increment value, and afterApiForGetCouponList sees
            // the counter one ahead.
            jo.put("Page", mCouponPage);

            params.put("key", addCommonParameter(jo).toString());
            mCouponPage++;
            // 通信
            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    PointActivity.this,
                    getResources().getString(R.string.API_NAME_GET_COUPON_LIST),
                    getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Point List
     */

    static class PointViewHolder {
        /**
         * Holds a row's views so that findViewById runs only when a row layout is first inflated.
         */
        TextView mTvDate;
        TextView mTvPointType;
        TextView mTvPointPt;
        TextView mTvPoint;
    }

    /**
     * Serves rows from the static mPointDataList; getItemId returns 0 for every row.
     */
    private class PointListAdapter extends BaseAdapter {
        public int getCount() {
            return mPointDataList.size();
        }

        public Object getItem(int position) {
            return mPointDataList.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            PointViewHolder holder;
            // convertViewは使いまわしされている可能性があるのでnullの時だけ新しく作る
            if (v == null) {
                // A recycled row already carries its holder in its tag; only a new row is inflated
                // and has its views looked up.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.layout_listview_point, null);

                // ViewHolderを生成
                holder = new PointViewHolder();
                holder.mTvDate = (TextView) v.findViewById(R.id.tv_date);
                holder.mTvPointType = (TextView) v.findViewById(R.id.tv_point_type);
                holder.mTvPointPt = (TextView) v.findViewById(R.id.tv_point_pt);
                holder.mTvPoint = (TextView) v.findViewById(R.id.tv_point);

                // Tagを保存
                v.setTag(holder);
            } else {
                // ViewHolderを取得
                holder = (PointViewHolder) v.getTag();
            }

            PointList tmpdata = (PointList) getItem(position);

            holder.mTvDate.setText(tmpdata.get_date());
            holder.mTvPointType.setText(tmpdata.get_point_type());
            // The point value is passed through getConmaNumber from the base activity before
            // display; mTvPointPt is left as inflated.
            holder.mTvPoint.setText(PointActivity.this.getConmaNumber(tmpdata.get_point()));

            return v;
        }
    }

    //Coupon Adapter
    static class CouponViewHolder {
        TextView mTvDate;
        TextView mTvPointTrade;
        TextView mTvPointPt;
        TextView mTvPoint;
        TextView mTvPointSumPt;
        TextView mTvPointSum;
    }

    /**
     * Serves rows from the static mCouponDataList, reusing row views through CouponViewHolder the
     * same way as the point adapter.
     */
    private class CouponListAdapter extends BaseAdapter {
        public int getCount() {
            return mCouponDataList.size();
        }

        public Object getItem(int position) {
            return mCouponDataList.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            CouponViewHolder holder;
            // convertViewは使いまわしされている可能性があるのでnullの時だけ新しく作る
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.layout_listview_point_coupon, null);

                // ViewHolderを生成
                holder = new CouponViewHolder();
                holder.mTvDate = (TextView) v.findViewById(R.id.tv_date);
                holder.mTvPointTrade = (TextView) v.findViewById(R.id.tv_point_trade);
                holder.mTvPoint = (TextView) v.findViewById(R.id.tv_point);
                holder.mTvPointPt = (TextView) v.findViewById(R.id.tv_point_pt);
                holder.mTvPointSumPt = (TextView) v.findViewById(R.id.tv_point_sum_pt);
                holder.mTvPointSum = (TextView) v.findViewById(R.id.tv_point_sum);

                // Tagを保存
                v.setTag(holder);
            } else {
                // ViewHolderを取得
                holder = (CouponViewHolder) v.getTag();
            }

            CouponList tmpdata = (CouponList) getItem(position);

            Log.d("astest", "astest tmpdata.get_date()=" + tmpdata.get_date()
                    + "tmpdata.get_shop_name()=" + tmpdata.get_shop_name()
                    + "tmpdata.get_point()=" + tmpdata.get_point());

            holder.mTvDate.setText(tmpdata.get_date());
            holder.mTvPointTrade.setText(tmpdata.get_coupon_type());

            // The shop name goes into the mTvPoint slot, formatted by getConmaNumber, while a null
            // or empty name leaves the slot blank. mTvPointPt is hidden in both branches.
            if (StringUtils.isEmpty(tmpdata.get_shop_name())) {
                holder.mTvPointPt.setVisibility(View.GONE);
                holder.mTvPoint.setText("");
            } else {
                holder.mTvPointPt.setVisibility(View.GONE);
                holder.mTvPoint.setText(PointActivity.this.getConmaNumber(tmpdata.get_shop_name()));
            }

            // The row's point value goes into the sum slot.
            holder.mTvPointSum.setText(PointActivity.this.getConmaNumber(tmpdata.get_point()));

            return v;
        }
    }



    /**
     * APIコールの結果取得をする。
     *
     * @param tag    API名
     * @param result APIの結果
     * @param error  エラー情報
     */
    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
        // Stays empty on success. Any branch that sets it marks the reply as failed, which
        // triggers the page rollback at the end of this method.
        String errorMessage = "";
        String errorTitle = "エラー";
        try {
            // Rows are handled only when there are no errors, a result, Result equal to "true" and
            // a Data object. Anything else shows an alert or the offline screen.
            if (error.size() == 0 && result != null) {

                if (!result.isNull("Result")) {
                    if (StringUtils.equals("true", result.getString("Result"))) {

                        if (!result.isNull("Data")) {
                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_POINT_LIST), tag)) {
                                afterApiForGetPointList(result.getJSONObject("Data"));

                            } else if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_COUPON_LIST), tag)) {
                                afterApiForGetCouponList(result.getJSONObject("Data"));

                            } else {
                                // A successful reply whose tag names neither list API is still
                                // treated as an error.
                                errorMessage = "ネットワークエラーが発生しました";
                                showAlertDialog(PointActivity.this, errorTitle, errorMessage);

                            }
                        } else {
                            errorMessage = "ネットワークエラーが発生しました";
                            showAlertDialog(PointActivity.this, errorTitle, errorMessage);
                        }
                    } else {
                        errorMessage = "ネットワークエラーが発生しました";
                        showAlertDialog(PointActivity.this, errorTitle, errorMessage);
                    }
                } else {
                    errorMessage = "ネットワークエラーが発生しました";
                    showAlertDialog(PointActivity.this, errorTitle, errorMessage);
                }
            } else {
                boolean toOfflineFlag = false;
                if (error.size() != 0) {
                    //エラー時処理
                    for (int i = 0; i < error.size(); i++) {
                        ErrorInfo tmpError = error.get(i);

                        if (i != 0) {
                            errorMessage += "\n";
                        }

                        // An error with a code adds its message, one line per error, and an error
                        // with no code adds the generic network message. A code of "000" in any
                        // entry sends the screen offline instead of showing an alert.
                        if (tmpError.getCode() != null && !tmpError.getCode().isEmpty()) {
                            if (StringUtils.equals("000", tmpError.getCode())) {
                                toOfflineFlag = true;
                            }
                            errorMessage += tmpError.getMessage();
                        } else {
                            errorMessage += "ネットワークエラーが発生しました";
                        }
                    }

                    dismissProcessDialog();
                    if (toOfflineFlag) {
                        //このエラーはオフラインにする
                        intentToOffline();
                    } else {
                        // With errors but no "000" code, a reply that has a sysError key also goes
                        // offline; otherwise the joined messages are shown.
                        if (!result.has("sysError")) {
                            showAlertDialog(PointActivity.this, errorTitle, errorMessage);
                        } else {
                            intentToOffline();
                        }
                    }
                } else {
                    errorMessage = "ネットワークエラーが発生しました";
                    showAlertDialog(PointActivity.this, errorTitle, errorMessage);
                }

            }
        } catch (Exception e) {
            // Any exception thrown while reading the reply lands here as a network error,
            // including JSON or number parsing errors from the afterApiFor methods, so it also
            // triggers the rollback below.
            errorMessage = "ネットワークエラーが発生しました";
            showAlertDialog(PointActivity.this, errorTitle, errorMessage);
        }
        // A failure has set errorMessage: that list may ask for the same page again on the next
        // scroll.
        if (!errorMessage.isEmpty()) {
            // Worked case: the point request for page 3 fails. The counter went from 3 to 4 when
            // the request was sent and is set back to 3 here, and clearing sLoadingFlag lets the
            // next bottom scroll ask for page 3 again. Any tag other than the point API is handled
            // as the coupon list.
            if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_POINT_LIST), tag)) {
                sLoadingFlag = false;
                mPointPage--;
            } else {
                sLoadingFlag2 = false;
                mCouponPage--;
            }
        }
        // Cleared on every reply, success or failure, so either list may start its next load.
        mNowApi = "";
    }

    private void afterApiForGetPointList(JSONObject jo) throws JSONException {
        Log.d("", "astest point" + jo.toString());
        // This reply's row array is read from lowercase "data", while the coupon reply uses
        // "Data". The balance and Custom text replace the header values on every page.
        JSONArray ja = jo.getJSONArray("data");
        String point = jo.getString("Point");
        String custom = jo.getString("Custom");

        mTvCustom.setText(custom);
        mTvPointNumPoint.setText(point);

        // A row that fails to parse is logged and skipped; the rest are still appended after the
        // rows already shown.
        for (int i = 0; i < ja.length(); i++) {
            PointList item = new PointList();

            try {
                item.setPointList(ja.getJSONObject(i));
                mPointDataList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(mPointAdapter == null) {
            mPointAdapter = new PointListAdapter();
            mLvPointList.setAdapter(mPointAdapter);
        }

        mPointAdapter.notifyDataSetChanged();
        // A page shorter than limit marks the end: the flag stays true and no further load starts.
        // Example: with limit 20, a reply of 20 rows gives false, so the next bottom scroll loads
        // more, while 7 rows gives true.
        sLoadingFlag = limit > ja.length() ? true:false;

        // On success this closes the progress dialog opened when the load began.
        dismissProcessDialog();
    }

    private void afterApiForGetCouponList(JSONObject jo) throws JSONException {
        JSONArray ja;
        ja = jo.getJSONArray("Data");
        String totalPrice = jo.getString("Point");
        String totalCount = jo.getString("Count");

        // The totals come from the reply itself, not from counting rows, and are shown with
        // getConmaNumber formatting.
        mTvTotalPrice.setText(getConmaNumber(totalPrice));
        mTvTotalCount.setText(getConmaNumber(totalCount));

        for (int i = 0; i < ja.length(); i++) {
            CouponList item = new CouponList();
            try {
                item.setCouponList(ja.getJSONObject(i));
                mCouponDataList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The empty view appears when the server reports a total of "0"; nothing here hides it
        // again.
        if (StringUtils.equals(totalCount, "0")) {
            mRlCouponEmptyView.setVisibility(View.VISIBLE);
        }

        // mCouponPage is already one past the page just received, so (mCouponPage-1)*limit is the
        // number of rows requested so far. Example with limit 20 and a total of 45: after page 2,
        // 2*20=40 < 45 gives false, so more can load; after page 3, 60 >= 45 gives true. A
        // non-numeric Count throws here and is handled by callAPIFinish as an error.
        sLoadingFlag2 = (mCouponPage-1)*limit >= Integer.parseInt(totalCount)? true:false;

        // The adapter is rebuilt and attached if the static field is null, so the notify call
        // below always has an adapter.
        if(mCouponAdapter == null) {
            mCouponAdapter = new CouponListAdapter();
            mLvCouponList.setAdapter(mCouponAdapter);
        }
        mCouponAdapter.notifyDataSetChanged();
        dismissProcessDialog();
    }
}
