// Stand-in for WorldEdit's API (not WorldEdit).
package com.sk89q.jnbt;

public class NamedTag {
    private final Tag<?, ?> tag;

    public NamedTag(String name, Tag<?, ?> tag) {
        this.tag = tag;
    }

    public Tag<?, ?> getTag() {
        return tag;
    }
}
