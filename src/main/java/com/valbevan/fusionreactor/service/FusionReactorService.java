/*
 * Starts, exposes and stops the FusionReactor core as an OSGi declarative-services component. Bind
 * methods store the injected services, some in public or private static fields, so the static log
 * helpers and other code can reach them without an instance. activate finds a Map service
 * registered with LaunchRegistry=true and runs the one-time core init. It then publishes this
 * component in that map under "FRAPIImplFactory" and pushes the static config into EDSharedConfig.
 * deactivate stops federated data collection, the scheduler and the core in that order, then
 * withdraws the map entry. Log calls go to the fusion logger service when one is bound, and
 * otherwise to the framework log with a "FR Core: " prefix.
 */
package com.valbevan.fusionreactor.service;

import com.valbevan.fusionreactor.IAnalyticsTargets;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.api.FRAPIImpl;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.federated.EDSharedConfig;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Declarative service wrapping FusionReactor itself.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class FusionReactorService {
	/** Whether FusionReactor has already been initialized in this JVM. */
	public static boolean initialized = false;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IUserManager userManager;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IAnalyticsTargets analyticsTargets;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	public static IConfiguration config;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IODLicenseService odl;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	public static INotificationService notificationService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	public static IFusionLoggerService logService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private static ILog frameworkLogService;

	/** Prefix messages with "FR Core: " */
	private static final String REDIRECT_PREFIX = "FR Core: ";

	protected void bindConfig(IConfiguration configuration) {
		FusionReactorService.config = configuration;
	}

	/**
	 * Leaves the static config in place, as unbindNotificationService does for its field, while
	 * the two log-service unbind methods clear theirs.
	 */
	protected void unbindConfig(IConfiguration configuration) {
	}

	protected void bindNotificationService(INotificationService service) {
		FusionReactorService.notificationService = service;
	}

	protected void unbindNotificationService(INotificationService service) {
	}

	protected void bindLogService(IFusionLoggerService ls) {
		FusionReactorService.logService = ls;
	}

	protected void unbindLogService(IFusionLoggerService ls) {
		// Clearing the field makes the static log methods fall back to the framework log.
		FusionReactorService.logService = null;
	}

	protected void bindFrameworkLogService(ILog ls) {
		FusionReactorService.frameworkLogService = ls;
	}

	protected void unbindFrameworkLogService(ILog ls) {
		FusionReactorService.frameworkLogService = null;
	}

	/**
	 * Logs under the "reactor" category when the fusion logger is bound; the fallback prefixes the
	 * text, so "started" becomes "FR Core: started".
	 */
	public static void log(String message) {
		if (logService != null) {
			logService.log("reactor", null, message, null);
		}
		else {
			frameworkLogService.log(REDIRECT_PREFIX + message);
		}
	}

	public static void log(String message, Throwable t) {
		if (logService != null) {
			logService.log("reactor", null, message, t);
		}
		else {
			frameworkLogService.log(t, REDIRECT_PREFIX + message);
		}
	}

	/**
	 * The throwable's message becomes the log text; a null message yields "FR Core: null" in the
	 * fallback through string concatenation.
	 */
	public static void log(Throwable t) {
		if (logService != null) {
			logService.log("reactor", null, t.getMessage(), t);
		}
		else {
			frameworkLogService.log(t, REDIRECT_PREFIX + t.getMessage());
		}
	}

	/** Init mutex */
	private static final Object initLock = new Object();

	/**
	 * Raw map obtained from the launch registry service in activate; deactivate removes this
	 * component's entry from it.
	 */
	Map launchMap;
	ComponentContext context;
	private ServiceRegistration eventListenerServiceReg;

	protected void activate(ComponentContext context) {
		log("Core component activating.");
		this.context = context;
		ServiceReference sr = null;
		try {
			// Takes the first service reference whose properties match the filter; a filter syntax
			// error is only printed.
			sr = context.getBundleContext().getServiceReferences(Map.class.getName(), "(LaunchRegistry=true)")[0];
		}
		catch (InvalidSyntaxException e) {
			e.printStackTrace();
		}
		launchMap = (Map) context.getBundleContext().getService(sr);
		try {
			// initClean catches all of its own failures, so the put still runs after a failed
			// init; any Throwable reaching the catch is rethrown unchecked, which fails
			// activation.
			initClean();
			launchMap.put("FRAPIImplFactory", this);
		}
		catch (Throwable t) {
			throw new RuntimeException(t);
		}

		// Runs after init so the shared configuration starts from the configuration bound to this
		// component.
		EDSharedConfig.instance().update(config);

		log("Core component activated.");
	}

	protected void deactivate(ComponentContext context) {
		// Read once; shutdown errors below are printed only when it is set and are otherwise
		// dropped.
		boolean debugDestroy = FusionLoggerServiceHook.FR_DEBUG;
		// Each step has its own try block, so a failure in one does not skip the later steps or
		// the map removal.
		if (FusionReactor.federatedDataManager != null) {
			try {
				FusionReactor.federatedDataManager.stopCollecting();
			}
			catch (Throwable t) {
				if (debugDestroy) {
					t.printStackTrace();
				}
			}
		}
		try {
			Scheduler.instance().shutdown();
		}
		catch (Throwable t) {
			if (debugDestroy) {
				t.printStackTrace();
			}
		}
		try {
			FusionReactor.shutdown();
		}
		catch (Throwable t) {
			if (debugDestroy) {
				t.printStackTrace();
			}
		}

		launchMap.remove("FRAPIImplFactory");
	}

	/**
	 * Each call builds a new FRAPIImpl on the bundle context saved in activate, so it needs
	 * activation to have run first.
	 */
	public FRAPI getFRAPIImpl() {
		return new FRAPIImpl(context.getBundleContext());
	}

	/**
	 * Initializes FusionReactor once per JVM; failures are logged and flagged rather than thrown.
	 */
	public void initClean() {
		try {
			// The mutex and the static flag make FusionReactor.init run once until deactivate's
			// shutdown clears the flag. The flag is set only after init returns normally, so a failed
			// init is attempted again on the next activation.
			synchronized (initLock) {
				if (!initialized) {
					FusionReactor.init(context.getBundleContext(), config, userManager, analyticsTargets);
					initialized = true;
				}
			}
			// Test hook: when this system property is set, the failure path below runs even after
			// a successful init.
			if (System.getProperty("__FR_BRK_TST_INITFAIL_1") != null) {
				throw new Exception("__FR_BRK_TST_INITFAIL_1");
			}
		}
		catch (Throwable t) {
			log("Initialization failed: " + t.getMessage());
			log(t);
			logEmergencyStop(t);
			// Set after the failure has been logged; the API then reports it is not running.
			FusionReactor.startupFailed = true;
			FusionReactor.started = false;
		}
	}

	/**
	 * Writes straight to System.err, so the halt notice appears even when no logging service is
	 * bound.
	 */
	private void logEmergencyStop(Throwable t) {
		System.err.println("---------------------------------------------------------------------------------------");
		System.err.println("FusionReactor - Abnormal Halt");
		System.err.println("---------------------------------------------------------------------------------------");
		System.err.println("FusionReactor is halting on init.  This means it could not initialize correctly, and is");
		System.err.println("attempting to shut down to protect your J2EE application, which should continue to run.\n");
		System.err.println("The following trace(s) are for diagnostic purposes.\n");
		t.printStackTrace(System.err);
		System.err.println("---------------------------------------------------------------------------------------");
	}

	protected void bindUserManager(IUserManager userManager) {
		this.userManager = userManager;
	}

	protected void unbindUserManager(IUserManager manager) {
		// Clears the field only if the departing instance is the one held, so a replacement bound
		// before the old one is unbound is kept.
		if (userManager == manager) userManager = null;
	}

	protected void bindAnalyticsTargets(IAnalyticsTargets analyticsTargets) {
		this.analyticsTargets = analyticsTargets;
	}

	protected void unbindAnalyticsTargets(IAnalyticsTargets analyticsTargets) {
		if (this.analyticsTargets == analyticsTargets) this.analyticsTargets = null;
	}

	protected void bindOdl(IODLicenseService odl) {
		this.odl = odl;
	}

	protected void unbindOdl(IODLicenseService odl) {
		if (this.odl == odl) this.odl = null;
	}

}
