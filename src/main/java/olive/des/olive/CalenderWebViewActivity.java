/*
 * Calendar web page screen. The header is set in mode 2 when the WebView can go back and mode 1
 * otherwise. The header back button steps back through the page history, and menu and footer
 * clicks go to the parent's shared handlers.
 */
package olive.des.olive;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class CalenderWebViewActivity extends WebViewActivity {

	private TextView mTvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setRankAction();
		setPublicFooter(2);
		if(mWebView.canGoBack()) {
			setPulicHeader(2,"CoordinateWebView", 1);
		} else {
			setPulicHeader(1,"CoordinateWebView", 1);
		}

	}

	@Override
	public void onClick(View v){
		if(v == mPublicHeaderBackBtn) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		}
		if(v == mPublicHeaderMenuBtn) {
			getPublicHeaderEvent(v, 1,1);
		}
		//メニュー画面へ遷移
		getPublicMenuEvent(v);
		// footer class
		getPublicFooterEvent(v, 1);
	}

	@Override
	public void setRankAction() {
		super.setRankAction();
	}

}
