/*
 * Builds the navigation menu for the UI, a side bar and a top bar, as one JSON page, and adds
 * status data for banners, cloud connectivity, JVMTI paused threads and profiling. doCommand is
 * the main path: it fetches the base entries from TocEntries, places plugin contributions relative
 * to named existing entries with loadPluginEntries, prunes entries the current user, platform,
 * edition or instance type may not see, and serializes the result with renderToc. A shared
 * counter, tocId, goes up when contributors bind or unbind, when a subscribed event arrives and
 * when the license changes, and the client receives it as tocChangeId. Optional services sit in
 * volatile fields that dynamic unbinds can set to null at any time.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.capi.ux.toc.ITocService;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.capi.ux.toc.TOCSection;
import com.valbevan.fusionreactor.capi.ux.toc.TopSection;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.notifications.IBannerService;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.pages.cloud.ICloudUIWebSocketClient;
import com.valbevan.fusionreactor.pages.toc.TocEntries;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Configuration is ignored and the component starts as soon as its mandatory references resolve.
 * Contributors and telemetry shippers are dynamic multiple references, so they can come and go
 * while the component runs.
 */
@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Reference(
        name = "contributors",
        referenceInterface = IUxTocContributor.class,
        cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
        policy = ReferencePolicy.DYNAMIC,
        bind = "bindContributor",
        unbind = "unbindContributor"
)
@Service({ITocService.class, IFrameworkLicenseCallback.class})
public class Toc extends PageContributorImpl implements EventHandler, ITocService, IFrameworkLicenseCallback {
    // Keeps telemetryShippers ordered by ascending status page priority after each bind. For
    // example, shippers with priorities 5 and 1 end up as [1, 5]. Collections.sort is stable, so
    // shippers with equal priority keep their bind order.
    protected void bindTelemetryShipper(ITelemetryShipper shipper) {
        telemetryShippers.add(shipper);
        Collections.sort(telemetryShippers, new Comparator<ITelemetryShipper>(){
            @Override
            public int compare(ITelemetryShipper o1, ITelemetryShipper o2) {
                int x = o1.getStatusPagePriority();
                int y = o2.getStatusPagePriority();
                // Compares the two values instead of subtracting them, so priorities near
                // Integer.MIN_VALUE or MAX_VALUE cannot overflow into the wrong sign.
                return x < y ? -1 : (x == y ? 0 : 1);
            }

        });
    }

    protected void unbindTelemetryShipper(ITelemetryShipper shipper) {
        telemetryShippers.remove(shipper);
    }

    // Copy-on-write, so the loop in loadPluginEntries walks a stable snapshot even if a
    // contributor binds or unbinds during a request.
    private final List<IUxTocContributor> contributors = new CopyOnWriteArrayList<IUxTocContributor>();
    // Change counter sent to the client as tocChangeId. Each bump gives a new value, which tells
    // the client the menu may have changed.
    private int tocId = 0;

    protected void bindContributor(IUxTocContributor contributor) {
        contributors.add(contributor);
        // A new contributor can add entries, so the change counter is bumped.
        tocId++;
    }

    protected void unbindContributor(IUxTocContributor contributor) {
        contributors.remove(contributor);
        // The removed contributor's entries will vanish from the next render, so the change
        // counter is bumped here too.
        tocId++;
    }

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IUserManager userManager;
    // Optional dynamic references are volatile because bind and unbind can run on other threads
    // while a request reads them.
    @Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC )
    private volatile ISignalConnectorFactory signal;
    @Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC )
    private volatile IJvmtiThreadStatus jvmtiThreadApi;
    @Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC )
    private volatile IProfiler profilerStatus;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IODLicenseService licenseService;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IConfiguration configuration;
    @Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC )
    private volatile IBannerService bannerService;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private ICloudUIWebSocketClient cloudUIWebSocketClient;

    // Bound through bindTelemetryShipper and unbindTelemetryShipper, which keep the list sorted.
    // It is read in buildCloudStatus.
    @Reference(
            name = "telemetryShippers",
            referenceInterface = ITelemetryShipper.class,
            cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
            policy = ReferencePolicy.DYNAMIC,
            bind = "bindTelemetryShipper",
            unbind = "unbindTelemetryShipper")
    private final List<ITelemetryShipper> telemetryShippers = new CopyOnWriteArrayList<ITelemetryShipper>();

    @Override
    protected void activate(ComponentContext context) {
        // The superclass activation runs first, then this instance also registers as an OSGi
        // EventHandler for three topics. Each matching event reaches handleEvent.
        super.activate(context);
        Dictionary<String, Object> props = new Hashtable<String, Object>(3);
        props.put(EventConstants.EVENT_TOPIC, new String[]{"RemotingServersChangeEvent", "instanceNameChangeEvent", "tocRefreshEvent"});
        context.getBundleContext().registerService(EventHandler.class, this, props);

    }

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IODLicenseService iodLicenseService;

    // Builds the top bar from iodLicenseService, which doCommand does not use. doCommand builds
    // its own top bar from licenseService.
    public List<TOCElement> getTopElements(boolean allowLogout) {
        return TocEntries.getTopElements(iodLicenseService, allowLogout);
    }

    // Returns the base side bar entries only. Plugin contributions and visibility filtering are
    // not applied here.
    public List<TOCElement> getSideElements() {
        return TocEntries.getTocElements(licenseService);
    }

    @Override
    protected String getRequiredLicenceLevel() {
        // This page declares no license requirement, so the menu can be rendered under any license
        // state.
        return "noLicense";
    }

    @Override
    protected String getPageId() {
        return "toc";
    }

    @Override
    public void doCommand() throws Exception {
        List<TOCElement> tocElements = TocEntries.getTocElements(licenseService);
        // Logout is offered only when the request carries no x-fusionreactor-eds-id header and is
        // not a cloud tunnel request.
        List<TOCElement> topElements = TocEntries.getTopElements(licenseService, !requestHeaders.containsKey(
                "x-fusionreactor-eds-id") && !this.isCloudTunnelRequest());

        // Plugin entries are merged before filtering so that contributed entries also pass through
        // the visibility checks.
        loadPluginEntries(tocElements, topElements);
        removeInvisibleEntries(tocElements);
        removeInvisibleEntries(topElements);
        setPageString(SerializeJson.serialize(renderToc(tocElements, topElements)).toString());
    }

    // Removes elements whose visibility authority rejects the current user's role and the
    // license's platform, edition and instance type. Elements with no authority are kept. The top
    // level is pruned first through the iterator, then every surviving section is pruned
    // recursively.
    public void removeInvisibleEntries(List<TOCElement> store) {
        Role role = currentUser.getRole();
        IBundlePlatformTypes.EPlatformType platformType = licenseService.getPlatformType();
        IBundlePlatformTypes.EInstanceType instanceType = licenseService.getInstanceType();
        IBundlePlatformTypes.EBundleEditions edition = licenseService.getEdition();
        Iterator<TOCElement> iterator = store.iterator();
        while (iterator.hasNext()) {
            TOCElement element = iterator.next();
            if (element.getVisibilityAuthority() != null) {
                if (!element.getVisibilityAuthority().isVisible(role, platformType, edition, instanceType)) {
                    // The iterator's own remove is used so the list can shrink while it is being
                    // walked.
                    iterator.remove();
                }
            }
        }
        for (TOCElement element : store) {
            if(element instanceof TOCSection ) {
                removeInvisibleEntries((TOCSection) element, role, platformType, edition, instanceType);
            }
        }
    }

    // Recursive step for one section. It edits the section's element list in place and descends
    // into child sections that survive the check.
    private void removeInvisibleEntries(TOCSection section, Role role, IBundlePlatformTypes.EPlatformType platformType,
                                        IBundlePlatformTypes.EBundleEditions edition, IBundlePlatformTypes.EInstanceType instanceType) {
        List<TOCElement> elementsList = section.getElements();
        for (TOCElement element : elementsList) {
            if (element.getVisibilityAuthority() != null) {
                if (!element.getVisibilityAuthority().isVisible(role, platformType, edition, instanceType)) {
                    elementsList.remove(element);
                    // A removed section is skipped, so its children are not visited.
                    continue;
                }
            }
            if (element instanceof TOCSection) {
                removeInvisibleEntries((TOCSection) element, role, platformType, edition, instanceType);
            }
        }
    }

    /**
     * Load the plugin TOC elements. Some may be top, some may be side bar. Sort them into the correct place and add.
     *
     * @param sideToc - the existing list of side bar entries.
     * @param topToc  - the existing list of top bar entries.
     */
    public void loadPluginEntries(List<TOCElement> sideToc, List<TOCElement> topToc) {
        // Gathers every contributor's elements first, then splits them by isTop into top and side
        // lists.
        List<TOCElement> tocContributions = new ArrayList<TOCElement>();
        List<TOCElement> topTocContributions = new ArrayList<TOCElement>();
        List<TOCElement> sideTocContributions = new ArrayList<TOCElement>();
        for (IUxTocContributor tocContributor : contributors) {
            tocContributions.addAll(tocContributor.getTocContributions());
        }
        for (TOCElement te : tocContributions) {
            if (te.isTop()) {
                topTocContributions.add(te);
            } else {
                sideTocContributions.add(te);
            }
        }

        // These fallback "Plugins" sections collect contributions that name no position or whose
        // position name is not found. Each one is appended to its bar only if something landed in
        // it.
        TOCSection defaultLocationSide = new TOCSection("Plugins", "plugins", "");
        TopSection defaultLocationTop = new TopSection("Plugins", "plugins", "");
        tocContributions(topTocContributions, topToc, defaultLocationTop);
        tocContributions(sideTocContributions, sideToc, defaultLocationSide);

        if (defaultLocationSide.getElements().size() != 0) {
            sideToc.add(defaultLocationSide);
        }
        if (defaultLocationTop.getElements().size() != 0) {
            topToc.add(defaultLocationTop);
        }
    }

    // Places each contribution into store, or into a nested section of it, by its position name
    // and ordinal. The lists passed in are changed in place. The returned list is a copy of store
    // taken before any insertion. store is searched after each insertion, so a later contribution
    // can be positioned relative to one inserted earlier.
    private List<TOCElement> tocContributions(List<TOCElement> toAdd, List<TOCElement> store, TOCSection defaultLocation) {
        List<TOCElement> newStore = new ArrayList<TOCElement>(store);
        for (TOCElement tocElement : toAdd) {
            // An element takes the positional path when its name is non-null and either non-empty
            // or paired with ordinal 4. An empty name with any other ordinal, or a null name, goes
            // to the default section.
            if (tocElement.getPositionName() != null && (!tocElement.getPositionName().equals("") || tocElement.getPositionOrdinal() == 4)) {
                TOCElement positionalElement = findPositionElement(tocElement.getPositionName(), store);
                if (positionalElement == null) {
                    // An unresolved position is appended with add, so ordinal 2 does not move the
                    // element to the front in this case.
                    defaultLocation.add(tocElement);
                } else {
                    // the element we want to insert after is in the root level list
                    int index = store.indexOf(positionalElement);
                    if (index != -1) {
                        // The element is placed relative to a root-level match, and the rest of
                        // this iteration is skipped.
                        insert(index, tocElement, store, positionalElement);
                        continue;
                    }
                    // index wasnt found above, so we need to find the index in the section
                    index = positionalElement.getParent().getElements().indexOf(positionalElement);
                    insert(index, tocElement, positionalElement.getParent().getElements(), positionalElement);
                }
            } else {
                addToSection(defaultLocation, tocElement);
            }
        }
        return newStore;
    }

    /**
     * Add the TocElement into the correct place in the given store.
     *
     * @param index             The index in the store the toc element should go
     * @param tocElement        the element to add
     * @param store             the list to add the element to
     * @param positionalElement the element we want to insert relative to
     */
    private void insert(int index, TOCElement tocElement, List<TOCElement> store, TOCElement positionalElement) {
        // Ordinal 0 places the element before the positional one and ordinal 1 after it. Example
        // with store [A, B, C] and B at index 1: ordinal 0 gives [A, X, B, C] and ordinal 1 gives
        // [A, B, X, C]. Ordinal 2 makes it the first child and any other ordinal the last child of
        // the positional element. If that element is not a TOCSection, the contribution is not
        // added anywhere.
        switch (tocElement.getPositionOrdinal()) {
            case 0:
                store.add((index == 0) ? 0 : index, tocElement);
                break;
            case 1:
                store.add(index + 1, tocElement);
                break;
            case 2:
                if (positionalElement instanceof TOCSection) {
                    ((TOCSection) positionalElement).addFirst(tocElement);
                }
                break;
            default:
                if (positionalElement instanceof TOCSection) {
                    ((TOCSection) positionalElement).add(tocElement);
                }
                break;
        }
    }

    /**
     * Find the given name in the list, or the children of the list
     *
     * @param positionName string key name by which the position can be found
     * @param store        to search
     * @return the found element or null if not found.
     */
    private TOCElement findPositionElement(String positionName, List<TOCElement> store) {
        // Depth-first search in list order. A matching element is returned before its own children
        // are searched, so the first match in pre-order wins when names repeat.
        for (TOCElement element : store) {
            if (element.getName().equals(positionName)) {
                return element;
            }
            if (element instanceof TOCSection) {
                TOCElement positionElement = findPositionElement(positionName, ((TOCSection) element).getElements());
                if (positionElement != null) {
                    return positionElement;
                }
            }
        }
        return null;
    }

    private void addToSection(TOCSection defaultLocation, TOCElement tocElement) {
        // Ordinal 2 puts the element at the front of the default section. Every other ordinal
        // appends it, keeping contributor order.
        switch (tocElement.getPositionOrdinal()) {
            case 2:
                defaultLocation.addFirst(tocElement);
                break;
            default:
                defaultLocation.add(tocElement);
                break;
        }
    }

    /**
     * Render the given side and top TOC entries into a JSON object.
     *
     * @param sideElements the list of side bar elements
     * @param topElements  the list of top bar elements
     * @return a JSON map representing the TOC.
     */
    public Map<String, Object> renderToc(List<TOCElement> sideElements, List<TOCElement> topElements) {
        Map<String, Object> tocObject = new HashMap<String, Object>();
        // The side and top lists are copied before serialization.
        List<TOCElement> sideBar = new ArrayList<TOCElement>();
        List<TOCElement> topBar = new ArrayList<TOCElement>();
        for (TOCElement aToc : sideElements) {
            sideBar.add(aToc);
        }
        for (TOCElement aTopToc : topElements) {
            topBar.add(aTopToc);
        }
        tocObject.put("sidebar", serialize(sideBar));
        tocObject.put("topbar", serialize(topBar));
        tocObject.put("edition", licenseService.getEdition().getCode());
        tocObject.put("platform", licenseService.getPlatformType().getCode());
        // Banner keys are set to null first so they appear in the JSON even when no banner is
        // shown.
        tocObject.put("bannerTitle", null);
        tocObject.put("bannerText", null);
        tocObject.put("bannerPriority", null);
        tocObject.put("bannerCode", null);
        if (bannerService != null) {
            INotification banner = bannerService.getBanner();
            if (banner != null) {
                short severity = banner.getSeverity();
                // Only severities below 3 produce a banner, and the severity is used as the index
                // into BannerPriority.values(). With severity 3 or higher the banner keys stay
                // null.
                if (severity < 3) {
                    IBannerService.BannerPriority bannerPriority = IBannerService.BannerPriority.values()[severity];
                    boolean raw = banner.allowRawHTML();
                    // Raw HTML is passed through only when the banner allows it. Otherwise the
                    // title and message are HTML-escaped.
                    if (raw) {
                        tocObject.put("bannerTitle", banner.getTitle());
                        tocObject.put("bannerText", banner.getMessage());
                    } else {
                        tocObject.put("bannerTitle", Formatter.htmlEscape(banner.getTitle()));
                        tocObject.put("bannerText", Formatter.htmlEscape(banner.getMessage()));
                    }
                    tocObject.put("bannerPriority", bannerPriority.toString().toLowerCase());
                    // The banner object's hash code is sent as its identifying code. The permanent
                    // and read flags appear in the JSON only when a banner is shown.
                    tocObject.put("bannerCode", banner.hashCode());
                    tocObject.put("permanent", banner.isPermanent());
                    tocObject.put("canBeMarkedAsRead", banner.isCanBeMarkedAsRead());
                }
            }
        }
        tocObject.put("cloudStatus", buildCloudStatus());
        tocObject.put("jvmtiStatus", buildJvmtiStatus());
        tocObject.put("profilerStatus", buildProfileStatus());
        tocObject.put("tocChangeId", tocId);
        tocObject.put("instanceName", configuration.getStringValue("name"));

        // Chat options appear only when TocEntries.CHAT_ENABLED is set.
        if (TocEntries.CHAT_ENABLED) {
            tocObject.put("chatOptions", buildChatOptions());
        }

        if (isCloudTunnelRequest()) {
            // A 15000 timeout interval is added only for cloud tunnel requests.
            tocObject.put("timeoutInterval", 15000);
        }

        return tocObject;
    }

    /**
     * Build the support chat options.
     *
     * @return the support chat options.
     */
    private Map<String, String> buildChatOptions() {
        // Holds a single fixed title entry.
        HashMap<String, String> resp = new HashMap<String, String>();
        resp.put("title", "Toggle support chat");
        return resp;
    }

    /**
     * Build the JVMTI statistics
     *
     * @return the JVMTI statistics.
     */
    private Map<String, String> buildJvmtiStatus() {
        HashMap<String, String> resp = new HashMap<String, String>();
        // The volatile field is copied to a local so the null check and the call use the same
        // reference even if an unbind clears the field in between. With no JVMTI service, the
        // count is reported as "0".
        IJvmtiThreadStatus jvmti = jvmtiThreadApi;
        if (jvmti == null) {
            resp.put("threads", "0");
        } else {
            resp.put("threads", String.valueOf(jvmti.getNumberOfPausedThreads()));
        }
        return resp;
    }

    /**
     * Build the Profile statistics
     *
     * @return the profile statistics.
     */
    private Map<String, String> buildProfileStatus() {
        HashMap<String, String> resp = new HashMap<String, String>();
        // Same local-copy pattern as buildJvmtiStatus. With no profiler bound, the active profile
        // context count is reported as "0".
        IProfiler profiler = profilerStatus;
        if (profiler == null) {
            resp.put("profiling", "0");
        } else {
            resp.put("profiling", String.valueOf(profiler.getNumberOfActiveProfileContexts()));
        }
        return resp;
    }

    /**
     * Build the Cloud status.
     *
     * @return the Cloud status.
     */
    private Map<String, String> buildCloudStatus() {
        HashMap<String, String> resp = new HashMap<String, String>();

        // The cloud connection counts as enabled if the signal factory, any telemetry shipper or
        // the cloud UI client reports enabled.
        boolean enabled = false;

        if (signal != null) {
            enabled = signal.isEnabled();
        }

        int degradedShippers = 0;
        for (ITelemetryShipper shipper : telemetryShippers) {
            enabled |= shipper.isEnabled();
            // A shipper counts as degraded if it is in retry mode or, failing that, if its last
            // recorded request did not succeed. A null result holder does not count against it.
            if (shipper.isInRetryMode()) {
                degradedShippers++;
            } else {
                RequestResultHolder result = shipper.getRequestResultHolder();
                if (result != null && !result.succeeded()) {
                    degradedShippers++;
                }
            }
        }

        enabled |= cloudUIWebSocketClient.isEnabled();

        if (!enabled) {
            resp.put("status", "disabled");
            resp.put("title", "Cloud connection disabled.");
            return resp;
        }

        // The signal is degraded only if it is bound and not CONNECTED. The tunnel is degraded
        // only if it is enabled but not connected.
        final boolean signalDegraded = signal != null && signal.getConnectionState() != ISignalConnectorFactory.ESignalConnectionState.CONNECTED;
        final boolean cloudUITunnelDegraded = cloudUIWebSocketClient.isEnabled() && !cloudUIWebSocketClient.isConnected();
        final boolean telemetryShippersDegraded = degradedShippers > 0;

        // With a healthy or absent signal, any degraded shipper or tunnel yields "dt_degraded".
        // Example: signal connected, two shippers with one retrying, tunnel connected gives
        // dt_degraded.
        if (!signalDegraded) {
            if (telemetryShippersDegraded || cloudUITunnelDegraded) {
                resp.put("status", "dt_degraded");
                resp.put("title", "Cloud connection degraded.");
            } else {
                resp.put("status", "connected");
                resp.put("title", "Cloud connection active.");
            }
        } else {

            // With the signal down, "connecting" needs every shipper degraded and the tunnel
            // degraded. With zero shippers, 0 == 0 holds, so only the tunnel decides. Any other
            // mix gives "degraded".
            if (degradedShippers == telemetryShippers.size() && cloudUITunnelDegraded) {
                resp.put("status", "connecting");
                resp.put("title", "Cloud connection disconnected.");
            } else {
                resp.put("status", "degraded");
                resp.put("title", "Cloud connection degraded.");
            }
        }
        return resp;
    }

    /**
     * Convert a list of toc entries to a JSON compatible object.
     *
     * @param list the list to convert
     * @return the JSON compatible object.
     */
    private Object serialize(List<TOCElement> list) {
        // Each element becomes a map with name and link. TOCItem adds link flags. TOCSection adds
        // an id, an icon and recursively serialized children. TopSection adds badges and alignment
        // on top of the section keys. TopSection is passed where a TOCSection is expected, so it
        // gets all of these.
        List bar = new ArrayList();
        for (TOCElement element : list) {
            Map item = new HashMap();
            item.put("name", element.getText());
            item.put("link", element.getUrl());
            if (element instanceof TOCItem) {
                item.put("newWindow", ((TOCItem) element).isOpenInNewWindow());
                item.put("title", ((TOCItem) element).getTarget());
                item.put("absolute", ((TOCItem) element).isAbsoluteLink());
                item.put("separatorAfter", ((TOCItem) element).isSeparatorAfter());
            }
            if (element instanceof TOCSection) {
                item.put("id", element.getName());
                item.put("icon", ((TOCSection) element).getIcon());
                item.put("children", serialize(((TOCSection) element).getElements()));
            }
            if (element instanceof TopSection) {
                Map badges = new HashMap();
                badges.put("info", ((TopSection) element).getInfo());
                badges.put("warning", ((TopSection) element).getWarning());
                badges.put("error", ((TopSection) element).getError());
                item.put("badges", badges);
                // Alignment is sent as the string "true" or "false", not as a boolean.
                item.put("right", String.valueOf(((TopSection) element).isAlignedRight()));
            }

            // Each item is serialized on its own, then the whole list is serialized again.
            bar.add(SerializeJson.serialize(item));
        }
        return SerializeJson.serialize(bar);
    }

    /*
     * Event handling
     */
    public void handleEvent(final Event event) {
        // The event's topic and payload are ignored. Any of the three subscribed topics just bumps
        // the change counter.
        tocId++;
    }

    public void licenseChanged(final License oldLicense, final License newLicense) {
        // Neither license is inspected. Any license change bumps the counter, since visibility
        // rules depend on the edition and platform.
        tocId++;
    }

    /*
     Reference management - (un)bindX(...)
     */
    protected void bindUserManager(IUserManager userManager) {
        this.userManager = userManager;
    }

    protected void unbindUserManager(IUserManager manager) {
        // The field is cleared only if the service being unbound is the one currently held. If a
        // replacement was bound first, a late unbind of the old service leaves the new one in
        // place. The unbind methods below follow the same rule.
        if (userManager == manager) {
            userManager = null;
        }
    }

    protected void bindSignal(ISignalConnectorFactory signal) {
        this.signal = signal;
    }

    protected void unbindSignal(ISignalConnectorFactory factory) {
        // If the signal factory is cleared, buildCloudStatus treats the signal as neither enabled
        // nor degraded.
        if (signal == factory) {
            signal = null;
        }
    }

    protected void bindJvmtiThreadApi(IJvmtiThreadStatus jvmtiThreadApi) {
        this.jvmtiThreadApi = jvmtiThreadApi;
    }

    protected void unbindJvmtiThreadApi(IJvmtiThreadStatus status) {
        if (jvmtiThreadApi == status) {
            jvmtiThreadApi = null;
        }
    }

    protected void bindProfilerStatus(IProfiler profilerStatus) {
        this.profilerStatus = profilerStatus;
    }

    protected void unbindProfilerStatus(IProfiler profiler) {
        if (profilerStatus == profiler) {
            profilerStatus = null;
        }
    }

    protected void bindLicenseService(IODLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    protected void unbindLicenseService(IODLicenseService service) {
        if (licenseService == service) {
            licenseService = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindBannerService(IBannerService bannerService) {
        this.bannerService = bannerService;
    }

    protected void unbindBannerService(IBannerService service) {
        // Once cleared, renderToc leaves all banner fields null.
        if (bannerService == service) {
            bannerService = null;
        }
    }


    protected void bindCloudUIWebSocketClient(ICloudUIWebSocketClient cloudUIWebSocketClient) {
        this.cloudUIWebSocketClient = cloudUIWebSocketClient;
    }

    protected void unbindCloudUIWebSocketClient(ICloudUIWebSocketClient client) {
        // buildCloudStatus calls this client without a null check.
        if (cloudUIWebSocketClient == client) {
            cloudUIWebSocketClient = null;
        }
    }

    protected void bindIodLicenseService(IODLicenseService iodLicenseService) {
        this.iodLicenseService = iodLicenseService;
    }

    protected void unbindIodLicenseService(IODLicenseService service) {
        // After this, getTopElements has no license service to pass on. doCommand uses
        // licenseService instead.
        if (this.iodLicenseService == service) {
            this.iodLicenseService = null;
        }
    }
}
