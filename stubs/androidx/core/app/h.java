// Stand-in for AndroidX's notification builder under names no served package has: it hands on to
// android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class h {

    public static class c_2 {
        private final Notification.Builder builder;

        public c_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public void f(CharSequence title) {
            builder.setContentTitle(title);
        }

        public void e(CharSequence text) {
            builder.setContentText(text);
        }

        public void g(int icon) {
            builder.setSmallIcon(icon);
        }

        public void d(PendingIntent intent) {
            builder.setContentIntent(intent);
        }

        public void h(int colour) {
            builder.setColor(colour);
        }

        public Notification a() {
            return builder.build();
        }
    }
}
