/*
 * Edits the signed-in member's profile: login ID, password, birth year and month, and sex. On
 * first open it requests the stored profile from the server and fills the ID and password from
 * saved preferences. Tapping the send button validates the password, checks login status, and then
 * posts the edited profile. Both requests run as CallAPIAsyncTask calls tagged with an API name,
 * and callAPIFinish sends each result to the matching handler. Birth year, month and sex live in
 * static fields so that a screen rotation, which rebuilds the activity, can redraw them without
 * loading the profile again.
 */
package olive.des.olive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import olive.des.olive.asynctask.CallAPIAsyncTask;
import olive.des.olive.model.ArrayClass;
import olive.des.olive.model.ErrorInfo;
import olive.des.olive.util.ArrayMaster;
import olive.des.olive.util.ValidationMaster;
import olive.des.olive.widget.CustomInputDialog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プロフィール変更ページです
 *
 */
public class EditProfileActivity extends AsMasterActivity {

    private TextView mTvSendMail;
    private EditText mEdUserId;
    private EditText mEdPassword;
    private TextView mTvYm;
    private TextView mTvSex;


    /**
     * Holds which request is waiting for the login check, so afterCheckLoginMaster knows what to
     * run once login is confirmed; it is cleared after the edit response or on an unknown value.
     */
    private String mNowApi = "";



    // aliveしている限りデータ保持しておく領域。staticとして保持
    private static int birthYear = -1;
    /**
     * Static, so the values outlive one activity instance and survive the rebuild caused by
     * rotation; -1 for year or month and "" for sex mean not set.
     */
    private static int birthMon  = -1;
    private static String sSex   = "";
    // 画面回転用の設計（縦横毎でonCreate、onStop、onPause、etcが走ってあるので向きを見るよう）
    private static int oldMuki = 0;
    /**
     * 0 is portrait and 1 is landscape; oldMuki keeps the orientation from the previous onCreate,
     * so the pair tells a fresh portrait open apart from a rotation.
     */
    private static int nowMuki = 0;


    /**
     * The onCreate function.
     *
     * @access protected
     * @param {Bundle} savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);

        setPulicHeader(2, "プロフィール変更", 1);

        mTvSendMail = (TextView) findViewById(R.id.tv_send_mail);
        mTvSendMail.setClickable(true);
        mTvSendMail.setOnClickListener(this);


        // ユーザーID用のフィルタです。
        InputFilter userIdFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The whole inserted chunk is tested, so one character outside the class drops all
                // of it: pasting "ab#c" inserts nothing, while typing "a" keeps it.
                if (!source.toString().matches("^[0-9a-zA-Z@.¥_¥¥-]+$")) {
                    return "";
                }
                return source;
            }
        };
        final InputFilter[] USER_ID_FILTERS = new InputFilter[] { userIdFilter };

        // パスワード用のフィルタです。
        InputFilter passwordFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only ASCII letters and digits pass; any other typed or pasted text is rejected
                // as a whole by returning the empty string.
                if (!source.toString().matches("^[0-9a-zA-Z]+$")) {
                    return "";
                }
                return source;
            }
        };
        final InputFilter[] PASSWORD_FILTERS = new InputFilter[] { passwordFilter };


        mEdUserId = (EditText) findViewById(R.id.ed_user_id);
        mEdUserId.setFilters(USER_ID_FILTERS);

        mEdPassword = (EditText) findViewById(R.id.ed_password);
        mEdPassword.setFilters(PASSWORD_FILTERS);

        mTvYm = (TextView) findViewById(R.id.tv_ym);
        mTvYm.setClickable(true);
        mTvYm.setOnClickListener(this);

        mTvSex = (TextView) findViewById(R.id.tv_sex);
        mTvSex.setClickable(true);
        mTvSex.setOnClickListener(this);


        // バーコード
        setLandBarcodeArea();


        // 画面回転用の設定
        oldMuki = nowMuki;
        // 向きの取得
        Resources r = getResources();
        // Orientations other than portrait or landscape match no case, so nowMuki keeps its
        // previous value.
        Configuration c = r.getConfiguration();
        switch (c.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                nowMuki = 0;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                nowMuki = 1;
                break;
        }
        Log.d("", "astest muki " + oldMuki + "/" + nowMuki);

        // 縦>縦、か、初回の場合（向きを問わず新しく開いた場合も）
        if (savedInstanceState == null || (oldMuki == 0 && nowMuki == 0)) {
            // 初期化
            birthYear = -1;
            birthMon = -1;
            sSex = "";
            // ロード
            this.loadProfile();
        }
        // 回転した場合（横>縦、縦>横）
        else {
            // 必要な値のセット
            if (birthYear > 0 && birthMon > 0) {
                // Year and month are drawn only when both were set, since -1 is the unset marker.
                mTvYm.setText(birthYear + "年　" + birthMon + "月");
            }

            mTvSex.setText(sSex);
        }
    }


    @Override
    protected void onResume() {
        // Rank color and footer are refreshed each time the screen comes back to the front, so a
        // rank change saved elsewhere shows up.
        super.onResume();

        // 現在のランクを調べて出力
        this.setRankAction();

        setPublicFooter(0);

    }

    @Override
    protected void onDestroy() {

        Log.d("astest", "astest onDestroy");

        super.onDestroy();

    }



    /**
     * A onClick method.
     *
     * @access public
     * @param {View} v
     */
    @Override
    public void onClick(View v) {

        // ヘッダーメニュー用
        this.getPublicHeaderEvent(v, 0, 1);
        // メニュー用
        this.getPublicMenuEvent(v);
        // フッターメニュー用
        this.getPublicFooterEvent(v, 1);

        // Every click first goes through the shared header, menu and footer handlers, then through
        // the checks below. The send path runs only when validation passes; validation has already
        // shown its own alert when it fails.
        if (v == mTvSendMail && this.validation()) {

            // APIを調べる
            mNowApi = "editProfile";
            // ログイン状態を調べて、その後の動作を考えます
            this.resetASMasterApiStatus();
            // Status flags are reset before the login check so that its callback,
            // afterCheckLoginMaster, starts from a clean state and reads mNowApi to pick the
            // request.
            this.checkLoginStatus();

        }


        // 生年月日をタップした場合
        if (v == mTvYm) {

            View datepickerDialogView = getLayoutInflater().inflate(R.layout.layout_input_year_month, null, false);

            final NumberPicker np_year = (NumberPicker) datepickerDialogView.findViewById(R.id.np_year);
            np_year.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            final NumberPicker np_month = (NumberPicker) datepickerDialogView.findViewById(R.id.np_month);
            np_month.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            // 年のピッカー
            np_year.setMinValue(1900);
            np_year.setMaxValue(2100);
            // 201 labels cover 1900 to 2100 inclusive; label index i shows year i + 1900, so the
            // shown text matches the picker value.
            String[] yearStringArray = new String[201];
            for (int i = 0; i < yearStringArray.length; i++) {
                yearStringArray[i] = String.valueOf(i + 1900);
            }
            np_year.setDisplayedValues(yearStringArray);
            // セットする値があれば現在値をセット
            if (birthYear >= 0) {
                // A stored year is preselected; with none set (-1) the picker opens on 1990.
                np_year.setValue(birthYear);
            } else {
                np_year.setValue(1990);
            }

            // 月のピッカー
            np_month.setMinValue(1);
            np_month.setMaxValue(12);
            String[] monthStringArray = new String[12];
            for (int i = 0; i < monthStringArray.length; i++) {
                monthStringArray[i] = String.valueOf(i + 1);
            }
            np_month.setDisplayedValues(monthStringArray);
            // セットする値があれば現在値をセット
            if (birthMon >= 0) {
                // A stored month is preselected; with none set (-1) the picker opens on January.
                np_month.setValue(birthMon);
            } else {
                np_month.setValue(1);
            }



            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // 決定ボタン押下時
            alertDialogBuilder.setPositiveButton("決定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // pickerで選択された値を取得
                    int natYear   = np_year.getValue();
                    int natMonth  = np_month.getValue();

                    // 値を一旦セット
                    birthYear = natYear;
                    // Only the positive button writes the statics; cancel or dismiss leaves the
                    // previous choice and label untouched.
                    birthMon  = natMonth;

                    mTvYm.setText(birthYear + "年　" + birthMon + "月");

                }
            });
            alertDialogBuilder.setNegativeButton("キャンセル", null);
            alertDialogBuilder.setCancelable(true);
            // NumberPickerが設置されているViewを紐づけ
            alertDialogBuilder.setView(datepickerDialogView);
            AlertDialog alertDialog = alertDialogBuilder.create();
            // ダイアログを表示
            alertDialog.show();

        }


        // 性別をクリックした場合
        if (v == mTvSex) {

            final ArrayMaster am = new ArrayMaster();
            final ArrayClass[] list = am.getSexArray();

            // CustomInputDialog
            CustomInputDialog cid = new CustomInputDialog();

            String nowName = mTvSex.getText().toString();
            String[] items = am.getStringListByArrayClass(list);

            // 選択後イベントを指定
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {

                    ListView lw = ((AlertDialog) dialog).getListView();
                    // The checked row's position picks the entry in the sex array, and its display
                    // name is stored and shown; the edit request later converts that name back
                    // into its value.
                    int tmpOrder = lw.getCheckedItemPosition();
                    am.getValueByOrder(list, tmpOrder);
                    sSex = am.getNameByOrder(list, tmpOrder);
                    // Textにこの場合は日本語をセット
                    mTvSex.setText(sSex);

                }
            };

            // -1 is passed when the label is empty; otherwise the position is looked up from the
            // shown name so the current choice is preselected.
            int order = -1;


            // 必要な値をセットして実行します。
            if (StringUtils.isEmpty(nowName)) {
                cid.createSingleChooseDialog("選択してください", "ok", "cancel", items, order, listener, this);
            } else {
                order = am.getOrderByName(list, nowName);
                cid.createSingleChooseDialog("選択してください", "ok", "cancel", items, order, listener, this);
            }


        }

    }


    // ログイン後、APIを叩きます。
    @Override
    public void afterCheckLoginMaster(int status) {
        // Status 1 means logged in and runs the pending request; any other positive status logs
        // out; zero or below does nothing here.
        super.afterCheckLoginMaster(status);

        // パターン分けだけ作ります。処理は各状況で合った書き方をしてください。
        if (status > 0) {

            if (status == 1) {
                this.resetASMasterApiStatus();
                switch (mNowApi) {
                    case "editProfile":
                        this.CallApiForEditProfile();
                        break;
                    case "getProfile":
                        // The profile load is called directly from loadProfile rather than through
                        // the login check, so this case has no action.
                        break;
                    default:
                        mNowApi = "";
                        break;
                }
            } else {
                this.resetASMasterApiStatus();
                this.doLogoutbyError();
            }

        }
    }




    /** ------------- APIについて ------------- **/

    /**
     * プロフィール登録参照APIです
     */
    private void CallApiForGetProfile() {

        this.showProcessDialog();

        // Both requests post to the same endpoint path; the action field in the JSON picks the
        // operation on the server.
        String apiUrlHead = this.getApiPath() + "Form";

        Map<String, String> params = this.getBaseParams();
        JSONObject jo = new JSONObject();


        // 基礎情報のセット
        try {

            jo.put("action", this.getResources().getString(R.string.API_NAME_GET_PROFILE));



            // 固有パラメータ

            // 該当項目をセットします
            jo.put("MemberNumber", this.getUserID());


            // 基本パラメータ
            jo = this.addCommonParameter(jo);

            // 格納
            params.put("key", jo.toString());
            // All request data travels as one JSON string under the "key" parameter, merged with
            // the shared base parameters.
            Log.d("login", "astest login jo = " + jo.toString());

            // API実行クラスを起動
            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    this,
                    this.getResources().getString(R.string.API_NAME_GET_PROFILE),
                    this.getApplicationContext()
            );
            // The API name is passed as the task tag, and callAPIFinish compares it with the same
            // string resource to route the response here.
            caa.setAPIParams(params);

            //API実行
            caa.execute(apiUrlHead);


        } catch (Resources.NotFoundException |JSONException e) {
            e.printStackTrace();
            Log.d("astest", "error");
        }
    }

    /**
     * プロフィール登録参照API のあとの処理です
     * @param jo
     * @throws JSONException
     */
    private void afterApiForGetProfile(JSONObject jo) throws JSONException {

        String BirthYear = jo.getString("BirthYear");
        // A JSON null read through getString comes back as the text "null", so it is treated as
        // empty.
        BirthYear = StringUtils.equals("null", BirthYear) ? "" : BirthYear;
        String BirthMon = jo.getString("BirthMon");
        BirthMon = StringUtils.equals("null", BirthMon) ? "" : BirthMon;
        // The date is applied only when both parts are present. A non-numeric value makes parseInt
        // throw, and callAPIFinish catches that and shows its network error alert.
        if (!StringUtils.isEmpty(BirthYear) && !StringUtils.isEmpty(BirthMon)) {
            birthYear = Integer.parseInt(BirthYear);
            birthMon = Integer.parseInt(BirthMon);

            mTvYm.setText(birthYear + "年　" + birthMon + "月");

        }
        String Sex = jo.getString("Sex");
        Sex = StringUtils.equals("null", Sex) ? "" : Sex;
        if (!StringUtils.isEmpty(Sex)) {
            // 値の変換
            ArrayMaster am = new ArrayMaster();
            ArrayClass[] list = am.getSexArray();
            // The server sends the sex value, which is turned into its display name for the label
            // and the static.
            sSex = am.getNameByValue(list, Sex);

            mTvSex.setText(sSex);

        }

        // The progress dialog opened by the request is closed only here, after all fields are
        // filled.
        this.dismissProcessDialog();

    }


    /**
     * 既存（設定済み）プロフィール状態の読み込み
     */
    private void loadProfile() {
        // プロフィールを取得
        this.CallApiForGetProfile();

        // The profile request runs asynchronously, so the ID and password from preferences are
        // filled in before the server data arrives.
        mEdUserId.setText(this.getUserIdFromSp());
        mEdPassword.setText(this.getPasswordFromSp());

    }




    /**
     * プロフィール変更APIです
     */
    private void CallApiForEditProfile() {


        this.showProcessDialog();

        String apiUrlHead = this.getApiPath() + "Form";

        Map<String, String> params = this.getBaseParams();
        JSONObject jo = new JSONObject();

        // 基礎情報のセット
        final PackageManager pm = this.getPackageManager();
        ArrayMaster am = new ArrayMaster();
        ArrayClass[] list = am.getSexArray();
        try {

            String packageName = this.getPackageName();
            pm.getPackageInfo(packageName, 0);
            jo.put("action", this.getResources().getString(R.string.API_NAME_RESISTER_MEMBER));

            // 固有パラメータは変更


            // 該当項目を格納していきます。
            jo.put("MemberNumber", this.getUserID());
            jo.put("UserId", mEdUserId.getText().toString());
            jo.put("Password", mEdPassword.getText().toString());

            // タイプの追加(固定値です)
            jo.put("Type", "1");

            // Birth fields are sent only when set: the -1 marker is left out of the request, not
            // sent as a value.
            if (birthYear > 0) jo.put("BirthYear", birthYear);
            if (birthMon  > 0) jo.put("BirthMon", birthMon);
            // The stored display name is turned back into its server value, so sex is sent in the
            // same form the profile load receives.
            if (!StringUtils.isEmpty(mTvSex.getText().toString())) jo.put("Sex", am.getValueByName(list, sSex));

            jo.put("Password", mEdPassword.getText().toString());

            // 基本パラメータ
            jo = this.addCommonParameter(jo);

            // 格納
            params.put("key", jo.toString());

            // API実行クラスを起動
            CallAPIAsyncTask caa = new CallAPIAsyncTask(
                    this,
                    this.getResources().getString(R.string.API_NAME_RESISTER_MEMBER),
                    this.getApplicationContext()
            );
            caa.setAPIParams(params);

            //API実行
            caa.execute(apiUrlHead);


        } catch (Resources.NotFoundException |JSONException |PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d("astest", "error");
        }
    }

    /**
     * プロフィール変更 API のあとの処理です
     * @param jo
     * @throws JSONException
     */
    private void afterApiForEditProfile(JSONObject jo) throws JSONException {

        // プロゲレスポップアップを解除
        this.dismissProcessDialog();

        // Clearing the pending request name ensures a later login check does not resend the edit.
        mNowApi = "";

        String Message      = jo.getString("Message");

        // Sp保存（失敗した時点で以降の保存は行わない）
        ArrayMaster am = new ArrayMaster();
        ArrayClass[] list = am.getSexArray();
        // With && each save runs only if the one before it succeeded, so the first failure skips
        // the rest. If no birth date was ever set, the saved strings are "-1".
        boolean result = this.setPasswordToSp(mEdPassword.getText().toString())
                       && this.setUserIdToSp(mEdUserId.getText().toString())
                       && this.setBirthYearToSp(String.valueOf(birthYear))
                       && this.setBirthMonToSp(String.valueOf(birthMon))
                       && this.setSexToSp(am.getValueByName(list, sSex))
        ;

        // The server's own Message is shown as the completion text.
        this.showAlertDialog(this, "設定完了", Message);


    }




    /**
     * Checks only the password, through nested rules, so at most one alert is shown: empty, then
     * shorter than 4, then longer than 8. For example "abc" fails only the minimum check. The user
     * ID has no check here beyond its input filter.
     */
    private boolean validation() {

        // 結果
        boolean result = true;

        // バリデーションクラス
        ValidationMaster vm = new ValidationMaster();

        // パスワード
        vm.setPar(mEdPassword.getText().toString());
        vm.ValiRequire();
        if (!vm.getResult()) {
            this.showAlertDialog(this, "エラー", "パスワードが入力されていません。");
            result = false;
        } else {
            vm.ValiLengthMin(4);
            if (!vm.getResult()) {
                this.showAlertDialog(this, "エラー", "パスワードは4文字以上で入力してください。");
                result = false;
            } else {
                vm.ValiLengthMax(8);
                if (!vm.getResult()) {
                    this.showAlertDialog(this, "エラー", "パスワードは8文字以内で入力してください。");
                    result = false;
                }
            }
        }

        // 結果の返却
        return result;
    }


    @Override
    public void setRankAction() {
        super.setRankAction();

        // Ranks "00", "01", "02" and "04" each pick a color for the send button; any other rank
        // leaves its current color.
        String rank = getRankFromSp();
        switch (rank) {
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


    /**
     * このActivity内だけのcallAPI後のイベントです。
     * その後の処理を終わらせて次のAPI実行等は設定してください
     *
     * オーバーライドしてください。
     */
    @Override
    public void callAPIFinish(String tag, JSONObject result, List<ErrorInfo> error) {

        // Handles every response for this screen. Success needs an empty error list, a non-null
        // result and a Result of "true", and then the tag chooses the handler.
        String title = "エラー";
        String message = "";

        // 結果を返して判別
        try {
            //successjsonを返す
            if (error.size() == 0 && result != null) {

                if (!result.isNull("Result")) {

                    if (StringUtils.equals("true", result.getString("Result"))) {

                        //プロフィール変更APIなら
                        if (StringUtils.equals(this.getResources().getString(R.string.API_NAME_RESISTER_MEMBER), tag)) {

                            JSONObject jo = result.getJSONObject("Data");
                            this.afterApiForEditProfile(jo);

                        } else if (StringUtils.equals(this.getResources().getString(R.string.API_NAME_GET_PROFILE), tag)) {

                            JSONObject jo = result.getJSONObject("Data");
                            this.afterApiForGetProfile(jo);

                        } else {

                            message = "ネットワークエラーが発生しました";
                            this.showAlertDialog(this, title, message);

                        }

                    } else {
                        message = "ネットワークエラーが発生しました";
                        this.showAlertDialog(this, title, message);
                    }

                } else {
                    message = "ネットワークエラーが発生しました";
                    this.showAlertDialog(this, title, message);
                }

            } else if (error.size() != 0) {
                //errjsonの場合
                boolean toOfflineFlag = false;
                // Error messages are joined with line breaks; an entry with no code adds the
                // generic network message. For example, codes "100" and "" give the first message,
                // a newline, and the generic text.
                for (int i = 0; i < error.size(); i++) {
                    ErrorInfo tmpError = error.get(i);
                    if (i != 0) message += "\n";
                    if (tmpError.getCode() == null || tmpError.getCode().isEmpty()) {
                        message += "ネットワークエラーが発生しました";
                    } else {
                        // Code "000" anywhere in the list switches to offline mode instead of
                        // showing the alert.
                        if (StringUtils.equals("000", tmpError.getCode())) toOfflineFlag = true;
                        message += tmpError.getMessage();
                    }
                }

                this.dismissProcessDialog();
                if (toOfflineFlag) {
                    // 000が含まれている場合はオフライン切替
                    this.intentToOffline();
                } else {
                    // Without code "000", a "sysError" key in the result also leads to offline
                    // mode; otherwise the joined messages are shown.
                    if (!result.has("sysError")) {
                        this.showAlertDialog(this, title, message);
                    } else {
                        this.intentToOffline();
                    }
                }
            } else {

                // Reached when there are no errors but the result is null.
                message = "ネットワークエラーが発生しました";
                this.showAlertDialog(this, title, message);

            }
        } catch (Exception e) {
            // Any exception from the handlers, such as a missing JSON key or a failed number
            // parse, ends here, and its text is appended to the generic message.
            message = "ネットワークエラーが発生しました" + e.toString();
            this.showAlertDialog(this, title, message);

        }

    }





    /**
     * 色変え無し等の場合プロセスボタンだけ出す
     */
    private void showProcessDialog() {

        // Shows the shared progress dialog with empty title and message; the response handlers
        // close it.
        this.showProcessDialog(this, "", "");

    }




}
