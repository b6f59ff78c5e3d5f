/*
 * Wraps a native summary of a folder's contents, read through megaJNI getters that return sizes as
 * long and file, folder and version counts as int. An owned instance frees its native object once,
 * on delete or finalization. copy returns an owned duplicate, or null on 0L, and swigRelease hands
 * the pointer off.
 */
package nz.pribenia.sdk;

public class MegaFolderInfo {
  protected transient boolean swigCMemOwn;
  
  private transient long swigCPtr;
  
  protected MegaFolderInfo(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }
  
  protected static long getCPtr(MegaFolderInfo info) {
    return (info == null) ? 0L : info.swigCPtr;
  }
  
  protected static long swigRelease(MegaFolderInfo info) {
    if (info != null) {
      if (!info.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned"); 
      long l = info.swigCPtr;
      info.swigCMemOwn = false;
      info.delete();
      return l;
    } 
    return 0L;
  }
  
  MegaFolderInfo copy() {
    long l = megaJNI.MegaFolderInfo_copy(this.swigCPtr, this);
    return (l == 0L) ? null : new MegaFolderInfo(l, true);
  }
  
  protected synchronized void delete() {
    if (this.swigCPtr != 0L) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        megaJNI.delete_MegaFolderInfo(this.swigCPtr);
      } 
      this.swigCPtr = 0L;
    } 
  }
  
  protected void finalize() { delete(); }
  
  public long getCurrentSize() { return megaJNI.MegaFolderInfo_getCurrentSize(this.swigCPtr, this); }
  
  public int getNumFiles() { return megaJNI.MegaFolderInfo_getNumFiles(this.swigCPtr, this); }
  
  public int getNumFolders() { return megaJNI.MegaFolderInfo_getNumFolders(this.swigCPtr, this); }
  
  public int getNumVersions() { return megaJNI.MegaFolderInfo_getNumVersions(this.swigCPtr, this); }
  
  public long getVersionsSize() { return megaJNI.MegaFolderInfo_getVersionsSize(this.swigCPtr, this); }
  
  /**
   * Creates a fresh native object and owns it, so it is freed when this wrapper is deleted or
   * finalized.
   */
  public MegaFolderInfo() { this(megaJNI.new_MegaFolderInfo(), true); }
}
