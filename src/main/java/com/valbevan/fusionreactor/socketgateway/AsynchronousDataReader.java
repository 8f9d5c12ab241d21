package com.valbevan.fusionreactor.socketgateway;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads one stream in chunks and holds at most one chunk at a time. Reading pauses until the
 * parent takes the chunk with readData. The parent is woken with notify on its own monitor.
 */
public class AsynchronousDataReader extends Thread {
    protected DataInputStream dis;

    byte[] readBytes;

    private boolean dataBufferFull = false;

    // Running from construction, so the handler never takes a reader not yet started for a finished one.
    volatile boolean running = true;

    private String name;

    private ConnectionHandlerThread parentHandler;

    AsynchronousDataReader(DataInputStream dis, String name, ConnectionHandlerThread cht) {
        this.dis = dis;
        this.name = name;
        this.parentHandler = cht;
    }

    public synchronized boolean hasDataReady() {
        return dataBufferFull;
    }

    public synchronized byte[] readData() {
        byte[] retArray = readBytes;
        dataBufferFull = false;
        return retArray;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        byte firstByte = -1;
        running = true;
        Thread.currentThread().setName(name);
        while (running) {
            try {
                if (!dataBufferFull) {
                    // Blocking for one byte first means available() reflects data that has
                    // arrived. For example, 1 byte read with 99 more available gives a 100-byte
                    // chunk.
                    firstByte = dis.readByte();
                    // Initialize the data buffer with space for the first byte plus everything
                    // currently available, then mark the data buffer as full so the parent
                    // can pick it up.
                    readBytes = new byte[dis.available() + 1];
                    readBytes[0] = firstByte;
                    // Now we must read this entire array successfully
                    // If this throws EOF the thread will exit because the connection has disappeared.
                    dis.readFully(readBytes, 1, readBytes.length - 1);
                    dataBufferFull = true;
                }
                // While a chunk is waiting, the loop reads nothing and keeps notifying the parent
                // until readData clears the flag.
                if (dataBufferFull) {
                    // Obtain the lock on the parent handler, then notify the parent that we have data
                    // for it to deal with.  This will free it from any wait() call it has been executing
                    // on its own instance lock.
                    synchronized (parentHandler) {
                        parentHandler.notify();
                    }
                }
            } catch (Exception e) {
                // catch all errors, including EOF:
                running = false;
                // Notify parent, since we no longer have anything meaningful to report:
                synchronized (parentHandler) {
                    parentHandler.notify();
                }
                return;
            }
        }
        System.err.println("adr stop");
    }

    public void shutdown() {
        // Closing the stream makes a blocked readByte throw, so run leaves through the catch.
        running = false;
        try {
            dis.close();
        } catch (IOException e) {
            // Ditch silently.
        }
    }
}
