/* Stand-in for the digest library's authenticator (com.valbevan.icc.digestauth): HTTP Digest
   (RFC 7616) with MD5 and qop=auth, or no qop; each nonce carries its issue time, signed with the
   secret, and is accepted for five minutes (after that the challenge says stale=true). */
package com.valbevan.icc.digestauth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates digest authenticators; registered as the IDigestAuthenticatorFactory service.
 */
public class DigestAuthenticatorFactory implements IDigestAuthenticatorFactory
{
    private static final long NONCE_LIFETIME = 5 * 60 * 1000L;
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))");

    public IDigestAuthenticator getDigestAuthenticator(final IPrincipalSupplier principals, final String realm, String secret)
    {
        final String key = String.valueOf(secret);
        return new IDigestAuthenticator()
        {
            public IResponse process(IRequest request)
            {
                String auth = header(request.getHeaders(), "Authorization");
                Map<String, String> p = auth != null && auth.regionMatches(true, 0, "Digest ", 0, 7) ? parse(auth.substring(7)) : null;
                boolean stale = false;
                if (p != null && realm.equals(p.get("realm")) && p.get("username") != null && p.get("nonce") != null
                    && p.get("response") != null && sameUri(p.get("uri"), request.getPath()))
                {
                    IPrincipal principal = principals.getPrincipal(p.get("username"));
                    long issued = issued(p.get("nonce"), key);
                    if (principal != null && principal.getPassword() != null && issued >= 0
                        && p.get("response").equalsIgnoreCase(expected(principal, realm, request.getMethod(), p)))
                    {
                        if (System.currentTimeMillis() - issued <= NONCE_LIFETIME)
                        {
                            return new Result(true, Collections.<String, String>emptyMap());
                        }
                        stale = true;
                    }
                }
                String ts = Long.toHexString(System.currentTimeMillis());
                Map<String, String> challenge = new HashMap<String, String>();
                challenge.put("WWW-Authenticate", "Digest realm=\"" + realm + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + ts + "-"
                    + md5(ts + ":" + key) + "\"" + (stale ? ", stale=true" : ""));
                return new Result(false, challenge);
            }
        };
    }

    /** The expected response digest, or "" for an unsupported qop. */
    private static String expected(IPrincipal principal, String realm, String method, Map<String, String> p)
    {
        String ha1 = md5(principal.getName() + ":" + realm + ":" + principal.getPassword());
        String ha2 = md5(method.toUpperCase() + ":" + p.get("uri"));
        String qop = p.get("qop");
        if (qop == null)
        {
            return md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        }
        return "auth".equals(qop) ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2) : "";
    }

    /** The issue time of a nonce made here with this secret, else -1. */
    private static long issued(String nonce, String key)
    {
        int dash = nonce.indexOf('-');
        try
        {
            return dash > 0 && md5(nonce.substring(0, dash) + ":" + key).equals(nonce.substring(dash + 1))
                ? Long.parseLong(nonce.substring(0, dash), 16) : -1;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /** The digest uri names the requested path; a query on it is allowed. */
    private static boolean sameUri(String uri, String path)
    {
        return uri != null && path != null && stripped(uri).equalsIgnoreCase(stripped(path));
    }

    private static String stripped(String uri)
    {
        int scheme = uri.indexOf("://");
        if (scheme >= 0)
        {
            int slash = uri.indexOf('/', scheme + 3);
            uri = slash < 0 ? "/" : uri.substring(slash);
        }
        int q = uri.indexOf('?');
        return q < 0 ? uri : uri.substring(0, q);
    }

    private static String header(Map headers, String name)
    {
        if (headers == null)
        {
            return null;
        }
        for (Object o : headers.entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            if (name.equalsIgnoreCase(String.valueOf(e.getKey())) && e.getValue() != null)
            {
                return String.valueOf(e.getValue());
            }
        }
        return null;
    }

    private static Map<String, String> parse(String params)
    {
        Map<String, String> map = new HashMap<String, String>();
        Matcher m = PARAM.matcher(params);
        while (m.find())
        {
            map.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        return map;
    }

    private static String md5(String s)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static class Result implements IResponse
    {
        private final boolean authenticated;
        private final Map<String, String> headers;

        Result(boolean authenticated, Map<String, String> headers)
        {
            this.authenticated = authenticated;
            this.headers = headers;
        }

        public boolean isAuthenticated()
        {
            return authenticated;
        }

        public Map<String, String> getHeaders()
        {
            return headers;
        }
    }
}
