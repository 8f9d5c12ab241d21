/* Stand-in for the agent host's transaction model (Transit): timings, properties, contexts,
   per-transaction aggregates, status and the parent/master/children tree. A started transaction
   is running on its thread until close(). */
package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.Transit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A transaction: created running on the current thread, as a child of the thread's active one.
 */
public class BaseTransaction {
    /** A property path that cannot be set. */
    public static class PathException extends Exception {
        public PathException(String message) {
            super(message);
        }
    }

    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<String, AtomicLong> FLAVOUR_IDS = new ConcurrentHashMap<String, AtomicLong>();
    private static final Random RANDOM = new Random();

    private final String flavour;
    private final long transactionId = IDS.incrementAndGet();
    private final long perFlavourId;
    private final long threadId;
    private final String threadName;
    private final String traceId = Long.toHexString(RANDOM.nextLong());
    private final String spanId = Long.toHexString(RANDOM.nextLong());
    private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
    private final Map<String, Context> contexts = new ConcurrentHashMap<String, Context>();
    private final Map<String, Aggregate> aggregates = new ConcurrentHashMap<String, Aggregate>();
    private final List<BaseTransaction> children = new ArrayList<BaseTransaction>();
    private final List<String> customMetroSeries = new ArrayList<String>();
    private String subFlavour;
    private BaseTransaction parent;
    private BaseTransaction master;
    private long startTime;
    private long endTime;
    private long nanoStartTime;
    private long nanoEndTime;
    private ETransactionStatus status = ETransactionStatus.NASCENT;
    private TransactionName transactionName;
    private ApplicationName applicationName = new ApplicationName("", ApplicationName.Source.DEFAULT);

    /** Starts at once on this thread. */
    public BaseTransaction(String flavour) {
        this(flavour, true);
    }

    protected BaseTransaction(String flavour, boolean start) {
        this.flavour = flavour;
        AtomicLong ids = FLAVOUR_IDS.get(flavour);
        if (ids == null) {
            FLAVOUR_IDS.putIfAbsent(flavour, new AtomicLong());
            ids = FLAVOUR_IDS.get(flavour);
        }
        this.perFlavourId = ids.incrementAndGet();
        this.threadId = Thread.currentThread().getId();
        this.threadName = Thread.currentThread().getName();
        this.transactionName = new TransactionName(flavour, TransactionName.Source.DEFAULT);
        if (start) {
            startTime = System.currentTimeMillis();
            nanoStartTime = System.nanoTime();
            status = ETransactionStatus.RUNNING;
            BaseTransaction active = Transit.instance().getActiveTransaction();
            if (active != null)
                active.addChild(this);
            Transit.instance().started(this);
        }
    }

    /** Ends a running transaction: it becomes recent and is posted to Metro. */
    public void close() {
        synchronized (this) {
            if (status != ETransactionStatus.RUNNING)
                return;
            endTime = System.currentTimeMillis();
            nanoEndTime = System.nanoTime();
            status = ETransactionStatus.FINISHED;
        }
        Transit.instance().finished(this);
    }

    /** Makes child a child of this transaction, under this one's master. */
    public synchronized void addChild(BaseTransaction child) {
        child.parent = this;
        if (child.master == null)
            child.master = master == null ? this : master;
        children.add(child);
    }

    /** Times a transaction that was not started; it is then finished. */
    public synchronized void _setTiming(long start, long end) {
        startTime = start;
        endTime = end;
        nanoStartTime = start * 1000000L;
        nanoEndTime = end * 1000000L;
        status = ETransactionStatus.FINISHED;
    }

    public synchronized void _setMasterTransaction(BaseTransaction master) {
        this.master = master;
    }

    /** @return false: only the agent inhibits the extended metrics of a transaction */
    public boolean _getInhibitExtendedMetrics() {
        return false;
    }

    public String getFlavor() {
        return flavour;
    }

    public synchronized String getSubFlavour() {
        return subFlavour;
    }

    public synchronized void setSubFlavour(String subFlavour) {
        this.subFlavour = subFlavour;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public long getPerFlavorTransactionId() {
        return perFlavourId;
    }

    public String getFullTransactionId() {
        return Transit.instance().getSessionId() + "-" + transactionId;
    }

    public String getTraceID() {
        return traceId;
    }

    public String getSpanID() {
        return spanId;
    }

    public boolean isSampled() {
        return true;
    }

    public String getSampledState() {
        return isSampled() ? "SAMPLED" : "NOT_SAMPLED";
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public synchronized ETransactionStatus getStatus() {
        return status;
    }

    public synchronized boolean isFinished() {
        return status == ETransactionStatus.FINISHED;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    /** @return the end time, 0 while not finished */
    public synchronized long getEndTime() {
        return endTime;
    }

    public synchronized long getNanoStartTime() {
        return nanoStartTime;
    }

    public synchronized long getNanoEndTime() {
        return nanoEndTime;
    }

    /** @return the duration in ms; for a running transaction, so far */
    public synchronized long getDuration() {
        switch (status) {
            case RUNNING:
                return System.currentTimeMillis() - startTime;
            case FINISHED:
                return endTime - startTime;
            default:
                return 0;
        }
    }

    public synchronized long getDurationNanos() {
        switch (status) {
            case RUNNING:
                return System.nanoTime() - nanoStartTime;
            case FINISHED:
                return nanoEndTime - nanoStartTime;
            default:
                return 0;
        }
    }

    public String getDescription() {
        return (String) properties.get("description");
    }

    public void setDescription(String description) {
        properties.put("description", description);
    }

    /** @return the description without its query string */
    public String getSecureDescription() {
        String d = getDescription();
        return d == null || d.indexOf('?') < 0 ? d : d.substring(0, d.indexOf('?'));
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Object getPropertyUnsafe(String key) {
        return properties.get(key);
    }

    public void setProperty(String path, String value) throws PathException {
        if (path == null || path.isEmpty() || path.endsWith("/") || path.contains("//"))
            throw new PathException("Invalid property path: " + path);
        properties.put(path, value);
    }

    /** Sets any value; a null value removes the property. */
    public void setPropertyUnsafe(String key, Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
    }

    public void addContext(Context context) {
        contexts.put(context.getName(), context);
    }

    public Context getContext(String name) {
        return contexts.get(name);
    }

    public Aggregate getAggregate(String name) {
        return aggregates.get(name);
    }

    /** Records a value in the named aggregate, creating it if needed. */
    public synchronized void updateAggregate(String name, long value) {
        Aggregate aggregate = aggregates.get(name);
        if (aggregate == null)
            aggregates.put(name, aggregate = new Aggregate());
        aggregate.update(value);
    }

    /** A series that this transaction is posted to when it finishes. */
    public synchronized void addCustomMetroSeries(String seriesId) {
        customMetroSeries.add(seriesId);
    }

    public synchronized List<String> getCustomMetroSeries() {
        return new ArrayList<String>(customMetroSeries);
    }

    public synchronized BaseTransaction getParent() {
        return parent;
    }

    /** @return the master transaction, null for a master itself */
    public synchronized BaseTransaction getMasterTransaction() {
        return master;
    }

    public synchronized boolean isMasterTransaction() {
        return master == null;
    }

    public synchronized List<BaseTransaction> getDirectChildren() {
        return new ArrayList<BaseTransaction>(children);
    }

    public synchronized boolean hasChildren() {
        return !children.isEmpty();
    }

    /** @return the innermost running descendant, this transaction if none */
    public BaseTransaction getDeepestActiveChild() {
        List<BaseTransaction> list = getDirectChildren();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getStatus() == ETransactionStatus.RUNNING)
                return list.get(i).getDeepestActiveChild();
        }
        return this;
    }

    public synchronized TransactionName getTransactionName() {
        return transactionName;
    }

    public synchronized void setTransactionName(TransactionName transactionName) {
        this.transactionName = transactionName;
    }

    public synchronized ApplicationName getApplicationName() {
        return applicationName;
    }

    public synchronized void setApplicationName(ApplicationName applicationName) {
        this.applicationName = applicationName;
    }

    /** Marks a transaction the product made up (UEM); nothing here treats it differently. */
    public void setSynthetic(boolean synthetic) {
    }

    /** @return null: only the agent's instrumentation traps throwables, and there is none here */
    public Throwable getTrappedThrowable() {
        return null;
    }

    /** In error with an HTTP status code of 500 or more (no throwable is ever trapped here). */
    public boolean isInError() {
        Object code = properties.get("StatusCode");
        return code instanceof Integer && (Integer) code >= 500;
    }

    /** Status text (read by reflection). */
    public String lcDecodeStatusLog() {
        return getStatus().toString();
    }

    /** Crash protection applied to this request (read by reflection); "None" when none. */
    public String lcGetCrashProtection() {
        Object cp = properties.get("CrashProtection");
        return cp == null ? "None" : cp.toString();
    }

    /** Status number (read by reflection). */
    public Integer lcGetStatus() {
        return getStatus().ordinal();
    }

    public String toString() {
        return flavour + "#" + transactionId;
    }
}
