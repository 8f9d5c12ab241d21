/*
 * Accepts a FusionAnalytics processor queue entry posted in the "QE" parameter and puts it on the
 * local Processor queue. An "AR" parameter takes precedence. Its archive is stored through the
 * Archiver, and the entry is linked to it before enqueueing. Otherwise a single-send entry is
 * enqueued as is. A remote-zip entry has its disposals zipped here, one at a time, under
 * zipSemaphore, and the archive details come back in response headers with no body. Other modes
 * enqueue nothing but still get the success reply with the X-Archive-Time marker.
 */
package com.valbevan.fusionreactor.fac.rest.commands;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;
import com.valbevan.fusionreactor.fac.rest.RestCommand;
import com.valbevan.fusionreactor.fac.rest.RestException;
import com.valbevan.fusionreactor.fac.scheduler.Scheduler;
import com.valbevan.fusionreactor.fac.scheduler.SchedulerException;
import com.valbevan.fusionreactor.fac.scheduler.SchedulerTask;
import com.valbevan.fusionreactor.pages.logging.ArchiveStatus;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FACT extends RestCommand {
    /**
     * Shared monitor that serializes zipping across concurrent requests and any other code
     * synchronizing on it.
     */
    public static final Object zipSemaphore = new Object();

    private static final String SYSTEM = "FusionAnalytics REST";


    @Override
    public byte[] process(Map headersIn, String[] pathComponents, Map params, String method) throws RestException {

        // When the JVM system property __FR_FACT_HALT is "true", the handling thread is stopped
        // before any work is done.
        if (Boolean.getBoolean("__FR_FACT_HALT")) {
            System.err.println("Thread is being halted beceause of test flag __FR_FACT_HALT");
            Thread.currentThread().stop();
        }

        // Non-POST requests get an empty body rather than null, so RestProcessor still sends a 200
        // with zero bytes.
        if (!method.toUpperCase().equals("POST")) {
            return new byte[0];
        }

        byte[] ret = new byte[0];
        String serializedQueueEntry = (String) params.get("QE");

        // A missing or empty QE is turned into a 404 by RestProcessor's RestException handling.
        if (serializedQueueEntry == null || serializedQueueEntry.equals("")) {
            throw new RestException("Could not deserialized FusionAnalytics Queue Entry from param QE.");
        }

        ProcessorQueueEntry pqe = new ProcessorQueueEntry(serializedQueueEntry);

        pqe.setLocallyInjected(false);

        String sysname = FusionReactor.configuration.getStringValue("name");

        if (params.containsKey("AR")) {

            IArchive  iArchive = new Archive((String) params.get("AR"), false);

            // log receipt
            iArchive.setCreated(new Date());
            iArchive.setRemoteFile((String) params.get("SOURCEFILE"));
            iArchive.setComment(iArchive.getComment());
            iArchive.setRemote(true);
            iArchive.addHistoryEntry(SYSTEM, "Archive received via FusionAnalytics REST.");
            iArchive.clearLifecycleTimes();

            iArchive.setMode("fram-in-ref");
            try {
                // The instance returned by put is used from here on; if storing fails the entry is
                // not enqueued and a FAILED message is returned.
                iArchive = Archiver.instance().put(iArchive);
            } catch (ArchiveException e) {
                ret = jsonReturn("FAILED: Could not enqueue on " + sysname + "; error: " + e.getMessage());
                return ret;
            }

            pqe.setArchiveFileName(ArchiveStatus.getArchiveWithDatePlain(iArchive.getArchive()));

            Processor.instance().enqueue(pqe);
        } else if (pqe.getFramMode() == FRAMMode.FRAM_SEND_SINGLE) {
            Processor.instance().enqueue(pqe);
        } else if (pqe.getFramMode() == FRAMMode.FRAM_REMOTE_ZIP) {
            setContentType("application/octet-stream");
            // Taken before waiting for zipSemaphore. Example: now 1000, start 1250, end 1900 gives
            // X-Archive-Delay 250 (lock wait) and X-Archive-Time 650 (zip plus enqueue).
            long now = System.currentTimeMillis();

            IArchive iArchive = null;

            // The generated name is derived from the entry's datum and prefixed with "tx-"; it is
            // also returned as X-Archive-Source.
            String remoteFileName = "tx-" + SchedulerTask.generateFileName(pqe.getDatum());

            long start;
            synchronized(zipSemaphore) {
                start = System.currentTimeMillis();
                iArchive = doZip(pqe, remoteFileName);
            }

            String sourceSystem = (String)headersIn.get("X-Originating-System");
            String timezone = (String)headersIn.get("X-Originating-TimeZone");
            String sourcePropertiesFile = (String)headersIn.get("X-Source-Properties-File");

            // A failed or empty zip stops here, before anything is enqueued.
            if (iArchive == null) {
                return jsonReturn("FAILED: Could not zip on " + sysname);
            }
            iArchive.setMode("fram-in-zipped");
            iArchive.setRemote(true);
            iArchive.addHistoryEntry(SYSTEM, "Zipped via FRAM Offload on behalf of " + sourceSystem);
            iArchive.clearLifecycleTimes();
            iArchive.setSource(sourceSystem);
            iArchive.setTimezone(timezone);
            iArchive.setSourceFile(iArchive.getArchive());
            pqe.setArchiveFileName(ArchiveStatus.getArchiveWithDatePlain(iArchive.getArchive()));
            // The zip branch enqueues only after the archive file name is set on the entry.
            Processor.instance().enqueue(pqe);

            if (iArchive != null)
            {
                long end = System.currentTimeMillis();
                addAdditionalHeader("X-Archive-Returned", iArchive.getArchive().getPath());
                addAdditionalHeader("X-Archive-Properties", iArchive.getPropertiesFile());
                addAdditionalHeader("X-Archive-Delay", String.valueOf(start-now));
                addAdditionalHeader("X-Archive-Time", String.valueOf(end-start));
                addAdditionalHeader("X-Archive-Zipper", FusionReactor.getInstanceName());
                addAdditionalHeader("X-Archive-Source", remoteFileName);
                addAdditionalHeader("X-Archive-Span-Start", String.valueOf(iArchive.getSpanStart()));
                addAdditionalHeader("X-Archive-Span-End", String.valueOf(iArchive.getSpanEnd()));
                // A null result makes RestProcessor send no body; the caller reads everything from
                // the X-Archive headers.
                return null;
            }
        }

        // the FRAM marker that ProcessorWorker checks on every reply
        addAdditionalHeader("X-Archive-Time", "0");
        ret = jsonReturn("SUCCESS: Enqueued on " + sysname);

        return ret;
    }

    /** Synchronized through zipSemaphore
     */
    private IArchive doZip(ProcessorQueueEntry pqe, String remoteFileName)
    {
        IArchive archive = null;

        try {
            // Disposals and crash-recovery data carried in the queue entry are zipped into the
            // scheduler folder.
            archive =  SchedulerTask.zipAllDisposals(Scheduler.instance().getSchedulerFolder(), pqe.getDatum(), pqe.getDisposals(), pqe.getCrashRecovery(), (short) 4);
            if (archive != null)
            {
                archive.setRemoteFile(remoteFileName);
            }
        } catch (SchedulerException e) {
            // A SchedulerException is printed and reported as null, which the caller turns into a
            // FAILED reply.
            e.printStackTrace();
            return null;
        }

        return archive;
    }

    /**
     * Unlike ENT and DEREG, replies carry only a "text" field and no error flag.
     */
    private static byte[] jsonReturn(String message) {
        Map ret = new HashMap();
        ret.put("text", message);

        try {
            return SerializeJson.serialize(ret).toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return SerializeJson.serialize(ret).toString().getBytes();
        }
    }
}
