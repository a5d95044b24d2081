/*
 * Shows one push message on its own screen by copying the title, date and detail strings from the
 * intent extras into three text views. Header, menu, rank handling and the barcode area come from
 * the AsMasterActivity base class, and click and resume events are passed on to it.
 */
package olive.des.olive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class PushDetailActivity extends AsMasterActivity {

    private String mTitle = "";
    private String mDetail = "";
    private String mDate = "";
    private String mId = "";

    private TextView mTvTitle;
    private TextView mTvDate;
    private TextView mTvDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_detail);

        super.setPulicHeader(1, "PUSH DETAIL", 1);

        Intent intent = getIntent();
        // Missing keys fall back to an empty string, but getExtras() must be non-null, so the
        // caller has to attach extras; PushListActivity sends all four keys read here.
        mTitle = intent.getExtras().getString("title", "");
        mDetail = intent.getExtras().getString("detail", "");
        mDate = intent.getExtras().getString("date", "");
        mId = intent.getExtras().getString("id", "");

        mTvDate = (TextView) findViewById(R.id.tv_date);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvDetail = (TextView) findViewById(R.id.tv_detail);

        mTvDate.setText(mDate);
        mTvTitle.setText(mTitle);
        mTvDetail.setText(mDetail);

        setLandBarcodeArea();

    }

    @Override
    protected void onResume() {
        super.onResume();

        setRankAction();
    }

    @Override
    public void onClick(View v) {

        // Each click goes to both the base header handler and the base menu handler, because this
        // screen has no click listeners of its own.
        super.getPublicHeaderEvent(v, 1, 1);
        super.getPublicMenuEvent(v);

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


}
