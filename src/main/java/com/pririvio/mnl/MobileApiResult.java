/*
 * Java handle for a native MobileApiResult: the no-argument constructor allocates and owns one,
 * and finalize frees only an owned pointer, once, zeroing it afterwards.
 */
package com.pririvio.mnl;

public class MobileApiResult {
	public transient long nativePointer;
	public transient boolean ownsNativePointer;
	public MobileApiResult() {
		this(PresentationWrapperJNI.new_MobileApiResult(), true);
	}
	public MobileApiResult(long pointerValue, boolean shouldRelease) {
		super();
		ownsNativePointer = shouldRelease;
		nativePointer = pointerValue;
	}
	@Override
	public void finalize() {
		synchronized (this) {
			if (nativePointer != 0) {
				if (ownsNativePointer) {
					ownsNativePointer = false;
					PresentationWrapperJNI.delete_MobileApiResult(nativePointer);
				}
				nativePointer = 0;
			}
		}
	}
}
