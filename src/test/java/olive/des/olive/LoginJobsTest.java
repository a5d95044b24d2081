/*
 * Covers registering a new member, logging in, logging out through the intentTo=1 link, and
 * logging in automatically at start. LoginActivity serves both forms: tv_login_select switches it
 * to registration, and after a successful registration the submit button's label returns to login,
 * so a second submit logs in. Results are checked in shared preferences, in the member record read
 * back from the backend, and in the barcode text.
 */
package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5 to 7 of issue 5 (registration, login, logout) and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void backend () throws Exception {
        AppDriver.backend("port");
    }

    private static void type (Activity login, String id, String password) {
        ((EditText) login.findViewById(R.id.ed_user_id)).setText(id);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
    }

    /**
     * Every submit is followed by AppDriver.settle() before the test reads alerts, preferences or
     * the next activity.
     */
    private static void submit (Activity login) {
        login.findViewById(R.id.tv_login_submit).performClick();
        AppDriver.settle();
    }

    @Test
    public void registrationThenLoginStoresTheNewMember () throws Exception {
        LoginActivity login = AppDriver.launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.tv_login_select).performClick();
        // nanoTime gives a fresh user ID on each run. Registration therefore never hits an ID that
        // already exists, which the next test shows is rejected.
        String id = "reg" + System.nanoTime();
        type(login, id, "pw1234");
        login.findViewById(R.id.tv_ym).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.np_year)).setValue(1992);
        ((NumberPicker) picker.findViewById(R.id.np_month)).setValue(7);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        login.findViewById(R.id.tv_sex).performClick();
        AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the list is chosen, and the member record stores it as Sex 10.
        shadowOf(sex.getListView()).performItemClick(1);
        sex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertEquals("1992年　7月", Steps.text(login, R.id.tv_ym));
        submit(login);
        assertEquals("登録が完了しました。", AppDriver.alertMessage());
        assertEquals(login.getString(R.string.layout_login_login), Steps.text(login, R.id.tv_login_submit));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        submit(login);
        assertSame(HomeActivity.class, AppDriver.follow().getClass());
        // The member is looked up in the backend by the user_key the login stored, falling back to
        // "0" if it is absent. The barcode on screen must equal that record's Barcode field.
        Map<?, ?> member = (Map<?, ?>) AppDriver.backend("member", AppDriver.prefs().getString("user_key", "0"));
        assertEquals(id, member.get("UserId"));
        assertEquals("1992/7/10", member.get("BirthYear") + "/" + member.get("BirthMon") + "/" + member.get("Sex"));
        assertEquals(member.get("Barcode"), AppDriver.barcodeText());
    }

    @Test
    public void takenIdShowsTheBackendErrorAndStoresNothing () throws Exception {
        LoginActivity login = AppDriver.launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.tv_login_select).performClick();
        type(login, "hanako", "other99");
        submit(login);
        // The backend's error text is shown as is, and the form stays in registration mode, as the
        // button label shows.
        assertEquals("このIDは既に使用されています", AppDriver.alertMessage());
        assertEquals(login.getString(R.string.layout_login_add), Steps.text(login, R.id.tv_login_submit));
        assertFalse(AppDriver.prefs().contains("user_id"));
        assertFalse(AppDriver.prefs().contains("password"));
    }

    @Test
    public void logoutLinkOpensLoginAndLoginStoresTheMemberNumber () throws Exception {
        // A member and rank 04 are stored first, so the logout link has something to clear.
        // intentTo=1 must reset user_key to "0" and rank to the empty string, and then open
        // LoginActivity with mHistoryBackFlagByBeforeActivity set to 1.
        AppDriver.prefs().edit().putString("user_key", "1000000000024").putString("rank", "04").commit();
        AppDriver.launch(BrowserLaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("apptop://open?intentTo=1")));
        assertEquals("0", AppDriver.prefs().getString("user_key", null));
        assertEquals("", AppDriver.prefs().getString("rank", null));
        Activity login = AppDriver.follow();
        assertSame(LoginActivity.class, login.getClass());
        assertEquals(1, login.getIntent().getIntExtra("mHistoryBackFlagByBeforeActivity", 0));

        // Logging in with the hanako ID stores the backend's member number, the typed credentials,
        // and rank 02. The barcode then shows that member's barcode value.
        type(login, "hanako", "hanako123");
        submit(login);
        assertSame(HomeActivity.class, AppDriver.follow().getClass());
        assertEquals("1000000000017", AppDriver.prefs().getString("user_key", null));
        assertEquals("hanako", AppDriver.prefs().getString("user_id", null));
        assertEquals("hanako123", AppDriver.prefs().getString("password", null));
        assertEquals("2000000000017", AppDriver.barcodeText());
        assertEquals("02", AppDriver.prefs().getString("rank", null));
    }

    @Test
    public void wrongPasswordShowsTheBackendErrorAndStays () throws Exception {
        LoginActivity login = AppDriver.launch(LoginActivity.class, new Intent());
        type(login, "hanako", "wrong");
        submit(login);
        assertEquals("IDまたはパスワードが違います", AppDriver.alertMessage());
        // A null from nextStarted() shows that the failed login started no screen.
        assertNull(AppDriver.nextStarted());
        assertFalse(AppDriver.prefs().contains("password"));
    }

    @Test
    public void nextStartWithAStoredPasswordLogsInByItself () throws Exception {
        // With these four values stored, NowLoadingActivity goes to LoginActivity, which fills in
        // the saved ID and moves on to HomeActivity without the test submitting anything.
        AppDriver.prefs().edit().putString("user_key", "1000000000017").putString("user_id", "hanako")
                .putString("password", "hanako123").putInt("firstFlag", 1).commit();
        AppDriver.launch(NowLoadingActivity.class, new Intent());
        Activity login = AppDriver.follow();
        assertSame(LoginActivity.class, login.getClass());
        assertEquals("hanako", Steps.text(login, R.id.ed_user_id));
        assertSame(HomeActivity.class, AppDriver.follow().getClass());
    }
}
