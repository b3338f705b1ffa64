package com.fr.intelligence;

/**
 * Stand-in for the host's runtime exception that carries an error code.
 */
public abstract class IntelligenceRuntimeException extends RuntimeException {

    public IntelligenceRuntimeException(String message) {
        super(message);
    }

    public abstract String errorCode();
}
