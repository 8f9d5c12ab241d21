package com.valbevan.fusionreactor.fac.processor.pq;

import com.valbevan.fusionreactor.fac.processor.ProcessorQueueEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A FIFO of queue entries kept in memory and in a store file, so that it survives a restart. The
 * file is a log of records: a put (id and the serialized entry) or a take (id). Opening replays
 * the log; after every defragLimit takes the file is rewritten with the entries still queued. An
 * entry that cannot be serialized stays queued in memory only.
 */
public class PersistentQueue {
    private static final byte PUT = 1;
    private static final byte TAKE = 2;

    private final File store;
    private final int defragLimit;
    /** id → entry, in queue order */
    private final LinkedHashMap<Long, ProcessorQueueEntry> entries = new LinkedHashMap<>();
    /** id → serialized entry, for the entries that are in the file */
    private final Map<Long, byte[]> stored = new LinkedHashMap<>();
    private long nextId;
    private int takes;
    private FileOutputStream out;

    public PersistentQueue(File store, int defragLimit) throws PersistentQueueException {
        this.store = store;
        this.defragLimit = defragLimit;
        try {
            if (store.exists()) {
                load();
            }
            rewrite();
        } catch (IOException e) {
            throw new PersistentQueueException("Cannot open the queue store " + store, e);
        }
    }

    public synchronized void put(ProcessorQueueEntry entry) {
        long id = nextId++;
        entries.put(id, entry);
        try {
            entry.willSerialize();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bytes);
            oos.writeObject(entry);
            oos.close();
            byte[] data = bytes.toByteArray();
            stored.put(id, data);
            append(PUT, id, data);
        } catch (IOException e) {
            stored.remove(id);
            System.err.println("Queue entry kept in memory only, not in " + store + ": " + e);
        }
    }

    /**
     * @return the oldest entry, or null if the queue is empty
     */
    public synchronized Object get() {
        Iterator<Map.Entry<Long, ProcessorQueueEntry>> it = entries.entrySet().iterator();
        if (!it.hasNext()) {
            return null;
        }
        Map.Entry<Long, ProcessorQueueEntry> first = it.next();
        it.remove();
        try {
            if (stored.remove(first.getKey()) != null) {
                append(TAKE, first.getKey(), null);
            }
            if (++takes >= defragLimit) {
                rewrite();
            }
        } catch (IOException e) {
            System.err.println("Cannot record the removal in " + store + ": " + e);
        }
        return first.getValue();
    }

    /**
     * @return the queued entries, oldest first, leaving them queued
     */
    public synchronized Object[] peekAll() {
        return entries.values().toArray();
    }

    /**
     * Takes the entry out of the queue, or moves it to the head; the store is rewritten in the new order.
     *
     * @return false if the entry is not queued
     */
    public synchronized boolean move(Object entry, boolean toHead) {
        for (Map.Entry<Long, ProcessorQueueEntry> e : entries.entrySet()) {
            if (e.getValue() == entry) {
                Long id = e.getKey();
                byte[] data = stored.remove(id);
                entries.remove(id);
                if (toHead) {
                    reinsertFirst(entries, id, (ProcessorQueueEntry) entry);
                    if (data != null) {
                        reinsertFirst(stored, id, data);
                    }
                }
                try {
                    rewrite();
                } catch (IOException ex) {
                    System.err.println("Cannot rewrite " + store + ": " + ex);
                }
                return true;
            }
        }
        return false;
    }

    private static <V> void reinsertFirst(Map<Long, V> map, Long id, V value) {
        Map<Long, V> rest = new LinkedHashMap<>(map);
        map.clear();
        map.put(id, value);
        map.putAll(rest);
    }

    public synchronized void clear() {
        entries.clear();
        stored.clear();
        try {
            rewrite();
        } catch (IOException e) {
            System.err.println("Cannot clear " + store + ": " + e);
        }
    }

    public synchronized void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // nothing left to write
        }
        out = null;
    }

    private void append(byte type, long id, byte[] data) throws IOException {
        if (out == null) {
            throw new IOException("queue closed");
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(record);
        dos.writeByte(type);
        dos.writeLong(id);
        if (data != null) {
            dos.writeInt(data.length);
            dos.write(data);
        }
        out.write(record.toByteArray());
        out.flush();
    }

    /**
     * Replays the store; a record cut short by a crash ends the replay.
     */
    private void load() throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(store));
        try {
            while (true) {
                byte type = in.readByte();
                long id = in.readLong();
                nextId = Math.max(nextId, id + 1);
                if (type == TAKE) {
                    stored.remove(id);
                } else {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    stored.put(id, data);
                }
            }
        } catch (EOFException e) {
            // end of the log
        } finally {
            in.close();
        }
        List<Long> unreadable = new ArrayList<>();
        for (Map.Entry<Long, byte[]> e : stored.entrySet()) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(e.getValue()));
                ProcessorQueueEntry entry = (ProcessorQueueEntry) ois.readObject();
                entry.hasDeserialized();
                entries.put(e.getKey(), entry);
            } catch (IOException | ClassNotFoundException | ClassCastException ex) {
                System.err.println("Dropping an unreadable entry of " + store + ": " + ex);
                unreadable.add(e.getKey());
            }
        }
        stored.keySet().removeAll(unreadable);
    }

    /**
     * Writes the stored entries to a new file, which then replaces the store.
     */
    private void rewrite() throws IOException {
        close();
        File tmp = new File(store.getPath() + ".tmp");
        out = new FileOutputStream(tmp);
        for (Map.Entry<Long, byte[]> e : stored.entrySet()) {
            append(PUT, e.getKey(), e.getValue());
        }
        close();
        if ((store.exists() && !store.delete()) || !tmp.renameTo(store)) {
            throw new IOException("Cannot replace " + store);
        }
        out = new FileOutputStream(store, true);
        takes = 0;
    }
}
