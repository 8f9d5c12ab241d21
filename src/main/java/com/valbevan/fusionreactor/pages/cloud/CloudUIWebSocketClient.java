/*
 * Keeps an outbound WebSocket tunnel to a cloud endpoint open while the product holds a cloud
 * license, using Netty. activate derives the endpoint URI from system properties and registers
 * this object for license, session and event callbacks. If licensed, it starts a connecting thread
 * that calls connect(). connect builds the proxy, TLS, timeout, HTTP and handler pipeline under a
 * static lock, and marks the client connected only when both the TCP connect and the handshake
 * succeed. License, session and proxy changes restart or shut down on separate threads, and
 * shutdown halts the connecting thread before disconnect sends a close frame and disposes of the
 * channel and event loop group.
 */
package com.valbevan.fusionreactor.pages.cloud;

import com.valbevan.fusionreactor.capi.license.CloudLicenseHelper;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionListener;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameEncoder;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.NTLMScheme;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * immediate = true makes SCR activate the component as soon as its mandatory references are
 * satisfied, rather than when the service is first requested.
 */
@Component(
immediate = true,
policy = ConfigurationPolicy.IGNORE
)
@Service(ICloudUIWebSocketClient.class)
public class CloudUIWebSocketClient implements 
  ICloudUIWebSocketClient, IFrameworkLicenseCallback, ISessionListener, EventHandler {
  
  /**
   * The static policy means SCR deactivates and reactivates the whole component if this service
   * goes away, rather than rebinding it live.
   */
  @Reference(
  cardinality = ReferenceCardinality.MANDATORY_UNARY,
  policy = ReferencePolicy.STATIC
  )
  protected ILicense license;
  
  @Reference(
  cardinality = ReferenceCardinality.MANDATORY_UNARY,
  policy = ReferencePolicy.STATIC
  )
  protected ISessionProvider sessionProvider;
  
  @Reference(
  cardinality = ReferenceCardinality.MANDATORY_UNARY,
  policy = ReferencePolicy.STATIC
  )
  protected IConfiguration config;
  
  private static final String LOG_PREFIX = "CloudUIWebSocketClient";
  
  /**
   * Set at the start of activate and used by nearly every other method, so none of them may run
   * before activate.
   */
  private LogService log;
  
  /**
   * Built in activate from the configuration service; getProxyHandler reads its settings at each
   * connect, and handleEvent asks it whether a proxy event needs a restart.
   */
  private ProxyConfiguration proxyConfig;
  
  private static final long HANDSHAKE_TIMEOUT = 15000L; //15 seconds
  private static final long SHUTDOWN_TIMEOUT = 5000L; //5 seconds
  /**
   * Read once at class load from fr.ui.ws.read_timeout, defaulting to 80000 ms (80 s); if no data
   * arrives for that long, the pipeline's ReadTimeoutHandler raises a timeout on the channel.
   */
  protected static long READ_TIMEOUT_MILLIS = Long.getLong("fr.ui.ws.read_timeout", 80000L);
  
  //used to prevent concurrent Netty operations
  private static final Object NETTY_LOCK = new Object();
  
  /**
   * Assigned only in activate, so it stays null when activate returns early, which getEndpoint
   * reports as "none".
   */
  private URI tunnelURI;
  
  /**
   * These registrations are made in activate only after the endpoint URI is valid, so they may
   * still be null when deactivate runs; deactivate checks for that.
   */
  ServiceRegistration<IFrameworkLicenseCallback> licenseCallbackRegistration;
  ServiceRegistration<ISessionListener> sessionCallbackRegistration;
  ServiceRegistration<EventHandler> eventHandlerRegistration;
  
  //Netty
  private static final PooledByteBufAllocator allocator = 
    new PooledByteBufAllocator(2, 0, 4096, 5);
  /**
   * Written under NETTY_LOCK by connect and disconnect; a failed connect leaves the group set, and
   * disconnect treats that as something still to tear down.
   */
  private volatile EventLoopGroup group;
  private volatile Channel channel;
  /**
   * Replaced on each startConnectingThread; isConnecting treats a halted thread as finished even
   * while it is still alive.
   */
  private volatile CloudUIWebSocketConnectingThread connectingThread;
  
  private CloudLicenseHelper authHelper;
  
  /**
   * Static and kept without a trailing slash; updated by activate and by j2ee_path_event events.
   */
  protected static String webRootURIPrefix;
  
  
  /**
   * Read once from the system property; when it is false, activate returns before registering any
   * callbacks, so the client can never start.
   */
  private static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("fr.ui.ws.enabled", "true"));
  /**
   * The per-instance switch that license changes, deactivation and failed setup turn off; connect
   * and startConnectingThread do nothing while it is false.
   */
  private volatile boolean enabled = ENABLED;
  
  /**
   * Changed only through setConnected, so every change also updates connectionTimestamp.
   */
  private volatile AtomicBoolean connected = new AtomicBoolean(false);
  /**
   * True only while disconnect holds the lock and is tearing down the channel and group.
   */
  private volatile boolean isDisconnecting = false;
  
  /**
   * Time of the last setConnected call, whether that call recorded a connect or a disconnect.
   */
  private Date connectionTimestamp;
  
  /**
   * The order matters: callbacks are registered before the license check, so an unlicensed
   * instance can still be switched on later by licenseChanged.
   */
  protected void activate(final ComponentContext context) {
    log = LogTools.getLog(context.getBundleContext(), LOG_PREFIX);
    
    //check if ui over websocket is enabled
    if(!ENABLED) {
      log.log(LogService.LOG_INFO, "Disabled via -Dfr.ui.ws.enabled");
      return;
    }
    
    //check if FRAM
    if("FRAM".equals(config.getStringValue("name"))) {
      log.log(LogService.LOG_DEBUG, "FRAM not supported - disabling");
      enabled = false;
      return;
    }
    
    // An explicit fr.ui.ws.endpoint is used as given; connect passes tunnelURI.getPort() straight
    // to Netty, so that URI needs an explicit port.
    String wsEndpoint = System.getProperty("fr.ui.ws.endpoint");
    if(wsEndpoint == null) {
      String cloudEndpoint = System.getProperty("fr.cloud.endpoint", "https://api.cloud-vendor.example");
      
      URL cloudURL;
      try {
        cloudURL = new URL(cloudEndpoint);
        
        // Only the host of the cloud endpoint is kept: its scheme, port and path are replaced by a
        // fixed wss URL on port 443 with the path /fr-ui-ws-tunnel/upgrade.
        wsEndpoint = String.format("wss://%s:443/fr-ui-ws-tunnel/upgrade", cloudURL.getHost());
      } catch (MalformedURLException e) {
        log.log(LogService.LOG_ERROR, String.format(
          "Unable to activate CloudUIWebSocket - error constructing URL from fr.cloud.endpoint (%s)", 
          cloudEndpoint), e);
        enabled = false;
        return;
      }
    }
    
    try {
      tunnelURI = new URI(wsEndpoint);
    } catch (URISyntaxException e) {
      log.log(LogService.LOG_ERROR, String.format(
        "Unable to activate CloudUIWebSocket - error constructing URI from endpoint (%s)", 
        wsEndpoint), e);
      enabled = false;
      return;
    }
    
    
    log.log(LogService.LOG_INFO, "Activating");
    
    proxyConfig = new ProxyConfiguration(config, log);
    webRootURIPrefix = formatWebRootURIPrefix(config.getStringValue("j2ee.path"));
    
    // The helper builds the Authorization header from the license key, session id and client id,
    // which the callbacks below keep up to date.
    authHelper = new CloudLicenseHelper(license, sessionProvider);
    
    //register license callback
    licenseCallbackRegistration = context.getBundleContext().registerService(
      IFrameworkLicenseCallback.class, this, null);
    //register session callback
    sessionCallbackRegistration = context.getBundleContext().registerService(
      ISessionListener.class, this, null);
    //register event handler
    Dictionary<String, Object> props = new Hashtable<String, Object>(2);
    // These are the only two topics handleEvent acts on; any other topic is logged as an error.
    props.put("event.topics", new String[] { "proxyEvent" , "j2ee_path_event" });
    props.put("Service Name", this.getClass().getName());
    eventHandlerRegistration = context.getBundleContext().registerService(
      EventHandler.class, this, props);
    
    //activate if valid license
    enabled = license.isLicensed() && license.isCloud();
    if(enabled == false){
      log.log(LogService.LOG_INFO, "invalid license on activate - won't start");
      return;
    }
    
    // The first start is not delayed, unlike restarts, which pass true.
    startConnectingThread(false);
  }
  
  /**
   * Callbacks are unregistered and enabled is cleared before shutdown, so no callback can schedule
   * a new restart, and a connect attempt still in progress returns early instead of reconnecting.
   */
  protected void deactivate(ComponentContext context) {
    log.log(LogService.LOG_INFO, "Deactivating");
    
    //unregister callbacks and event handler
    if(licenseCallbackRegistration != null) {
      licenseCallbackRegistration.unregister();
    }
    
    if(sessionCallbackRegistration != null) {
      sessionCallbackRegistration.unregister();
    }
    
    if(eventHandlerRegistration != null) {
      eventHandlerRegistration.unregister();
    }
    
    proxyConfig = null;
    enabled = false;
    
    shutdown();
  }
  
  @Override
  public void newSessionReceived(String newSessionId, String newClientId) {
    log.log(LogService.LOG_DEBUG, "session changed");
    authHelper.updateSessionId(newSessionId);
    if(authHelper.updateClientId(newClientId)) {
      if(enabled && isConnected()) {
        //session/clientId changed and already running - restart so auth header updated
        log.log(LogService.LOG_DEBUG, "client id changed - reconnecting");
        restartAsync();
      }
    }
  }
  
  @Override
  public void licenseChanged(License oldLicense, License newLicense) {
    log.log(LogService.LOG_DEBUG, "license changed");
    
    if(newLicense != null) {
      authHelper.updateLicenseKey(newLicense.getLicenseKey());
    } else {
      authHelper.updateLicenseKey("");
    }
    
    if(license.isLicensed() && license.isCloud()) {
      if(enabled == false) {
        //now licensed - activate
        enabled = true;
        log.log(LogService.LOG_DEBUG, "starting up - valid license");
        restartAsync();
      }
    } else {
      //invalid license - deactivate
      enabled = false;
      log.log(LogService.LOG_DEBUG, "shutting down - invalid license");
      shutdownAsync();
    }
  }
  
  @Override
  public void handleEvent(Event event) {
    String topic = event.getTopic();
    
    if("j2ee_path_event".equals(topic)) {
      webRootURIPrefix = formatWebRootURIPrefix((String)event.getProperty("j2ee.path"));
      
      log.log(LogService.LOG_DEBUG, "Web root changed - '" + webRootURIPrefix + "'");
      
    } else if("proxyEvent".equals(topic)) {
      if(proxyConfig.shouldRestart(event)) {
        log.log(LogService.LOG_DEBUG, "Restarting due to proxy configuration changes");
        restartAsync();
      }
    } else {
      log.log(LogService.LOG_ERROR, "Unhandled event: " + topic);
    }
  }
  
  /**
   * Does nothing while disabled or while a live, unhalted connecting thread exists, so repeated
   * restarts do not stack threads.
   */
  private void startConnectingThread(boolean delayStartup) {
    if(enabled == false) {
      log.log(LogService.LOG_DEBUG, "disabled - not starting connecting thread");
      return;
    }
    
    if(isConnecting()) {
      log.log(LogService.LOG_DEBUG, "connecting thread already running");
      return;
    }
    
    log.log(LogService.LOG_DEBUG, "starting connecting thread");
    
    connectingThread = 
      new CloudUIWebSocketConnectingThread(this, delayStartup, log);
    connectingThread.start();
  }
  
  /**
   * Returns silently when disabled or already connected. The connected flag is checked again after
   * taking NETTY_LOCK because another thread may have connected while this one waited.
   */
  protected void connect() throws Exception {
    log.log(LogService.LOG_DEBUG, "attempting connect");
    
    //check if enabled
    if(enabled == false) {
      log.log(LogService.LOG_DEBUG, "disabled - not connecting");
      return;
    }
    
    //check if already connected
    if(connected.get()) {
      log.log(LogService.LOG_DEBUG, "already connected");
      return;
    }
    
    //prevent concurrent netty operations
    synchronized (NETTY_LOCK) {
      //check again now that we acquired lock
      if(connected.get()) {
        log.log(LogService.LOG_DEBUG, "already connected after acquiring lock");
        return;
      }
      
      final SslContext sslContext;
      try {
        // Only the "wss" scheme gets TLS, checking that the certificate names the endpoint's host;
        // anything else connects in plain text.
        sslContext = tunnelURI.getScheme().equals("wss")
          ? SslContextBuilder.forClient().endpointIdentificationAlgorithm("HTTPS").build() : null;
      } catch (Throwable t) {
        // Logged and rethrown, so the caller sees that the attempt failed.
        log.log(LogService.LOG_ERROR, "could not create SSL context", t);
        throw t;
      }
      
      //new event loop group for each connection; the one a failed attempt left is shut down first
      if (group != null) {
        // Quiet period 0 and timeout 5 s; this call does not wait for the old group to finish.
        group.shutdownGracefully(0, 5, TimeUnit.SECONDS);
      }
      // Two daemon threads per connection, so a stuck connection cannot keep the JVM alive.
      group = new NioEventLoopGroup(2, new ThreadFactory() {
        public Thread newThread(Runnable r) {
          final Thread t = new Thread(r);
          t.setName("FusionReactor - Cloud UI - Netty Thread Group - " + t.getName());
          t.setDaemon(true);
          return t;
        }
      });
      
      final DefaultHttpHeaders headers = new DefaultHttpHeaders();
      // The header is read at each connect, so updated license, session or client values take
      // effect only after a reconnect.
      headers.add("Authorization", authHelper.getAuthHeader());
      
      log.log(LogService.LOG_INFO, "Connecting to " + tunnelURI);
      // No subprotocol and no extensions are requested; the extra headers carry the Authorization
      // value.
      final WebSocketClientHandshaker handshaker = 
        WebSocketClientHandshakerFactory.newHandshaker(
          tunnelURI, WebSocketVersion.V13, null, false, headers);
      final CloudUIWebSocketClientHandler handler = 
        new CloudUIWebSocketClientHandler(this, handshaker, log);
      
      final ChannelHandler proxyHandler = getProxyHandler();
      
      Bootstrap bootstrap = new Bootstrap();
      // Pipeline order: the proxy CONNECT tunnel comes first so TLS runs inside it, then TLS, the
      // read timeout, the HTTP codec, an 8192-byte aggregator for the handshake response, and the
      // handler.
      bootstrap
      .option(ChannelOption.ALLOCATOR, allocator)
      .group(group).channel(NioSocketChannel.class)
      .handler(new ChannelInitializer<SocketChannel>() {
        @Override
        protected void initChannel(SocketChannel ch) throws Exception {
          final ChannelPipeline pipeline = ch.pipeline();
          if (proxyHandler != null) {
            pipeline.addLast(proxyHandler);
          }
          if (sslContext != null) {
            log.log(LogService.LOG_INFO, "Using SSL.");
            // Passing host and port lets the TLS engine send the server name and check the
            // certificate against the endpoint's host.
            pipeline.addLast(sslContext.newHandler(ch.alloc(),
              tunnelURI.getHost(), tunnelURI.getPort()));
          }
          pipeline.addLast("ReadTimeout (" + READ_TIMEOUT_MILLIS + "ms)",
            new ReadTimeoutHandler(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
          pipeline.addLast("HTTPClientCodec", new HttpClientCodec());
          pipeline.addLast("HTTPObjectAggregator", new HttpObjectAggregator(8192));
          pipeline.addLast("CloudUIWebSocketClientHandler", handler);
        }
      });
      
      final ChannelFuture connectFuture = 
        bootstrap.connect(tunnelURI.getHost(), tunnelURI.getPort());
      // sync() throws if the TCP connect fails, so the exception reaches the caller with the new
      // group still set; disconnect will clean it up.
      channel = connectFuture.sync().channel();
      
      final ChannelPromise handshakeFuture = handler.getHandshakeFuture();
      // Waits up to 15000 ms and returns false on timeout; isSuccess is then false as well,
      // because the promise is not done.
      final boolean handshakeComplete = handshakeFuture.await(HANDSHAKE_TIMEOUT);
      final boolean handshakeSuccessful = handshakeFuture.isSuccess();
      // Logged whatever the outcome; the real result is in the line that reports connected and
      // handshake status.
      log.log(LogService.LOG_INFO, "handshake complete");
      
      //when using SSL re-add the websocket frame codecs directly after the SslHandler
      if (handshakeSuccessful && sslContext != null) {
        log.log(LogService.LOG_DEBUG, "modifying pipeline for SSL");
        channel.pipeline().remove(WebSocket13FrameDecoder.class);
        channel.pipeline().remove(WebSocket13FrameEncoder.class);
        channel.pipeline().addAfter("SslHandler#0", "ws-decoder",
          new WebSocket13FrameDecoder(false, false, handshaker.maxFramePayloadLength()));
        channel.pipeline().addAfter("ws-decoder", "ws-encoder", 
          new WebSocket13FrameEncoder(true));
      }
      
      final boolean connectSuccessful = connectFuture.isSuccess();
      log.log(LogService.LOG_INFO, "connected: " + connectSuccessful 
        + ", handshake_complete: " + handshakeComplete 
        + ", handshake_successful: " + handshakeSuccessful);
      // All three must hold. For example, a TCP connect that succeeds with a handshake that times
      // out after 15 s records connected = false.
      setConnected(connectSuccessful && handshakeComplete && handshakeSuccessful);
    }
  }
  
  /**
   * Runs when the client is connected, or when a failed attempt has left a group behind; it
   * returns only when both are absent.
   */
  private void disconnect() {
    log.log(LogService.LOG_DEBUG, "attempting disconnect");
    
    // A failed attempt leaves its group behind, so that is torn down too.
    if(connected.get() == false && group == null) {
      log.log(LogService.LOG_DEBUG, "already disconnected");
      return;
    }
    
    //prevent concurrent Netty operations
    synchronized (NETTY_LOCK) {
      //check again now that we acquired lock
      if(connected.get() == false && group == null) {
        log.log(LogService.LOG_DEBUG, "already disconnected after acquiring lock");
        return;
      }
      
      // Cleared first so isConnected reports false during the teardown, which can take up to about
      // 10 s.
      setConnected(false);
      isDisconnecting = true;
      
      if (channel != null && channel.isActive()) {
        log.log(LogService.LOG_INFO, "Sending close frame and closing channel.");
        final CloseWebSocketFrame closeFrame = 
          new CloseWebSocketFrame(WebSocketCloseStatus.NORMAL_CLOSURE, "");
        boolean closeFrameCompleted = false;
        try {
          // Waits up to 5000 ms for the close frame; any exception is swallowed so the channel is
          // still closed.
          closeFrameCompleted = channel.writeAndFlush(closeFrame).await(SHUTDOWN_TIMEOUT);
        } catch (Throwable t) { }
        
        if (!closeFrameCompleted) {
          log.log(LogService.LOG_DEBUG, "Sending close frame did not run to completion within the allotted timeframe.");
        }
        channel.close();
        channel = null;
      }
      
      if (group != null) {
        boolean shutdownRanToCompletion = false;
        try {
          // Waits up to 5 s more; whether or not shutdown finished, group is cleared so the next
          // check sees the client as disconnected.
          shutdownRanToCompletion = group.shutdownGracefully(0, 5, TimeUnit.SECONDS).await(SHUTDOWN_TIMEOUT);
        } catch (Throwable t) { }
        
        if (!shutdownRanToCompletion) {
          log.log(LogService.LOG_DEBUG,"Shutting down the group did not run to completion within the allotted timeframe.");
        }
        group = null;
      }
      
      isDisconnecting = false;
      log.log(LogService.LOG_INFO, "disconnected");
    }
  }
  
  /**
   * Halts the connecting thread and waits at most 5 s for it to end before disconnecting; an
   * interrupted wait goes straight on to disconnect.
   */
  protected void shutdown() {
    log.log(LogService.LOG_DEBUG, "shutting down and disconnecting");
    
    //shutdown connecting thread
    if(connectingThread != null && connectingThread.isAlive()) {
      connectingThread.halt();
      try {
        connectingThread.join(SHUTDOWN_TIMEOUT);
      } catch (InterruptedException e) { }
    }
    
    //disconnect
    disconnect();
  }
  
  /**
   * Runs on its own thread because shutdown can block for several seconds, which the license
   * callback should not do.
   */
  protected void shutdownAsync() {
    log.log(LogService.LOG_DEBUG, "shutting down and disconnecting asynchronously");
    
    new Thread(new Runnable() {
      public void run() {
        Thread.currentThread().setName("FusionReactor - Cloud UI - Netty Shutdown Thread");
        shutdown();
      }
    }).start();
  }
  
  /**
   * Always shuts down fully before starting a new connecting thread, so the new attempt starts
   * from a disconnected state.
   */
  private void restart(boolean delayStartup) {
    log.log(LogService.LOG_DEBUG, "restarting");
    
    shutdown();
    startConnectingThread(delayStartup);
  }
  
  /**
   * Passes true, so every restart from a callback asks the connecting thread for a delayed start.
   */
  protected void restartAsync() {
    log.log(LogService.LOG_DEBUG, "restarting asynchronously");
    
    new Thread(new Runnable() {
      public void run() {
        Thread.currentThread().setName("FusionReactor - Cloud UI - Netty Restart Thread");
        restart(true);
      }
    }).start();
  }
  
  /**
   * Always stamps the time, even when the flag is already at the new value.
   */
  private void setConnected(boolean connected) {
    this.connected.set(connected);
    this.connectionTimestamp = new Date();
  }
  
  /**
   * Strips one trailing slash: "/app/" becomes "/app", "/" becomes "", null becomes "", and
   * "/app//" becomes "/app/".
   */
  private String formatWebRootURIPrefix(String webRoot) {
    if(webRoot == null) {
      return "";
    } else if(webRoot.endsWith("/")) {
      return webRoot.substring(0, webRoot.length()-1);
    } else {
      return webRoot;
    }
  }
  
  /**
   * Returns null when the proxy is disabled. Without a proxy user, or with an unrecognised auth
   * type, no credentials are sent; otherwise a null or "basic" auth type uses basic auth.
   */
  private ChannelHandler getProxyHandler() {
    if(!proxyConfig.isEnabled()) return null;
    // The InetSocketAddress constructor tries to resolve the proxy host name when it is created,
    // at each connect.
    SocketAddress sa = new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort());
    
    if (proxyConfig.getUsername() == null || proxyConfig.getUsername().isEmpty()) {
      return new NettyHttpConnectTunnelProxy(tunnelURI, sa, log, null, null);
    } else if (proxyConfig.getAuthType() == null
      || proxyConfig.getAuthType().equalsIgnoreCase("basic")) {
      return new NettyHttpConnectTunnelProxy(tunnelURI, sa,
        log, new UsernamePasswordCredentials(proxyConfig.getUsername(), proxyConfig.getPassword()),
        new BasicScheme());
    } else if (proxyConfig.getAuthType().equalsIgnoreCase("digest")) {
      return new NettyHttpConnectTunnelProxy(tunnelURI, sa,
        log, new UsernamePasswordCredentials(proxyConfig.getUsername(), proxyConfig.getPassword()),
        new DigestScheme());
    } else if (proxyConfig.getAuthType().equalsIgnoreCase("ntlm")) {
      // NTLM also uses the configured workstation and domain; the other schemes use only the user
      // name and password.
      return new NettyHttpConnectTunnelProxy(tunnelURI, sa,
        log, new NTCredentials(proxyConfig.getUsername(), proxyConfig.getPassword(), proxyConfig.getWorkstation(), proxyConfig.getDomain()),
        new NTLMScheme());
    } else {
      return new NettyHttpConnectTunnelProxy(tunnelURI, sa,
        log, null, null);
    }
  }
  
  //service methods
  @Override
  public boolean isEnabled() {
    return enabled;
  }
  
  @Override
  public String getEndpoint() {
    // Reports "none" when activate returned before the endpoint URI was built.
    return tunnelURI != null ? tunnelURI.toString() : "none";
  }
  
  @Override
  public Date getConnectionTimestamp() {
    return connectionTimestamp;
  }
  
  @Override
  public boolean isConnected() {
    return connected.get();
  }
  
  @Override
  public boolean isConnecting() {
    // A halted thread counts as not connecting even while still alive, so a restart can start a
    // new thread while the old one winds down.
    return connectingThread != null && connectingThread.isAlive()
      && connectingThread.halted() == false;
  }
  
  public boolean isDisconnecting() {
    return isDisconnecting;
  }
  
  protected void bindLicense(ILicense license) {
    this.license = license;
  }
  
  protected void unbindLicense(ILicense license) {
    // Clears the reference only when it is the same instance, so a replacement that is already
    // bound is kept.
    if(this.license == license) {
      this.license = null;
    }
  }
  
  protected void bindSessionProvider(ISessionProvider sessionProvider) {
    this.sessionProvider = sessionProvider;
  }
  
  protected void unbindSessionProvider(ISessionProvider provider) {
    if(sessionProvider == provider) {
      sessionProvider = null;
    }
  }
  
  protected void bindConfig(IConfiguration config) {
    this.config = config;
  }
  
  protected void unbindConfig(IConfiguration configuration) {
    if(config == configuration) {
      config = null;
    }
  }
}
