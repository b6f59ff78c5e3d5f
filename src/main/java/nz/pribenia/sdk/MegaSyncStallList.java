/*
 * Wraps a native list of sync stalls held as a raw pointer, passing size, get and getHash to
 * megaJNI. The ownership flag decides whether delete frees the native list, and delete then sets
 * the pointer to 0 so later calls and finalize free nothing more.
 */
package nz.pribenia.sdk;

public class MegaSyncStallList {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaSyncStallList (long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr= cPtr;
	}

	protected static long getCPtr (MegaSyncStallList obj) {
		return obj == null ? 0 : obj.swigCPtr;
	}

	/**
	 * Hands the pointer to a new owner: it throws unless this wrapper owns the pointer, clears the
	 * flag so delete only zeroes it, and returns it. A null argument yields 0.
	 */
	protected static long swigRelease (MegaSyncStallList obj) {
		if (obj != null) {
			if (!obj.swigCMemOwn) {
				throw new RuntimeException ("Cannot release ownership as memory is not owned");
			}
			long ptr = obj.swigCPtr;
			obj.swigCMemOwn = false;
			obj.delete ();
			return ptr;
		} else {
			return 0;
		}
	}

	@SuppressWarnings("unused")
	MegaSyncStallList copy () {
		long cPtr= megaJNI.MegaSyncStallList_copy (swigCPtr, this);
		return (cPtr == 0) ? null : new MegaSyncStallList (cPtr, true);
	}

	protected synchronized void delete () {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				megaJNI.delete_MegaSyncStallList (swigCPtr);
			}
			swigCPtr= 0;
		}
	}

	@Override
	protected void finalize () {
		delete ();
	}

	public MegaSyncStall get (long i) {
		long cPtr= megaJNI.MegaSyncStallList_get (swigCPtr, this, i);
		// Items are wrapped without ownership, so dropping one never frees memory that the list
		// still holds.
		return (cPtr == 0) ? null : new MegaSyncStall (cPtr, false);
	}

	public long getHash () {
		return megaJNI.MegaSyncStallList_getHash (swigCPtr, this);
	}

	public long size () {
		return megaJNI.MegaSyncStallList_size (swigCPtr, this);
	}

	public MegaSyncStallList () {
		this (megaJNI.new_MegaSyncStallList (), true);
	}
}
