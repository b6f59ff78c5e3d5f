/*
 * Stand-in for the MEGA SDK's MegaCancelToken, written for this project (the SDK needs its native library and
 * the MEGA service, neither of which can be had). The app passes only null for it to startDownload; a transfer
 * is cancelled through MegaApiJava.cancelTransfer.
 */
package nz.pribenia.sdk;

public class MegaCancelToken {
}
