/*
 * Runs the first-launch flow for a user who has no member ID: the start button, or a non-empty
 * ChallengeCode extra at creation, sends a login-type API request whose response stores the member
 * number and OKSkyID. That response then triggers a rank and point request that saves the barcode.
 * The barcode step in turn triggers a side-menu request that caches and flattens the menu.
 * Responses from the login-type and side-menu calls come back to callAPIFinish, which routes them
 * by tag, while the rank call uses its own listener. AllAPIFinish opens HomeActivity once both
 * completion flags are true. The second button opens the url_hikitsugi page in an external viewer
 * instead.
 */
package olive.des.olive;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.listener.CallAPIListener;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.model.SideMenu;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NonLoginActivity extends AsMasterActivity {

    // 変数：ログ出力用
    private String LOG_TAG = "nonLogin";

    // 変数：News配信リスト　と　サイドメニューリスト
    private boolean gpsPushListFlag = true;
    /**
     * Together with gpsPushListFlag above, which starts true, this gates AllAPIFinish; it becomes
     * true only at the end of afterApiForGetSideMenuList.
     */
    private boolean sideMenuFlag = false;

    // 下インスタンス
    private RelativeLayout mRlStart;
    /**
     * onClick tells the two buttons apart by comparing the clicked view against these references.
     */
    private RelativeLayout mRlLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nonlogin);

        // The activity itself is the click listener, so both layouts are handled in onClick.
        mRlStart = (RelativeLayout) findViewById(R.id.rl_start);
        mRlStart.setClickable(true);
        mRlStart.setOnClickListener(this);

        mRlLogin = (RelativeLayout) findViewById(R.id.rl_login);
        mRlLogin.setClickable(true);
        mRlLogin.setOnClickListener(this);

        // ChallengeCodeのパースと保存
        Intent intent = getIntent();
        // When the launching intent carries a non-empty ChallengeCode (a missing key yields ""),
        // the link request starts right away without waiting for a button press.
        if (intent.getExtras()!=null) {
            String ChallengeCode = intent.getExtras().getString("ChallengeCode", "");
            Log.d("", "astestChalengeCode" + ChallengeCode);
            if (!StringUtils.equals("", ChallengeCode)) {
                try {
                    // URLEncoder.encode with a named charset declares
                    // UnsupportedEncodingException, which is why the call sits in a try; the
                    // encoded value is what goes into the request JSON.
                    CallApiForOliveLinkFC(URLEncoder.encode(ChallengeCode, "UTF-8"));
                }
                catch (Exception e){}
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Starting without registration begins the login → point → side menu chain.
        if (v == mRlStart) {
            CallApiForNoRegistLogin();
        }
        if (v == mRlLogin) {
            // ACTION_VIEW hands the resource URL to whatever app handles it;
            // overridePendingTransition(0, 0) turns off the transition animation.
            Uri uri = Uri.parse(getResources().getString(R.string.url_hikitsugi));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
            overridePendingTransition(0, 0);
        }
    }

    /********************************************************************************************************************
     * Login
     *******************************************************************************************************************/
    // 未登録ログインのAPIコール　(ログイン状態の設定あり）
    private void CallApiForNoRegistLogin() {
        // The dialog opened here is dismissed by AllAPIFinish on success or by the error branches
        // of callAPIFinish.
        showProcessDialog();
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        // JsonObjectにパラメータ（実際はParamsに定義する）を格納
        JSONObject jo = new JSONObject();

        PackageManager packageManager = getPackageManager();
        try {
            // The returned PackageInfo is not used; this call is why NameNotFoundException is
            // listed in the catch below.
            packageManager.getPackageInfo(getPackageName(), 0);
            jo.put("action", getResources().getString(R.string.API_NAME_NO_REGIST_LOGIN));

            // The device token is sent under "discrinumber" so the server can identify this device
            // for a user without a member number.
            jo.put("discrinumber", getDeviceToken());

            // 共通パラメータ追加
            jo = addCommonParameter(jo);

            // The whole JSON request is serialized into the single form field "key", added to the
            // base parameters.
            params.put("key", jo.toString());

            Log.d("login", "astest login jo = " + jo.toString());
            // パラメータを格納
            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    NonLoginActivity.this,
                    getResources().getString(R.string.API_NAME_NO_REGIST_LOGIN),
                    getApplicationContext());
            // The listener is this activity, so the response arrives in callAPIFinish tagged
            // API_NAME_NO_REGIST_LOGIN.
            caa.setAPIParams(params);

            // Asynctaskにてコール
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException | JSONException | PackageManager.NameNotFoundException e) {
            // Any failure while building the request is only logged; no request is sent.
            e.printStackTrace();
            Log.d("astest", "error");
        }
    }

    // 未登録ログインのAPI後処理　(ログイン状態の設定あり）
    private void afterApiForNoRegistLogin(JSONObject jo) throws JSONException {
        Log.d("astest", "astest astest login");
        // getString throws JSONException when MemberNumber is absent; callAPIFinish catches it and
        // shows the network error alert.
        String memberNumber = jo.getString("MemberNumber");
        Log.d("astest", "astest" + memberNumber);

        // The user ID must be stored before CallApiForGetPoint, because that method reads it back
        // via getUserID for its MemberNumber parameter.
        setUserID(memberNumber);
        CallApiForGetPoint();

        // OKSkyID is read only after the point request has been started, so a missing key throws
        // here while that request is already under way.
        String tmp_ok_sky_id = jo.getString("OKSkyID");
        setOkSkyID(tmp_ok_sky_id);
    }

    //　ランクAとポイントを取得(ログイン状態の設定なし）
    private void CallApiForGetPoint() {
        // Unlike the other calls, this one passes its own anonymous listener, so its tag check and
        // error handling live inside that listener rather than in callAPIFinish.
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        // JsonObjectにパラメータを格納
        JSONObject jo = new JSONObject();
        Log.d("astest", "astest jo start");
        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_RANK));
            jo.put("MemberNumber", getUserID());
            jo = addCommonParameter(jo);
            params.put("key", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // パラメータを格納
        CallAPIAsyncTask caa = new CallAPIAsyncTask(
                new CallAPIListener() {
                    @Override
                    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
                        String message = "";
                        Log.d("astest", "astest jo result = " + result);
                        try {
                            // Success requires an empty error list, a non-null result, Result
                            // equal to the string "true" and a non-null Data; each other outcome
                            // shows the network error alert.
                            if (error.size() == 0 && result != null) {
                                if (result.isNull("Result")) {
                                    // errorの時
                                    showAlertDialog(NonLoginActivity.this, "エラー", "ネットワークエラーが発生しました");
                                } else {
                                    if (StringUtils.equals("true", result.getString("Result"))) {
                                        if (!result.isNull("Data")) {
                                            // The tag check keeps afterApiForGetPoint from running
                                            // for a response that belongs to a different request.
                                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_RANK), tag)){
                                                afterApiForGetPoint(result.getJSONObject("Data"));
                                            }
                                        } else {
                                            // errorの時
                                            showAlertDialog(NonLoginActivity.this, "エラー", "ネットワークエラーが発生しました");
                                        }
                                    } else {
                                        // errorの時
                                        showAlertDialog(NonLoginActivity.this, "エラー", "ネットワークエラーが発生しました");
                                    }
                                }
                            } else {
                                // Error messages are joined with newlines; a null or empty code
                                // contributes the generic network message, any other code
                                // contributes the server message. For example, errors with codes
                                // "" and "123" give the generic text, a newline, then the second
                                // error's message.
                                if (error.size() != 0) {
                                    boolean toOfflineFlag = false;
                                    for (int j = 0; j < error.size(); j++) {
                                        ErrorInfo tmpError = error.get(j);
                                        if (j != 0) {
                                            message += "\n";
                                        }
                                        if (tmpError.getCode() == null
                                                || tmpError.getCode().isEmpty()) {
                                            message += "ネットワークエラーが発生しました";
                                        } else {
                                            // A "000" code anywhere in the list sends the user to
                                            // the offline screen.
                                            if (StringUtils.equals("000", tmpError.getCode())) {
                                                toOfflineFlag = true;
                                            }
                                            message += tmpError.getMessage();
                                        }
                                    }

                                    // In this branch no alert is shown; the user is moved offline
                                    // when a "000" code was seen or the result carries sysError.
                                    dismissProcessDialog();
                                    if (toOfflineFlag) {
                                        intentToOffline();
                                    } else if (result.has("sysError")) {
                                        intentToOffline();
                                    }

                                }
                            }
                        } catch (Exception e){
                            // Any exception during handling, such as a missing key in Data, ends
                            // in the same generic network alert.
                            showAlertDialog(NonLoginActivity.this, "エラー", "ネットワークエラーが発生しました");
                        }
                    }
                },
                getResources().getString(R.string.API_NAME_GET_RANK),
                getApplicationContext());

        // Parameters must be set before execute, since the task sends them when it runs.
        caa.setAPIParams(params);

        // Asynctaskにてコール
        caa.execute(apiUrlHead);
    }

    //　ランクAとポイントの取得後の処理
    public void afterApiForGetPoint(JSONObject jo) throws JSONException {
        Log.d("astest", "astest, jo = " + jo);
        // getString throws JSONException when ShopperRank, Point or Barcode is absent, so all
        // three must be present.
        String ShopperRank = jo.getString("ShopperRank");
        String Point = jo.getString("Point");
        String Barcode = jo.getString("Barcode");
        // Both branches request the side menu, so a failed barcode save does not stop the flow.
        boolean saveBracoderesult = saveBracodeByString(Barcode);

        if (saveBracoderesult){
            //エラーがないパターン

            // サイドメニュー情報を取得
            CallApiForGetSideMenuList();

        } else {
            //エラーが存在
            // サイドメニュー情報を取得
            CallApiForGetSideMenuList();
        }

    }

    /********************************************************************************************************************
     * SideMenu
     *******************************************************************************************************************/
    // サイドメニュー情報を取得
    private void CallApiForGetSideMenuList() {
        // This request uses the activity as listener; callAPIFinish routes its tag to
        // afterApiForGetSideMenuList with Data read as an array.
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        // JsonObjectにパラメータを格納
        JSONObject jo = new JSONObject();
        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_SIDE_MENU_LIST));
            jo = addCommonParameter(jo);
            params.put("key", jo.toString());

            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    this,
                    getResources().getString(R.string.API_NAME_GET_SIDE_MENU_LIST),
                    getApplicationContext());
            caa.setAPIParams(params);

            // Asynctaskにてコール
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException | JSONException e) {
            e.printStackTrace();
            Log.d("astest", "error");
        }
    }
    // サイドメニュー情報を取得後の処理
    private void afterApiForGetSideMenuList(JSONArray ja) throws JSONException {
        // Sapに保存必要
        setSideMenuToSp(ja);

        // The nested menu is flattened into one list keeping order. Entries with SubMenus become
        // level "2", followed by each child as level "3". Entries without SubMenus become level
        // "1". For example, [A, B{SubMenus:[C, D]}] gives A/1, B/2, C/3, D/3.
        List<SideMenu> mList = new ArrayList<SideMenu>();
        SideMenu data = new SideMenu();
        for (int i=0;i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);

            String url = jo.getString("Url");
            String label = jo.getString("Label");

            // has() only checks that the key exists; when it does, the value must be an array or
            // getJSONArray throws.
            if (jo.has("SubMenus")) {
                mList.add(new SideMenu(url, label, "2"));
                JSONArray ja2 = jo.getJSONArray("SubMenus");
                for (int j = 0; j < ja2.length(); j++) {
                    JSONObject jo2 = ja2.getJSONObject(j);
                    String url2 = jo2.getString("Url");
                    String label2 = jo2.getString("Label");
                    mList.add(new SideMenu(url2,label2,"3"));
                }
            } else {
                mList.add(new SideMenu(url, label, "1"));
            }
        }
        // The flattened list is stored on the application object so other screens can read it.
        _app.setSideMenu(mList);

        // This flag is set only after the menu is stored, so HomeActivity never opens before the
        // list exists.
        sideMenuFlag = true;
        AllAPIFinish();
    }

    /********************************************************************************************************************
     * OliveLinkFC
     *******************************************************************************************************************/

    private void CallApiForOliveLinkFC(String ChallengeCode) {
        // Builds the same request as the no-registration login plus ChallengeCode; callAPIFinish
        // handles its response exactly like the login response.
        showProcessDialog();
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        // JsonObjectにパラメータ（実際はParamsに定義する）を格納
        JSONObject jo = new JSONObject();

        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(getPackageName(), 0);
            jo.put("action", getResources().getString(R.string.API_NAME_OLIVE_LINK_FC));
            jo.put("discrinumber", getDeviceToken());
            // The value arrives already URL-encoded by onCreate.
            jo.put("ChallengeCode", ChallengeCode);
            jo = addCommonParameter(jo);

            params.put("key", jo.toString());

            Log.d("login", "astest login jo = " + jo.toString());
            // パラメータを格納
            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    NonLoginActivity.this,
                    getResources().getString(R.string.API_NAME_OLIVE_LINK_FC),
                    getApplicationContext());
            caa.setAPIParams(params);

            // Asynctaskにてコール
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException | JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d("astest", "error");
        }
    }
    /**
     * Applies the same member-data handling as the no-registration login.
     */
    private void afterApiForOliveLinkFC(JSONObject jo) throws JSONException {
        afterApiForNoRegistLogin(jo);
    }

    /********************************************************************************************************************
     * OTHER
     *******************************************************************************************************************/
    // プロセスダイアログの表示
    private void showProcessDialog() {
        // Shows the shared progress dialog with empty title and message.
        showProcessDialog(this, "", "");
    }

    // 全部のAPIコールが終わって進行しましょう
    private void AllAPIFinish() {
        // Navigation happens only when both flags are true; gpsPushListFlag starts true, so in
        // practice the side menu completion triggers it.
        if (sideMenuFlag && gpsPushListFlag){
            dismissProcessDialog();
            Intent intent = new Intent(getApplication(), HomeActivity.class);
            // HomeActivity receives 1 under "mHistoryBackFlagByBeforeActivity", the same extra set
            // by NowLoadingActivity's navigations.
            intent.putExtra("mHistoryBackFlagByBeforeActivity", 1);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /********************************************************************************************************************
     * OVERRIDER
     *******************************************************************************************************************/
    @Override
    // オーバーライドしたCALLAPIリスナーメソッド
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {

        // Each error branch below dismisses the progress dialog before alerting, so the user is
        // not left behind a spinner.
        String title = "エラー";
        String message = "";

        try {
            if (result != null && error.size()==0 ) {
                Log.d("", "astest api result =" + result);
                if (result.isNull("Result")) {
                    // errorの時
                } else {
                    if (StringUtils.equals("true", result.getString("Result"))) {
                        if (!result.isNull("Data")) {
                            Log.d("", "astest tag="+ tag);
                            // The side menu response carries Data as an array, while the login and
                            // link responses carry an object; both login-type tags share
                            // afterApiForNoRegistLogin.
                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_SIDE_MENU_LIST), tag)){
                                // リスト
                                afterApiForGetSideMenuList(result.getJSONArray("Data"));

                            } else if (StringUtils.equals(getResources().getString(R.string.API_NAME_NO_REGIST_LOGIN), tag)){
                                // 未登録ログイン
                                afterApiForNoRegistLogin(result.getJSONObject("Data"));
                            } else if (StringUtils.equals(getResources().getString(R.string.API_NAME_OLIVE_LINK_FC), tag)){
                                // 未登録ログイン
                                afterApiForNoRegistLogin(result.getJSONObject("Data"));
                            } else {
                                // errorの時
                                message = "ネットワークエラーが発生しました";
                                dismissProcessDialog();
                                showAlertDialog(this, title, message);
                            }
                        } else {
                            // errorの時
                            message = "ネットワークエラーが発生しました";
                            dismissProcessDialog();
                            showAlertDialog(this, title, message);
                        }
                    } else {
                        // errorの時
                        message = "ネットワークエラーが発生しました";
                        dismissProcessDialog();
                        showAlertDialog(this, title, message);
                    }
                }
            } else {
                // Builds the same newline-joined message as the rank listener, but here it is
                // shown in an alert unless a "000" code or a sysError key sends the user offline.
                if (error.size()!=0) {
                    boolean toOfflineFlag = false;
                    for (int j = 0; j < error.size(); j++) {
                        ErrorInfo tmpError = error.get(j);
                        if (j != 0) {
                            message += "\n";
                        }
                        if (tmpError.getCode() == null
                                || tmpError.getCode().isEmpty()) {
                            message += "ネットワークエラーが発生しました";
                        } else {
                            if (StringUtils.equals("000", tmpError.getCode())) {
                                toOfflineFlag = true;
                            }
                            message += tmpError.getMessage();
                        }
                    }
                    dismissProcessDialog();
                    if (toOfflineFlag) {
                        intentToOffline();
                    } else if (!result.has("sysError")) {
                        showAlertDialog(this, title, message);
                    } else {
                        intentToOffline();
                    }
                } else {
                    // errorの時
                    message = "ネットワークエラーが発生しました";
                    // Errors reported with an empty error list, such as a null result, still get
                    // the generic alert.
                    dismissProcessDialog();
                    showAlertDialog(this, title, message);
                }
            }
        } catch (Exception e) {
            // errorの時
            message = "ネットワークエラーが発生しました";
            // Exceptions from the after-handlers, such as missing JSON keys, are logged and
            // reported as a network error.
            Log.d("", "asteste" + e.toString());
            dismissProcessDialog();
            showAlertDialog(this, title, message);
        }
    }
}
