// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

public class ArrayUtil {
  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  public static String[] toStringArray(Collection<String> collection) {
    return collection == null || collection.isEmpty() ? EMPTY_STRING_ARRAY : collection.toArray(new String[0]);
  }

  public static Object[] toObjectArray(Collection<?> collection) {
    return collection.isEmpty() ? EMPTY_OBJECT_ARRAY : collection.toArray();
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] toObjectArray(Collection<? extends T> collection, Class<T> aClass) {
    T[] array = (T[])Array.newInstance(aClass, collection.size());
    return collection.toArray(array);
  }

  public static <T> T[] append(T[] src, T element) {
    T[] result = Arrays.copyOf(src, src.length + 1);
    result[src.length] = element;
    return result;
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] prepend(T element, T[] array) {
    T[] result = (T[])Array.newInstance(array.getClass().getComponentType(), array.length + 1);
    result[0] = element;
    System.arraycopy(array, 0, result, 1, array.length);
    return result;
  }

  public static <T> T[] mergeArrays(T[] a1, T[] a2) {
    if (a1.length == 0) return a2;
    if (a2.length == 0) return a1;
    T[] result = Arrays.copyOf(a1, a1.length + a2.length);
    System.arraycopy(a2, 0, result, a1.length, a2.length);
    return result;
  }

  /** Removes the first element equal to the given one. */
  public static <T> T[] remove(T[] src, T element) {
    int index = indexOf(src, element);
    return index == -1 ? src : remove(src, index);
  }

  @SuppressWarnings("unchecked")
  public static <T> T[] remove(T[] src, int index) {
    T[] result = (T[])Array.newInstance(src.getClass().getComponentType(), src.length - 1);
    System.arraycopy(src, 0, result, 0, index);
    System.arraycopy(src, index + 1, result, index, src.length - index - 1);
    return result;
  }

  public static <T> T[] realloc(T[] array, int newSize) {
    return array.length == newSize ? array : Arrays.copyOf(array, newSize);
  }

  public static byte[] realloc(byte[] array, int newSize) {
    return array.length == newSize ? array : Arrays.copyOf(array, newSize);
  }

  public static int[] realloc(int[] array, int newSize) {
    return array.length == newSize ? array : Arrays.copyOf(array, newSize);
  }

  public static <T> int indexOf(T[] objects, T object) {
    for (int i = 0; i < objects.length; i++) {
      if (object == null ? objects[i] == null : object.equals(objects[i])) return i;
    }
    return -1;
  }

  public static int indexOf(int[] ints, int value) {
    for (int i = 0; i < ints.length; i++) {
      if (ints[i] == value) return i;
    }
    return -1;
  }

  /** The index of the very same object, or -1. */
  public static <T> int find(T[] src, T obj) {
    for (int i = 0; i < src.length; i++) {
      if (src[i] == obj) return i;
    }
    return -1;
  }

  public static <T> boolean contains(T o, T... objects) {
    return indexOf(objects, o) >= 0;
  }

  public static <T> T getFirstElement(T[] array) {
    return array == null || array.length == 0 ? null : array[0];
  }

  public static <T> T getLastElement(T[] array) {
    return array == null || array.length == 0 ? null : array[array.length - 1];
  }
}
