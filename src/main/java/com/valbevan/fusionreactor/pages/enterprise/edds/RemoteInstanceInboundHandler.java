/*
 * Netty handler for one live connection from a remote ephemeral instance, reading whole HTTP
 * responses from it. When the channel opens it sends a handshake request; the handshake reply's
 * properties set the instance's identity and credentials, register it with the
 * DataServiceComponent and build a RemoteMetricsFactory that reaches the instance through the
 * proxy URL. After that, poll() gathers metrics through that factory and records a PollData that
 * asServer() turns into a Server status. fireSynchronously() writes a client request onto the
 * channel and blocks on the latch cdl until channelRead0 or exceptionCaught, running on the
 * channel's event loop, stores a ResponseHolder and counts it down. Closing the channel removes
 * the handler from the component.
 */
package com.valbevan.fusionreactor.pages.enterprise.edds;

import com.valbevan.fusionreactor.federated.FederatedData;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.Response;
import com.valbevan.fusionreactor.metrics.MetricPackage;
import com.valbevan.fusionreactor.metrics.RemoteMetricsFactory;
import com.valbevan.fusionreactor.pages.commands.ServiceCommand;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.Server;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.help.linked.ILinkedHelpProvider;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.service.log.LogService;

/**
 * The handler keeps a single ChannelHandlerContext and a single pending latch in fields, so each
 * instance serves one connection.
 */
public class RemoteInstanceInboundHandler extends SimpleChannelInboundHandler<FullHttpResponse>
{
    /**
     * convert() copies at most 10 * 1024 * 1024 = 10,485,760 bytes of a proxied request body;
     * anything past that is left unread in the stream.
     */
    private static final int MAX_PROXY_REQUEST_BODY = 10 * 1024 * 1024; // 10 MB
    /**
     * Poll timeout passed to RemoteMetricsFactory when the fr.ed.ds.polltimeout system property is
     * not set.
     */
    private static final long DEFAULT_POLL_TIMEOUT = 1000l;

    private final IEDEphemeralLogger logger;
    private final String id;
    private final String htmlPath;
    private final DataServiceComponent dsc;
    private final String hostname;
    private String authCookie;
    private String serviceCommandAuth;
    private final int port;
    /**
     * Used here only in the too-long-frame messages, where it is shown as a number of megabytes.
     */
    private final int maximumTransferSize;
    private final ILinkedHelpProvider help;

    private String name;
    /**
     * Tunnel ID from the handshake; it stays null until a handshake reply arrives.
     */
    private String fruid;
    private String group;
    private String clientHostname;
    private String clientIp;
    private RemoteMetricsFactory rmf;

    private String lastData;

    public final static String HANDSHAKE_URL = "/fusionreactor/__ED_HANDSHAKE";
    public final static String FR_ED_HANDSHAKE = "x-fusionreactor-handshake";
    public final static String FR_ED_MANUAL_SERVICE_COMMAND = "x-fusionreactor-manual-service-command";

    private ChannelHandlerContext ctx;

    /**
     * Changed only through the synchronized testAndSetEnqueued and unsetEnqueued.
     */
    private volatile boolean enqueued = false;

    /**
     * Seconds fireSynchronously waits for a reply; read from the system property
     * fr.ed.ds.server.timeout when each handler is created, defaulting to 20.
     */
    int synchronousResponseTimeoutSeconds = Integer.getInteger("fr.ed.ds.server.timeout", 20);

    public RemoteInstanceInboundHandler(IEDEphemeralLogger logger, String id, String htmlPath, DataServiceComponent dsc, String hostname, int port, int maximumTransferSize, ILinkedHelpProvider help) throws MalformedURLException
    {
        this.logger = logger;
        this.id = id;
        this.htmlPath = htmlPath;
        this.dsc = dsc;
        this.hostname = hostname;
        this.port = port;
        this.maximumTransferSize = maximumTransferSize;
        this.help = help;
    }

    private String getProxyUrl()
    {
        return String.format("http://%s:%s/fusionreactor/proxy/%s", hostname, port, getTunnelId());
    }

    public String getTunnelId()
    {
        return fruid;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception
    {
        // Kept so that fireSynchronously, running on a caller's thread, can write to this channel.
        this.ctx = ctx;
        super.channelActive(ctx);

        debug("Channel active.");

        try
        {
            debug("Requesting handshake");

            // The handshake request has no body; the reply is recognised in channelRead0 by the
            // x-fusionreactor-handshake header.
            ctx.writeAndFlush(new DefaultFullHttpRequest(//
                    HttpVersion.HTTP_1_1, //
                    HttpMethod.GET, //
                    HANDSHAKE_URL));
        } catch(Throwable t)
        {
            // Exceptions here are only printed; with no handshake reply, authCookie stays null and
            // fireSynchronously keeps answering 502.
            t.printStackTrace();
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse msg) throws Exception
    {
        // A non-handshake response is used only while a tunneled request is waiting on cdl, and
        // only once the replies to the requests before it, which timed out, have come. Otherwise
        // it is only logged and then dropped.
        if(msg.headers().get(FR_ED_HANDSHAKE) != null)
        {
            processIncomingHandshake(msg);
        } else if(unanswered.decrementAndGet() == 0 && cdl != null)
        {
            // The remote instance gave a response, and it's not a handshake, so
            // it must be as a result of an incoming tunneled request.

            byte[] body = new byte[msg.content().readableBytes()];
            // The bytes are copied out because SimpleChannelInboundHandler releases msg once
            // channelRead0 returns.
            msg.content().readBytes(body);

            HashMap<String, String> headers = new HashMap<>();
            List<Map.Entry<String, String>> entries = msg.headers().entries();

            for(Map.Entry<String, String> entry : entries)
                headers.put(entry.getKey(), entry.getValue());

            // The status is kept as its numeric code text, such as "200".
            this.response = new ResponseHolder(body, msg.status().codeAsText().toString(), headers);

            // The response is stored before the countdown so the thread waiting in
            // fireSynchronously finds it when await returns.
            cdl.countDown();
        }

        // Runs for every response, including handshakes and dropped replies.
        debug(String.format("< [%d bytes] [%s] [%s]", msg.content().capacity(), msg.status().toString(), msg.headers().get(HttpHeaderNames.CONTENT_TYPE)));
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception
    {
        debug("Channel inactive");
        // The component forgets this handler as soon as its connection closes.
        dsc.serverRemoved(this);
        super.channelInactive(ctx);
    }

    /**
     * Static, so every handler shares it and the stderr notice below appears once rather than once
     * per connection.
     */
    static boolean tooLongOutputConsole = false;

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception
    {

        if(cause instanceof EnhancedTooLongFrameException)
        {
            // Stays "(Unknown)" when the frame has no Content-Length header or the header is
            // empty.
            String actualLength = "(Unknown)";

            // An actual content length is only reported if it is present in the frame's headers.

            DecimalFormat df = new DecimalFormat("###,###.00");
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();

            String headerValue = ((EnhancedTooLongFrameException) cause).getFrame().headers().get(HttpHeaderNames.CONTENT_LENGTH);
            if(headerValue != null && headerValue.isEmpty() == false)
            {

                // For example, a Content-Length of 15728640 gives 15360 KB, formatted as
                // "15,360.00".
                float actualLengthKB = Float.parseFloat(headerValue) / 1024.0f;
                actualLength = df.format(actualLengthKB);
            }

            String message = String.format("An HTTP message from an ephemeral client was longer than the configured maximum (%d MB). " + //
                            "This can be raised by setting '-Dfr.ed.ds.maxdatasize' (in MB) on the dashboard server (FRAM).  The content length of the message which could not be processed was %s KB.", //
                    maximumTransferSize,
                    actualLength);
            warn(message);

            if(!tooLongOutputConsole)
            {
                tooLongOutputConsole = true;
                System.err.println("[WARNING] - FusionReactor Enterprise Dashboard - Ephemeral Instances:  The following warning has been logged to this FusionReactor instance's osgi.log.  Further occurrences will not be logged to stderr.");
                System.err.println(message);
            }

            HashMap<String, String> headers = new HashMap<>();
            // The link's URL and text both come from the help provider under the key
            // "ed.ds.manpage".
            String helpLink = "<a href='" + help.getURL("ed.ds.manpage").toString() + "'>" + help.getDisplayText("ed.ds.manpage") + "</a>";

            PageBuilder pb = new PageBuilder("tunnelerror", "FusionReactor - Enterprise Dashboard - Error Retrieving Page");
            pb.addSection(new TextSection("te1", String.format( //
                    "The requested page could not be retrieved from the remote instance because it was bigger than the maximum size (%d MB).  The actual content length sent by the remote instance was %s KB", //
                    maximumTransferSize, //
                    actualLength), " warning"));
            pb.addSection(new TextSection("te2", String.format( //
                    "The current limit of %d MB can be raised by setting option <tt>-Dfr.ed.ds.maxdatasize</tt> on this Enterprise Dashboard server instance.  More information on this topic can be found in the user manual, %s.", //
                    maximumTransferSize, helpLink), "Getting More Information"));

            // The error page is sent to the waiting client as JSON text encoded with the
            // platform's default charset.
            byte[] body = pb.toJSONString().getBytes();

            headers.put(HttpHeaderNames.CONTENT_TYPE.toString(), "application/json");
            headers.put(HttpHeaderNames.CONNECTION.toString(), HttpHeaderValues.CLOSE.toString());
            headers.put(HttpHeaderNames.CONTENT_LENGTH.toString(), String.valueOf(body.length));

            // The volatile latch is read once, so the null check and the countdown act on the same
            // latch.
            CountDownLatch latch = cdl;
            if(unanswered.decrementAndGet() == 0 && latch != null)
            {
                // The error page is handed back with status "200" and, like any other reply,
                // counts against unanswered.
                response = new ResponseHolder(body, "200", headers);
                latch.countDown();
            }

        } else
        {
            // Any other exception closes the channel, which triggers channelInactive and
            // unregisters the instance.
            warn("Exception from EDS Remote instance is causing channel close. " + cause.getClass() + ", " + cause.getMessage());
            ctx.close();
        }
    }

    boolean handshaken = false;

    public boolean handshaken()
    {
        return handshaken;
    }

    private void processIncomingHandshake(FullHttpResponse msg) throws IOException
    {
        // The handshake body is decoded as UTF-8 and parsed as java.util.Properties key=value
        // text; a missing key leaves its field null.
        String content = msg.content().toString(CharsetUtil.UTF_8);

        Properties properties = new Properties();
        properties.load(new StringReader(content));

        debug(String.format("< [Incoming Handshake]: Joining: %s, %s, Group: %s", properties.getProperty("instance"), properties.getProperty("fruid"), properties.getProperty("group")));

        name = properties.getProperty("instance");
        fruid = properties.getProperty("fruid");
        group = properties.getProperty("group");
        authCookie = properties.getProperty("cookie");
        serviceCommandAuth = properties.getProperty("serviceCommand");
        clientHostname = properties.getProperty("hostname");
        clientIp = properties.getProperty("ip");

        // The factory is built and the server added before handshaken is set, so poll() never
        // reaches a null rmf.
        dsc.handshakeComplete(this.hashCode(), getTunnelId(), this);

        // The factory's base URL is the proxy URL followed by "/fusionreactor", so its requests
        // travel back through this tunnel.
        rmf = (RemoteMetricsFactory) RemoteMetricsFactory.getInstance(getProxyUrl() + "/fusionreactor", ".cfm", "dummy", Long.getLong("fr.ed.ds.polltimeout", DEFAULT_POLL_TIMEOUT));
        rmf.injectAuthorization(serviceCommandAuth);

        dsc.serverAdd(this);

        handshaken = true;
    }

    public void poll()
    {
        if(!handshaken)
            return;

        // A fresh PollData is made for each poll and published in the finally block, so a failed
        // poll also replaces the previous result.
        PollData currentPollData = new PollData();
        currentPollData.start();

        try
        {
            debug("Polling server.");

            MetricPackage mp = rmf.generateWithHistory(true);

            // Each asServer() call also reapplies status from netError and pollData, so after a
            // successful poll the status becomes OK.
            asServer().setOnlineStatus(true);
            asServer().setEmbeddedFederatedData(new FederatedData(mp));
            debug(".. done.");

            clearNetworkError();

            currentPollData.end();

        } catch(Throwable t)
        {

            // Only the cause is inspected: a ConnectException is stored and turns the server's
            // status into FAILING, a NumberFormatException is skipped silently, and anything else
            // is logged with its stack trace.
            if(t.getCause() instanceof ConnectException)
            {
                setNetworkError(t.getCause());

            } else if(t.getCause() instanceof NumberFormatException)
            {
                // Not logged
            } else
                logger.log(LogService.LOG_ERROR, this.getId() + " - Poll abnormal: " + t.getClass().getName() + ": " + t.getMessage(), t);

            currentPollData.endAbnormally(t);
        } finally
        {
            // pollData is volatile, so asServer() and getPollData() on other threads see the
            // newest result.
            pollData = currentPollData;
        }
    }

    Throwable netError = null;

    private void setNetworkError(Throwable t)
    {
        netError = t;
    }

    private void clearNetworkError()
    {
        netError = null;
    }

    Throwable getNetworkError()
    {
        return netError;
    }

    String getId()
    {
        // For example, hash code 12345 and id "x" give "[12345/x]".
        return "[" + this.hashCode() + "/" + id + "]";
    }

    void debug(String message)
    {
        // Messages look like "{[12345/x]} Polling server.".
        logger.debug(String.format("{%s} %s", getId(), message));
    }

    void warn(String message)
    {
        logger.log(LogService.LOG_WARNING, String.format("{%s} %s", getId(), message));
    }

    Server cachedServer;

    /**
     * The Server is built once and reused, with the negated handler hash code as its identifier.
     * Its status starts at poll status NASCENT until a poll has run. A stored network error (status
     * FAILING) overrides poll data (status OK), and only a successful poll clears that error.
     */
    Server asServer()
    {
        if(cachedServer == null)
        {
            cachedServer = new Server( //
                    -1, //
                    0 - this.hashCode(), //
                    fruid, //
                    name, //
                    generateUrl(), //
                    false, "dummy", null, //
                    new ArrayList(), //
                    true, true);

            cachedServer.setPollStatus(FederatedDataManager.WORKER_STATUS_EPHEMERAL_NOPOLL_NASCENT);
            cachedServer.setEphemeral(true);
        }

        if(getNetworkError() != null)
        {
            cachedServer.setOnlineStatus(true);
            cachedServer.setPollStatus(FederatedDataManager.WORKER_STATUS_FAILING);
        } else if(getPollData() != null)
        {
            cachedServer.setOnlineStatus(true);
            cachedServer.setPollStatus(FederatedDataManager.WORKER_STATUS_OK);
        }

        // Hostname and IP are copied on every call, so they follow the latest handshake.
        cachedServer.setHostname(clientHostname);
        cachedServer.setIp(clientIp);

        return cachedServer;
    }

    String getGroups()
    {
        return group;
    }

    private String generateUrl()
    {
        return "dummy";
    }

    public String getPassword()
    {
        // Needs serviceCommandAuth from a handshake; before one it is null and this throws. The
        // decoded text loses its first seven characters, so text shorter than seven characters
        // throws.
        return new String(ServiceCommand.decode(serviceCommandAuth.toCharArray())).substring(7);
    }

    private volatile CountDownLatch cdl;
    private ResponseHolder response;
    /**
     * Tunneled requests written and not answered yet. The remote instance answers in order, so
     * while this is above one the next reply belongs to a request that timed out.
     */
    private final AtomicInteger unanswered = new AtomicInteger();

    /**
     * synchronized, so each handler has at most one request in flight and other callers wait on
     * the monitor. Returns a 502 before the handshake and null when no reply comes within the
     * timeout.
     */
    public synchronized Response fireSynchronously(HttpServletRequestProxy request, String url) throws Exception
    {
        if(authCookie == null)
        {
            // We have not been fully connected yet.
            Response r = new Response("502 Bad Gateway", "text/plain", "Tunnel has not yet completed handshaking.");
            // Marks the response as coming from the tunnel rather than from the local server.
            r.addHeader("__fr__edds_proxy", "true");
            return r;
        }

        debug(String.format("> [%s] %s", request.getMethod(), url));

        FullHttpRequest req = convert(request, url);
        String cookies = req.headers().get(HttpHeaderNames.COOKIE);

        if(cookies == null || cookies.length() == 0)
        {
            req.headers().set(HttpHeaderNames.COOKIE, authCookie);

        } else if(cookies.contains(authCookie.split("=")[0]) == false)
        {
            cookies += "; " + authCookie;
            req.headers().set(HttpHeaderNames.COOKIE, cookies);
        }

        addProxyHeaders(req.headers());
        // Counted before the latch is set, so a late reply to an earlier request cannot fill it.
        unanswered.incrementAndGet();
        cdl = new CountDownLatch(1);
        // Cleared so that a holder left over from an earlier request is never returned for this
        // one.
        response = null;
        ctx.writeAndFlush(req);

        try
        {
            // Interrupts and timeouts both fall through; the outcome depends only on whether a
            // reply set response.
            cdl.await(synchronousResponseTimeoutSeconds, TimeUnit.SECONDS);
        } catch(InterruptedException e)
        {
        }

        if(response == null)
        {
            debug("Null response within timeout.");

            // cdl is left set in this case; the next call replaces it with a new latch.
            return null;
        }

        cdl = null;

        return convert(response);
    }

    public final static String EDS_HEADER_PREFIX = "x-fusionreactor-eds-";
    public final static String EDS_HEADER_ID = EDS_HEADER_PREFIX + "id";

    private void addProxyHeaders(HttpHeaders headers)
    {
        // Tells the remote instance which handler forwarded the request, as in "[12345/x]".
        headers.set(EDS_HEADER_ID, getId());
    }

    private FullHttpRequest convert(HttpServletRequestProxy request, String replacementUrl) throws IOException
    {
        ByteBuf content = Unpooled.buffer();
        InputStream in = request.getInputStream();
        // One read may return only part of the body, so read on to its end or the limit.
        int read;
        do
        {
            // writeBytes returns the count read, or -1 at end of stream; the loop stops on 0 or -1
            // or at the size cap.
            read = content.writeBytes(in, MAX_PROXY_REQUEST_BODY - content.readableBytes());
        } while(read > 0 && content.readableBytes() < MAX_PROXY_REQUEST_BODY);

        DefaultFullHttpRequest fullRequest = new DefaultFullHttpRequest( //
                HttpVersion.HTTP_1_1, //
                HttpMethod.valueOf(request.getMethod()), //
                replacementUrl, //
                content);

        Map<String, String> originalHeaders = request.getHeaders();

        for(Map.Entry<String, String> entry : originalHeaders.entrySet())
        {
            // The client's headers are copied unchanged, including any Host or Content-Length it
            // sent.
            fullRequest.headers().add(entry.getKey(), entry.getValue());
        }

        fullRequest.setMethod(HttpMethod.valueOf(request.getMethod()));

        return fullRequest;
    }

    private Response convert(ResponseHolder response)
    {
        byte[] body = response.body();

        Response r = new Response(response.status(), //
                response.headers().get(HttpHeaderNames.CONTENT_TYPE.toString()), //
                new ByteArrayInputStream(body));

        try
        {
            // A reply can carry a new service-command credential; a new factory is then built and
            // authorised with it, so later polls use it.
            final String newServiceCommand = response.headers().get(FR_ED_MANUAL_SERVICE_COMMAND);

            if(newServiceCommand != null)
            {
                rmf = (RemoteMetricsFactory) RemoteMetricsFactory.getInstance(getProxyUrl() + "/fusionreactor", ".cfm", "dummy", Long.getLong("fr.ed.ds.polltimeout", DEFAULT_POLL_TIMEOUT));

                serviceCommandAuth = newServiceCommand;
                rmf.injectAuthorization(newServiceCommand);
            }

        } catch(IOException e)
        {
            // If getInstance throws, the earlier factory and credential stay in place and the
            // response is still returned.
            logger.log(LogService.LOG_ERROR, this.getId() + " - failed to authorize RemoteMetricsFactory: " + e.getClass().getName() + ": " + e.getMessage(), e);
        }

        // Every remote header is passed on, including the credential header read above.
        for(Map.Entry<String, String> header : response.headers().entrySet())
        {
            r.addHeader(header.getKey(), header.getValue());
        }

        r.addHeader("__fr__edds_proxy", "true");

        return r;
    }

    /**
     * Stays null until the first poll finishes, which keeps asServer() from reporting OK before
     * then.
     */
    private volatile PollData pollData = null;

    public PollData getPollData()
    {
        return pollData;
    }

    /**
     * Returns the previous state: the first call returns false and marks the handler, and later
     * calls return true until unsetEnqueued runs.
     */
    public synchronized boolean testAndSetEnqueued()
    {
        if(enqueued)
            return true;

        enqueued = true;

        return false;
    }

    public synchronized void unsetEnqueued()
    {
        enqueued = false;
    }

    /**
     * Carries one reply from the event-loop thread to the thread blocked in fireSynchronously.
     */
    private static class ResponseHolder
    {
        private byte[] body;
        private String status;
        private HashMap<String, String> headers;

        public ResponseHolder(byte[] body, String status, HashMap<String, String> headers)
        {
            this.body = body;
            this.status = status;
            this.headers = headers;
        }

        public byte[] body()
        {
            return body;
        }

        public Map<String, String> headers()
        {
            return headers;
        }

        public String status()
        {
            return status;
        }
    }

}
