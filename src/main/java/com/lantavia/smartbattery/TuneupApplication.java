/*
 * On process start, posts an end-of-life notification when the stored EULA flag is true and the
 * EOL-shown flag is false. Tapping the notification opens EolActivity over its parent back stack,
 * with an extra marking that it was started from the notification. The notification clears itself
 * when tapped. Re-posting it replaces the existing notification without a new alert.
 */
package com.lantavia.smartbattery;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;

import settings.PreferenceStore;

public class TuneupApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        PreferenceStore preferenceStore = new PreferenceStore( this );

        // Both flags are read through PreferenceStore on each process start.
        if( preferenceStore.getBoolean( "eula.accepted" ) && !preferenceStore.getBoolean( "EOL_NOTIFICATION_SHOWED" ) ) {
            showEolNotification();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void showEolNotification() {
        Notification.Builder notification = new Notification.Builder( this ).setSmallIcon( R.drawable.notification )
                .setContentTitle( getString( R.string.app_name_end ) )
                .setContentText( getString( R.string.eol_notification_message ) )
                .setAutoCancel( true );

        Intent intent = new Intent( this, EolActivity.class );
        // Lets EolActivity tell a launch from the notification apart from other launches.
        intent.putExtra( "start_from_notification", true );
        TaskStackBuilder stackBuilder = TaskStackBuilder.create( this );
        // Builds the back stack from EolActivity's declared parent, so Back leads to that parent
        // instead of leaving the app.
        stackBuilder.addNextIntentWithParentStack( intent );
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
        // intent's extras.
        PendingIntent contentIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_UPDATE_CURRENT );
        notification.setContentIntent( contentIntent );


        // A re-post under the same id updates the notification without sounding or vibrating
        // again.
        notification.setOnlyAlertOnce( true );

        NotificationManager manager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
        // The id is the hashCode of a fixed string, so it is the same on every call and repeated
        // posts replace one notification instead of stacking.
        manager.notify( "privacy_advisor_eol".hashCode(), notification.build() );
    }
}
