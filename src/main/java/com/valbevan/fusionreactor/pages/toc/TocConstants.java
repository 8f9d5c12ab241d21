package com.valbevan.fusionreactor.pages.toc;

import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;

/**
 * Keys for table-of-contents items, plus shared authorities that control which items are visible.
 */
public interface TocConstants {

	/**
	 * viswrapper key for fusion reactor top level item.
	 */
	public static final String FUSION_REACTOR_TOC_ID = "fusionreactor";

	/**
	 * viswrapper key for enterprise sub-fr item.
	 */
	public static final String ENTERPRISE_TOC_ID = "enterprise";
	/**
	 * viswrapper key for requests top level item.
	 */
	public static final String REQUESTS_TOC_ID = "requests";
	/**
	 * viswrapper key for metrics top level item.
	 */
	public static final String METRICS_TOC_ID = "metrics";
	/**
	 * viswrapper key for resources top level item.
	 */
	public static final String RESOURCES_TOC_ID = "resources";
	/**
	 * viswrapper key for crash protection top level item.
	 */
	public static final String CRASH_PROTECTION_TOC_ID = "crashprotection";
	/**
	 * viswrapper key for jdbc top level item.
	 */
	public static final String JDBC_TOC_ID = "jdbc";
	/**
	 * viswrapper key for compression top level item.
	 */
	public static final String COMPRESSION_TOC_ID = "compression";
	/**
	 * viswrapper key for content filters top level item.
	 */
	public static final String CONTENT_FILTERS_TOC_ID = "contentfilters";
	/**
	 * viswrapper key for plugins top level item.
	 */
	public static final String PLUGINS_TOC_ID = "plugins";
	/**
	 * viswrapper key for logging top level item.
	 */
	public static final String LOGGING_TOC_ID = "logging";
	/**
	 * viswrapper key for analytics console top level item.
	 */
	public static final String ANALYTICS_TOC_ID = "analytics";
	/**
	 * viswrapper key for instances top level item.
	 */
	public static final String INSTANCE_TOC_ID = "instances";
	/**
	 * viswrapper key for cloud transit top level item.
	 */
	public static final String TRANSIT_TOC_ID = "transit";
	/**
	 * viswrapper key for uem top level item.
	 */
	public static final String UEM_TOC_ID = "uem";
	
	
	/*
	 * Define some useful authorities for controlling visibility.
	 */
	public static final IVisibilityAuthority.InstanceAdministratorRoleMinimum AUTH_INSTANCEADMIN =
											new IVisibilityAuthority.InstanceAdministratorRoleMinimum();
	/**
	 * Each authority is one shared instance that every item referencing the constant uses.
	 */
	public static final IVisibilityAuthority.AdministratorRoleMinimum AUTH_ADMIN = 
											new IVisibilityAuthority.AdministratorRoleMinimum();
	public static final IVisibilityAuthority.EnterpriseEditionAuthority AUTH_ENTERPRISE =
											new IVisibilityAuthority.EnterpriseEditionAuthority();
	/**
	 * AUTH_NOT_FRAM and AUTH_FRAM are the same authority type; only the true argument here
	 * distinguishes them.
	 */
	public static final IVisibilityAuthority.FRAMEditionAuthority AUTH_NOT_FRAM =
											new IVisibilityAuthority.FRAMEditionAuthority(true);
	public static final IVisibilityAuthority.FRAMEditionAuthority AUTH_FRAM =
											new IVisibilityAuthority.FRAMEditionAuthority();

}
