package com.valbevan.fusionreactor.pages.layout;

import com.valbevan.fusionreactor.core.FusionReactor;

/**
 * static class used to define layout.
 */
public class Layout {

	public static final String JS_FUNCTIONS = "js/functions.js";
	
	public static final String tradeMarkString = "FusionReactor is a trademark of Example Vendor Corp.";
	public static final String copyrightString = "FusionReactor, Copyright (c) 2005-2014 Example Vendor Corp. All rights reserved.";
	public static final String copyrightHtmlString =
										"FusionReactor, Copyright &copy; 2005-2014 Example Vendor Corp. All rights reserved.";

	public static final String licenses = "Uses HTTPClient, licensed under the LGPL.";

	/**
	 * Check if we are running FRAM.
	 * 
	 * @return true if running FRAM, false otherwise
	 */
	public static boolean isFram() {
		return FusionReactor.isEnterpriseMonitor();
	}
	
	public static String getLicenceAboutView() {
		String licenseDetails = "Revision: "+FusionReactor.getVersionString()+", Build: "+FusionReactor.getBuildString()+"<br>";
		// Each part is separated by HTML line breaks, so the result is meant to be placed straight
		// into a page.
		licenseDetails += "<br>"+licenses+"<br><br>"+tradeMarkString+"<br>"+copyrightHtmlString;

		return licenseDetails;
	}

	/**
	 * Get the link with correct suffix.
	 */
	public static String frLink(String command, String params) {
		String path = FusionReactor.configuration.getStringValue("j2ee.path");
		// Adds a slash so the command is never run onto the path, e.g. "/fr" becomes "/fr/".
		if (!path.endsWith("/"))
			path += "/";

		String linkString = path + command + FusionReactor.configuration.getStringValue("j2ee.command_suffix");
		// Params are appended as given, so the caller supplies the leading "?"; for example, with
		// path "/fr" and suffix ".x", frHtml("main") gives "/fr/fhtml.x?mode=main".
		if (params != null && !params.equals("")) {
			linkString += params;
		}

		return linkString;
	}

	public static String frHtml(String pageName) {
		return frLink("fhtml", "?mode="+pageName);
	}
}
