/*
 * Lets a signed-in member link a 13-digit card number to their account, and shows a completion
 * panel once the server accepts it. A tap on the setting button runs local validation, records
 * "editLinkCard" in nowApi and starts a login check; afterCheckLoginMaster then dispatches on
 * nowApi to send the request. The reply comes back through callAPIFinish. It either hands the Data
 * object to afterApiForEditLinkCard, which sets LinkFlg to 1 and swaps the visible panel, or it
 * turns the error list into an alert or a move to the offline screen.
 */
package olive.des.olive;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.util.ValidationMaster;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditLinkCardActivity extends AsMasterActivity{

    private TextView mTvLinkEditProfile,mTvSetting;

    private CheckBox mCbCheckbox;
    private EditText mEdCardNumber;
    private LinearLayout mLlEditArea,mLlCompleteArea;
    /**
     * Name of the request waiting on the login check; afterCheckLoginMaster sends only when it is
     * "editLinkCard", and it is cleared once the link succeeds.
     */
    private String nowApi = "";
    /**
     * A value of 0 shows the entry form and 1 shows the completion panel; any other value leaves
     * both areas as the layout declares them.
     */
    private int LinkFlg = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_link_card);
        setPulicHeader(2,"",1);

        mTvSetting = (TextView) findViewById(R.id.tv_setting);
        mTvSetting.setClickable(true);
        mTvSetting.setOnClickListener(this);

        mCbCheckbox = (CheckBox) findViewById(R.id.cb_checkbox);
        mEdCardNumber = (EditText) findViewById(R.id.ed_card_number);
        mLlEditArea = (LinearLayout) findViewById(R.id.ll_edit_area);
        mLlCompleteArea = (LinearLayout) findViewById(R.id.ll_complete_area);
        mTvLinkEditProfile = (TextView) findViewById(R.id.tv_link_edit_profile);
        mTvLinkEditProfile.setClickable(true);
        mTvLinkEditProfile.setOnClickListener(this);

        setLandBarcodeArea();

        // A caller that passes no extra gets 0, which is the entry form; the views are already
        // bound, so updateView below can set their visibility.
        LinkFlg = getIntent().getIntExtra("LinkFlg",0);

        updateView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on each resume, so the link colours follow whatever rank is stored at that
        // moment.
        setRankAction();
        setPublicFooter(0);
    }

    private void updateView(){
        switch(LinkFlg){
            case 0: // Linkなし
                mLlEditArea.setVisibility(View.VISIBLE);
                mLlCompleteArea.setVisibility(View.GONE);
                break;

            case 1: // 完了
                mLlEditArea.setVisibility(View.GONE);
                mLlCompleteArea.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The shared header, menu and footer handlers see every click first; the checks below act
        // only on this screen's two links.
        getPublicHeaderEvent(v,0,1);
        getPublicMenuEvent(v);
        getPublicFooterEvent(v,1);

        if(v == mTvSetting) {
            if(validation()) {
                // Set before the login check so that afterCheckLoginMaster knows which request to
                // send once login is confirmed.
                nowApi = "editLinkCard";
                resetASMasterApiStatus();
                checkLoginStatus();
            }
        }

        if(v == mTvLinkEditProfile){
            // Opens the profile-editing URL from string resources in whatever app handles
            // ACTION_VIEW, such as a browser.
            Uri uri = Uri.parse(getResources().getString(R.string.url_edit_profile));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }


    /**
     * Returns true only when the consent box is checked and the card number is exactly 13 digits.
     * The consent check runs first, so an unchecked box reports its own error even if the number
     * is also wrong. Example: "123" with the box checked fails the length rules and shows the
     * card-number message.
     */
    private boolean validation(){
        boolean result = false;
        ValidationMaster vm = new ValidationMaster();
        //13桁の数字のみ
        vm.setPar(mEdCardNumber.getText().toString()).ValiInt().ValiLengthMax(13).ValiLengthMin(13);


        if (!mCbCheckbox.isChecked()) {
            showAlertDialog(this, "エラー", "個人情報削除に関して「同意する」をチェックしてください。");
        }else if(!vm.getResult()){
            showAlertDialog(this,"エラー","カード番号は13桁の数字で入力してください。");
        }else{
            result = true;
        }

        return result;
    }

    @Override
    public void afterCheckLoginMaster(int type) {
        super.afterCheckLoginMaster(type);
        // A type of 0 does nothing, 1 means login is valid and the pending request is sent, and
        // any higher value logs the user out.
        if(type >0){
            if(type == 1){
                resetASMasterApiStatus();

                switch (nowApi){
                    case "editLinkCard":
                        CallApiForEditLinkCard();
                        break;
                }
            }else{
                resetASMasterApiStatus();
                doLogoutbyError();
            }
        }
    }

    @Override
    public void setRankAction() {
        super.setRankAction();

        String rank = getRankFromSp();
        // Only ranks "00", "01", "02" and "04" recolour the two links; any other stored value
        // keeps their current colour.
        switch(rank){
            case "00":
                mTvSetting.setTextColor(getResources().getColor(R.color.rank_standard_color));
                mTvLinkEditProfile.setTextColor(getResources().getColor(R.color.rank_standard_color));
                break;

            case "01":
                mTvSetting.setTextColor(getResources().getColor(R.color.rank_silver_color));
                mTvLinkEditProfile.setTextColor(getResources().getColor(R.color.rank_silver_color));
                break;

            case "02":
                mTvSetting.setTextColor(getResources().getColor(R.color.rank_gold_color));
                mTvLinkEditProfile.setTextColor(getResources().getColor(R.color.rank_gold_color));
                break;

            case "04":
                mTvSetting.setTextColor(getResources().getColor(R.color.rank_black_color));
                mTvLinkEditProfile.setTextColor(getResources().getColor(R.color.rank_black_color));
                break;
        }
    }

    private void CallApiForEditLinkCard(){
        // Posts to the API base path plus "Form". The request JSON goes in the single "key"
        // parameter after addCommonParameter has added the shared fields.
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        JSONObject jo = new JSONObject();

        try {
            PackageManager pm = this.getPackageManager();
            pm.getPackageInfo(this.getPackageName(), 0);

            jo.put("action", getResources().getString(R.string.API_NAME_EDIT_LINK_CARD)  );

            jo.put("MemberNumber",getUserID());
            jo.put("CardNumber",mEdCardNumber.getText().toString());

            params.put("key", addCommonParameter(jo).toString());

            // The API name doubles as the task tag, which callAPIFinish compares to route the
            // reply here.
            CallAPIAsyncTask caa = new CallAPIAsyncTask(this, getResources().getString(R.string.API_NAME_EDIT_LINK_CARD) , getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void afterApiForEditLinkCard(JSONObject jo) throws JSONException {
        // Throws JSONException when Data has no Message; callAPIFinish catches it and shows the
        // network error instead of the completion panel.
        String message = jo.getString("Message");

        nowApi = "";

        // Setting the flag to 1 and calling updateView hides the form and shows the completion
        // panel without reopening the screen.
        LinkFlg = 1;

        updateView();

        showAlertDialog(this, "完了", message);
    }


    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
        String title = "エラー";
        String message = "";

        Log.d("", "astest tag=" + tag + "/ result=" + result);

        try {
            // Success needs an empty error list, a non-null result, Result equal to "true", a
            // non-null Data and a tag matching this screen's API. When Result is null or absent,
            // nothing is shown.
            if (error.size() == 0 && result != null) {
                if(!result.isNull("Result")) {
                    if(StringUtils.equals("true", result.getString("Result"))) {
                        if (!result.isNull("Data")) {
                            if (StringUtils.equals(getResources().getString(R.string.API_NAME_EDIT_LINK_CARD), tag)) {
                                JSONObject jo = result.getJSONObject("Data");
                                afterApiForEditLinkCard(jo);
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
                    ErrorInfo tmpError;
                    // Each error's text is joined with newlines, and an entry with an empty or
                    // null code contributes the generic network message. Example: codes "" and
                    // "E1" with message "X" give the generic message, a newline, then "X".
                    for (int i = 0; i < error.size(); i++) {
                        tmpError = error.get(i);

                        if (i != 0) {
                            message = message + "\n";
                        }

                        if (tmpError.getCode() == null || tmpError.getCode().isEmpty()) {
                            message = message + "ネットワークエラーが発生しました";

                        } else {
                            // Code "000" sends the user to the offline screen after the loop,
                            // whatever the other errors say.
                            if (StringUtils.equals("000", tmpError.getCode())) {
                                toOfflineFlag = true;
                            }

                            message = message + tmpError.getMessage();
                        }
                    }
                    dismissProcessDialog();

                    if (toOfflineFlag) {
                        intentToOffline();
                    }else if(!result.has("sysError")){
                        showAlertDialog(this, title, message);
                    }else{
                        intentToOffline();
                    }

                } else {
                    message = "ネットワークエラーが発生しました";
                    showAlertDialog(this, title, message);
                }
            }

        }catch (Exception e){
            // Any exception in the handling above, including a missing Message in Data, ends here
            // with the exception text appended to the generic message.
            message = "ネットワークエラーが発生しました" + e.toString();
            showAlertDialog(this, title, message);
        }
    }
}
