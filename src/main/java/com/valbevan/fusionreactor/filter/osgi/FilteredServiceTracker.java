package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.security.IUserManager;

import java.security.InvalidParameterException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This is the OSGI service tracker class
 *
 */
public class FilteredServiceTracker<T> implements ServiceTrackerCustomizer {
    /** The NO REFERENCE ERROR code */
    private static final String REFERENCE_NOT_FOUND   = "referenceNotFound";
    /** The INSUFFICIENT PERMISSION code */
    private static final String INSUFFICIENT_PERMISSION = "insufficientPermission";
    /** The LOGIN code */
    private static final String LOGIN = "login";
    /** The LOGOUT code */
    private static final String LOGOUT = "logout";

    /** The ACTIVATION REQUIRED code */
    private static final String ACTIVATION_REQUIRED = "about";
    /** The ULTIMATE EDITION REQUIRED code */
    private static final String ULTIMATE_EDITION_REQUIRED = "about";
    /** The ENTERPRISE EDITION REQUIRED code */
    private static final String ENTERPRISE_EDITION_REQUIRED = "about";
    /** The STANDARD EDITION REQUIRED code */
    private static final String STANDARD_EDITION_REQUIRED = "about";

    /** the list that is tracked */
    private final List<ServiceReference> trackedTypes = new LinkedList<ServiceReference>();

    /** the context to use */
    private BundleContext                context;

    /** the logger */
    private LogService                   log;

    /** the class to track */
    private String                       clazz;

    /** the service tracker */
    private ServiceTracker               tracker;
    private final IUserManager           userManager;

    /** the license service */
    private final IODLicenseService      iODLicenseService;

    /**
     * Create the filtered service tracker
     *
     *
     * @param context
     *            the context to use
     * @param log
     *            the logger
     * @param clazz
     *            the class to track
     * @param iODLicenseService
     *            the license service
     * @param userManager
     *            the user manager
     */
    @SuppressWarnings({ "unchecked" })
    public FilteredServiceTracker(BundleContext context, LogService log, Class<T> clazz,
            IODLicenseService iODLicenseService, IUserManager userManager) {
        // Every field must be set before open() below, because opening the tracker can call
        // addingService for already registered services before this constructor returns.
        this.context = context;
        this.userManager = userManager;
        this.log = log;
        this.iODLicenseService = iODLicenseService;
        this.clazz = clazz.getName();
        // This object is the customizer, so ServiceTracker callbacks keep trackedTypes up to date.
        this.tracker = new ServiceTracker(context, this.clazz, this);
        this.tracker.open();
    }

    /**
     * Closes the service tracker
     */
    public void close() {
        // close() calls removedService for each service still tracked; clear() then drops any
        // references that close() did not remove.
        this.tracker.close();
        this.trackedTypes.clear();
    }

    /**
     * Attempts to find the matching classes
     *
     * @param properties
     *            the parameters for the search
     * @param currentUser
     *            the user making the request
     * @return the handling class
     */
    @SuppressWarnings("unchecked")
    public T find(Dictionary properties, IUser currentUser) {
        // Error-page lookups call find again while holding this lock. Java monitors are reentrant,
        // so the recursion does not deadlock.
        synchronized (this.trackedTypes) {
            T service = null;

            // Find the service we want to use
            ServiceReference reference = null;
            for (ServiceReference ref : this.trackedTypes) {
                // Each page service carries its matching Filter under the "__srv_guid" property.
                // The first matching reference in list order wins, and addingService appends new
                // references at the end.
                Filter filter = (Filter) ref.getProperty("__srv_guid");
                if (filter != null && filter.match(properties)) {
                    // The service object is taken from the bundle context, not from the tracker's
                    // cache.
                    service = (T) this.context.getService(ref);
                    reference = ref;
                    break;
                }
            }

            // The properties must hold a String under "__page_guid". Error-page lookups build a
            // Dictionary that has only this key.
            String wantedPage = (String) properties.get("__page_guid");
            // Handle requests for error pages that are not registered.
            if (wantedPage.equalsIgnoreCase(FilteredServiceTracker.REFERENCE_NOT_FOUND) && reference == null) { return null; }

            // If no login page is registered, fall back to the not-found page. If that page is
            // missing too, the branch above returns null, which ends the recursion.
            if (wantedPage.equalsIgnoreCase(FilteredServiceTracker.LOGIN) && reference == null) { return find(
                    FilteredServiceTracker.REFERENCE_NOT_FOUND, currentUser); }

            if (reference == null) {
                // With no matching page, a user without a role is sent to the login page before
                // any not-found page is shown.
                if (!checkUserValid(currentUser)) { return find(FilteredServiceTracker.LOGIN, currentUser); }

                return find(FilteredServiceTracker.REFERENCE_NOT_FOUND, currentUser);
            }

            // Get the access level
            String userLevel = (String) reference.getProperty("user");
            String licenceRequired = (String) reference.getProperty("license");

            // The "enterprise_edition" property holds the required edition name. If it is absent,
            // any license is enough.
            String edition = (String) reference.getProperty("enterprise_edition");
            if (edition == null) {
                edition = "universal_edition";
            }

            // The license is checked before the user level, so a page with level "none" still
            // needs a license unless it declares "noLicense".
            T licenseResponse = getLicenceResponse(licenceRequired, currentUser, edition);
            if (licenseResponse != null) { return licenseResponse; }

            if (!checkUserValueValid(userLevel)) {
                // A missing or unknown level falls back to the observer level.
                userLevel = "observer"; // default if not set
            }

            // Only exact lowercase "none" skips the user checks. Other casings pass
            // checkUserValueValid but then map to Role.Observer.
            if (userLevel.equals("none")) {
                // As its no user related then return it
                return service;
            }

            // A null user, or one with no role, goes to the login page. A disabled user goes to
            // the logout page.
            if (!checkUserValid(currentUser)) { return find(FilteredServiceTracker.LOGIN, currentUser); }

            if (checkUserValid(currentUser) && !currentUser.isDisabled()) {
                if (!userLevelSufficient(currentUser, userLevel)) {
                    // check if the currently logged in user is valid otherwise we take them to log in non permission
                    if (!checkUserValid(currentUser)) { return find(FilteredServiceTracker.LOGIN, currentUser); }
                    // user is valid but does not have permission, so we show a permission denied
                    return find(FilteredServiceTracker.INSUFFICIENT_PERMISSION, currentUser);
                }
            } else {
                return find(FilteredServiceTracker.LOGOUT, currentUser);
            }

            return service;
        }
    }

    /**
     * Get a license transition response for the service
     *
     * @param licenceRequired
     *            the license requirement used in the check
     * @param currentUser
     *            the user making the request
     * @param edition
     *            the edition required by the service
     * @return the response for the license or <code>null</code> if all ok
     */
    private T getLicenceResponse(String licenceRequired, IUser currentUser, String edition) {
        // Only the exact string "noLicense" skips licensing. Every other value, in any case, needs
        // isLicensed() to be true.
        if ("noLicense".equals(licenceRequired)) { return null; }

        if (licenceRequired == null || !licenseValueValid(licenceRequired)) {
            licenceRequired = "activeLicense";
        }

        // An edition string that isCorrectEdition does not recognise throws
        // InvalidParameterException out of find.
        if (iODLicenseService.isLicensed()) { return isCorrectEdition(edition, currentUser); }

        return find(FilteredServiceTracker.ACTIVATION_REQUIRED, currentUser);
    }

    /**
     * Checks that the licensed edition satisfies the required edition
     *
     * @param edition
     *            the edition required by the service
     * @param currentUser
     *            the user making the request
     * @return the response for a missing edition or <code>null</code> if all ok
     */
    @SuppressWarnings("unchecked")
    private T isCorrectEdition(String edition, IUser currentUser) {
        if (edition.equals("universal_edition")) {
            // just licensed is enough
            return null;
        } else if (edition.equals("ultimate_edition")) {
            // Ultimate and enterprise are tested through platform-type flags, but standard needs
            // the platform type to be exactly Standard.
            if (iODLicenseService.getPlatformType().isUltimate()) {
                return null;
            } else {
                return find(FilteredServiceTracker.ULTIMATE_EDITION_REQUIRED, currentUser);
            }
        } else if (edition.equals("enterprise_edition")) {
            if (iODLicenseService.getPlatformType().isEnterprise()) {
                return null;
            } else {
                return find(FilteredServiceTracker.ENTERPRISE_EDITION_REQUIRED, currentUser);
            }
        } else if (edition.equals("standard_edition")) {
            if (iODLicenseService.getPlatformType() == IBundlePlatformTypes.EPlatformType.Standard) {
                return null;
            } else {
                return find(FilteredServiceTracker.STANDARD_EDITION_REQUIRED, currentUser);
            }
        } else {
            throw new InvalidParameterException("The given Edition type: " + edition + " is not a valid FusionReactor edition!");
        }
    }

    /**
     * Checks that a user is valid
     *
     * @param user
     *            the user
     * @return true if the user is valid
     */
    private boolean checkUserValid(IUser user) {
        // A role is required because userLevelSufficient calls getRole() without a null check.
        return user != null && user.getRole() != null;
    }

    /**
     * Checks that the value is one of the set values
     *
     * @param userLevel
     *            the level to check
     * @return true if a value role value
     */
    private boolean checkUserValueValid(String userLevel) {
        if (userLevel == null) { return false; }

        if ("observer".equalsIgnoreCase(userLevel)) { return true; }

        if ("manager".equalsIgnoreCase(userLevel)) { return true; }

        if ("administrator".equalsIgnoreCase(userLevel)) { return true; }

        // "restLogin" is accepted here, but getUserLevelRole has no case for it, so it resolves to
        // Role.Observer.
        if ("restLogin".equalsIgnoreCase(userLevel)) { return true; }

        if ("none".equalsIgnoreCase(userLevel)) { return true; }

        return false;
    }

    /**
     * Checks that the value is one of the set values
     *
     * @param licenceRequired
     *            the license value to check
     * @return true if a valid license value
     */
    private boolean licenseValueValid(String licenceRequired) {
        if ("activeLicense".equalsIgnoreCase(licenceRequired)) { return true; }

        if ("installedLicense".equalsIgnoreCase(licenceRequired)) { return true; }

        if ("noLicense".equalsIgnoreCase(licenceRequired)) { return true; }

        return false;
    }

    /**
     * Find the handler for a page id
     *
     * @param id
     *            the id of the handler
     * @return the call handle
     */
    @SuppressWarnings("unchecked")
    private T find(String id, IUser currentUser) {
        // Only "__page_guid" is set, so service filters are matched against this single key.
        Map<String, String> props = new HashMap<String, String>();
        props.put("__page_guid", id);
        return find(new DictionaryWrapper(props), currentUser);
    }

    /**
     * Checks that the current user has sufficient access for the level
     *
     * @param currentUser
     *            the current user
     * @param userLevel
     *            the requested user level
     * @return true if sufficient
     */
    private boolean userLevelSufficient(IUser currentUser, String userLevel) {
        if (userLevel == null) {
            userLevel = "observer";
        }
        return currentUser.getRole().isSufficientToAccess(getUserLevelRole(userLevel));
    }

    /**
     * Get the role for a user level
     *
     * @param userLevel
     *            the level to get
     * @return the role level
     */
    private Role getUserLevelRole(String userLevel) {
        if (userLevel.equalsIgnoreCase("observer")) { return Role.Observer; }

        // The "manager" level maps to Role.InstanceAdministrator.
        if (userLevel.equalsIgnoreCase("manager")) { return Role.InstanceAdministrator; }

        if (userLevel.equalsIgnoreCase("administrator")) { return Role.Administrator; }

        return Role.Observer;
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
     */
    @SuppressWarnings("unchecked")
    public Object addingService(ServiceReference reference) {
        synchronized (this.trackedTypes) {
            // A re-added reference is moved to the end of the list, which changes which filter
            // find matches first.
            if (this.trackedTypes.contains(reference)) {
                this.log.log(LogService.LOG_WARNING,
                        "Service " + reference + " is already known to this tracker. Replacing reference.");
                this.trackedTypes.remove(reference);
            }
            this.trackedTypes.add(reference);
        }
        // A null return tells ServiceTracker not to track this service.
        try {
            return this.context.getService(reference);
        } catch (Throwable t) {
            return null; // the service could not be obtained
        }
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference,
     *      java.lang.Object)
     */
    public void modifiedService(ServiceReference reference, Object service) {
    }

    /**
     * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference,
     *      java.lang.Object)
     */
    public void removedService(ServiceReference reference, Object service) {
        this.log.log(LogService.LOG_DEBUG, "Removing service reference to tracker for " + this.clazz + ": " + reference);
        synchronized (this.trackedTypes) {
            this.trackedTypes.remove(reference);
        }
    }
}
