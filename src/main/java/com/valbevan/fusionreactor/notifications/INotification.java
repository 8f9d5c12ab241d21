package com.valbevan.fusionreactor.notifications;

/**
 * A notification shown to the users; severity 0 info, 1 warning, 2 error.
 */
public interface INotification {

	public String getTitle();

	public String getMessage();

	public short getSeverity();

	/**
	 * @return whether title and message are HTML to show as is
	 */
	public boolean allowRawHTML();

	/**
	 * @return whether only its source can remove it
	 */
	public boolean isPermanent();

	public boolean isCanBeMarkedAsRead();

	public boolean isSeen();
}
