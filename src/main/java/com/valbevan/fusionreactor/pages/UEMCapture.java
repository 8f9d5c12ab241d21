/*
 * Receives browser timing reports for a server transaction and turns them into synthetic
 * network-transfer and web-rendering transactions, plus held UEM metric samples. doCommand reads
 * the request parameters and checks the supplied s value against the auth string generated for
 * transaction id t. It then derives the network duration. If the transit service still knows the
 * parent transaction, it attaches the two synthetic transactions as children, once per parent.
 * Every accepted report then goes to postSeries, which posts four samples under a shared lock.
 * activate sets the metro field, and any command needs it to be set first.
 */
package com.valbevan.fusionreactor.pages;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SingleMetricSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.capi.metro.IMetroConstants;
import com.valbevan.fusionreactor.core.api.FRAPIImpl;
import com.valbevan.fusionreactor.security.IUserManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

@SuppressWarnings("serial")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class UEMCapture extends PageContributorImpl {
    /**
     * Property key written on the parent after its first capture; its presence makes later reports
     * for the same transaction skip attaching children.
     */
    private static final String PATH = "UEM/txnid";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    /**
     * Series registry taken from metroService in activate; postSeries reads it on every accepted
     * report.
     */
    private IMetro metro;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUserManager userManager;

    /**
     * The db, wr, s and t query parameters this template builds are the ones doCommand parses
     * back.
     */
    public static final String JAVA_SCRIPT_UEM =
            "var anUrl = \"{{path}}UEM{{suffix}}?db={{dbtime}}&wr={{wrtime}}&s={{s}}&t={{txnid}}\";"
                    + "document.write(unescape(\"%3Cscript src='{{path}}UEMJS{{suffix}}' "
                    + "type='text/javascript'%3E%3C/script%3E\"));";

    @Override
    protected void activate(ComponentContext context) {
        super.activate(context);
        // Must run after super.activate; postSeries would otherwise dereference a null metro.
        metro = metroService.service();
    }

    @Override
    protected String getPageId() {
        return "uemCapture";
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    @Override
    public void doCommand() throws Exception {
        try {

            String secret = parameters.get("s");
            String txn = parameters.get("t");
            String feStarts = parameters.get("frontend-start");
            String feEnds = parameters.get("frontend-end");
            String ttStarts = parameters.get("totalloadtime-start");
            String ttEnds = parameters.get("totalloadtime-end");
            // An absent or non-numeric db, wr or timing value throws NumberFormatException, which
            // the outer catch turns into a 400 Bad Request response.
            long dbTime = Long.parseLong(parameters.get("db"));
            long wrTime = Long.parseLong(parameters.get("wr"));

            FRAPIImpl frapi = (FRAPIImpl) FRAPIImpl.getInstance();
            String calculated = frapi.generateTransitAuth(txn);

            // A mismatch is not treated as an error: nothing is recorded and the page still
            // answers none.
            if (calculated.equals(secret)) {

                long ttStart = Long.parseLong(ttStarts);
                long ttEnd = Long.parseLong(ttEnds);
                long feStart = Long.parseLong(feStarts);
                long feEnd = Long.parseLong(feEnds);
                // Network time is what remains of the total load time after front-end, write and database time
                long netDur = ttEnd - ttStart - (feEnd - feStart) - wrTime - dbTime;
                // Example: total 1000..3000, front end 2500..2900, wr 100 and db 300 give netDur
                // 2000-400-100-300 = 1200 and beEnd 2200.
                long beEnd = ttStart + netDur;
                // A negative remainder means the reported times do not add up, so the report is
                // dropped before any transaction or metric is created.
                if (netDur < 0) {
                    setPageString("none");
                    return;
                }

                long id = Long.parseLong(txn);
                BaseTransaction parent = transit.getTransaction(id);

                // Intervening activities
                BaseTransaction netTrans = new TrackedTransaction("uem-net", false);
                netTrans.setSynthetic(true);
                netTrans._setTiming(ttStart, beEnd);
                BaseTransaction webTrans = new TrackedTransaction("uem-web", false);
                webTrans._setTiming(feStart, feEnd);
                webTrans.setSynthetic(true);

                // With no live parent, the synthetic transactions stay unattached but are still
                // posted to the series below.
                if (parent != null) {
                    netTrans._setMasterTransaction(getMasterTransactionOf(parent));
                    webTrans._setMasterTransaction(getMasterTransactionOf(parent));

                    // Only the first accepted report per parent attaches children; repeats skip
                    // straight to postSeries.
                    if (parent.getProperty(PATH) == null) {
                        parent.setPropertyUnsafe(PATH, netTrans + "|" + webTrans);

                        long endTime = parent.getEndTime();
                        // Re-times both children to start at the parent's end: with end 5000 and
                        // the example above, network runs 5000..6200 and web 6200..6600.
                        netTrans._setTiming(endTime, endTime + netDur);
                        webTrans._setTiming(endTime + netDur, endTime + netDur + (feEnd - feStart));
                        transit.txnAddChild(id, netTrans);
                        transit.txnAddChild(id, webTrans);

                        // A PathException from setting descriptions is swallowed, so the already
                        // attached children stay in place.
                        try {
                            webTrans.setProperty("description", "User Experience Management:  Web Rendering");
                            netTrans.setProperty("description", "User Experience Management:  Network Transfer");
                        } catch (BaseTransaction.PathException e) {
                        }
                    }
                }
                postSeries(netTrans, webTrans, dbTime, wrTime);

            }

        } catch (Exception e) {
            e.printStackTrace();
            setPageString("", "text/plain", "400 Bad Request");
            return;
        }
        setPageString("none");
    }

    private final static BaseTransaction getMasterTransactionOf(BaseTransaction txn) {
        // Returns the parent's master when it has one, otherwise the parent itself, so children
        // link to that master.
        return txn.getMasterTransaction() == null ? txn : txn.getMasterTransaction();
    }

    private void postSeries(BaseTransaction netTrans, BaseTransaction webTrans, long dbTime, long wrTime) {

        // Each series is looked up by path; when none exists, a new SingleMetricSeries with the
        // same path is built and posted to instead.
        Object netSeries = metro.getSeries("/com/valbevan/fusionreactor/uem/all/net/metric/hold");
        if (netSeries == null)
            netSeries = new SingleMetricSeries("/com/valbevan/fusionreactor/uem/all/net/metric/hold", "uem-net-hold",
                    "uem-hold", "hold uem for fluid samplers", "ms");

        Object webSeries = metro.getSeries("/com/valbevan/fusionreactor/uem/all/web/metric/hold");
        if (webSeries == null)
            webSeries = new SingleMetricSeries("/com/valbevan/fusionreactor/uem/all/web/metric/hold", "uem-web-hold",
                    "uem-hold", "hold uem for fluid samplers", "ms");

        Object wrSeries = metro.getSeries("/com/valbevan/fusionreactor/uem/all/wr/metric/hold");
        if (wrSeries == null)
            wrSeries = new SingleMetricSeries("/com/valbevan/fusionreactor/uem/all/wr/metric/hold", "uem-wr-hold",
                    "uem-hold", "hold uem for fluid samplers", "ms");

        Object dbSeries = metro.getSeries("/com/valbevan/fusionreactor/uem/all/db/metric/hold");
        if (dbSeries == null)
            dbSeries = new SingleMetricSeries("/com/valbevan/fusionreactor/uem/all/db/metric/hold", "uem-db-hold",
                    "uem-hold", "hold uem for fluid samplers", "ms");

        // Holding the shared UEM lock posts the four samples as one group relative to any other
        // code synchronized on the same object.
        synchronized (IMetroConstants.UEM_SYNC) {
            ((Series) netSeries).post(new Metric(netTrans));
            ((Series) webSeries).post(new Metric(webTrans));
            ((Series) wrSeries).post(new Metric(wrTime));
            ((Series) dbSeries).post(new Metric(dbTime));
        }
    }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        // Clears the field only if the departing service is the bound one, so an unbind arriving
        // after a replacement bind keeps the new service.
        if (this.transit == transit)
            this.transit = null;
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        if (metroService == service)
            this.metroService = null;
    }

    protected void bindUserManager(IUserManager userManager) {
        this.userManager = userManager;
    }

    protected void unbindUserManager(IUserManager manager) {
        if (userManager == manager)
            this.userManager = null;
    }

}
