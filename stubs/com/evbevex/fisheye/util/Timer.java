// Stand-in for the host's timing helper: writes the time between marks to the debug log.
package com.evbevex.fisheye.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Timer {
    private static final Logger log = LoggerFactory.getLogger(Timer.class);
    private final String name;
    private final long start = System.currentTimeMillis();

    public Timer(String owner, String operation) {
        this.name = owner + " " + operation;
    }

    public boolean enabled() {
        return log.isDebugEnabled();
    }

    public void mark(String what) {
        log.debug("{}: {} after {} ms", name, what, System.currentTimeMillis() - start);
    }

    public void end() {
        mark("end");
    }
}
