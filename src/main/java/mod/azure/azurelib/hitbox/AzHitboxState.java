/*
 * One entity's hitboxes under one AzHitboxSet. Boxes are staged one at a time, with setBox or
 * setInactive, and commit publishes all of them at once with the game time and reference yaw, so
 * a reader on another thread only ever sees whole captures. A box's data is ten floats: center,
 * half extents and orientation quaternion. The fields for the fit cache, render capture and the
 * reporter election belong to AzHitboxClientAccess and AzHitboxSync, which read and write them
 * directly; their times start at Long.MIN_VALUE, read as unset.
 */
package mod.azure.azurelib.hitbox;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * The captured hitboxes of one entity.
 */
public final class AzHitboxState {

    /** Floats per box: center (3), half extents (3), quaternion (4). */
    static final int STRIDE = 10;

    private final AzHitboxSet set;
    private final boolean[] stagedActive;
    private final float[] stagedData;
    /** Replaced whole by commit; never changed after it is published. */
    private volatile Capture committed;

    @Nullable float[][] fitCache;
    @Nullable UUID fitModel;
    long lastRenderCaptureTime = Long.MIN_VALUE;
    long lastReportTime = Long.MIN_VALUE;
    @Nullable UUID reporter;
    long reporterTime = Long.MIN_VALUE;
    double reporterDistanceSqr;

    AzHitboxState(AzHitboxSet set) {
        this.set = set;
        this.stagedActive = new boolean[set.size()];
        this.stagedData = new float[set.size() * STRIDE];
        this.committed = new Capture(stagedActive.clone(), stagedData.clone(), Long.MIN_VALUE, 0.0F);
    }

    public AzHitboxSet set() {
        return set;
    }

    /** The set's box count. */
    public int size() {
        return stagedActive.length;
    }

    /** Stages one active box: center, half extents, orientation quaternion. */
    public void setBox(int index, float cx, float cy, float cz, float hx, float hy, float hz, float qx, float qy, float qz, float qw) {
        stagedActive[index] = true;
        int o = index * STRIDE;
        stagedData[o] = cx;
        stagedData[o + 1] = cy;
        stagedData[o + 2] = cz;
        stagedData[o + 3] = hx;
        stagedData[o + 4] = hy;
        stagedData[o + 5] = hz;
        stagedData[o + 6] = qx;
        stagedData[o + 7] = qy;
        stagedData[o + 8] = qz;
        stagedData[o + 9] = qw;
    }

    /** Stages one box as inactive. */
    public void setInactive(int index) {
        stagedActive[index] = false;
    }

    /** Publishes every staged box at once, stamped with the game time and the reference yaw. */
    public void commit(Entity entity, long gameTime, float referenceYaw) {
        committed = new Capture(stagedActive.clone(), stagedData.clone(), gameTime, referenceYaw);
    }

    public boolean isActive(int index) {
        return committed.active[index];
    }

    /** One component (0-2 center, 3-5 half extents, 6-9 quaternion) of a committed box. */
    public float localData(int index, int component) {
        return committed.data[index * STRIDE + component];
    }

    /** The yaw the committed boxes were captured against. */
    public float referenceYaw() {
        return committed.referenceYaw;
    }

    /** The game time of the latest commit, Long.MIN_VALUE before the first. */
    public long commitTime() {
        return committed.gameTime;
    }

    private record Capture(boolean[] active, float[] data, long gameTime, float referenceYaw) {
    }
}
