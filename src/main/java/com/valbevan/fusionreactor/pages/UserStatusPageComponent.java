/*
 * Builds the JSON page that reports the agent's links to the cloud service. It shows an overall
 * health block, the control channel and cloud UI websocket in a left column, one table per
 * telemetry shipper on the right, and a help note. doCommand assembles the page from section
 * builders, each reading live state from the bound services at request time. The control-channel
 * factory and the shippers are optional dynamic references. So readers copy factory into a local
 * first, and shippers sit in a copy-on-write list that is re-sorted on each bind. All times on the
 * page go through one shared formatter.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConnectorFactory;
import com.valbevan.fusionreactor.pages.cloud.ICloudUIWebSocketClient;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.EditorSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class UserStatusPageComponent extends com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl {
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ISignalConnectorFactory factory;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ICloudUIWebSocketClient cloudUIWebSocketClient;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILicense license;

    @Reference(name = "telemetryShippers", referenceInterface = ITelemetryShipper.class, cardinality =
            ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC, bind = "bindTelemetryShipper",
            unbind = "unbindTelemetryShipper")
    private final List<ITelemetryShipper> telemetryShippers = new CopyOnWriteArrayList<>();
    private ComponentContext context;

    protected void bindTelemetryShipper(ITelemetryShipper shipper) {
        telemetryShippers.add(shipper);

        // Re-sorts after each add, lowest priority value first, so priority 1 is listed before 5;
        // the sort is stable, so equal priorities keep their bind order.
        Collections.sort(telemetryShippers, new Comparator<ITelemetryShipper>() {
            @Override
            public int compare(ITelemetryShipper o1, ITelemetryShipper o2) {
                int x = o1.getStatusPagePriority();
                int y = o2.getStatusPagePriority();
                return (x < y) ? -1 : ((x == y) ? 0 : 1);
            }
        });
    }

    protected void unbindTelemetryShipper(ITelemetryShipper shipper) {
        // Removal keeps the remaining elements in sorted order, so no re-sort is needed here.
        telemetryShippers.remove(shipper);
    }

    @Override
    protected void doCommand() throws Exception {
        // The page id here is the same one getPageUrlId returns.
        PageBuilder pageBuilder = new PageBuilder("cloudstatus_s", "FusionReactor Cloud Connection Status");
        pageBuilder.setResponse(null);

        pageBuilder.addTopControl(new ButtonControl("copy_to_clipboard", "Copy to Clipboard", "", IControl.Icon.copy,
                ""));
        pageBuilder.addRefreshControl(PageBuilder.RefreshValue.None);

        pageBuilder.addCssSource("css/extra.css");
        pageBuilder.addJsSource(buildBundleResourceLink("/js/copytoclipboard.js"));

        pageBuilder.addSection(getHealthSection());

        ColumnSection cs = new ColumnSection("columns", "connectors");
        cs.setShowHeader(false);

        // Control channel sections and then the websocket table fill the left column; the shipper
        // tables fill the right one, in priority order.
        for (Section s : getControlChannelSections()) {
            cs.addLeftSection(s);
        }

        cs.addLeftSection(getCloudUIWebSocketSections());

        for (Section s : getMetricTransportSections()) {
            cs.addRightSection(s);
        }

        pageBuilder.addSection(cs);

        pageBuilder.addTextSection(getExplanatoryTextSection(), " left alert alert-info");

        setPageString(pageBuilder.toJSONString());
    }

    private static enum EHealthState {
        OK, DEGRADED, FAILED;
    }

    /**
     * Prints a date, a time with milliseconds and the numeric zone offset in parentheses; shared
     * by every section on the page.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS (Z)");

    private Section[] getControlChannelSections() {
        // A local copy so an unbind during the render cannot turn the field null between the check
        // and the calls.
        final ISignalConnectorFactory factory = this.factory;
        List<Section> sections = new ArrayList<>();
        TableSection ts = new TableSection("cc", "Control Channel");
        Section lastExceptionSection = null;
        // With no factory, the status row reads Disabled with "(unknown)" under a cloud licence,
        // and with the licence requirement otherwise.
        if (factory == null) {
            ts.addRowToTable(genRow("Status", "Disabled"
                    + (license.isCloud() ? " (unknown)" : " (Requires cloud license)"), null));
        } else {
            factory.getConnectionState();
            final boolean isConnected = factory.isConnected();
            // Read from the factory's metrics map; a missing entry yields null, which
            // Boolean.parseBoolean treats as false, so the row shows No.
            String isRetrying = (String) factory.getMetrics().get("Connection Retry Thread Alive");

            ts.addRowToTable(genRow("Status", isConnected ? "Connected" : "Disconnected", null));
            ts.addRowToTable(genRow("Endpoint", factory.getEndpoint(), null));

            if (!isConnected) {
                ts.addRowToTable(genRow("Attempting to Reconnect", Boolean.parseBoolean(isRetrying) ? "Yes" : "No",
                        null));
                // The same getConnectionTime value is labelled as the disconnect time here and as
                // the connect time in the else branch.
                ts.addRowToTable(genRow("Disconnected Since", sdf.format(factory.getConnectionTime()), null));
                if (factory.getLastException() != null) {
                    lastExceptionSection =
                            genExceptionSection(factory.getLastException(), "cc", "Last Exception");
                }
            } else {
                ts.addRowToTable(genRow("Connected Since", sdf.format(factory.getConnectionTime()), null));
            }
        }

        sections.add(ts);

        // The exception editor, when present, follows the status table, so the returned array
        // holds one or two sections.
        if (lastExceptionSection != null) {
            sections.add(lastExceptionSection);
        }

        return sections.toArray(new Section[sections.size()]);

    }

    private Section getCloudUIWebSocketSections() {
        TableSection ts = new TableSection("cloud_ui_ws", "Cloud UI Websocket");
        // Four fixed rows always appear; the last-update row is added only when the client reports
        // a timestamp.
        ts.addRowToTable(genRow("Enabled", cloudUIWebSocketClient.isEnabled() ? "Yes" : "No", null));
        ts.addRowToTable(genRow("Endpoint", cloudUIWebSocketClient.getEndpoint(), null));
        ts.addRowToTable(genRow("Connected", cloudUIWebSocketClient.isConnected() ? "Yes" : "No", null));
        ts.addRowToTable(genRow("Connecting", cloudUIWebSocketClient.isConnecting() ? "Yes" : "No", null));

        Date connectionTimestamp = cloudUIWebSocketClient.getConnectionTimestamp();
        if (connectionTimestamp != null) {
            ts.addRowToTable(genRow("Last Connection State Update", sdf.format(connectionTimestamp), null));
        }

        return ts;
    }

    private Section genExceptionSection(Throwable e, String sectionName, String sectionTitle) {
        // The text is the message, the class name, then the printed stack trace; a null message is
        // written out as the word null by string concatenation.
        StringBuilder sb = new StringBuilder(e.getMessage() + "\n\n");
        sb.append(e.getClass().getName()).append("\n\n");

        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        e.printStackTrace(writer);
        out.flush();

        sb.append(out.toString());

        // Shown read-only without line numbers or gutter; the section name only builds the element
        // id.
        EditorSection ed = new EditorSection("last_exception_" + sectionName, sectionTitle, sb.toString(), "text");
        ed.setReadOnly(true);
        ed.setShowLineNumbers(false);
        ed.setShowGutter(false);

        return ed;
    }

    private Section[] getMetricTransportSections() {
        List<Section> sections = new ArrayList<>();
        for (ITelemetryShipper shipper : telemetryShippers) {
            // The shipper's simple class name serves as both the section id and its title.
            String name = shipper.getClass().getSimpleName();
            TableSection ts = new TableSection(name, name);

            ts.addRowToTable(genRow("Enabled", shipper.getEnabledState().name(), null));
            ts.addRowToTable(genRow("Endpoint", shipper.getEndpoint(), null));
            ts.addRowToTable(genRow("Protocol", shipper.getExporterProtocol(), null));
            ts.addRowToTable(genRow("Format", shipper.getExporterFormat().name(), null));
            ts.addRowToTable(genRow("Compression", shipper.getCompression(), null));

            ts.addRowToTable(genRow("Ship Rate (ms)", String.valueOf(shipper.getShipRate()), null));

            // Any value of debug_shippers turns on the tuning rows; a getter returning -1 marks a
            // setting that is not reported, and its row is skipped.
            if (parameters.get("debug_shippers") != null) {
                if (shipper.getCollectRate() != -1) {
                    ts.addRowToTable(genRow("Collect Rate (ms)", String.valueOf(shipper.getCollectRate()), null));
                }

                if (shipper.getTimeoutMillis() != -1) {
                    ts.addRowToTable(genRow("Timeout (ms)", String.valueOf(shipper.getTimeoutMillis()), null));
                }

                // All five backoff and retry rows depend on the initial backoff alone; the others
                // are printed as returned, even when -1.
                if (shipper.getInitialBackoffMillis() != -1) {
                    ts.addRowToTable(
                            genRow("Initial Backoff (ms)", String.valueOf(shipper.getInitialBackoffMillis()), null));
                    ts.addRowToTable(genRow("Max Backoff (ms)", String.valueOf(shipper.getMaxBackoffMillis()), null));
                    // Printed with three decimals, so a multiplier of 1.5 shows as 1.500.
                    ts.addRowToTable(genRow("Backoff Multiplier",
                            String.format("%.3f", shipper.getBackoffMultiplier()), null));
                    ts.addRowToTable(
                            genRow("Max Retry Attempts", String.valueOf(shipper.getMaxRetryAttempts()), null));

                    ts.addRowToTable(genRow("Has Retry Predicate", String.valueOf(shipper.hasRetryPredicate()), null));
                }
            }

            // Queue size and retry flag appear only for shippers that report retry-mode info.
            if (shipper.hasRetryModeInfo()) {
                ts.addRowToTable(genRow("Queued Requests", String.valueOf(shipper.getRequestQueueSize()), null));
                ts.addRowToTable(genRow("Is Retrying Failed Request", String.valueOf(shipper.isInRetryMode()), null));
            }

            RequestResultHolder requestResultHolder = shipper.getRequestResultHolder();
            if (requestResultHolder != null) {
                ts.addRowToTable(genRow("Last Request Succeeded", String.valueOf(requestResultHolder.succeeded()),
                        null));
                ts.addRowToTable(genRow("Last Request Completed At",
                        sdf.format(requestResultHolder.getTimestamp()), null));
                // The label carries the lower-cased name of the size type constant, so the unit
                // appears in the row title.
                ts.addRowToTable(genRow(String.format("Last Body Size (%s)",
                        requestResultHolder.getSizeType().name().toLowerCase()),
                        String.valueOf(requestResultHolder.getSize()), null));
                // A response code of -1 means the shipper recorded none, so the row is left out.
                if (requestResultHolder.getResponseCode() != -1) {
                    ts.addRowToTable(genRow("Last Request Response Code",
                            String.valueOf(requestResultHolder.getResponseCode()), null));
                }

                if (requestResultHolder.getErrorMessage() != null) {
                    ts.addRowToTable(genRow("Last Request Error Message", requestResultHolder.getErrorMessage(),
                            null));
                }
            }
            sections.add(ts);
        }

        return sections.toArray(new Section[sections.size()]);
    }

    private static Row genRow(String lhs, String rhs, String clazz) {
        // Every caller in this class passes null, so rows here are built without a CSS class.
        if (clazz != null) {
            return new Row(new String[]{lhs, rhs}, clazz);
        } else {
            return new Row(new String[]{lhs, rhs});
        }
    }

    private String getExplanatoryTextSection() {
        StringBuilder intro = new StringBuilder();

        // Link target and text both come from the help entry for the cloud status topic and open
        // in a new window.
        String manualLink = "<a href='" + HelpTool.getHelp().getURL("general.cloud.status").toString()
                + "' target='_blank'>" + HelpTool.getHelp().getDisplayText("general.cloud.status") + "</a>";

        intro.append("This page shows the status of the communications channels used between the agent "
                + "and FusionReactor Cloud. ");
        intro.append("You can use this data to help diagnose and fix network or configuration issues. ");

        intro.append("See the " + manualLink + " for more information.");

        return intro.toString();

    }

    private Section getHealthSection() {
        final ISignalConnectorFactory factory = this.factory;
        EHealthState health = EHealthState.OK;
        String overallHealth = "Connection is Healthy";
        List<String> explanatoryStrings = new ArrayList<>();
        // The control channel counts as fine when no factory is bound and the licence is not a
        // cloud one, or when a bound factory is connected; an unbound factory under a cloud
        // licence counts as down.
        final boolean signalOk = (factory == null && !license.isCloud()) || (factory != null && factory.isConnected());

        if (!signalOk) {
            explanatoryStrings.add("<b>Control Channel</b>: " +
                    " The Control Channel is currently unable to connect to FusionReactor Cloud." +
                    " This means you'll be unable to perform various immediate" +
                    " commands (stack trace, live metrics etc.) from FusionReactor Cloud on this instance.");
        }

        int degradedShippers = 0;
        for (ITelemetryShipper shipper : telemetryShippers) {
            boolean degraded = false;
            // Retry mode is checked first, so each degraded shipper adds exactly one message.
            if (shipper.isInRetryMode()) {
                degraded = true;
                explanatoryStrings.add("<b>" + shipper.getClass().getSimpleName() + "</b>: "
                        + "shipper is in retry mode.");
            } else {
                RequestResultHolder result = shipper.getRequestResultHolder();
                if (result != null && !result.succeeded()) {
                    degraded = true;
                    explanatoryStrings.add("<b>" + shipper.getClass().getSimpleName() + "</b>: "
                            + "shipper's last request failed.");
                }
            }

            if (degraded) degradedShippers++;
        }

        // A disabled tunnel never counts against health.
        boolean cloudUITunnelDegraded = cloudUIWebSocketClient.isEnabled() && !cloudUIWebSocketClient.isConnected();
        if (cloudUITunnelDegraded) {
            explanatoryStrings.add("<b>Cloud UI</b>: tunnel is not connected.");
        }

        // Any single problem is enough to make the state Degraded.
        if (!signalOk || degradedShippers > 0 || cloudUITunnelDegraded) {
            overallHealth = "Degraded";
            health = EHealthState.DEGRADED;
        }

        // Failed needs all three: control channel down, every shipper degraded and tunnel down.
        // With no shippers, 0 equals 0, so that term holds by itself. Example: with channel and
        // tunnel down and 2 of 3 shippers degraded, the state stays Degraded.
        if (!signalOk && degradedShippers == telemetryShippers.size() && cloudUITunnelDegraded) {
            overallHealth = "Failed";
            health = EHealthState.FAILED;
        }

        CustomSection cs = new CustomSection("csp_health", "Health Check", "csp_health");
        cs.setUpdatable(true);

        String graphicClasses = "icon-cloud fr-icon-cloud-size ";

        switch (health) {
            case OK:
                graphicClasses += "fr-icon-ok icon-cloud-upload";
                break;

            case DEGRADED:
                graphicClasses += "fr-icon-degraded ";
                // When degraded, the upload icon marks a bound but disconnected factory; any other
                // degraded cause, including an unbound factory, shows the download icon.
                graphicClasses += ((factory != null && !factory.isConnected()) ? "icon-cloud-upload" :
                        "icon-cloud-download");
                break;

            case FAILED:
                graphicClasses += "fr-icon-failed icon-cloud-download";
                break;
        }

        cs.addValue("graphic_classes", graphicClasses);

        cs.addValue("health_text", overallHealth);
        cs.addValue("explanatory_text", asHtmlList(explanatoryStrings));

        return cs;
    }

    private static String asHtmlList(List<String> strings) {
        // Null or empty input yields an empty string, so no empty list is emitted; each item is
        // opened with an li tag and the list is closed once at the end.
        if (strings != null && !strings.isEmpty()) {
            StringBuffer html = new StringBuffer("<ul>");
            for (String string : strings) {
                html.append("<li>").append(string);
            }
            html.append("</ul>");

            return html.toString();
        } else {
            return "";
        }
    }

    @Override
    protected String getPageUrlId() {
        // The same id passed to PageBuilder in doCommand.
        return "cloudstatus_s";
    }

    protected void bindFactory(ISignalConnectorFactory factory) {
        this.factory = factory;
    }

    protected void unbindFactory(ISignalConnectorFactory factory) {
        // Clears the field only for the instance being unbound, so a newer binding is not lost to
        // a late unbind.
        if (this.factory == factory) {
            this.factory = null;
        }
    }

    protected void bindCloudUIWebSocketClient(ICloudUIWebSocketClient cloudUIWebSocketClient) {
        this.cloudUIWebSocketClient = cloudUIWebSocketClient;
    }

    protected void unbindCloudUIWebSocketClient(ICloudUIWebSocketClient client) {
        if (cloudUIWebSocketClient == client) {
            this.cloudUIWebSocketClient = null;
        }
    }

    protected void bindLicense(ILicense license) {
        this.license = license;
    }

    protected void unbindLicense(ILicense license) {
        if (this.license == license) {
            this.license = null;
        }
    }
}
