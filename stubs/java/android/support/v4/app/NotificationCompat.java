package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Stand-in for the support library's NotificationCompat (Builder and BigTextStyle), built on the
 * platform Notification.Builder. From API 26 a notification needs a channel: it goes to one
 * channel, created when a notification is built.
 */
public class NotificationCompat {
	private static final String CHANNEL_ID = "messages";

	public static class Builder {
		private final Context mContext;
		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			mContext = context;
			if (Build.VERSION.SDK_INT >= 26) {
				mBuilder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				mBuilder = new Notification.Builder(context);
			}
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setStyle(BigTextStyle style) {
			mBuilder.setStyle(style.mStyle);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setSound(Uri sound) {
			mBuilder.setSound(sound);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Notification build() {
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager manager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Unlike the support library's build(), which creates no channel, this stub
				// creates the "messages" channel on each build from API 26, and its
				// Builder(Context) uses that channel id where the library's sets none.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages",
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			return mBuilder.build();
		}
	}

	public static class BigTextStyle {
		private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

		public BigTextStyle bigText(CharSequence text) {
			mStyle.bigText(text);
			return this;
		}
	}
}
