/*
 * Exposes a native vector of RunInfo as a java.util.List, forwarding each operation through
 * PresentationWrapperJNI with the native address held in swigCPtr. AbstractList builds iteration,
 * search and the rest on get, set, add, remove and size. The modCount bumps on add, remove,
 * removeRange and clear let its iterators fail fast after a structural change. A RunInfo returned
 * by get borrows the element, while one returned by set or remove owns it.
 */
package com.pririvio.mnl;

import java.util.AbstractList;
import java.util.RandomAccess;

public class RunInfoVector extends AbstractList<RunInfo> implements RandomAccess {
  /**
   * Native address of the wrapped vector, reset to zero once finalize has run.
   */
  public transient long swigCPtr;
  /**
   * True when this object must free the native vector; the pointer constructor takes it from the
   * caller.
   */
  public transient boolean swigCMemOwn;

  public RunInfoVector() {
    this(PresentationWrapperJNI.new_RunInfoVector__SWIG_0(), true);
  }

  public RunInfoVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public RunInfo get(int index) {
    return new RunInfo(PresentationWrapperJNI.RunInfoVector_doGet(swigCPtr, this, index), false);
  }

  public RunInfo set(int index, RunInfo value) {
    return new RunInfo(PresentationWrapperJNI.RunInfoVector_doSet(swigCPtr, this, index, RunInfo.getCPtr(value), value), true);
  }

  public void add(int index, RunInfo value) {
    ++modCount;
    PresentationWrapperJNI.RunInfoVector_doAdd__SWIG_1(swigCPtr, this, index, RunInfo.getCPtr(value), value);
  }

  public int size() {
    return PresentationWrapperJNI.RunInfoVector_doSize(swigCPtr, this);
  }

  public boolean add(RunInfo value) {
    ++modCount;
    PresentationWrapperJNI.RunInfoVector_doAdd__SWIG_0(swigCPtr, this, RunInfo.getCPtr(value), value);
    return true;
  }

  public RunInfo remove(int index) {
    ++modCount;
    return new RunInfo(PresentationWrapperJNI.RunInfoVector_doRemove(swigCPtr, this, index), true);
  }

  public void removeRange(int fromIndex, int toIndex) {
    ++modCount;
    PresentationWrapperJNI.RunInfoVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  public void clear() {
    ++modCount;
    PresentationWrapperJNI.RunInfoVector_clear(swigCPtr, this);
  }

  public boolean isEmpty() {
    return PresentationWrapperJNI.RunInfoVector_isEmpty(swigCPtr, this);
  }

  /**
   * Frees at most once, because clearing the flag and zeroing the pointer make any later call a
   * no-op.
   */
  public synchronized void finalize() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PresentationWrapperJNI.delete_RunInfoVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}
