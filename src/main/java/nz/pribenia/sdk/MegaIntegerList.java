/*
 * Wraps a native list of long values, where swigCPtr is the native address and swigCMemOwn decides
 * whether delete() frees it. The public constructor creates an owned list, while createInstance()
 * and copy() wrap native results without ownership. add, get and size forward to megaJNI. Unlike
 * MegaHandleList, indices and sizes here are int.
 */
package nz.pribenia.sdk;

public class MegaIntegerList {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;
	
	protected MegaIntegerList(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static MegaIntegerList createInstance()
	{
		long cPtr = megaJNI.MegaIntegerList_createInstance();
		// Not owned, so dropping this wrapper never frees the native list.
		return (cPtr == 0) ? null : new MegaIntegerList(cPtr, false);
	}
	
	protected static long getCPtr(MegaIntegerList obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	protected static long swigRelease(MegaIntegerList obj) {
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
	
	public void add(long value) {
		megaJNI.MegaIntegerList_add(swigCPtr, this, value);
	}
	
	MegaIntegerList copy() {
		long cPtr = megaJNI.MegaIntegerList_copy(swigCPtr, this);
		return (cPtr == 0) ? null : new MegaIntegerList(cPtr, false);
	}
	
	protected synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				megaJNI.delete_MegaIntegerList(swigCPtr);
			}
			// The address is cleared even when not owned, so a non-owned wrapper also stops
			// pointing at the native list once deleted.
			swigCPtr = 0;
		}
	}
	
	protected void finalize() {
		delete();
	}
	
	public long get(int i) {
		return megaJNI.MegaIntegerList_get(swigCPtr, this, i);
	}
	
	public int size() {
		return megaJNI.MegaIntegerList_size(swigCPtr, this);
	}
	
	public MegaIntegerList() {
		this(megaJNI.new_MegaIntegerList(), true);
	}
}
