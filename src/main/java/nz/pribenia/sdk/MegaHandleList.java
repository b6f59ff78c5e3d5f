/*
 * Wraps a native list of handles, each passed as a long, using the same ownership scheme: swigCPtr
 * is the native address and swigCMemOwn decides whether delete() frees it. createInstance() and
 * copy() wrap their results without ownership, so finalize() leaves that native memory alone.
 * addMegaHandle, get and size forward to megaJNI with the current address.
 */
package nz.pribenia.sdk;

public class MegaHandleList {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;
	
	protected MegaHandleList(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static MegaHandleList createInstance()
	{
		long cPtr = megaJNI.MegaHandleList_createInstance();
		return (cPtr == 0) ? null : new MegaHandleList(cPtr, false);
	}
	
	protected static long getCPtr(MegaHandleList obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	protected static long swigRelease(MegaHandleList obj) {
		long ptr = 0;
		if (obj != null) {
			if (!obj.swigCMemOwn)
				throw new RuntimeException("Cannot release ownership as memory is not owned");
			ptr = obj.swigCPtr;
			obj.swigCMemOwn = false;
			// Ownership is already false here, so delete() zeroes the address without freeing the
			// native list.
			obj.delete();
		}
		return ptr;
	}
	
	public void addMegaHandle(long value) {
		megaJNI.MegaHandleList_addMegaHandle(swigCPtr, this, value);
	}
	
	MegaHandleList copy() {
		long cPtr = megaJNI.MegaHandleList_copy(swigCPtr, this);
		// The copy is wrapped as not owned, so its delete() or finalize() never frees the native
		// list behind it.
		return (cPtr == 0) ? null : new MegaHandleList(cPtr, false);
	}
	
	protected synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				megaJNI.delete_MegaHandleList(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	protected void finalize() {
		delete();
	}
	
	public long get(long i) {
		return megaJNI.MegaHandleList_get(swigCPtr, this, i);
	}
	
	public long size() {
		return megaJNI.MegaHandleList_size(swigCPtr, this);
	}
}
