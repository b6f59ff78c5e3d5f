/*
 * Stand-in for the MEGA SDK's MegaRequest, written for this project (the SDK needs its native library and the
 * MEGA service, neither of which can be had): the kind of a request of MegaApiJava, given to its listener.
 */
package nz.pribenia.sdk;

public class MegaRequest {
    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_FETCH_NODES = 9;
    public static final int TYPE_GET_ATTR_FILE = 15;

    private final int type;

    MegaRequest(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
