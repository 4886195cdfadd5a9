/*
 * Wraps one native request record behind its address: the no-argument constructor creates and owns
 * a record, the two-argument one adopts an existing address, and each getter reads one field
 * through PresentationWrapperJNI.
 */
package com.pririvio.mnl;

public class RequestData {
	public transient long nativePointer;
	public transient boolean memoryOwned;

	/**
	 * Pass memoryOwned true only if this wrapper alone must free the address at finalization.
	 */
	public RequestData(long nativePointer, boolean memoryOwned) {
		this.memoryOwned = memoryOwned;
		this.nativePointer = nativePointer;
	}

	// Releases the native object if this wrapper owns it.
	@Override
	public void finalize() {
		synchronized(this) {
			if (nativePointer != 0) {
				if (memoryOwned) {
					memoryOwned = false;
					PresentationWrapperJNI.delete_RequestData(nativePointer);
				}
				nativePointer = 0;
			}
		}
	}

	public RequestData() {
		this(PresentationWrapperJNI.new_RequestData(), true);
	}

	public String getContentType() {
		return PresentationWrapperJNI.RequestData_contentType_get(nativePointer, this);
	}

	public String getTextBody() {
		return PresentationWrapperJNI.RequestData_textBody_get(nativePointer, this);
	}

	public String getUrl() {
		return PresentationWrapperJNI.RequestData_url_get(nativePointer, this);
	}
}
