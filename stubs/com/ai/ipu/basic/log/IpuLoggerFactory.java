package com.ai.ipu.basic.log;

import java.util.logging.Logger;

/**
 * Stand-in for the maker's basic library logger factory, which no registry serves: hands each
 * message on to java.util.logging.
 */
public class IpuLoggerFactory {

    private IpuLoggerFactory() {

    }

    public static ILogger createLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName())::info;
    }
}
