/*
 * Reads and writes thread-count and idle-time settings on a native object through megaJNI calls
 * keyed by swigCPtr. There is no public constructor or copy. In the shown code, instances come
 * from MegaFuseFlags getters as non-owning views, so deleting them frees nothing.
 */
package nz.pribenia.sdk;

public class MegaFuseExecutorFlags {
  protected transient boolean swigCMemOwn;
  
  private transient long swigCPtr;
  
  protected MegaFuseExecutorFlags(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  protected static long getCPtr(MegaFuseExecutorFlags flags) { return (flags == null) ? 0L : flags.swigCPtr; }
  
  protected static long swigRelease(MegaFuseExecutorFlags flags) {
    if (flags != null) {
      if (!flags.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      long l = flags.swigCPtr;
      flags.swigCMemOwn = false;
      flags.delete();
      return l;
    } 
    return 0L;
  }
  
  /**
   * A wrapper reached through a MegaFuseFlags getter does not own its pointer, so this only zeroes
   * swigCPtr, and later calls pass 0L.
   */
  protected synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        megaJNI.delete_MegaFuseExecutorFlags(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }
  
  protected void finalize() { delete(); }
  
  public long getMaxThreadCount() { return megaJNI.MegaFuseExecutorFlags_getMaxThreadCount(this.swigCPtr, this); }
  
  public long getMaxThreadIdleTime() { return megaJNI.MegaFuseExecutorFlags_getMaxThreadIdleTime(this.swigCPtr, this); }
  
  public long getMinThreadCount() { return megaJNI.MegaFuseExecutorFlags_getMinThreadCount(this.swigCPtr, this); }
  
  /**
   * Only this setter reports a result, passing back the native call's boolean; the other two
   * setters return nothing.
   */
  public boolean setMaxThreadCount(long maxThreadCount) { return megaJNI.MegaFuseExecutorFlags_setMaxThreadCount(this.swigCPtr, this, maxThreadCount); }
  
  public void setMaxThreadIdleTime(long maxThreadIdleTime) { megaJNI.MegaFuseExecutorFlags_setMaxThreadIdleTime(this.swigCPtr, this, maxThreadIdleTime); }
  
  public void setMinThreadCount(long minThreadCount) { megaJNI.MegaFuseExecutorFlags_setMinThreadCount(this.swigCPtr, this, minThreadCount); }
}
