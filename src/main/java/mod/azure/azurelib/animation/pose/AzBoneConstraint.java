/*
 * Rotation limits of one named bone, per axis in radians. A solver clamps the bone's working
 * rotation into them after each turn: a neck limited to ±0.5 on Y and asked to turn 0.8 turns
 * 0.5, and the joints after it make up the rest where they can.
 */
package mod.azure.azurelib.animation.pose;

/**
 * Per-axis rotation limits, in radians, of the bone named {@code bone}.
 */
public record AzBoneConstraint(String bone, float minX, float maxX, float minY, float maxY, float minZ,
        float maxZ) {
}
