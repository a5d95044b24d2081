/*
 * Shows and changes a member's push-notification receive flag through the server API. onCreate and
 * the Setting button each store the wanted request in nowApi and start the login check;
 * afterCheckLoginMaster then dispatches on nowApi to the get or edit request, and callAPIFinish
 * routes the asynchronous reply back by its tag. pushSetting holds the flag (1 = ON, 2 = OFF) that
 * the toggle, the loaded value and the edit request all share, so the edit sends whatever the
 * toggle last showed.
 */
package olive.des.olive;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.ErrorInfo;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPushSettingActivity extends AsMasterActivity{
    private TextView mTvSetting,mTvPushSetting;
    /**
     * Receive flag as the server uses it: 1 means ON, 2 means OFF; it stays ON until the get call
     * returns.
     */
    private int pushSetting=1;
    /**
     * Name of the request to run once login is confirmed: "getSetting" or "editPushSetting", or
     * empty after a reply is handled.
     */
    private String nowApi="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_push_setting);

        /* set header */
        setPulicHeader(2, "Push設定変更", 1);

        mTvSetting = (TextView) findViewById(R.id.tv_setting);
        mTvSetting.setClickable(true);
        mTvSetting.setOnClickListener(this);

        mTvPushSetting = (TextView) findViewById(R.id.tv_push_setting);
        mTvPushSetting.setClickable(true);
        mTvPushSetting.setOnClickListener(this);

        setLandBarcodeArea();

        // Must be set before checkLoginStatus so that afterCheckLoginMaster knows to load the
        // current setting.
        nowApi="getSetting";
        resetASMasterApiStatus();
        checkLoginStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* set Rank */
        setRankAction();

        /* set footer */
        setPublicFooter(0);
    }


    @Override
    public void onClick(View v) {
        // The shared header, menu and footer handlers see every click first; the checks below
        // react only to this screen's two views.
        getPublicHeaderEvent(v, 0, 1);
        getPublicMenuEvent(v);
        getPublicFooterEvent(v, 1);

        // Only this view sends the change; toggling the flag alone changes nothing on the server.
        if (v == mTvSetting) {
            nowApi="editPushSetting";
            resetASMasterApiStatus();
            checkLoginStatus();
        }

        if (v == mTvPushSetting) {
            // Flips 1 to 2 (OFF) and any other value to 1 (ON), keeping the label in step with the
            // value the edit request will send.
            if(pushSetting==1){
                pushSetting=2;
                mTvPushSetting.setText("OFF");
            }else{
                pushSetting=1;
                mTvPushSetting.setText("ON");
            }
        }


    }

    @Override
    public void afterCheckLoginMaster(int MemberExists) {
        super.afterCheckLoginMaster(MemberExists);
        // Zero or a negative value does nothing here; 1 runs the pending request; any other
        // positive value logs the member out.
        if (MemberExists > 0) {
            if (MemberExists == 1) {
                resetASMasterApiStatus();
                // An empty nowApi, left after a reply was handled, matches neither case, so no
                // request is sent.
                switch(nowApi) {
                    case "editPushSetting":
                        CallApiForEditPushSetting();
                        break;
                    case "getSetting":
                        CallApiForGetSetting();
                        break;
                }
            } else {
                resetASMasterApiStatus();
                doLogoutbyError();
            }
        }

    }

    @Override
    public void setRankAction() {
        super.setRankAction();
        String rank = getRankFromSp();
        // Colours the Setting button by the stored rank code; a code other than these four leaves
        // its current colour.
        switch (rank) {
            case "00":
                mTvSetting.setTextColor(this.getResources().getColor(R.color.rank_standard_color));
                break;
            case "01":
                mTvSetting.setTextColor(this.getResources().getColor(R.color.rank_silver_color));
                break;
            case "02":
                mTvSetting.setTextColor(this.getResources().getColor(R.color.rank_gold_color));
                break;
            case "04":
                mTvSetting.setTextColor(this.getResources().getColor(R.color.rank_black_color));
                break;
        }
    }

    private void CallApiForGetSetting() {

        // Both requests post to the same "Form" endpoint; the action field in the JSON tells them
        // apart.
        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        JSONObject jo = new JSONObject();

        try {
            jo.put("action", getResources().getString(R.string.API_NAME_GET_SETTING));
            jo.put("MemberNumber",getUserID());

            //create and bind parameters
            params.put("key", addCommonParameter(jo).toString());
            // This tag is what callAPIFinish compares against to choose afterApiForGetSetting.
            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    this, getResources().getString(R.string.API_NAME_GET_SETTING),getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void afterApiForGetSetting(JSONObject jo) throws JSONException {
        // getInt throws JSONException if ReceiveFlg is absent or not numeric; it propagates to
        // callAPIFinish, which shows an error dialog.
        int ReceiveFlg=jo.getInt("ReceiveFlg");
        // Values other than 1 and 2 leave both the label and pushSetting unchanged, though nowApi
        // is still cleared.
        switch (ReceiveFlg) {
            case 1:
                mTvPushSetting.setText("ON");
                pushSetting=1;
                break;
            case 2:
                mTvPushSetting.setText("OFF");
                pushSetting=2;
                break;
        }
        nowApi="";
    }

    private void CallApiForEditPushSetting() {

        String apiUrlHead = getApiPath() + "Form";
        Map<String, String> params = getBaseParams();

        JSONObject jo = new JSONObject();

        try {
            jo.put("action", getResources().getString(R.string.API_NAME_EDIT_PUSH_SETTING));
            jo.put("MemberNumber",getUserID());
            // Sends the current toggle value, 1 or 2.
            jo.put("ReceiveFlg",pushSetting);

            //create and bind parameters
            params.put("key", addCommonParameter(jo).toString());
            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    this, getResources().getString(R.string.API_NAME_EDIT_PUSH_SETTING),getApplicationContext());
            caa.setAPIParams(params);
            caa.execute(apiUrlHead);
        } catch (Resources.NotFoundException | JSONException e) {
            e.printStackTrace();
        }
    }

    private void afterApiForEditPushSetting() {
        nowApi="";
        showAlertDialog(this,"完了","PUSH通知設定を変更しました");
    }

    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {
        String title="エラー";
        String message="";
        try {
            // The success path needs no errors and a non-null result; a reply whose Result is
            // missing or null falls through with no dialog at all.
            if (error.size()==0&&result!=null) {

                if (!result.isNull("Result")) {

                    if(StringUtils.equals("true",result.getString("Result"))){
                        // The edit reply must also carry non-null Data to count as success, even
                        // though afterApiForEditPushSetting does not read it.
                        if (!result.isNull("Data")) {
                            if(StringUtils.equals(getResources().getString(R.string.API_NAME_GET_SETTING), tag)){
                                afterApiForGetSetting(result.getJSONObject("Data"));
                            }else if(StringUtils.equals(getResources().getString(R.string.API_NAME_EDIT_PUSH_SETTING), tag)){
                                afterApiForEditPushSetting();
                            }else{
                                //エラーの場合
                                message="ネットワークエラーが発生しました";
                                showAlertDialog(this,title,message);
                            }
                        }else{
                            message="ネットワークエラーが発生しました";
                            showAlertDialog(this,title,message);
                        }
                    }else{
                        message="ネットワークエラーが発生しました";
                        showAlertDialog(this,title,message);
                    }
                }
            }else if(error.size()!=0) {
                // Errors are joined into one message, one per line; an entry with no code
                // contributes the generic network-error text instead of its own message.
                boolean toOfflineFlag=false;
                for(int i=0;i<error.size();i++){
                    ErrorInfo tmpError=error.get(i);
                    if (i!=0) {
                        message+="\n";
                    }
                    if(tmpError.getCode()!=null&&!tmpError.getCode().isEmpty()){
                        // Any error with code "000" sends the user to the offline screen instead
                        // of showing the collected messages.
                        if(StringUtils.equals( "000" , tmpError.getCode())){
                            toOfflineFlag=true;
                        }
                        message+=tmpError.getMessage();
                    }else{
                        message+="ネットワークエラーが発生しました";
                    }
                }

                dismissProcessDialog();
                if (toOfflineFlag) {
                    intentToOffline();
                } else {
                    // Without code "000", a sysError field in the result also leads offline;
                    // otherwise the joined messages are shown.
                    if (!result.has("sysError")) {
                        showAlertDialog(this, title, message);
                    } else {
                        intentToOffline();
                    }
                }
            }else{
                //エラーの場合
                message="ネットワークエラーが発生しました";
                showAlertDialog(this,title,message);
            }
        } catch (Exception e) {
            //エラーの場合
            message="ネットワークエラーが発生しました"+e.toString();
            // Any exception, including a JSONException from a handler, ends in the generic error
            // dialog with the exception text appended.
            showAlertDialog(this,title,message);
        }
    }
}
