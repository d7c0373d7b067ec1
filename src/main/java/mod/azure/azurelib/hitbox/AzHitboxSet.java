/*
 * Describes the hitboxes of one entity type: the bone each box follows, in box order, and how
 * they are synced. Server sync is off unless turned on; a client then reports every
 * reportIntervalTicks (5), a reporter silent for poseTimeoutTicks (40) may be replaced, a half
 * extent above maxHalfExtent (2 blocks) is clamped, and a box center farther from the entity than
 * the max reach is refused. Without a reach of its own, the reach is the larger of the entity's
 * width and height: 1.95 for an entity 0.6 wide and 1.95 tall.
 */
package mod.azure.azurelib.hitbox;

import net.minecraft.world.entity.Entity;

/**
 * The hitboxes of one entity type and their sync settings.
 */
public final class AzHitboxSet {

    private final String[] bones;
    private final boolean serverSync;
    private final int reportIntervalTicks;
    private final int poseTimeoutTicks;
    private final float maxHalfExtent;
    /** NaN when the entity's size decides. */
    private final double maxReach;

    private AzHitboxSet(Builder builder) {
        this.bones = builder.bones;
        this.serverSync = builder.serverSync;
        this.reportIntervalTicks = builder.reportIntervalTicks;
        this.poseTimeoutTicks = builder.poseTimeoutTicks;
        this.maxHalfExtent = builder.maxHalfExtent;
        this.maxReach = builder.maxReach;
    }

    /** One box per bone, in this order. */
    public static Builder builder(String... bones) {
        return new Builder(bones);
    }

    public int size() {
        return bones.length;
    }

    /** The bone that box {@code index} follows. */
    public String bone(int index) {
        return bones[index];
    }

    public boolean serverSync() {
        return serverSync;
    }

    public int reportIntervalTicks() {
        return reportIntervalTicks;
    }

    public int poseTimeoutTicks() {
        return poseTimeoutTicks;
    }

    public float maxHalfExtent() {
        return maxHalfExtent;
    }

    /** How far from the entity a box center may lie. */
    public double resolveMaxReach(Entity entity) {
        return Double.isNaN(maxReach) ? Math.max(entity.getWidth(), entity.getHeight()) : maxReach;
    }

    public static final class Builder {

        private final String[] bones;
        private boolean serverSync = false;
        private int reportIntervalTicks = 5;
        private int poseTimeoutTicks = 40;
        private float maxHalfExtent = 2.0F;
        private double maxReach = Double.NaN;

        private Builder(String[] bones) {
            // Copied, so the caller's array can change without affecting the built set.
            this.bones = bones.clone();
        }

        /** Whether a client reports its captured boxes to the server. */
        public Builder serverSync(boolean serverSync) {
            this.serverSync = serverSync;
            return this;
        }

        public Builder reportIntervalTicks(int ticks) {
            this.reportIntervalTicks = ticks;
            return this;
        }

        public Builder poseTimeoutTicks(int ticks) {
            this.poseTimeoutTicks = ticks;
            return this;
        }

        public Builder maxHalfExtent(float blocks) {
            this.maxHalfExtent = blocks;
            return this;
        }

        public Builder maxReach(double blocks) {
            this.maxReach = blocks;
            return this;
        }

        public AzHitboxSet build() {
            return new AzHitboxSet(this);
        }
    }
}
