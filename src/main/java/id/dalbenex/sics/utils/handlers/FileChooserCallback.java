/*
 * Receives the camera, gallery or cancel choice from FileChooserHandler's popup.
 */
package id.dalbenex.sics.utils.handlers;

public interface FileChooserCallback {
    void onSelectCamera();
    void onSelectGallery();
    void onCancel();
}
