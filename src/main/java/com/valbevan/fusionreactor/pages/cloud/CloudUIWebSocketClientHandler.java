/*
 * Answers HTTP requests that arrive over a websocket. The first inbound message completes the
 * client handshake. After that, each final binary frame is Snappy-decompressed into a protobuf
 * HttpRequest. That request is rebuilt as a Netty request under the web root prefix, rendered
 * through PageTracker, and sent back as a Snappy-compressed protobuf HttpResponse in a binary
 * frame. Pings get a pong and an empty text frame, and any failure while answering is sent back as
 * a JSON error response along the same path. handshakeFuture is created in handlerAdded and is
 * completed either by the handshake or by an exception that arrives first.
 */
package com.valbevan.fusionreactor.pages.cloud;

import com.google.protobuf.ByteString;
import com.valbevan.fusionreactor.filter.osgi.FusionReactorOSGIServlet;
import com.valbevan.fusionreactor.filter.osgi.PageTracker;
import com.valbevan.fusionreactor.http.HttpServletRequestProxy;
import com.valbevan.fusionreactor.http.Response;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.proto.tunnel.TunnelProto;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.javaforge.netty.servlet.bridge.config.ServletConfiguration;
import net.javaforge.netty.servlet.bridge.impl.FilterChainImpl;
import net.javaforge.netty.servlet.bridge.impl.HttpServletRequestImpl;

import org.osgi.service.log.LogService;
import org.xerial.snappy.Snappy;

public class CloudUIWebSocketClientHandler extends SimpleChannelInboundHandler<Object> {

    private final CloudUIWebSocketClient client;
    private final WebSocketClientHandshaker handshaker;
    private final LogService log;

    /**
     * Succeeded in channelRead0 when the handshake finishes, or failed by exceptionCaught if an
     * exception arrives first; callers reach it through getHandshakeFuture.
     */
    private ChannelPromise handshakeFuture;

    public CloudUIWebSocketClientHandler(CloudUIWebSocketClient client, WebSocketClientHandshaker handshaker, LogService log) {
        this.client = client;
        this.handshaker = handshaker;
        this.log = log;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        handshakeFuture = ctx.newPromise();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Sends the upgrade request; the server's reply comes back as the first message in
        // channelRead0.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        log.log(LogService.LOG_DEBUG, "channel inactive - connection lost");

        // Reconnects only if the client is enabled, is not deliberately disconnecting, and still
        // reports itself connected, so a drop during an intentional disconnect does not restart
        // anything.
        if (client.isEnabled() && !client.isDisconnecting() && client.isConnected()) {
            client.restartAsync();
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Before the handshake completes, the only message expected is the upgrade response; any
        // other type fails the cast, and Netty routes the exception to exceptionCaught, which
        // fails handshakeFuture.
        if (!handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(ctx.channel(), (FullHttpResponse) msg);
            handshakeFuture.setSuccess();
            return;
        }
        if (msg instanceof PingWebSocketFrame) {
            ctx.writeAndFlush(new PongWebSocketFrame());

            // an empty text frame is sent after the pong
            ctx.writeAndFlush(new TextWebSocketFrame(""));

            return;
        }

        // Everything from decoding to writing sits in one try, so any Throwable is logged and
        // answered with a JSON error frame from sendTunnelErrorJson.
        try {
            TunnelProto.HttpRequest req = readHttpRequestProto(msg);
            // Null means the message was not a binary frame, or was a non-final fragment; it is
            // logged and gets no reply.
            if (req == null) {
                log.log(LogService.LOG_ERROR, "unable to read tunnelled request - " + msg.getClass().getName());
                return;
            }

            FullHttpRequest fullHttpRequest = convertHttpRequestProto(req);

            // Wraps the Netty request in a servlet-bridge request with a fresh filter chain and
            // configuration on every call, so PageTracker sees a servlet-style request.
            HttpServletRequestImpl wrapped = new HttpServletRequestImpl(fullHttpRequest, new FilterChainImpl(new ServletConfiguration(new FusionReactorOSGIServlet("FR", "/", false))));

            Response frResponse = PageTracker.getResponse(new HttpServletRequestProxy(wrapped), true);
            // The length header is removed under either spelling so its value can bound the read
            // in readInputStream; it is then replaced with the actual byte count before sending.
            String cl = (String) frResponse.getHeaders().remove("Content-length");
            if (cl == null) {
                cl = (String) frResponse.getHeaders().remove(HttpHeaderNames.CONTENT_LENGTH.toString());
            }
            byte[] bytes = readInputStream(frResponse.getData(), cl);

            // A keep-alive tunnelled request is answered with connection close.
            if (HttpUtil.isKeepAlive(fullHttpRequest)) {
                frResponse.getHeaders().setProperty("connection", "close");
            }

            if (frResponse.getMimeType() != null) {
                frResponse.getHeaders().setProperty("Content-Type", frResponse.getMimeType());
            } else {
                log.log(LogService.LOG_WARNING, "FR response does not have a Mime type.");
            }
            frResponse.getHeaders().setProperty("Content-Length", String.valueOf(bytes.length));

            // parseLine turns the status string into a numeric code; for example, "404 Not Found"
            // gives 404.
            writeResponse(ctx, HttpResponseStatus.parseLine(frResponse.getStatus()).code(), frResponse.getHeaders(), bytes);
        } catch (Throwable t) {
            log.log(LogService.LOG_ERROR, "Error whilst responding to tunnelled request", t);
            sendTunnelErrorJson(ctx, t);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.log(LogService.LOG_ERROR, "Exception caught by channel", cause);
        // Only a failure that arrives before the handshake completes fails the promise; later
        // exceptions are just logged.
        if (!handshakeFuture.isDone()) {
            handshakeFuture.setFailure(cause);
        }
    }

    public ChannelPromise getHandshakeFuture() {
        return handshakeFuture;
    }

    /**
     * Returns null for text, pong, close and continuation frames and for non-final binary
     * fragments, so only a request that fits in one frame is read.
     */
    private TunnelProto.HttpRequest readHttpRequestProto(Object msg) throws IOException {
        if (msg instanceof BinaryWebSocketFrame) {
            BinaryWebSocketFrame binaryMessage = (BinaryWebSocketFrame) msg;

            if (binaryMessage.isFinalFragment()) {
                ByteBuf content = binaryMessage.content();
                byte[] arr = new byte[content.readableBytes()];
                // Copies the whole payload starting at absolute index 0, which leaves the reader
                // index unchanged.
                content.getBytes(0, arr);

                // This is the inverse of writeResponse: the payload is a Snappy-compressed
                // protobuf message.
                return TunnelProto.HttpRequest.parseFrom(Snappy.uncompress(arr));
            } else {
                log.log(LogService.LOG_ERROR, "incoming websocket frame not final");
            }
        }

        return null;
    }

    private FullHttpRequest convertHttpRequestProto(TunnelProto.HttpRequest request) {
        /*
         * a bit of a hack to redirect Cloud UI navigation to FR
         */
        String uri = request.getUri();
        /*
         * try to interpret a missing or root uri as the 'home' page.
         */
        if (uri == null || uri.isEmpty() || uri.equals("/")) {
            // A null, empty or "/" uri becomes the home page before the prefix is added.
            uri = "/findex.htm?p=home";
        }

        // Every uri gets the web root prefix, including the defaulted home uri.
        uri = CloudUIWebSocketClient.webRootURIPrefix + uri;

        ByteBuf content = Unpooled.buffer();
        // The body bytes are copied into a new heap buffer that the request will own.
        content.writeBytes(request.getBody().asReadOnlyByteBuffer());

        DefaultFullHttpRequest rq = new DefaultFullHttpRequest(
            HttpVersion.HTTP_1_1,
            HttpMethod.valueOf(request.getMethod()),
            uri,
            content);

        // Only the first value of each tunnelled header is kept; any further values are dropped.
        for (TunnelProto.Header header : request.getHeadersList()) {
            rq.headers().add(header.getKey(), header.getValues(0));
        }

        return rq;
    }

    /**
     * Keys and values are cast to String, so a non-String entry throws ClassCastException. In
     * channelRead0 that exception is caught, and it also leads to the JSON error reply.
     */
    private void writeResponse(ChannelHandlerContext ctx, int statusCode, Map<?, ?> headers, byte[] body) throws IOException {
        TunnelProto.HttpResponse.Builder responseBuilder = TunnelProto.HttpResponse.newBuilder();
        responseBuilder.setStatusCode(statusCode);
        for (Map.Entry<?, ?> entry : headers.entrySet()) {
            responseBuilder.putHeaders((String) entry.getKey(), (String) entry.getValue());
        }
        responseBuilder.setBody(ByteString.copyFrom(body));

        byte[] protoResponseBytes = responseBuilder.build().toByteArray();

        // The matching decompression is in readHttpRequestProto.
        byte[] compressed = Snappy.compress(protoResponseBytes);

        BinaryWebSocketFrame bwsf = new BinaryWebSocketFrame(Unpooled.buffer(compressed.length).writeBytes(compressed));

        ctx.writeAndFlush(bwsf);
    }

    private void sendTunnelErrorJson(ChannelHandlerContext ctx, Throwable t) {
        // The failure is reported with status 200 and a JSON body; the X-FR-Cloud-UI-Tunnel-Crash
        // header is what marks it as an error.
        byte[] responseBody = ResponsePage.exceptionResponse(t).toJSONString().getBytes();

        LinkedHashMap<String, String> headers = new LinkedHashMap<>(4);
        headers.put("Content-Type", "application/json");
        headers.put("Connection", "close");
        headers.put("X-FR-Cloud-UI-Tunnel-Crash", "page retrieval error");
        headers.put("Content-Length", String.valueOf(responseBody.length));

        try {
            writeResponse(ctx, 200, headers, responseBody);
        } catch (IOException e) {
            log.log(LogService.LOG_ERROR, "unable to send error response", t);
        }
    }

    /**
     * size stays -1 when the header is missing or cannot be parsed; for example, "12a" logs a
     * warning and the stream is then read to EOF.
     */
    private byte[] readInputStream(InputStream input, String contentLength) throws IOException {
        int size = -1;
        if (contentLength != null) {
            try {
                size = Integer.parseInt(contentLength);
            } catch (Throwable t) {
                log.log(LogService.LOG_WARNING, "error parsing content-length (" + contentLength + ")", t);
            }
        }

        // A declared length of zero returns an empty array without touching the stream.
        if (size == 0) {
            return new byte[0];
        }

        // With an unknown length, the stream is read to EOF in 4096-byte chunks.
        if (size < 0) {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }

                return output.toByteArray();
            }
        }

        // With a known length, exactly size bytes are read. If size is 10 and the stream ends
        // after 6, offset stays 6 and the method throws. Bytes beyond size are left unread.
        byte[] data = new byte[size];

        int offset = 0;
        int read;
        while (offset < size && (read = input.read(data, offset, size - offset)) != -1) {
            offset += read;
        }

        if (offset != size) {
            throw new IllegalArgumentException("Unexpected read size - offset: " + offset + ", size: " + size);
        }
        return data;
    }
}
