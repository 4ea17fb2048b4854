package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's basic library logger, which no registry serves: only the member the
 * cache library calls.
 */
public interface ILogger {

    void info(String message);
}
