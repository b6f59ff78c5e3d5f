/*
 * Reads and writes four cache settings on a native object through megaJNI: a clean age threshold,
 * a clean interval, a clean size threshold and a maximum size. Getters return long, but each
 * setter takes an SWIGTYPE_p_std__size_t and passes the pointer from its getCPtr, so a getter's
 * value cannot go straight back into a setter. In the shown code, instances come from
 * MegaFuseFlags.getInodeCacheFlags as non-owning views.
 */
package nz.pribenia.sdk;

public class MegaFuseInodeCacheFlags {
  protected transient boolean swigCMemOwn;
  
  private transient long swigCPtr;
  
  protected MegaFuseInodeCacheFlags(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  protected static long getCPtr(MegaFuseInodeCacheFlags flags) { return (flags == null) ? 0L : flags.swigCPtr; }
  
  /**
   * A wrapper reached through MegaFuseFlags does not own its pointer, so this throws
   * RuntimeException.
   */
  protected static long swigRelease(MegaFuseInodeCacheFlags flags) {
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
  
  protected synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        megaJNI.delete_MegaFuseInodeCacheFlags(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }
  
  protected void finalize() { delete(); }
  
  public long getCleanAgeThreshold() { return megaJNI.MegaFuseInodeCacheFlags_getCleanAgeThreshold(this.swigCPtr, this); }
  
  public long getCleanInterval() { return megaJNI.MegaFuseInodeCacheFlags_getCleanInterval(this.swigCPtr, this); }
  
  public long getCleanSizeThreshold() { return megaJNI.MegaFuseInodeCacheFlags_getCleanSizeThreshold(this.swigCPtr, this); }
  
  public long getMaxSize() { return megaJNI.MegaFuseInodeCacheFlags_getMaxSize(this.swigCPtr, this); }
  
  /**
   * The argument's getCPtr value, not a number, reaches the native call, so the caller must build
   * the SWIGTYPE_p_std__size_t first.
   */
  public void setCleanAgeThreshold(SWIGTYPE_p_std__size_t threshold) { megaJNI.MegaFuseInodeCacheFlags_setCleanAgeThreshold(this.swigCPtr, this, SWIGTYPE_p_std__size_t.getCPtr(threshold)); }
  
  public void setCleanInterval(SWIGTYPE_p_std__size_t interval) { megaJNI.MegaFuseInodeCacheFlags_setCleanInterval(this.swigCPtr, this, SWIGTYPE_p_std__size_t.getCPtr(interval)); }
  
  public void setCleanSizeThreshold(SWIGTYPE_p_std__size_t threshold) { megaJNI.MegaFuseInodeCacheFlags_setCleanSizeThreshold(this.swigCPtr, this, SWIGTYPE_p_std__size_t.getCPtr(threshold)); }
  
  public void setMaxSize(SWIGTYPE_p_std__size_t maxSize) { megaJNI.MegaFuseInodeCacheFlags_setMaxSize(this.swigCPtr, this, SWIGTYPE_p_std__size_t.getCPtr(maxSize)); }
}
