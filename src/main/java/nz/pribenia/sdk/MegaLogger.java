/*
 * Wraps a native logger so that native code can send log lines (time, level, source, message) to a
 * Java log override. The handle and ownership flag, the release rules and the delete, finalize and
 * ownership methods behave as in MegaListener.
 */
package nz.pribenia.sdk;

class MegaLogger {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MegaLogger(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MegaLogger obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected static long swigRelease(MegaLogger obj) {
    long ptr = 0;
    if (obj != null) {
      if (!obj.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      ptr = obj.swigCPtr;
      obj.swigCMemOwn = false;
      obj.delete();
    }
    return ptr;
  }

  @SuppressWarnings("deprecation")
  protected synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        megaJNI.delete_MegaLogger(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void finalize() {
    delete();
  }

  /**
   * A plain MegaLogger calls the ordinary native log. A subclass goes through the SwigExplicit
   * entry, so a super.log call runs the native base implementation without re-entering the
   * override.
   */
  public void log(String time, int loglevel, String source, String message) {
    if (getClass() == MegaLogger.class) megaJNI.MegaLogger_log(swigCPtr, this, time, loglevel, source, message); else megaJNI.MegaLogger_logSwigExplicitMegaLogger(swigCPtr, this, time, loglevel, source, message);
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    megaJNI.MegaLogger_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    megaJNI.MegaLogger_change_ownership(this, swigCPtr, true);
  }

  /**
   * Allocates an owned native logger, then connects it to this instance. The connection must come
   * after the handle is stored.
   */
  public MegaLogger() {
    this(megaJNI.new_MegaLogger(), true);
    megaJNI.MegaLogger_director_connect(this, swigCPtr, true, true);
  }

}
