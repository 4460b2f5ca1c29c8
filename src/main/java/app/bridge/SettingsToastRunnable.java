/*
 * Picks one of four fixed messages by messageId and shows it through the owning JsBridge's
 * showToast. Because the switch has a default, every id yields a toast.
 */
package app.bridge;

/**
 * Settings-showing toast runnable. The `messageId` discriminates the
 * shown text: 0=notificationsDisabled, 1=notificationsEnabled,
 * 2=settingsError, any other value=walkTrackingStopped.
 */
public final class SettingsToastRunnable implements Runnable {
    public final int messageId;
    public final JsBridge owner;

    public SettingsToastRunnable(JsBridge owner, int messageId) {
        this.messageId = messageId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        final String msg;
        // Out-of-range ids, negatives included, all fall to the default message.
        switch (messageId) {
            case 0:  msg = "Уведомления отключены"; break;
            case 1: msg = "Уведомления настроены ✓"; break;
            case 2:  msg = "Ошибка настройки уведомлений"; break;
            default:  msg = "Отслеживание прогулок выключено"; break;
        }
        owner.showToast(msg);
    }
}
