package com.fr.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host's logger factory: hands on to SLF4J (slf4j-simple prints the logs).
 */
public class FineLoggerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.fr.plugin.wysiwyg.media");

    public static Logger getLogger() {
        return LOGGER;
    }
}
