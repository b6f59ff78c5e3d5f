/*
 * Stand-in for the MEGA SDK's MegaRequestListenerInterface, written for this project (the SDK needs its
 * native library and the MEGA service, neither of which can be had). MegaApiJava calls it through runCallback.
 */
package nz.pribenia.sdk;

public interface MegaRequestListenerInterface {
    void onRequestStart(MegaApiJava api, MegaRequest request);

    void onRequestUpdate(MegaApiJava api, MegaRequest request);

    void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e);

    void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e);
}
