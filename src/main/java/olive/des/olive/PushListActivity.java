/*
 * Lists push messages and opens the detail screen for the row the user taps. onCreate fills the
 * static mPushDataList and builds a PushAdapter that reads rows from that list by position. It
 * also sets an item-click listener that passes the tapped row's id, date, title and detail as
 * extras to PushDetailActivity. Header, menu, footer and rank handling are handled by
 * AsMasterActivity.
 */
package olive.des.olive;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import olive.des.olive.model.Push;

public class PushListActivity extends AsMasterActivity {

    private ListView mLvPushList;

    /**
     * The list is static, so it is shared by every instance of this activity; each has its own adapter.
     */
    PushAdapter mPushAdapter;
    static List<Push> mPushDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_list);

        super.setPulicHeader(1, "PUSH LIST", 1);

        mLvPushList = (ListView) findViewById(R.id.lv_push_list);

        afterApiForGetPushList();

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

        super.getPublicHeaderEvent(v, 1, 1);
        super.getPublicMenuEvent(v);
        super.getPublicFooterEvent(v, 1);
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

    private void afterApiForGetPushList(){
        // Clearing first matters because the list is static: without it, each new creation of this
        // activity would add four more rows to the ones left by an earlier instance.
        mPushDataList.clear();

        Push dummyData1 = new Push();
        dummyData1.set_id("213");
        dummyData1.set_date("2015/06/25");
        dummyData1.set_title("Stussy × Coleman Fun Chair W STUSSY LIMITED LTD OTHERS");
        dummyData1.set_detail("1980　年代のブランド黎明期より　STUSSY　を代表するグラフィッ　" +
                "1980　年代のブランド黎明期より　STUSSY　を代表するグラフィッ　" +
                "1980　年代のブランド黎明期より　STUSSY　を代表するグラフィッ　" +
                "1980　年代のブランド黎明期より　STUSSY　を代表するグラフィッ　");

        // The same Push object is added four times, so all four rows show identical text, and any
        // change to that object changes every row.
        mPushDataList.add(dummyData1);
        mPushDataList.add(dummyData1);
        mPushDataList.add(dummyData1);
        mPushDataList.add(dummyData1);

        mPushAdapter = new PushAdapter();
        mLvPushList.setAdapter(mPushAdapter);

        mLvPushList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position can index mPushDataList directly because the adapter's count and items
                // come from that same list.
                String tmpId = mPushDataList.get(position).get_id();
                String tmpDate = mPushDataList.get(position).get_date();
                String tmpTitle = mPushDataList.get(position).get_title();
                String tmpDetail = mPushDataList.get(position).get_detail();

                Intent intent = new Intent(getApplication(), PushDetailActivity.class);
                intent.putExtra("id", tmpId);
                intent.putExtra("date", tmpDate);
                intent.putExtra("title", tmpTitle);
                intent.putExtra("detail", tmpDetail);
                startActivity(intent);
                // This runs right after startActivity so that the detail screen slides in from the
                // right while this one leaves to the left.
                overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left);


            }
        });
    }

    private class PushAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPushDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPushDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onItemClick is always 0; the click
            // handler uses position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on each call; convertView is not reused.
            View v = inflater.inflate(R.layout.layout_listview_push, null);

            TextView mTvDate = (TextView) v.findViewById(R.id.tv_date);
            TextView mTvTitle = (TextView) v.findViewById(R.id.tv_title);
            TextView mTvDetail = (TextView) v.findViewById(R.id.tv_detail);

            Push tmpPush = (Push) getItem(position);

            mTvDate.setText(tmpPush.get_date());
            mTvTitle.setText(tmpPush.get_title());
            mTvDetail.setText(tmpPush.get_detail());

            return v;
        }
    }





}
