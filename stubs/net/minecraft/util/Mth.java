/*
 * Stand-in for the game's math helpers, not the game's own class: the angle wrap and the
 * interpolation that this project and the other stand-ins call.
 */
package net.minecraft.util;

/**
 * Angle and interpolation helpers.
 */
public final class Mth {

    private Mth() {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps an angle in degrees into [-180, 180): 350 gives -10, -340 gives 20.
     */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /**
     * The value {@code delta} of the way from {@code start} to {@code end}.
     */
    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
