/*
 * Wraps a native flag record by pointer and exposes its group and type through megaJNI calls. The
 * native object is freed on delete or finalization only when this wrapper owns it.
 */
package nz.pribenia.sdk;

public class MegaFlag {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected MegaFlag(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  protected static long getCPtr(MegaFlag obj) { return (obj != null) ? obj.swigCPtr : 0L; }

  /**
   * Throws for a non-owning wrapper; otherwise it returns the pointer and passes ownership to the
   * caller.
   */
  protected static long swigRelease(MegaFlag flag) {
    if (flag != null) {
      if (!flag.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned"); 
      long l = flag.swigCPtr;
      flag.swigCMemOwn = false;
      flag.delete();
      return l;
    } 
    return 0L;
  }

  protected synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        megaJNI.delete_MegaFlag(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }

  protected void finalize() { delete(); }

  public long getGroup() { return megaJNI.MegaFlag_getGroup(this.swigCPtr, this); }

  public long getType() { return megaJNI.MegaFlag_getType(this.swigCPtr, this); }

  /**
   * getType returns a long, so comparing it with these int constants widens them;
   * FLAG_TYPE_INVALID is 0.
   */
  public static final int FLAG_TYPE_INVALID = 0;
  public static final int FLAG_TYPE_AB_TEST = 1;
  public static final int FLAG_TYPE_FEATURE = 2;
}
