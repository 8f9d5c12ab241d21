/*
 * Checks two helpers the page tracker relies on. The first test builds a netty form POST, wraps it
 * in the bridge's request classes, and calls the private body-parameter extractor through
 * reflection. The second test serves the landing template while no file provider is present, with
 * the configuration static swapped in and restored around the call.
 */
package com.valbevan.fusionreactor.filter.osgi;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.config.osgi.TestConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.http.HTTP;
import com.valbevan.fusionreactor.http.HttpServletRequestProxy;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import net.javaforge.netty.servlet.bridge.impl.HttpServletRequestImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Form values of a bridged (netty) request body; the files it serves.
 */
public class PageTrackerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The body decoder already decodes: "%2B" gives "+" and "%25" gives "%", not a space or an error. */
    @Test
    public void bridgedBodyValuesAreDecodedOnce() throws Exception
    {
        // The body's percent escapes stand for "+" and "%".
        FullHttpRequest netty = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/fr/reactor.htm?p=login",
                Unpooled.copiedBuffer("a=x%2By&b=100%25", StandardCharsets.UTF_8));
        // Only a form content type makes the body parse as parameters.
        netty.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/x-www-form-urlencoded");
        // The method is private static, so it is reached through reflection and invoked with a
        // null receiver.
        Method extract = PageTracker.class.getDeclaredMethod("extractAdditionalBodyParameters", HttpServletRequestProxy.class, Map.class);
        extract.setAccessible(true);
        Map<String, String> parameters = new HashMap<String, String>();
        // The netty request is wrapped the same way a bridged request arrives.
        extract.invoke(null, new HttpServletRequestProxy(new HttpServletRequestImpl(netty, null)), parameters);
        // Decoding once turns "x%2By" into "x+y". A second decode would turn that "+" into a
        // space.
        assertEquals("x+y", parameters.get("a"));
        // A second decode of "100%" would find a dangling "%".
        assertEquals("100%", parameters.get("b"));
    }

    /** The landing template asked for before the file provider is there answers an error. */
    @Test
    public void landingPageWithoutProviderIsAnError() throws Exception
    {
        // Saved and restored in finally, since the static is shared with other tests.
        IConfiguration saved = FusionReactor.configuration;
        FusionReactor.configuration = TestConfiguration.start(folder.getRoot());
        try {
            // With no file provider present, the landing template answers 500 rather than a page.
            assertEquals("500 Internal Server Error", HTTP.serveFile("findex.htm", new HashMap(), folder.getRoot(), false).getStatus());
        }
        finally {
            FusionReactor.configuration = saved;
        }
    }
}
