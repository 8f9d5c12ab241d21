/*
 * Routes a Netty channel through an HTTP proxy using CONNECT. When added, it puts an HTTP client
 * codec and aggregator at the front of the pipeline. connect sends the socket to the proxy while
 * recording the real destination, and channelActive then sends the CONNECT request. channelRead
 * answers 407 challenges through an Apache HttpClient AuthScheme and the credentials. On a 200 it
 * removes the codec, the aggregator and itself, then passes channelActive on so later handlers
 * start on the raw tunnel; any other status raises ProxyConnectException. nettyToApache adapts the
 * Netty request so the scheme can read and sign it.
 */
package com.valbevan.fusionreactor.pages.cloud;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.proxy.ProxyConnectException;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.osgi.service.log.LogService;

public class NettyHttpConnectTunnelProxy extends ChannelDuplexHandler {

    private final SocketAddress proxyAddress;
    private final LogService log;
    private final URI endpoint;

    public static final String AUTH_BASIC = "basic";
    public static final String AUTH_DIGEST = "digest";
    public static final String AUTH_NTLM = "ntlm";

    private final HttpClientCodec codec = new HttpClientCodec();
    /**
     * Merges the proxy's reply into one FullHttpResponse of at most 1,024,000 bytes, which is the
     * only message type channelRead acts on.
     */
    private final HttpObjectAggregator codecAggregator = new HttpObjectAggregator(1024 * 1000);
    /**
     * May be null; a 407 challenge then fails in getResponse. processChallenge stores challenge
     * state in the scheme between rounds.
     */
    final AuthScheme scheme;
    final Credentials credentials;

    private static final String PROXY_CODEC_NAME = "ProxyHttpCodec";
    private static final String PROXY_CODEC_AGGREGATOR_NAME = "ProxyHttpCodecAggregator";

    /**
     * Set in connect and read by channelActive and channelRead, so connect must run before either
     * of them.
     */
    private String destinationUri;
    private String host;

    public NettyHttpConnectTunnelProxy(URI endpoint, SocketAddress proxyAddress, LogService log, Credentials credentials, AuthScheme scheme) {
        this.endpoint = endpoint;
        this.proxyAddress = proxyAddress;
        this.log = log;
        this.scheme = scheme;
        this.credentials = credentials;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // addFirst puts the codec ahead of every other handler, so proxy bytes are decoded before
        // they reach this one; the aggregator goes directly after the codec.
        ctx.pipeline().addFirst(PROXY_CODEC_NAME, codec);
        ctx.pipeline().addAfter(PROXY_CODEC_NAME, PROXY_CODEC_AGGREGATOR_NAME, codecAggregator);
    }

    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) throws Exception {
        InetSocketAddress destination = (InetSocketAddress) remoteAddress;
        // For example, host example.com and port 443 give "example.com:443".
        // getHostName may do a reverse lookup when the address was built from an IP.
        destinationUri = destination.getHostName() + ":" + destination.getPort();
        host = destination.getHostName();
        // Connects to proxyAddress instead of remoteAddress; the real destination is carried only
        // in the CONNECT request target.
        super.connect(ctx, proxyAddress, localAddress, promise);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The request target is in authority form, host:port, with no path.
        HttpRequest connectRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, destinationUri);
        connectRequest.headers().add("Host", host);
        // super.channelActive is not called here, so later handlers see the channel become active
        // only once the tunnel is up.
        ctx.writeAndFlush(connectRequest);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpResponse) {
            FullHttpResponse resp = (FullHttpResponse) msg;

            // Each 407 is answered with a fresh CONNECT carrying Proxy-Authorization built from
            // the scheme's current state, so multi-round schemes re-enter this branch once per
            // round.
            if (resp.status().code() == HttpResponseStatus.PROXY_AUTHENTICATION_REQUIRED.code()) {
                DefaultHttpRequest authReq = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, destinationUri);
                authReq.headers().add("Host", host);
                String authResponse = getResponse(resp.headers().get("Proxy-Authenticate"), authReq);
                authReq.headers().add("Proxy-Authorization", authResponse);
                // If the write fails, the listener fires the failure into the pipeline as an
                // exception.
                ctx.writeAndFlush(authReq).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            } else if (resp.status().code() == HttpResponseStatus.OK.code()) {

                // The codec and aggregator are removed first, so that after this point the tunnel
                // carries raw bytes and not HTTP-decoded messages.
                ctx.channel().pipeline().remove(PROXY_CODEC_NAME);
                ctx.channel().pipeline().remove(PROXY_CODEC_AGGREGATOR_NAME);
                ctx.channel().pipeline().remove(this);
                log.log(LogService.LOG_INFO, "Proxy authentication complete.");
                dumpChannel(ctx.channel());
                // Propagates channelActive to the handlers after this one, which did not see it at
                // connect time.
                super.channelActive(ctx);
            } else {
                // Thrown from channelRead, so Netty hands it to exceptionCaught further along the
                // pipeline.
                throw new ProxyConnectException("Unrecognised response from proxy.");
            }
        }
    }

    /**
     * Turns one Proxy-Authenticate challenge into the value for a Proxy-Authorization header.
     */
    private String getResponse(String header, HttpRequest request) throws ProxyConnectException {
        // Adapter to use the Apache Scheme processChallenge method.
        org.apache.http.HttpRequest rq = nettyToApache(request);

        if (scheme == null) {
            throw new ProxyConnectException("Proxy is requiring authentication but no scheme is configured.");
        }
        try {
            // The challenge is wrapped back into a header because processChallenge expects an
            // Apache Header.
            scheme.processChallenge(new BasicHeader("Proxy-Authenticate", header));
            Header authResponse = scheme.authenticate(credentials, rq);
            return authResponse.getValue();
        } catch (MalformedChallengeException mce) {
            throw new ProxyConnectException("Probable proxy type mismatch - Check configuration.", mce);
        } catch (AuthenticationException ae) {
            throw new ProxyConnectException("Couldn't authenticate against proxy - Check username/password (and domain/workstation if using NTLM)", ae);
        } catch (Throwable t) {
            // Any other failure is also turned into ProxyConnectException, keeping the original as
            // the cause.
            throw new ProxyConnectException("Couldn't authenticate to proxy: " + t.getMessage(), t);
        }
    }


    /**
     * Logs each handler name and class in the pipeline at debug level, so the removal of the proxy
     * handlers can be confirmed.
     */
    private void dumpChannel(Channel channel) {
        log.log(LogService.LOG_DEBUG, "*************** Netty Channel Dump"); // dump to debug

        for (Map.Entry<String, ChannelHandler> handlers : channel.pipeline()) {
            log.log(LogService.LOG_DEBUG, String.format("  %s -> %s", handlers.getKey(), handlers.getValue().getClass().getName()));
        }
        log.log(LogService.LOG_DEBUG, "*************** Netty Channel Dump");
    }

    /**
     * Make a Netty HttpRequest meet the requirements of a Apache HttpRequest obj
     *
     * @param request the HttpRequest to wrap.
     * @return a pseudo apache wrapped obj of HttpRequest
     */
    private static org.apache.http.HttpRequest nettyToApache(final HttpRequest request) {
        return new org.apache.http.HttpRequest() {
            @Override
            public RequestLine getRequestLine() {
                // The request line is rebuilt from the Netty request on every call; for the
                // CONNECT above it is, for example, "CONNECT example.com:443 HTTP/1.1".
                return new BasicRequestLine(request.method().name(), request.uri(), getProtocolVersion());
            }

            @Override
            public ProtocolVersion getProtocolVersion() {
                return new ProtocolVersion(request.protocolVersion().protocolName(), request.protocolVersion().majorVersion(), request.protocolVersion().minorVersion());
            }

            @Override
            public boolean containsHeader(String name) {
                return request.headers().contains(name);
            }

            @Override
            public Header[] getHeaders(String name) {
                List<Header> returnList = new ArrayList<Header>();
                for (Map.Entry<String, String> header : request.headers()) {
                    // Names are matched here with case-sensitive equals, whereas containsHeader
                    // goes through Netty's own lookup.
                    if (header.getKey().equals(name)) {
                        returnList.add(new BasicHeader(header.getKey(), header.getValue()));
                    }
                }
                return returnList.toArray(new Header[returnList.size()]);
            }

            @Override
            public Header getFirstHeader(String name) {
                // Always returns a header object; when the name is absent, its value is null.
                String value = request.headers().get(name);
                return new BasicHeader(name, value);
            }

            @Override
            public Header getLastHeader(String name) {
                // Returns the same header as getFirstHeader, that is, Netty's get value for the
                // name.
                return getFirstHeader(name);
            }

            @Override
            public Header[] getAllHeaders() {
                // The array is sized from the header count and filled in iteration order.
                Header[] headers = new Header[request.headers().size()];
                int i = 0;
                for (Map.Entry<String, String> entry : request.headers()) {
                    headers[i++] = new BasicHeader(entry.getKey(), entry.getValue());
                }
                return headers;
            }

            @Override
            public void addHeader(Header header) {
                request.headers().add(header.getName(), header.getValue());
            }

            @Override
            public void addHeader(String name, String value) {
                request.headers().add(name, value);
            }

            @Override
            public void setHeader(Header header) {
                request.headers().set(header.getName(), header.getValue());
            }

            @Override
            public void setHeader(String name, String value) {
                request.headers().set(name, value);
            }

            @Override
            public void setHeaders(Header[] headers) {
                // Each set replaces earlier values, so when the array repeats a name, only the
                // last value remains.
                for (Header header : headers) {
                    request.headers().set(header.getName(), header.getValue());
                }
            }

            @Override
            public void removeHeader(Header header) {
                request.headers().remove(header.getName());
            }

            @Override
            public void removeHeaders(String name) {
                request.headers().remove(name);
            }

            @Override
            public HeaderIterator headerIterator() {
                // Iterates over the list returned by entries(); remove acts on that list.
                final List<Map.Entry<String, String>> entries = request.headers().entries();
                final Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                return new HeaderIterator() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Header nextHeader() {
                        Map.Entry<String, String> entry = iterator.next();
                        return new BasicHeader(entry.getKey(), entry.getValue());
                    }

                    @Override
                    public Object next() {
                        return nextHeader();
                    }

                    @Override
                    public void remove() {
                        iterator.remove();
                    }
                };
            }

            @Override
            public HeaderIterator headerIterator(String name) {
                // Gives one header per value of the name, in the order getAll returns them.
                final List<String> headers = request.headers().getAll(name);
                final Iterator<String> iterator = headers.iterator();
                return new HeaderIterator() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Header nextHeader() {
                        return new BasicHeader(name, iterator.next());
                    }

                    @Override
                    public Object next() {
                        return nextHeader();
                    }

                    @Override
                    public void remove() {
                        iterator.remove();
                    }
                };
            }

            @Override
            public HttpParams getParams() {
                // Parameters come from the uri's query string. The CONNECT target
                // "example.com:443" has no "?", so it yields none. For "?a=1&a=2", setParameter
                // overwrites, so a ends as "2".
                QueryStringDecoder dec = new QueryStringDecoder(request.uri());
                BasicHttpParams params = new BasicHttpParams();
                for (Map.Entry<String, List<String>> entries : dec.parameters().entrySet()) {
                    String key = entries.getKey();
                    List<String> values = entries.getValue();
                    for (String value : values) {
                        params.setParameter(key, value);
                    }
                }
                return params;
            }

            // getParams rebuilds parameters from the uri on every call, so nothing passed here is
            // kept.
            @Override
            public void setParams(HttpParams params) {

            }
        };
    }
}
