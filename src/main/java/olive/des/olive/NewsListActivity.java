/*
 * Shows three paged lists of promotion entries on switchable tabs, fetching one page at a time
 * from the promotion list API as the user reaches the bottom of a list. Reaching the end of a list
 * marks that tab busy, records it in mNowApi and starts a login check. afterCheckLoginMaster then
 * sends the page request for the tab held in mNowApi, and callAPIFinish either passes the returned
 * array to afterApiForGetNewArrivalList or reports the failure and rolls the page counter back.
 * Returned entries are sorted into three static lists by their own type field, and the adapters
 * read those lists directly. An empty mNowApi is the shared gate that keeps at most one page
 * request in flight across all tabs.
 */
package olive.des.olive;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.model.NewsList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends AsMasterActivity {

    private RelativeLayout mRlTabNewArrival;
    private RelativeLayout mRlTabCoupon;
    private RelativeLayout mRlTabNews;
    private TextView mTvTabNewArrivalTxt;
    private TextView mTvTabCouponTxt;
    private TextView mTvTabNewsTxt;
    private ListView mLvNewArrivalList;
    private ListView mLvCouponList;
    private ListView mLvNewsList;

    /**
     * Page size sent as Limit in every request and compared with the length of each returned
     * array; a reply exactly this long is taken to mean more pages may follow.
     */
    private int limit;

    /**
     * Next page number to request for each tab, starting at 1. CallApiForGetNewArrivalList sends
     * the current value and then increments it, and callAPIFinish decrements it again when that
     * request fails.
     */
    private int type1Page = 1;
    private int type2Page = 1;
    private int type3Page = 1;

    /**
     * Tab whose page load is in progress, holding one of mTab1 to mTab3, or empty when none is.
     * The scroll listeners only start a load while it is empty, and afterCheckLoginMaster and
     * callAPIFinish switch on it.
     */
    private String mNowApi = "";

    /**
     * Per-tab busy flags, set when a load starts. A flag is cleared again only after a failed
     * request, or after a reply of exactly limit entries whose last entry belongs to that tab. A
     * shorter page therefore stops further loads for that tab in this activity instance.
     */
    private boolean sLoadingFlag = false;
    private boolean sLoadingFlag2 = false;
    private boolean sLoadingFlag3 = false;

    /**
     * These are compile-time constants because they are final fields initialised with literals,
     * which is what lets the switch statements use them as case labels; each also names the tab
     * stored in mNowApi.
     */
    private final String mTab1 = "newArrival";
    private final String mTab2 = "coupon";
    private final String mTab3 = "news";

    private static final String LOG_TAG = "NEWS LIST";

    /**
     * Adapters and data lists are static, so they outlive a single activity instance; onCreate
     * clears the lists and replaces the adapters so each new screen starts empty and binds to its
     * own views.
     */
    static NewArrivalListAdapter mNewArrivalAdapter;
    static CouponListAdapter mCouponAdapter;
    static NewsListAdapter mNewsAdapter;

    static List<NewsList> mNewArrivalDataList = new ArrayList<>();
    static List<NewsList> mCouponDataList = new ArrayList<>();
    static List<NewsList> mNewsDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_list);
        // The header is set again below, with a different first argument, when a positive tab
        // extra arrives and isMenuBtn is false.
        setPulicHeader(1, "NewsList", 1);
        // ページあたりのリスト表示数を取得
        limit = getResources().getInteger(R.integer.pageLimit);
        mLvNewArrivalList = (ListView) findViewById(R.id.lv_new_arrival_list);
        mLvCouponList = (ListView) findViewById(R.id.lv_coupon_list);
        mLvNewsList = (ListView) findViewById(R.id.lv_news_list);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // フッター追加.
        View footer = inflater.inflate(R.layout.layout_listview_footer, null);
        // Each list needs its own inflated footer view. The footer counts in totalItemCount for
        // the scroll check and sits at the position equal to the data size, which the item click
        // listeners skip.
        View footer2 = inflater.inflate(R.layout.layout_listview_footer, null);
        View footer3 = inflater.inflate(R.layout.layout_listview_footer, null);
        mLvNewArrivalList.addFooterView(footer);
        mLvCouponList.addFooterView(footer2);
        mLvNewsList.addFooterView(footer3);


        //各リストデータをクリア
        mNewArrivalDataList.clear();
        // Because the lists are static, entries from an earlier instance would otherwise still
        // show, and the new page counters starting at 1 would append page 1 again after them.
        mCouponDataList.clear();
        mNewsDataList.clear();

        mNewArrivalAdapter = new NewArrivalListAdapter();
        mLvNewArrivalList.setAdapter(mNewArrivalAdapter);
        mLvNewArrivalList.setOnItemClickListener(informationItemClickListener);

        mCouponAdapter = new CouponListAdapter();
        mLvCouponList.setAdapter(mCouponAdapter);
        mLvCouponList.setOnItemClickListener(blogItemClickListener);

        mNewsAdapter = new NewsListAdapter();
        mLvNewsList.setAdapter(mNewsAdapter);
        mLvNewsList.setOnItemClickListener(messageItemClickListener);

        // タブイベントセット
        mRlTabNewArrival = (RelativeLayout) findViewById(R.id.rl_tab_new_arrival);
        // Tab taps are routed to this activity's onClick; setTabActive later makes the active tab
        // unclickable.
        mRlTabNewArrival.setClickable(true);
        mRlTabNewArrival.setOnClickListener(this);
        mRlTabCoupon = (RelativeLayout) findViewById(R.id.rl_tab_coupon);
        mRlTabCoupon.setClickable(true);
        mRlTabCoupon.setOnClickListener(this);
        mRlTabNews = (RelativeLayout) findViewById(R.id.rl_tab_news);
        mRlTabNews.setClickable(true);
        mRlTabNews.setOnClickListener(this);
        mTvTabNewArrivalTxt = (TextView) findViewById(R.id.tv_tab_new_arrival_txt);
        mTvTabCouponTxt = (TextView) findViewById(R.id.tv_tab_coupon_txt);
        mTvTabNewsTxt = (TextView) findViewById(R.id.tv_tab_news_txt);

        mLvNewArrivalList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer row is included in totalItemCount, so an empty list already satisfies
                // this when only the footer is visible (1 == 0 + 1). With 20 entries plus the
                // footer, it becomes true once the footer row is on screen.
                boolean isLastItemVisible = totalItemCount == firstVisibleItem + visibleItemCount;

                Log.d("","isLastItemVisible=" + isLastItemVisible + "/sLoadingFlag" + sLoadingFlag + "/mNowApi" + mNowApi);

                //「最終行に到達」を検出するロジック

                if (isLastItemVisible && !sLoadingFlag && StringUtils.equals("", mNowApi)) {
                    // The busy flag and mNowApi are set before the dialog and login check so that
                    // further onScroll calls during the load fail the guard; the request itself is
                    // sent later from afterCheckLoginMaster.
                    sLoadingFlag = true;
                    mNowApi = mTab1;

                    showProcessDialog();
                    resetASMasterApiStatus();
                    checkLoginStatus();
                }
            }
        });


        // Same end-of-list logic as the first list, using sLoadingFlag2 and recording mTab2 so
        // that afterCheckLoginMaster requests PromotionType 2.
        mLvCouponList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean isLastItemVisible = totalItemCount == firstVisibleItem + visibleItemCount;

                Log.d("","isLastItemVisible=" + isLastItemVisible + "/sLoadingFlag2" + sLoadingFlag2 + "/mNowApi" + mNowApi);

                //「最終行に到達」を検出するロジック
                if (isLastItemVisible && !sLoadingFlag2 && StringUtils.equals("", mNowApi)) {
                    sLoadingFlag2 = true;
                    mNowApi = mTab2;
                    showProcessDialog();
                    resetASMasterApiStatus();
                    checkLoginStatus();
                }
            }
        });


        // Same end-of-list logic for the third list, using sLoadingFlag3 and recording mTab3 so
        // that afterCheckLoginMaster requests PromotionType 3.
        mLvNewsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean isLastItemVisible = totalItemCount == firstVisibleItem + visibleItemCount;

                Log.d("","isLastItemVisible=" + isLastItemVisible + "/sLoadingFlag3" + sLoadingFlag3 + "/mNowApi" + mNowApi);

                //「最終行に到達」を検出するロジック
                if (isLastItemVisible && !sLoadingFlag3 && StringUtils.equals("", mNowApi)) {
                    sLoadingFlag3 = true;
                    mNowApi = mTab3;
                    showProcessDialog();
                    resetASMasterApiStatus();
                    checkLoginStatus();
                }
            }
        });

        // The tab extra picks the initial tab, with 0 or absent meaning the first tab. The url or
        // id extras only take effect with a positive tab, and then forward straight on to another
        // screen.
        Intent newIntent = getIntent();
        int num = newIntent.getIntExtra("tab", 0);
        String promotionId = newIntent.getStringExtra("id");
        String url = newIntent.getStringExtra("url");

        // Defaults to true, so callers that omit it get the same header call that onCreate made
        // above.
        boolean isMenuBtn = newIntent.getBooleanExtra("isMenuBtn", true);

        Log.d(LOG_TAG, "NewsListActivity num = " + num + " promotionId = " + promotionId + " url = " + url);

        if (num > 0) {
            setTabActive(num);

            if (isMenuBtn) {
                setPulicHeader(1, "NewsList", 1);
            } else {
                setPulicHeader(2, "NewsList", 1);
            }

            // A non-empty url wins over id. Either forward returns early, so setLandBarcodeArea is
            // skipped on that path. Example: tab=2 with a url selects tab 2 and then opens
            // WebViewActivity with that url.
            if (!StringUtils.isEmpty(url)) {
                Intent intent = new Intent(getApplication(), WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "WebViewActivity");
                intent.putExtra("isMenuBtn", false);
                startActivity(intent);
                return;
            } else if (StringUtils.isNotEmpty(promotionId)) {
                Intent detailIntent = new Intent(getApplication(), NewsDetailActivity.class);
                detailIntent.putExtra("id", promotionId);
                startActivity(detailIntent);
                return;
            }

        } else {
            // With no positive tab extra, the first list is shown.
            setTabActive(1);
        }

        setLandBarcodeArea();
    }

    /**
     * Called from onResume. readAllUnReadPromotion runs first, and setBell is called in both
     * branches, so the bell is refreshed whatever it returns.
     */
    private void readAllAndSetBell() {
        if (readAllUnReadPromotion()) {
            // 未読アイコン表示
            setBell();
        } else {
            setBell();
        }
    }

    private void showProcessDialog() {
        showProcessDialog(this, "", "");
    }

    /**
     * Continues a page load once the login check reports. A status of 0 or below does nothing
     * more, 1 sends the page request for the tab in mNowApi, and any other positive value logs
     * out.
     */
    @Override
    public void afterCheckLoginMaster(int status) {
        super.afterCheckLoginMaster(status);

        if (status <= 0) return;
        if (status == 1) {
            resetASMasterApiStatus();

            // mNowApi chooses the PromotionType; an empty mNowApi matches no case and sends
            // nothing.
            switch (mNowApi) {

                // お知らせ一覧取得
                case mTab1:
                    CallApiForGetNewArrivalList("1");
                    break;

                // ブログ一覧取得
                case mTab2:
                    CallApiForGetNewArrivalList("2");
                    break;

                // お知らせ一覧取得
                case mTab3:
                    CallApiForGetNewArrivalList("3");
                    break;

                default:
                    break;
            }

        } else {
            resetASMasterApiStatus();
            doLogoutbyError();
        }
    }

    /**
     * Runs on every return to the screen. The lists and page counters are kept, so coming back
     * does not reload them.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setRankAction();

        setPublicFooter(3);

        readAllAndSetBell();
    }

    /**
     * Every check runs for every click. The header, footer and menu handlers receive each view,
     * and the tab checks switch lists only when the view is one of the three tab layouts.
     */
    @Override
    public void onClick(View v) {
        if (v == mPublicHeaderMenuBtn) {
            getPublicHeaderEvent(v, 1, 1);
        }
        if (v == mPublicHeaderBackBtn) {
            getPublicHeaderEvent(v, 0, 1);
        }


        getPublicFooterEvent(v, 1);

        getPublicMenuEvent(v);
        if (v == mRlTabNewArrival) {
            setTabActive(1);
        }
        if (v == mRlTabCoupon) {
            setTabActive(2);
        }
        if (v == mRlTabNews) {
            setTabActive(3);
        }

    }

    @Override
    public void setRankAction() {

        super.setRankAction();

        String rank = getRankFromSp();

        switch (rank) {
            case "00":
                break;
            case "01":
                break;
            case "02":
                break;
            case "04":
                break;

            default:
                break;
        }
    }

    /**
     * Positions at or beyond the list size belong to the footer row and are ignored; with 20
     * entries, the footer is position 20.
     */
    private AdapterView.OnItemClickListener informationItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (i >= mNewArrivalDataList.size()) {
                return;
            }
            // A linkUrl that URLUtil accepts opens in WebViewActivity. Anything else, including an
            // empty link, opens NewsDetailActivity with the entry's id.
            if (URLUtil.isValidUrl(mNewArrivalDataList.get(i).getLinkUrl())) {
                Intent intent = new Intent(getApplication(), WebViewActivity.class);
                intent.putExtra("url", mNewArrivalDataList.get(i).getLinkUrl());
                intent.putExtra("title", "Information");
                intent.putExtra("isMenuBtn", false);
                startActivity(intent);
            } else {
                String tmpId = mNewArrivalDataList.get(i).get_id();
                Intent intent = new Intent(getApplication(), NewsDetailActivity.class);
                intent.putExtra("id", tmpId);
                startActivity(intent);
            }
            // The slide transition is applied after either startActivity call.
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    /**
     * Same routing as the first list, reading mCouponDataList and titling the web view Blog.
     */
    private AdapterView.OnItemClickListener blogItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (i >= mCouponDataList.size()) {
                return;
            }
            if (URLUtil.isValidUrl(mCouponDataList.get(i).getLinkUrl())) {
                Intent intent = new Intent(getApplication(), WebViewActivity.class);
                intent.putExtra("url", mCouponDataList.get(i).getLinkUrl());
                intent.putExtra("title", "Blog");
                intent.putExtra("isMenuBtn", false);
                startActivity(intent);

            } else {
                String tmpId = mCouponDataList.get(i).get_id();
                Intent intent = new Intent(getApplication(), NewsDetailActivity.class);
                intent.putExtra("id", tmpId);
                startActivity(intent);
            }
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    /**
     * Same routing again for mNewsDataList, with the web view titled Message.
     */
    private AdapterView.OnItemClickListener messageItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (i >= mNewsDataList.size()) {
                return;
            }
            if (URLUtil.isValidUrl(mNewsDataList.get(i).getLinkUrl())) {
                Intent intent = new Intent(getApplication(), WebViewActivity.class);
                intent.putExtra("url", mNewsDataList.get(i).getLinkUrl());
                intent.putExtra("title", "Message");
                intent.putExtra("isMenuBtn", false);
                startActivity(intent);

            } else {
                String tmpId = mNewsDataList.get(i).get_id();
                Intent intent = new Intent(getApplication(), NewsDetailActivity.class);
                intent.putExtra("id", tmpId);
                startActivity(intent);
            }
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    /**
     * タブ画面切り替え
     *
     * @param tab_num タブ番号
     */
    private void setTabActive( int tab_num ) {
        // Everything is first reset to the inactive state, so exactly one list is visible
        // afterwards for tab numbers 1 to 3. Any other value leaves all three lists hidden and no
        // tab highlighted.
        mLvNewArrivalList.setVisibility(View.GONE);
        mLvCouponList.setVisibility(View.GONE);
        mLvNewsList.setVisibility(View.GONE);
        mRlTabNewArrival.setClickable(true);
        mRlTabCoupon.setClickable(true);
        mRlTabNews.setClickable(true);

        mRlTabNewArrival.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_left_off));
        mRlTabCoupon.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_center_off));
        mRlTabNews.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_right_off));
        mTvTabNewArrivalTxt.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_text_color));
        mTvTabCouponTxt.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_text_color));
        mTvTabNewsTxt.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_text_color));

        switch (tab_num) {
            case 1:
                mLvNewArrivalList.setVisibility(View.VISIBLE);
                // The active tab is made unclickable so tapping it again does nothing.
                mRlTabNewArrival.setClickable(false);
                mRlTabNewArrival.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_left_on));
                mTvTabNewArrivalTxt.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_white_text_color));
                break;
            case 2:
                mLvCouponList.setVisibility(View.VISIBLE);
                mRlTabCoupon.setClickable(false);
                mRlTabCoupon.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_center_on));
                mTvTabCouponTxt.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_white_text_color));
                break;
            case 3:
                mLvNewsList.setVisibility(View.VISIBLE);
                mRlTabNews.setClickable(false);
                mRlTabNews.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.tab_right_on));
                mTvTabNewsTxt.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_white_text_color));
                break;
            default:
                break;
        }
    }

    /**
     * Sends one page request of the given type ("1" to "3") and advances that type's page counter
     * at once, before any reply arrives; callAPIFinish undoes the advance if the request fails.
     * Example: with type2Page at 3, the request carries Page 3 and the counter becomes 4.
     */
    private void CallApiForGetNewArrivalList(String promotionType) {
        showProcessDialog(this, "", "");

        // The request goes to getApiPath() plus "Form". The JSON payload, after passing through
        // addCommonParameter, is serialised into the single key parameter.
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();
        JSONObject jo = new JSONObject();
        try {
            // API 名
            jo.put("action", getResources().getString(R.string.API_NAME_GET_PROMOTION_LIST));
            jo.put("MemberNumber", getUserID());
            //PromotionType 1:information 2:blog 3:message
            jo.put("PromotionType", promotionType);
            jo.put("Limit", limit);

            // A type other than 1 to 3 sends no Page field and advances no counter.
            if (StringUtils.equals("1", promotionType)) {
                jo.put("Page", type1Page);
                type1Page++;

            } else if (StringUtils.equals("2", promotionType)) {
                jo.put("Page", type2Page);
                type2Page++;

            } else if (StringUtils.equals("3", promotionType)) {
                jo.put("Page", type3Page);
                type3Page++;

            }

            params.put("key", addCommonParameter(jo).toString());
            // パラメータのセット
            CallAPIAsyncTask caa = new CallAPIAsyncTask(this, getResources().getString(R.string.API_NAME_GET_PROMOTION_LIST), getApplicationContext());
            // The tag given to the task is the API name, which callAPIFinish compares with to
            // route the reply to afterApiForGetNewArrivalList.
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);

        } catch (Resources.NotFoundException | JSONException e) {
            // On a missing resource or a JSON failure, nothing is sent and the stack trace is only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * Appends one page of entries to the lists and refreshes the adapters. mNowApi is cleared
     * first, so callAPIFinish does not roll this tab back and another tab may start loading.
     */
    private void afterApiForGetNewArrivalList(JSONArray ja) throws JSONException {
        mNowApi = "";
        Log.d("NewsListActivity", "CallApiForGetNewArrivalList ja = " + ja.toString(4));

        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);

            NewsList item = new NewsList();
            item.setNewList(jo);

            // Each entry goes to the list matching its own type field, not the type that was
            // requested; an entry of any other type is parsed and dropped.
            if (StringUtils.equals(item.get_type(), "1")) {
                mNewArrivalDataList.add(item);

                // The busy flag is lifted only when this entry is the last in the array and the
                // array holds exactly limit entries. Example with limit 10: a reply of 10 ending
                // in a type 1 entry clears sLoadingFlag so the next page can load, while a reply
                // of 7 leaves it set.
                if ((i + 1) == ja.length() && limit == ja.length()) {
                    sLoadingFlag = false;
                }
                Log.d("astest", "astest " + i + " / " + ja.length());
            }

            if (StringUtils.equals(item.get_type(), "2")) {
                mCouponDataList.add(item);

                if ((i + 1) == ja.length() && limit == ja.length()) {
                    sLoadingFlag2 = false;
                }
                Log.d("astest", "astest " + i + " / " + ja.length());
            }

            if (StringUtils.equals(item.get_type(), "3")) {
                mNewsDataList.add(item);

                if ((i + 1) == ja.length() && limit == ja.length()) {
                    sLoadingFlag3 = false;
                }
                Log.d("astest", "astest " + i + " / " + ja.length());
            }
        }

        // The adapters are normally created in onCreate; these checks only recreate and rebind any
        // that are null.
        if (mNewArrivalAdapter == null) {
            mNewArrivalAdapter = new NewArrivalListAdapter();
            mLvNewArrivalList.setAdapter(mNewArrivalAdapter);
            mLvNewArrivalList.setOnItemClickListener(informationItemClickListener);
        }
        if (mCouponAdapter == null) {
            mCouponAdapter = new CouponListAdapter();
            mLvCouponList.setAdapter(mCouponAdapter);
            mLvCouponList.setOnItemClickListener(blogItemClickListener);
        }
        if (mNewsAdapter == null) {
            mNewsAdapter = new NewsListAdapter();
            mLvNewsList.setAdapter(mNewsAdapter);
            mLvNewsList.setOnItemClickListener(messageItemClickListener);
        }

        // All three adapters are notified whatever types arrived, since entries may have been
        // added to any of the lists.
        mNewArrivalAdapter.notifyDataSetChanged();
        mCouponAdapter.notifyDataSetChanged();
        mNewsAdapter.notifyDataSetChanged();


        dismissProcessDialog();
    }

    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {

        // アラートタイトル
        String title = "エラー";
        // アラートメッセージ
        String message = "";
        // Success needs no errors, a non-null result, Result equal to "true", Data present, and a
        // tag matching the promotion list API. Anything else shows an alert or the offline screen.
        try {
            if (error.size() == 0 && result != null) {
                if (!result.isNull("Result")) {
                    if (StringUtils.equals("true", result.getString("Result"))) {
                        if (!result.isNull("Data")) {
                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_PROMOTION_LIST), tag)) {
                                afterApiForGetNewArrivalList(result.getJSONArray("Data"));
                            } else {
                                message = "ネットワークエラーが発生しました";
                                showAlertDialog(NewsListActivity.this, title, message);
                            }
                        } else {
                            message = "ネットワークエラーが発生しました";
                            showAlertDialog(NewsListActivity.this, title, message);
                        }
                    } else {
                        message = "ネットワークエラーが発生しました";
                        showAlertDialog(NewsListActivity.this, title, message);
                    }
                } else {
                    message = "ネットワークエラーが発生しました";
                    showAlertDialog(NewsListActivity.this, title, message);
                }
            } else if (error.size() != 0) {
                // Messages from all errors are joined with line breaks, and an error without a
                // code contributes the generic network message instead. Example: one coded error
                // followed by one uncoded error gives the coded message, a line break, then the
                // generic message.
                boolean toOfflineFlag = false;
                for (int i = 0; i < error.size(); i++) {
                    ErrorInfo tmpError = error.get(i);
                    if (i != 0) {
                        message += "\n";
                    }
                    // Code 000 on any error sends the user to the offline screen instead of
                    // showing an alert.
                    if (tmpError.getCode() != null && !tmpError.getCode().isEmpty()) {
                        if (StringUtils.equals("000", tmpError.getCode())) {
                            toOfflineFlag = true;
                        }
                        message += tmpError.getMessage();
                    } else {
                        message += "ネットワークエラーが発生しました";
                    }
                }

                dismissProcessDialog();
                if (toOfflineFlag) {
                    intentToOffline();
                } else if (!result.has("sysError")) {
                    showAlertDialog(NewsListActivity.this, title, message);
                } else {
                    intentToOffline();
                }
            } else {
                message = "ネットワークエラーが発生しました";
                showAlertDialog(NewsListActivity.this, title, message);
            }
        } catch (Exception e) {
            // Any exception while reading the reply, including JSONException from
            // afterApiForGetNewArrivalList, ends in the generic alert and then still reaches the
            // switch below.
            message = "ネットワークエラーが発生しました";
            showAlertDialog(NewsListActivity.this, title, message);
        }
        // A success has cleared mNowApi. After a failure the tab may ask for the same page again
        // on the next scroll, and any tab may load.
        switch (mNowApi) {
            // Example: a failed request for the first tab sent Page 1 and left type1Page at 2.
            // This case sets it back to 1 and clears sLoadingFlag, so the next end-of-list scroll
            // asks for page 1 again.
            case mTab1:
                sLoadingFlag = false;
                type1Page--;
                break;
            case mTab2:
                sLoadingFlag2 = false;
                type2Page--;
                break;
            case mTab3:
                sLoadingFlag3 = false;
                type3Page--;
                break;
            default:
                break;
        }
        mNowApi = "";
    }

    /**
     * お知らせ リスト
     *
     */
    private class NewsListAdapter extends BaseAdapter {

        /* (非 Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // The footer row is not counted here; the ListView wraps this adapter and adds the
            // footer after these rows.
            return mNewsDataList.size();
        }

        /* (非 Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return mNewsDataList.get(position);
        }

        /* (非 Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /* (非 Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row is inflated only when no convertView is given, and its
            // view lookups are cached in a holder stored as the row's tag.
            View v = convertView;

            NewsListViewHolder holder;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.layout_listview_new_arrival, null);
                holder = new NewsListViewHolder();
                holder.mTvDate = (TextView) v.findViewById(R.id.tv_date);
                holder.mTvTitle = (TextView) v.findViewById(R.id.tv_title);
                holder.mTvDetail = (TextView) v.findViewById(R.id.tv_detail);
                holder.img = (ImageView) v.findViewById(R.id.iv_news_image);
                v.setTag(holder);
            } else {
                holder = (NewsListViewHolder) v.getTag();
            }
            NewsList nl = (NewsList) this.getItem(position);

            holder.mTvDate.setText(nl.get_date());
            holder.mTvTitle.setText(nl.get_title());
            holder.mTvDetail.setText(nl.get_detail_nonhtml());

            // The image is cleared on every bind, so a recycled row does not keep the previous
            // entry's picture while the new one loads, or when this entry has no usable image.
            holder.img.setImageResource(android.R.color.transparent);
            holder.img.setTag("" + position);

            // Only a non-empty, valid URL is loaded, with Picasso resizing to 135 by 135 pixels
            // and centre-cropping; otherwise the row stays transparent.
            if (!StringUtils.equals("", nl.get_img())) {
                if (URLUtil.isValidUrl(nl.get_img())) {
                    Picasso.with(getApplicationContext()).load(nl.get_img()).resize(135, 135).centerCrop().into(holder.img);
                }
            }
            return v;
        }
    }

    /**
     * お知らせ ViewHolder
     *
     */
    static class NewsListViewHolder {
        /**
         * View references cached per row by NewsListAdapter.
         */
        TextView mTvDate;
        TextView mTvTitle;
        TextView mTvDetail;
        ImageView img;
    }

    /**
     * ブログ リスト
     *
     */
    private class CouponListAdapter extends BaseAdapter {

        /* (非 Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // Same count rule as the other adapters, over mCouponDataList.
            return mCouponDataList.size();
        }

        /* (非 Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return mCouponDataList.get(position);
        }

        /* (非 Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /* (非 Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same recycling, image clearing and Picasso loading as NewsListAdapter.getView, using
            // the shared row layout with CouponListViewHolder.
            View v = convertView;

            CouponListViewHolder holder;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.layout_listview_new_arrival, null);
                holder = new CouponListViewHolder();
                holder.mTvDate = (TextView) v.findViewById(R.id.tv_date);
                holder.mTvTitle = (TextView) v.findViewById(R.id.tv_title);
                holder.mTvDetail = (TextView) v.findViewById(R.id.tv_detail);
                holder.img = (ImageView) v.findViewById(R.id.iv_news_image);
                v.setTag(holder);
            } else {
                holder = (CouponListViewHolder) v.getTag();
            }
            NewsList nl = (NewsList) this.getItem(position);

            holder.mTvDate.setText(nl.get_date());
            holder.mTvTitle.setText(nl.get_title());
            holder.mTvDetail.setText(nl.get_detail_nonhtml());

            holder.img.setImageResource(android.R.color.transparent);
            holder.img.setTag("" + position);

            if (!StringUtils.equals("", nl.get_img())) {
                if (URLUtil.isValidUrl(nl.get_img())) {
                    Picasso.with(getApplicationContext()).load(nl.get_img()).resize(135, 135).centerCrop().into(holder.img);
                }
            }

            return v;
        }
    }

    /**
     * ブログ ViewHolder
     *
     */
    static class CouponListViewHolder {
        /**
         * View references cached per row by CouponListAdapter.
         */
        TextView mTvDate;
        TextView mTvTitle;
        TextView mTvDetail;
        ImageView img;
    }

    /**
     * お知らせ リスト
     *
     */
    private class NewArrivalListAdapter extends BaseAdapter {

        /* (非 Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // Backs the first tab's list directly from mNewArrivalDataList.
            return mNewArrivalDataList.size();
        }

        /* (非 Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return mNewArrivalDataList.get(position);
        }

        /* (非 Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /* (非 Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same recycling, image clearing and Picasso loading as the other adapters, with
            // NewArrivalViewHolder.
            View v = convertView;

            NewArrivalViewHolder holder;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.layout_listview_new_arrival, null);
                holder = new NewArrivalViewHolder();
                holder.mTvDate = (TextView) v.findViewById(R.id.tv_date);
                holder.mTvTitle = (TextView) v.findViewById(R.id.tv_title);
                holder.mTvDetail = (TextView) v.findViewById(R.id.tv_detail);
                holder.img = (ImageView) v.findViewById(R.id.iv_news_image);
                v.setTag(holder);
            } else {
                holder = (NewArrivalViewHolder) v.getTag();
            }
            NewsList nl = (NewsList) this.getItem(position);

            holder.mTvDate.setText(nl.get_date());
            holder.mTvTitle.setText(nl.get_title());
            holder.mTvDetail.setText(nl.get_detail_nonhtml());

            holder.img.setImageResource(android.R.color.transparent);
            holder.img.setTag("" + position);

            if (!StringUtils.equals("", nl.get_img())) {
                if (URLUtil.isValidUrl(nl.get_img())) {
                    Picasso.with(getApplicationContext()).load(nl.get_img()).resize(135, 135).centerCrop().into(holder.img);
                }
            }


            return v;
        }
    }

    /**
     * お知らせ ViewHolder
     *
     */
    static class NewArrivalViewHolder {
        /**
         * View references cached per row by NewArrivalListAdapter.
         */
        TextView mTvDate;
        TextView mTvTitle;
        TextView mTvDetail;
        ImageView img;
    }
}
