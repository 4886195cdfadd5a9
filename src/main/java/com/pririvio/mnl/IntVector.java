/*
 * Presents a native int vector as a java.util.List of Integer, forwarding each list operation
 * through PresentationWrapperJNI with the stored native pointer. An instance either owns that
 * pointer and frees it at finalization, or only borrows it. AbstractList builds iteration, indexOf
 * and the rest on size and get, and mutating calls bump modCount so iterators made before a change
 * fail fast.
 */
package com.pririvio.mnl;

import java.util.AbstractList;
import java.util.RandomAccess;

public class IntVector extends AbstractList implements RandomAccess 
{
	public transient long nativePointer;
	public transient boolean ownsNativePointer;
	public IntVector() {
		this(PresentationWrapperJNI.new_IntVector__SWIG_0(), true);
	}
	/**
	 * shouldRelease decides whether finalize frees the native object; pass false for a pointer
	 * owned elsewhere so it is not freed twice.
	 */
	public IntVector(long pointerValue, boolean shouldRelease) {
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
					PresentationWrapperJNI.delete_IntVector(nativePointer);
				}
				nativePointer = 0;
			}
		}
	}
	@Override
	public int size() {
		return PresentationWrapperJNI.IntVector_doSize(nativePointer, this);
	}
	@Override
	public void add(int index, Object element) {
		// Elements must be Integer; a null or another type fails on the cast before modCount
		// changes.
		int value = ((Integer)element).intValue();
		modCount++;
		PresentationWrapperJNI.IntVector_doAdd__SWIG_1(nativePointer, this, index, value);
	}
	@Override
	public Object remove(int index) {
		modCount++;
		return PresentationWrapperJNI.IntVector_doRemove(nativePointer, this, index);
	}
	@Override
	public void removeRange(int fromIndex, int toIndex) {
		modCount++;
		PresentationWrapperJNI.IntVector_doRemoveRange(nativePointer, this, fromIndex, toIndex);
	}
	@Override
	public Object set(int index, Object element) {
		return PresentationWrapperJNI.IntVector_doSet(nativePointer, this, index, ((Integer)element).intValue());
	}
	@Override
	public Object get(int index) {
		return PresentationWrapperJNI.IntVector_doGet(nativePointer, this, index);
	}
	@Override
	public boolean isEmpty() {
		return PresentationWrapperJNI.IntVector_isEmpty(nativePointer, this);
	}
	@Override
	public void clear() {
		modCount++;
		PresentationWrapperJNI.IntVector_clear(nativePointer, this);
	}
	@Override
	public boolean add(Object x) {
		int value = ((Integer)x).intValue();
		modCount++;
		PresentationWrapperJNI.IntVector_doAdd__SWIG_0(nativePointer, this, value);
		return true;
	}
}
