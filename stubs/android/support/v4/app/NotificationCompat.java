// Stands in for the Android support library's NotificationCompat and hands the work to the framework.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
    public static class BigTextStyle {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle setBigContentTitle(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    public static class Builder {
        public Notification mNotification = new Notification(); // its icon is the small icon
        public int mPriority;
        public String mChannelId;
        final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
            mChannelId = channelId;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }
    }
}
