/*
 * Shows a URL passed in the intent inside a WebView, framed by the shared header and footer.
 * initWebView installs the page and JavaScript clients before the first load, so the loading
 * dialog, error handling and header update all apply from the first page. The isMenuBtn extra
 * decides the footer type and what the header back button does once there is no history. Back
 * navigation, from the device key or from the header button, first goes through the WebView
 * history.
 */
package olive.des.olive;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WebViewActivity extends AsMasterActivity implements View.OnClickListener {

    private static final String sHTTP_HOST = "";

    private int sFooterFlag = -1;   // ブラウザの一つ前のページに戻るフラグ
    /**
     * The navigation handler moves 1 to 2; any other value is left as it is.
     */
    private int sFooterShowFlag = -1;   // ブラウザのフッターで検針画面に戻るフラグ（1：当処理実行前。2：当処理実行後）

    private LinearLayout mPublicFooter; // 共通フッター

    private String mTargetTitle;

    private boolean mIsMenuBtn; // メニューボタンが押されたかどうかフラグ
    private int beforeLoginFlag = 0;

    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initWebView();

        Intent intent = getIntent();
        String targetUrl = intent.getStringExtra("url");
        mTargetTitle = intent.getStringExtra("title");
        // A missing extra counts as true, meaning the screen was opened from the menu.
        mIsMenuBtn = intent.getBooleanExtra("isMenuBtn", true);
        beforeLoginFlag = intent.getIntExtra("beforeLoginFlag", 0);
        mWebView = (WebView) findViewById(R.id.main_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // initWebView has already run, so the WebViewClient receives this first load.
        mWebView.loadUrl(targetUrl);

        // ログインまえなど
        if (beforeLoginFlag == 0) {
            // ヘッダー設定
            // 戻るできるかできないかで変わる
            if (mWebView.canGoBack()) {
                // Header mode 2 is used when there is history or no menu; mode 1 only when there
                // is no history and the menu is enabled. onPageFinished repeats this choice after
                // each load.
                setPulicHeader(2, mTargetTitle, 1);
            } else if (mIsMenuBtn) {
                setPulicHeader(1, mTargetTitle, 1);
            } else {
                setPulicHeader(2, mTargetTitle, 1);
            }

            // ブルーバー読み取り設定
            setLandBarcodeArea();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // フッター設定
        if (mIsMenuBtn) {
            // Footer type 0 goes with menu screens and 3 with screens without a menu.
            setPublicFooter(0);
        } else {
            setPublicFooter(3);
        }
    }

    /**
     * 端末のボタン押下時の動作
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is examined, so the matching key-up goes through the normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:        // 戻るボタン
                    // WebViewの戻る履歴がある場合は、WebView上の遷移で戻る
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        // Consuming the event keeps the activity open while the page can go back;
                        // with no history the key reaches the superclass.
                        return true;
                    }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    // 各コントロールクリックイベント
    @Override
    public void onClick(View v) {
        // ヘッダー戻るボタン押下
        if (v == mPublicHeaderBackBtn) {
            // 戻るできるかできないかで変わる
            if (mWebView.canGoBack()) { // スタックがあれば前のページを表示
                mWebView.goBack();
            } else {
                // With no history and the menu enabled, the back button does nothing.
                if (!mIsMenuBtn) {
                    // ヘッダークリック（メニュー無しの場合は戻る）
                    getPublicHeaderEvent(v, 0, 1);
                }
            }
        }

        // ヘッダーメニューボタン押下
        if (v == mPublicHeaderMenuBtn) {
            // ヘッダークリック（メニュー有りの場合はメニュー表示）
            getPublicHeaderEvent(v, 1, 1);
        }

        // フッタークリック
        getPublicFooterEvent(v, 1);

        // メニュー配下クリック
        getPublicMenuEvent(v);
    }

    /**
     * WebView初期化
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        // Looked up here because initWebView runs before onCreate assigns the field.
        mWebView = (WebView) findViewById(R.id.main_web_view);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setWebViewClient(new WebViewClient() {

            private ProgressDialog progressDialog = null;

            /* ページ遷移処理 */
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                // Returning true stops the WebView from loading the URL itself; false lets it load
                // the page.
                if (sFooterShowFlag == 1) sFooterShowFlag = 2;

                boolean result = true;

                // 遷移先が、メール(mailto)・電話(tel)の場合、標準アプリに切り替え,
                // それ以外はfalseを返しWebViewクライアントで処理対応する
                if (targetUrl.startsWith("mailto:")) {
                    // Mail and phone links open outside the WebView; ACTION_DIAL only fills in the
                    // dialer and does not place the call.
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(targetUrl)));
                } else if (targetUrl.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(targetUrl)));
                } else if (!targetUrl.startsWith(sHTTP_HOST)) {
                    // リンク先がPDFの場合、ブラウザの機能を使う
                    if (targetUrl.endsWith(".pdf")) {
                        // ブラウザ起動してPDFを開く
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                        // A PDF outside the host prefix opens in another app, while other URLs
                        // outside the prefix still load in the WebView.
                        startActivity(intent);
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String targetUrl, Bitmap favicon) {
                // The null check keeps one dialog for repeated page starts, for example redirects,
                // until dismissDialog clears it.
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
                // url is dereferenced here, so a null URL would throw before the header is
                // updated.
                Log.d("WebViewActivity", "onPageFinished = " + url.toString());
                // ヘッダー設定
                // 戻るできるかできないかで変わる
                if (view.canGoBack()) {
                    setPulicHeader(2, mTargetTitle, 1);
                } else if (mIsMenuBtn) {
                    setPulicHeader(1, mTargetTitle, 1);
                } else {
                    setPulicHeader(2, mTargetTitle, 1);
                }

                // Dismissing here and on main-frame errors clears the dialog; subresource errors
                // leave it to this call.
                dismissDialog();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // ページ本体のエラーの場合、オフライン画面に遷移（メニューボタン押下時以外）
                if (!mIsMenuBtn && request.isForMainFrame()) {
                    dismissDialog();

                    // ネットに繋がらない場合があるためwebview停止
                    view.stopLoading();

                    // オフラインを表示
                    intentToOffline();
                }
            }

            private void dismissDialog() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    // Resetting to null lets the next onPageStarted show a fresh dialog.
                    progressDialog = null;
                }
            }


        });


        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);


        /* web_viewでのjavascriptの「alert」のハンドリング用 */
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webview, String url,
                                     String message, final JsResult result) {
                AlertDialog.Builder alertDialogBuilder;
                alertDialogBuilder = new AlertDialog.Builder(WebViewActivity.this);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // confirm resumes the page's script, which stays blocked on
                                // alert() until OK is tapped.
                                result.confirm();
                            }
                        });
                alertDialogBuilder.show();
                // Returning true tells the WebView that the app has shown the alert itself, so it
                // shows no default dialog.
                return true;
            }


            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                // Forwards to the two-argument overload, ignoring requestedOrientation.
                onShowCustomView(view, callback);
            }
        });


        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // mixed_contentへの設定（API：21以上の場合）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 onward, an HTTPS page may not load HTTP subresources.
            mWebView.getSettings()
                    .setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }
}
