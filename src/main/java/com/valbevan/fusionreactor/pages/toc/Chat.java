/*
 * Serves the "chat" page: it fetches a script from a remote chat service over HTTP and returns it
 * as JSON, with the script Base64-encoded and the license key and account name filled in.
 * doCommand calls getChatCode when no script is held, keeps the result in the code field, and on
 * the next call reuses it once and then clears it. OSGi supplies the services through the
 * bind/unbind pairs, and getChatCode copies the volatile fields into locals before checking them.
 * Missing services or a failed request leave the script empty instead of throwing.
 */
package com.valbevan.fusionreactor.pages.toc;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.pages.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.api.IMetaInfo;
import com.valbevan.fusionreactor.plugin.api.IODLServerMeta;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.toolkit.Base64Coder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Chat extends PageContributorImpl {
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private volatile ILicense licenseService;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private volatile LogService logService;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private volatile ISessionProvider sessionProviderService;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private volatile IHttpFetcherService httpService;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private volatile IConfiguration configService;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IODLServerMeta metaData;
  /**
   * Null when the system property is unset or not a valid integer; the builder then gets no
   * timeout.
   */
  private final Integer TIMEOUT = Integer.getInteger("fr.chat.service.timeout");
  private final String CHAT_SERVICE_ENDPOINT =
          System.getProperty("fr.chat.service.endpoint", System.getProperty("fr.cloud.endpoint", "https://api.fusionreactor.io") + "/chat/");

  /**
   * Empty means the next doCommand fetches; non-empty means a fetched script is waiting to be
   * reused once.
   */
  private String code = "";


  @Override protected String getPageId() {
    return "chat";
  }

  @Override public void doCommand() throws Exception {
    // Trace: call one finds code empty, fetches, and keeps the result; call two finds it set,
    // reuses it and clears it. If a fetch returns "", every following call fetches again.
    boolean remove = false;

    // Fetch the code on one call, reuse and clear it on the next
    if (code.equals("")) {
      code = getChatCode();
    } else {
      remove = true;
    }

    // The component replaces placeholders in its own String reference, so the held script keeps
    // its raw placeholders for the reuse.
    ChatComponent chatComponent = new ChatComponent(code, licenseService, metaData);

    setPageString(chatComponent.toJSONString());

    if (remove) {
      code = "";
    }
  }

  /**
   * Returns the response body only for status 200, otherwise "" after logging.
   */
  private String getChatCode() throws IOException {
    String result = "";

    ILicense license = licenseService;
    ISessionProvider sessionProvider = sessionProviderService;
    IHttpFetcherService http = httpService;
    IConfiguration config = configService;
    LogService logger = logService;

    // The logger is left out of this check because every log call below is guarded on its own.
    if (license != null && sessionProvider != null && http != null && config != null) {
      String licenseKey = license.getLicenseKey();
      String sessionId = sessionProvider.getSessionId();

      String endpoint = CHAT_SERVICE_ENDPOINT + "v1/";
      // The session id and license key are sent as the basic-auth credential pair.
      IHttpRequestBuilder builder = http.builder(endpoint)
              .enableAuth(IHttpRequestBuilder.Auth.BASIC, sessionId, licenseKey)

              .withMethod(IHttpRequestBuilder.Method.GET);
      if (TIMEOUT != null) {
        builder.withTimeout(TIMEOUT);
      }

      if (config.getBooleanValueOrDefault("fr.http.proxy.enabled", false)) {
        builder.enableProxy();
      }

      IHttpRequest request = builder.build();

      // Try-with-resources closes the response. The catch of Throwable also covers errors raised
      // while reading or closing it.
      try (IHttpResponse response = http.execute(request)) {
        int statusCode = response.statusCode();

        // Only exactly 200 counts; any other status, including other 2xx codes, is logged and
        // yields "".
        if (statusCode == 200) {
          result = response.entityToString();
        } else if (logger != null) {
          logger.log(LogService.LOG_ERROR, String.format("Support chat code not fetched. Response status code: %d", statusCode));
        }
      } catch (Throwable t) {
        if (logger != null) {
          logger.log(LogService.LOG_ERROR, String.format("Support chat code not fetched. Error: %s", t.getMessage()));
        }
      }
    } else if (logger != null) {
      logger.log(LogService.LOG_ERROR, String.format("Cannot get required OSGi services - ILicense %s, ISessionProvider %s, IHttpFetcherService %s, IConfiguration %s", license, sessionProvider, http, config));
    }

    return result;
  }

  protected void bindLicenseService(ILicense licenseService) {
    this.licenseService = licenseService;
  }

  protected void unbindLicenseService(ILicense licenseService) {
    // The identity check keeps a late unbind of an old service from clearing a replacement that
    // was already bound.
    if (this.licenseService == licenseService) {
      this.licenseService = null;
    }
  }

  protected void bindLogService(LogService logService) {
    this.logService = logService;
  }

  protected void unbindLogService(LogService logService) {
    if (this.logService == logService) {
      this.logService = null;
    }
  }

  protected void bindSessionProviderService(ISessionProvider sessionProviderService) {
    this.sessionProviderService = sessionProviderService;
  }

  protected void unbindSessionProviderService(ISessionProvider sessionProviderService) {
    if (this.sessionProviderService == sessionProviderService) {
      this.sessionProviderService = null;
    }
  }

  protected void bindHttpService(IHttpFetcherService httpService) {
    this.httpService = httpService;
  }

  protected void unbindHttpService(IHttpFetcherService httpService) {
    if (this.httpService == httpService) {
      this.httpService = null;
    }
  }

  protected void bindConfigService(IConfiguration configService) {
    this.configService = configService;
  }

  protected void unbindConfigService(IConfiguration configService) {
    if (this.configService == configService) {
      this.configService = null;
    }
  }

  protected void bindMetaData(IODLServerMeta metaData) {
    this.metaData = metaData;
  }

  protected void unbindMetaData(IODLServerMeta metaData) {
    if (this.metaData == metaData) {
      this.metaData = null;
    }
  }

  /**
   * Builds the page JSON from one script and the current license and server metadata.
   */
  private static class ChatComponent implements IJson {
    private final ILicense licenseService;
    private final IODLServerMeta metaData;
    private String code;

    ChatComponent(String code, ILicense licenseService, IODLServerMeta metaData) {
      this.code = code;
      this.licenseService = licenseService;
      this.metaData = metaData;
    }

    // Escapes a value for use inside a single-quoted script string
    private static String escapeScriptString(String value) {
      if (value == null) {
        return null;
      }
      // Backslashes are doubled first so the backslashes added before quotes are not doubled
      // again: a'b\ becomes a\'b\\.
      return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override public String toJSONString() {
      Map<String, String> json = new HashMap<>();

      String licenseKey = "";

      ILicense license = licenseService;
      IODLServerMeta meta = metaData;

      String accountName = "";

      // getLicenseKey is read twice; a null key leaves licenseKey as "".
      if (license != null && license.getLicenseKey() != null) {
        licenseKey = license.getLicenseKey();
      }

      if (meta != null) {
        // Only the first metadata entry is examined, and it is used only when its title is exactly
        // "Account Name".
        Iterator iterator = meta.getMeta().iterator();
        if (iterator.hasNext()) {
          IMetaInfo info = (IMetaInfo) iterator.next();
          if (info.getTitle().equals("Account Name")) {
            // A null message here would be inserted by the concatenation below as the text 'null'.
            accountName = info.getMessage();
          }
        }
      }

      // Replace the placeholders in the fetched script with quoted values
      code = code.replace("data.license", "'" + escapeScriptString(licenseKey) + "'");
      // Replacement is plain text, so "data.account" is also replaced where it is the prefix of a
      // longer name such as "data.accountId".
      code = code.replace("data.account", "'" + escapeScriptString(accountName) + "'");

      // Base64 carries the script as a single opaque JSON string value, with no JSON escaping
      // needed.
      json.put("code", Base64Coder.encodeString(code));
      json.put("type", "inject");

      return SerializeJson.serialize(json).toString();

    }
  }
}
