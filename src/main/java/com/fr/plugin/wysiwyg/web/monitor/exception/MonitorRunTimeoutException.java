/*
 * Unchecked exception whose only content is the fixed message "monitor run timeout".
 */
package com.fr.plugin.wysiwyg.web.monitor.exception;

public class MonitorRunTimeoutException extends RuntimeException{
    public MonitorRunTimeoutException() {
        super("monitor run timeout");
    }
}
