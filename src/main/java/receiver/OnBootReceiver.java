package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.lock.utils.LockUtils;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        // Waits one second, then starts the service unless LockUtils.isServiceRunning finds it
        // running. On O and later the start must go through startForegroundService.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!LockUtils.isServiceRunning(context, LockScreenService.class)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(new Intent(context, LockScreenService.class));
                    } else {
                        context.startService(new Intent(context, LockScreenService.class));
                    }
                }
            }
        }, 1000);
    }
}
