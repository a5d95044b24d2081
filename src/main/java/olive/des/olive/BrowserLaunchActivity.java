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
		if(uri == null){
			String uriExtra = intent.getStringExtra("uri");
			if(uriExtra != null){
				uri = Uri.parse(uriExtra);
			}
			isMenuBtn = intent.getBooleanExtra("isMenuBtn", true);
		}
		if (uri != null) {
			int intentTo = NumberUtils.toInt(uri.getQueryParameter("intentTo"), -1);
			String title = "";
			String url = "";
			String addTerminalCd = "";
			ValidationMaster vm = null;
			switch (intentTo) {
			case 1:
				doLogout();
				Intent intent2 = new Intent(getApplication(), LoginActivity.class);
				intent2.putExtra("mHistoryBackFlagByBeforeActivity", 1);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 2:
				intent2 = new Intent(getApplication(), HomeActivity.class);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 3:
				intent2 = new Intent(getApplication(), NewsListActivity.class);
				String listTab = String.valueOf(uri.getQueryParameter("tab"));
				if(ValidationMaster.isNumber(listTab)){
					if(StringUtils.isEmpty(listTab)){
						intent2.putExtra("tab", 0);
					}else{
						intent2.putExtra("tab", Integer.parseInt(listTab));
					}
				}else{
					intent2.putExtra("tab", 0);
				}
				intent2.putExtra("isMenuBtn", isMenuBtn);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 4:
				intent2 = new Intent(getApplication(), ChapterActivity.class);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 5:
				intent2 = new Intent(getApplication(), PointActivity.class);
				String tab = String.valueOf(uri.getQueryParameter("tab"));
				vm = new ValidationMaster();
				if (vm.setPar(tab).ValiInt().getResult()) {
					intent2.putExtra("tab", Integer.parseInt(tab));
				} else {
					intent2.putExtra("tab", 0);
				}
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 6:
				title = String.valueOf(uri.getQueryParameter("title"));
				url = String.valueOf(uri.getQueryParameter("url"));
				addTerminalCd = String.valueOf(uri
						.getQueryParameter("add_terminal_cd"));
				intent2 = new Intent(getApplication(), WebViewActivity.class);
				if (StringUtils.equals(addTerminalCd, "1")
						&& StringUtils.equals(Uri.parse(url).getAuthority(), _app.getApiHost())) {
					Uri link = Uri.parse(url);
					intent2.putExtra("url", new Uri.Builder()
							.scheme(link.getScheme())
							.authority(link.getAuthority())
							.path(link.getPath())
							.appendQueryParameter("terminal_cd", getUserID())
							.build().toString());
				} else {
					intent2.putExtra("url", url);
				}
				intent2.putExtra("title", title);
				intent2.putExtra("isMenuBtn", isMenuBtn);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 7:
				intent2 = new Intent(getApplication(), SettingListActivity.class);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 8:
				intent2 = new Intent(getApplication(), TutorialActivity.class);
				intent2.putExtra("fromMenu", 1);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;

			case 9:
				break;

			case 10:
				intent2 = new Intent(getApplication(), VersionActivity.class);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 11:
				intent2 = new Intent(getApplication(), BoughtListActivity.class);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 12:
				intent2 = new Intent(getApplication(), CalenderListActivity.class);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 14:
				intent2 = new Intent(getApplication(), EditProfileActivity.class);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 15:
				intent2 = new Intent(getApplication(), SnsActivity.class);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 16:
				intent2 = new Intent(getApplication(), NonLoginActivity.class);
				String ChallengeCode = String.valueOf(uri.getQueryParameter("i"));
				Log.d("", "astestChalengeCodeB"+ChallengeCode);
				intent2.putExtra("ChallengeCode", ChallengeCode);
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 17:
				Uri link = Uri.parse(String.valueOf(uri.getQueryParameter("url")));
				uri = !StringUtils.equals(link.getAuthority(), _app.getApiHost()) ? link : new Uri.Builder()
						.scheme(link.getScheme())
						.authority(link.getAuthority())
						.path(link.getPath())
						.appendQueryParameter("terminal_cd", getUserID())
						.build();
				Log.d("BrowserLaunchActivity", "intentTo=17 ==  " + uri.toString());
				intent2 = new Intent(getApplication(), WebViewActivity.class);
				intent2.putExtra("url", uri.toString());
				intent2.putExtra("title", "");
				startActivity(intent2);
				finish();
				overridePendingTransition(0, 0);
				break;
			default:
				intent2 = new Intent(getApplication(), HomeActivity.class);
				startActivity(intent2);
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
