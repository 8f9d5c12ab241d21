package com.valbevan.fusionreactor.notifications;

/**
 * A plain-text notification.
 */
public class DefaultNotification implements INotification {

	private final String title;
	private final String message;
	private final short severity;
	private final boolean canBeMarkedAsRead;
	private volatile boolean dismissed = false;

	/**
	 * An info notification that only its source removes.
	 */
	public DefaultNotification(String title, String message, INotificationSource source) {
		this(title, message, (short) 0, false, source);
	}

	/**
	 * @param severity 0 info, 1 warning, 2 error
	 * @param canBeMarkedAsRead whether users may dismiss it; otherwise it is permanent until its
	 *            source removes it
	 * @param source who registered it (nothing reads it back)
	 */
	public DefaultNotification(String title, String message, short severity, boolean canBeMarkedAsRead, INotificationSource source) {
		this.title = title;
		this.message = message;
		this.severity = severity;
		this.canBeMarkedAsRead = canBeMarkedAsRead;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public short getSeverity() {
		return severity;
	}

	@Override
	public boolean allowRawHTML() {
		return false;
	}

	@Override
	public boolean isPermanent() {
		return !canBeMarkedAsRead;
	}

	@Override
	public boolean isCanBeMarkedAsRead() {
		return canBeMarkedAsRead;
	}

	@Override
	public boolean isSeen() {
		return dismissed;
	}

	/**
	 * @return whether it was removed from the notification manager
	 */
	public boolean isDismissed() {
		return dismissed;
	}

	void dismiss() {
		dismissed = true;
	}
}
