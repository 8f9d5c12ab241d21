/*
 * Times each page request from pageStarted to pageFinished on the same thread and folds the
 * durations into one aggregate per page, flavor, mode and status code, held in a shared concurrent
 * map. A scheduled task calls post, which swaps that map for an empty one, turns each entry into a
 * metric with tags, and sends the list as gzipped Smile to a usage endpoint. Requests whose name
 * ends in a configured resource suffix share one RESOURCES bucket, and once the map reaches
 * MAX_ENTRIES any new key goes into an OTHER bucket. activate must run first, since it loads the
 * suffix set and schedules post. A Retry-After reply sets an embargo time that makes later posts
 * skip until it passes.
 */
package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.capi.filter.IRequest;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.osgi.configuration.IUsageData;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.plugin.ux.IPageListener;
import com.valbevan.fusionreactor.plugin.ux.IPageResponse;
import com.valbevan.fusionreactor.toolkit.FileUtils;
import com.valbevan.fusionreactor.toolkit.JSonPrettyStringWriter;

import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

/**
 * This tracks the page usage for FR pages.
 *
 */
@SuppressWarnings("WeakerAccess")
@Component(policy = ConfigurationPolicy.IGNORE)
@Service(IPageListener.class)
public class PageUsageTracker implements IPageListener {

    /**
     * Usage reference. This is a concurrent hash map so that we can rotate it without stopping.
     */
    private volatile ConcurrentHashMap<PageUsageLocation, AggregatePackage> usage = new ConcurrentHashMap<>(0, 0.75f, 1);
    /**
     * Start timestamp. We use this to work out the duration of the page load.
     */
    private final ThreadLocal<Long> start = new ThreadLocal<>();

    /**
     * The bind and unbind methods at the end set these fields, and an unbind sets the field to
     * null. If that happens while post runs, the null shows up as a NullPointerException, which
     * post logs only while active is true.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IHttpFetcherService httpFetcher;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected ILicenseAccess licenseAccess;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IConfiguration config;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IUsageData usageData;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IFusionLoggerService logService;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IScheduler scheduler;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IJsonSerializer jsonSerializer;

    private final static String LOG_NAME = "reactor";
    /**
     * Read once at class load; Boolean.getBoolean is true only when the property's value is
     * "true", ignoring case.
     */
    private final static boolean DUMP_JSON = Boolean.getBoolean( "fr.cloud.page.usage.dump.json" );
    /**
     * An explicit page usage endpoint wins; otherwise the base endpoint property, or its built-in
     * default, gets /metrics/usage/v1/ appended.
     */
    private final static String URL = System
        .getProperty( "fr.cloud.page.usage.endpoint", System.getProperty( "fr.cloud.endpoint", "https://api.fusionreactor.io" ) + "/metrics/usage/v1/" );
    /**
     * Long.getLong falls back to 100 when the property is missing or not a number.
     */
    private final static long MAX_ENTRIES = Long.getLong( "fr.cloud.page.usage.max", 100 );
    /**
     * Milliseconds; the default of 60 * 1000 gives one minute between posts.
     */
    private final static long POLL = Long.getLong( "fr.cloud.page.usage.delay", 60 * 1000 );
    /**
     * Used to parse a Retry-After value that is not a plain number of seconds.
     */
    private final static String RFC1123_PATTERN = "EEE, dd MMM yyyyy HH:mm:ss z";
    private final static SimpleDateFormat RFC1123 = new SimpleDateFormat( RFC1123_PATTERN );

    /**
     * Shared keys with null flavor and mode and status -1, so post tags them with only page,
     * license_key and fruid.
     */
    private final static PageUsageLocation OTHER = new PageUsageLocation( "other", null, null, -1 );
    private final static PageUsageLocation RESOURCES = new PageUsageLocation( "resources", null, null, -1 );

    /**
     * Set in activate and cancelled in deactivate.
     */
    private IScheduledTask task;
    private volatile boolean active = false;
    /**
     * Absolute time in epoch milliseconds before which post returns at once; 0 at start and -1
     * after a reply without a usable Retry-After, both meaning no embargo.
     */
    private long embargoTime;
    /**
     * Suffixes keep their leading dot, because aggregate compares them with the text from the last
     * dot onward.
     */
    private final Set<String> resources = new HashSet<>();

    @Activate
    protected void activate(ComponentContext context) {
        // Entries are used as given, without trimming; split drops trailing empty pieces, and the
        // isEmpty check skips inner ones such as those from ",,".
        String val = System.getProperty( "fr.cloud.page.usage.resource.suffix", ".css,.js,.gz,.png,.jpg,.gif,.woff" );
        String[] split = val.split( "," );
        for (String s : split) {
            if (!s.isEmpty()) {
                resources.add( s );
            }
        }
        // Set before scheduling, so any post that starts already sees active as true.
        active = true;
        // POLL is passed for both timing arguments of the scheduler call.
        task = scheduler.scheduleWithFixedDelay( new Runnable() {
            @Override
            public void run() {
                post();
            }
        }, POLL, POLL );

    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        // Cancelling stops future posts; anything still in usage is not sent by this method.
        task.cancel();
        resources.clear();
        active = false;
    }

    @Override
    public void pageStarted(IRequest request) {
        // Thread-local, so concurrent requests on different threads each keep their own start
        // time.
        start.set( System.currentTimeMillis() );
    }

    @Override
    public void pageFinished(IRequest request, IPageResponse response) {
        Long ts = start.get();
        // Removed straight after reading, so a pooled thread never carries this start time into
        // its next request; with no start (null) nothing is recorded.
        start.remove();
        if (ts != null) {
            String uri = request.getRequestURI();
            Map<String, String[]> queryParams = request.getQueryParams();
            if (response != null) {
                // A response whose headers mark this property as true is not counted at all.
                String edds = response.getHeaders().getProperty( "__fr__edds_proxy" );
                if (Boolean.parseBoolean( edds )) {
                    return;
                }
            }

            // The "p" parameter names the page; flavor falls back to "name" and mode to "gtype".
            // For example ?p=graph&gtype=cpu gives page "graph", flavor null, mode "cpu".
            String page = getValueFirst( queryParams, "p" );
            if (page != null) {
                String flavor = getValueFirst( queryParams, "flavor" );
                if (flavor == null) {
                    flavor = getValueFirst( queryParams, "name" );
                }

                String mode = getValueFirst( queryParams, "mode" );
                if (mode == null) {
                    mode = getValueFirst( queryParams, "gtype" );
                }

                long duration = System.currentTimeMillis() - ts;
                int statusCode = getStatusCode( response );

                aggregate( page, flavor, mode, statusCode, duration );
            } else {
                // Without "p" the raw request URI is the key, with no flavor or mode, so a URI
                // such as /app/main.js lands in RESOURCES.
                long duration = System.currentTimeMillis() - ts;
                int statusCode = getStatusCode( response );

                aggregate( uri, null, null, statusCode, duration );
            }
        }
    }

    /**
     * Get the status code.
     *
     * @param response the response
     * @return the status code or -1 if code can't be determined
     */
    public int getStatusCode(IPageResponse response) {
        // The real status code comes first. Otherwise the first token of the status text is read
        // as an int: "404 Not Found" gives 404, while "OK" makes nextInt throw and the method
        // returns -1.
        if (response != null) {
            int real = response.getRealStatusCode();
            if (real != -1) {
                return real;
            }
            String status = response.getStatus();
            if (status != null && !status.isEmpty()) {
                Scanner scanner = new Scanner( status );

                try {
                    return scanner.nextInt();
                } catch (Exception ignored) {
                }
            }
        }
        return -1;
    }

    /**
     * Aggregate the given page, flavor, mode and status code
     *
     * @param page the page or request uri
     * @param flavor the flavor
     * @param mode the mode
     * @param statusCode the status code
     * @param duration the duration of the request
     */
    private void aggregate(String page, String flavor, String mode, int statusCode, long duration) {
        // dot > 0 rules out names with no dot or only a leading dot. For "/v1.2/page" the suffix
        // is ".2/page", which matches no resource, so it is kept as its own key.
        int dot = page.lastIndexOf( '.' );
        if (dot > 0) {
            String suffix = page.substring( dot );
            if (resources.contains( suffix )) {
                AggregatePackage agg = new AggregatePackage( duration, duration, 1, duration, duration );
                // putIfAbsent means that when two threads race on the first sample, only one
                // package is stored and the other thread adds its duration to that one through
                // update.
                AggregatePackage existing = usage.putIfAbsent( RESOURCES, agg );

                if (existing != null) {
                    existing.update( duration );
                }

                return;
            }
        }

        PageUsageLocation location = new PageUsageLocation( page, flavor, mode, statusCode );
        // For a key already present, a plain get followed by update skips creating a new package.
        AggregatePackage agg = usage.get( location );

        if (agg == null) {
            // OTHER and RESOURCES count toward the size, and keys already in the map keep being
            // updated after the cap is reached.
            if (usage.size() >= MAX_ENTRIES) {
                // Create a new package.
                agg = new AggregatePackage( duration, duration, 1, duration, duration );
                AggregatePackage existing = usage.putIfAbsent( OTHER, agg );

                if (existing != null) {
                    existing.update( duration );
                }
                return;
            }

            agg = new AggregatePackage( duration, duration, 1, duration, duration );
            AggregatePackage existing = usage.putIfAbsent( location, agg );
            if (existing != null) {
                existing.update( duration );
            }
        } else {
            agg.update( duration );
        }
    }

    /**
     * Rotates the aggregate map
     *
     * @return the old aggregate map
     */
    private Map<PageUsageLocation, AggregatePackage> rotate() {
        // Swapping the volatile field sends new samples to the fresh map, and the old map is
        // handed to post for sending.
        ConcurrentHashMap<PageUsageLocation, AggregatePackage> tmp = new ConcurrentHashMap<>( 0, 0.75f, 1 );
        ConcurrentHashMap<PageUsageLocation, AggregatePackage> current = usage;

        usage = tmp;

        return current;
    }

    /**
     * Posts the aggregate data about our tracked requests
     */
    private void post() {
        try {
            // The embargo, manual activation, missing license key and disabled usage checks all
            // return before rotate, so samples keep building up in usage until a later run passes
            // every check.
            if ((embargoTime > 0) && (embargoTime > System.currentTimeMillis())) {
                return;
            }

            if (licenseAccess.isManualActivation()) {
                return;
            }

            String licenseKey = licenseAccess.getLicenseKey();
            if (licenseKey == null) {
                return;
            }

            if (!usageData.isEnabled( "usage" )) {
                return;
            }

            // The fruid doubles as the user name for Basic auth further down.
            Map<PageUsageLocation, AggregatePackage> data = rotate();
            String fruid = config.getStringValueOrDefault( "fruid", "Unknown" );

            List metrics = new ArrayList<>();

            for (Map.Entry<PageUsageLocation, AggregatePackage> entry : data.entrySet()) {
                Map<String, Object> metricMap = new HashMap<>();
                metricMap.put( "metric_id", "/com/valbevan/fusionreactor/frpageusage" );
                // ts is the time of posting, not of any request.
                metricMap.put( "ts", System.currentTimeMillis() );

                AggregatePackage agg = entry.getValue();
                Map<String, Object> aggMap = new HashMap<>();
                aggMap.put( "count", agg.getCount() );
                aggMap.put( "sum", agg.getSum() );
                aggMap.put( "min", agg.getMin() );
                aggMap.put( "max", agg.getMax() );
                aggMap.put( "sos", agg.getSumOfSquares() );

                metricMap.put( "value", aggMap );

                PageUsageLocation location = entry.getKey();
                Map<String, Object> tagsMap = new HashMap<>();
                tagsMap.put( "page", location.getPage() );

                String flavor = location.getFlavor();

                if (flavor != null) {
                    tagsMap.put( "flavor", flavor );
                }

                String mode = location.getMode();

                if (mode != null) {
                    tagsMap.put( "mode", mode );
                }

                int statusCode = location.getStatusCode();
                // A status of -1, as on the OTHER and RESOURCES keys, leaves out the status_code
                // tag.
                if (statusCode != -1) {
                    tagsMap.put( "status_code", statusCode );
                }

                tagsMap.put( "license_key", licenseKey );
                tagsMap.put( "fruid", fruid );

                metricMap.put( "tags", tagsMap );

                metrics.add( metricMap );
            }

            // With no entries, no HTTP request is made.
            if (metrics.isEmpty()) {
                return;
            }

            boolean useProxy = config.getBooleanValueOrDefault( "fr.http.proxy.enabled", false );
            // The payload is Smile; DUMP_JSON prints a separate plain JSON rendering of the same
            // list to stdout.
            byte[] content = jsonSerializer.serializeWith( metrics, IJsonSerializer.Type.Smile );

            if (DUMP_JSON) {
                String json = jsonSerializer.serialize( metrics );
                StringWriter writer = new JSonPrettyStringWriter();
                writer.append( json );
                System.out.println( writer.toString() );
            }

            // The Smile bytes are gzipped, then sent by POST with fruid and the license key as
            // Basic credentials.
            byte[] compressed = FileUtils.gzipCompress( content );

            IHttpRequestBuilder builder = httpFetcher.builder( URL )
                .enableAuth( IHttpRequestBuilder.Auth.BASIC, fruid, licenseKey )
                .withContentType( "application/smile" )
                .withEncoding( "gzip" )
                .withCompression()
                .withMethod( IHttpRequestBuilder.Method.POST )
                .withEntity( compressed );

            if (useProxy) {
                builder.enableProxy();
            }

            IHttpRequest req = builder.build();
            IHttpResponse response = httpFetcher.execute( req );
            // A numeric value means seconds from now, so "120" sets the embargo to now + 120000
            // ms; otherwise it is parsed as a date, and if that fails, or the header is absent,
            // the embargo is cleared to -1.
            List<String> retryAfters = response.header( "Retry-After" );
            if ((retryAfters != null) && (retryAfters.size() > 0)) {
                String retryAfter = retryAfters.get( 0 );
                try {
                    long retryAfterTime = Long.parseLong( retryAfter );
                    embargoTime = System.currentTimeMillis() + (retryAfterTime * 1000);
                } catch (NumberFormatException nfe) {
                    // Try and parse it as a cookie style date
                    try {
                        Date d = RFC1123.parse( retryAfter );
                        embargoTime = d.getTime();
                    } catch (ParseException pe) {
                        embargoTime = -1;
                    }
                }
            } else {
                embargoTime = -1;
            }
            log( LOG_NAME, Level.FINEST,
                "PageUsageTracker - Sent metrics = " + metrics.size() + " smile = " + content.length + " compressed = " + compressed.length + " response = " +
                    response
                        .statusCode() + " duration = " + response.duration() + " ms" + (embargoTime > 0 ? " emargo = " + embargoTime : ""), null );
            response.close();
        } catch (NullPointerException npe) {
            // After deactivate, active is false and unbound references make nulls expected, so the
            // NullPointerException is not logged.
            if (active) {
                log( LOG_NAME, Level.SEVERE, "PageUsageTracker - Failed to send FR Page Usage: " + npe.getMessage(), npe );
            }
        } catch (Throwable t) {
            log( LOG_NAME, Level.SEVERE, "PageUsageTracker - Failed to send FR Page Usage: " + t.getMessage(), t );
        }
    }

    /**
     * Returns the first String in a List value, or element 0 of a String[] value; a missing key,
     * an empty array or any other value type gives null. queryParams itself must not be null.
     */
    public static String getValueFirst(Map<String, String[]> queryParams, String key) {
        Object val = queryParams.get( key );
        if (val instanceof List) {
            List list = (List) val;
            for (Object o : list) {
                if (o instanceof String) {
                    return (String) o;
                }
            }
        } else if (val instanceof String[]) {
            String[] values = (String[]) val;
            if (values.length > 0) {
                return values[0];
            }
        }
        return null;
    }

    /**
     * This class contains details about the location that is being used.
     *
     */
    private static class PageUsageLocation {
        private final String page;
        private final String flavor;
        private final String mode;
        private final int statusCode;

        public PageUsageLocation(String page, String flavor, String mode, int statusCode) {
            this.page = page;
            this.flavor = flavor;
            this.mode = mode;
            this.statusCode = statusCode;
        }

        @Override
        public int hashCode() {
            // Each field is mixed in by multiplying by 89, with null counted as 0, matching the
            // fields equals compares.
            int hash = 3;
            hash = 89 * hash + (this.page != null ? this.page.hashCode() : 0);
            hash = 89 * hash + (this.flavor != null ? this.flavor.hashCode() : 0);
            hash = 89 * hash + (this.mode != null ? this.mode.hashCode() : 0);
            hash = 89 * hash + this.statusCode;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final PageUsageLocation other = (PageUsageLocation) obj;
            if (this.statusCode != other.statusCode) {
                return false;
            }
            if ((this.page == null) ? (other.page != null) : !this.page.equals( other.page )) {
                return false;
            }
            if ((this.flavor == null) ? (other.flavor != null) : !this.flavor.equals( other.flavor )) {
                return false;
            }
            if ((this.mode == null) ? (other.mode != null) : !this.mode.equals( other.mode )) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // Nulls print as "null", for example "graph,null,cpu,200".
            return page + "," + flavor + "," + mode + "," + statusCode;
        }

        public String getPage() {
            return page;
        }

        public String getFlavor() {
            return flavor;
        }

        public String getMode() {
            return mode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * Logs the message if a log service is bound.
     */
    private void log(String log, Level level, String message, Throwable throwable) {
        // Copying to a local keeps an unbind between the null check and the call from causing a
        // NullPointerException.
        IFusionLoggerService ls = logService;
        if (ls != null) {
            ls.log( log, level, message, throwable );
        }
    }

    /**
     * Each unbind method clears its field only when it still holds the instance being unbound, so
     * a replacement bound before the old one's unbind is kept.
     */
    protected void bindHttpFetcher(IHttpFetcherService httpFetcher) {
        this.httpFetcher = httpFetcher;
    }

    protected void unbindHttpFetcher(IHttpFetcherService httpFetcher) {
        if (this.httpFetcher == httpFetcher) {
            this.httpFetcher = null;
        }
    }



    protected void bindLicenseAccess(ILicenseAccess licenseAccess) {
        this.licenseAccess = licenseAccess;
    }

    protected void unbindLicenseAccess(ILicenseAccess licenseAccess) {
        if (this.licenseAccess == licenseAccess) {
            this.licenseAccess = null;
        }
    }

    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(IConfiguration config) {
        if (this.config == config) {
            this.config = null;
        }
    }

    protected void bindUsageData(IUsageData usageData) {
        this.usageData = usageData;
    }

    protected void unbindUsageData(IUsageData usageData) {
        if (this.usageData == usageData) {
            this.usageData = null;
        }
    }

    protected void bindLogService(IFusionLoggerService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(IFusionLoggerService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }

    protected void bindScheduler(IScheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected void unbindScheduler(IScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindJsonSerializer(IJsonSerializer jsonSerializer) {
        this.jsonSerializer = jsonSerializer;
    }

    protected void unbindJsonSerializer(IJsonSerializer jsonSerializer) {
        if (this.jsonSerializer == jsonSerializer) {
            this.jsonSerializer = null;
        }
    }
}
