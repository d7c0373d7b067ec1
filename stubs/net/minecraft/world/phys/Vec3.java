/*
 * Stand-in for the game's three-component vector, not the game's own class: only the public
 * coordinates that this project reads are here.
 */
package net.minecraft.world.phys;

/**
 * An immutable position in world space.
 */
public class Vec3 {

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
