/*
 * Wraps a native sync statistics object held as a raw pointer, and each getter passes that pointer
 * to megaJNI. Only an owning wrapper frees the native object, and it does so once, through delete,
 * swigRelease or finalize, after which the pointer is 0.
 */
package nz.pribenia.sdk;

public class MegaSyncStats {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;

	protected MegaSyncStats (long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr= cPtr;
	}

	protected static long getCPtr (MegaSyncStats obj) {
		return obj == null ? 0 : obj.swigCPtr;
	}

	protected static long swigRelease (MegaSyncStats obj) {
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
	MegaSyncStats copy () {
		long cPtr= megaJNI.MegaSyncStats_copy (swigCPtr, this);
		return (cPtr == 0) ? null : new MegaSyncStats (cPtr, true);
	}

	/**
	 * Synchronized so that an explicit delete racing with finalize frees the object at most once;
	 * a 0 pointer means it was already released.
	 */
	protected synchronized void delete () {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				megaJNI.delete_MegaSyncStats (swigCPtr);
			}
			swigCPtr= 0;
		}
	}

	@Override
	protected void finalize () {
		delete ();
	}

	/**
	 * After delete or swigRelease, every getter passes a 0 pointer to megaJNI.
	 */
	public long getBackupId () {
		return megaJNI.MegaSyncStats_getBackupId (swigCPtr, this);
	}

	public int getDownloadCount () {
		return megaJNI.MegaSyncStats_getDownloadCount (swigCPtr, this);
	}

	public int getFileCount () {
		return megaJNI.MegaSyncStats_getFileCount (swigCPtr, this);
	}

	public int getFolderCount () {
		return megaJNI.MegaSyncStats_getFolderCount (swigCPtr, this);
	}

	public int getUploadCount () {
		return megaJNI.MegaSyncStats_getUploadCount (swigCPtr, this);
	}

	public boolean isScanning () {
		return megaJNI.MegaSyncStats_isScanning (swigCPtr, this);
	}

	public boolean isSyncing () {
		return megaJNI.MegaSyncStats_isSyncing (swigCPtr, this);
	}
}
