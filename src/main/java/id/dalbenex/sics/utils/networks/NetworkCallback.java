/*
 * Receives connection results from NetworkHelper, including those of its popup retry.
 */
package id.dalbenex.sics.utils.networks;

public interface NetworkCallback {
    void hasConnection();
    void noConnection();
    void onRetry();
}
