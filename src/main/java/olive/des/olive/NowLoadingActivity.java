/*
 * Start-up screen: it ensures the root folder exists, then requests the app version from the API.
 * afterApiForGetVersion compares the server's AndroidVersion with the installed versionName and
 * opens either UpdateAppActivity or goNextActivity. goNextActivity picks the tutorial,
 * NonLoginActivity, HomeActivity or LoginActivity from the stored first-launch flag, user ID and
 * password. The class also implements the CSV, image and API listener callbacks used by its sample
 * download helpers, and handles the master check result in afterCheckLoginMaster.
 */
package olive.des.olive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.asynctask.CallCSVAsyncTask;
import olive.des.olive.asynctask.CallIMAGEAsyncTask;
import olive.des.olive.listener.CallAPIListener;
import olive.des.olive.listener.CallCSVListener;
import olive.des.olive.listener.CallIMAGEListener;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NowLoadingActivity
        extends AsMasterActivity
        implements CallCSVListener, CallIMAGEListener, CallAPIListener {

    // ログ出力用
    private static final String LOG_TAG = "Nowloading";

    // Spインスタンス
    public SharedPreferences sharedPreferences;

    // nowloadingの動画用パラメータ
    private int status_flag = 1;
    private int sum_time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // rootフォルダ作成
        String folder_pass = getRootFolder();
        // The root folder is created before any request, so download helpers that write under it
        // find it in place.
        mkdir(folder_pass);
        // Despite its name, this only starts the version check that drives all further navigation.
        nowLoadingAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
   }

    public void nowLoadingAnimation() {
        // マスターバージョンチェック
        CallApiForGetVersion();
    }
    public void goNextActivity(){
        sharedPreferences = getSP();
        // A missing firstFlag reads as 0, meaning first launch.
        int tmpFirstFlag = sharedPreferences.getInt("firstFlag", 0);
        if (tmpFirstFlag == 0) {
            // commit writes synchronously and returns whether it succeeded; the tutorial opens
            // either way, so after a failed commit the tutorial shows again on the next launch.
            boolean saveResult = sharedPreferences.edit().putInt("firstFlag", 1).commit();
            if (saveResult) {
                Intent intent = new Intent(getApplication(), TutorialActivity.class);
                intent.putExtra("mHistoryBackFlagByBeforeActivity", 1);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getApplication(), TutorialActivity.class);
                intent.putExtra("mHistoryBackFlagByBeforeActivity", 1);
                startActivity(intent);
            }
        } else {
            // A stored user ID of "0" or "" counts as unregistered and leads to NonLoginActivity.
            if (StringUtils.equals("0", getUserID()) || StringUtils.equals("", getUserID())){
                // 未登録で起動
                Intent intent = new Intent(getApplication(), NonLoginActivity.class);
                intent.putExtra("mHistoryBackFlagByBeforeActivity", 1);
                startActivity(intent);
            } else {
                // 登録で起動
                if (StringUtils.equals("0", getPasswordFromSp()) || StringUtils.equals("", getPasswordFromSp())) {
                    Intent intent = new Intent(getApplication(), HomeActivity.class);
                    intent.putExtra("mHistoryBackFlagByBeforeActivity", 1);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                    intent.putExtra("mHistoryBackFlagByBeforeActivity", 1);
                    startActivity(intent);
                }
            }
        }

        Log.d(LOG_TAG, "intent to home");
    }

    @Override
    public void afterCheckLoginMaster(int status) {
        super.afterCheckLoginMaster(status);
        // A status of 0 or less does nothing beyond the superclass; 1 opens HomeActivity, and any
        // other positive value logs out. The API status is reset before either path.
        if (status > 0) {
            // Masterバージョンチェック成功
            if (status == 1) {
                // チェックOK
                resetASMasterApiStatus();
                Intent intent = new Intent(getApplication(), HomeActivity.class);
                intent.putExtra("mHistoryBackFlagByBeforeActivity", 1);
                startActivity(intent);
            } else{
                // チェックNG
                resetASMasterApiStatus();
                doLogoutbyError();
            }
        }
    }

    /**
     * Downloads the sample image into the sampleimage folder under the root folder; the result
     * returns to callIMAGEFinish tagged image_sample_key.
     */
    private void getSampleImage() {
        Map<String, String> params = getBaseParams();
        String Url = "http://xxx.co.jp/xxx.png";

        String filename = "xxx.png";
        String filetype = "png";
        String folderpass = getRootFolder() +"/sampleimage/";

        CallIMAGEAsyncTask caa = new CallIMAGEAsyncTask(
                NowLoadingActivity.this,
                getResources().getString(R.string.image_sample_key),
                this,
                filetype,
                folderpass,
                filename);
        // Asynctaskにてコール
        caa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Url);
    }
    private void afterSampleIMAGE(String response) {

    }
    @Override
    public void callIMAGEFinish(String tag, String response, ErrorInfo error) {
        try {
            Log.d(LOG_TAG, "callIMAGEFinish - START");
            Log.d(LOG_TAG, "callIMAGEFinish - TAG: " + tag);

            // The handler runs only with no error, a non-null response and the sample tag; an
            // error is just logged, and any exception is caught and logged.
            if (error == null
                    && response != null
                    && tag.equals(getResources().getString(R.string.image_sample_key))) {
                //サンプル
                afterSampleIMAGE(response);
            }

            if (error != null) {
                Log.d("CallIMAGE", "getDataFailed");
            }

            Log.d(LOG_TAG, "callIMAGEFinish - END");
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e));
        }
    }

    /********************************************************************************************************************
     *　CSV COMMON
     */
    private void getSampleCsv() {
        Map<String, String> params = getBaseParams();
        String Url = "http://xxx.co.jp/xxx.png";

        // Result returns to callCSVFinish tagged csv_sample_key.
        CallCSVAsyncTask caa = new CallCSVAsyncTask(
                NowLoadingActivity.this,
                getResources().getString(R.string.csv_sample_key),
                this);
        // Asynctaskにてコール
        caa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Url);
    }
    protected void afterSampleCsv(String response) {

    }
    @Override
    public void callCSVFinish(String tag, String response, ErrorInfo error) {
        try {
            Log.d(LOG_TAG, "callCSVFinish - START");
            Log.d(LOG_TAG, "callCSVFinish - TAG: " + tag);

            // Same gating as callIMAGEFinish: no error, non-null response and the matching tag.
            if (error == null
                    && response != null
                    && tag.equals(getResources().getString(R.string.csv_sample_key))) {
                //サンプル
                afterSampleCsv(response);
            }

            if (error != null) {
                Log.d("CallCsv", "getDataFailed");
            }

            Log.d(LOG_TAG, "callCSVFinish - END");
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e));
        }
    }

    /********************************************************************************************************************
     * APIConder
     */
    private void callJsonForVersion() {
        // Fetches the json_url_version resource URL with an empty tag; this activity's
        // callAPIFinish receives the response.
        String jsonUrl = getString(R.string.json_url_version);
        CallAPIAsyncTask caa = new CallAPIAsyncTask(
                NowLoadingActivity.this,
                "",
                this);
        // Asynctaskにてコール
        caa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);
    }
    @Override
    public void callAPIFinish(String tag, JSONObject response, List<ErrorInfo> error) {
        String message = "";
        try {
            Log.d(LOG_TAG, "callAPIFinish - START");
            Log.d(LOG_TAG, "callAPIFinish - TAG: " + tag);

            // The success case is left empty, so a result for this listener is only logged.
            if (error.size()==0 && response !=null) {


            }

            // The joined error text is built here but not shown from this method.
            if (error.size()!=0) {
                for(int j =0;j < error.size(); j++) {
                    ErrorInfo tmpError = error.get(j);
                    if (tmpError.getCode() == null
                            || tmpError.getCode().isEmpty()) {
                        message += "ネットワークエラーが発生しました";
                    } else {
                        message += tmpError.getMessage();
                    }
                }
            }

            Log.d(LOG_TAG, "callAPIFinish - END");
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e));
        }
    }

    @Override
    public void CallApiForGetVersion() {
        // Sends the stored user ID as MemberNumber; before login this is whatever getUserID
        // returns, possibly "0" or "".
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        // JsonObjectにパラメータを格納
        JSONObject jo = new JSONObject();
        Log.d("astest", "astest jo start");
        try {
            jo.put("action", getResources().getString(R.string.API_NAME_APP_VERSION));
            jo.put("MemberNumber", getUserID());
            jo = addCommonParameter(jo);
            params.put("key", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CallAPIAsyncTask caa = new CallAPIAsyncTask(
                new CallAPIListener() {
                    @Override
                    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
                        String title = "エラー";
                        String message = "";
                        Log.d("astest", "astest jo result = " + result);


                        try {
                            // Navigation continues only through afterApiForGetVersion, which needs
                            // Result "true", non-null Data and the version tag; other successful
                            // responses leave the screen as is.
                            if (error.size() == 0 && result != null) {
                                if (!result.isNull("Result")) {
                                    if (StringUtils.equals("true", result.getString("Result"))) {
                                        if (!result.isNull("Data")) {
                                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_APP_VERSION), tag)){
                                                afterApiForGetVersion(result.getJSONObject("Data"));
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A null or empty code adds the generic network message, others
                                // add the server message; a "000" code or a sysError key sends the
                                // user offline, otherwise the joined message is shown.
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
                                        showDialog(title, message);
                                    } else {
                                        intentToOffline();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, including one from afterApiForGetVersion, shows the
                            // generic network error dialog.
                            showDialog(title, "ネットワークエラーが発生しました");
                        }
                    }
                },
                getResources().getString(R.string.API_NAME_APP_VERSION),
                getApplicationContext());

        caa.setAPIParams(params);
        caa.execute(apiUrlHead);
    }

    private void showDialog(String title, String message) {
        showAlertDialog(this, title, message);
    }

    private void afterApiForGetVersion(JSONObject jo) throws JSONException {
        boolean verFlag = false;
        // getString throws JSONException when AndroidVersion is missing, which the listener's
        // catch turns into the error dialog.
        String AndroidVersion = jo.getString("AndroidVersion");
        Log.d("", "astest master AndroidVersion=" + AndroidVersion);

        String versionName = "";
        PackageManager packageManager = getPackageManager();
        try {
            // If the package lookup fails, versionName stays "" and the branch below skips the
            // update check.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("", "astest master versionName=" + versionName);
        if (!StringUtils.isEmpty(versionName)) {
            // The versions are compared part by part between the dots. Example: server "1.10"
            // is newer than app "1.9.9", so an update is required.
            if (isNewerVersion(AndroidVersion, versionName)) {
                verFlag = true;
            } else {
                verFlag = false;
            }
        } else {
            // Without a readable installed version no update is required, so startup continues
            // normally.
            verFlag = false;
        }
        if (verFlag) {
            // App更新が必要
            Intent intent = new Intent(getApplication(), UpdateAppActivity.class);
            // UpdateAppActivity opens without animation, and goNextActivity is not called on this
            // path.
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            // App更新の必要なし
            goNextActivity();
        }
        Log.d("", "astest master verFlag=" + verFlag);
    }

}
