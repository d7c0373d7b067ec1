/*
 * Finds a modifier's bone chain once and keeps it as that modifier's state. A model rebind drops
 * every modifier's state, so the next run looks the chain up again in the new model, as does a run
 * that asks for other bone names. While any bone is missing from the model there is no chain.
 */
package mod.azure.azurelib.animation.pose.ik;

import java.util.Arrays;

import mod.azure.azurelib.animation.pose.AzBoneChain;
import mod.azure.azurelib.animation.pose.AzPoseBone;
import mod.azure.azurelib.animation.pose.AzPoseContext;

import org.jetbrains.annotations.Nullable;

/**
 * Bone chains kept as IK modifier state.
 */
public final class AzIkChain {

    private AzIkChain() {
        throw new UnsupportedOperationException();
    }

    /** The running modifier's chain. */
    public static final class ChainState {

        private @Nullable AzBoneChain chain;
        /** The bone names that the chain was found for. */
        private String[] bones = {};

        /** The running modifier's chain for these bones, root to tip, or null while one is missing. */
        public static @Nullable AzBoneChain of(AzPoseContext<?> pose, String... bones) {
            ChainState state = pose.state(ChainState::new);
            // A modifier re-registered under the same id keeps the state but may name other bones.
            if (state.chain == null || !Arrays.equals(state.bones, bones)) {
                AzPoseBone[] joints = new AzPoseBone[bones.length];
                for (int i = 0; i < bones.length; i++) {
                    joints[i] = pose.bone(bones[i]);
                    if (joints[i].bone() == null) {
                        return null;
                    }
                }
                state.chain = new AzBoneChain(pose, joints);
                state.bones = bones.clone();
            }
            return state.chain;
        }
    }
}
