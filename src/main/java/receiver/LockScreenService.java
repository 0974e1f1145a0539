/*
 * Ties a lock screen to the screen turning off. onCreate reads the default preferences, posts a
 * foreground notification when locking is active, registers a receiver for screen on and off, and
 * schedules a repeating alarm that sends a start command back to this service. On each SCREEN_OFF
 * the receiver sets ISLOCKED in AppPreferences. When "activekey" is "active" and overlays are
 * allowed, it also opens LockScreenAppActivity in a new task. onStartCommand shows or removes the
 * foreground notification by action, and onDestroy unregisters the receiver and cancels the alarm.
 */
package receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.activity.LockScreenAppActivity;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission.OverlayPermissionUtils;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.utils.AppPreferences;
import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.R;

public class LockScreenService extends Service {

    /**
     * Assigned in onCreate before startForegroundNotification and registerScreenReceiver run,
     * since both read "activekey" from it. The receiver rereads the key on each broadcast, so
     * changing it takes effect without a restart.
     */
    SharedPreferences prefs;

    /**
     * Kept so onDestroy can cancel the same PendingIntent that scheduleAlarm registered.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;

    private void registerScreenReceiver() {
        setScreenReceiverEnabled(true);
    }

    /**
     * Starts the activity through the service's own startActivity, not the passed context.
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from outside an activity. Exceptions
     * are printed and swallowed.
     */
    public void launchLockScreen(Context context) {
        try {
            Intent intent = new Intent(context, LockScreenAppActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setScreenReceiverEnabled(boolean enabled) {
        if (enabled) {
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            // The second setPriority replaces the first, so the filter ends at 899.
            screenStateFilter.setPriority(899);
            // Screen on and off broadcasts reach only receivers registered at runtime, so the
            // receiver lasts only as long as this registration.
            registerReceiver(screenReceiver, screenStateFilter);
        } else {
            if (screenReceiver != null) unregisterReceiver(screenReceiver);
        }
    }

    private void stopForegroundService() {
        // Removes the notification before stopSelf ends the service.
        stopForeground(true);
        stopSelf();
    }

    private void startForegroundNotification() {

        String cActiveKey = prefs.getString("activekey", "");
        // Nothing is posted unless locking is active and the device runs Android O or later, where
        // a notification channel is required.
        if (cActiveKey.equals("active") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // One drawable id serves as the small icon and is decoded into the bitmap shown in the
            // custom layout. It defaults to ic_launcher.
            int cface = AppPreferences.getInstance(this).getInt("fake_icon_pref", R.drawable.ic_launcher);

            Bitmap iconBtm = BitmapFactory.decodeResource(getResources(), cface);

            // The channel id is the package name. Creating a channel with an existing id updates
            // it rather than adding a second one, so repeated calls from onStartCommand reuse the
            // channel.
            String NOTIFICATION_CHANNEL_ID = getPackageName();
            String channelName = getResources().getString(com.adsdemo.R.string.app_name);
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.enableLights(false);
            chan.setShowBadge(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            // Create notification builder.
            Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            RemoteViews custom = new RemoteViews(getPackageName(), R.layout.notification_layout);
            custom.setImageViewBitmap(R.id.ivNotificationIcon, iconBtm);

            Notification notification = builder.setOnlyAlertOnce(true)
                    .setSmallIcon(cface)
                    .setCustomContentView(custom)
                    .build();
            // Id 2 names this notification, so a later call replaces it instead of adding another.
            startForeground(2, notification);
        }
    }

    /**
     * The first alarm fires 5000 ms after scheduling and then every 60000 ms of elapsed time.
     * ELAPSED_REALTIME does not wake the device. Each firing delivers startIntent to this service
     * and starts it if it had stopped.
     */
    private void scheduleAlarm() {

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent startIntent = new Intent(getApplicationContext(), LockScreenService.class);
        startIntent.putExtra("extra_lock_cmd", "lock_cmd_xx");
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same intent and request code 0 return the same PendingIntent, so setRepeating on a
        // later onCreate replaces the earlier alarm rather than adding one.
        alarmPendingIntent = PendingIntent.getService(this, 0,
                startIntent, 0);

        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
                5000L, 60000L, alarmPendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        startForegroundNotification();
        registerScreenReceiver();
        scheduleAlarm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (screenReceiver != null) unregisterReceiver(screenReceiver);
        if (alarmManager != null) alarmManager.cancel(alarmPendingIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only these two actions do anything. A null intent after a sticky restart, or the alarm's
        // intent, which has no action, falls through to the return.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("stopForeGroundService")) {
                stopForegroundService();
            } else if (intent.getAction().equals("startForeGroundService")) {
                startForegroundNotification();
            }
        }

        // Asks the system to recreate the service after it is killed, calling this method again
        // with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * SCREEN_ON is ignored. The lock screen opens only on SCREEN_OFF, with locking active and
     * OverlayPermissionUtils.canDrawOverlays returning true.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                String action = intent.getAction();
                Log.d("ServiceTag", "Action=>" + action);
                String cActiveKey = prefs.getString("activekey", "");
                if (!action.equals(Intent.ACTION_SCREEN_ON)) {

                    if (action.equals(Intent.ACTION_SCREEN_OFF) && cActiveKey.equals("active")) {
                        if (OverlayPermissionUtils.canDrawOverlays(context)) {
                            Log.d("OverlayPermission", "onReceive Allowed : ");
                            launchLockScreen(context);
                        } else {
                            Log.d("OverlayPermission", "onReceive Not Allowed : ");
                        }
                    }

                    // Set on every SCREEN_OFF, even when locking is inactive or overlays are
                    // denied. PhoneCallBroadcastReceiver reads this flag before reopening the lock
                    // screen after a call.
                    AppPreferences.getInstance(context).putBoolean("ISLOCKED", true);
                }
            }
        }
    };
}
