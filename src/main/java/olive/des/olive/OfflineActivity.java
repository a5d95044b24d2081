/*
 * Shows the activity_offline layout with a reload link and a user area holding an ID text and a
 * barcode image, filled from AsMasterActivity helpers. The user area shows only when getUserID
 * returns something other than "0" or an empty string. Clicks on both views route to onClick.
 * Tapping reload closes the screen only when isConnected reports true, and tapping the barcode
 * calls changeLightFull.
 */
package olive.des.olive;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.commons.lang.StringUtils;

public class OfflineActivity extends AsMasterActivity {

    private ImageView mIvOfflineBarcode;
    private LinearLayout mLlOfflineUserArea;
    private TextView mTvOfflineId;

    private TextView mTvReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        Log.d("astest", "astest offline");

        mIvOfflineBarcode = (ImageView) findViewById(R.id.iv_offline_barcode);
        mIvOfflineBarcode.setClickable(true);
        // The activity is the listener for both views, so onClick tells them apart by reference
        // identity.
        mIvOfflineBarcode.setOnClickListener(this);

        mTvOfflineId = (TextView) findViewById(R.id.tv_offline_id);
        mLlOfflineUserArea = (LinearLayout) findViewById(R.id.ll_offline_user_area);


        // StringUtils.equals is null-safe: a null ID matches neither literal, so it takes the else
        // branch and shows the user area.
        if (StringUtils.equals("0", getUserID()) || StringUtils.equals("", getUserID())) {
            Log.d("astest", "astest offline2");
            mLlOfflineUserArea.setVisibility(View.GONE);
        } else {

            Log.d("astest", "astest offline1");

            mLlOfflineUserArea.setVisibility(View.VISIBLE);
            mTvOfflineId.setText(getBarcodeKey());
            Bitmap tmpBitmap = getBarcode();

            // A null bitmap leaves whatever image the layout defines.
            if (tmpBitmap != null) {
                mIvOfflineBarcode.setImageBitmap(tmpBitmap);
            }
        }


        mTvReload = (TextView) findViewById(R.id.tv_reload);
        mTvReload.setClickable(true);
        mTvReload.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view == mTvReload) {
            // When not connected the tap is ignored and the screen stays open.
            if (isConnected(this)) finish();
        }

        if (view == mIvOfflineBarcode) {
            changeLightFull();
        }
    }

    @Override
    public void setRankAction() {
        super.setRankAction();

        String rank = getRankFromSp();

        // A String switch throws NullPointerException if getRankFromSp returns null.
        switch (rank) {
            case "00":
                break;
            case "01":
                break;
            case "02":
                break;
            case "04":
                break;
        }
    }
}
