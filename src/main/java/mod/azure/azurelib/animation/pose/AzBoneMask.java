/*
 * Which bones a pose modifier may write. The layer ignores a write to a bone outside the running
 * modifier's mask, so a head look-at given a mask of "neck" and "head" can never turn the body.
 */
package mod.azure.azurelib.animation.pose;

import java.util.Set;

import mod.azure.azurelib.model.AzBone;

/**
 * A set of bones that a modifier may write.
 */
@FunctionalInterface
public interface AzBoneMask {

    /** Every bone. */
    AzBoneMask ALL = bone -> true;

    boolean includes(AzBone bone);

    /** Only the bones with these names. */
    static AzBoneMask of(String... boneNames) {
        Set<String> names = Set.of(boneNames);
        return bone -> names.contains(bone.getName());
    }
}
