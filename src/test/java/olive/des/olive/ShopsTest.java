/*
 * Drives the shops screen under Robolectric and checks how it uses the device's position. Each
 * test makes a new member through the start screen and plants a last-known GPS fix before the
 * version screen is launched. It then opens the shops screen from that screen's fourth footer
 * button, and move feeds later fixes. The assertions read the list through its adapter (order),
 * the map camera and its markers (marker), the intents the screen starts and the alerts that
 * check-in leaves. Each expected text therefore depends on which shop is nearest at that moment.
 */
package olive.des.olive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import olive.des.olive.model.ChapterList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopsTest {

    /** A new member on the shops screen, opened from the footer with the device at lat/lng. */
    private static ChapterActivity shops (double lat, double lng) throws Exception {
        // Starts the backend and makes the member through the unregistered start button; the home
        // intent it queues is taken off, so the next started intent the tests read belongs to this
        // screen.
        Steps.newMember();
        // The fix is planted before the version screen is launched, so it is already the last
        // known GPS location when the shops screen first asks for one.
        LocationManager gps = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, Steps.at(lat, lng));
        // Clicks the fourth footer button, settles and starts the requested screen; because
        // Steps.open casts unchecked, a screen other than ChapterActivity fails here with
        // ClassCastException.
        return Steps.open(AppDriver.launch(VersionActivity.class, new Intent()), R.id.public_footer_btn_4);
    }

    /** The device reports a new fix, as it does a few seconds later. */
    private static void move (LocationManager gps, double lat, double lng) {
        // Advances the scheduler three seconds so the new fix does not arrive on the same tick as
        // the launch; settle then runs the work the location callback posts before the test reads
        // the list.
        AppDriver.idleFor(3000);
        shadowOf(gps).simulateLocation(Steps.at(lat, lng));
        AppDriver.settle();
    }

    private static String[] order (ListView list) {
        // Covers every adapter row, not only the visible ones, since the length comes from
        // getCount; each row must be a ChapterList or the cast throws.
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((ChapterList) list.getItemAtPosition(i)).get_ShopNameEng();
        }
        return names;
    }

    private static View marker (ChapterActivity shops, String title) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views under the map fragment's view whose content description contains the
        // title, ignoring case; get(0) throws IndexOutOfBoundsException when no marker carries it.
        shops.getFragmentManager().findFragmentById(R.id.map).getView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void shopsShowTheNearestFirstOnTheMapAndChecksIn () throws Exception {
        ChapterActivity shops = shops(35.6700, 139.7025);   // at Harajuku

        ListView list = (ListView) shops.findViewById(R.id.lv_shoplist);
        // Expects the four shops ranked outward from the Harajuku fix; the names read are the
        // English ones, not the map titles.
        assertEquals("[HARAJUKU, OMOTESANDO, SHIBUYA, SHINJUKU]", java.util.Arrays.toString(order(list)));
        // The whole shop list answer is saved in the preferences, while the chapter key is still
        // absent at this point.
        assertEquals(4, new JSONArray(AppDriver.prefs().getString("chapterListJsonArray", "[]")).length());
        assertFalse(AppDriver.prefs().contains("chapter"));

        // Position 2 is SHIBUYA in the order just asserted; the click is expected both to move the
        // camera to that shop and to start a view of its page.
        list.performItemClick(null, 2, 0);
        LatLng target = shops.mMap.getCameraPosition().target;
        // The doubles are compared as printed, so the camera target must be exactly the stored
        // coordinates, with no rounding on the way.
        assertEquals("35.6591 139.7006", target.latitude + " " + target.longitude);
        assertEquals("http://localhost/pages/shop_shibuya", AppDriver.nextStarted().getDataString());
        // The marker is found by its shown title; after settling, the list should scroll so that
        // index 3, SHINJUKU in the order above, is the first visible row.
        marker(shops, "新宿店").performClick();
        AppDriver.settle();
        assertEquals(3, list.getFirstVisiblePosition());
        shops.findViewById(R.id.rl_btn_all).performClick();
        assertEquals("http://localhost/pages/shop_list", AppDriver.nextStarted().getDataString());

        // Check-in from the Harajuku fix; settle lets the backend answer before the alert, with 30
        // in its text, is read.
        shops.findViewById(R.id.rl_btn_check_in).performClick();
        AppDriver.settle();
        assertEquals("30ポイント付与されました", Steps.alert());
    }

    @Test
    public void aShopWithoutCoordinatesListsLastAndSpoilsNothing () throws Exception {
        ChapterActivity shops = shops(35.6700, 139.7025);
        LocationManager gps = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        ListView list = (ListView) shops.findViewById(R.id.lv_shoplist);
        // Builds a fifth shop from the saved answer. Row 0 is copied through its JSON text, so
        // changing the copy leaves row 0 as it was, and the copy gets a new id, name, page and
        // empty coordinates.
        JSONArray answer = new JSONArray(AppDriver.prefs().getString("chapterListJsonArray", "[]"));
        answer.put(new JSONObject(answer.getJSONObject(0).toString()).put("ShopId", "S005").put("ShopNameEng", "ONLINE")
                .put("Latitude", "").put("Longitude", "").put("Url", "http://localhost/pages/online"));
        // Hands the array straight to the screen's API callback as a GET_SHOP_LIST answer, with
        // Result as the string true and an empty error list, so no backend request is made for it.
        shops.callAPIFinish(shops.getString(R.string.API_NAME_GET_SHOP_LIST), new JSONObject().put("Result", "true").put("Data", answer), new ArrayList<>());
        // No alert may follow: the empty Latitude and Longitude must not make the screen report a
        // failure.
        assertNull(Steps.alert());

        // The new row is expected at the last position, 4, and its Url is the one that gets
        // opened.
        list.performItemClick(null, 4, 0);
        assertEquals("http://localhost/pages/online", AppDriver.nextStarted().getDataString());
        move(gps, 35.6927, 139.7003);   // 0.2 km from Shinjuku
        // After the new fix the four located shops are ranked around Shinjuku, while the row
        // without coordinates stays last.
        assertEquals("[SHINJUKU, HARAJUKU, OMOTESANDO, SHIBUYA, ONLINE]", java.util.Arrays.toString(order(list)));
        // Check-in now gives the text with 50, as at Shinjuku in the next test, so the
        // coordinate-less row did not take the nearest-shop choice.
        shops.findViewById(R.id.rl_btn_check_in).performClick();
        AppDriver.settle();
        assertEquals("50ポイント付与されました", Steps.alert());
    }

    @Test
    public void checkInTakesTheNearestShopWithTheRightWithinItsDistance () throws Exception {
        ChapterActivity shops = shops(35.6652, 139.7123);   // at Omotesando, which has no check-in
        LocationManager gps = (LocationManager) AppDriver.app().getSystemService(Context.LOCATION_SERVICE);
        View checkIn = shops.findViewById(R.id.rl_btn_check_in);
        ListView list = (ListView) shops.findViewById(R.id.lv_shoplist);

        // Read without settling, so this refusal is expected before any backend answer.
        checkIn.performClick();
        assertEquals("チェックインできる店舗が存在しません", Steps.alert());
        move(gps, 35.6945, 139.7003);   // 0.4 km from Shinjuku, which allows 0.3
        // Shinjuku already ranks first, yet check-in is refused again because the fix lies outside
        // its allowed distance.
        assertEquals("SHINJUKU", order(list)[0]);
        checkIn.performClick();
        assertEquals("チェックインできる店舗が存在しません", Steps.alert());
        move(gps, 35.6927, 139.7003);   // 0.2 km
        // At 0.2 km the fix is within Shinjuku's 0.3 km, so check-in goes through with 50 points.
        checkIn.performClick();
        AppDriver.settle();
        assertEquals("50ポイント付与されました", Steps.alert());
        // A second check-in on the same day gets the backend's E501 text, which it gives when the
        // member's last check-in date is today.
        checkIn.performClick();
        AppDriver.settle();
        assertEquals("本日は既にチェックイン済みです", Steps.alert());
    }
}
