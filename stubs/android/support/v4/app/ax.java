// Stand-in for the support library's task stack builder under the shrunk name "ax" that no
// published artifact carries. It hands each call on to android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class ax {

    private final TaskStackBuilder builder;

    private ax(Context context) {
        builder = TaskStackBuilder.create(context);
    }

    /** Creates a builder. */
    public static ax a(Context context) {
        return new ax(context);
    }

    /** Adds the intent's parent stack and then the intent itself. */
    public ax b(Intent intent) {
        builder.addNextIntentWithParentStack(intent);
        return this;
    }

    /** The pending intent that starts the whole stack. */
    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
