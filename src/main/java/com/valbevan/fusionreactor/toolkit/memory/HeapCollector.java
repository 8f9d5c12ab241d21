package com.valbevan.fusionreactor.toolkit.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * A snapshot of the heap, taken when built: used, free (allocated minus used), allocated
 * (committed) and maximum bytes.
 */
public class HeapCollector {
    private final long used;
    private final long allocated;
    private final long max;

    public HeapCollector() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        used = heap.getUsed();
        allocated = heap.getCommitted();
        // The maximum is undefined (-1) on some VMs; then the allocated size is the limit.
        max = heap.getMax() < 0 ? allocated : heap.getMax();
    }

    public long getUsedBytes() {
        return used;
    }

    public long getFreeBytes() {
        return allocated - used;
    }

    public long getAllocatedBytes() {
        return allocated;
    }

    public long getMaxBytes() {
        return max;
    }

    /** @return used bytes as a percentage of the maximum, to two decimals */
    public double getUsedPercentageDisplay() {
        return max == 0 ? 0 : Math.round(used * 10000.0 / max) / 100.0;
    }
}
