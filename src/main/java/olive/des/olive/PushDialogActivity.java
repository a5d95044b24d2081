/*
 * Shows a push notification as a modal alert and sends the user onward from it. The title, detail,
 * id and tab extras are read once in onCreate. OK opens the news list for that id and tab when an
 * id is present, while Cancel only closes. Both buttons cancel the dialog and then finish this
 * activity.
 */
package olive.des.olive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.Date;

public class PushDialogActivity extends FragmentActivity {

    private AlertDialog alert;
    private String now;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        alert = null;
        Date date = new Date();
        now = date.toString();
        // The getString defaults cover missing keys only; the intent must still carry an extras
        // bundle, or getExtras() returns null.
        final String title = intent.getExtras().getString("title", "");
        final String detail = intent.getExtras().getString("detail", "");
        final String promotionId = intent.getExtras().getString("id", "");
        final int promotionType = intent.getExtras().getInt("tab", 0);

        Log.d("", "astestpush title =" + title);
        Log.d("", "astestpush detail =" + detail);
        Log.d("", "astestpush promotionId =" + promotionId);
        Log.d("", "astestpush promotionType =" + promotionType);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(detail)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        alert.cancel();
                        Log.d("", "astestpush now =" + now);
                        // An empty id skips the navigation, so OK then behaves just like Cancel.
                        if (!promotionId.isEmpty()) {
                            Intent intent = new Intent(getApplication(), NewsListActivity.class);
                            // CLEAR_TOP closes any activities above an existing NewsListActivity
                            // in this task before the intent reaches it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            intent.putExtra("tab",promotionType);
                            intent.putExtra("id",promotionId);
                            startActivity(intent);
                        }
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // キャンセル時の処理.
                    public void onClick(DialogInterface dialog, int which) {
                        alert.cancel();
                        Log.d("", "astestpush now =" + now);
                        finish();
                    }
                });
        alert = builder.create();
        // Because the dialog is not cancelable, Back or an outside touch cannot dismiss it; only
        // the two buttons close it, and both finish the activity.
        alert.setCancelable(false);
        alert.show();
    }
}
