/*
 * Checks that a request for the servlet's bare path is redirected and then ends. A single
 * recording handler backs both the proxied request and the proxied response. The test compares the
 * full, ordered list of calls the servlet made on the two objects.
 */
package com.valbevan.fusionreactor.filter.osgi;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * The servlet's redirect of the bare path.
 */
public class FusionReactorOSGIServletTest
{
    /** After redirecting the bare path to findex.htm nothing more is written to the response. */
    @Test
    public void barePathRedirectEndsTheRequest() throws Exception
    {
        // One list for both objects, so the order of calls across request and response is kept.
        final List<String> calls = new ArrayList<String>();
        InvocationHandler recorder = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                // Each entry is the method name, followed by its arguments when there are any.
                calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                // Only getRequestURI answers, with the bare path "/fr"; every other call returns
                // null.
                return method.getName().equals("getRequestURI") ? "/fr" : null;
            }
        };
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletRequest.class }, recorder);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { HttpServletResponse.class }, recorder);
        // The second argument "/fr" is the same path the request asks for.
        new FusionReactorOSGIServlet("FR", "/fr", false).service(request, response);
        // setContentType is the only call after the redirect, so nothing is written to the
        // response body.
        assertEquals(Arrays.asList("getRequestURI", "sendRedirect[/fr/findex.htm]", "setContentType[text/html]"), calls);
    }
}
