// Stand-in for the Android support library's ArraySet: only the members this app calls.
package android.support.v4.util;

/**
 * A HashSet here. The library's ArraySet is array-backed.
 */
public final class ArraySet<E> extends java.util.HashSet<E> {}
