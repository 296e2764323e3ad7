// Stand-in for WorldEdit's API (not WorldEdit).
package com.sk89q.jnbt;

public class NamedTag {
    private final String name;
    private final Tag<?, ?> tag;

    public NamedTag(String name, Tag<?, ?> tag) {
        this.name = name;
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public Tag<?, ?> getTag() {
        return tag;
    }
}
