/*
 * Wraps a native map keyed by long, held at swigCPtr, with swigCMemOwn deciding whether delete()
 * frees it. set() passes a key and value to megaJNI. get() and getKeys() return the native answer
 * as a MegaIntegerList wrapped without ownership, so delete() on those lists never frees native
 * memory. The public constructor creates an owned map; createInstance() and copy() own nothing.
 */
package nz.pribenia.sdk;

public class MegaIntegerMap {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;
	
	protected MegaIntegerMap(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static MegaIntegerMap createInstance()
	{
		long cPtr = megaJNI.MegaIntegerMap_createInstance();
		return (cPtr == 0) ? null : new MegaIntegerMap(cPtr, false);
	}
	
	protected static long getCPtr(MegaIntegerMap obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	protected static long swigRelease(MegaIntegerMap obj) {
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
	
	MegaIntegerMap copy() {
		long cPtr = megaJNI.MegaIntegerMap_copy(swigCPtr, this);
		return (cPtr == 0) ? null : new MegaIntegerMap(cPtr, false);
	}
	
	protected synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				megaJNI.delete_MegaIntegerMap(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	protected void finalize() {
		delete();
	}
	
	public MegaIntegerList get(long key) {
		long cPtr = megaJNI.MegaIntegerMap_get(swigCPtr, this, key);
		// A zero address from the native lookup yields null instead of a list wrapper.
		return (cPtr == 0) ? null : new MegaIntegerList(cPtr, false);
	}
	
	public MegaIntegerList getKeys() {
		long cPtr = megaJNI.MegaIntegerMap_getKeys(swigCPtr, this);
		// Like get(), the key list is wrapped as not owned.
		return (cPtr == 0) ? null : new MegaIntegerList(cPtr, false);
	}
	
	public void set(long key, long value) {
		megaJNI.MegaIntegerMap_set(swigCPtr, this, key, value);
	}
	
	public long size() {
		return megaJNI.MegaIntegerMap_size(swigCPtr, this);
	}
	
	public MegaIntegerMap() {
		this(megaJNI.new_MegaIntegerMap(), true);
	}
}
