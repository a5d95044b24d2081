/*
 * Shows the app version on a screen with the shared header, footer and menu. The resource flag
 * testFlag chooses the text: "0" shows only the version name, and any other value also adds the
 * device registration token. Header, menu and footer clicks go to the shared handlers in the base
 * activity.
 */
package olive.des.olive;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.apache.commons.lang.StringUtils;

public class VersionActivity extends AsMasterActivity {

    private TextView mTvVersion; //バージョン情報

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        setPulicHeader(1, "Version", 1);

        //ここからウィジェットなどの設定
        // バージョン情報
        mTvVersion = (TextView) findViewById(R.id.tv_version);

            // StringUtils.equals does not throw on null and compares exactly, so any value other
            // than "0", including an empty one, takes the token branch.
            if (StringUtils.equals(getResources().getString(R.string.testFlag), "0")) {
                mTvVersion.setText("Version : " + getResources().getString(R.string.version_name));
            } else {
                mTvVersion.setText("Version : " + getResources().getString(R.string.version_name) + "\nRegistrationId ： " + getDeviceToken());
            }

        // 向き設定
        setLandBarcodeArea();
    }

    // 画面が表示されるとき
    @Override
    protected void onResume() {
        // Rank handling and the footer are applied again on each resume, so they reflect state
        // that may have changed while the screen was hidden.
        super.onResume();

        // 役割分岐しているもの, 全部の画面共通
        setRankAction();

        // フッタ設定
        setPublicFooter(0);
    }

    // 操作時のイベント
    @Override
    public void onClick(View v) {

        // ヘッダークリック
        getPublicHeaderEvent(v, 1, 1);

        // メニュー配下クリック
        getPublicMenuEvent(v);

        // フッタークリック
        getPublicFooterEvent(v, 1);

    }

    //　権限状態
    @Override
    public void setRankAction() {
        super.setRankAction();
        String rank = getRankFromSp();
        // Every rank reaches the same break, so the result matches the superclass behavior.
        switch (rank) {
            case "00":
            case "01":
            case "02":
            case "04":
            default:
                break;
        }
    }
}
