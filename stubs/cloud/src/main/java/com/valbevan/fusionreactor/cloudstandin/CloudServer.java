/* Stand-in for the cloud service's end of the Cloud UI tunnel, which can't be had here: a websocket
   server on loopback at /fr-ui-ws-tunnel/upgrade. It lets in only the Authorization header that the
   agent's CloudLicenseHelper builds, Basic base64(clientId:licenceKey), for the ids it is given
   (anything else gets 401). Each request goes to the agent as one binary frame holding
   Snappy(TunnelProto.HttpRequest); the agent answers each with a frame of Snappy(TunnelProto.HttpResponse),
   in order. As a program it reads request paths from its console and prints each response.
   On the same port it also stands in for the cloud's support-chat service: a GET under /chat/ with a
   Basic Authorization header gets a short script naming the session id (the header's user) with the
   data.license and data.account placeholders the chat page fills; without the header, 401. */
package com.valbevan.fusionreactor.cloudstandin;

import com.google.protobuf.ByteString;
import com.valbevan.proto.tunnel.TunnelProto;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.ReferenceCountUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.xerial.snappy.Snappy;

/**
 * The cloud's tunnel endpoint: sends tunnelled requests and collects the responses.
 */
public class CloudServer
{
    public static final String PATH = "/fr-ui-ws-tunnel/upgrade";
    public static final String CHAT_PATH = "/chat/";

    private final String authorization;
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final BlockingQueue<TunnelProto.HttpResponse> responses = new LinkedBlockingQueue<TunnelProto.HttpResponse>();
    private final Semaphore handshakes = new Semaphore(0);
    private final AtomicInteger chatScripts = new AtomicInteger();
    private volatile Channel tunnel;

    public CloudServer(String clientId, String licenseKey)
    {
        String credentials = clientId + ":" + (licenseKey == null ? "" : licenseKey);
        authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and returns the port. */
    public int start(int port) throws InterruptedException
    {
        // SO_REUSEADDR: a restarted stand-in can take its port again at once
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>()
                {
                    @Override
                    protected void initChannel(SocketChannel ch)
                    {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536), new Gate(),
                                new WebSocketServerProtocolHandler(PATH, null, false, 16 << 20), new Frames());
                    }
                }).bind("127.0.0.1", port).sync().channel();
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /** Waits for the next completed upgrade; true if one came in time. */
    public boolean awaitTunnel(long millis) throws InterruptedException
    {
        return handshakes.tryAcquire(millis, TimeUnit.MILLISECONDS);
    }

    /** Sends one request, with the cloud's tunnel marker header, down the current tunnel. */
    public void send(String method, String uri, Map<String, String> headers)
    {
        Channel ch = tunnel;
        if (ch == null || !ch.isActive()) {
            throw new IllegalStateException("no agent connected");
        }
        TunnelProto.HttpRequest.Builder request = TunnelProto.HttpRequest.newBuilder().setMethod(method).setUri(uri)
                .setBody(ByteString.EMPTY)
                .addHeaders(TunnelProto.Header.newBuilder().setKey("x-fusionreactor-cloud-tunnel").addValues("1"));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeaders(TunnelProto.Header.newBuilder().setKey(header.getKey()).addValues(header.getValue()));
        }
        try {
            ch.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(Snappy.compress(request.build().toByteArray()))));
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next response from the agent, or null after the wait. */
    public TunnelProto.HttpResponse take(long millis) throws InterruptedException
    {
        return responses.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Drops the agent's connection, as the cloud does when it goes away. */
    public void closeTunnel() throws InterruptedException
    {
        Channel ch = tunnel;
        if (ch != null) {
            ch.close().sync();
        }
    }

    /** How many chat scripts were served. */
    public int chatScripts()
    {
        return chatScripts.get();
    }

    public void stop()
    {
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** Answers the chat route; refuses an upgrade without the expected Authorization header. */
    private class Gate extends ChannelInboundHandlerAdapter
    {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg)
        {
            if (msg instanceof FullHttpRequest && ((FullHttpRequest) msg).uri().startsWith(CHAT_PATH)) {
                String auth = ((FullHttpRequest) msg).headers().get(HttpHeaderNames.AUTHORIZATION);
                ReferenceCountUtil.release(msg);
                DefaultFullHttpResponse chat = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
                if (auth != null && auth.startsWith("Basic ")) {
                    String session = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":")[0];
                    chat = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.copiedBuffer(
                            "chat.start({session: '" + session + "', license: data.license, account: data.account});", StandardCharsets.UTF_8));
                    chat.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/javascript; charset=UTF-8");
                    chatScripts.incrementAndGet();
                    System.out.println("served the chat script to session " + session);
                }
                chat.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, chat.content().readableBytes());
                ctx.writeAndFlush(chat).addListener(ChannelFutureListener.CLOSE);
                return;
            }
            if (msg instanceof FullHttpRequest
                    && !authorization.equals(((FullHttpRequest) msg).headers().get(HttpHeaderNames.AUTHORIZATION))) {
                ReferenceCountUtil.release(msg);
                DefaultFullHttpResponse refused = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
                refused.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, 0);
                ctx.writeAndFlush(refused).addListener(ChannelFutureListener.CLOSE);
                System.out.println("refused an agent: wrong Authorization");
                return;
            }
            ctx.fireChannelRead(msg);
        }
    }

    /** Notes the tunnel and reads the agent's responses. */
    private class Frames extends SimpleChannelInboundHandler<BinaryWebSocketFrame>
    {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception
        {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                tunnel = ctx.channel();
                System.out.println("agent connected from " + ctx.channel().remoteAddress());
                handshakes.release();
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, BinaryWebSocketFrame frame) throws Exception
        {
            responses.add(TunnelProto.HttpResponse.parseFrom(Snappy.uncompress(ByteBufUtil.getBytes(frame.content()))));
        }
    }

    /**
     * Usage: CloudServer port clientId [licenceKey]. Each console line is a path to GET through the
     * tunnel; "cookie NAME=VALUE" sets the Cookie header (the agent's login) for later requests.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2) {
            System.err.println("usage: CloudServer <port> <clientId> [licenceKey]");
            System.exit(2);
        }
        final CloudServer cloud = new CloudServer(args[1], args.length > 2 ? args[2] : "");
        try {
            int port = cloud.start(Integer.parseInt(args[0]));
            System.out.println("listening on ws://127.0.0.1:" + port + PATH + " and http://127.0.0.1:" + port + CHAT_PATH);
        }
        catch (Exception e) {
            cloud.stop();
            throw e;
        }
        Thread printer = new Thread()
        {
            @Override
            public void run()
            {
                try {
                    while (true) {
                        TunnelProto.HttpResponse response = cloud.responses.take();
                        System.out.println(response.getStatusCode() + " " + response.getHeadersMap() + "\n"
                                + response.getBody().toStringUtf8());
                    }
                }
                catch (InterruptedException e) {
                    // stopping
                }
            }
        };
        printer.setDaemon(true);
        printer.start();
        Map<String, String> headers = new LinkedHashMap<String, String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("cookie ")) {
                headers.put("Cookie", line.substring(7).trim());
            }
            else if (!line.isEmpty()) {
                try {
                    cloud.send("GET", line, headers);
                }
                catch (IllegalStateException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
        cloud.stop();
    }
}
