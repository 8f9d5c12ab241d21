/*
 * Serves the uem.js script as a gzip-compressed HTTP response. response() calls getUEMFile(),
 * which prefers a copy under the configured html_path and otherwise asks the IHTMLProvider found
 * through OsgiServiceFinder, gzipping either source in memory. A null stream becomes a 500
 * plain-text response.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.http.Response;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class UEMServe {

  public static final String UEM_FILE = "/episodes/uem.js";

  /**
   * A uem.js under the configured html_path takes precedence. Otherwise the bytes come from the
   * HTML provider. Either holds plain JavaScript, compressed here. Read failures, or no HTML
   * provider, return null.
   */
  public static InputStream getUEMFile() {
    InputStream is = null;
    IConfiguration configuration = OsgiServiceFinder.find(IConfiguration.class);
    // fileExists returns false when no configuration is found, so a missing IConfiguration falls
    // through to the provider.
    if (!fileExists(configuration)) {
      IHTMLProvider provider = OsgiServiceFinder.find(IHTMLProvider.class);
      if (provider == null) return null;
      byte[] fileFromCache;
      try {
        fileFromCache = FileUtils.gzipCompress(provider.getFile(UEM_FILE));
      } catch (IOException e) {
        return null;
      }

      is = new ByteArrayInputStream(fileFromCache);
    } else {
      // If the file disappears between the existence check and this read, Files.readAllBytes
      // throws an IOException and the method returns null.
      File home = new File(configuration.getStringValue("html_path"));
      File file = new File(home, UEM_FILE);
      try {
        is = new ByteArrayInputStream(FileUtils.gzipCompress(Files.readAllBytes(file.toPath())));
      } catch (IOException e) {
        return null;
      }
    }
    return is;
  }

  private static boolean fileExists(IConfiguration configuration) {
    if (configuration == null) {
      return false;
    }
    File home = new File(configuration.getStringValue("html_path"));
    File file = new File(home, UEM_FILE);
    // This checks only that the file exists, not that it can be read; an unreadable file surfaces
    // later as an IOException.
    return file.exists();
  }

  public static Response response() {
    InputStream is = getUEMFile();
    if (is == null) {
      return new Response("500 Internal Server Error", "text/plain", "ERROR: Failed to read file.");
    }
    Response response = new Response("200 OK", "application/x-javascript", is);
    // getUEMFile gives the script gzip-compressed, whichever source holds it.
    response.addHeader("Content-Encoding", "gzip");
    return response;
  }

}
