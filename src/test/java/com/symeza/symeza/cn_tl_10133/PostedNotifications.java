package com.symeza.symeza.cn_tl_10133;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Records each notification as it is posted, as "ID TITLE -> SCREEN": CoreService reuses one
 * Notification object, which the host's manager keeps by reference.
 */
@Implements(NotificationManager.class)
public class PostedNotifications extends ShadowNotificationManager {
	
	/**
	 * notify can run on the socket thread while a test copies the list.
	 */
	public static final List<String> posted = new CopyOnWriteArrayList<>();
	
	@Implementation
	@Override
	protected void notify(String tag, int id, Notification notification) {
		// A notification without a content intent records its screen as "null".
		PendingIntent open = notification.contentIntent;
		posted.add(id + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " -> "
				+ (open == null ? null : shadowOf(open).getSavedIntent().getComponent().getShortClassName()));
		// Calls through so that the shadow manager keeps its own record as well.
		super.notify(tag, id, notification);
	}
}
