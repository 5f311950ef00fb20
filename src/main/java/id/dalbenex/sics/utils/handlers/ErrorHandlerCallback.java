/*
 * Receives the retry tap from the overlay shown by ErrorHandler.
 */
package id.dalbenex.sics.utils.handlers;

public interface ErrorHandlerCallback {
    void onRetry();
}
