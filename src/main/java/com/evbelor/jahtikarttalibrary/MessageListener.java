package com.evbelor.jahtikarttalibrary;

/**
 * Interface for communicating with message receivers.
 */

public interface MessageListener {

    /**
     * Delivers message text. Failures arrive as text through onError.
     */
    void onMessage(String message);

    void onError(String errorMessage);
}
