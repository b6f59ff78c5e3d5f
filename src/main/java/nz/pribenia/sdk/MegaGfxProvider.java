/*
 * Wraps a native graphics provider in a Java object: swigCPtr holds the native address and
 * swigCMemOwn says whether this wrapper frees it. Each static factory asks megaJNI for a native
 * instance and wraps any non-zero address without ownership. Only the public constructor creates a
 * native object that the wrapper owns. delete(), reached from finalize() or swigRelease(), frees
 * native memory only when owned and then zeroes the address.
 */
package nz.pribenia.sdk;

public class MegaGfxProvider {
	protected transient boolean swigCMemOwn;
	private transient long swigCPtr;
	
	protected MegaGfxProvider(long cPtr, boolean cMemoryOwn)
	{
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static MegaGfxProvider createExternalInstance(MegaGfxProcessor processor)
	{
		long cPtr = megaJNI.MegaGfxProvider_createExternalInstance(MegaGfxProcessor.getCPtr(processor), processor);
		// A zero address from the native side becomes null, so callers never get a wrapper around
		// address 0.
		return (cPtr == 0) ? null : new MegaGfxProvider(cPtr, false);
	}
	
	public static MegaGfxProvider createInternalInstance()
	{
		long cPtr = megaJNI.MegaGfxProvider_createInternalInstance();
		return (cPtr == 0) ? null : new MegaGfxProvider(cPtr, false);
	}
	
	public static MegaGfxProvider createIsolatedInstance(String fontPath, String fontName, long fontSize, MegaStringList fontFiles)
	{
		long cPtr = megaJNI.MegaGfxProvider_createIsolatedInstance__SWIG_0(fontPath, fontName, fontSize, MegaStringList.getCPtr(fontFiles), fontFiles);
		return (cPtr == 0) ? null : new MegaGfxProvider(cPtr, false);
	}
	
	protected static long getCPtr(MegaGfxProvider obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	protected static long swigRelease(MegaGfxProvider obj) {
		long ptr = 0;
		if (obj != null) {
			// Handing out an address this wrapper does not own would let two parties free the same
			// object, so the release is refused.
			if (!obj.swigCMemOwn)
				throw new RuntimeException("Cannot release ownership as memory is not owned");
			ptr = obj.swigCPtr;
			obj.swigCMemOwn = false;
			// Ownership is cleared first, so delete() only zeroes swigCPtr and leaves the native
			// object alive for whoever takes the returned address.
			obj.delete();
		}
		return ptr;
	}
	
	protected synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				megaJNI.delete_MegaGfxProvider(swigCPtr);
			}
			// Zeroing the address turns later delete() calls, including the one from finalize(),
			// into no-ops.
			swigCPtr = 0;
		}
	}
	
	protected void finalize() {
		delete();
	}
	
	public static MegaGfxProvider createIsolatedInstance(String fontPath, String fontName, long fontSize)
	{
		long cPtr = megaJNI.MegaGfxProvider_createIsolatedInstance__SWIG_1(fontPath, fontName, fontSize);
		return (cPtr == 0) ? null : new MegaGfxProvider(cPtr, false);
	}
	
	public static MegaGfxProvider createIsolatedInstance(String fontPath, String fontName)
	{
		long cPtr = megaJNI.MegaGfxProvider_createIsolatedInstance__SWIG_2(fontPath, fontName);
		return (cPtr == 0) ? null : new MegaGfxProvider(cPtr, false);
	}
	
	public MegaGfxProvider() {
		this(megaJNI.new_MegaGfxProvider(), true);
	}
}
