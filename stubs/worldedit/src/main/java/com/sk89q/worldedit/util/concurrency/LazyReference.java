// Stand-in for WorldEdit's API (not WorldEdit).
package com.sk89q.worldedit.util.concurrency;

/**
 * Always holds an already computed value; WorldEdit's class can also be built lazily from a
 * supplier, which this stub lacks.
 */
public class LazyReference<T> {
    private final T value;

    private LazyReference(T value) {
        this.value = value;
    }

    public static <T> LazyReference<T> computed(T value) {
        return new LazyReference<>(value);
    }

    public T getValue() {
        return value;
    }
}
