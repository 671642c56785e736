// Stands in for the obfuscated Android support library's NotificationCompatBuilder and hands the work to the framework.
package android.support.v4.app;

import android.app.Notification;

public class x {
    private final w.c c;

    public x(w.c c) { this.c = c; }

    public Notification b() {
        return c.builder.setSmallIcon(c.N.icon).setPriority(c.l).setChannelId(c.I).build();
    }
}
