package com.fr.third.springframework.http;

/**
 * Stand-in for the host's repackaged HTTP status enum: the status the plug-in reads.
 */
public enum HttpStatus {
    /**
     * Only OK here, unlike Spring's enum, which lists every standard status.
     */
    OK(200);

    private final int value;

    HttpStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
