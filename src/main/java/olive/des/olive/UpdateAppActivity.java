/*
 * Blocks the app with a dialog that cannot be cancelled and asks the user to install a newer
 * version. Its OK button opens the app's store page through a market URI. The dialog is built in
 * onResume, so it appears again each time the user comes back to this screen.
 */
package olive.des.olive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UpdateAppActivity extends AsMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 画面が表示されるとき
    @Override
    protected void onResume() {
        super.onResume();

        new AlertDialog.Builder(this)
                .setTitle("お知らせ").setMessage("新しいバージョンのアプリケーションをダウンロードして下さい。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Opening the URI needs an app that handles market links; without one,
                        // startActivity throws.
                        Uri uri = Uri.parse("market://details?id=olive.des.olive");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    }
                }).setCancelable(false)
                .show();
    }

    //　権限状態
    @Override
    public void setRankAction() {
        super.setRankAction();
        String rank = getRankFromSp();
        // Each listed rank and the default end at the same break, so this adds nothing beyond the
        // superclass call.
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
