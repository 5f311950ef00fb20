/*
 * Receives the three outcomes of ExitHandler.show: back, exit or cancel.
 */
package id.dalbenex.sics.utils.handlers;

public interface ExitHandlerCallback {
    void onBack();
    void onExit();
    void onCancel();
}
