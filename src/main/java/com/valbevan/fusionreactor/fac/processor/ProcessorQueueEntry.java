/*
 * Holds one unit of queued work: an archive referenced by file name, or log disposals grouped by
 * plugin. With it go the target URLs and per-URL status, progress and lifecycle records, all keyed
 * by the URL's string form. serialize writes a Properties text and the String constructor reads it
 * back; only the archive name, FRAM URL and mode, targets, transfer disposals, crash-recovery flag
 * and datum make that round trip. The archive, the claiming worker and the plugin-keyed disposals
 * are transient: getArchive looks the archive up by name and getDisposals converts the
 * class-name-keyed table once.
 */
package com.valbevan.fusionreactor.fac.processor;

import com.valbevan.fusionreactor.capi.archiver.ArchiveException;
import com.valbevan.fusionreactor.capi.archiver.IArchive;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.fac.FRAMMode;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.caps.ILogRotator;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ProcessorQueueEntry implements Serializable
{
    // The archive itself is transient; only its file name is kept.
    private String archiveFileName;

    /**
     * Java serialization skips this and the other transient fields, so after deserialization
     * getDisposals rebuilds the plugin-keyed table from disposals.
     */
    transient IArchive archive;

    static final long serialVersionUID = 1L;

    public static final Integer STATUS_NASCENT = new Integer(0);
    public static final Integer STATUS_TRANSFERRING = new Integer(1);
    public static final Integer STATUS_FAILED = new Integer(2);

    /**
     * Targets may repeat, because addTarget does not check for an existing URL.
     */
    private final List<URL> targets = new ArrayList<>();
    String framUrl;
    String framUser;
    String framPassword;

    /**
     * completions holds percentages per URL string, which getTotalProgress sums.
     */
    private Map<String, Integer> statuses = new HashMap<String, Integer>();
    private Map<String, Integer> completions = new HashMap<String, Integer>();

    private Date lcQueueEntry;
    // Individual url->ProcessorLifecycleRecord mappings.
    private Map<String, ProcessorLifecycleRecord> lcRecords = new HashMap<>();
    private transient ProcessorWorker worker = null;

    boolean crashRecovery = false;
    // serialised LogDisposals, keyed by plugin class name
    Hashtable disposals = null;
    // LogDisposals keyed by plugin
    private transient Hashtable disposalsWithPlugins = null;
    List fileList = null;
    Date datum = new Date();

    short framMode;

    private ProcessorQueueEntry(String source, short framMode)
    {
        this.framMode = framMode;
    }

    /**
     * If the archive cannot be loaded, the exception is swallowed but the name is kept, so
     * getArchive and serialize can still use it later.
     */
    public ProcessorQueueEntry(String source, String archiveName, short framMode)
    {
        this(source, framMode);

        this.archiveFileName = archiveName;
        try
        {
            this.archive = Archiver.instance().getArchive(archiveName);
        }
        catch (ArchiveException ae)
        {
            // The archive file might not be present.
        }
    }

    /**
     * Every key of the given table must be an IPlugin, because each key is cast during conversion.
     */
    public ProcessorQueueEntry(String source, Hashtable disposals, short framMode, Date datum)
    {
        this(source, framMode);

        this.disposals = convertDisposalsToSerializable(disposals);
        this.datum = datum;
    }

    /**
     * Parses text written by serialize. Properties.store escapes every character outside printable
     * ASCII, so reading the bytes as ISO-8859-1 gives back the same text. If loading fails, the
     * entry keeps its defaults. CrashRecovery, FramMode and Datum must be present, or parsing
     * throws.
     */
    public ProcessorQueueEntry(String serialized)
    {
        Properties p = new Properties();
        try
        {
            p.load(new ByteArrayInputStream(serialized.getBytes("ISO-8859-1")));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        setCrashRecovery(p.getProperty("CrashRecovery").equals("true"));
        setArchiveFileName(p.getProperty("ArchiveFileName"));
        framUrl = p.getProperty("FramTarget");
        setFramMode(Short.parseShort(p.getProperty("FramMode")));
        datum = new Date(Long.parseLong(p.getProperty("Datum")));

        Iterator entries = p.entrySet().iterator();

        // Disposal files; the stored form has no plugin reference, so they are collected into one list.
        List disposals = new ArrayList();

        // Properties entries come out in hash order, so target.N keys are re-added in no fixed
        // order. They go straight into the list without a status, so getStatus returns null for
        // them until setStatus is called.
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry)entries.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();

            if (key.startsWith("target."))
            {
                try
                {
                    targets.add(new URL(value));
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
            }
            else if (key.startsWith("disposal."))
            {
                // A value "pluginId|path" splits into the plugin id at index 0 and the file path
                // at index 1. The disposal code is rebuilt as 4, the bit that serialize and
                // getTransferDisposalsAsFiles test, so restored disposals are written again on the
                // next serialize.
                String[] splits = value.split("\\|");
                disposals.add(new ILogRotator.LogDisposal((short) 4, new File(splits[1]), splits[0]));
            }
        }

        // disposals stays null here, so getDisposals returns this table as it is, without
        // conversion.
        if (disposals.size() > 0)
        {
            this.disposalsWithPlugins = new Hashtable();
            // No plugin is known here, so the list is stored under a placeholder key.
            disposalsWithPlugins.put(new Object(), disposals);
        }
    }

    /**
     * Re-keys the same lists by each plugin's class name, so the stored table holds no plugin
     * objects.
     */
    private Hashtable convertDisposalsToSerializable(Hashtable source)
    {
        Hashtable ret = new Hashtable(source.size());
        Iterator plugins = source.keySet().iterator();

        while (plugins.hasNext())
        {
            IPlugin plugin = (IPlugin)plugins.next();
            ret.put(plugin.getClass().getName(), source.get(plugin));
        }
        return ret;
    }

    /**
     * Resolves each class name through the IPluginManager OSGi service and drops any name whose
     * plugin is not an ILogRotator. A null input gives an empty table.
     */
    private Hashtable convertDisposalsFromSerializable(Hashtable serializableDisposals)
    {
        Hashtable ret;
        if (serializableDisposals != null)
        {
            ret = new Hashtable(serializableDisposals.size());
            Iterator pluginClasses = serializableDisposals.keySet().iterator();
            IPluginManager manager = (IPluginManager)OsgiServiceFinder.find(IPluginManager.class);

            while (pluginClasses.hasNext())
            {
                String className = (String)pluginClasses.next();
                IPlugin plugin = manager.findByClassName(className).getPlugin();

                if (plugin instanceof ILogRotator)
                {
                    ret.put(plugin, serializableDisposals.get(className));
                }
            }
        }
        else
        {
            ret = new Hashtable();
        }
        return ret;
    }

    /**
     * True as soon as the class-name table exists, even when it is empty; otherwise the answer
     * depends on the plugin-keyed table, which may be converted here.
     */
    public boolean hasDisposals()
    {
        // entries built from a string hold their disposals in disposalsWithPlugins only
        return (this.disposals != null || !getDisposals().isEmpty());
    }

    /**
     * Converts only once; after that the cached table is returned, and later changes to disposals
     * do not show up in it.
     */
    public Hashtable getDisposals()
    {
        if (disposalsWithPlugins == null)
        {
            disposalsWithPlugins = convertDisposalsFromSerializable(disposals);
        }
        return (disposalsWithPlugins);
    }

    /**
     * Collects files from disposals whose code has bit 4 set: a code of 6 is included because 6 &
     * 4 = 4, a code of 3 is not because 3 & 4 = 0.
     */
    public List getTransferDisposalsAsFiles()
    {
        List<File> returns = new ArrayList<File>();

        for (Iterator plugins = getDisposals().keySet().iterator(); plugins.hasNext(); )
        {
            Object plugin = plugins.next();
            List disposalList = (List)getDisposals().get(plugin);

            // For each log disposal...
            for (int i = 0; i < disposalList.size(); i++)
            {
                ILogRotator.LogDisposal ld = (ILogRotator.LogDisposal)disposalList.get(i);

                if ((ld.getDisposal() & 4) == 4)
                {
                    returns.add(ld.getFile());
                }
            }
        }
        return (returns);
    }

    public void setFramMode(short mode)
    {
        this.framMode = mode;
    }

    public short getFramMode()
    {
        return (framMode);
    }

    /**
     * A loaded archive's name takes precedence over archiveFileName. Only framUrl is written,
     * never the FRAM user or password. Properties.store also adds a timestamp comment line, which
     * load ignores.
     */
    public String serialize()
    {
        Properties p = new Properties();

        // Only the archive's name and source are persisted.
        if (archive != null)
        {
            p.setProperty("ArchiveFileName", archive.getArchive().getName().toString());
            if (archive.getSource() != null) p.setProperty("Source", archive.getSource());
        }
        else if (archiveFileName != null)
        {
            p.setProperty("ArchiveFileName", archiveFileName);
        }

        if (framUrl != null)
        {
            p.setProperty("FramTarget", framUrl);
        }
        p.setProperty("FramMode", String.valueOf(framMode));

        for (int i = 0; i < targets.size(); i++)
        {
            // Target statuses are not persisted.
            p.setProperty("target." + i, targets.get(i).toString());
        }

        // getDisposals never returns null, so this block always runs.
        if (getDisposals() != null)
        {
            // With two plugins holding two and one qualifying disposals, the keys run from
            // disposal.0 to disposal.2 with no clash.
            int n = 0; // numbers the disposals of all plugins
            for (Iterator disposalsLists = getDisposals().values().iterator(); disposalsLists.hasNext(); )
            {
                List disposals = (List)disposalsLists.next();
                for (int k = 0; k < disposals.size(); k++)
                {
                    ILogRotator.LogDisposal ld = (ILogRotator.LogDisposal)disposals.get(k);
                    if ((ld.getDisposal() & 4) == 4)
                        p.setProperty("disposal." + n++, ld.getPluginId() + "|" + ld.getFile().getPath());
                }
            }
        }

        p.setProperty("CrashRecovery", Boolean.toString(crashRecovery));

        p.setProperty("Datum", String.valueOf(getDatum().getTime()));

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

        try
        {
            p.store(baos, null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return (baos.toString());
    }

    // Local entry completion percentage.
    public synchronized String getTotalProgress()
    {
        // Example: two targets at 100 and 50 give max 200 and total 150, and 100 / 200 * 150 = 75,
        // so "75%". Completions for URLs outside targets are summed too. With no targets max is 0:
        // a zero total gives NaN, which casts to "0%", and a positive total gives Infinity, which
        // casts to Integer.MAX_VALUE.
        float max = (float)targets.size() * 100;
        float total = 0;

        for (Iterator i = completions.values().iterator(); i.hasNext(); )
            total += ((Integer)i.next()).intValue();

        int pct = (int)(100 / max * total);

        return (String.valueOf(pct) + "%");
    }

    public synchronized void setLcr(String url, ProcessorLifecycleRecord lcr)
    {
        lcRecords.put(url, lcr);
    }

    /**
     * A missing record is created empty and stored, so this never returns null.
     */
    public synchronized ProcessorLifecycleRecord getLcr(String url)
    {
        ProcessorLifecycleRecord lcr = lcRecords.get(url);
        if (lcr == null)
        {
            lcr = new ProcessorLifecycleRecord();
            lcRecords.put(url, lcr);
        }
        return (lcRecords.get(url));
    }

    public synchronized void setProgress(String url, int pct)
    {
        completions.put(url, new Integer(pct));
    }

    public synchronized int getProgress(String url)
    {
        Integer progress = completions.get(url);

        if (progress == null)
            return (0);

        return (progress.intValue());
    }

    /**
     * Only records the worker; it does not check whether another worker already holds the entry.
     */
    public synchronized void claim(ProcessorWorker worker)
    {
        this.worker = worker;
    }

    public synchronized ProcessorWorker getProcessorWorker()
    {
        return (worker);
    }

    /**
     * Adding a URL again appends a duplicate and resets its status to STATUS_NASCENT.
     */
    public synchronized void addTarget(URL url)
    {
        targets.add(url);
        statuses.put(url.toString(), STATUS_NASCENT);
    }

    public synchronized void addTarget(String sourceUrl, String pass, String user)
    {
        URL url;
        try
        {

            url = new URL(sourceUrl);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            return;
        }

        // rebuild url with the credentials embedded, percent-encoded as URLUtils decodes them
        StringBuffer sb = new StringBuffer();
        try
        {
            sb.append(url.getProtocol()).append("://").append(URLEncoder.encode(String.valueOf(user), "UTF-8").replace("+", "%20"))
              .append(":").append(URLEncoder.encode(String.valueOf(pass), "UTF-8").replace("+", "%20")).append("@");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return;
        }
        sb.append(url.getHost());

        // add port if defined
        if (url.getPort() > -1)
        {
            sb.append(":").append(url.getPort());
        }

        sb.append(url.getPath());

        if (url.getQuery() != null)
        {
            sb.append("?").append(url.getQuery());
        }

        try
        {
            addTarget(new URL(sb.toString()));
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void setStatus(String url, Integer status)
    {
        statuses.put(url, status);
    }

    public synchronized Integer getStatus(String url)
    {
        return (statuses.get(url));
    }

    /**
     * Returns the live list, not a copy, so callers iterating it are outside this lock.
     */
    public synchronized List getTargets()
    {
        return (targets);
    }

    public synchronized Map getStatuses()
    {
        return (statuses);
    }

    public synchronized Map getCompletions()
    {
        return (completions);
    }

    public synchronized Map getLcrs()
    {
        return (lcRecords);
    }

    public synchronized String getArchiveFileName()
    {
        return (archiveFileName);
    }

    public synchronized void setArchiveFileName(String archiveFileName)
    {
        this.archiveFileName = archiveFileName;
    }

    /**
     * Ignores the archive field and looks the archive up by name on every call, returning null
     * when no name is set or the lookup fails.
     */
    public IArchive getArchive()
    {
        if (this.archiveFileName == null)
        {
            return (null);
        }
        else
        {
            try
            {
                return (Archiver.instance().getArchive(archiveFileName));
            }
            catch (ArchiveException e)
            {
                e.printStackTrace();
                return (null);
            }
        }
    }

    /**
     * A malformed framUrl is printed and treated as no FRAM target.
     */
    public URL getFramTarget()
    {
        if (framUrl != null)
        {
            try
            {
                return new URL(this.framUrl);
            }
            catch (
                MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
        return (null);
    }

    /**
     * serialize keeps only the URL, so the user and password do not survive a round trip.
     */
    public void addFramTarget(String url, String password, String username)
    {
        this.framUrl = url;
        this.framUser = username;
        this.framPassword = password;
    }

    boolean local = true;

    /**
     * The flag is recomputed on every call, so a value set through setLocallyInjected lasts only
     * until the next call.
     */
    public boolean isLocallyInjected()
    {

        // locally injected: no archive (unless FRAM mode is 2), or an archive whose source is this instance
        if (getArchive() == null && getFramMode() != FRAMMode.FRAM_SEND_SINGLE)
        {
            setLocallyInjected(true);
        }
        else if (getArchive() != null && getArchive().getSource().equals(FusionReactor.configuration.getStringValue("name")))
        {
            setLocallyInjected(true);
        }
        else
        {
            setLocallyInjected(false);
        }
        return local;
    }

    public void setLocallyInjected(boolean value)
    {
        local = value;
    }

    public void setCrashRecovery(boolean crashRecovery)
    {
        this.crashRecovery = crashRecovery;
    }

    public boolean getCrashRecovery()
    {
        return (this.crashRecovery);
    }

    public Date getDatum()
    {
        return (datum);
    }


    public void setArchive(IArchive archive)
    {
        this.archive = archive;
    }

    public void hasDeserialized()
    {
    }

    public void willSerialize()
    {
    }
}
