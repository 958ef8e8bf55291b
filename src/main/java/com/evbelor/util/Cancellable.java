/*
 * Lets a running task ask whether it should stop early.
 */
package com.evbelor.util;

public interface Cancellable {
    boolean isCancelled();
}
