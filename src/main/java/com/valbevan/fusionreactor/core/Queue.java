package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.metrics.Metrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A bounded FIFO of metrics snapshots: adding to a full queue drops the oldest.
 */
public class Queue {
    private final int maxLength;
    private final LinkedList<Metrics> items = new LinkedList<Metrics>();

    public Queue(int maxLength) {
        this.maxLength = maxLength;
    }

    public synchronized void add(Metrics metrics) {
        items.addLast(metrics);
        while (items.size() > maxLength) {
            items.removeFirst();
        }
    }

    /** @return the newest entry (a Metrics), or null when empty */
    public synchronized Object getLast() {
        return items.isEmpty() ? null : items.getLast();
    }

    public int getMaxLength() {
        return maxLength;
    }

    public synchronized int size() {
        return items.size();
    }

    /** @return an iterator over a copy, oldest first */
    public synchronized Iterator iterator() {
        return new ArrayList<Metrics>(items).iterator();
    }
}
