/*
 * Runs each task on its own new daemon thread, named with a running count of the tasks started so
 * far.
 */
package com.rennevik.server;

public final class AsyncRunner {
    private long requestCount;

    public final void exec(Runnable code) {
    	++requestCount;
        final Thread t = new Thread(code);
        t.setDaemon(true);
        t.setName("NanoHttpd Request Processor (#" + requestCount + ")");
        t.start();
    }
}
