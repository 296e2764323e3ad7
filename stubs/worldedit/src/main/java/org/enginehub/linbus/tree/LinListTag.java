// Stand-in for WorldEdit's API (not WorldEdit).
package org.enginehub.linbus.tree;

import java.util.List;

/**
 * Keeps no element type, unlike linbus's list tag, which records one alongside its elements.
 */
public final class LinListTag<T extends LinTag<?>> extends LinTag<List<T>> {
    private final List<T> value;

    LinListTag(List<T> value) {
        this.value = value;
    }

    public List<T> value() {
        return value;
    }

    public T get(int index) {
        return value.get(index);
    }
}
