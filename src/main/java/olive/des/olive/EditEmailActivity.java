/*
 * Lets a member change the mail address. A click on the send text checks the typed address and
 * asks for a login check. Only when afterCheckLoginMaster reports type 1 is the address posted to
 * the server's Form endpoint. The reply comes back through callAPIFinish, which shows a completion
 * dialog, joins the server's error messages into one alert, or moves to the offline screen. The
 * shared header, menu, footer and rank colour come from AsMasterActivity hooks called in onCreate,
 * onResume and onClick.
 */
package olive.des.olive;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.util.ValidationMaster;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for changing the mail address. A well-formed address is sent to the server; a malformed
 * one is refused here with a message.
 */
public class EditEmailActivity extends AsMasterActivity{

    /**
     * The send control; onClick compares the clicked view against this reference, and
     * setRankAction recolours it.
     */
    private TextView mTvSendMail;
    /**
     * Its text is read once for validation and again when the request is built; the value is not
     * kept between the two.
     */
    private EditText mEdMailAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_email);
        setPulicHeader(2,"メールアドレス変更",1);

        mTvSendMail = (TextView) findViewById(R.id.tv_send_mail);
        mTvSendMail.setClickable(true);
        // The activity itself is the listener, so taps on this view arrive in onClick below.
        mTvSendMail.setOnClickListener(this);

        mEdMailAddress = (EditText) findViewById(R.id.ed_mail_address);

        setLandBarcodeArea();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rank colour and footer are set on every resume, not only at creation, so a rank stored
        // after creation is picked up when the screen returns.
        setRankAction();
        setPublicFooter(0);
    }

    @Override
    public void onClick(View v) {
        // Every click is first offered to the shared header, menu and footer handlers, which
        // receive all views; the send check below runs after them for the same click.
        getPublicHeaderEvent(v,0,1);
        getPublicMenuEvent(v);
        getPublicFooterEvent(v,1);

        if(v == mTvSendMail){
            // A failing address never reaches the login check or the server; the user gets an
            // error alert instead.
            if(validation()) {
                // The API status is reset before the login check, and again before each follow-up
                // step in afterCheckLoginMaster.
                resetASMasterApiStatus();
                checkLoginStatus();
            }else{
                showAlertDialog(this, "エラー","メールアドレスを正しく入力してください。");
            }
        }
    }

    @Override
    public void afterCheckLoginMaster(int type) {
        super.afterCheckLoginMaster(type);
        // Type 1 leads to the edit request, and any other positive type logs out; zero or a
        // negative type does nothing beyond the base handling. For example, type 2 ends in
        // doLogoutbyError.
        if(type == 1){
            resetASMasterApiStatus();
            CallApiForEditEmail();
        }else if(type > 0){
            resetASMasterApiStatus();
            doLogoutbyError();
        }
    }

    private void CallApiForEditEmail(){
        // The request goes to the API path with "Form" appended; the operation itself is named
        // inside the JSON by its action entry.
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        JSONObject jo = new JSONObject();

        try {
            jo.put("action", getResources().getString(R.string.API_NAME_EDIT_EMAIL)  );

            jo.put("MemberNumber",getUserID());
            jo.put("MailAddress",mEdMailAddress.getText().toString());

            // The JSON, after addCommonParameter, travels as one string under the "key" parameter,
            // next to the base parameters.
            params.put("key", addCommonParameter(jo).toString());

            // The same API name is passed as the task's tag, and callAPIFinish compares the tag to
            // decide that a true Result belongs to this edit.
            CallAPIAsyncTask caa = new CallAPIAsyncTask(this, getResources().getString(R.string.API_NAME_EDIT_EMAIL) , getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean validation(){
        ValidationMaster vm = new ValidationMaster();
        // The check runs on the raw field text, and the address is not trimmed here or when it is
        // sent.
        return vm.setPar(mEdMailAddress.getText().toString()).ValiEmail().getResult();
    }

    @Override
    public void setRankAction() {
        super.setRankAction();

        // Only rank codes 00, 01, 02 and 04 recolour the send text; any other code leaves the
        // colour from the layout.
        switch(getRankFromSp()){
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
            // Success needs no errors, a result object, a Result equal to the string "true" and
            // this edit's tag. A Result of "false" or any other text, or a different tag, gives
            // the network error alert.
            if (error.size() == 0 && result != null) {
                // If the Result key is absent or null, no dialog is shown.
                if(!result.isNull("Result")) {
                    if(StringUtils.equals("true", result.getString("Result"))) {
                        if (StringUtils.equals(getResources().getString(R.string.API_NAME_EDIT_EMAIL), tag)) {
                            showAlertDialog(this, "設定完了","メールアドレスを変更しました。");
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
                    // Messages are joined one per line; a "000" code or "sysError" leads to the offline screen.
                    for (int i = 0; i < error.size(); i++) {
                        tmpError = error.get(i);

                        // For example, errors with codes "E1" (message "A") and "" give the text
                        // "A", then a newline, then the network error sentence.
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
                    // The progress dialog is dismissed here, before either the offline screen or
                    // the alert appears.
                    dismissProcessDialog();

                    // A "000" code goes offline whatever else the result holds. Otherwise a
                    // sysError key in the result also leads offline, and only without that key is
                    // the joined message shown.
                    if (toOfflineFlag) {
                        intentToOffline();
                    }else if(!result.has("sysError")){
                        showAlertDialog(this, title, message);
                    }else{
                        intentToOffline();
                    }

                } else {
                    // Reached when the error list is empty but the result is null.
                    message = "ネットワークエラーが発生しました";
                    showAlertDialog(this, title, message);
                }
            }

        }catch (Exception e){
            // Any exception while reading the reply, such as a JSON failure, ends in the same
            // network error alert.
            message = "ネットワークエラーが発生しました";
            showAlertDialog(this, title, message);
        }
    }
}
