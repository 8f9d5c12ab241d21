/*
 * Holds the result of one metrics poll: the metrics and history unpacked from a MetricPackage, the
 * source system id, the server URL and the retrieval timestamps. The generation time is stamped
 * when the object is built. The public constructor is for data with no retrieval information: it
 * leaves the id and URL null and both timestamps at -1.
 */
package com.valbevan.fusionreactor.federated;

import com.valbevan.fusionreactor.metrics.MetricHistoricalValues;
import com.valbevan.fusionreactor.metrics.MetricPackage;
import com.valbevan.fusionreactor.metrics.Metrics;

public class FederatedData {

    private String ssid;
    private String url;
    private MetricHistoricalValues history;
    private long retrievalStart;
    private long retrivalComplete;
    private long generationTime;
    private Metrics metrics;

    FederatedData(String ssid, String url, MetricPackage mp, long retrievalStart, long retrievalComplete) {
        this.ssid=ssid;
        this.url=url;
        this.metrics = mp.getMetrics();
        this.history = mp.getMetricHistoricalValues();
        this.retrievalStart = retrievalStart;
        this.retrivalComplete = retrievalComplete;
        // This is the moment the object was built, which comes after the retrieval finished, not
        // the time the remote data was produced.
        this.generationTime = System.currentTimeMillis();

    }

    public FederatedData(MetricPackage mp) {
        this(null, null, mp, -1, -1);
    }

    public MetricHistoricalValues getMetricHistoricalValues() {
        return history;
    }

    public long getRetrivalTime() {
        // Gives elapsed milliseconds, for example start 1000 and complete 1250 give 250. Data
        // built through the public constructor gives -1 - -1 = 0.
        return retrivalComplete-retrievalStart;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public long getRetrievalStart() {
        return retrievalStart;
    }

    public long getRetrivalComplete() {
        return retrivalComplete;
    }

    public String getSsid() {
        return ssid;
    }

    public String getUrl() {
        return url;
    }

    public long getGenerationTime() {
        return generationTime;
    }

    public String toString() {
        return "Retrieval time: " + getRetrivalTime() + "ms, SSID: " + getSsid() + ", URL: " + getUrl() + ", Metrics: " + getMetrics().toString();
    }
}
