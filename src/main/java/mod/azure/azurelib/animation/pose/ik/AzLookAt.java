/*
 * Solves a look-at for a named bone chain, using the chain's last joint as the head. Each run
 * resets the chain, resolves the target from the head position, and then does one root-to-tip
 * sweep. At each joint the tip's position and forward axis are measured afresh, that joint turns a
 * growing share toward the target, and constraints are clamped before the next joint. Nothing is
 * written when there is no chain or no target, or when the target sits on the head.
 */
package mod.azure.azurelib.animation.pose.ik;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import mod.azure.azurelib.animation.pose.AzBoneChain;
import mod.azure.azurelib.animation.pose.AzBoneConstraint;
import mod.azure.azurelib.animation.pose.AzPoseContext;
import mod.azure.azurelib.animation.pose.AzPoseModifier;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug;

import org.joml.Vector3f;

/**
 * Aims the tip of a bone chain at a {@link AzIkTarget} — a head toward a player, a turret at its
 * target.
 *
 * <p>Makes one sweep from the root joint to the tip: each joint turns the tip's forward axis a
 * share of the way toward the target, and the constraints are applied after each joint's turn.
 *
 * @param <T> the renderer-bound animatable type
 */
public final class AzLookAt<T> implements AzPoseModifier<T> {

    /**
     * Chain order from root to tip, copied from the builder so later edits to the caller's array
     * have no effect.
     */
    private final String[] bones;
    /** The bone-space axis aimed at the target, per component. */
    private final float forwardX;

    private final float forwardY;
    private final float forwardZ;
    private final AzIkTarget<T> target;
    /**
     * An unmodifiable copy, fixed at build time.
     */
    private final List<AzBoneConstraint> constraints;

    /** Scratch vectors, reused across runs. */
    private final Vector3f head = new Vector3f();

    private final Vector3f forward = new Vector3f();
    private final Vector3f aimPoint = new Vector3f();
    private final Vector3f targetPos = new Vector3f();

    private AzLookAt(Builder<T> builder) {
        this.bones = builder.bones;
        this.forwardX = builder.forwardX;
        this.forwardY = builder.forwardY;
        this.forwardZ = builder.forwardZ;
        // Building without a target fails here with a NullPointerException.
        this.target = Objects.requireNonNull(builder.target, "target");
        this.constraints = List.copyOf(builder.constraints);
    }

    public static <T> Builder<T> builder(String... bones) {
        return new Builder<>(bones);
    }

    @Override
    public void apply(AzPoseContext<T> pose) {
        // When no chain is returned for these bones, the run writes nothing.
        AzBoneChain chain = AzIkChain.ChainState.of(pose, bones);
        if (chain == null) {
            return;
        }

        // Each run solves from a freshly reset chain.
        chain.reset();
        int last = chain.size() - 1;
        // The head is the tip joint's position, and the target is resolved relative to it.
        chain.joint(last, head);
        boolean resolved = target.resolve(pose, head, targetPos);
        if (AzPoseDebug.isEnabled()) {
            AzPoseDebug.Tracker debug = AzPoseDebug.current();
            if (debug != null) {
                // Coordinates are checked only for a resolved target; an unresolved one counts as
                // finite and reports a distance of -1.
                boolean finite = !resolved
                        || Float.isFinite(targetPos.x) && Float.isFinite(targetPos.y) && Float.isFinite(targetPos.z);
                debug.lookAt(
                        pose.modifierId(),
                        resolved,
                        resolved ? head.distance(targetPos) : -1.0F,
                        finite);
            }
        }
        if (!resolved) {
            return; // no target: write nothing
        }

        for (int i = 0; i <= last; i++) {
            // Re-derive the tip's position and forward axis after each joint's rotation.
            chain.joint(last, head);
            chain.directionOnBone(last, forwardX, forwardY, forwardZ, forward);

            // The distance is re-measured each step because earlier joints move the head.
            float distance = head.distance(targetPos);
            if (distance < 0.0001F) {
                return; // the forward direction cannot be aimed at a coincident target
            }
            // A point along the current forward axis at the target's distance, so the aim compares
            // two points the same distance from the head.
            aimPoint.set(forward).mul(distance).add(head);

            // Example for three joints (last 2): the root turns 1/3 of the way, the middle 1/2,
            // the tip all of it.
            chain.aim(i, aimPoint, targetPos, 1.0F / (last - i + 1));
            // Constraints apply before the next joint measures the tip, so later joints make up
            // for clamped turns.
            AzIkSolvers.applyConstraints(chain, i, constraints);
        }
        // Runs only after the full sweep; an early return above leaves the chain unapplied.
        chain.apply();
    }

    public static final class Builder<T> {

        private final String[] bones;
        private float forwardX = 0.0F, forwardY = 0.0F, forwardZ = -1.0F;
        private AzIkTarget<T> target;
        private final List<AzBoneConstraint> constraints = new ArrayList<>();

        private Builder(String[] bones) {
            if (bones.length == 0) {
                throw new IllegalArgumentException("A look-at needs at least one bone");
            }
            // Copied, so the caller's array can change without affecting the built modifier.
            this.bones = bones.clone();
        }

        /**
         * The bone-space axis aimed at the target; defaults to -Z.
         */
        public Builder<T> forward(float x, float y, float z) {
            this.forwardX = x;
            this.forwardY = y;
            this.forwardZ = z;
            return this;
        }

        /**
         * The target to aim at — required.
         */
        public Builder<T> target(AzIkTarget<T> target) {
            this.target = Objects.requireNonNull(target, "target");
            return this;
        }

        /**
         * Constraints applied after each joint's rotation during the sweep.
         */
        public Builder<T> constraint(AzBoneConstraint... constraints) {
            // List.of rejects null elements, so a null constraint fails here rather than during a
            // run.
            this.constraints.addAll(List.of(constraints));
            return this;
        }

        public AzLookAt<T> build() {
            return new AzLookAt<>(this);
        }
    }
}
