/*
 * Adapts an RxJava Func1 into a Guava Function by a method reference to its call.
 */
package com.obdaro.mlndata.content.util;

import com.google.common.base.Function;

import rx.functions.Func1;

public final class RxDataUtils {
    private RxDataUtils() {
    }

    public static <F, T> Function<F, T> funcAsFunction(final Func1<F, T> func) {
        return func::call;
    }
}
