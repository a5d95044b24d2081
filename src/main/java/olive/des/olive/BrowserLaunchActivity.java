/*
 * Routes a launch link to another screen and closes itself. The link comes from the intent data,
 * or else from the "uri" extra together with an isMenuBtn extra that defaults to true. Its
 * intentTo query value picks the target, and most cases start that activity, finish this one and
 * turn off the transition animation. A missing link only shows an error alert.
 */
package olive.des.olive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import olive.des.olive.util.ValidationMaster;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class BrowserLaunchActivity extends AsMasterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		Uri uri = intent.getData();
		boolean isMenuBtn = true;
		// Links delivered as intent data ignore the isMenuBtn extra and keep it true.
		if(uri == null){
			String uriExtra = intent.getStringExtra("uri");
			if(uriExtra != null){
				uri = Uri.parse(uriExtra);
			}
			isMenuBtn = intent.getBooleanExtra("isMenuBtn", true);
		}
		if (uri != null) {
			// A missing or non-numeric intentTo becomes -1 and takes the default branch: the home
			// screen plus an invalid-URL alert.
			int intentTo = NumberUtils.toInt(uri.getQueryParameter("intentTo"), -1);
			String title = "";
			String url = "";
			String addTerminalCd = "";
			ValidationMaster vm = null;
			switch (intentTo) {
			// next is declared in this case and is visible to the whole switch block, so later
			// cases only assign it.
			case 1:
				// Logs out before opening the login screen, which gets
				// mHistoryBackFlagByBeforeActivity set to 1.
				doLogout();
				Intent next = new Intent(getApplication(), LoginActivity.class);
				next.putExtra("mHistoryBackFlagByBeforeActivity", 1);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 2:
				next = new Intent(getApplication(), HomeActivity.class);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 3:
				next = new Intent(getApplication(), NewsListActivity.class);
				// String.valueOf turns a missing parameter into the text "null"; tab is its number
				// only when ValidationMaster.isNumber accepts it and it is non-empty, otherwise 0.
				String listTab = String.valueOf(uri.getQueryParameter("tab"));
				if(ValidationMaster.isNumber(listTab)){
					if(StringUtils.isEmpty(listTab)){
						next.putExtra("tab", 0);
					}else{
						next.putExtra("tab", Integer.parseInt(listTab));
					}
				}else{
					next.putExtra("tab", 0);
				}
				next.putExtra("isMenuBtn", isMenuBtn);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 4:
				next = new Intent(getApplication(), ChapterActivity.class);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 5:
				next = new Intent(getApplication(), PointActivity.class);
				String tab = String.valueOf(uri.getQueryParameter("tab"));
				vm = new ValidationMaster();
				// tab is parsed only after the ValidationMaster chain accepts it as an integer;
				// otherwise it is 0.
				if (vm.setPar(tab).ValiInt().getResult()) {
					next.putExtra("tab", Integer.parseInt(tab));
				} else {
					next.putExtra("tab", 0);
				}
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 6:
				title = String.valueOf(uri.getQueryParameter("title"));
				url = String.valueOf(uri.getQueryParameter("url"));
				addTerminalCd = String.valueOf(uri
						.getQueryParameter("add_terminal_cd"));
				next = new Intent(getApplication(), WebViewActivity.class);
				if (StringUtils.equals(addTerminalCd, "1")
						&& StringUtils.equals(Uri.parse(url).getAuthority(), _app.getApiHost())) {
					Uri link = Uri.parse(url);
					next.putExtra("url", new Uri.Builder()
							.scheme(link.getScheme())
							.authority(link.getAuthority())
							.path(link.getPath())
							.appendQueryParameter("terminal_cd", getUserID())
							.build().toString());
				} else {
					next.putExtra("url", url);
				}
				next.putExtra("title", title);
				next.putExtra("isMenuBtn", isMenuBtn);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 7:
				next = new Intent(getApplication(), SettingListActivity.class);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 8:
				next = new Intent(getApplication(), TutorialActivity.class);
				next.putExtra("fromMenu", 1);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 9:
				// Case 9 starts nothing and does not finish, so this activity stays open.
				break;

			case 10:
				next = new Intent(getApplication(), VersionActivity.class);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 11:
				next = new Intent(getApplication(), BoughtListActivity.class);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 12:
				next = new Intent(getApplication(), CalenderListActivity.class);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 14:
				next = new Intent(getApplication(), EditProfileActivity.class);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 15:
				next = new Intent(getApplication(), SnsActivity.class);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 16:
				next = new Intent(getApplication(), NonLoginActivity.class);
				// Parameter i is passed on as ChallengeCode; when it is absent it becomes the text
				// "null".
				String ChallengeCode = String.valueOf(uri.getQueryParameter("i"));
				Log.d("", "astestChalengeCodeB"+ChallengeCode);
				next.putExtra("ChallengeCode", ChallengeCode);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 17:
				Uri link = Uri.parse(String.valueOf(uri.getQueryParameter("url")));
				// Any url is opened; only links on the API host get the terminal_cd rewrite, and
				// no isMenuBtn extra is passed.
				uri = !StringUtils.equals(link.getAuthority(), _app.getApiHost()) ? link : new Uri.Builder()
						.scheme(link.getScheme())
						.authority(link.getAuthority())
						.path(link.getPath())
						.appendQueryParameter("terminal_cd", getUserID())
						.build();
				Log.d("BrowserLaunchActivity", "intentTo=17 ==  " + uri.toString());
				next = new Intent(getApplication(), WebViewActivity.class);
				next.putExtra("url", uri.toString());
				next.putExtra("title", "");
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				break;
			// Case 13, -1 and any other value land here.
			default:
				next = new Intent(getApplication(), HomeActivity.class);
				startActivity(next);
				finish();
				overridePendingTransition(0, 0);
				showAlertDialog(this, "エラー", "URLが不正です");
				break;
			}
		} else {
			showAlertDialog(this, "エラー", "URLが不正です");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
