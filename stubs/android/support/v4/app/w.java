// Stands in for the obfuscated Android support library's NotificationCompat and hands the work to the framework.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class w {
    public static class b {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public b c(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        public b a(CharSequence summary) {
            style.setSummaryText(summary);
            return this;
        }

        public b b(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    public static class c {
        public Notification N = new Notification(); // its icon is the small icon
        public int l; // priority
        public String I; // channel
        final Notification.Builder builder;

        public c(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
            I = channelId;
        }

        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }
    }
}
