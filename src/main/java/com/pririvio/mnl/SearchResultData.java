/*
 * Wraps a native SearchResultData record that this object always allocates and owns, since its
 * sole constructor sets swigCMemOwn to true. Each getter reads one field of the record through
 * PresentationWrapperJNI on every call, with nothing cached on the Java side. finalize frees the
 * record once and zeroes swigCPtr, so a repeated call does nothing.
 */
package com.pririvio.mnl;

public class SearchResultData {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public SearchResultData() {
    long cPtr = PresentationWrapperJNI.new_SearchResultData();
    swigCMemOwn = true;
    swigCPtr = cPtr;
  }

  public synchronized void finalize() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PresentationWrapperJNI.delete_SearchResultData(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public String getExperimentId() {
    return PresentationWrapperJNI.SearchResultData_experimentId_get(swigCPtr, this);
  }

  public String getExperimentName() {
    return PresentationWrapperJNI.SearchResultData_experimentName_get(swigCPtr, this);
  }

  public long getLicenseWebItemExptId() {
    return PresentationWrapperJNI.SearchResultData_licenseWebItemExptId_get(swigCPtr, this);
  }

  public String getLocalPath() {
    return PresentationWrapperJNI.SearchResultData_localPath_get(swigCPtr, this);
  }

  public String getPackageId() {
    return PresentationWrapperJNI.SearchResultData_packageId_get(swigCPtr, this);
  }

  public String getRemotePath() {
    return PresentationWrapperJNI.SearchResultData_remotePath_get(swigCPtr, this);
  }

}
