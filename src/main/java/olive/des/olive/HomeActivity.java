/*
 * Shows the app's home screen: a WebView whose start page URL comes from a server API, with
 * header, footer, side menu and rank display from AsMasterActivity. On create it resets the shared
 * API status and checks login, and when afterCheckLoginMaster gets type 1 it requests the top URL
 * and the settings. onResume refreshes the side menu and rank each time the screen returns. Side
 * menu and top URL replies both come back through callAPIFinish and are told apart by their tag,
 * while the settings reply has its own listener that may prompt once for linked-card setup. The
 * WebView client sends mail, phone and custom apptop links to other activities, and a failed page
 * load sends the user to the offline screen.
 */
package olive.des.olive;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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

public class HomeActivity extends AsMasterActivity {
    private static final String LOG_TAG = "HOME";
    private WebView mWebView;
    /**
     * Layout constants used only to build layoutParams, which the linked-card dialog gives to its
     * buttons; the 1.0 weight makes each button take an equal share of the row.
     */
    final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    final int FP = LinearLayout.LayoutParams.FILL_PARENT;
    final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            WC, FP, 1.0f);

    /**
     * Link setting from the settings API; it stays -1 until a reply is parsed, and a value of 0
     * can trigger the linked-card prompt.
     */
    private int LinkFlg = -1;
    /**
     * Set to 1 the first time LinkFlg 0 is seen, so later settings replies in this activity
     * instance do not prompt again.
     */
    private int AlertDialogFlag1 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The public header is built only in portrait; onClick likewise ignores clicks outside
        // portrait.
        if (getPortFlag()) {
            setPulicHeader(1, "ホーム", 1);
        }
        setLandBarcodeArea();
        // 初期化会員API状態
        resetASMasterApiStatus();
        // API status is reset before the login check, so requests started from
        // afterCheckLoginMaster begin from a reset status.
        checkLoginStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the side menu and rank are fetched again each time;
        // setRankAction already draws the footer, and it is drawn once more after the requests are
        // queued.
        setRankAction();
        CallApiForGetSideMenuList();
        CallApiForGetRank();
        setPublicFooter(1);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of Back is handled, and returning true consumes it whether the WebView
        // went back or the exit dialog opened; every other key or action goes to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Web history is unwound first; the exit confirmation appears only on the
                    // first page, or before setupWebView has created the WebView.
                    if (mWebView != null && mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        // set title
                        alertDialogBuilder.setTitle("確認");
                        // set dialog message
                        alertDialogBuilder
                                .setMessage("アプリを終了します、よろしいでしょうか？")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishApp();
                                    }
                                })
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        // create alert dialog
                        alertDialogBuilder.setCancelable(true);
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Moves the whole task to the background rather than finishing the activity, so the screen is
     * kept as it was when the user returns.
     */
    private void finishApp() {
        moveTaskToBack(true);
    }

    /**
     * Returns null for null input; Uri.getHost is also null for strings with no authority, such as
     * a relative path.
     */
    private static String hostOf(String target) {
        if (target == null) {
            return null;
        }
        return Uri.parse(target).getHost();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Header, footer and menu clicks are handled only in portrait; the header back button
        // steps back in web history and does nothing when there is none.
        if (getPortFlag()) {
            if (v == mPublicHeaderBackBtn) {
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
            if (v == mPublicHeaderMenuBtn) {
                getPublicHeaderEvent(v, 1, 1);
            }
            // The footer and menu handlers get every clicked view and check for their own buttons.
            getPublicFooterEvent(v, 1);
            getPublicMenuEvent(v);
        }
    }

    @Override
    public void afterCheckLoginMaster(int check_type) {
        super.afterCheckLoginMaster(check_type);
        // Type 1 fetches the top URL and the settings, any other positive type logs out, and zero
        // or negative types get only the superclass handling.
        if (check_type > 0) {
            if (check_type == 1) {
                // API状態をリセット
                resetASMasterApiStatus();
                // API実行
                CallApiForGetTopUrl(); // ホーム画面URL取得
                // The two requests are started one after the other; the top URL reply reaches
                // callAPIFinish and the settings reply reaches its own listener.
                CallApiForGetSetting(); // 設定取得
            } else {
                // API状態をリセット
                resetASMasterApiStatus();

                doLogoutbyError();
            }
        }
    }

    @Override
    public void setRankAction() {
        super.setRankAction();
        // GET_RANKで保存したランクの色でフッターを表示する
        setPublicFooter(1);
    }

    /**
     * Used only by the settings listener to show an error dialog with this activity as context.
     */
    private void showDialog(String title, String text) {
        showAlertDialog(this, title, text);
    }

    /**
     * 設定を取得する
     */
    private void CallApiForGetSetting() {
        // Posts to the API path plus Form; the body is the base parameters plus a key entry that
        // holds the action and member number as JSON.
        String apiUrlHead = getApiPath() + "Form";
        Map < String, String > params = getBaseParams();
        // 基準パラメータを追加
        JSONObject jo = new JSONObject();
        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_SETTING));
            jo.put("MemberNumber", getUserID());

            params.put("key", addCommonParameter(jo).toString());
            // An inline listener is used instead of callAPIFinish, so the settings reply never
            // reaches the shared handler.
            CallAPIAsyncTask caa = new CallAPIAsyncTask(new CallAPIListener() {
                @Override
                public void callAPIFinish(String tag, JSONObject result, List < ErrorInfo > error) {
                    String title = "エラー";
                    String content = "";
                    Log.d("astest", "astest jo result = " + result);

                    try {
                        // Failure handling follows the same steps as callAPIFinish; a null result
                        // with no errors matches neither branch and shows no dialog.
                        if (error.size() != 0 || result == null) {
                            if (error.size() != 0) {
                                Boolean toOfflineFlag = false;
                                for (int i = 0; i < error.size(); i++) {
                                    ErrorInfo tmpError = error.get(i);
                                    if (i != 0) {
                                        content = content + "\n";
                                    }
                                    if (tmpError.getCode() == null || tmpError.getCode().isEmpty()) {
                                        content = content + "ネットワークエラーが発生しました";
                                    } else {
                                        if (StringUtils.equals("000", tmpError.getCode())) {
                                            toOfflineFlag = true;
                                        }
                                        content = content + tmpError.getMessage();
                                    }
                                }
                                dismissProcessDialog();
                                if (toOfflineFlag) {
                                    intentToOffline();
                                } else {
                                    if (!result.has("sysError")) {
                                        showDialog(title, content);
                                    } else {
                                        intentToOffline();
                                    }
                                }
                            }
                        } else {
                            // Only a reply whose Result is the string true and that carries Data
                            // reaches afterApiForGetSetting; any other reply passes without a
                            // message.
                            if (!result.isNull("Result")) {
                                if (StringUtils.equals("true", result.getString("Result"))) {
                                    if (!result.isNull("Data")) {
                                        if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_SETTING), tag)) {
                                            // 設定取得後の処理
                                            afterApiForGetSetting(result.getJSONObject("Data"));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, getResources().getString(R.string.API_NAME_GET_SETTING), getApplicationContext());
            caa.setAPIParams(params);
            // 取得先を選択
            caa.execute(apiUrlHead);

        } catch (Resources.NotFoundException
                | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 設定取得後の処理
     *
     * @throws JSONException
     */
    private void afterApiForGetSetting(JSONObject json) throws JSONException {
        // getInt throws JSONException when LinkFlg is missing or not numeric; the listener's catch
        // takes it, so LinkFlg and the prompt flag stay as they were.
        LinkFlg = json.getInt("LinkFlg");
        // Prompts only when LinkFlg is 0, and only for the first such reply in this activity
        // instance.
        if (LinkFlg == 0 && AlertDialogFlag1 == 0) {
            AlertDialogFlag1 = 1;
            Log.d("astest", "astest 0");
            alertDialog2();
        }
    }

    /**
     * 連携カード設定を促すダイアログを表示
     */
    private void alertDialog2() {
        //Flag2を判定
        if (StringUtils.equals("0", getAlertFlag2FromSp()) ||
                StringUtils.equals("", getAlertFlag2FromSp())) {
            // This branch runs when the stored flag is 0 or empty; the never-show-again button
            // stores 1, so later checks skip the dialog.
            Log.d("astest", "getAlertFlag2FromSp " + getAlertFlag2FromSp());
            // create alert dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getResources().getString(R.string.alert2_text));

            // The positive button only saves the opt-out flag and shows nothing else.
            alertDialogBuilder.setPositiveButton(
                    "この画面を今後表示しない",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int id) {
                            setAlertFlag2ToSp("1");
                        }
                    });
            // Opens EditLinkCardActivity with LinkFlg 0 as an extra, then applies transition
            // animation 2.
            alertDialogBuilder.setNegativeButton(
                    "設定する",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            //連携カード編集画面へ
                            Intent intent = new Intent(getApplication(), EditLinkCardActivity.class);
                            intent.putExtra("LinkFlg", 0);
                            startActivity(intent);
                            setAnimationForIntent(2);
                        }
                    });
            // create alert dialog
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();

            // Dialog buttons exist only once the dialog is shown, so their layout is set in
            // onShow; each button gets weight 1.0 and a single line so the labels share the row
            // evenly, and the null checks skip any button the dialog did not create.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    Button positive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positive != null) {
                        positive.setLayoutParams(layoutParams);
                        positive.setSingleLine();
                    }

                    Button neutral = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (neutral != null) {
                        neutral.setLayoutParams(layoutParams);
                        neutral.setSingleLine();
                    }

                    Button negative = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (negative != null) {
                        negative.setLayoutParams(layoutParams);
                        negative.setSingleLine();
                    }

                }

            });
            // show it
            alertDialog.show();

        }
    }

    /**
     * Shared completion handler for requests that pass this activity as listener, here the side
     * menu and top URL calls; the tag given to CallAPIAsyncTask decides which after-method runs.
     */
    @Override
    public void callAPIFinish(String tag, JSONObject result, List < ErrorInfo > error) {
        String title = "エラー";
        String content = "";
        try {
            // The success path needs no errors, a non-null result, Result equal to true and a Data
            // field; each failed check after Result shows the generic network error dialog, while
            // a missing Result does nothing.
            if (error.size() == 0 && result != null) {
                if (!result.isNull("Result")) {
                    if (StringUtils.equals("true", result.getString("Result"))) {
                        if (!result.isNull("Data")) {
                            // A reply with valid data but an unknown tag is also shown as a
                            // network error.
                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_SIDE_MENU_LIST), tag)) {
                                // サイドメニュー実行後の処理
                                afterApiForGetSideMenuList(result.getJSONArray("Data"));
                            } else if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_TOP_URL), tag)) {
                                // apiForGetTopUrl 実行後の処理
                                afterApiForGetTopUrl(result.getJSONObject("Data"));
                            } else {
                                content = "ネットワークエラーが発生しました";
                                dismissProcessDialog();
                                showAlertDialog(this, title, content);
                            }
                        } else {
                            content = "ネットワークエラーが発生しました";
                            dismissProcessDialog();
                            showAlertDialog(this, title, content);
                        }
                    } else {
                        content = "ネットワークエラーが発生しました";
                        dismissProcessDialog();
                        showAlertDialog(this, title, content);
                    }
                }
            } else {
                // Error texts are joined one per line: an error with no code adds the generic
                // network text, otherwise its message is added. For example, errors with codes
                // empty and E1 give the network text, a newline, then E1's message. Any error with
                // code 000 opens the offline screen instead of a dialog.
                if (error.size() != 0) {
                    Boolean toOfflineFlag = false;
                    for (int i = 0; i < error.size(); i++) {
                        ErrorInfo tmpError = error.get(i);
                        if (i != 0) {
                            content = content + "\n";
                        }
                        if (tmpError.getCode() == null || tmpError.getCode().isEmpty()) {
                            content = content + "ネットワークエラーが発生しました";
                        } else {
                            if (StringUtils.equals("000", tmpError.getCode())) {
                                toOfflineFlag = true;
                            }
                            content = content + tmpError.getMessage();
                        }
                    }
                    dismissProcessDialog();
                    if (toOfflineFlag) {
                        intentToOffline();
                    } else {
                        // When no code is 000, a sysError key in the result also leads to the
                        // offline screen instead of a dialog.
                        if (!result.has("sysError")) {
                            showAlertDialog(this, title, content);
                        } else {
                            intentToOffline();
                        }
                    }

                } else {
                    // A reply with no errors but a null result gets the generic network message.
                    content = "ネットワークエラーが発生しました";
                    dismissProcessDialog();
                    showAlertDialog(this, title, content);
                }
            }
        } catch (Exception e) {
            content = "ネットワークエラーが発生しました";
            Log.e("astest", "astest error" + e.toString());
            dismissProcessDialog();
            showAlertDialog(this, title, content);
        }
    }

    /**
     * サイドメニューを取得する
     */
    private void CallApiForGetSideMenuList() {
        // Unlike the top URL call, this request opens no progress dialog of its own.
        String apiUrlHead = getApiPath() + "Form";
        Map < String, String > params = getBaseParams();
        // 基準パラメータを追加
        JSONObject jo = new JSONObject();
        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_SIDE_MENU_LIST));

            params.put("key", addCommonParameter(jo).toString());
            CallAPIAsyncTask caa = new CallAPIAsyncTask(this, getResources().getString(R.string.API_NAME_GET_SIDE_MENU_LIST), getApplicationContext());
            caa.setAPIParams(params);
            // 取得先を選択
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException
                | JSONException e) {
            e.printStackTrace();
            Log.d("astest", "error");
        }
    }

    /**
     * サイドメニュー実行後の処理
     *
     * @throws JSONException
     */
    private void afterApiForGetSideMenuList(JSONArray ja) throws JSONException {
        Log.d("astest", "CallApiForGetSideMenuList == " + ja.toString(4));
        // The raw array is saved before parsing, so it is stored even if a later entry lacks Url
        // or Label and getString throws.
        setSideMenuToSp(ja);
        // メニューデータを生成
        List < SideMenu > mList = new ArrayList < >();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            String url = jo.getString("Url");
            String label = jo.getString("Label");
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

        // The flattened list is stored on the application object before setPublicMenu is called.
        _app.setSideMenu(mList);
        setPublicMenu();
    }

    /**
     * apiForGetTopUrl HomeTopURLを取得する
     */
    private void CallApiForGetTopUrl() {
        // The dialog opened here is closed by afterApiForGetTopUrl or by the error branches of
        // callAPIFinish.
        showProcessDialog(this, "", "");
        String apiUrlHead = getApiPath() + "Form";
        Map < String, String > params = getBaseParams();
        // 基準パラメータを追加
        JSONObject jo = new JSONObject();
        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_TOP_URL));
            jo.put("MemberNumber", getUserID());
            params.put("key", addCommonParameter(jo).toString());
            CallAPIAsyncTask caa = new CallAPIAsyncTask(this, getResources().getString(R.string.API_NAME_GET_TOP_URL), getApplicationContext());
            caa.setAPIParams(params);
            // 取得先を選択
            caa.execute(apiUrlHead);

        } catch (Resources.NotFoundException
                | JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * apiForGetTopUrl 実行後の処理
     *
     * @param json
     *            レスポンスJSONデータ
     * @throws JSONException
     */
    private void afterApiForGetTopUrl(JSONObject json) throws JSONException {
        Log.d("afterApiForGetTopUrl", "json = " + json.toString(4));
        // getString throws when TopURL is missing, and callAPIFinish turns that into the generic
        // error dialog.
        String topUrl = json.getString("TopURL");
        // HomeTopURLを有効性を確認
        if (URLUtil.isValidUrl(topUrl)) {
            // 有効URLの場合、webviewに渡して表示する
            setupWebView(topUrl);
        } else {
            // Any URL that URLUtil.isValidUrl rejects sends the user to the offline screen
            // instead.
            intentToOffline();
        }
        // Runs after either branch and closes the dialog opened in CallApiForGetTopUrl.
        dismissProcessDialog();
    }

    /**
     * htmlをwebviewに表示させる
     *
     * @param url
     *            HTMLファイルURL
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView(String url) {
        // Runs each time a valid top URL arrives; it uses the layout's WebView and sets new
        // clients on it, so a later call reloads the page with new handlers.
        mWebView = (WebView) findViewById(R.id.main_web_view);
        // Host of the start page, kept for the apptop terminal_cd check; it is null when the URL
        // has no host.
        final String topHost = hostOf(url);
        mWebView.loadUrl(url);
        mWebView.setVerticalScrollbarOverlay(true);

        mWebView.setWebViewClient(new WebViewClient() {
            private ProgressDialog progressDialog = null;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                Log.d(LOG_TAG, "shouldOverrideUrlLoading targetUrl = " + targetUrl);
                boolean flag = false;
                // Mail and phone links open the system composer or dialer, and returning true
                // stops the WebView from loading them.
                if (targetUrl.startsWith("mailto:")) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(targetUrl));
                    startActivity(emailIntent);
                    return true;
                } else if (targetUrl.startsWith("tel:")) {
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(targetUrl));
                    startActivity(phoneIntent);
                    return true;
                } else if (targetUrl.startsWith("apptop")) {
                    try {
                        targetUrl = URLDecoder.decode(targetUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Uri uri = Uri.parse(targetUrl);
                    String intentTo = uri.getQueryParameter("intentTo");
                    String tab = uri.getQueryParameter("tab");
                    String promotionId = uri.getQueryParameter("promotionId");
                    String url = uri.getQueryParameter("url");
                    String addTerminalCd = uri.getQueryParameter("add_terminal_cd");
                    Log.d(LOG_TAG, "startsWith(\"apptop\")  intentTo = " + intentTo + " tab = " + tab
                            + " promotionId = " + promotionId + " url = " + url + " add_terminal_cd = "
                            + addTerminalCd);
                    // tab defaults to 1 and must be an integer string for the news-list branch,
                    // where Integer.parseInt reads it.
                    if (StringUtils.isEmpty(tab)) {
                        tab = "1";
                    }

                    // terminal_cd is added only when the current page has the same host as the
                    // start page; the topHost null check stops two null hosts from matching, since
                    // StringUtils.equals treats two nulls as equal.
                    if (StringUtils.equals(addTerminalCd, "1") && topHost != null
                            && StringUtils.equals(topHost, hostOf(view.getUrl()))) {
                        Uri data = Uri.parse(url);
                        Uri.Builder builder = new Uri.Builder();
                        Uri ModifiedUri = builder.scheme(data.getScheme())
                                .authority(data.getAuthority())
                                .path(data.getPath())
                                .appendQueryParameter("terminal_cd", getUserID())
                                .build();
                        url = ModifiedUri.toString();
                    }
                    // intentTo 17 opens the news list with tab, promotion ID and URL; any other
                    // value passes the whole decoded link to BrowserLaunchActivity.
                    if (StringUtils.equals(intentTo, "17")) {
                        Intent intent = new Intent(getApplication(), NewsListActivity.class);
                        intent.putExtra("tab", Integer.parseInt(tab));
                        intent.putExtra("id", promotionId);
                        intent.putExtra("url", url);
                        intent.putExtra("isMenuBtn", false);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplication(), BrowserLaunchActivity.class);
                        intent.putExtra("uri", targetUrl);
                        intent.putExtra("isMenuBtn", false);
                        startActivity(intent);
                    }
                    return true;
                } else if (targetUrl.startsWith("")) {
                    // 何もしない
                } else if (targetUrl.endsWith("." + "pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    startActivity(intent);
                    return true;
                }

                // Returning false lets the WebView load the URL itself.
                return flag;
            }

            @Override
            public void onPageStarted(WebView view, String targetUrl, Bitmap favicon) {
                Log.d(LOG_TAG, "onPageStarted = " + targetUrl);
                // One spinner is kept per load: page starts that come before it is dismissed reuse
                // it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(view.getContext());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.proccess_dialog_loading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(LOG_TAG, "onPageFinished = " + url);
                // Header mode 2 is used while web history exists and mode 1 on the first page; the
                // header back button in onClick goes back through this same history.
                if (view.canGoBack()) {
                    setPulicHeader(2, "ホーム", 1);
                } else {
                    setPulicHeader(1, "ホーム", 1);
                }
                dismissDialog();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a main-frame failure leads to the offline screen; failed images or scripts
                // leave the page on screen.
                if (request.isForMainFrame()) {
                    dismissDialog();
                    view.stopLoading();
                    intentToOffline();
                }
            }

            // Clearing the field lets the next onPageStarted create a new spinner.
            private void dismissDialog() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            /**
             * 全画面表示設定の条件
             */
            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // Forwards to the two-argument onShowCustomView and drops the requested
                // orientation.
                onShowCustomView(view, callback);
            }

            /**
             * アラート存在時に表示
             */
            @Override
            public boolean onJsAlert(WebView webview, String url, String message, final JsResult result) {
                // Page alerts are shown as native dialogs; returning true marks the alert as
                // handled, and OK confirms the result so the page script can go on.
                AlertDialog.Builder aldb = new AlertDialog.Builder(HomeActivity.this);
                aldb.setMessage(message);
                aldb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        result.confirm();
                    }
                });
                aldb.show();
                return true;
            }
        });
        // App cache and DOM storage let page scripts keep data between loads.
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Mixed-content mode exists from Lollipop on; NEVER_ALLOW blocks http resources on https
        // pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }
}
