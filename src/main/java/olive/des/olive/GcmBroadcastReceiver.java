/*
 * Receives incoming push messages and decides how to present them based on whether the app is on
 * screen. When the app is neither in the foreground nor visible it hands the intent to
 * GcmIntentService under a wake lock, which that service releases; when it is both, it opens
 * PushDialogActivity at once with the message text. The same stored first-launch flag, user key
 * and password checks as in GcmIntentService decide whether promotion extras are attached.
 */
package olive.des.olive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import olive.des.olive.application.LifecycleHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not
 * go back to sleep in the transition. The {@code IntentService} calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} when it is ready to
 * release the wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    /**
     * Reassigned by getSP on each read, so it holds the preferences from the latest lookup.
     */
    public SharedPreferences sharedPreferences;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("astest ", "astest アプリケーションプロセス: " + LifecycleHandler.isApplicationInForeground() + "  astest アプリケーションプロセス: " + LifecycleHandler.isApplicationVisible());
        boolean isApplicationInForeground = LifecycleHandler.isApplicationInForeground();
        boolean isApplicationVisible = LifecycleHandler.isApplicationVisible();

        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // マニフェストファイルで記述したサービスのみ起動する
        if (!isApplicationInForeground && !isApplicationVisible) {
            startWakefulService(context, intent.setComponent(comp));
        }

        setResultCode(Activity.RESULT_OK);
        Bundle bundle = intent.getExtras();
        // The "default" extra is the display text and "url" carries routing data as query
        // parameters; empty text skips the dialog.
        String displayMessage = bundle.getString("default", "");
        String urlString = bundle.getString("url", "");
        Uri uri=Uri.parse(urlString);

        if (!StringUtils.isEmpty(displayMessage)) {
            try {
                Log.d("astest ", "プッシュ通知 GcmBroadcastReceiver: ");
                String intentTo = uri.getQueryParameter("intentTo");
                String promotionId = uri.getQueryParameter("promotionId");
                String promotionType = uri.getQueryParameter("promotionType");

                sharedPreferences = getSP(context);
                int tmpFirstFlag = sharedPreferences.getInt("firstFlag", 0);
                Intent newintent = new Intent(context, PushDialogActivity.class);
                // The first two branches are empty: with no first-launch flag, or a user key of
                // "0" (the default when absent) or empty, the dialog opens without id or tab.
                if (tmpFirstFlag == 0) {

                } else if (StringUtils.equals("0", getUserID(context)) || StringUtils.equals("", getUserID(context))) {

                } else if (StringUtils.equals("0", getPasswordFromSp(context)) || StringUtils.equals("", getPasswordFromSp(context))) {
                    if(StringUtils.equals( "17", intentTo)) {
                        newintent.putExtra("id",promotionId);
                        // A missing or non-numeric promotionType reads as tab 0.
                        newintent.putExtra("tab",NumberUtils.toInt(promotionType));
                    }
                }
                if (isApplicationInForeground && isApplicationVisible) {
                    newintent.putExtra("title", "OLIVE des OLIVE");
                    newintent.putExtra("detail", displayMessage);
                    // Request code 0 with FLAG_UPDATE_CURRENT means each push replaces the extras
                    // of any still-pending intent for this activity before it is sent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
                    pendingIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private String getUserID(Context context) {
        return getSP(context).getString("user_key","0");
    }



    private String getPasswordFromSp(Context context) {
        return getSP(context).getString("password","");
    }

    private SharedPreferences getSP(Context context) {
        sharedPreferences=context.getSharedPreferences(context.getString(R.string.sp_name),
                Context.MODE_PRIVATE);
        return sharedPreferences;
    }
}
