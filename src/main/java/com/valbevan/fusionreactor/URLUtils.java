package com.valbevan.fusionreactor;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Helpers for URLs that carry credentials as user-info (http://user:password@host/...).
 */
public final class URLUtils {

    private URLUtils() {
    }

    /**
     * @return the percent-decoded user name, or null without user-info
     */
    public static String getUsername(URL url) {
        String info = url.getUserInfo();
        if (info == null) {
            return null;
        }
        int colon = info.indexOf(':');
        return decode(colon < 0 ? info : info.substring(0, colon));
    }

    /**
     * @return the percent-decoded password, or null if the user-info has none
     */
    public static String getPassword(URL url) {
        String info = url.getUserInfo();
        return info == null || info.indexOf(':') < 0 ? null : decode(info.substring(info.indexOf(':') + 1));
    }

    /**
     * The URL without its user-info.
     */
    public static URL getURLWithoutAuthority(URL url) {
        return rebuild(url, null, url.getFile());
    }

    /**
     * The URL as text, with the user name but without the password.
     */
    public static String getUrlForDisplay(URL url) {
        String info = url.getUserInfo();
        return rebuild(url, info == null ? null : info.split(":", 2)[0], url.getFile()).toString();
    }

    /**
     * The URL with its path and query percent-decoded; the user-info stays encoded, so that a
     * decoded ':' or '@' cannot change its meaning.
     */
    public static URL getDecodedUrl(URL url) {
        return rebuild(url, url.getUserInfo(), decode(url.getPath()) + (url.getQuery() != null ? "?" + decode(url.getQuery()) : ""));
    }

    /**
     * A hash of the whole URL, user-info included (URL.hashCode leaves the user-info out).
     */
    public static long getCompositeHashcode(URL url) {
        return ((long) url.toString().hashCode() << 32) | (String.valueOf(url.getUserInfo()).hashCode() & 0xffffffffL);
    }

    private static URL rebuild(URL url, String userInfo, String file) {
        try {
            return new URL(url.getProtocol() + "://" + (userInfo != null ? userInfo + "@" : "") + url.getHost()
                    + (url.getPort() != -1 ? ":" + url.getPort() : "") + file + (url.getRef() != null ? "#" + url.getRef() : ""));
        } catch (MalformedURLException e) {
            return url;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
