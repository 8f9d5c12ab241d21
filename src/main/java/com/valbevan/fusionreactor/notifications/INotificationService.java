package com.valbevan.fusionreactor.notifications;

/**
 * The notification service.
 */
public interface INotificationService {

	/**
	 * @return the one manager of this service
	 */
	public INotificationManager getManagerInstance();

	public void registerNotification(DefaultNotification notification);
}
