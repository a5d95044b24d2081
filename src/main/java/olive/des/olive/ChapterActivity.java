/*
 * Shows shops from a server API as a map with markers and as a list sorted by distance, and lets
 * the user check in at a nearby shop. onCreate sets up the map and the list and starts a
 * login-status check. afterCheckLoginMaster then sends the shop-list or check-in request named in
 * mNowApi, and callAPIFinish routes each reply by its tag. The shop-list reply fills the shared
 * static mDataList, adds one marker per shop and starts positioning. Location fixes from startGps
 * and from the listener registered in onResume recompute each shop's distance, re-sort the list
 * and move the position marker.
 */
package olive.des.olive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.listener.CallAPIListener;
import olive.des.olive.model.ChapterList;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * チャプター画面
 */
public class ChapterActivity extends AsMasterActivity implements CallAPIListener {

    public ListView mLvShoplist;

    public GoogleMap mMap;

    /**
     * Static, so the adapter and mDataList are shared by every instance of this screen in the
     * process. The adapter reads the field on every call, so a list replaced in
     * afterApiForGetChapterList shows on the next refresh.
     */
    static ChapterListAdapter mAdapter;

    /**
     * Rows in display order. Each entry also holds its computed distance and the id of its map
     * marker, which the marker click listeners use to find its row.
     */
    static List<ChapterList> mDataList =  new ArrayList<>();

    private RelativeLayout mRlBtnAll;

    private RelativeLayout mRlBtnCheckIn;

    private static final String LOG_TAG = "chapter";

    private LocationManager mLocationManager;

    /**
     * Marker for the current position; it is removed and added again on each fix so that one
     * marker stands for the position.
     */
    private Marker mNowPosition;

    /**
     * Provider name for startPositioning. It is only ever set to the network provider there, so
     * while it is still null startGps returns false at once.
     */
    private String mProvider;

    /**
     * Maps marker id to shop URL; filled as shop markers are added and cleared in onCreate.
     */
    private HashMap<String, String> markerArray = new HashMap<String,String>();

    /**
     * Last position used for the camera, set by a list click or a location fix.
     */
    public LatLng nowLatLng;

    /**
     * Number of getLastKnownLocation attempts in startGps, with 200 ms between them.
     */
    private int RETRY_COUNT = 5;

    /**
     * Names the API to call once the login status reaches afterCheckLoginMaster; empty when no
     * request is pending.
     */
    private String mNowApi = "";

    /**
     * Check-in target chosen in onClick, held here until afterCheckLoginMaster passes it to
     * CallApiForCheckIn.
     */
    private String mCheckInId = "";

    private String mShopId = "";

    // GPSがOFFの時の確認ダイアログを初回のみ表示するためのフラグ
    private static boolean gpsFirstFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter);

        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        markerArray.clear();
        MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

        //位置情報(Lat,Lng)を指定
        LatLng shibuya = new LatLng(35.6691043, 139.7055197);

        // カメラ位置オブジェクトをつくります。
        CameraPosition tmppos = new CameraPosition(shibuya, 16, 0, 0);

        // 地図に適用するカメラ位置をつくります。
        CameraUpdate defCamera = CameraUpdateFactory.newCameraPosition(tmppos);
        // The camera starts at fixed coordinates with zoom 16, tilt 0 and bearing 0 until a fix or
        // a list click moves it.
        mMap.moveCamera(defCamera);

        String tmpChapterList = getChapterListFromSp();
        if(!StringUtils.equals(tmpChapterList, "")) {
        }

        Log.d("astest","tmpChapterList="+tmpChapterList);

        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        //ヘッダの設定
        setPulicHeader(1,"Chapter",1);

        mRlBtnAll = (RelativeLayout)findViewById(R.id.rl_btn_all);
        mRlBtnAll.setClickable(true);
        mRlBtnAll.setOnClickListener(this);

        mRlBtnCheckIn = (RelativeLayout)findViewById(R.id.rl_btn_check_in);
        mRlBtnCheckIn.setClickable(true);
        mRlBtnCheckIn.setOnClickListener(this);

        mLvShoplist = (ListView) findViewById(R.id.lv_shoplist);
        // リストをクリックしたときのリスナーを登録します
        mLvShoplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mDataList directly, because the adapter serves that
                // list in the same order.
                ChapterList tmpChapter = mDataList.get(position);

                // A shop without usable coordinates leaves the map where it is.
                if (NumberUtils.isNumber(tmpChapter.get_lat()) && NumberUtils.isNumber(tmpChapter.get_lon())) {
                    nowLatLng = new LatLng(Double.parseDouble(tmpChapter.get_lat()),Double.parseDouble(tmpChapter.get_lon()));

                    // カメラ位置オブジェクトをつくります。
                    CameraPosition pos = new CameraPosition(nowLatLng, 16, 0, 0);
                    CameraUpdate camera = CameraUpdateFactory.newCameraPosition(pos);
                    mMap.moveCamera(camera);
                }

                String url = tmpChapter.get_Url();
                Log.d("mLvShoplist","astest mLvShoplist"+position);
                // The literal text "null" counts as no URL; any other non-empty URL opens through
                // an ACTION_VIEW intent.
                if(!StringUtils.isEmpty(url) && !StringUtils.equals("null",url)) {
                    Uri uri = Uri.parse(url);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                }
            }
        });

        mAdapter =
                new ChapterListAdapter();
        mLvShoplist.setAdapter(mAdapter);

        // Loading the shop list goes through the login check: mNowApi names the request, and
        // afterCheckLoginMaster sends it once the status arrives.
        resetASMasterApiStatus();
        mNowApi = getResources().getString(R.string.API_NAME_GET_SHOP_LIST);
        checkLoginStatus();

        setLandBarcodeArea();

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                String MarkerId = marker.getId();
                Log.d("astest","astest MarkerId " + MarkerId + "/count" +mDataList.size());
                // Marker ids are stored on the entries, so a match still finds the right row after
                // the list has been re-sorted by distance.
                for(int i = 0;i<mDataList.size();i++) {
                    Log.d("astest","astest i " +i + "get_MarkerId"+ mDataList.get(i).get_MarkerId());
                    if (StringUtils.equals(MarkerId, mDataList.get(i).get_MarkerId())) {
                        Log.d("astest","astest i " +i);
                        onContentChanged();
                        mLvShoplist.setSelection(i);
                    }
                }

                // Returning false keeps the map's default marker behaviour of showing the info
                // window and centring on the marker.
                return false;
            }
        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Same row lookup as the marker click, run when the info window is tapped.
                String MarkerId = marker.getId();
                Log.d("astest","astest MarkerId " + MarkerId);
                for(int i = 0;i<mDataList.size();i++) {
                    Log.d("astest","astest i " +i + "get_MarkerId"+ mDataList.get(i).get_MarkerId());
                    if (StringUtils.equals(MarkerId, mDataList.get(i).get_MarkerId())) {
                        Log.d("astest","astest i " +i);
                        onContentChanged();
                        mLvShoplist.setSelection(i);
                    }
                }
            }
        });
    }

    private void setMapPartsToPar() {
    }

    private void showProcessDialog() {
        showProcessDialog(this, "", "");
    }

    /**
     * Only positive statuses act. Status 1 sends the pending request, any other positive value
     * logs out through doLogoutbyError, and zero or below leaves mNowApi set.
     */
    public void afterCheckLoginMaster(int status) {
        super.afterCheckLoginMaster(status);
        if (status > 0) {
            if (StringUtils.equals(mNowApi,getResources().getString(R.string.API_NAME_CHECK_IN))) {
                if (status == 1) {
                    resetASMasterApiStatus();
                    CallApiForCheckIn(mCheckInId,mShopId);
                }else{
                    resetASMasterApiStatus();
                    doLogoutbyError();
                }
                // Cleared after the call. This also overwrites the check-in name that
                // CallApiForCheckIn puts into mNowApi, so a later status report starts nothing.
                mNowApi = "";
            }else if (StringUtils.equals(mNowApi,getResources().getString(R.string.API_NAME_GET_SHOP_LIST))) {
                if (status == 1) {
                    resetASMasterApiStatus();
                    CallApiForGetChapterList();
                }else{
                    resetASMasterApiStatus();
                    doLogoutbyError();
                }

                mNowApi = "";
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        setRankAction();
        setPublicFooter(4);
        if(mLocationManager != null) {
            if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                // Updates come at most every 3000 ms and only after a move of 10 m. The network
                // provider is used only when GPS is off and isConnected reports a connection;
                // otherwise no listener is registered.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, mGpsListener);
            }else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && isConnected(getApplicationContext())) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, mGpsListener);
            }

        }
    }

    @Override
    protected void onStop() {
        Log.d("astest", "astest gps stop");

        // Pairs with the registration in onResume, so no fixes arrive while the screen is stopped.
        mLocationManager.removeUpdates(mGpsListener);

        if(mNowPosition != null) {
            mNowPosition.remove();
        }
        super.onStop();
    }

    private LocationListener mGpsListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            for(int i =0;i<mDataList.size();i++) {
                ChapterList tmpCl = mDataList.get(i);
                // A shop without usable coordinates keeps no distance.
                if (NumberUtils.isNumber(tmpCl.get_lon()) && NumberUtils.isNumber(tmpCl.get_lat())) {
                    // getDistance takes the shop's longitude and latitude first, then the fix's,
                    // in that order.
                    double tmpDistance = getDistance(Double.parseDouble(tmpCl.get_lon()),
                            Double.parseDouble(tmpCl.get_lat()),
                            location.getLongitude(),
                            location.getLatitude());
                    mDataList.get(i).set_distance(String.valueOf(tmpDistance));
                }
            }
            // Sorting reorders mDataList in place, putting the nearest shop in the first row.
            sortChapterList();

            if(mLvShoplist != null && mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                mLvShoplist.invalidateViews();
            }

            String s = "Lat=" + location.getLatitude() + "\nLng=" + location.getLongitude();
            nowLatLng = new LatLng(location.getLatitude(),location.getLongitude());

            setNowLatToSp(""+location.getLatitude());
            setNowLngToSp(""+location.getLongitude());

            // When a position marker already exists, the user's zoom, tilt and bearing are kept.
            // Without one, the camera uses zoom 16 with no tilt or bearing.
            float zoom = mMap.getCameraPosition().zoom;
            float tilt= mMap.getCameraPosition().tilt;
            float bealing = mMap.getCameraPosition().bearing;
            // カメラ位置オブジェクトをつくります。
            CameraPosition pos;
            if(mNowPosition != null) {
                mNowPosition.remove();
                // カメラ位置オブジェクトをつくります。
                pos = new CameraPosition(nowLatLng, zoom, tilt, bealing);
            }else {
                pos = new CameraPosition(nowLatLng, 16, 0, 0);
            }

            CameraUpdate camera = CameraUpdateFactory.newCameraPosition(pos);
            mMap.moveCamera(camera);

            MarkerOptions options = new MarkerOptions();

            options.position(nowLatLng);

            BitmapDescriptor icon =
                    BitmapDescriptorFactory.fromResource(R.drawable.parts_16_circle);
            options.icon(icon);

            // The new marker replaces the one removed above.
            mNowPosition = mMap.addMarker(options);

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Header, footer and menu events get every click first; the two buttons are then matched by
     * view identity.
     */
    public void onClick(View v){
        //ヘッダ、フッタの設定
        getPublicHeaderEvent(v,1,1);
        getPublicFooterEvent(v,1);
        getPublicMenuEvent(v);

        if (v == mRlBtnAll) {
            // The full shop list opens in a browser from a URL resource.
            Uri uri = Uri.parse(getResources().getString(R.string.url_shop_list));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }

        if (v == mRlBtnCheckIn) {
            String CheckinId = "";
            String ShopId = "";
            try {
                // Entries are scanned in list order, which is nearest first after a location fix.
                // The empty CheckinId test means only the first qualifying shop is taken.
                for (int i = 0; i < mDataList.size(); i++) {
                    ChapterList tmpCl = mDataList.get(i);

                    // A missing or non-numeric distance becomes Float.MAX_VALUE, so that shop
                    // never qualifies.
                    float nowDistance = NumberUtils.toFloat(tmpCl.get_distance(), Float.MAX_VALUE);
                    // The allowed radius is divided by 1000 before the comparison. A radius of 500
                    // gives 0.5, so the shop qualifies when its stored distance is below 0.5 and
                    // its flag is the text "true".
                    float checkInDistance = Float.valueOf(tmpCl.get_CheckInRightDistance()).floatValue() / 1000;
                    String checkInRightFlag = tmpCl.get_CheckinRightFlag();

                    Log.d("", "astest i=" + i + "/checkInDistance=" + checkInDistance + "/nowDistance=" + nowDistance + "/CheckinId=" + CheckinId + "/checkInRightFlag=" + checkInRightFlag);
                    if (checkInDistance > nowDistance && StringUtils.equals(CheckinId, "") && StringUtils.equals(checkInRightFlag, "true")) {
                        CheckinId = tmpCl.get_CheckinId();
                        ShopId = tmpCl.get_ShopId();
                    }
                }
                // With no qualifying shop an error alert shows. Otherwise the ids are stored and
                // the check-in waits for the login check, like the shop-list load in onCreate.
                if (StringUtils.equals(CheckinId, "")) {
                    showAlertDialog(this, "エラー", "チェックインできる店舗が存在しません");
                } else {
                    mCheckInId = CheckinId;
                    mShopId = ShopId;

                    resetASMasterApiStatus();
                    mNowApi = getResources().getString(R.string.API_NAME_CHECK_IN);
                    checkLoginStatus();
                }
            }catch (NumberFormatException e) {
                showAlertDialog(this, "エラー", "チェックインできる店舗が存在しません");
            }
        }

    }

    /**
     * Serves rows straight from the static mDataList, so each notifyDataSetChanged after a change
     * redraws them from the current list.
     */
    public class ChapterListAdapter extends BaseAdapter {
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
            // Item ids are always 0; rows are identified by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // A view is inflated only when none is recycled; the holder kept in the tag saves the
            // findViewById lookups for recycled rows.
            if(v == null){
                LayoutInflater li = (LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.layout_listview_chapter, null);
                holder = new ViewHolder();
                holder.mTvName = (TextView)v.findViewById(R.id.tv_name);
                holder.mTvAddr = (TextView)v.findViewById(R.id.tv_addr);
                holder.mTvTel = (TextView)v.findViewById(R.id.tv_tel);
                holder.mTvKm = (TextView)v.findViewById(R.id.tv_km);
                holder.mTvDistance = (TextView)v.findViewById(R.id.tv_distance);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }

            ChapterList tmpdata = (ChapterList)getItem(position);
            holder.mTvName.setText(tmpdata.get_ShopNameEng());
            holder.mTvAddr.setText(tmpdata.get_addr());
            holder.mTvTel.setText(tmpdata.get_tel());
            holder.mTvDistance.setText(tmpdata.get_distance_f2());
            return v;
        }
    }

    /**
     * Action and member number go into a JSON object, and addCommonParameter adds the shared
     * fields. The object is then posted as the form parameter "key" to the API path plus "Form".
     */
    private void CallApiForGetChapterList() {
        showProcessDialog();

        String apiUrlHead = getApiPath() + "Form";

        Map<String,String> params = getBaseParams();

        JSONObject jo = new JSONObject();

        try {

            jo.put("action", getResources().getString(R.string.API_NAME_GET_SHOP_LIST));
            jo.put("MemberNumber", getUserID());

            params.put("key", addCommonParameter(jo).toString());

            // The API name given to the task as its tag is what callAPIFinish compares to choose
            // afterApiForGetChapterList.
            CallAPIAsyncTask caa = new CallAPIAsyncTask(this,getResources().getString(R.string.API_NAME_GET_SHOP_LIST),getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException|JSONException e) {
            e.printStackTrace();
            Log.d("astest","error");
        }
    }

    /**
     * Rebuilds the list from the reply and adds one point marker per shop.
     */
    private void afterApiForGetChapterList(JSONArray ja) {
        Log.d("astest","astest afterApiForGetChapterList ja=" + ja);

        setChapterListToSp(ja);

        // A fresh list replaces the static one; the adapter reads the field, so it picks up the
        // new list.
        mDataList = new ArrayList<ChapterList>();
        mDataList.clear();

        for(int i =0;i<ja.length();i++) {
            ChapterList item = new ChapterList();
            try {
                item.setChapterList(ja.getJSONObject(i));

                // The entry is added before its coordinates are parsed. A shop whose coordinates
                // fail to parse stays in the list with no marker and no marker id.
                mDataList.add(item);

                LatLng tmpLatLng = new LatLng(Double.parseDouble(item.get_lat()),
                        Double.parseDouble(item.get_lon()));

                MarkerOptions options = new MarkerOptions();

                options.position(tmpLatLng);
                options.title(item.get_name());
                options.snippet(item.get_tel());

                BitmapDescriptor icon =
                        BitmapDescriptorFactory.fromResource(R.drawable.parts_15_point);
                options.icon(icon);

                Marker tmpMarker = mMap.addMarker(options);
                // The marker id stored on the entry is what the marker click listeners match
                // against.
                item.set_MarkerId(tmpMarker.getId());

                markerArray.put(tmpMarker.getId(),item.get_Url());
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        mAdapter.notifyDataSetChanged();
        mLvShoplist.invalidateViews();

        // With GPS off, the prompt shows once per process because gpsFirstFlag is static. Either
        // button starts positioning, OK after opening the location settings. Once the flag is
        // false, nothing starts here while GPS is off; with GPS on, positioning starts at once.
        if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            if(gpsFirstFlag==true) {
                gpsFirstFlag = false;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChapterActivity.this);
                // アラートダイアログのメッセージを設定します
                alertDialogBuilder.setMessage("GPSがOFFになっています。ONにしますか？")
                        // アラートダイアログのキャンセルが可能かどうかを設定します
                        .setCancelable(false)
                        //アラートダイアログにyesボタンを設定します
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            //dialogにはクリックされたダイアログが渡される
                            public void onClick(DialogInterface dialog, int id) {

                                Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);

                                startPositioning();
                            }
                        });
                //アラートダイアログにnoボタンを設定します
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startPositioning();
                        //キャンセルボタンが押された際にダイアログを閉じます
                        dialog.cancel();
                    }
                });

                // アラートダイアログを表示します
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }

        }else {
            startPositioning();
        }

        // Runs right after the prompt is shown, without waiting for its answer.
        dismissProcessDialog();
    }

    /**
     * Builds the check-in request like the shop-list call, adding the check-in and shop ids chosen
     * in onClick.
     */
    private void CallApiForCheckIn(String CheckinId,String ShopId) {
        showProcessDialog();

        String apiUrlHead = getApiPath() + "Form";

        Map<String,String> params = getBaseParams();

        JSONObject jo = new JSONObject();

        PackageManager pm = this.getPackageManager();

        try {
            pm.getPackageInfo(this.getPackageName(), 0);

            jo.put("action", getResources().getString(R.string.API_NAME_CHECK_IN));
            mNowApi = getResources().getString(R.string.API_NAME_CHECK_IN);
            jo.put("MemberNumber", getUserID());
            jo.put("CheckinId", CheckinId);
            jo.put("ShopId", ShopId);

            params.put("key", addCommonParameter(jo).toString());

            CallAPIAsyncTask caa = new CallAPIAsyncTask(this,getResources().getString(R.string.API_NAME_CHECK_IN),getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException|JSONException|PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d("astest","error");
        }
    }

    /**
     * A reply without CheckInPoint throws JSONException, which callAPIFinish catches and turns
     * into the generic error alert.
     */
    private void afterApiForCheckIn(JSONObject jo) throws JSONException {
        String point = jo.getString("CheckInPoint");
        dismissProcessDialog();
        showAlertDialog(this, "チェックイン", point+"ポイント付与されました");
    }

    /**
     * Colours both buttons by the stored rank code; any code not listed keeps the current
     * background. It uses the buttons found in onCreate, and onResume calls it after they exist.
     */
    public void setRankAction() {
        super.setRankAction();
        String rank = getRankFromSp();
        // ランク毎の色設定※00:Standard、01:Silver、02:Gold、04:Black
        switch(rank){
            case "00":
                mRlBtnAll.setBackground(getResources().getDrawable(R.drawable.white_view_color_change_rank_standard));
                mRlBtnCheckIn.setBackground(getResources().getDrawable(R.drawable.white_view_color_change_rank_standard));
                break;
            case "01":
                mRlBtnAll.setBackground(getResources().getDrawable(R.drawable.white_view_color_change_rank_silver));
                mRlBtnCheckIn.setBackground(getResources().getDrawable(R.drawable.white_view_color_change_rank_silver));
                break;
            case "02":
                mRlBtnAll.setBackground(getResources().getDrawable(R.drawable.white_view_color_change_rank_gold));
                mRlBtnCheckIn.setBackground(getResources().getDrawable(R.drawable.white_view_color_change_rank_gold));
                break;
            case "04":
                mRlBtnAll.setBackground(getResources().getDrawable(R.drawable.white_view_color_change_rank_black));
                mRlBtnCheckIn.setBackground(getResources().getDrawable(R.drawable.white_view_color_change_rank_black));
                break;
            default:
                break;
        }
    }

    /**
     * Success needs an empty error list, a non-null result, Result equal to "true" and a non-null
     * Data. The shop list takes Data as an array and the check-in takes it as an object; an
     * unknown tag or any failed check shows the generic network error.
     */
    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
        String title = "エラー";
        String message = "";
        try {
            if(error.size() == 0 && result != null) {
                if (!result.isNull("Result")) {
                    if (StringUtils.equals("true", result.getString("Result"))) {
                        if (!result.isNull("Data")) {
                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_SHOP_LIST), tag)) {
                                setChapterListToSp(result.getJSONArray("Data").toString());
                                afterApiForGetChapterList(result.getJSONArray("Data"));
                            } else if (StringUtils.equals(getResources().getString(R.string.API_NAME_CHECK_IN), tag)) {
                                Log.d("astest","astest log"+result.getJSONObject("Data").toString());
                                afterApiForCheckIn(result.getJSONObject("Data"));
                            } else {
                                // エラーを表示
                                // ネットワークエラーが発生しました。
                                message = "ネットワークエラーが発生しました";
                                dismissProcessDialog();
                                showAlertDialog(this, title, message);
                            }
                        } else {
                            // エラーを表示
                            // ネットワークエラーが発生しました。
                            message = "ネットワークエラーが発生しました";
                            dismissProcessDialog();
                            showAlertDialog(this, title, message);
                        }
                    } else {
                        // エラーを表示
                        // ネットワークエラーが発生しました。
                        message = "ネットワークエラーが発生しました";
                        dismissProcessDialog();
                        showAlertDialog(this, title, message);
                    }
                } else {
                    message = "ネットワークエラーが発生しました";
                    dismissProcessDialog();
                    showAlertDialog(this, title, message);
                }
            } else if(error.size() != 0){
                // Messages are joined with line breaks, and an entry without a code adds the
                // generic text. For a code "101" with message A followed by an empty code, the
                // alert reads A, a break, then the generic text. A code "000", or a result with a
                // "sysError" key, switches to the offline page instead.
                boolean toOfflineFlag = false;
                // error
                for (int i = 0; i < error.size(); i++) {
                    ErrorInfo tmpError = error.get(i);
                    if (i != 0) {
                        message = message + "\n";
                    }
                    if(tmpError.getCode() != null && !tmpError.getCode().isEmpty()) {
                        if(StringUtils.equals("000",tmpError.getCode())) {
                            toOfflineFlag = true;
                        }
                        message = message + tmpError.getMessage();
                    }else{
                        // エラーを表示
                        // ネットワークエラーが発生しました。
                        message = message + "ネットワークエラーが発生しました";
                    }
                }

                dismissProcessDialog();
                if(toOfflineFlag == true) {
                    intentToOffline();
                }else if(!result.has("sysError"))
                    showAlertDialog(this, title, message);
                else{
                    // System Error, connect offline web page
                    intentToOffline();
                }

            }else {
                // エラーを表示
                // ネットワークエラーが発生しました。
                message = "ネットワークエラーが発生しました";
                dismissProcessDialog();
                showAlertDialog(this, title, message);
            }
        }catch (Exception e) {
            // エラーを表示
            // ネットワークエラーが発生しました。
            message = "ネットワークエラーが発生しました";
            // Any exception during routing, including JSON errors thrown from the handlers, ends
            // in the generic alert.
            Log.e("astest","astest error"+e.toString());
            dismissProcessDialog();
            showAlertDialog(this, title, message);
        }
    }

    /**
     * Exchange sort into ascending distance, O(n²). An entry without a distance sorts last. For
     * example, distances 2.1, 0.4, 1.0 end up as 0.4, 1.0, 2.1.
     */
    private void sortChapterList() {
        for(int i=0;i<mDataList.size();i++) {
            for(int j=i+1;j<mDataList.size();j++) {

                // Both distances are parsed again for every pair, with Double.MAX_VALUE as the
                // default.
                double tmpDistance1 = NumberUtils.toDouble(mDataList.get(i).get_distance(), Double.MAX_VALUE);
                double tmpDistance2 = NumberUtils.toDouble(mDataList.get(j).get_distance(), Double.MAX_VALUE);
                if(tmpDistance1 > tmpDistance2) {
                    Log.d("","astest sort"+tmpDistance1+"/"+tmpDistance2);

                    ChapterList cl = mDataList.get(i);
                    ChapterList cl2 = mDataList.get(j);
                    // Entries are swapped, not rebuilt, so each keeps its marker id and the marker
                    // lookups still find its row.
                    mDataList.set(i,cl2);
                    mDataList.set(j,cl);

                }
            }
        }

        Log.d("","astest sort finish");

        // The refresh is skipped until the map, list and adapter all exist.
        if( mMap != null && mLvShoplist != null && mAdapter != null) {

            mAdapter.notifyDataSetChanged();
            mLvShoplist.invalidateViews();
        }

    }

    /**
     * 位置情報取得
     */
    void startPositioning() {

        // The location service is fetched here if onCreate has not set it.
        if(mLocationManager == null) {
            mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        }

        // GPS is preferred. If it has no cached fix, the network provider is tried as well.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // GPSで取得できなければネットワークで再試行
            if (!startGps(LocationManager.GPS_PROVIDER, true) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // The network provider is tried only when GPS gives no cached fix and the network
                // provider is on.
                startGps(LocationManager.NETWORK_PROVIDER, true);
            }

        } else if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            this.mProvider = LocationManager.NETWORK_PROVIDER;
            startGps(this.mProvider, true);
        } else {
            // With both providers off, this passes mProvider, which is null unless an earlier call
            // set it to the network provider.
            startGps(this.mProvider, false);
        }

    }

    /**
     * 位置情報取得
     * @param provider
     * @param flag
     * @return 位置情報を取得できた場合true
     */
    private boolean startGps(String provider, boolean flag) {
        boolean result = false;
        if (!StringUtils.isEmpty(provider)) {
            Location location = null;

            // Reads the cached fix up to RETRY_COUNT times, sleeping 200 ms after each miss. With
            // 5 misses this blocks the calling thread for about one second; an interrupted sleep
            // is ignored and the loop goes on.
            for (int retryCount = 0; retryCount < RETRY_COUNT; retryCount++) {
                location = mLocationManager.getLastKnownLocation(provider);
                if (location != null) {
                    result = true;
                    break;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }
            }

            for(int i =0;i<mDataList.size();i++){
                ChapterList tmpCl =mDataList.get(i);

                // Entries with empty coordinates, and every entry when no fix was found, keep
                // their earlier distance.
                if(!StringUtils.isEmpty(tmpCl.get_lon())&&!StringUtils.isEmpty(tmpCl.get_lat())) {
                    if(location != null) {
                        double tmpDistance = getDistance(Double.parseDouble(tmpCl.get_lon()),
                                Double.parseDouble(tmpCl.get_lat()),
                                location.getLongitude(),
                                location.getLatitude());
                        mDataList.get(i).set_distance(String.valueOf(tmpDistance));
                    }
                }

                LatLng tmpLatLng = new LatLng(NumberUtils.toDouble(tmpCl.get_lat()),
                        NumberUtils.toDouble(tmpCl.get_lon()));

            }
            // Only a found fix re-sorts the list, stores the position through setNowLatToSp and
            // setNowLngToSp, centres the camera at zoom 16 and places a new position marker.
            if (location != null) {
                sortChapterList();

                if(mAdapter != null && mLvShoplist != null) {
                    mAdapter.notifyDataSetChanged();
                    mLvShoplist.invalidateViews();
                }

                // 既存Markerの削除
                if (mNowPosition != null) {
                    mNowPosition.remove();
                }
                nowLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                setNowLatToSp(""+location.getLatitude());
                setNowLngToSp(""+location.getLongitude());

                // カメラ位置オブジェクトをつくります。
                CameraPosition pos = new CameraPosition(nowLatLng, 16, 0, 0);

                // 地図に適用するカメラ位置をつくります。
                CameraUpdate camera = CameraUpdateFactory.newCameraPosition(pos);
                mMap.moveCamera(camera);

                MarkerOptions options = new MarkerOptions();

                // 緯度／経度のセット
                options.position(nowLatLng);

                BitmapDescriptor icon =
                        BitmapDescriptorFactory.fromResource(R.drawable.parts_16_circle);
                options.icon(icon);

                if(mNowPosition != null) {
                    mNowPosition.remove();
                }
                mNowPosition = mMap.addMarker(options);

            }
        }

        // Returns true only when a cached fix was found; startPositioning uses this to decide
        // whether to try the network provider.
        return result;
    }
}
