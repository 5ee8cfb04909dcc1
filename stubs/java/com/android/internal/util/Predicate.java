// Stand-in for the platform's hidden Predicate (gone from newer Android), which ACRA 4.9 loads.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
