// Stand-in for WorldEdit's API (not WorldEdit): the base of the linbus tag tree that WorldEdit 7.3 hands out.
package org.enginehub.linbus.tree;

public abstract class LinTag<T> {
}
