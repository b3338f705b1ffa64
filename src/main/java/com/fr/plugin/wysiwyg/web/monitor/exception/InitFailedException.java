/*
 * Unchecked exception reporting that monitor video initialization failed; it returns a fixed error
 * code and takes either a default message or a caller-supplied one.
 */
package com.fr.plugin.wysiwyg.web.monitor.exception;

import com.fr.intelligence.IntelligenceRuntimeException;

public class InitFailedException extends IntelligenceRuntimeException {
    public InitFailedException() {
        super("monitor video init failed");
    }

    public InitFailedException(String message) {
        super(message);
    }

    @Override
    public String errorCode() {
        return "72300203";
    }


}
