/*
 * Wraps Guava's ImmutableSet.copyOf behind a varargs factory.
 */
package kd.hr.hbp.common.util.guava;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * 不可变Set工具类
 *
 */
public final class ImmutableSetUtil {

    private ImmutableSetUtil() {
    }

    /**
     * 由给定元素构建不可变Set，重复元素只保留一个
     * @param elements 元素
     * @return 不可变Set
     */
    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        // Keeps the iteration order of first occurrences. Guava rejects null elements with a
        // NullPointerException.
        return ImmutableSet.copyOf(elements);
    }
}
