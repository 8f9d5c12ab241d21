package com.valbevan.fusionreactor.notifications;

/**
 * Gives the notification shown as the banner of the pages.
 */
public interface IBannerService {

	/**
	 * Banner priority; its ordinal is the notification severity.
	 */
	public enum BannerPriority {
		INFO, WARNING, ERROR
	}

	/**
	 * @return the banner, or null for none
	 */
	public INotification getBanner();
}
