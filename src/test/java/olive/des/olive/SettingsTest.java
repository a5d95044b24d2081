package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screens: the list, profile, password, push setting, old card and mail address. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void backend () throws Exception {
        // Runs before every test; oldCardNeedsConsentAndAThirteenCharacterNumber makes the same
        // call to bring the backend back after backendDown.
        AppDriver.backend("port");
    }

    /** Posts one request to the backend stand-in as the app does and returns its Data. */
    private static JSONObject api (String key) throws Exception {
        // The request goes to the form endpoint with Basic authorization built from a fixed user
        // and password pair.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/api/Form").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("olive:olive-api".getBytes(StandardCharsets.UTF_8)));
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The key is URL-encoded because the JSON in it holds quotes, braces and colons, which
            // a form body cannot carry raw.
            out.write(("company_id=0001&key=" + URLEncoder.encode(key, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Only the response's "Data" object is returned; a reply without it throws JSONException
        // and fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("Data");
    }

    /** A new member (born 1988/7, female) no other test knows, registered and signed in; its member number. */
    private static String registeredMember (String password) throws Exception {
        String number = Steps.newMember();
        // Deriving the user id from the new member number keeps it unique among the members the
        // tests create.
        String userId = "set" + number;
        api("{\"action\":\"RESISTER_MEMBER\",\"Type\":\"0\",\"MemberNumber\":\"" + number + "\",\"UserId\":\"" + userId
                + "\",\"Password\":\"" + password + "\",\"BirthYear\":1988,\"BirthMon\":7,\"Sex\":\"10\"}");
        // Signing in with the same id and password puts them into the app's prefs, where the
        // profile test later reads the user id.
        Steps.signIn(number, userId, password);
        return number;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> member (String number) throws Exception {
        return (Map<String, Object>) AppDriver.backend("member", number);
    }

    /** Opens a screen through the app's link apptop://open?intentTo=n. */
    private static Activity openLink (int intentTo) throws Exception {
        AppDriver.launch(BrowserLaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("apptop://open?intentTo=" + intentTo)));
        return AppDriver.follow();
    }

    /** Opens the settings list through its link, then the screen its row opens. */
    private static Activity fromList (int row) throws Exception {
        // The settings list opens through link 7; the row click starts the screen that follow()
        // then returns.
        openLink(7).findViewById(row).performClick();
        return AppDriver.follow();
    }

    private static void type (Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click (Activity a, int id) {
        a.findViewById(id).performClick();
        AppDriver.settle();
    }

    /** Types the value into the field, clicks the button and returns the alert that results. */
    private static String send (Activity a, int field, String value, int button) {
        type(a, field, value);
        click(a, button);
        return alert();
    }

    /** The alert on show as "title/message", dismissed so the next one can show; null when none shows. */
    private static String alert () {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog keeps returning the last dialog even after it is dismissed, so the
        // isShowing check is what tells a new alert from the one already read.
        if (d == null || !d.isShowing()) {
            return null;
        }
        d.dismiss();
        AppDriver.settle();
        // The title and message are still readable after dismiss, so the dialog is closed first
        // and then reported.
        return shadowOf(d).getTitle() + "/" + shadowOf(d).getMessage();
    }

    @Test
    public void settingListOpensEachSettingScreen () throws Exception {
        Steps.signIn(Steps.HANAKO, "hanako", "hanako123");
        Activity list = openLink(7);
        assertSame(SettingListActivity.class, list.getClass());

        list.findViewById(R.id.rl_old_card_btn).performClick();
        Intent card = AppDriver.nextStarted();
        assertEquals(EditLinkCardActivity.class.getName(), card.getComponent().getClassName());
        // Opened from the list, the old card screen gets LinkFlg 1; 0 here would mean the extra
        // was missing.
        assertEquals(1, card.getIntExtra("LinkFlg", 0));
        int[] rows = {R.id.rl_change_address_btn, R.id.rl_change_password_btn, R.id.rl_push_notice_setting_btn, R.id.rl_change_profile_btn};
        Class<?>[] screens = {EditEmailActivity.class, EditPasswordActivity.class, EditPushSettingActivity.class, EditProfileActivity.class};
        for (int i = 0; i < rows.length; i++) {
            list.findViewById(rows[i]).performClick();
            // Each nextStarted() consumes one start, so every row must start exactly its own
            // screen.
            assertEquals(screens[i].getName(), AppDriver.nextStarted().getComponent().getClassName());
        }
        // Opening the list and clicking its rows must raise no alert.
        assertNull(alert());
    }

    @Test
    public void profileShowsTheStoredProfileAndSavesTheChanges () throws Exception {
        String number = registeredMember("pass1234");
        String userId = AppDriver.prefs().getString("user_id", "");
        EditProfileActivity profile = (EditProfileActivity) openLink(14);
        assertEquals(userId, Steps.text(profile, R.id.ed_user_id));
        // The password field is filled from the stored profile.
        assertEquals("pass1234", Steps.text(profile, R.id.ed_password));
        assertEquals("1988年　7月", Steps.text(profile, R.id.tv_ym));
        assertEquals("女性", Steps.text(profile, R.id.tv_sex));

        click(profile, R.id.tv_ym);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.np_year)).setValue(1995);
        ((NumberPicker) picker.findViewById(R.id.np_month)).setValue(3);
        // The year and month pickers are set to 1995 and 3, and OK must show them in the same
        // format as the stored 1988 and 7.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals("1995年　3月", Steps.text(profile, R.id.tv_ym));
        click(profile, R.id.tv_sex);
        AlertDialog sexes = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the choice list shows as "男性" and is saved as Sex "00", as the checks further
        // down show.
        sexes.getListView().setItemChecked(0, true);
        sexes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals("男性", Steps.text(profile, R.id.tv_sex));
        // An empty password is refused by an alert, and the backend password stays unchanged.
        assertEquals("エラー/パスワードが入力されていません。", send(profile, R.id.ed_password, "", R.id.tv_send_mail));
        assertEquals("pass1234", member(number).get("Password"));
        type(profile, R.id.ed_user_id, userId + "b");
        type(profile, R.id.ed_password, "word5678");
        click(profile, R.id.tv_send_mail);

        assertEquals("設定完了/プロフィールを変更しました", alert());
        Map<String, Object> m = member(number);
        // The five backend fields are joined with "/", so one assertion covers them all: the new
        // user id, the new password, 1995, 3 and "00".
        assertEquals(userId + "b/word5678/1995/3/00", m.get("UserId") + "/" + m.get("Password") + "/" + m.get("BirthYear") + "/" + m.get("BirthMon") + "/" + m.get("Sex"));
        SharedPreferences sp = AppDriver.prefs();
        assertEquals(userId + "b/word5678/1995/3/00", sp.getString("user_id", "") + "/" + sp.getString("password", "") + "/"
                + sp.getString("birthYear", "") + "/" + sp.getString("birthMon", "") + "/" + sp.getString("sex", ""));
    }

    @Test
    public void profileOpenedInLandscapeLoadsTheStoredProfile () throws Exception {
        registeredMember("pass1234");
        // "+land" switches the configuration to landscape before the screen is created, so the
        // profile must load the stored values there too.
        RuntimeEnvironment.setQualifiers("+land");
        EditProfileActivity profile = (EditProfileActivity) openLink(14);
        assertEquals("1988年　7月", Steps.text(profile, R.id.tv_ym));
        assertEquals("女性", Steps.text(profile, R.id.tv_sex));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword () throws Exception {
        String number = registeredMember("old12345");
        Activity screen = fromList(R.id.rl_change_password_btn);

        type(screen, R.id.ed_password_old, "wrong999");
        // A wrong old password is refused, and both the prefs and the backend keep the old one.
        assertEquals("エラー/現在のパスワードが違います", send(screen, R.id.ed_password, "new12345", R.id.tv_send_mail));
        assertEquals("old12345", AppDriver.prefs().getString("password", ""));
        assertEquals("old12345", member(number).get("Password"));

        // The new password typed before is still in its field, so only the old password is
        // corrected before sending again.
        assertEquals("設定完了/パスワードを変更しました。", send(screen, R.id.ed_password_old, "old12345", R.id.tv_send_mail));
        assertEquals("new12345", AppDriver.prefs().getString("password", ""));
        assertEquals("new12345", member(number).get("Password"));
    }

    @Test
    public void pushSettingShowsAndChangesTheReceiveFlag () throws Exception {
        String number = registeredMember("push1234");
        Activity screen = fromList(R.id.rl_push_notice_setting_btn);
        assertEquals("ON", Steps.text(screen, R.id.tv_push_setting));

        // The click only flips the label to OFF: ReceiveFlg stays 1 until tv_setting sends it.
        click(screen, R.id.tv_push_setting);
        assertEquals("OFF", Steps.text(screen, R.id.tv_push_setting));
        assertEquals(1, member(number).get("ReceiveFlg"));
        click(screen, R.id.tv_setting);
        assertEquals("完了/PUSH通知設定を変更しました", alert());
        // After sending, ReceiveFlg is 2, and a freshly launched screen reads OFF from that stored
        // value.
        assertEquals(2, member(number).get("ReceiveFlg"));
        assertEquals("OFF", Steps.text(AppDriver.launch(EditPushSettingActivity.class, new Intent()), R.id.tv_push_setting));
    }

    @Test
    public void oldCardLinksAfterConsent () throws Exception {
        String number = registeredMember("card1234");
        Activity screen = fromList(R.id.rl_old_card_btn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_edit_area).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_complete_area).getVisibility());

        ((CheckBox) screen.findViewById(R.id.cb_checkbox)).setChecked(true);
        // The card number is the member number with its first digit replaced by 9, which keeps it
        // 13 characters long, e.g. 1000000000031 becomes 9000000000031.
        assertEquals("完了/カードの連携が完了しました", send(screen, R.id.ed_card_number, "9" + number.substring(1), R.id.tv_setting));
        // Success hides the input area and shows the completion area.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_edit_area).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_complete_area).getVisibility());
        assertEquals(1, member(number).get("LinkFlg"));

        click(screen, R.id.tv_link_edit_profile);
        Intent web = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The link after completion opens the url_edit_profile string resource as an ACTION_VIEW
        // intent.
        assertEquals(screen.getString(R.string.url_edit_profile), web.getDataString());
    }

    @Test
    public void mailAddressIsSentOnlyWhenWellFormed () throws Exception {
        String number = registeredMember("mail1234");
        Activity screen = fromList(R.id.rl_change_address_btn);

        // "someone@example" has no dot after the @, so it is refused and MailAddress stays "".
        assertEquals("エラー/メールアドレスを正しく入力してください。", send(screen, R.id.ed_mail_address, "someone@example", R.id.tv_send_mail));
        assertEquals("", member(number).get("MailAddress"));

        assertEquals("設定完了/メールアドレスを変更しました。", send(screen, R.id.ed_mail_address, "someone@example.com", R.id.tv_send_mail));
        // A well-formed address is sent and stored as typed.
        assertEquals("someone@example.com", member(number).get("MailAddress"));
    }

    @Test
    public void oldCardNeedsConsentAndAThirteenCharacterNumber () throws Exception {
        String number = registeredMember("card5678");
        Activity screen = AppDriver.launch(EditLinkCardActivity.class, new Intent());
        AppDriver.backendDown();   // both refusals are the app's own: nothing may reach the backend
        try {
            // Without consent the 13-character number is still refused; both refusals come while
            // the backend is down.
            assertEquals("エラー/個人情報削除に関して「同意する」をチェックしてください。", send(screen, R.id.ed_card_number, "9" + number.substring(1), R.id.tv_setting));
            ((CheckBox) screen.findViewById(R.id.cb_checkbox)).setChecked(true);
            // Twelve characters are refused, and no screen starts.
            assertEquals("エラー/カード番号は13桁の数字で入力してください。", send(screen, R.id.ed_card_number, "900000000001", R.id.tv_setting));
            assertNull(AppDriver.nextStarted());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_edit_area).getVisibility());
        } finally {
            // This runs even when an assertion fails, so the backend is up again for later tests.
            AppDriver.backend("port");
        }
    }
}
