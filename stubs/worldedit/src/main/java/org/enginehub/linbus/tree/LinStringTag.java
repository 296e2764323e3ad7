// Stand-in for WorldEdit's API (not WorldEdit).
package org.enginehub.linbus.tree;

public final class LinStringTag extends LinTag<String> {
    private final String value;

    LinStringTag(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
