/*
 * Shared steps of the IK solvers. applyConstraints clamps one joint's working rotation into every
 * constraint that names its bone, axis by axis: a joint at (0.2, 0.9, 0) under a Y limit of
 * [-0.5, 0.5] becomes (0.2, 0.5, 0).
 */
package mod.azure.azurelib.animation.pose.ik;

import java.util.List;

import mod.azure.azurelib.animation.pose.AzBoneChain;
import mod.azure.azurelib.animation.pose.AzBoneConstraint;

import org.joml.Vector3f;

/**
 * Steps that the IK modifiers share.
 */
public final class AzIkSolvers {

    private AzIkSolvers() {
        throw new UnsupportedOperationException();
    }

    /** Clamps the joint's working rotation into each constraint on its bone. */
    public static void applyConstraints(AzBoneChain chain, int joint, List<AzBoneConstraint> constraints) {
        String name = chain.bone(joint).getName();
        for (AzBoneConstraint constraint : constraints) {
            if (constraint.bone().equals(name)) {
                Vector3f rotation = chain.rotation(joint, new Vector3f());
                chain.setRotation(joint,
                        Math.clamp(rotation.x, constraint.minX(), constraint.maxX()),
                        Math.clamp(rotation.y, constraint.minY(), constraint.maxY()),
                        Math.clamp(rotation.z, constraint.minZ(), constraint.maxZ()));
            }
        }
    }
}
