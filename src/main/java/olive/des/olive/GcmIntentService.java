/*
 * Turns a push message into a status-bar notification while the app is in the background.
 * onHandleIntent reads the message type, and only an ordinary message reaches sendNotification;
 * send errors and deleted messages are just logged. sendNotification picks the tap target from
 * stored preferences and the url's query parameters, then posts the notification.
 * completeWakefulIntent runs after every intent to release the wake lock taken by
 * GcmBroadcastReceiver.
 */
package olive.des.olive;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    public SharedPreferences sharedPreferences;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
        }

        GoogleCloudMessaging googleCloudMessaging
                = GoogleCloudMessaging.getInstance(this);

        // getMessageType classifies the intent; types other than the three below fall through to
        // completeWakefulIntent without a notification.
        String messageType = googleCloudMessaging.getMessageType(intent);
        // An intent with no extras posts nothing but still reaches completeWakefulIntent below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d("astest ", "astest messageType: " + messageType + ",body:" + extras.toString());


            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d("astest ", "astest messageType: " + messageType + ",body:" + extras.toString());

            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                Log.d("astest ", "astest messageType: " + messageType + ",body:" + extras.toString() + "/" + extras.getString("default", ""));
                Uri uri = Uri.parse(extras.getString("url", ""));
                sendNotification(extras.getString("default", ""), uri);
            }
        }
        // Must run on every path so the partial wake lock from startWakefulService is released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg,Uri uri) {

        // Empty text produces no notification.
        if (!StringUtils.isEmpty(msg)) {
            try {
                mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                Log.d("astest ", "プッシュ通知 GcmIntentService: ");
                Log.d("astest ", "プッシュ通知 getQueryParameter: " + uri.getQueryParameter("intentTo"));
                Log.d("astest ", "プッシュ通知 getQueryParameter: " + uri.getQueryParameter("promotionId"));
                Log.d("astest ", "プッシュ通知 getQueryParameter: " + uri.getQueryParameter("promotionType"));
                String intentTo = uri.getQueryParameter("intentTo");
                String promotionId = uri.getQueryParameter("promotionId");
                String promotionType = uri.getQueryParameter("promotionType");

                sharedPreferences = getSP();
                int tmpFirstFlag = sharedPreferences.getInt("firstFlag", 0);
                // Random id from 1 to 10000, used as the notification id so pushes normally stay
                // as separate notifications, and as the request code of the news PendingIntent.
                int notice_id=new Random().nextInt(10000) + 1;
                    PendingIntent contentIntent;
                    // Order matters: an unfinished first launch, no user key ("0" is the default
                    // when absent), or a user with a non-empty password all open SplashActivity;
                    // only a stored password of "0" or empty together with intentTo "17" opens
                    // NewsListActivity.
                    if (tmpFirstFlag == 0) {
                        contentIntent = PendingIntent.getActivity(this, 0,
                                new Intent(this, SplashActivity.class), 0);
                    } else if (StringUtils.equals("0", getUserID()) || StringUtils.equals("", getUserID())) {
                        contentIntent = PendingIntent.getActivity(this, 0,
                                new Intent(this, SplashActivity.class), 0);
                    } else if (StringUtils.equals("0", getPasswordFromSp()) || StringUtils.equals("", getPasswordFromSp())) {
                        if(StringUtils.equals( "17", intentTo)) {
                            Intent newintent = new Intent(getApplication(), NewsListActivity.class);
                            newintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // A missing or non-numeric promotionType reads as tab 0.
                            newintent.putExtra("tab", NumberUtils.toInt(promotionType));
                            newintent.putExtra("id", promotionId);
                            // A distinct request code keeps this PendingIntent separate from
                            // earlier ones, so FLAG_UPDATE_CURRENT does not overwrite another
                            // notification's tab and id extras.
                            contentIntent = PendingIntent.getActivity(this, notice_id, newintent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }else{
                            contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, SplashActivity.class), 0);
                        }
                    } else {
                        contentIntent = PendingIntent.getActivity(this, 0,
                                new Intent(this, SplashActivity.class), 0);
                    }

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_push_launcher)
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                                    .setContentTitle("OLIVE des OLIVE")
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                    .setContentText(msg);

                    // Uses the device's default sound, vibration and light pattern.
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    mBuilder.setContentIntent(contentIntent);
                    // The notification is removed when tapped.
                    mBuilder.setAutoCancel(true);
                    mNotificationManager.notify(notice_id, mBuilder.build());
            } catch (Exception e) {

                // Any exception while building or posting is printed and the notification is
                // dropped.
                e.printStackTrace();

            }
        }
    }

    private String getUserID() {
        return getSP().getString("user_key","0");
    }

    private String getPasswordFromSp() {
        return getSP().getString("password","");
    }

    private SharedPreferences getSP() {
        sharedPreferences=getSharedPreferences(getString(R.string.sp_name),
                Context.MODE_PRIVATE);
        return sharedPreferences;
    }
}
