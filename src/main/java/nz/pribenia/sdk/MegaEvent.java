/*
 * Wraps a native event object behind the long pointer swigCPtr; each getter passes that pointer
 * and this to a static megaJNI call. The wrapper frees the native object on delete or finalization
 * only when it owns it. Ownership comes from the constructor flag, is handed off through
 * swigRelease, and is duplicated through copy, whose result is always an owning wrapper.
 */
package nz.pribenia.sdk;

public class MegaEvent {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MegaEvent(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  protected static long getCPtr(MegaEvent obj) {
    return (obj != null) ? obj.swigCPtr : 0L;
  }

  /**
   * Hands ownership to the caller by clearing the flag before delete, so delete only zeroes
   * swigCPtr and leaves the native object alive, then returns the old pointer. A non-owning
   * wrapper throws instead, and null yields 0L.
   */
  protected static long swigRelease(MegaEvent event) {
    if (event != null) {
      if (!event.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned"); 
      long l = event.swigCPtr;
      event.swigCMemOwn = false;
      event.delete();
      return l;  
    } return 0L;
  }

  MegaEvent copy() {
    long l = megaJNI.MegaEvent_copy(this.swigCPtr, this);
    // A 0L result means no copy was made and becomes null; otherwise the new wrapper owns the
    // copy.
    return (l == 0L) ? null : new MegaEvent(l, true);
  }

  /**
   * Synchronized and guarded by the 0L check, so repeated or concurrent calls, including the one
   * from finalize, free the native object at most once. The pointer is zeroed even when not owned,
   * so later getters pass 0L.
   */
  protected synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        megaJNI.delete_MegaEvent(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }

  protected void finalize() {
    delete();
  }

  public static final int REASON_ERROR_NO_ERROR = 0;
  public static final int REASON_ERROR_FAILURE_UNSERIALIZE_NODE = 1;
  public static final int REASON_ERROR_DB_IO_FAILURE = 2;
  public static final int REASON_ERROR_DB_FULL = 3;
  public static final int REASON_ERROR_DB_INDEX_OVERFLOW = 4;
  public static final int REASON_ERROR_NO_JSCD = 5;
  public static final int REASON_ERROR_UNKNOWN = -1;

  public static final int EVENT_COMMIT_DB = 0;

  public static final int EVENT_ACCOUNT_CONFIRMATION = 1;
  public static final int EVENT_CHANGE_TO_HTTPS = 2;
  public static final int EVENT_DISCONNECT = 3;
  public static final int EVENT_ACCOUNT_BLOCKED = 4;
  public static final int EVENT_STORAGE = 5;
  public static final int EVENT_NODES_CURRENT = 6;
  public static final int EVENT_MEDIA_INFO_READY = 7;
  public static final int EVENT_STORAGE_SUM_CHANGED = 8;
  public static final int EVENT_BUSINESS_STATUS = 9;
  public static final int EVENT_KEY_MODIFIED = 10;
  public static final int EVENT_MISC_FLAGS_READY = 11;
  /**
   * No constant here has the value 12, so an int of 12 matches none of them.
   */
  public static final int EVENT_SYNCS_DISABLED = 13;
  public static final int EVENT_SYNCS_RESTORED = 14;
  public static final int EVENT_REQSTAT_PROGRESS = 15;
  public static final int EVENT_RELOADING = 16;
  public static final int EVENT_FATAL_ERROR = 17;
  public static final int EVENT_UPGRADE_SECURITY = 18;
  public static final int EVENT_DOWNGRADE_ATTACK = 19;
  public static final int EVENT_CONFIRM_USER_EMAIL = 20;
  public static final int EVENT_CREDIT_CARD_EXPIRY = 21;

  public String getEventString() { return megaJNI.MegaEvent_getEventString(this.swigCPtr, this); }

  public long getHandle() { return megaJNI.MegaEvent_getHandle(this.swigCPtr, this); }

  public long getNumber() { return megaJNI.MegaEvent_getNumber(this.swigCPtr, this); }

  public String getText() { return megaJNI.MegaEvent_getText(this.swigCPtr, this); }

  public int getType() { return megaJNI.MegaEvent_getType(this.swigCPtr, this); }

  public MegaEvent() { this(megaJNI.new_MegaEvent(), true); }
}
