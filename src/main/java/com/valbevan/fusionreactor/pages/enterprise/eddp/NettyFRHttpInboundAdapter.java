/*
 * Handles each full HTTP request that arrives over the ED tunnel's Netty channel. The handshake
 * URI is answered with a properties body holding identity, an Administrator cookie and the service
 * credential, and it stamps handshakeTime. Any other URI is moved from the /fusionreactor prefix
 * onto this instance's path, wrapped as a servlet request, answered from PageTracker, and stamps
 * pollTime. A flag set through setSendServiceCommand makes the next response carry the current
 * credential in a header. Channel loss is reported to the DataProviderComponent, and channel
 * errors close the channel.
 */
package com.valbevan.fusionreactor.pages.enterprise.eddp;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.filter.osgi.FusionReactorOSGIServlet;
import com.valbevan.fusionreactor.filter.osgi.PageTracker;
import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.Response;
import com.valbevan.fusionreactor.pages.commands.ServiceCommand;
import com.valbevan.fusionreactor.pages.enterprise.edds.IEDEphemeralLogger;
import com.valbevan.fusionreactor.pages.enterprise.edds.RemoteInstanceInboundHandler;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import net.javaforge.netty.servlet.bridge.config.ServletConfiguration;
import net.javaforge.netty.servlet.bridge.impl.FilterChainImpl;
import net.javaforge.netty.servlet.bridge.impl.HttpServletRequestImpl;

import org.osgi.service.log.LogService;

/**
 * The ephemeral instance's end of the ED tunnel: it answers the Data Service's handshake with this
 * instance's identity and credentials, and serves every other request it sends through PageTracker.
 */
public class NettyFRHttpInboundAdapter extends SimpleChannelInboundHandler<FullHttpRequest> {

    /** The path the Data Service puts in front of every tunnelled request. */
    private static final String DS_PREFIX = "/fusionreactor";

    private final IEDEphemeralLogger logger;
    private final String j2eePath;
    private final String name;
    private final String fruid;
    private final String hostname;
    private final IUserManager userManager;
    private final DataProviderComponent component;
    private final String groups;

    /**
     * These are volatile so that readers on other threads see the values written on the channel's
     * event loop.
     */
    private volatile long handshakeTime = -1;
    private volatile long pollTime = -1;
    private volatile boolean sendServiceCommand = false;

    public NettyFRHttpInboundAdapter(IEDEphemeralLogger logger, String j2eePath, String name, String fruid, String hostname,
            IUserManager userManager, DataProviderComponent component, String groups) {
        this.logger = logger;
        // Trailing slashes are stripped so that appending a path starting with "/" gives no double
        // slash: "/fr/" becomes "/fr". A null path falls back to /fusionreactor.
        this.j2eePath = j2eePath == null ? DS_PREFIX : j2eePath.replaceAll("/+$", "");
        this.name = name;
        this.fruid = fruid;
        this.hostname = hostname;
        this.userManager = userManager;
        this.component = component;
        this.groups = groups;
    }

    /**
     * @return unix ms of the last handshake, -1 if none
     */
    public long handshakeComplete() {
        return handshakeTime;
    }

    /**
     * @return unix ms of the last request served after a handshake, -1 if none
     */
    public long lastPoll() {
        // pollTime is hidden until a handshake has happened, so a request served before any
        // handshake never counts as a poll.
        return handshakeTime == -1 ? -1 : pollTime;
    }

    /**
     * Sends the current service credential with the next response (after a password change).
     */
    public void setSendServiceCommand(boolean send) {
        this.sendServiceCommand = send;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
        FullHttpResponse response;
        try {
            // Compares the whole URI, including any query string.
            if (RemoteInstanceInboundHandler.HANDSHAKE_URL.equals(request.uri())) {
                response = handshake(ctx);
                // Stamped only after the handshake response is built, so a failure while building
                // it leaves the previous time in place.
                handshakeTime = System.currentTimeMillis();
                logger.log(LogService.LOG_INFO, "Handshake sent to the Data Service.");
            } else {
                response = serve(request);
                pollTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            logger.log(LogService.LOG_ERROR, "Serving a tunnelled request failed: " + request.uri(), e);
            // Any failure becomes an empty 500, so the Data Service still gets a reply to this
            // request.
            response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
        // Read and cleared in one place, so the credential goes out on exactly one response, which
        // may be the 500.
        if (sendServiceCommand) {
            sendServiceCommand = false;
            response.headers().set(RemoteInstanceInboundHandler.FR_ED_MANUAL_SERVICE_COMMAND, serviceCommand());
        }
        // Set last, after every header and body change. Empty 404 and 500 responses give 0.
        response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
        ctx.writeAndFlush(response);
    }

    private FullHttpResponse handshake(ChannelHandlerContext ctx) throws IOException {
        Properties properties = new Properties();
        put(properties, "instance", name);
        put(properties, "fruid", fruid);
        put(properties, "group", groups);
        // Gives the peer a freshly generated Administrator cookie as name=value.
        put(properties, "cookie", userManager.getCookieName() + "=" + userManager.generateAuthenticationCookie("Administrator"));
        put(properties, "serviceCommand", serviceCommand());
        put(properties, "hostname", hostname);
        // This channel's local address, the interface this instance uses for the tunnel.
        put(properties, "ip", ((InetSocketAddress) ctx.channel().localAddress()).getAddress().getHostAddress());
        StringWriter body = new StringWriter();
        // With a null comment, store writes only its date comment line before the escaped
        // key=value lines.
        properties.store(body, null);

        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                Unpooled.copiedBuffer(body.toString(), StandardCharsets.UTF_8));
        response.headers().set(RemoteInstanceInboundHandler.FR_ED_HANDSHAKE, "true");
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
        return response;
    }

    /**
     * Properties rejects null values, so absent fields are left out of the body.
     */
    private static void put(Properties properties, String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        }
    }

    private String serviceCommand() {
        // The same credential form that ServiceCommand's NoUser check expects. It is recomputed on
        // each call, so a changed Administrator hash is picked up.
        return ServiceCommand.encode("NoUser:" + FusionReactor.dashboardCredential(userManager.getUser("Administrator").getPasswordHash()));
    }

    private FullHttpResponse serve(FullHttpRequest request) throws IOException {
        // The Data Service addresses this instance under /fusionreactor; map that onto our own path.
        if (request.uri().startsWith(DS_PREFIX + "/") && !DS_PREFIX.equals(j2eePath)) {
            request.setUri(j2eePath + request.uri().substring(DS_PREFIX.length()));
        }
        // Each request gets its own servlet bridge around a new FusionReactorOSGIServlet named FR
        // with this instance's path, and PageTracker reads the request through the proxy.
        HttpServletRequestImpl wrapped = new HttpServletRequestImpl(request,
                new FilterChainImpl(new ServletConfiguration(new FusionReactorOSGIServlet("FR", j2eePath, false))));
        Response page = PageTracker.getResponse(new HttpServletRequestProxy(wrapped));
        // A null from PageTracker is answered as an empty 404.
        if (page == null) {
            return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
        }
        // The page's status text, such as "401 Unauthorized", is parsed into a Netty status. A
        // page without data gets an empty body; otherwise its stream is read fully into memory.
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.parseLine(page.getStatus()),
                page.getData() == null ? Unpooled.EMPTY_BUFFER : Unpooled.wrappedBuffer(FileUtils.readAll(page.getData())));
        for (Map.Entry<Object, Object> header : page.getHeaders().entrySet()) {
            response.headers().set(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
        }
        // Set after the copied headers, so the page's MIME type replaces any Content-Type among
        // them.
        if (page.getMimeType() != null) {
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, page.getMimeType());
        }
        return response;
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The event is passed on down the pipeline before the component learns that the tunnel is
        // gone.
        super.channelInactive(ctx);
        component.channelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Errors on this channel are logged as warnings and the channel is closed; channelInactive
        // then reports the loss.
        logger.log(LogService.LOG_WARNING, "ED tunnel error, closing the channel: " + cause.getMessage(), cause);
        ctx.close();
    }
}
