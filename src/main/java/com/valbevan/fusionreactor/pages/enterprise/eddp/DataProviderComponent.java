package com.valbevan.fusionreactor.pages.enterprise.eddp;

import com.valbevan.fusionreactor.capi.license.LicenseType;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.filter.osgi.IPageTracker;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.pages.enterprise.edds.IEDEphemeralLogger;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.security.IUserManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * <DataProviderComponent> implements the ED Ephemeral Data Provider will connect to a Data Service endpoint for the purposes of
 * serving dashboard data.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IFrameworkLicenseCallback.class)
public class DataProviderComponent implements IFrameworkLicenseCallback, EventHandler, IEDEphemeralLogger, IDataProviderDebug {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService log;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService licensing;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IPageTracker pt;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHTMLProvider htmlProvider;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUserManager userManager;

    //prefix for all log messages
    public static final String LOG_PREFIX = "[ED Ephemeral Data Provider]";

    /**
     * Set via conf ..
     */
    private String target;

    /**
     * The component context.
     */
    private ComponentContext context;

    /**
     * Target from the configuration, null if not configured
     */
    private String fullTarget = null;

    private String targetName;

    private int targetPort;

    private int cnt = 0;

    /**
     * Event handler registration.
     */
    private ServiceRegistration eventHandlerRegistration;

    /**
     * Debug helper.
     */
    private ServiceRegistration dataProviderDebugRegistration;

    protected void activate(ComponentContext context){
        this.context = context;
        fullTarget = config.getStringValue("ed.ds.target");

        if (fullTarget == null){
            return;
        }

        //check valid to run
        if(licensing.getPlatformType().isEnterprise()){
            doStart();
        }else{
            debug("Service not starting - not FRAM, or not at least Enterprise platform.");
        }
    }

    protected void deactivate(ComponentContext context){
        doStop();
    }

    /**
     * React to incoming license change callback
     * @param oldLicense the old license
     * @param newLicense the new license
     */
    @Override
    public void licenseChanged( License oldLicense, License newLicense ){
        if(!newLicense.equals(oldLicense)){
            synchronized(startStopSemaphore){
                if(started && newLicense.getType() == LicenseType.STD){
                    //stop
                    log(LogService.LOG_INFO, "Service is running, and incoming license is type " + newLicense.getType() + ":  stopping.");
                    doStop();
                }else if(!started && newLicense.getType().ordinal() > LicenseType.STD.ordinal()){
                    if (fullTarget == null){
                        return;
                    }
                    //start
                    log(LogService.LOG_INFO, "Service is not running, and incoming license is " + newLicense.getType() + ":  starting.");
                    doStart();
                }
            }
        }
    }

    private void setup(String target){
        String[] splits = target.split(":");
        this.target = target;
        if(splits.length != 2){
            String message = "The EDDS Target must be of the form host_or_ip:port";
            RuntimeException ex = new RuntimeException(message);
            log(LogService.LOG_ERROR, message, ex);
            throw ex;
        }

        targetName = splits[0];
        try{
            targetPort = Integer.parseInt(splits[1]);
        }catch(NumberFormatException nfe){
            String message = "The port + " + splits[1] + " could not be parsed into an integer value.";
            log(LogService.LOG_ERROR, message);
            throw new RuntimeException(message, nfe);
        }
    }

    private final Object startStopSemaphore = new Object();

    //guarded by 'startStopSemaphore'.
    private volatile boolean started = false;

    /**
     * This is our "connection", which automatically reconnects,
     * see #channelInactive
     */
    private ChannelFuture channelFuture;

    /**
     * Used to control the event loop ...
     */
    private EventLoopGroup group;

    /**
     * The main bootstrap instance for all connections
     */
    private Bootstrap bootstrap;

    /**
     * Start the client.
     */
    private void startClient(){
        synchronized(startStopSemaphore){
            started = true;
            //start the bootstrap, which enters the netty ether
            nettyBootstrap();
            debug("Starting EDDP client.");
        }
    }

    /**
     * Register the event handler and also the IDataProviderDebug handler for inspection.
     */
    private void registerServices(){
        Dictionary props = new Hashtable();
        props.put("event.topics", new String[]{ "passwordChange" });
        eventHandlerRegistration = context.getBundleContext().registerService(EventHandler.class, this, props);

        dataProviderDebugRegistration = context.getBundleContext().registerService(IDataProviderDebug.class, this, null);
    }

    /**
     * End the netty client
     */
    private void stopClient(){
        synchronized(startStopSemaphore){
            if(!started)
                return;

            started = false;
            try{
                //no channel yet if the connector never connected
                if(channelFuture != null){
                    channelFuture.channel().close().sync();
                }
                group.shutdownGracefully(0, 15, TimeUnit.SECONDS).sync();
            }catch(InterruptedException e){
                log(LogService.LOG_WARNING, e.getMessage(), e);
            }

            debug("Stopping EDDP client.");
        }
    }

    /**
     * Unregister services
     */
    private void unregisterService(){
        if(eventHandlerRegistration != null){
            eventHandlerRegistration.unregister();
            eventHandlerRegistration = null;
        }
        if(dataProviderDebugRegistration != null){
            dataProviderDebugRegistration.unregister();
            dataProviderDebugRegistration = null;
        }
    }

    /**
     * Internal accessors for required services.
     */
    IUserManager getUserManager(){
        return userManager;
    }

    IConfiguration getConfiguration(){
        return config;
    }

    /**
     * Do the things we need to start up stuff
     */
    private void doStart(){
        synchronized(startStopSemaphore){

            //configure the tunnel target data
            setup(fullTarget);

            //register the service
            registerServices();

            //start up client
            startClient();
        }
    }

    /**
     * Do the things we need to shut it down
     */
    private void doStop(){
        synchronized(startStopSemaphore){
            //unregister the services
            unregisterService();

            //stop the client
            stopClient();
        }
    }

    /**
     * Root channel initializer for setup of the channels
     */
    private DataProviderChannelInitializer channelInitializer = new DataProviderChannelInitializer(this);

    /**
     * Init the netty world ...
     */
    private void nettyBootstrap(){

        group = new NioEventLoopGroup();

        try{
            bootstrap = new Bootstrap();
            bootstrap.group(group).channel(NioSocketChannel.class).remoteAddress(new InetSocketAddress(targetName, targetPort)).handler(channelInitializer);

            connectAsync();

            debug("Netty EDDP Client Server Bootstrap configured.");

        }catch(Exception e){
            log(LogService.LOG_WARNING, e.getMessage(), e);
        }
    }

    /**
     * Called when the channel to the Data Service goes inactive
     */
    public void channelInactive(){

        log(LogService.LOG_WARNING, "Ephemeral Data - channel to Data Service is inactive.");

        //if so, we wanna connect again async
        if(started){
            connectAsync();
        }
    }

    /**
     * Connect in a daemon thread, retrying every 5s until connected or stopped.
     */
    public void connectAsync(){
        //make a daemon thread to get the connection going
        Thread cx = new Thread("FusionReactor - Ephemeral Data Provider - Connector " + ++cnt){
            @Override
            public void run(){

                log.log(LogService.LOG_INFO, Thread.currentThread().getId() + " - Attempting to connect to " + targetName + ":" + targetPort);

                boolean connected = false;
                while( !connected ){
                    try{
                        synchronized(startStopSemaphore){
                            if(!started)
                                return;

                            channelFuture = bootstrap.connect().sync();
                            connected = true;
                        }
                    }catch(Throwable t){
                        if(log != null){
                            log.log(LogService.LOG_WARNING, "Failed to connect to EDS endpoint at " + getTarget() + "; trying again in 5s");
                        }
                    }
                    //try again in 5s
                    try{
                        Thread.sleep(5 * 1000);
                    }catch(InterruptedException e){
                        log(LogService.LOG_WARNING, e.getMessage(), e);
                    }
                }
                log.log(LogService.LOG_INFO, "Connected.");
            }
        };
        cx.setDaemon(true);
        cx.start();
    }

    /**
     * Debug helper.
     * @param message the debug message
     */
    @Override
    public void debug( String message ){
        log(LogService.LOG_DEBUG, message);
    }

    /**
     * Log at the given log level the message
     *
     * @param logLevel the log level
     * @param message the message
     */
    @Override
    public void log( int logLevel, String message ){
        log.log(logLevel, getLogPrefix() + " " + message);
    }

    /**
     * Log at the given log level the message
     *
     * @param logLevel the log level
     * @param message the message
     * @param t a throwable
     */
    @Override
    public void log( int logLevel, String message, Throwable t ){
        log.log(logLevel, getLogPrefix() + (message == null ? t.getMessage() : message), t);
    }

    /**
     * @return the prefix for all log messages
     */
    @Override
    public String getLogPrefix(){
        return LOG_PREFIX;
    }

    /**
     * Event handler callback.
     * @param event the event.
     */
    @Override
    public void handleEvent( Event event ){
        if("passwordChange".equals(event.getTopic())){
            synchronized(startStopSemaphore){
                log(LogService.LOG_INFO, "Reauthorizing Enterprise Dashboard tunnel due to password change.");
                NettyFRHttpInboundAdapter handler = channelInitializer.getHandler();
                //no handler until the first channel has been initialized
                if(handler != null){
                    handler.setSendServiceCommand(true);
                }
            }
        }
    }

    public String getTarget(){
        return target;
    }

    //
    // The following methods implement the IDataProviderDebug interface.
    //

    @Override
    public String dbgGetEndpoint(){
        return target;
    }

    @Override
    public long dbgGetHandshakeTime(){
        return channelInitializer.handshakeComplete();
    }

    @Override
    public long dbgGetLastPollTime(){
        return channelInitializer.lastPoll();
    }

    protected void bindLog( LogService log ){
        this.log = log;
    }

    protected void unbindLog( LogService log ){
        if(this.log == log){
            this.log = null;
        }
    }

    protected void bindConfig( IConfiguration config ){
        this.config = config;
    }

    protected void unbindConfig( IConfiguration config ){
        if(this.config == config){
            this.config = null;
        }
    }

    protected void bindLicensing( IODLicenseService licensing ){
        this.licensing = licensing;
    }

    protected void unbindLicensing( IODLicenseService licensing ){
        if(this.licensing == licensing){
            this.licensing = null;
        }
    }

    protected void bindPt( IPageTracker pt ){
        this.pt = pt;
    }

    protected void unbindPt( IPageTracker pt ){
        if(this.pt == pt){
            this.pt = null;
        }
    }

    protected void bindHtmlProvider( IHTMLProvider htmlProvider ){
        this.htmlProvider = htmlProvider;
    }

    protected void unbindHtmlProvider( IHTMLProvider htmlProvider ){
        if(this.htmlProvider == htmlProvider){
            this.htmlProvider = null;
        }
    }

    protected void bindUserManager( IUserManager userManager ){
        this.userManager = userManager;
    }

    protected void unbindUserManager( IUserManager userManager ){
        if(this.userManager == userManager){
            this.userManager = null;
        }
    }
}
