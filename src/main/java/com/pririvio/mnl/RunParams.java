/*
 * Holds the address of a native RunParams object and frees it in finalize when owned; the
 * no-argument constructor allocates a new owned one.
 */
package com.pririvio.mnl;

public class RunParams {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public RunParams(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public RunParams() {
    this(PresentationWrapperJNI.new_RunParams(), true);
  }

  public synchronized void finalize() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PresentationWrapperJNI.delete_RunParams(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}
