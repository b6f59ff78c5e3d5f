/*
 * Stand-in for the MEGA SDK's MegaError, written for this project (the SDK needs its native library and the
 * MEGA service, neither of which can be had): the result code of a request or transfer of MegaApiJava.
 */
package nz.pribenia.sdk;

public class MegaError {
    public static final int API_OK = 0;
    public static final int API_EINTERNAL = -1;
    public static final int API_ENOENT = -9;
    public static final int API_EACCESS = -11;
    public static final int API_EINCOMPLETE = -13;
    public static final int API_ESID = -15;

    private final int errorCode;

    MegaError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        switch (errorCode) {
            case API_OK:
                return "No error";
            case API_ENOENT:
                return "Not found";
            case API_EACCESS:
                return "Access denied";
            case API_EINCOMPLETE:
                return "Incomplete";
            case API_ESID:
                return "Invalid or expired session";
            default:
                return "Internal error";
        }
    }
}
