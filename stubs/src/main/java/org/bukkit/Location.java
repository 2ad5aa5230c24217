// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit;

/** A position; no worlds in the stand-in. */
public class Location {
    private final double x, y, z;

    public Location(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
