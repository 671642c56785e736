// Stands in for the Android support library's NotificationCompatBuilder and hands the work to the framework.
package android.support.v4.app;

import android.app.Notification;

public class NotificationCompatBuilder {
    private final NotificationCompat.Builder compatBuilder;

    public NotificationCompatBuilder(NotificationCompat.Builder compatBuilder) { this.compatBuilder = compatBuilder; }

    public Notification build() {
        return compatBuilder.builder.setSmallIcon(compatBuilder.mNotification.icon).setPriority(compatBuilder.mPriority)
                .setChannelId(compatBuilder.mChannelId).build();
    }
}
