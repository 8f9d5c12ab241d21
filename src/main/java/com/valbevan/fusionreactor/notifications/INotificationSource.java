package com.valbevan.fusionreactor.notifications;

/**
 * Origin of a notification.
 */
public interface INotificationSource {

	public String getID();

	public String getName();
}
