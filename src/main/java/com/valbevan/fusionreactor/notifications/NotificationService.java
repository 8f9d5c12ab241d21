/*
 * Keeps registered notifications in memory and serves them in three roles: the service, its own
 * manager and the banner. Registration appends, and deregistration removes the entry and marks a
 * DefaultNotification dismissed. The two list readers get copies.
 */
package com.valbevan.fusionreactor.notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * The notification service: keeps the registered notifications in memory; the banner is the most
 * severe of them.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({INotificationService.class, IBannerService.class})
public class NotificationService implements INotificationService, INotificationManager, IBannerService {

	// Copy-on-write lets getBanner and the copy methods iterate a snapshot while others register
	// or deregister, without ConcurrentModificationException.
	private final List<INotification> notifications = new CopyOnWriteArrayList<INotification>();

	@Override
	public INotificationManager getManagerInstance() {
		return this;
	}

	@Override
	public void registerNotification(DefaultNotification notification) {
		registerNotification((INotification) notification);
	}

	@Override
	public void registerNotification(INotification notification) {
		// Duplicates are allowed; each registration adds another entry.
		notifications.add(notification);
	}

	@Override
	public void deregisterNotification(INotification notification) {
		// Removes only the first equal entry; the dismissal below happens even when the
		// notification was not registered.
		notifications.remove(notification);
		if (notification instanceof DefaultNotification) {
			((DefaultNotification) notification).dismiss();
		}
	}

	@Override
	public INotification[] getNotifications() {
		return notifications.toArray(new INotification[0]);
	}

	@Override
	public List<INotification> getNotificationList() {
		return new ArrayList<INotification>(notifications);
	}

	/**
	 * The most severe notification, the newest of equals.
	 */
	@Override
	public INotification getBanner() {
		INotification banner = null;
		for (INotification n : notifications) {
			// The >= lets a later notification of equal severity win; an empty list gives null.
			if (banner == null || n.getSeverity() >= banner.getSeverity()) {
				banner = n;
			}
		}
		return banner;
	}
}
