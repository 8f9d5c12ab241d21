package com.valbevan.fusionreactor.http;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.osgi.IHTMLResource;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.toolkit.HTTPConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessControlException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers that serve the UI's files over HTTP and format HTTP dates. The provider,
 * configuration, version and start time are looked up lazily and kept in static fields.
 */
public class HTTP {
    /**
     * maxmimum cache time in seconds
     */
    public static final int CACHE_TIME_IN_SECONDS = 60;

    /**
     * name of the index page template, served for uris starting with "findex"
     */
    public static final String INDEX = "findex.htm";

    private static final byte CR = (byte) '\r';

    /**
     * The byte -1 widens to the int -1 when compared with read()'s result, so this matches end of
     * stream and no data byte.
     */
    private static final byte EOS = (byte) -1;

    /**
     * constant for line ending signal
     */
    private static final byte LF = (byte) '\n';

    /**
     * constant for the maximum line length
     */
    private static final int MAX_LINE_LENGTH = 4096;

    /**
     * Looked up in the request header map with exactly this spelling.
     */
    private static final String IF_MODIFIED_HEADER = "If-Modified-Since";

    private static IConfiguration config = null;

    private static IHTMLProvider provider;
    private static String version;

    /**
     * A null lookup result is not stored, so every call retries until the provider service is
     * found.
     */
    private static IHTMLProvider getProvider() {
        if(provider == null){
            provider = OsgiServiceFinder.find(IHTMLProvider.class);
        }
        return provider;
    }

    /**
     * get the fusionreactor version number
     */
    private static String getVersion() {
        // Stays null, and is retried on the next call, while FRAPI or its version is unavailable.
        if(version == null) {
            FRAPI frapi = FRAPI.getInstance();
            if(frapi != null) {
                version = frapi.getFRVersion().getVersion();
            }
        }
        return version;
    }

    /**
     * Like getProvider, a missing service is looked up again on every call.
     */
    private static IConfiguration getConfig() {
        if(config == null){
            config = OsgiServiceFinder.find(IConfiguration.class);
        }
        return config;
    }

    /**
     * Serves file from homeDir and its' subdirectories (only). Uses only URI, ignores all headers and Http parameters.
     *
     * @param uri the uri to generate the file from
     * @param header All headers from the request
     * @param homeDir the hoem directory - which forms the sandbox
     * @param allowDirectoryListing if we allow directorys to be listed. Just gets passed to the serveFileFromDisk method
     *
     * @return the webserver response
     */
    public static Response serveFile(String uri, Map header, File homeDir, boolean allowDirectoryListing) {
        Response res = null;

        // strip leading /'s if we have any
        while(uri.startsWith("/")){
            uri = uri.substring(1);
        }

        // Any uri with this prefix gets the index template. The part from the last dot becomes
        // ajaxFile: "findex.a.b" gives ".b". With no dot the index is 0, so "findexabc" is passed
        // whole.
        if(uri.startsWith("findex")) {
            // if no . was found then increment so we grab the whole thing
            int dot = uri.lastIndexOf('.');
            if(dot == -1) {
                dot++;
            }
            return serveIndexFile(homeDir, uri.substring(dot), header);
        }

        // check for the file (or its .gz variant) below the home directory
        File file = fileExistsOnDisk(uri, homeDir);
        // If yes... then go ahead and return it from the disk
        if(file != null) {
            // The file may be the ".gz" sibling rather than the literal uri.
            res = serveFileFromDisk(uri, header, file, allowDirectoryListing);
            return res;
        }

        // we do not have a file, so attempt to get it over the osgi provider
        IHTMLProvider htmlProvider = getProvider();
        if(htmlProvider == null){
            return new Response("500 Internal Server Error", "text/plain", "ERROR: HTML Resource provider not found.");
        }

        IHTMLResource resource = null;
        try {
            // FileNotFoundException must be caught before IOException because it is a subclass. It
            // maps to 404, other read errors to 500 and denied access to 403.
            resource = htmlProvider.getFileStream(uri);
        } catch(FileNotFoundException e) {
            return new Response("404 Not Found", "text/plain", "NOTFOUND: File not found.");
        } catch(IOException e) {
            return new Response("500 Internal Server Error", "text/plain", "ERROR: Failed to read file: " + e.toString());
        } catch(AccessControlException e) {
            // access to the resource was denied
            return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Not allowed to serve this file.");
        }

        // in the instance we don't have a file or something was not passsed back, default to not found
        if(resource == null) {
            return new Response("404 Not Found", "text/plain", "NOTFOUND: File not found.");
        }

        String mimeType = getMimeType(uri);
        String status = "200 OK";

        //noinspection IOResourceOpenedButNotSafelyClosed
        InputStream f = resource.getInputStream();

        // The provider's stream is handed to the Response unclosed; whoever writes the response
        // consumes it.
        res = new Response(status, mimeType, f);

        if(resource.isGzipCompressed()) {
            res.addHeader("Content-Encoding", "gzip");
        }

        // we always cache for x seconds
        res.addHeader("Cache-Control", "private, max-age=" + CACHE_TIME_IN_SECONDS + ", s-max-age=" + CACHE_TIME_IN_SECONDS + ", no-transform");

        // Expires is now plus 60 s (60 * 1000 = 60000 ms), matching max-age.
        res.addHeader("Expires", dateFormat(new Date(System.currentTimeMillis() + (CACHE_TIME_IN_SECONDS * 1000))));

        // Add the version to the header
        String versionString = getVersion();
        if(versionString != null){
            res.addHeader("FusionReactor-Version", versionString);
        }

        // set the X-Frame header
        String xFrame = getXFrameOpts();
        // An empty string means the option is disabled or unset, so no header is sent.
        if(!xFrame.isEmpty()){
            res.addHeader("X-Frame-Options", xFrame);
        }
        return res;
    }

    /**
     * Formatted start time, cached after the first lookup that finds the configuration.
     */
    private static String START_TIME = null;

    /**
     * Get the start time of the plugin in the provided format.
     */
    public static String getStartTime() {
        if(START_TIME == null){
            IConfiguration c = getConfig();
            // Without configuration the current time is returned and nothing is cached, so later
            // calls try again.
            if(c == null){
                return dateFormat(new Date());
            }
            // The configured value is taken as epoch milliseconds.
            START_TIME = dateFormat(new Date(c.getLongValue("server.start.time")));
        }
        return START_TIME;
    }

    /**
     * Serves the index template with its placeholders filled in. A copy in the home directory wins
     * over the provider's copy. The result is never cached by the client because the values can
     * change.
     */
    private static Response serveIndexFile(File home, String ajaxFile, Map header) {
        Response r = null;
        String jsInstanceName;
        String reactorVersion;

        // The instance name below comes from this configuration, so the page is not served without
        // it.
        if(FusionReactor.configuration == null) {
            return new Response("404 Not Found");
        }

        reactorVersion = getVersion();
        jsInstanceName = FusionReactor.configuration.getStringValue("name");

        String mime = "text/html";

        File findex = new File(home, INDEX);
        if(findex.exists()) {
            InputStream fis = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            String file = "";

            try {
                //noinspection IOResourceOpenedButNotSafelyClosed
                fis = new FileInputStream(findex);
                int next = fis.read();
                while(next > -1) {
                    bos.write(next);
                    next = fis.read();
                }
                bos.flush();
                byte[] result = bos.toByteArray();
                // Decoded with the platform default charset.
                file = new String(result);
            } catch(IOException e) {
                e.printStackTrace();

            } finally {
                try {
                    bos.close();
                    if(fis != null){
                        fis.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }

            // remember to make sure that you update this as well if there is every a new variable added to this list
            file = file.replace("{{ajaxFile}}", Formatter.jsEscape(ajaxFile));
            // ajaxFile and the instance name are JavaScript-escaped; the version goes in as given.
            file = file.replace("{{jsInstanceName}}", Formatter.jsEscape(jsInstanceName));
            file = file.replace("{{reactorVersion}}", reactorVersion == null ? "unavailable" : reactorVersion);
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            // Current UTC offset in milliseconds, DST included: a zone at +1 h with DST active
            // gives 3600000 + 3600000 = 7200000.
            file = file.replace("{{tz}}", String.valueOf(tz.getRawOffset() + (tz.inDaylightTime(now) ? tz.getDSTSavings() : 0)));

            r = new Response("200 OK", mime, file);
            r.addHeader("Content-length", "" + (file.getBytes().length));
            // Covers the whole body: a 100-character page gives "0-99/100".
            r.addHeader("Content-range", "0-" + (file.length()-1) + '/' + file.length());
            r.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            r.addHeader("Pragma", "no-cache");
            r.addHeader("Expires", "0");

            // Add the version to the header
            if(reactorVersion != null){
                r.addHeader("FusionReactor-Version", reactorVersion);
            }

            // set the X-Frame header
            String xFrame = getXFrameOpts();
            if(!xFrame.isEmpty()){
                r.addHeader("X-Frame-Options", xFrame);
            }
            return r;
        }

        // Read the whole file rather than an IHTMLResource stream,
        // as the placeholders are replaced in the string.
        IHTMLProvider htmlProvider = getProvider();
        if(htmlProvider == null){
            return new Response("500 Internal Server Error", "text/plain", "ERROR: HTML Resource provider not found.");
        }
        byte[] bytes;
        try {
            bytes = htmlProvider.getFile(INDEX);
        } catch(IOException e) {
            return new Response("500 Internal Server Error", "text/plain", "ERROR: Failed to read file: " + e.toString());
        } catch(AccessControlException e) {
            return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Not allowed to serve this file.");
        }

        // The provider returned no content for the template.
        if(bytes == null) {
            return new Response("404 Not Found", "text/plain", "FORBIDDEN: Reading file failed.");
        }

        String file = new String(bytes);

            // remember to make sure that you update this as well if there is every a new variable added to this list
            file = file.replace("{{ajaxFile}}", Formatter.jsEscape(ajaxFile));
            file = file.replace("{{jsInstanceName}}", Formatter.jsEscape(jsInstanceName));
            file = file.replace("{{reactorVersion}}", reactorVersion == null ? "unavailable" : reactorVersion);
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            file = file.replace("{{tz}}", String.valueOf(tz.getRawOffset() + (tz.inDaylightTime(now) ? tz.getDSTSavings() : 0)));

        r = new Response("200 OK", mime, file);
        r.addHeader("Content-length", "" + (file.getBytes().length));
        r.addHeader("Content-range", "0-" + (file.length()-1) + '/' + file.length());
        r.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        r.addHeader("Pragma", "no-cache");
        r.addHeader("Expires", "0");

        // Add the version to the header
        if(reactorVersion != null){
            r.addHeader("FusionReactor-Version", reactorVersion);
        }

        // set the X-Frame header
        String xFrame = getXFrameOpts();
        if(!xFrame.isEmpty()){
            r.addHeader("X-Frame-Options", xFrame);
        }

        return r;
    }

    /**
     * Serves file from homeDir and its subdirectories
     *
     * @param uri the desired resource to load
     * @param header All headers from the request
     * @param fileToServe the location of the file to be loaded. Note this can differ from the uri passed in.
     * @param allowDirectoryListing if we allow a dirctory listing, in the case of the file being a directory
     *
     * @return the webserver response
     */
    private static Response serveFileFromDisk(String uri, Map header, File fileToServe, boolean allowDirectoryListing) {
        // Uses '/' as separator and drops any query string: "a/b.js?v=2" becomes "a/b.js".
        uri = uri.trim().replace(File.separatorChar, '/');
        if(uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        // Prohibit getting out of current directory
        if(uri.startsWith("..") || uri.endsWith("..") || uri.contains("../")) {
            return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Won't serve ../ for security reasons.");
        }
        Response r = null;

        // Browsers get confused without '/' after the
        // directory, send a redirect.
        if(fileToServe.isDirectory()) {
            if(!uri.endsWith("/")) {
                uri = uri + "/";
                r = new Response("301 Moved Permanently", "text/html", "<html><body>Redirected: <a href=\"" + uri + "\">" + uri + "</a></body></html>");
                r.addHeader("Location", uri);
                return r;
            }
            // index.html is preferred over index.htm.
            if(new File(fileToServe, "index.html").exists()) {
                fileToServe = new File(fileToServe, "index.html");
            } else if(new File(fileToServe, "index.htm").exists()) {
                fileToServe = new File(fileToServe, "index.htm");
            }
        }

        try {
            // Get MIME type from file name extension, if possible
            String mime = null;
            // Without a dot, or with an unknown extension, the type falls back to
            // application/octet-stream.
            int dot = uri.lastIndexOf('.');
            if(dot >= 0) {
                mime = getMimeType(uri);
            }
            if(mime == null) {
                mime = "application/octet-stream";
            }

            // Support (simple) skipping:
            long startFrom = 0;
            // Only the start offset of a "bytes=" range is used: "bytes=500-999" gives 500 and the
            // end is ignored. A value that doesn't parse leaves 0.
            String range = (String) header.get("Range");
            if(range != null) {
                if(range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    if(minus > 0) {
                        range = range.substring(0, minus);
                    }
                    try {
                        startFrom = Long.parseLong(range);
                    } catch(NumberFormatException nfe) {
                    }
                }
            }

            // We have an if modified since header, check the date...
            if((header.get(IF_MODIFIED_HEADER) != null) && !isFileNewerThan(fileToServe, (String) header.get(IF_MODIFIED_HEADER))) {
                r = new Response("304 Not Modified", "text/html", "");
            } else {
                //noinspection IOResourceOpenedButNotSafelyClosed
                FileInputStream fis = new FileInputStream(fileToServe);
                fis.skip(startFrom);

                r = new Response("200 OK", mime, fis);
                // For a 1000-byte file starting at 500 this is 500, with range "500-999/1000".
                r.addHeader("Content-length", "" + (fileToServe.length() - startFrom));
                r.addHeader("Content-range", "" + startFrom + "-" + (fileToServe.length() - 1) + "/" + fileToServe.length());
                // Last-Modified is the server start time, not the file's timestamp, so it stays
                // the same for the life of the process.
                r.addHeader("Last-Modified", getStartTime());

                // we always cache for x seconds
                r.addHeader("Cache-Control", "private, max-age=" + CACHE_TIME_IN_SECONDS + ", s-max-age=" + CACHE_TIME_IN_SECONDS + ", no-transform");
                r.addHeader("Expires", dateFormat(new Date(System.currentTimeMillis() + (CACHE_TIME_IN_SECONDS * 1000))));

                // Add the version to the header
                String versionString = getVersion();
                if(versionString != null){
                    r.addHeader("FusionReactor-Version", versionString);
                }

                // set the X-Frame header
                String xFrame = getXFrameOpts();
                if(!xFrame.isEmpty()){
                    r.addHeader("X-Frame-Options", xFrame);
                }

                // add the gzip header if needed
                addGzipHeader(fileToServe, r);

                return r;
            }
        } catch(IOException ioe) {
            // Any read failure, including a missing file, is reported as 403.
            r = new Response("403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed.");
        }

        return r;
    }

    /**
     * Get the X-Frame options from the configuration
     */
    private static String getXFrameOpts() {
        IConfiguration c = getConfig();
        if(c == null){
            return "";
        }
        String s = c.getStringValue("request.xframeopts.frui");
        // The value "Disabled", or no value, sends no X-Frame-Options header.
        if (s == null || s.equals("Disabled"))
            return "";
        return s;
    }

    /**
     * Adds the correct encoding header to the Response object for gzip files
     */
    public static void addGzipHeader(File fileServed, Response response) {
        if(fileServed.getName().endsWith(".gz")) {
            response.addHeader("Content-Encoding", "gzip");
        }
    }

    /**
     * Checks if thw filename is on the disk. Looks for name and name.gz. Returns which ever is found. The plain name is
     * checked first
     *
     * @param uri the fileName to be looked for
     * @param homeDir The sandbox to search in
     *
     * @return The file itself, or null if not present
     */
    public static File fileExistsOnDisk(String uri, File homeDir) {
        if(!isBelowBase(uri)) {
            return null;
        }
        File resFile = new File(homeDir, uri);
        // The plain name is checked first; "app.js" falls back to "app.js.gz".
        return resFile.exists() ? resFile : new File(homeDir, uri + ".gz").exists() ? new File(homeDir, uri + ".gz") : null;
    }

    /**
     * Checks that a relative path, once normalized, has no root and does not climb above its base directory
     */
    private static boolean isBelowBase(String uri) {
        try {
            // Normalizing resolves "..": "a/../b" becomes "b" and is accepted, while "a/../../b"
            // becomes "../b" and is rejected. Paths the filesystem cannot represent throw and
            // count as outside.
            Path p = Paths.get(uri).normalize();
            return p.getRoot() == null && !p.isAbsolute() && !p.startsWith("..");
        } catch(InvalidPathException e) {
            return false;
        }
    }

    /**
     * Get MIME type from file name
     */
    public static String getMimeType(String uri) {
        String extension = getFileExtension(uri);
        // A compressed file takes the type of its inner extension: "app.js.gz" gives "js".
        if(extension.equalsIgnoreCase("gzip") || extension.equalsIgnoreCase("gz")) {
            // grab the actual file mime type
            String uriSub = uri.substring(0, uri.lastIndexOf('.'));
            extension = getFileExtension(uriSub);
        }
        return HTTPConstants.getMimiType(extension);
    }

    /**
     * Get filename extension
     */
    public static String getFileExtension(String uri) {
        // With no dot lastIndexOf is -1, so the whole string is returned: "README" gives "README".
        return uri.substring(uri.lastIndexOf(".") + 1);
    }

    /**
     * Parse a date-string in the format used by HTTP headers
     *
     * @throws ParseException
     */
    public static Date dateParse(String hdr) throws ParseException {
        return threadLocalDateFormatter.get().parse(hdr);
    }

    /**
     * Format a date representation into the HTTP header format
     */
    public static String dateFormat(Date date) {
        return threadLocalDateFormatter.get().format(date);
    }

    /**
     * Read the next line from a data stream as a String, or null once the end of the stream is reached
     */
    public static String readLine(BufferedInputStream in) throws IOException {
        // A line ends at CRLF, a lone LF or a lone CR. Reaching end of stream returns null. Bytes
        // are decoded with the platform default charset.
        byte[] buf = new byte[MAX_LINE_LENGTH];
        int c, n = 0;

        while(true) {
            c = in.read();
            if(c == EOS) {
                return null;
            }
            if(c == CR) {
                // After a lone CR, mark/reset pushes the peeked byte back so it starts the next
                // line.
                in.mark(1);
                c = in.read();
                if(c == LF) {
                    break;
                }
                in.reset();
            }
            if((c == CR) || (c == LF)) {
                break;
            }
            buf[n++] = (byte) c; // Here, cast is needed
        }

        return new String(buf, 0, n);
    }

    /**
     * Reads a license file requested during the installation of the plugin. Skips the leading boundary and part
     * headers and strips the closing boundary string.
     */
    public static byte[] retrieveLicense(BufferedInputStream in) throws IOException {
        // Layout assumed: boundary line, then three lines (part headers and the blank line) that
        // are skipped, then the file body.
        String bnd;
        bnd = readLine(in);
        readLine(in);
        readLine(in);
        readLine(in);

        int read = 0;
        // 4 MiB = 4194304 bytes, the most a single read here can return.
        byte[] buf = new byte[1024 * 1024 * 4];

        read = in.read(buf);

        // ignore last read boundary
        int inputLength = read - (bnd.length() + 6);

        FusionReactor.debug("Received " + read + " bytes.");
        FusionReactor.debug("Input length= " + inputLength);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(buf, 0, inputLength);
        bos.close();
        return bos.toByteArray();

    }

    /**
     * Check if the file was modified since the supplied date
     */
    public static boolean isFileNewerThan(File file, String date) {
        try {
            Date d = dateParse(date);
            // Cut to whole seconds because HTTP dates carry no milliseconds: 1700000000123 becomes
            // 1700000000000. A change within the same second as the header date counts as not
            // newer.
            Date f = new Date(file.lastModified() / 1000 * 1000);
            int cmp = f.compareTo(d);
            return cmp > 0; // true if the file was modified after the given date
        } catch(Exception pe) {
            return true; // treat an unparsable date as modified
        }
    }

    /**
     * Per-thread formatter for HTTP header dates
     */
    private static final ThreadLocal<DateFormat> threadLocalDateFormatter = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return simpleDateFormat;
        }

        @Override
        public void remove() {
            super.remove();
        }

        @Override
        public void set(DateFormat value) {
            super.set(value);
        }

        @Override
        public DateFormat get() {
            return super.get();
        }
    };
}
