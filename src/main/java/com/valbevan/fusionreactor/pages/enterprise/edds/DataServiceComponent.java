package com.valbevan.fusionreactor.pages.enterprise.edds;

import com.valbevan.fusionreactor.capi.license.LicenseType;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.Response;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Group;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;
import com.valbevan.fusionreactor.pages.enterprise.edds.poller.EphemeralPoller;
import com.valbevan.fusionreactor.pages.enterprise.edds.poller.IEphemeralPoller;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.help.linked.ILinkedHelpProvider;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslHandler;

import java.io.InputStream;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * The ED-EDDS data service.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IFrameworkLicenseCallback.class, IEphemeralDataService.class})
public class DataServiceComponent implements IFrameworkLicenseCallback, IEDEphemeralLogger, IEphemeralDataService {
    /**
     * Initial capacity of the handler map and the accept backlog of the listening socket.
     */
    private static final int MAXIMUM_LOAD_FACTOR = 10000;

    /**
     * The <strong>fixed</strong> value for the default listening socket.
     */
    public static final int DEFAULT_LISTEN_PORT = 2106;

    /**
     * The <strong>fixed</strong> value for the default listening IP address (0.0.0.0)
     */
    private static final String DEFAULT_LISTEN_IP = "0.0.0.0";

    /**
     * The logging service. This is acquired from the OSGi
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService log;

    /**
     * The fusionreactor OSGi configuration access provider.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    /**
     * License service for FusionReactor.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService licensing;

    /**
     * Help URL provider.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ILinkedHelpProvider help;

    /**
     * The logging prefix for this component.
     */
    public static final String DEFAULT_LOG_PREFIX = "[ED Ephemeral Data Service]";

    /**
     * A locally stored reference for component context so the polling service can be started with it at the appropriate
     * time.
     */
    private ComponentContext context;

    /**
     * A reference to the deployed poller.
     */
    private IEphemeralPoller poller;

    /**
     * A cached copy of the local server listening socket.
     */
    private InetSocketAddress localAddress;

    /**
     * Whether the configuration warning has already been written to stderr during activation.
     */
    private static boolean stderrOut = false;

    /**
     * Activate.
     *
     * @param context the supplied OSGI {@link ComponentContext}
     */
    @SuppressWarnings("unused")
    protected void activate(ComponentContext context) {
        this.context = context;
        boolean enable = config.getBooleanValue("ed.ds.enable");
        // This compares enum declaration order. Any platform type declared at or after Enterprise
        // qualifies, and the ed.ds.enable flag must also be true.
        if (licensing.getPlatformType().compareTo(IBundlePlatformTypes.EPlatformType.Enterprise) >= 0 && enable) {
            try {
                setup();
                startServer();
            } catch (EDConfigurationException e) {
                log(LogService.LOG_WARNING, "Service not starting, configuration was not correctly specified.", e);
                // The flag is static, so the stderr warning appears at most once per class load
                // across repeated activations. The log entry is written every time.
                if (!stderrOut) {
                    System.err.println("Warning:  The Enterprise Dashboard Ephemeral Data Service could not start because of a configuration problem.  See FusionReactor's osgi.log for more details.");
                    stderrOut = true;
                }
                // Throwing out of activate keeps the component from becoming active.
                throw new IllegalArgumentException(e);
            }
            log(LogService.LOG_INFO, "Component active on port " + port);
        } else {
            debug("Service not starting - this is not an Enterprise license or above and/or enablement is not set by -Dfr.ed.ds.enable=true");
        }
    }

    /**
     * Deactivate.
     *
     * @param context the supplied OSGI {@link ComponentContext}
     */
    @SuppressWarnings("unused")
    protected void deactivate(ComponentContext context) {
        // Safe to call when the service never started, because stopPoller checks for null and
        // stopServer ignores failures.
        stopServer();
        log(LogService.LOG_INFO, "Component inactive.");
    }

    /**
     * Called when the currently active license changes; stops or starts the service depending on the new license type.
     * <p/>
     *
     * @param oldLicense The old license.
     * @param newLicense The new license.
     */
    public void licenseChanged(License oldLicense, License newLicense) {
        boolean enable = config.getBooleanValue("ed.ds.enable");
        try {
            setup();

            // An unchanged license is a no-op, even though setup() above has already re-read the
            // listen settings. newLicense must be non-null.
            if (!newLicense.equals(oldLicense)) {
                synchronized (startStopSemaphore) {
                    // Only STD stops the service. Types ordered above STD start it, and only when
                    // enabled. Types ordered below STD neither start nor stop it.
                    if (started && newLicense.getType() == LicenseType.STD) {
                        log(LogService.LOG_INFO, "Service is running, and incoming license is type " + newLicense.getType() + ":  stopping.");
                        stopServer();
                    } else if (!started && newLicense.getType().ordinal() > LicenseType.STD.ordinal() && enable) {
                        log(LogService.LOG_INFO, "Service is not running, and incoming license is " + newLicense.getType() + ":  starting.");
                        startServer();
                    }
                }
            }
        } catch (EDConfigurationException e) {
            log(LogService.LOG_WARNING, "Service not starting, configuration was not correctly specified.", e);
            // Unlike activate, this stderr warning is not limited to one printing.
            System.err.println("Warning:  The Enterprise Dashboard Ephemeral Data Service could not start because of a configuration problem.  See FusionReactor's osgi.log for more details.");
            // A configuration error here stops the service even if it was running and the license
            // alone would have kept it up.
            stopServer();
        }
    }

    /**
     * Generates local listener configuration.  This is provided in the case that someone has specified fr.ed.ds.listen
     * on the command line.
     *
     * @throws EDConfigurationException if the configuration supplies invalid values in the setup stage.
     */
    private void setup() throws EDConfigurationException {
        port = DEFAULT_LISTEN_PORT;
        try {
            address = Inet4Address.getByName(DEFAULT_LISTEN_IP);
        } catch (UnknownHostException e) {
            // On failure the address keeps its previous value, which is null on the first call.
            log(LogService.LOG_ERROR, "Couldn't resolve the 'all interfaces' address " + DEFAULT_LISTEN_IP, e);
        }
        String overrideAddress = config.getStringValue("ed.ds.listen");
        if (overrideAddress != null) {
            // We have something to extract.
            String portString;
            if (overrideAddress.contains(":")) {
                // We have to split it up.
                String[] splits = overrideAddress.split(":");
                // "a:b:c" splits into three parts and is rejected. "host:" also fails, because
                // split drops the trailing empty part and leaves one element. An IPv6 literal
                // holds several colons and so cannot pass this check.
                if (splits.length != 2) {
                    throw new EDConfigurationException("The value in fr.ed.ds.listen must be either a plain port, or of the form w.x.y.z:PORT.");
                }

                String ip = splits[0];
                portString = splits[1];
                try {
                    address = Inet4Address.getByName(ip);
                } catch (UnknownHostException e) {
                    throw new EDConfigurationException("The hostname or IP value in fr.ed.ds.listen could not be resolved.", e);
                }
            } else {
                portString = overrideAddress;
            }
            try {
                // The port range is not checked here. A value outside 0-65535 fails later in
                // startServer with an IllegalArgumentException rather than an
                // EDConfigurationException.
                port = Integer.parseInt(portString);
            } catch (NumberFormatException nfe) {
                throw new EDConfigurationException("The port specified in fr.ed.ds.listen could not be parsed into an integer value.", nfe);
            }
        }
    }

    // This lock serialises starting and stopping across activation, deactivation and
    // license-change callbacks.
    private final Object startStopSemaphore = new Object();
    private boolean started = false;
    private int port;
    private InetAddress address;
    private ChannelFuture channelFuture;
    private EventLoopGroup group;

    /**
     * Start this server.
     *
     * @throws EDConfigurationException if the configuration is wrong
     */
    private void startServer() throws EDConfigurationException {
        synchronized (startStopSemaphore) {
            started = true;
            // InetSocketAddress rejects ports outside 0-65535 with an IllegalArgumentException.
            localAddress = new InetSocketAddress(address, port);

            // The poller starts only if binding did not throw. A BindException becomes an
            // EDConfigurationException, while other bind failures are only logged, and the poller
            // still starts.
            nettyBootstrap();
            startPoller();

            debug("Starting listening server.");
        }

    }

    /**
     * Stop this server, closing the channel and shutting down the event loop group. Failures while closing are ignored.
     */
    private void stopServer() {
        synchronized (startStopSemaphore) {
            started = false;
            stopPoller();
            try {
                // The channel is closed before its event loop group is shut down. If the server
                // was never bound, the null fields raise an exception here, and the catch swallows
                // it.
                channelFuture.channel().close().sync();
                // With a quiet period of 0 and a 15-second timeout, this call can block for up to
                // 15 seconds while holding the lock.
                group.shutdownGracefully(0, 15, TimeUnit.SECONDS).sync();
            } catch (Exception ignored) {
                // No-op
            }
            debug("Stopping server.");
        }
    }

    /**
     * Are we started?
     *
     * @return <code>true</code> if we are started. <code>false</code> if we are not.
     */
    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * The server-side collection of remote instance inbound handlers.
     */
    private Map<String, RemoteInstanceInboundHandler> handlers = new ConcurrentHashMap<>(MAXIMUM_LOAD_FACTOR);

    /**
     * Tunnel ID mapping table.  This is used in {@link #hashToTunnelId(Integer)} to return a mapping from a hash code to the
     * tunnel ID used for inter-server communication.
     */
    private Map<Integer, String> handlerHashToTunnelId = new ConcurrentHashMap<>();

    /**
     * Initialize the event loop group and the server bootstrap, and bind it to the local address. Each inbound
     * {@link SocketChannel} gets a TLS, HTTP codec and aggregator pipeline ending in a new
     * {@link RemoteInstanceInboundHandler}.
     */
    private void nettyBootstrap() throws EDConfigurationException {
        group = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap();
        // Read once per bootstrap from the fr.ed.ds.maxdatasize system property, in megabytes, so
        // a change needs a restart. The default 20 gives 20 * 1024 * 1024 = 20,971,520 bytes for
        // the aggregator. Values of 2048 or more overflow the int product.
        final int maxTransferSize = Integer.getInteger("fr.ed.ds.maxdatasize", MAXIMUM_TRANSFER_SIZE_DEFAULT);
        bootstrap
                .group(group)
                .channel(NioServerSocketChannel.class)
                .localAddress(localAddress)
                .option(ChannelOption.SO_BACKLOG, MAXIMUM_LOAD_FACTOR)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel socketChannel) throws Exception {
                        // A new handler is built for every accepted connection, using the help
                        // provider bound at that moment.
                        RemoteInstanceInboundHandler handler = new RemoteInstanceInboundHandler(DataServiceComponent.this, socketChannel.remoteAddress().toString(),
                                config.getStringValue("j2ee.path"), DataServiceComponent.this, config.getStringValue("hostname"),
                                config.getIntValue("org.osgi.service.http.port"),
                                maxTransferSize,
                                help);
                        SSLEngine sslEngine;
                        try {
                            // The TLS context and key material are rebuilt for every accepted
                            // connection.
                            KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
                            SSLContext sslCtx = SSLContext.getInstance("TLS");
                            KeyStore ks = KeyStore.getInstance("PKCS12");
                            final InputStream is = getClass().getClassLoader().getResourceAsStream("edds-tunnel.jks");
                            ks.load(is, "KEYSTORE_PASSWORD".toCharArray());
                            is.close();
                            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                            kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            tmf.init(ts);
                            sslCtx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
                            sslEngine = sslCtx.createSSLEngine();
                            // The engine runs in server mode and does not ask the peer for a
                            // certificate.
                            sslEngine.setUseClientMode(false);
                            sslEngine.setNeedClientAuth(false);
                        } catch (Exception gse) {
                            log(LogService.LOG_ERROR, "Could not initialize TLS for the ED DS tunnel server.", gse);
                            // Rethrown so this channel's initialisation fails instead of running
                            // without TLS.
                            throw gse;
                        }
                        // Order matters: TLS must come first so the codec sees plain bytes. The
                        // aggregator precedes the handler so it receives whole messages.
                        socketChannel.pipeline().addLast("TLS", new SslHandler(sslEngine));
                        socketChannel.pipeline().addLast("codec", new HttpClientCodec());
                        // Maximum aggregated message size in megabytes, set by fr.ed.ds.maxdatasize (default 20).
                        socketChannel.pipeline().addLast("aggregator", new HttpObjectAggregator(maxTransferSize * 1024 * 1024) {
                            @Override
                            protected void handleOversizedMessage(final ChannelHandlerContext ctx, final HttpMessage oversized) {
                                // Oversized messages raise this exception, which carries the
                                // offending message, instead of getting the aggregator's default
                                // handling.
                                throw new EnhancedTooLongFrameException("HTTP message too long.", oversized);
                            }
                        });
                        socketChannel.pipeline().addLast(handler);
                        // Registered under the hashCode string until handshakeComplete re-keys it
                        // under the tunnel ID.
                        handlers.put(String.valueOf(handler.hashCode()), handler);
                    }
                });
        try {
            channelFuture = bootstrap.bind().sync();
            debug("Netty EDDS Server channel bound and open.");
        } catch (Exception e) {
            // Only a BindException is treated as a configuration problem. For any other failure
            // channelFuture may stay unset.
            if (e instanceof BindException) {
                throw new EDConfigurationException("Couldn't bind Netty IO bootstrap.", e);
            } else {
                log(LogService.LOG_WARNING, e.getMessage(), e);
            }
        }
    }

    /**
     * Getter method for the internal handlers collection.
     *
     * @return a {@link Map} of the handlers.  Maintained for lifecycle management in the {@link #handlers} internal
     * collection. NB you should not manipulate this collection - it is a reference to the original.
     */
    Map<String, RemoteInstanceInboundHandler> handlers() {
        // Returns the live map, not a copy.
        return handlers;
    }

    /**
     * Dump the pipeline of the supplied {@link SocketChannel} to logging.
     *
     * @param socketChannel the channel
     */
    @SuppressWarnings("unused")
    private void dumpChannel(SocketChannel socketChannel) {
        debug("*************** Netty Channel Dump");
        for (Map.Entry<String, ChannelHandler> handlers : socketChannel.pipeline()) {
            debug(String.format("  %s -> %s", handlers.getKey(), handlers.getValue().getClass().getName()));
        }
        debug("*************** Netty Channel Dump");
    }

    /**
     * Start the server-side polling service.
     */
    private void startPoller() {
        // A new poller is created on each start. It needs the context stored by activate.
        poller = new EphemeralPoller(context.getBundleContext(), this, this);
        poller.start();
    }

    /**
     * Stop the server-side polling service.
     */
    private void stopPoller() {
        if (poller != null) {
            poller.stop();
        }
    }

    /**
     * The dynamic groups reported by connected servers, by group name.
     */
    ConcurrentHashMap<String, Group> dynamicGroups = new ConcurrentHashMap<>();

    /**
     * Add a server to the dynamic groups it reports.
     *
     * @param handler the inbound handler from which the server descriptor is derived.
     */
    synchronized void serverAdd(RemoteInstanceInboundHandler handler) {
        // We need to figure out which group this should be in, and whether or not that group is new.
        if (handler.getGroups() != null && !handler.getGroups().equals("")) {
            String[] groups = handler.getGroups().split(",");
            for (String group : groups) {
                // Does this exist?
                Group candidate = dynamicGroups.get(group);
                // A new group is created already holding this server. The contains checks below
                // then skip it, so no duplicate is added. Membership uses equals on Server and on
                // Integer IDs.
                if (candidate == null) {
                    // This does not exist. Let's add it and add the server to the list.
                    List<Server> newList = new CopyOnWriteArrayList<>();
                    List<Integer> newMemberList = new CopyOnWriteArrayList<>();
                    newList.add(handler.asServer());
                    newMemberList.add(handler.asServer().getId());
                    candidate = new Group(group, newList, newMemberList);
                    dynamicGroups.put(group, candidate);
                }
                // if we have arrived here, we've either just added the group for the first time or we're adding to an existing group.
                // Is this server in the list of servers in the group?
                if (!candidate.getServerList().contains(handler.asServer())) {
                    candidate.getServerList().add(handler.asServer());
                }
                // and do the same with the members.
                if (!candidate.getMembers().contains(handler.asServer().getId())) {
                    candidate.getMembers().add(handler.asServer().getId());
                }
            }
        }
    }

    /**
     * Remove a server from the dynamic groups if we determine that the server is defunct.
     *
     * @param handler the target handler.
     */
    synchronized void serverRemoved(RemoteInstanceInboundHandler handler) {
        if (handler != null) {
            // Both the pre-handshake hash key and the tunnel key are removed, because either may
            // still be present.
            handlers.remove(String.valueOf(handler.hashCode()));
            if (handler.getTunnelId() != null) {
                handlers.remove(handler.getTunnelId());
            }
            handlerHashToTunnelId.remove(handler.hashCode());
        }
        if (handler == null) {
            return;
        }
        for (Map.Entry<String, Group> groupEntry : dynamicGroups.entrySet()) {
            if (groupEntry.getValue().getServerList().contains(handler.asServer())) {
                groupEntry.getValue().getServerList().remove(handler.asServer());
            }
            if (groupEntry.getValue().getMembers().contains((Integer) handler.asServer().getId())) {
                // This removes by index, which calls remove(int), so the Integer ID is never
                // mistaken for a position. Only the first matching member is removed.
                groupEntry.getValue().getMembers().remove(groupEntry.getValue().getMembers().indexOf((Integer) handler.asServer().getId()));
            }
            // Emptied groups are dropped during the loop. ConcurrentHashMap iteration tolerates
            // removal while iterating.
            if (groupEntry.getValue().getServerList().size() == 0) {
                // This group is now empty and needs to have those dynamic members removed.
                dynamicGroups.remove(groupEntry.getKey());
            }
        }
    }

    /**
     * Get the raw Map of handlers so the secondary server stuff can cycle them off to get the active servers.
     *
     * @return a {@link Map} of the handlers.
     */
    @Override
    public Map<String, RemoteInstanceInboundHandler> getHandlers() {
        return handlers;
    }

    /**
     * Append the current active tunnelled servers to the static server list.
     *
     * @param staticServers the static server list
     */
    @Override
    public void augmentServers(List<Server> staticServers) {
        // Only handlers that finished the handshake are listed. The caller's list is modified.
        for (RemoteInstanceInboundHandler handler : getHandlers().values()) {
            if (handler.handshaken()) {
                staticServers.add(handler.asServer());
            }
        }
    }

    /**
     * Merge the dynamic groups into the static group list.
     * <p>
     * Dynamic groups whose name matches a static group have their servers and members added to that group; the rest
     * are appended to the list. Notifications are then zeroed and group metrics recomputed for every group.
     *
     * @param staticGroups the static group list
     */
    @Override
    public void augmentGroups(List<Group> staticGroups) {
        // The copy leaves dynamicGroups untouched while matched names are struck off. Only the
        // unmatched dynamic groups are appended.
        ConcurrentHashMap<String, Group> unplacedGroups = new ConcurrentHashMap<>();
        unplacedGroups.putAll(dynamicGroups);
        for (Group staticGroup : staticGroups) {
            if (dynamicGroups.containsKey(staticGroup.getName())) {
                unplacedGroups.remove(staticGroup.getName());
                Group dynamicGroup = dynamicGroups.get(staticGroup.getName());
                // This mutates the caller's groups, so each call needs a fresh static list.
                // Passing the same list twice would add the dynamic servers twice.
                staticGroup.getServerList().addAll(dynamicGroup.getServerList());
                staticGroup.getMembers().addAll(dynamicGroup.getMembers());
            }
        }
        // Unmatched dynamic groups are appended by reference. The zeroNotifications and
        // computeGroupMetrics calls below therefore also change the stored dynamic groups.
        staticGroups.addAll(unplacedGroups.values());
        for (Group staticGroup : staticGroups) {
            staticGroup.zeroNotifications();
            staticGroup.computeGroupMetrics();
        }
    }

    /**
     * Send a request to the corresponding tunnelled server for processing.
     *
     * @param handlerId the handler ID to which we're sending the original servlet request.
     * @param request   the original inbound servlet request.
     * @param url       the URL of the resource being requested from the tunnelled server.
     * @return the {@link Response} payload, a 502 response if the handler does not exist, or <code>null</code> if
     * the request failed.  This is synchronous.
     */
    @Override
    public Response tunnelRequest(String handlerId, HttpServletRequestProxy request, String url) {
        // The ID is a tunnel ID after the handshake, or the hash string before it. A missing
        // handler yields a 502 response, while a failing request yields null.
        RemoteInstanceInboundHandler handler = handlers.get(handlerId);
        if (handler == null) {
            log(LogService.LOG_ERROR, "Handler " + handlerId + " not found.");
            return generateNoTunnelResponse(handlerId, request, url);
        }
        try {
            return handler.fireSynchronously(request, url);
        } catch (Exception e) {
            log(LogService.LOG_WARNING, e.getMessage(), e);
            return null;
        }

    }

    /**
     * Generated a simple 502 error indicating a non-existent tunnel from the requested HTTP resource.
     *
     * @param handlerId the handler ID to check for
     * @param request   the original inbound HTTP request from the browser
     * @param url       the resource requested from the tunnel server
     * @return a basic text 502 error response
     */
    private Response generateNoTunnelResponse(String handlerId, HttpServletRequestProxy request, String url) {
        Response r = new Response("502 Bad Gateway", "text/plain",
                "502 - Bad Gateway\n" +
                        "\n" +
                        "FR Ephemeral Data Service -- Proxy tunnel " + handlerId + " does not exist (URL: " + url + ").");
        r.setRealStatusCode(502);
        // This header marks the response as generated by the proxy rather than by the tunnelled
        // server.
        r.addHeader("__fr__edds_proxy", "true");
        return r;
    }

    /**
     * Get a tunnel ID from the provided hash code.  We use the {@link RemoteInstanceInboundHandler#hashCode()} at the outset to associate
     * the handler with the tunnel ID through the internal {@link #handlerHashToTunnelId} lookup table.
     *
     * @param hash an {@link Integer} hash code, obtained from {@link RemoteInstanceInboundHandler#hashCode()}, representing the instance
     *             of a {@link RemoteInstanceInboundHandler} in the handshake.
     * @return the tunnel ID to which this corresponds.
     */
    @Override
    public String hashToTunnelId(Integer hash) {
        return handlerHashToTunnelId.get(hash);
    }

    /**
     * A utility method that allows us to extract a handler's password from the Tunneled requests when we cannot directly
     * reference the handler itself.
     *
     * @param tunnelId the tunnel ID.  This should exist in the current handlers map.
     * @return the handler password for this tunnelled host, if it exists. <code>null</code> if it does not.
     */
    @Override
    public String getHandlerPassword(String tunnelId) {
        RemoteInstanceInboundHandler handler = handlers.get(tunnelId);
        return (handler == null) ? null : handler.getPassword();
    }

    /**
     * Output debug information to {@link #log}.
     *
     * @param message the message
     */
    @Override
    public void debug(String message) {
        log(LogService.LOG_DEBUG, message);
    }

    /**
     * Send a log message with the default {@link #log} and at the indicated log level.
     *
     * @param messageType the message type/level
     * @param message     the message
     */
    @Override
    public void log(int messageType, String message) {
        log.log(messageType, getLogPrefix() + " " + message);
    }

    /**
     * Log the supplied message.
     *
     * @param messageType the message type (usually one of {@link LogService#LOG_ERROR}, {@link LogService#LOG_WARNING},
     *                    {@link LogService#LOG_INFO} or {@link LogService#LOG_DEBUG} but this is user defined)
     * @param message     the message being logged
     * @param t           the exception instance being logged
     */
    @Override
    public void log(int messageType, String message, Throwable t) {
        // A null message falls back to the throwable's message, so t must then be non-null.
        log.log(messageType, getLogPrefix() + ((message == null) ? t.getMessage() : message), t);
    }

    /**
     * A utility method to return an appropriate logging prefix so things match up between two source classes when
     * instance-based logging occurs (i.e. {@link RemoteInstanceInboundHandler}).
     *
     * @return the prefix in use by this source.
     */
    @Override
    public String getLogPrefix() {
        return DEFAULT_LOG_PREFIX;
    }

    /**
     * Inform the service when a handshake completes, re-keying the handler from its hash code to its tunnel ID and
     * recording the hash-to-tunnel-ID mapping.
     *
     * @param hashCode the hash code under which the provided {@link RemoteInstanceInboundHandler} was registered
     * @param tunnelId the new tunnel ID.
     * @param handler  the instance of {@link RemoteInstanceInboundHandler} which completed the handshake.
     */
    public void handshakeComplete(int hashCode, String tunnelId, RemoteInstanceInboundHandler handler) {
        // The hash key is dropped before the tunnel key is added, so a handler is never listed
        // twice. The hash-to-tunnel entry is kept so later lookups by hash still resolve until
        // serverRemoved clears it.
        handlers.remove(String.valueOf(hashCode));
        handlers.put(tunnelId, handler);
        handlerHashToTunnelId.put(hashCode, tunnelId);
    }

    /**
     * Debug method to get the endpoint details of this server.
     *
     * @return a {@link InetSocketAddress#toString()} of this server.
     */
    @Override
    public String dbgGetEndpoint() {
        return localAddress.toString();
    }

    /**
     * Debug method to get connection statistics about this server supplied in {@link #handlers}.
     *
     * @return a formatted set of connection statistics containing count of all handlers, those which have completed
     * the handshake (with the size of the tunnel hash table) and those which have not. This is output as an HTML
     * fragment with a line break after each stage.
     */
    @Override
    public synchronized String dbgGetConnectionStats() {
        // This synchronises on the same monitor as serverAdd and serverRemoved, not on
        // startStopSemaphore.
        long total = handlers.size();
        long handshaked = 0;
        long nonHandshaked = 0;
        for (RemoteInstanceInboundHandler handler : handlers.values()) {
            if (handler.handshaken()) {
                handshaked++;
            } else {
                nonHandshaked++;
            }
        }
        return String.format("Total: %d<br>" +
                "Handshake (Tunnel hash entry): %d (%d)<br>" +
                "Non-Handshake: %d", total, handshaked, handlerHashToTunnelId.size(), nonHandshaked);
    }

    /**
     * Output the current system state of the poller.
     *
     * @return the poller's debug information, or an empty map if no poller exists.
     */
    @Override
    public Map<String, String> dbgPollSystemState() {
        if (poller != null) {
            return poller.dbgInfo();
        } else {
            // A new empty map is returned on each call.
            return new HashMap<>();
        }
    }

    @Override
    public Map<String, Group> dbgGetDynamicGroups() {
        return dynamicGroups;
    }

    @SuppressWarnings("unused")
    protected void bindLog(LogService log) {
        this.log = log;
    }

    @SuppressWarnings("unused")
    protected void unbindLog(LogService log) {
        // The reference is cleared only if it is the same instance, so a replacement bound before
        // the old one is unbound is kept.
        if (this.log == log) {
            this.log = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    @SuppressWarnings("unused")
    protected void unbindConfig(IConfiguration config) {
        if (this.config == config) {
            this.config = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindLicensing(IODLicenseService licensing) {
        this.licensing = licensing;
    }

    @SuppressWarnings("unused")
    protected void unbindLicensing(IODLicenseService licensing) {
        if (this.licensing == licensing) {
            this.licensing = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindHelp(ILinkedHelpProvider help) {
        this.help = help;
    }

    @SuppressWarnings("unused")
    protected void unbindHelp(ILinkedHelpProvider help) {
        // The help provider is dynamic, so it may be rebound while running. Handlers created
        // earlier keep the instance they were given.
        if (this.help == help) {
            this.help = null;
        }
    }

    /**
     * A default exception thrown when the configuration is incorrect or does not contain the correct/required pieces
     * of information.
     */
    public final static class EDConfigurationException extends Exception {
        public EDConfigurationException() {
            super();
        }

        public EDConfigurationException(String message) {
            super(message);
        }

        public EDConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }

        public EDConfigurationException(Throwable cause) {
            super(cause);
        }
    }
}
