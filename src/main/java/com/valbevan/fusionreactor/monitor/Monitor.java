/*
 * Turns federation poll results into up/down alerts for monitored servers. Each poll-complete
 * event is compared with the last status stored for the same server URL. The first event for a URL
 * only seeds a record. Later events that move between OK and a failure result go through
 * statusChange, which re-reads the monitoring.active mode and calls notifyDown or notifyUp. Those
 * run an optional per-server script, then commonNotify raises a dashboard notification and sends a
 * plain-text and templated HTML email through OSGi services, while script actions are written as
 * lines to the crash-protection log.
 */
package com.valbevan.fusionreactor.monitor;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.api.FRAPIImpl;
import com.valbevan.fusionreactor.event.FusionEvent;
import com.valbevan.fusionreactor.event.FusionEventListener;
import com.valbevan.fusionreactor.event.federation.FederationPollCompleteEvent;
import com.valbevan.fusionreactor.falsemustache.TemplateException;
import com.valbevan.fusionreactor.falsemustache.TemplateProcessor;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.federated.NoFederatedDataWorkerException;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.mailer.HTMLEMail;
import com.valbevan.fusionreactor.mailer.IMailer;
import com.valbevan.fusionreactor.mailer.MailException;
import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.pages.enterprise.helper.ServersHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class will generate alerts (runs scripts and email alerts) based on a
 * server undergoing a state change - from up to down or down to up. It
 * gives comprehensive details about the server - instance size, counts, crash
 * protection details, etc.
 * The monitoring mode may be one of 3 values (read from the monitoring.active setting):
 * <ul>
 * <li>OFF (turn monitor off)</li>
 * <li>DOWN_ONLY (generate alerts only if a server moves from 'up' to 'down')</li>
 * <li>ALL (generate alerts whenever a servers state changes, in either direction)</li>
 * </ul>
 * Note that for same states (up to up or down to down) no alert is generated.
 */
public class Monitor implements FusionEventListener {

  /**
   * Mode codes produced by decode and consumed by statusChange; decode returns -1 for unrecognised
   * text, which matches none of these cases and so raises no alerts.
   */
  public static final int MONITORING_OFF = 0;
  public static final int MONITORING_DOWN_ONLY = 1;
  public static final int MONITORING_ALL = 2;
  /**
   * Created lazily by instance(); shutdown stops event delivery but leaves this field set.
   */
  private static Monitor singleton;

  /**
   * The first call creates the monitor and registers it for events, so handle starts receiving
   * poll results from then on; each later call returns that same object without registering it
   * again.
   */
  public static Monitor instance() {
    if (singleton == null) {
      singleton = new Monitor();
      FusionReactor.addEventListener(singleton);
    }
    return singleton;
  }

  /**
   * Server monitoring - 0 is off
   * 1 is monitor for server become unreachable
   * 2 is monitor for both directions
   * <p>
   * config setting - monitoring.active
   */
  private int serverMonitoringStatus;

  public void init() {
    // Sets the starting mode from the configuration; statusChange reads the same setting again
    // whenever an alert is considered.
    String serverMonitoringString = FusionReactor.configuration.getStringValue("monitoring.active");
    this.serverMonitoringStatus = Monitor.decode(serverMonitoringString);
    // A message is logged only when the edition check passes and the mode is not OFF, or when the
    // mode is forced off below.
    if (FusionReactor.isEnterpriseEdition()) {
      if (this.serverMonitoringStatus != MONITORING_OFF) {
        FusionReactor.log("FusionReactor will monitor enterprise server status.");
      }
    } else {
      // Outside the enterprise edition the mode is forced to OFF here.
      this.serverMonitoringStatus = MONITORING_OFF;
      FusionReactor.log("FusionReactor will not monitor enterprise server status.");
    }
  }

  /**
   * Internal direction codes passed to statusChange and doScript; they are separate from the
   * MONITORING_ modes and from the federation worker status codes.
   */
  private static final int UP = 1;
  private static final int DOWN = 0;
  /**
   * Last known poll status per server, keyed by server URL; an entry is created on the first poll
   * event for a URL and then updated in place by each later event.
   */
  private final HashMap<String, ServerStatus> serverStatuses = new HashMap<>();

  /**
   * Only poll-complete events are acted on; every other event type is ignored.
   */
  public void handle(FusionEvent fe) {
    if (fe instanceof FederationPollCompleteEvent) {
      FederationPollCompleteEvent fpce = (FederationPollCompleteEvent) fe;
      handlePollCompletionEvent(fpce);
    }
  }

  /**
   * Returns null when no event has yet been seen for this URL, which handlePollCompletionEvent
   * treats as a first poll.
   */
  public ServerStatus getServerStatus(String url) {
    return serverStatuses.get(url);
  }

  /**
   * Returns the record previously stored under the URL, or null if there was none, as HashMap.put
   * does.
   */
  public ServerStatus putServerStatus(String url, ServerStatus serverStatus) {
    return serverStatuses.put(url, serverStatus);
  }

  private boolean allPollsComplete = false;

  /**
   * Compares the status in the event with the stored one for the same URL and alerts only on a
   * move between OK and one of the five failure results listed below.
   */
  private void handlePollCompletionEvent(FederationPollCompleteEvent fpce) {
    debug("Handling Poll Complete:" + fpce.toString());

    String server = fpce.getFederationPollCompleteEventPayload().getServerUrl();
    int newStatus = fpce.getFederationPollCompleteEventPayload().getWorkerStatus();

    ServerStatus ss = getServerStatus(server);

    // First event for this URL: a record is seeded, no alert is raised, and the early return skips
    // the status and time updates at the end.
    if (ss == null) {

      int serverId = fpce.getFederationPollCompleteEventPayload().getServerId();
      IServer iServer = ServersHelper.getServer(serverId);
      // The seed status comes from the data manager's current poll status for the server id, not
      // from the event, and the record starts flagged when that status is anything but OK.
      // Example: a first event for a server whose poll status is FAILING gives a record holding
      // FAILING with the flag true, and no email.
      int status = FusionReactor.federatedDataManager.getPollStatus(iServer.getId());
      ServerStatus serverStatus = new ServerStatus(iServer, status, System.currentTimeMillis(), status != FederatedDataManager.WORKER_STATUS_OK);

      putServerStatus(iServer.getUrl(), serverStatus);

      return;
    }


    // poll result OK is a successful poll; FAILING, UNAUTHORIZED, EXPIRED, NOT_ENTERPRISE and LICENSE_ERR are failure results
    if (newStatus == FederatedDataManager.WORKER_STATUS_OK) {
      // Only a previous failure result counts as a change; OK after OK, or OK after a status
      // outside these five, raises nothing.
      if (ss.getStatus() == FederatedDataManager.WORKER_STATUS_FAILING ||
              ss.getStatus() == FederatedDataManager.WORKER_STATUS_UNAUTHORIZED ||
              ss.getStatus() == FederatedDataManager.WORKER_STATUS_EXPIRED ||
              ss.getStatus() == FederatedDataManager.WORKER_STATUS_NOT_ENTERPRISE ||
              ss.getStatus() == FederatedDataManager.WORKER_STATUS_LICENSE_ERR) {
        debug("Status change:  " + ss.getId() + ":  FAILED -> OK");
        // Whether an up alert is attempted and whether its script runs are decided by
        // ServerStatus; the down-notified flag is cleared once the attempt returns.
        if (ss.shouldNotifyUp()) {
          statusChange(UP, ss, ss.shouldRunScript());
          ss.setNotifiedDown(false);
        }
      }
      // These two steps run for every OK poll, alert or not; the last-seen time set here is what
      // doScript passes to the script on a later change.
      ss.incrementUpNotifications();
      ss.setLastSeenTime(fpce.getFederationPollCompleteEventPayload().getPollTime());
    } else {
      // A new status outside OK and these five raises nothing, but it is still stored at the end
      // and becomes the baseline for the next comparison.
      if (newStatus == FederatedDataManager.WORKER_STATUS_FAILING || newStatus == FederatedDataManager.WORKER_STATUS_UNAUTHORIZED ||
              newStatus == FederatedDataManager.WORKER_STATUS_EXPIRED ||
              newStatus == FederatedDataManager.WORKER_STATUS_NOT_ENTERPRISE ||
              newStatus == FederatedDataManager.WORKER_STATUS_LICENSE_ERR) {
        debug("Status change:  " + ss.getId() + ": OK -> FAILED");
        try {
          // isConnected can throw when no worker exists for the server id; that case is logged and
          // the status is still stored below.
          if (!ss.isConnected()) {
            if (ss.shouldNotifyDown()) {
              // The DOWN script runs only when the new poll result is FAILING. The other failure results
              // send the email without the script.
              statusChange(DOWN, ss, newStatus == FederatedDataManager.WORKER_STATUS_FAILING);
              // The flag is set after statusChange returns, whether or not the current mode let
              // the alert through.
              ss.setNotifiedDown(true);
            }
          }
        } catch (NoFederatedDataWorkerException nfdw) {
          FusionReactor.log("No FederatedWorkerThread found for Server ID " + ss.getId() + " (" + ss.getUrl() + ")");
        }
      }
    }
    // Storing the poll time and status after the checks makes this event the baseline for the next
    // one. Example: stored FAILING, event OK, shouldNotifyUp true: an UP change is sent, the up
    // counter grows, and the record ends holding OK with this poll's time.
    ss.setStatusTime(fpce.getFederationPollCompleteEventPayload().getPollTime());
    ss.setStatus(newStatus);
  }

  private void statusChange(int newState, ServerStatus oldStatus, boolean runScripting) {
    // The mode is re-read on each change, so an edited setting takes effect without calling init.
    // Example: DOWN_ONLY with an UP change enters the first case but sends nothing; OFF or -1
    // matches no case at all.
    String serverMonitoringString = FusionReactor.configuration.getStringValue("monitoring.active");
    this.serverMonitoringStatus = Monitor.decode(serverMonitoringString);
    try {
      switch (serverMonitoringStatus) {
        case MONITORING_DOWN_ONLY:
          if (newState == DOWN) {
            notifyDown(oldStatus, runScripting);
          }
          break;
        case MONITORING_ALL:
          if (newState == DOWN) {
            notifyDown(oldStatus, runScripting);
          } else {
            notifyUp(oldStatus, runScripting);
          }
          break;
      }
    } catch (Exception e) {
      // Any failure while running the script or building the email is logged here, so the caller
      // still goes on to store the new status.
      FusionReactor.log("Managed Server Status Change Problem", e);
    }
  }

  private void notifyDown(ServerStatus oldStatus, boolean scripting) {
    // If the server can no longer be found, only a log line is written: no script runs and no
    // email or dashboard notification is sent.
    IServer server = ServersHelper.getServer(oldStatus.getId(), true);
    if (server == null) {
      FusionReactor.log("Enterprise Dashboard: An unknown server is now unavailable.");
      return;
    }
    // The finally block sends the alert even if the script step throws.
    try {
      if (scripting) {
        doScript(DOWN, server, oldStatus);
      }
    } finally {
      // For a server named web1 with no metrics the subject ends in "UNAVAILABLE: web1/]", because
      // getSourceSystemId then returns an empty string.
      commonNotify("FusionReactor Alert [UNAVAILABLE: " + server.getName() + "/" + getSourceSystemId(server) + "]", server, false);
    }
  }

  /**
   * Returns the metrics' source system id, or an empty string when the server has no metrics yet.
   */
  private String getSourceSystemId(IServer server) {
    //this is sometimes null
    String sourceSystemId = "";
    com.valbevan.fusionreactor.metrics.Metrics metrics = server.getMetrics();
    if (metrics != null) {
      sourceSystemId = server.getMetrics().getSourceSystemId();
    }
    return sourceSystemId;
  }

  private void notifyUp(ServerStatus oldStatus, boolean scripting) {
    // The flag is cleared before the lookup, so it is reset even when the server can no longer be
    // found.
    oldStatus.setNotifiedDown(false);
    IServer server = ServersHelper.getServer(oldStatus.getId(), true);
    if (server == null) {
      FusionReactor.log("Enterprise Dashboard: An unknown server has become available.");
      return;
    }
    try {
      if (scripting) {
        doScript(UP, server, oldStatus);
      }
    } finally {
      commonNotify("FusionReactor Alert [AVAILABLE: " + server.getName() + "/" + getSourceSystemId(server) + "]", server, true);
    }
  }

  /**
   * Runs the server's configured script for an UP or DOWN change and records each outcome in the
   * crash-protection log: NOTIFY when no script is set, SCRIPTREADFAILED when the file is missing
   * or unreadable, RUNSCRIPT just before launching, and SCRIPTEXCEPTION if resolving the arguments
   * or launching throws.
   */
  private void doScript(int state, IServer server, ServerStatus oldStatus) {
    String upDownString = (state == DOWN ? "ServerDOWN" : "ServerUP");
    String upDownCmd = (state == DOWN ? "DOWN" : "UP");

    String script = server.getScript();

    // A null or blank script path means nothing runs; only the NOTIFY entry is written.
    if (script == null || script.trim().equals("")) {
      logServerProtection(server, upDownString, "NOTIFY", null);
      return;
    }

    File scriptFile = new File(script);
    // File should exist
    if (!scriptFile.exists()) {
      logServerProtection(server, upDownString, "SCRIPTREADFAILED", scriptFile.getAbsolutePath());
      FusionReactor.log("Server " + server.getId() + ", Server Monitor:  script does not exist: " + scriptFile.getAbsolutePath());
      return;
    }

    // ... and be readable
    if (!scriptFile.canRead()) {
      logServerProtection(server, upDownString, "SCRIPTREADFAILED", scriptFile.getAbsolutePath());
      FusionReactor.log("Server " + server.getId() + ", Server Monitor:  script is not readable: " + scriptFile.getAbsolutePath());
      return;
    }

    // Run the scripts
    long pid = -1;
    try {
      // The pid stays -1 when the server has no metrics.
      com.valbevan.fusionreactor.metrics.Metrics metrics = server.getMetrics();
      if (metrics != null) {
        pid = metrics.getPid();
      }

      // Resolves the host part of the server URL to an IP address; a malformed URL or an
      // unresolvable host throws into the catch below, so the script is not started.
      String ip = InetAddress.getByName(new URL(server.getUrl()).getHost()).getHostAddress();

      // Arguments in order: script path, UP or DOWN, server name, IP, pid and the stored last-seen
      // time. Example: a DOWN change for server web1 with no metrics passes DOWN, web1, its
      // resolved IP, -1 and that time.
      String[] cmdarray = new String[]{scriptFile.getAbsolutePath(), upDownCmd, server.getName(), ip, String.valueOf(pid), String.valueOf(oldStatus.getLastSeenTime())};

      // Space-joined copy used only for the log entry; because exec gets the array, a server name
      // containing spaces still reaches the script as one argument.
      String execString = "" + scriptFile.getAbsolutePath() + " " + upDownCmd + " " + server.getName() + " " + ip + " " + String.valueOf(pid) + " " + String.valueOf(oldStatus.getLastSeenTime());

      logServerProtection(server, upDownString, "RUNSCRIPT", execString);
      // The process is started and not waited on; its exit code and output are not read here.
      Runtime.getRuntime().exec(cmdarray);
    } catch (Exception e) {
      // The host log message sits in a finally block so it is written even if the crash-protection
      // log call throws.
      try {
        logServerProtection(server, upDownString, "SCRIPTEXCEPTION", scriptFile.getAbsolutePath());
      } finally {
        FusionReactor.log("Server " + server.getId() + ", Server Monitor: script not run because " + e.getMessage());
      }
    }
  }

  /**
   * This sends the dashboard notification first, then builds a plain-text body and an HTML body
   * from the server's metrics. The HTML part lists the metrics only when the server has any.
   */
  private void commonNotify(String subject, IServer server, boolean available) {
    // Link back to this monitoring instance, shown in both email bodies exactly as configured.
    String url = FusionReactor.configuration.getStringValue("email.instance.url");

    // Footer for the HTML body explaining that links may use a discovered host name and where to
    // set it.
    String hostnameMessage = "This email was generated by the Enterprise Dashboard monitor."
            + "<br>"
            + "<b>"
            + "The links in this email may have been built with a discovered hostname."
            + "<br>"
            + "If incorrect the instance hostname can be specified in the instance's FusionReactor Email Settings."
            + "</b>";
    doNotification(server, available);
    String title = "A FusionReactor instance " + (available ? "has become available" : "is now unavailable");
    // The monitored instance's link, used in both bodies and in the template headers;
    // buildRemoteURL returns the server URL unchanged.
    String remoteServerUrl = buildRemoteURL(server);
    // The plain-text alternative carries the title, names and links but none of the metrics.
    StringBuilder plainText = new StringBuilder().append(title).append('\n');
    plainText.append("Server Name: ").append(server.getName()).append('\n');
    plainText.append("Remote Computer name: ").append(getSourceSystemId(server)).append('\n');
    plainText.append("This alert was generated from : ").append(FusionReactor.configuration.getStringValue("name")).append('\n');
    plainText.append("Source Url : ").append(url).append('\n');
    plainText.append("This alert is concerning the instance at: ").append(server.getName()).append('\n');
    plainText.append("Instance Url : ").append(remoteServerUrl).append('\n');

    StringBuilder message = new StringBuilder();

    message.append("<h3 style='padding-top: 5px;'>").append(title).append("</h3>");
    message.append("<html><head><style>")
            .append("\n")
            .append("\n    dt {")
            .append("\n      float: left;")
            .append("\n      display: inline-block;")
            .append("\n      font-weight: 500;")
            .append("\n      line-height: 20px;")
            .append("\n    }")
            .append("\n")
            .append("\n    dd {")
            .append("\n      float: right;")
            .append("\n      display: inline-block;")
            .append("\n      -webkit-margin-start: 40px;")
            .append("\n      margin: 0;")
            .append("\n    }")
            .append("\n")
            .append("\n    dl {")
            .append("\n      -webkit-margin-before: 1em;")
            .append("\n      -webkit-margin-after: 1em;")
            .append("\n      -webkit-margin-start: 0px;")
            .append("\n      -webkit-margin-end: 0px;")
            .append("\n    }")
            .append("\n")
            .append("\n    .row {")
            .append("\n      display: table;")
            .append("\n      line-height: 0;")
            .append("\n      content: \\\"\\\";")
            .append("\n")
            .append("\n    }")
            .append("\n")
            .append("\n    .dlbr {")
            .append("\n      display: table;")
            .append("\n      line-height: 0;")
            .append("\n      content: \\\"\\\";")
            .append("\n      line-height: 20px;")
            .append("\n")
            .append("\n    }")
            .append("\n")
            .append("\n    .displayArea {")
            .append("\n      min-height: 100px;")
            .append("\n      padding: 10px;")
            .append("\n      display: block;")
            .append("\n      border-top: 2px solid #ddd;")
            .append("\n    }")
            .append("\n")
            .append("\n    .list {")
            .append("\n      display: block;")
            .append("\n    }")
            .append("\n")
            .append("\n    .displayArea dl.list {")
            .append("\n      width: 300px;")
            .append("\n      min-width: 300px;")
            .append("\n      font-size: 11px;")
            .append("\n      display: block;")
            .append("\n      float: left !important;")
            .append("\n    }")
            .append("\n")
            .append("\n    .displayArea dl.list .dlbr {")
            .append("\n      width: 100%;")
            .append("\n      border-bottom: 1px solid #ddd;")
            .append("\n      margin-left: 0;")
            .append("\n    }")
            .append("\n")
            .append("\n    .displayArea dl.list .dlbr.header {")
            .append("\n      border-bottom: 2px solid #ddd;")
            .append("\n      padding-top: 3px;")
            .append("\n      font-weight: bold;")
            .append("\n    }")
            .append("\n")
            .append("\n    .displayArea dl.list .dlbr.header dt {")
            .append("\n      font-weight: 700;")
            .append("\n    }")
            .append("\n  </style></head><body>")
            .append("<div id=\"displayArea\" class=\"displayArea\" style=\"display: block;\"><dl id=\"list\" class=\"list cf\" style=\"display: block;\">")
            .append("<div class=\"dlbr cf row \"><dt>FusionReactor Instance</dt><dd>").append(server.getName()).append("</dd></div>");
    // a server not polled successfully since its worker started has no metrics yet
    if (server.getMetrics() != null) {
      // All rows from here to the Recent Slow Pages row are written only when metrics exist; each
      // value is read through a fresh getMetrics() call.
      message.append("<div class=\"dlbr cf row \"><dt>License</dt><dd>").append(server.getMetrics().getLicense()).append("</dd></div>")
              .append("<div class=\"dlbr cf row\"><dt>Activation Status</dt>");
      if (server.getMetrics().isActivated()) {
        message.append("<dd>OK</dd>");
      } else {
        message.append("<dd>Not Activated</dd>");
      }
      // Crash-protection rows show recent/total firing counts, for example 2/15. Memory rows
      // divide bytes by 1024*1024 with integer division and add a fixed ".00", so 1,610,612,736
      // used bytes shows as 1536.00 MB and any fraction of a megabyte is dropped.
      message.append("</div>")
              .append("<div class=\"dlbr cf row header\"><dt>Crash Protection (Page Aborts)</dt><dd>Recent / Total</dd></div>")
              .append("<div class=\"dlbr cf row \"><dt>Request Quantity</dt><dd>").append(server.getMetrics().getRequestQuantityCrashProtectionMetric().getFiringCountsForStatusPeriod()).append("/").append(server.getMetrics().getRequestQuantityCrashProtectionMetric().getFiringCount()).append("</dd></div>")
              .append("<div class=\"dlbr cf row \"><dt>Runtime Timeout</dt><dd>").append(server.getMetrics().getRuntimeTimeoutCrashProtectionMetric().getFiringCountsForStatusPeriod()).append("/").append(server.getMetrics().getRuntimeTimeoutCrashProtectionMetric().getFiringCount()).append("</dd></div>")
              .append("<div class=\"dlbr cf row \"><dt> Low Memory</dt><dd>").append(server.getMetrics().getLowMemoryCrashProtectionMetric().getFiringCountsForStatusPeriod()).append("/").append(server.getMetrics().getLowMemoryCrashProtectionMetric().getFiringCount()).append("</dd></div>")
              .append("</div>")
              .append("<div class=\"dlbr cf row header\"><dt>Overview</dt><dd></dd></div>")
              .append("<div class=\"dlbr cf row\"><dt>Server Uptime</dt><dd>").append(server.getMetrics().getServerUptimeText()).append("</dd></div>")
              .append("<div class=\"dlbr cf row\"><dt>Current Request Count</dt><dd>").append(server.getMetrics().getCurrentRequestCount()).append("</dd></div>")
              .append("<div class=\"dlbr cf row\"><dt>Total Request Count</dt><dd>").append(server.getMetrics().getTotalRequestCount()).append("</dd></div>")
              .append("<div class=\"dlbr cf row \"><dt>Average Request Time</dt><dd>Recent: ").append(server.getMetrics().getAverageRequestTimeMillis()).append("ms</dd></div>")
              .append("<div class=\"dlbr cf row \"><dt>Used memory</dt><dd>(").append(server.getMetrics().getUsedMemoryPercentage()).append("%) ").append(server.getMetrics().getUsedMemory() / (1024L * 1024L)).append(".00 MB").append("</dd></div>")
              .append("<div class=\"dlbr cf row\"><dt>Allocated memory</dt><dd>").append(server.getMetrics().getTotalMemory() / (1024L * 1024L)).append(".00 MB").append("</dd></div>")
              .append("<div class=\"dlbr cf row\"><dt>Maximum Memory</dt><dd>").append(server.getMetrics().getMaxMemory() / (1024L * 1024L)).append(".00 MB").append("</dd></div>")
              .append("<div class=\"dlbr cf row\"><dt>Average Instance CPU</dt><dd>").append(server.getMetrics().getProcessCPUUsage()).append("%</dd></div>")
              .append("<div class=\"dlbr cf row \"><dt>Average DB Time</dt><dd>Recent: ").append(server.getMetrics().getRecentRequestMeanRuntimeMillis()).append("ms</dd></div>")
              .append("<div class=\"dlbr cf row\"><dt>Queue Size</dt><dd>").append(server.getMetrics().getQueueSize()).append("</dd></div>")
              .append("<div class=\"dlbr cf row header\"><dt>Recent</dt><dd></dd></div>")
              .append("<div class=\"dlbr cf row \"><dt>Recent Slow Pages</dt><dd>").append(server.getMetrics().getRecentSlowPages()).append("</dd></div>");
    }

    // The footer shows each URL both as link text and as the href.
    message.append("<br/><br/>This alert was generated from: ");
    message.append(FusionReactor.configuration.getStringValue("name"));
    message.append("<br/><a href='").append(url).append("'>").append(url).append("</a>");
    message.append("<br/><br/>This alert is concerning the instance at: ").append(server.getName());
    message.append("<br/><a href='").append(remoteServerUrl).append("'>").append(remoteServerUrl).append("</a>");
    message.append("<br/></br><center><font size=\"1\">").append(hostnameMessage).append("</font></center>");

    message.append("</dl> </div></body> </html>");

    // Values for the email template placeholders; content receives the StringBuilder itself rather
    // than a String.
    Map emailData = new HashMap();
    emailData.put("link", remoteServerUrl);
    emailData.put("linktext", "Instance " + server.getName() + (available ? " has become available" : " is now unavailable"));

    emailData.put("header1", "<a class=\"header\" style=\"color: #EEEEEE !important;\" href=\""+remoteServerUrl+"\" target=\"_blank\">" + server.getName() + "</a>" +
        (available ? " has become available" : " is now unavailable"));
    emailData.put("header2", "");
    // The date in the header is the time this email is built, not the poll time.
    emailData.put("header3", "Date : " + HTMLEMail.formatDate(new Date()));

    emailData.put("content", message);

    // Version string of the running software, looked up as an OSGi service and passed to the
    // template.
    IVersion version = OsgiServiceFinder.find(IVersion.class);
    emailData.put("version", version.getVersion());

    try {
      // The template is read from the classpath root; a TemplateException is logged at the end and
      // no email is sent.
      TemplateProcessor processor = new TemplateProcessor(TemplateProcessor.class.getResourceAsStream("/email-template.html"), emailData);
      String htmlEmailBody = processor.process();

      IHTMLProvider provider = OsgiServiceFinder.find(IHTMLProvider.class);
      IMailer mailer = OsgiServiceFinder.find(IMailer.class);

      // now send email out
      if (mailer == null || provider == null) {
        // Both the mailer and the HTML provider are required; the provider is used to load the
        // image attachments.
        FusionReactor.log("OSGi mail service is not available - this mail has not been sent.");
      } else {
        try {
          // Server, sender and recipients come from the crash-protection email settings; the
          // to-value may hold several addresses, which splitEmailAddresses separates.
          String cpEmailServer = FusionReactor.configuration.getStringValue("crashprotection.email.server");
          String cpEmailFrom = FusionReactor.configuration.getStringValue("crashprotection.email.address.from");
          String cpEmailTo = FusionReactor.configuration.getStringValue("crashprotection.email.address.to");

          HashMap<String, String> attachments = new HashMap<>();
          // Attachment names map to image resource paths, which getFilesAsEmailAttachments loads
          // through the provider as PNG parts.
          attachments.put("logo", "img/email/frlogo.png");
          attachments.put("help", "img/email/question-circle_ffffff_16.png");
          // With no mail server configured the email is skipped without a log entry, although the
          // dashboard notification has already been raised.
          if (cpEmailServer != null) {
            HTMLEMail htmleMail = new HTMLEMail(subject, HTMLEMail.splitEmailAddresses(cpEmailTo), cpEmailFrom, cpEmailServer, plainText.toString(), htmlEmailBody, HTMLEMail.getFilesAsEmailAttachments(provider, attachments, HTMLEMail.getPngMime()), null);

            mailer.sendEmail(htmleMail);
          }
        } catch (MailException exception) {
          // Mail and attachment I/O failures are logged and not rethrown.
          FusionReactor.log("Couldn't send an enterprise monitor email.", exception);
        } catch (IOException e) {
          FusionReactor.log("Couldn't send an enterprise monitor email.", e);
        }
      }
    } catch (TemplateException te) {
      FusionReactor.log("Template exception", te);
    }
  }


  /**
   * Raises a dashboard notification only when monitoring.noti.active is true; the title reads
   * [SERVICE AVAILABLE] or [SERVICE UNAVAILABLE] and the message names the server. The short 0 and
   * the source label are passed to the API as given.
   */
  private void doNotification(IServer server, boolean available) {
    if (!FusionReactor.configuration.getBooleanValue("monitoring.noti.active")) {
      return;
    }
    String title = "[SERVICE " + ((available) ? "AVAILABLE" : "UNAVAILABLE") + "]";
    String message = "The server: " + server.getName() + " is now " + ((available) ? "available" : "unavailable");
    FRAPIImpl.getInstance().registerNotification(title, message, (short) 0, "Enterprise Monitor");
  }

  /**
   * Returns the server URL unchanged; every link to the monitored instance goes through here.
   */
  private String buildRemoteURL(IServer server) {
    return server.getUrl();
  }

  /**
   * Prefixes the message so monitor output can be told apart in the debug log.
   */
  void debug(String message) {
    FusionReactor.debug("ServerMonitor: " + message);
  }

  /**
   * Stops event delivery; since the singleton stays set, a later instance() call returns this
   * object without registering it again.
   */
  public void shutdown() {
    FusionReactor.removeEventListener(this);
  }

  /**
   * Inverse of decode for the three modes; any other value, including -1, maps to "OFF".
   */
  public static String encode(int type) {
    switch (type) {
      case MONITORING_OFF:
        return "OFF";
      case MONITORING_DOWN_ONLY:
        return "DOWN_ONLY";
      case MONITORING_ALL:
        return "ALL";
    }
    return "OFF";
  }

  /**
   * Matching ignores case, so "all" or "All" gives MONITORING_ALL; any other text gives -1.
   */
  public static int decode(String type) {
    if (type.equalsIgnoreCase("OFF")) {
      return MONITORING_OFF;
    }
    if (type.equalsIgnoreCase("DOWN_ONLY")) {
      return MONITORING_DOWN_ONLY;
    }
    if (type.equalsIgnoreCase("ALL")) {
      return MONITORING_ALL;
    }
    return -1;
  }

  public String toString() {
    return "FusionReactor Enterprise Server Monitor (Event Listener)";
  }

  public void logServerProtection(IServer server, String upDownString, String action, String scriptFile) {

    // Only the direction, action, server name and script path are set; the name goes into the slot
    // named serverId and the memory, request and timeout values are null.
    log(upDownString, action, null, null, null, null, null, null, server.getName(), scriptFile, null);
  }

  /**
   * Writes one space-separated line to the crashprotection log: the current time, the log file
   * version and start time, each value formatted by toLogString, the script quoted, and finally
   * the request's text or toLogString of an empty string when there is no request.
   */
  public void log(String protection, String actionType, Integer memCurrent, Integer memThreshold,
                  Integer reqCurrent, Integer reqThreshold, Long timeoutCurrent, Integer timeoutThreshold,
                  String serverId, String script, Object request) {
    String requestDetails = null;
    if (request != null) {
      requestDetails = request.toString();
    } else {
      requestDetails = FusionReactor.toLogString("");
    }

    // The logger service is looked up on every call; if it is absent the line is dropped without
    // any message.
    checkLogService();

    if (logger != null) {
      logger.log(
              "crashprotection",
              System.currentTimeMillis() + " "
                      + FusionReactor.logFileVersion + " "
                      + FusionReactor.getStartedAt() + " "
                      + FusionReactor.toLogString(protection) + " "
                      + FusionReactor.toLogString(actionType) + " "
                      + FusionReactor.toLogString(memCurrent) + " "
                      + FusionReactor.toLogString(memThreshold) + " "
                      + FusionReactor.toLogString(reqCurrent) + " "
                      + FusionReactor.toLogString(reqThreshold) + " "
                      + FusionReactor.toLogString(timeoutCurrent) + " "
                      + FusionReactor.toLogString(timeoutThreshold) + " "
                      + FusionReactor.toLogString(serverId) + " "
                      + FusionReactor.toLogQuotedString(script) + " "
                      + requestDetails);

    }
  }


  /**
   * Holds the result of the latest lookup; checkLogService replaces it before each write, so it
   * can change from present to null between calls.
   */
  private IFusionLoggerService logger = null;

  private void checkLogService() {
    logger = OsgiServiceFinder.find(IFusionLoggerService.class);
  }

}
