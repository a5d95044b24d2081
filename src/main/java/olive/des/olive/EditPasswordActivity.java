/*
 * Changes the member's password. A tap on the send button starts a login check, and
 * afterCheckLoginMaster sends the old and new passwords once login is confirmed. The reply reaches
 * callAPIFinish, which stores the new password locally and shows a confirmation when Result is
 * "true" and the tag matches. Error lists become an alert or a move to the offline screen. The
 * button colour follows the stored rank and is reapplied on every resume.
 */
package olive.des.olive;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPasswordActivity extends AsMasterActivity{

    private TextView mTvSendMail;
    private EditText mEdPassword,mEdPasswordOld;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        setPulicHeader(2,"パスワード変更",1);

        mTvSendMail = (TextView) findViewById(R.id.tv_send_mail);
        mTvSendMail.setClickable(true);
        mTvSendMail.setOnClickListener(this);

        mEdPasswordOld = (EditText) findViewById(R.id.ed_password_old);
        mEdPassword = (EditText) findViewById(R.id.ed_password);

        mEdPasswordOld.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEdPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setLandBarcodeArea();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setRankAction();
        setPublicFooter(0);
    }

    @Override
    public void onClick(View v) {
        // The shared header, menu and footer handlers see each click before the send-button check.
        getPublicHeaderEvent(v,0,1);
        getPublicMenuEvent(v);
        getPublicFooterEvent(v,1);

        if(v == mTvSendMail){
            if(validation()) {
                // The base class API status is reset here before the login check, and again when
                // the result arrives in afterCheckLoginMaster.
                resetASMasterApiStatus();
                checkLoginStatus();
            }
        }
    }

    @Override
    public void afterCheckLoginMaster(int type) {
        super.afterCheckLoginMaster(type);
        // A type of 0 does nothing, 1 sends the change request, and any higher value resets status
        // and logs the user out; only one request exists here, so no dispatch name is kept.
        if(type >0){
            if(type == 1){
                resetASMasterApiStatus();
                CallApiForEditPassword();
            }else{
                resetASMasterApiStatus();
                doLogoutbyError();
            }
        }
    }

    private void CallApiForEditPassword(){
        // The request has the same shape as the link-card call: the action name plus MemberNumber,
        // Password (the current one) and NewPassword, wrapped by addCommonParameter and sent as
        // the "key" parameter.
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        JSONObject jo = new JSONObject();

        try {
            jo.put("action", getResources().getString(R.string.API_NAME_EDIT_PASSWORD)  );

            jo.put("MemberNumber",getUserID());
            jo.put("Password",mEdPasswordOld.getText().toString());
            jo.put("NewPassword",mEdPassword.getText().toString());

            params.put("key", addCommonParameter(jo).toString());

            // Tagged with the API name so that callAPIFinish can confirm the reply belongs to this
            // request.
            CallAPIAsyncTask caa = new CallAPIAsyncTask(this, getResources().getString(R.string.API_NAME_EDIT_PASSWORD) , getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the new password from the field through setPasswordToSp; the confirmation dialog
     * appears whatever that call returns.
     */
    private void afterApiForEditPassword(){
        if(setPasswordToSp(mEdPassword.getText().toString())){
        }

        showAlertDialog(this, "設定完了","パスワードを変更しました。");
    }

    private boolean validation(){
        return true;
    }

    @Override
    public void setRankAction() {
        super.setRankAction();

        String rank = getRankFromSp();
        // Ranks "00", "01", "02" and "04" set the send button's colour; any other value leaves it
        // unchanged.
        switch(rank){
            case "00":
                mTvSendMail.setTextColor(getResources().getColor(R.color.rank_standard_color));
                break;

            case "01":
                mTvSendMail.setTextColor(getResources().getColor(R.color.rank_silver_color));
                break;

            case "02":
                mTvSendMail.setTextColor(getResources().getColor(R.color.rank_gold_color));
                break;

            case "04":
                mTvSendMail.setTextColor(getResources().getColor(R.color.rank_black_color));
                break;
        }
    }

    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
        String title = "エラー";
        String message = "";

        try {
            // Success needs no errors, a non-null result, Result equal to "true" and a matching
            // tag; unlike the link-card reply, no Data object is read. A null or absent Result
            // shows nothing.
            if (error.size() == 0 && result != null) {
                if(!result.isNull("Result")) {
                    if(StringUtils.equals("true", result.getString("Result"))) {
                        if (StringUtils.equals(getResources().getString(R.string.API_NAME_EDIT_PASSWORD), tag)) {
                            afterApiForEditPassword();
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
                    // Error texts are joined with newlines, using the generic network message for
                    // entries whose code is null or empty. Any code "000" routes to the offline
                    // screen after the loop.
                    for (int i = 0; i < error.size(); i++) {
                        tmpError = error.get(i);

                        if (i != 0) {
                            message = message + "\n";
                        }

                        if (tmpError.getCode() == null || tmpError.getCode().isEmpty()) {
                            message = message + "ネットワークエラーが発生しました";

                        } else {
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
            // Any exception in the handling above shows only the generic network message, without
            // the exception's text.
            message = "ネットワークエラーが発生しました";
            showAlertDialog(this, title, message);
        }
    }
}
