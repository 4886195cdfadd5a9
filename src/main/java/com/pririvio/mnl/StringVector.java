/*
 * Presents a native vector of strings as a java.util.List, forwarding every read and write to
 * PresentationWrapperJNI with the native address held in swigCPtr. Elements cross the boundary as
 * Java String values, so there are no per-element wrappers or ownership flags to track.
 * AbstractList builds iteration and searching on get, set, add, remove and size. The add, remove
 * and removeRange methods bump modCount so its iterators detect structural changes.
 */
package com.pririvio.mnl;

import java.util.AbstractList;
import java.util.RandomAccess;

public class StringVector extends AbstractList<String> implements RandomAccess {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public StringVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Allocates an owned empty vector, reserves room for every element in one native call, then
   * appends them in array order. A null array throws only after the empty vector has been
   * allocated.
   */
  public StringVector(String[] initialElements) {
    this();
    long size = initialElements.length;
    PresentationWrapperJNI.StringVector_reserve(swigCPtr, this, size);

    for (String element : initialElements) {
      add(element);
    }
  }

  /**
   * Performs the same native lookup as get.
   */
  public String getItem(int index) {
    return PresentationWrapperJNI.StringVector_doGet(swigCPtr, this, index);
  }

  public void add(int index, String element) {
    ++modCount;
    PresentationWrapperJNI.StringVector_doAdd__SWIG_1(swigCPtr, this, index, element);
  }

  public StringVector() {
    this(PresentationWrapperJNI.new_StringVector__SWIG_0(), true);
  }

  public String get(int index) {
    return PresentationWrapperJNI.StringVector_doGet(swigCPtr, this, index);
  }

  public String set(int index, String element) {
    return PresentationWrapperJNI.StringVector_doSet(swigCPtr, this, index, element);
  }

  public int size() {
    return PresentationWrapperJNI.StringVector_doSize(swigCPtr, this);
  }

  public boolean add(String element) {
    ++modCount;
    PresentationWrapperJNI.StringVector_doAdd__SWIG_0(swigCPtr, this, element);
    return true;
  }

  public String remove(int index) {
    ++modCount;
    return PresentationWrapperJNI.StringVector_doRemove(swigCPtr, this, index);
  }

  public void removeRange(int fromIndex, int toIndex) {
    ++modCount;
    PresentationWrapperJNI.StringVector_doRemoveRange(swigCPtr, this, fromIndex, toIndex);
  }

  public void clear() {
    PresentationWrapperJNI.StringVector_clear(swigCPtr, this);
  }

  public boolean isEmpty() {
    return PresentationWrapperJNI.StringVector_isEmpty(swigCPtr, this);
  }

  /**
   * Frees the native vector only if owned, then zeroes the pointer so a second call is a no-op.
   */
  public synchronized void finalize() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        PresentationWrapperJNI.delete_StringVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

}
