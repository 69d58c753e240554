package com.lantavia.smartbattery;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.al;
import android.support.v4.app.ax;

import settings.PreferenceStore;

public class TuneupApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        PreferenceStore preferenceStore = new PreferenceStore( this );

        // Shown only once the EULA is accepted and only while EOL_NOTIFICATION_SHOWED is false.
        if( preferenceStore.getBoolean( "eula.accepted" ) && !preferenceStore.getBoolean( "EOL_NOTIFICATION_SHOWED" ) ) {
            showEolNotification();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void showEolNotification() {
        al notification = new al( this ).a( R.drawable.notification )
                .a( getString( R.string.app_name_end ) )
                .b( getString( R.string.eol_notification_message ) )
                .a( true );

        Intent intent = new Intent( this, EolActivity.class );
        intent.putExtra( "start_from_notification", true );
        ax stackBuilder = ax.a( this );
        stackBuilder.b( intent );
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
        // replaces its extras with this intent's.
        PendingIntent intent2 = stackBuilder.a( 0, PendingIntent.FLAG_UPDATE_CURRENT );
        notification.a( intent2 );


        notification.b( true );

        NotificationManager manager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
        // The tag string's hashCode is a fixed notification id, so another notify with the same id
        // replaces this notification instead of adding a second one.
        manager.notify( "privacy_advisor_eol".hashCode(), notification.a() );
    }
}
