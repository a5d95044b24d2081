/*
 * Settings menu with five rows that each open an edit screen, plus a fetch of the account's link
 * flag when the screen starts. onCreate wires the rows to onClick, stores "getSetting" in nowApi
 * and starts the base login check. afterCheckLoginMaster sends the getSetting request when the
 * status is 1, and callAPIFinish passes a successful response to afterApiForGetSetting, which
 * stores LinkFlg. The old-card row forwards LinkFlg to EditLinkCardActivity. Failures end in an
 * alert, the offline screen or a logout.
 */
package olive.des.olive;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingListActivity extends AsMasterActivity {

    /**
     * Names the API call waiting on the login check: "getSetting" until its response is handled,
     * then empty, so a later afterCheckLoginMaster call sends nothing.
     */
    private String nowApi = "";

    private RelativeLayout mRlOldCardBtn;
    private RelativeLayout mRlChangeAddressBtn;
    private RelativeLayout mRlChangePasswordBtn;
    private RelativeLayout mRlPushNoticeSettingBtn;
    private RelativeLayout mRlChangeProfileBtn;

    /**
     * Link flag from the getSetting response. It stays 0 until that response arrives, so tapping
     * the old-card row earlier passes 0.
     */
    private int LinkFlg = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_list);

        super.setPulicHeader(1, "設定", 1);

        mRlOldCardBtn = (RelativeLayout) findViewById(R.id.rl_old_card_btn);
        mRlOldCardBtn.setClickable(true);
        mRlOldCardBtn.setOnClickListener(this);

        mRlChangeAddressBtn = (RelativeLayout) findViewById(R.id.rl_change_address_btn);
        mRlChangeAddressBtn.setClickable(true);
        mRlChangeAddressBtn.setOnClickListener(this);

        mRlChangePasswordBtn = (RelativeLayout) findViewById(R.id.rl_change_password_btn);
        mRlChangePasswordBtn.setClickable(true);
        mRlChangePasswordBtn.setOnClickListener(this);

        mRlPushNoticeSettingBtn = (RelativeLayout) findViewById(R.id.rl_push_notice_setting_btn);
        mRlPushNoticeSettingBtn.setClickable(true);
        mRlPushNoticeSettingBtn.setOnClickListener(this);

        mRlChangeProfileBtn = (RelativeLayout) findViewById(R.id.rl_change_profile_btn);
        mRlChangeProfileBtn.setClickable(true);
        mRlChangeProfileBtn.setOnClickListener(this);

        setLandBarcodeArea();

        nowApi = "getSetting";
        resetASMasterApiStatus();
        checkLoginStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setRankAction();
        setPublicFooter(0);
    }

    @Override
    public void onClick(View v) {

        // Every click first goes to the base header, footer and menu handlers; of the five
        // identity checks below, at most one can match a given view.
        super.getPublicHeaderEvent(v, 1, 1);
        super.getPublicFooterEvent(v, 1);
        super.getPublicMenuEvent(v);

        if (v == mRlOldCardBtn) {
            Intent intent = new Intent(getApplication(), EditLinkCardActivity.class);
            intent.putExtra("LinkFlg", LinkFlg);
            startActivity(intent);
            setAnimationForIntent(2);
        }
        if (v == mRlChangeAddressBtn) {
            Intent intent = new Intent(getApplication(), EditEmailActivity.class);
            startActivity(intent);
            setAnimationForIntent(2);
        }
        if (v == mRlChangePasswordBtn){
            Intent intent = new Intent(getApplication(), EditPasswordActivity.class);
            startActivity(intent);
            setAnimationForIntent(2);
        }
        if (v == mRlPushNoticeSettingBtn){
            Intent intent = new Intent(getApplication(), EditPushSettingActivity.class);
            startActivity(intent);
            setAnimationForIntent(2);
        }
        if (v == mRlChangeProfileBtn){
            Intent intent = new Intent(getApplication(), EditProfileActivity.class);
            startActivity(intent);
            setAnimationForIntent(2);
        }
    }

    @Override
    public void setRankAction() {
        super.setRankAction();

        String tmpRank = this.getRankFromSp();
        switch (tmpRank){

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

    @Override
    public void afterCheckLoginMaster(int statusCode){
        super.afterCheckLoginMaster(statusCode);

        // Status 1 means go ahead with the pending call. Any other positive value, for example 2,
        // resets the status and logs out. Zero or a negative value leaves the screen as it is.
        if (statusCode > 0){
            if (statusCode == 1) {
                resetASMasterApiStatus();
                switch (nowApi){
                    case "getSetting":
                        CallApiForGetSetting();
                        break;
                    default:
                        break;
                }
            }else{
                resetASMasterApiStatus();
                doLogoutbyError();
            }
        }
    }

    private void CallApiForGetSetting(){

        // The request goes to the API base path plus "Form", tagged with the API name;
        // callAPIFinish compares that tag to choose a handler.
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();
        CallAPIAsyncTask caa;


        JSONObject jo = new JSONObject();
        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_SETTING));
            jo.put("MemberNumber", getUserID());

            // The JSON holding the action and member number, after addCommonParameter, is sent as
            // one string in the "key" parameter next to the base params.
            params.put("key", addCommonParameter(jo).toString());

            caa = new CallAPIAsyncTask(this, getResources()
                    .getString(R.string.API_NAME_GET_SETTING), getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);

        } catch (Resources.NotFoundException | JSONException e) {
            // A missing resource or a JSON failure only prints the stack trace; no request is sent
            // and no dialog appears.
            e.printStackTrace();
        }
    }

    private void afterApiForGetSetting(JSONObject jo) throws JSONException{
        // getInt throws JSONException when LinkFlg is absent or not numeric; the catch in
        // callAPIFinish then shows the error text with the exception appended.
        LinkFlg = jo.getInt("LinkFlg");
        nowApi = "";
    }

    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {

        String title = "エラー";
        String message = "";

        try {

            // Success needs an empty error list, a non-null result, Result equal to "true", a Data
            // object and the getSetting tag. Every other case shows the network-error alert,
            // except a null or missing Result, which shows nothing.
            if (error.size() == 0 && result != null) {
                if (!result.isNull("Result")) {

                    if (StringUtils.equals("true", result.getString("Result"))) {

                        if (!result.isNull("Data")) {

                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_GET_SETTING), tag)) {
                                afterApiForGetSetting(result.getJSONObject("Data"));
                            }else{
                                message = "ネットワークエラーが発生しました";
                                showAlertDialog(this, title, message);
                            }
                        }else{
                            message = "ネットワークエラーが発生しました";
                            showAlertDialog(this, title, message);
                        }
                    }else{
                        message = "ネットワークエラーが発生しました";
                        showAlertDialog(this, title, message);
                    }
                }
            } else {
                if (error.size() != 0) {

                    boolean toOfflineFlag = false;

                    // Messages are joined with newlines, and an entry with a null or empty code
                    // adds the generic network-error text instead. For example, codes "E1"
                    // (message "A") and null give "A", then the generic text on a second line.
                    for (int i = 0; i < error.size(); i++) {

                        ErrorInfo tmpError = error.get(i);
                        if (i != 0) {
                            message = message + "\n";
                        }
                        if (tmpError.getCode() != null && !tmpError.getCode().isEmpty()) {
                            if (StringUtils.equals("000", tmpError.getCode())) {
                                // Code "000" on any entry sends the user to the offline screen
                                // instead of the alert, whatever the other entries hold.
                                toOfflineFlag = true;
                            }

                            message = message + tmpError.getMessage();
                        } else {
                            message = message + "ネットワークエラーが発生しました";
                        }
                    }

                    dismissProcessDialog();
                    if (toOfflineFlag) {
                        intentToOffline();
                    } else {
                        // Without "000", a sysError key in the result also leads to the offline
                        // screen; otherwise the joined messages are shown.
                        if (!result.has("sysError")) {
                            showAlertDialog(this, title, message);
                        } else {
                            intentToOffline();
                        }
                    }
                }else{
                    message = "ネットワークエラーが発生しました";
                    showAlertDialog(this, title, message);
                }
            }
        }catch(Exception e){
            // Any exception, including JSON errors from the handlers above, ends here with its
            // text appended to the network-error message.
            message = "ネットワークエラーが発生しました" + e.toString();
            showAlertDialog(this, title, message);
        }
    }
}
