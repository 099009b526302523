/*
 * Record of an action applied to a key by a thread.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ThreadState;

public class InstanceChange {
    public String action;
    public Object key;
    public ThreadState thread;
    public Throwable trace;

    public InstanceChange(String action, Object key, ThreadState thread) {
        this.action = action;
        this.key = key;
        this.thread = thread;
        // Captures the call stack at construction, so the trace shows where the change was
        // recorded.
        this.trace = new Throwable();
    }
}
