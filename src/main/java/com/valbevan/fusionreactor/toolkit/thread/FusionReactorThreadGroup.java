package com.valbevan.fusionreactor.toolkit.thread;

/**
 * The ThreadGroup shared by the product's own threads.
 */
public class FusionReactorThreadGroup {

    private static final ThreadGroup GROUP = new ThreadGroup("Console");

    private FusionReactorThreadGroup() {
    }

    public static ThreadGroup getThreadGroup() {
        return GROUP;
    }
}
