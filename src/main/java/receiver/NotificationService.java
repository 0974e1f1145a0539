package receiver;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener. FirstActivity counts notification access as granted when this
 * package is among the enabled listener packages, and only a declared listener service can be
 * granted that access.
 */
public class NotificationService extends NotificationListenerService {
}
