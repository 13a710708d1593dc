/*
 * Callback interface for transfer progress counts and a final success flag with a message.
 */
package com.melvonix.exchange.utils;

public interface ProgressListener {
    void transferred(long num);
    void result(boolean success, String result);
}
