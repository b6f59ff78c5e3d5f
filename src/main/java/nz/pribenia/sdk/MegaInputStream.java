/*
 * Wraps a native input stream: swigCPtr holds its address and swigCMemOwn says whether delete()
 * frees it. The public constructor creates and owns a new native stream. getSize() and
 * read(byte[]) forward to megaJNI with the current address and return the native results
 * unchanged.
 */
package nz.pribenia.sdk;

public class MegaInputStream {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;
	
	protected MegaInputStream(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	protected static long getCPtr(MegaInputStream obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	protected static long swigRelease(MegaInputStream obj) {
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
	
	protected synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				megaJNI.delete_MegaInputStream(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	protected void finalize() {
		delete();
	}
	
	public long getSize() {
		return megaJNI.MegaInputStream_getSize(swigCPtr, this);
	}
	
	/**
	 * The caller supplies the buffer, and the boolean comes straight from the native read into
	 * out.
	 */
	public boolean read(byte[] out) {
		return megaJNI.MegaInputStream_read(swigCPtr, this, out);
	}
	
	public MegaInputStream() {
		this(megaJNI.new_MegaInputStream(), true);
	}
}
