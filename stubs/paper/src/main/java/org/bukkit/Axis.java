// Stand-in for Paper's API (not Paper).
package org.bukkit;

public enum Axis {
    X,
    Y,
    Z
}
