/*
 * Runs one shared processor that owns a persistent work queue and a pool of daemon worker threads.
 * The instance is created lazily and registered with OSGi Event Admin for "facChangeEvent"; every
 * such event makes handleEvent shut everything down and start again from the same root directory.
 * startup must run before enqueue, clearQueue or shutdown, because it creates the queue and, when
 * configuration enables them, the workers. enqueue fills in an entry's targets and history through
 * prepareQueueEntry and only then puts it on the queue.
 */
package com.valbevan.fusionreactor.fac.processor;

import com.valbevan.fusionreactor.URLUtils;
import com.valbevan.fusionreactor.core.BaseReactorLogger;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.Target;
import com.valbevan.fusionreactor.fac.processor.framd.FRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.framd.IFRAMDescriptor;
import com.valbevan.fusionreactor.fac.processor.pq.PersistentQueue;
import com.valbevan.fusionreactor.fac.processor.pq.PersistentQueueException;

import java.io.File;
import java.net.URL;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class Processor extends BaseReactorLogger implements EventHandler
{
    public static final String CK_ENABLE = "fac.processor.enable";
    public static final String CK_WORKERS = "fac.processor.workers";
    public static final String CK_MODE = "fac.processor.mode";
    public static final String CK_USE_FRAM = "fac.processor.rest.use.fram";
    public static final String CK_REST_COUNT = "fac.processor.rest.count";
    public static final String CK_REST_URL = "fac.processor.rest.{x}.url";
    public static final String CK_REST_PASS = "fac.processor.rest.{x}.password";
    public static final String CK_REST_USER = "fac.processor.rest.{x}.username";
    public static final String LINKMODE_FULL = "full";
    public static final String LINKMODE_PARTIAL = "partial";
    public static final String LINKMODE_HIDDEN = "hidden";
    private static final int QUEUE_DEFRAG_LIMIT = 50;
    private static final String QUEUE_STORE_NAME = "faconnect-queue.pq";
    private static Processor instance;
    private PersistentQueue queue;
    private File root;
    private File store;
    private final int defragLimit = 50;
    private ProcessorWorker[] workers;
    public static final String SYSTEM_NAME = "FAC-Processor";

    private Processor()
    {
        super("FA-Connect");
    }

    /**
     * Creates the singleton lazily and registers it as an EventHandler on first creation only, so
     * config-change events reach handleEvent; FusionReactor.bundleContext must already be set at
     * that point.
     */
    public static Processor instance()
    {
        if (instance == null)
        {
            instance = new Processor();

            // also register to listen for FAC config changes.
            Dictionary<String, Object> props = new Hashtable<>();
            props.put("event.topics", "facChangeEvent");
            props.put("Service Name", Processor.class.getName());

            FusionReactor.bundleContext.registerService(EventHandler.class.getName(), instance, props);
        }
        return instance;
    }

    public synchronized PersistentQueue getQueue()
    {
        return queue;
    }

    /**
     * Opens the queue at root/faconnect-queue.pq with a defragment limit of 50, wrapping a
     * PersistentQueueException so that no workers start when the queue cannot be opened. Workers
     * start only when fac.processor.enable is true, with 4 passed as the fallback count. When
     * disabled, the workers field keeps its previous value: null on a first startup, an empty
     * array after a restart.
     */
    public void startup(File root) throws ProcessorException
    {
        this.root = root;
        store = new File(root, QUEUE_STORE_NAME);

        log("Starting up with root " + root + ", queue defragment interval " + QUEUE_DEFRAG_LIMIT
            + ", queue persistent store: " + store.getPath());

        try
        {
            queue = new PersistentQueue(store, QUEUE_DEFRAG_LIMIT);
        }
        catch (PersistentQueueException e)
        {
            throw new ProcessorException(e);
        }

        if (FusionReactor.configuration.getBooleanValue(CK_ENABLE))
        {
            startWorkers(FusionReactor.configuration.getIntValue(CK_WORKERS, 4));
        }
    }

    /**
     * Workers are stopped before the queue is closed, so none is still running when its queue goes
     * away.
     */
    public void shutdown()
    {
        stopWorkers();
        queue.close();
        log("Shutdown complete.");
    }

    /**
     * Targets and history are set on the entry before it is stored, so the queued form already
     * carries them.
     */
    public void enqueue(ProcessorQueueEntry pqe)
    {
        prepareQueueEntry(pqe);
        queue.put(pqe);
    }

    /**
     * The branch depends on whether the archive already lists targets. With targets, a
     * non-enterprise monitor adds the configured analytics targets to the entry and writes that
     * list back to the archive, while an enterprise monitor copies the archive's own targets.
     * Without archive targets, only locally injected entries get targets, and each one is logged
     * as "Target [j/n]". getArchive looks the archive up by name on every call.
     */
    private void prepareQueueEntry(ProcessorQueueEntry pqe)
    {
        if (pqe.getArchive() != null)
            pqe.getArchive().addHistoryEntry(SYSTEM_NAME, "Processing archive.");
        if (pqe.getArchive() != null && pqe.getArchive().getTargets().size() > 0)
        {

            // determine if fam is configured to send data
            IFRAMDescriptor descriptor = FRAMDescriptor.instance();

            if (!FusionReactor.isEnterpriseMonitor())
            {
                List<Target> targets = FusionReactor.analyticsTargets.getTargets();
                pqe.getArchive().addHistoryEntry(SYSTEM_NAME, "Archive's targets are being replaced by enqueue.");
                for (Target t : targets)
                {
                    URL url = t.getURL();
                    pqe.addTarget(url);
                    pqe.getArchive().addHistoryEntry(SYSTEM_NAME, "Target added: " + URLUtils.getUrlForDisplay(url));
                }
                // Ensure that the .fru gets its targets set too
                if (pqe.getArchive() != null)
                {
                    pqe.getArchive().setTargets(pqe.getTargets());
                }
            }
            else
            {
                pqe.getArchive().addHistoryEntry(SYSTEM_NAME, "Archive's targets are not being replaced by enqueue.");
                Iterator i = pqe.getArchive().getTargets().iterator();
                while (i.hasNext())
                {
                    URL url = (URL)i.next();
                    pqe.addTarget(url);
                    pqe.getArchive().addHistoryEntry(SYSTEM_NAME, "Target added: " + URLUtils.getUrlForDisplay(url));
                }
            }

            if (pqe.isLocallyInjected() && descriptor.isFramAvailable())
            {
                pqe.addFramTarget(descriptor.getFRAMTarget().toString(),
                                  URLUtils.getPassword(descriptor.getFRAMTarget()),
                                  URLUtils.getUsername(descriptor.getFRAMTarget()));

            }
        }
        else
        {

            // determine if fam is configured to send data
            IFRAMDescriptor descriptor = FRAMDescriptor.instance();

            // for local injection, add the FRAM target if there is one,
            // otherwise the configured targets with their credentials.
            if (pqe.isLocallyInjected())
            {
                // With a FRAM target, the configured targets are added as plain URLs; without one,
                // they go through the three-argument addTarget, which re-embeds each URL's
                // username and password as encoded user info.
                if (descriptor.getFRAMTarget() != null)
                {
                    pqe.addFramTarget(descriptor.getFRAMTarget().toString(),
                                      URLUtils.getPassword(descriptor.getFRAMTarget()),
                                      URLUtils.getUsername(descriptor.getFRAMTarget()));
                    List<Target> framTargets = FusionReactor.analyticsTargets.getTargets();
                    for (Target framTarget : framTargets)
                    {
                        pqe.addTarget(framTarget.getURL());
                    }
                }
                else
                {
                    // get our configured targets.
                    List<Target> targets = FusionReactor.analyticsTargets.getTargets();
                    for (Target target : targets)
                    {
                        pqe.addTarget(target.getURL().toString(),
                                      URLUtils.getPassword(target.getURL()),
                                      URLUtils.getUsername(target.getURL()));
                    }
                }
            }

            // Guarded because this branch also handles entries that have no archive.
            if (pqe.getArchive() != null)
            {
                pqe.getArchive().setTargets(pqe.getTargets());
            }

            // add history entries
            Iterator i = pqe.getTargets().iterator();

            // j starts at 1, so three targets are logged as "Target [1/3]" through "Target [3/3]";
            // j advances only when an archive exists, and in that case every target is logged.
            int j = 1;
            int targetCount = pqe.getTargets().size();

            while (i.hasNext())
            {
                URL url = (URL)i.next();

                if (pqe.getArchive() != null)
                {
                    pqe.getArchive().addHistoryEntry(SYSTEM_NAME,
                                                     "Target [" + j++ + "/" + String.valueOf(targetCount) + "]: "
                                                         + URLUtils.getUrlForDisplay(url));
                }
            }
        }
    }

    /**
     * Null until workers are first started or stopped; stopWorkers leaves an empty array.
     */
    public ProcessorWorker[] getWorkers()
    {
        return workers;
    }

    /**
     * Accepts "." or "__" between parts, so fac.processor.rest.2.url and
     * fac__processor__rest__2__url both match, with group 4 holding "2".
     */
    private static Pattern countFinder = Pattern.compile("fac(__|\\.)processor(__|\\.)rest(__|\\.)(.*)(__|\\.)url");

    private static class Triple
    {
        public int n;
        public String name;
        public String value;
        public String username;

        public Triple(int n, String name, String value, String username)
        {
            this.n = n;
            this.name = name;
            this.value = value;
            this.username = username;
        }
    }

    /**
     * Orders Triples by ascending n; a pair that is not both Triples compares as equal.
     */
    private static class CountComparator implements Comparator
    {
        @Override
        public int compare(Object arg0, Object arg1)
        {
            if (arg0 instanceof Triple && arg1 instanceof Triple)
            {
                Triple first = (Triple)arg0;
                Triple second = (Triple)arg1;

                return (first.n < second.n) ? -1 : (first.n > second.n) ? 1 : 0;
            }
            return 0;
        }
    }

    public synchronized void clearQueue()
    {
        queue.clear();
    }

    /**
     * Each worker runs on a new daemon thread, so these threads alone do not keep the JVM alive. A
     * count of zero gives an empty array, and a negative count throws NegativeArraySizeException.
     */
    private void startWorkers(int nWorkers)
    {
        workers = new ProcessorWorker[nWorkers];
        for (int i = 0; i < nWorkers; i++)
        {
            workers[i] = new ProcessorWorker("FusionReactor FusionAnalytics Connector Worker " + i);
            Thread t = new Thread(workers[i]);
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Each worker is told to halt, then checked up to four times at 500 ms intervals, about 2
     * seconds, and interrupted either way. An interrupt during the wait is printed and the wait
     * continues. Workers are handled one after another, so n slow workers take about 2n seconds.
     * The emptied array makes a repeated call do nothing.
     */
    private void stopWorkers()
    {
        log("Stopping workers.");
        if (workers != null)
        {
            for (int i = 0; i < workers.length; i++)
            {
                log("    " + workers[i].thread().getName() + ": Signal halt.");
                workers[i].halt();
                int j = 0;
                while (workers[i].thread().isAlive() && (j++ < 4))
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                workers[i].thread().interrupt();
            }
        }
        workers = new ProcessorWorker[0];
    }

    /**
     * Returns the raw configured value, with no check against the LINKMODE_ constants.
     */
    public static String getEffectiveLinkmode()
    {
        return FusionReactor.configuration.getStringValue("fac.processor.linkmode");
    }

    /**
     * Any delivered event, whatever its content, closes the queue and reopens it from the same
     * store, and the workers are recreated. If reopening fails, the exception is only printed and
     * no new queue or workers are set up.
     */
    public void handleEvent(Event event)
    {
        // handle any config updates
        shutdown();
        try
        {
            startup(root);
        }
        catch (ProcessorException e)
        {
            e.printStackTrace();
        }
    }

    public static final String FAC_EDIT_DEL = "fac_edit_delete_original";
}
