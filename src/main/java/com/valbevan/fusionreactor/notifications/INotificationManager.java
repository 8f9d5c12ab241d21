package com.valbevan.fusionreactor.notifications;

import java.util.List;

/**
 * The registered notifications.
 */
public interface INotificationManager {

	public void registerNotification(INotification notification);

	/**
	 * Removes a notification; it counts as dismissed from then on.
	 */
	public void deregisterNotification(INotification notification);

	/**
	 * @return the notifications, oldest first
	 */
	public INotification[] getNotifications();

	/**
	 * @return a copy of the notifications, oldest first
	 */
	public List<INotification> getNotificationList();
}
