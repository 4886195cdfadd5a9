/*
 * Wraps a native SearchParams object by address, allocating an owned one when built without
 * arguments. getGroupId and getGuid read its fields through PresentationWrapperJNI on each call,
 * and finalize frees the object once if owned, leaving swigCPtr at zero.
 */
package com.pririvio.mnl;

public class SearchParams {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public SearchParams(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public SearchParams() {
    this(PresentationWrapperJNI.new_SearchParams(), true);
  }

  public synchronized void finalize() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PresentationWrapperJNI.delete_SearchParams(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public long getGroupId() {
    return PresentationWrapperJNI.SearchParams_groupId_get(swigCPtr, this);
  }

  public String getGuid() {
    return PresentationWrapperJNI.SearchParams_guid_get(swigCPtr, this);
  }

}
