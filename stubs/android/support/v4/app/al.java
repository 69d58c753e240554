// Stand-in for the support library's notification builder under the shrunk name "al" that no
// published artifact carries. It hands each call on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class al {

    private final Notification.Builder builder;

    public al(Context context) {
        builder = new Notification.Builder(context);
    }

    /** Small icon. */
    public al a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** Content title. */
    public al a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** Content text. */
    public al b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** Auto cancel. */
    public al a(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /** Content intent. */
    public al a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** Only alert once. */
    public al b(boolean onlyAlertOnce) {
        builder.setOnlyAlertOnce(onlyAlertOnce);
        return this;
    }

    /** Builds the notification. */
    public Notification a() {
        return builder.build();
    }
}
