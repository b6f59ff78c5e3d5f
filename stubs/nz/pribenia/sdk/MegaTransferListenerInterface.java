/*
 * Stand-in for the MEGA SDK's MegaTransferListenerInterface, written for this project (the SDK needs its
 * native library and the MEGA service, neither of which can be had). MegaApiJava calls onTransferStart, then
 * onTransferUpdate after each block copied, then onTransferFinish, through runCallback.
 */
package nz.pribenia.sdk;

public interface MegaTransferListenerInterface {
    void onTransferStart(MegaApiJava api, MegaTransfer transfer);

    void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e);

    void onTransferUpdate(MegaApiJava api, MegaTransfer transfer);

    void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e);

    boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer);

    void onFolderTransferUpdate(MegaApiJava api, MegaTransfer transfer, int stage, long folderCount,
            long createdFolderCount, long fileCount, String currentFolder, String currentFileName);
}
