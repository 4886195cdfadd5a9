/*
 * Wraps one native run record by address, with the same ownership rule as RequestData: finalize
 * frees the record only when memoryOwned is true, and each getter reads one field through
 * PresentationWrapperJNI.
 */
package com.pririvio.mnl;

public class RunInfo {
	public transient long nativePointer;
	public transient boolean memoryOwned;

	public RunInfo(long nativePointer, boolean memoryOwned) {
		this.memoryOwned = memoryOwned;
		this.nativePointer = nativePointer;
	}

	/**
	 * Yields 0 for a null wrapper, so code passing an optional RunInfo to a native call sends a
	 * zero address instead of throwing NullPointerException here.
	 */
	public static long getCPtr(RunInfo obj) {
		return (obj == null) ? 0 : obj.nativePointer;
	}

	// Releases the native object if this wrapper owns it.
	@Override
	public void finalize() {
		synchronized(this) {
			if (nativePointer != 0) {
				if (memoryOwned) {
					memoryOwned = false;
					PresentationWrapperJNI.delete_RunInfo(nativePointer);
				}
				nativePointer = 0;
			}
		}
	}

	public RunInfo() {
		this(PresentationWrapperJNI.new_RunInfo(), true);
	}

	public String getDisplayString() {
		return PresentationWrapperJNI.RunInfo_display_string_get(nativePointer, this);
	}

	public boolean isExported() {
		return PresentationWrapperJNI.RunInfo_exported_get(nativePointer, this);
	}

	public String getFilename() {
		return PresentationWrapperJNI.RunInfo_filename_get(nativePointer, this);
	}

	public long getLocalTimestamp() {
		return PresentationWrapperJNI.RunInfo_local_timestamp_get(nativePointer, this);
	}

	public boolean isUploaded() {
		return PresentationWrapperJNI.RunInfo_uploaded_get(nativePointer, this);
	}
}
