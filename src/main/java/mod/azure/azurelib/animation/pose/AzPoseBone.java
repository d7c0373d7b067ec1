/*
 * The pose layer's handle on one bone. Reads give the rotation that the run so far gives the
 * bone: the animated rotation until a modifier writes, then the written one. A write counts only
 * while the running modifier may write the bone, and moves it from where the run has it toward
 * the written rotation by that modifier's weight: at weight 0.5 a bone at 0 written to 1 ends at
 * 0.5. The first write in a run keeps the animated rotation for restore and marks the bone
 * touched; the layer's commit puts the result on the bone.
 */
package mod.azure.azurelib.animation.pose;

import mod.azure.azurelib.model.AzBone;

import org.jetbrains.annotations.Nullable;

/**
 * A bone as pose modifiers see it.
 */
public final class AzPoseBone {

    /** Stands for a name the model lacks: reads give 0 and writes do nothing. */
    public static final AzPoseBone MISSING = new AzPoseBone(null, null);

    private final @Nullable AzPoseLayer<?> layer;
    private final @Nullable AzBone bone;
    /** The frame of this bone's first write in a run; any other value means unwritten this run. */
    private long writtenFrame = Long.MIN_VALUE;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float restoreX;
    private float restoreY;
    private float restoreZ;

    AzPoseBone(@Nullable AzPoseLayer<?> layer, @Nullable AzBone bone) {
        this.layer = layer;
        this.bone = bone;
    }

    public @Nullable AzBone bone() {
        return bone;
    }

    public float getRotX() {
        return bone == null ? 0.0F : written() ? rotX : bone.getRotX();
    }

    public float getRotY() {
        return bone == null ? 0.0F : written() ? rotY : bone.getRotY();
    }

    public float getRotZ() {
        return bone == null ? 0.0F : written() ? rotZ : bone.getRotZ();
    }

    /** Writes a rotation in radians, blended by the running modifier's weight. */
    public void setRotation(float x, float y, float z) {
        if (bone == null || !layer.canWrite(bone)) {
            return;
        }
        if (!written()) {
            writtenFrame = layer.frame();
            restoreX = rotX = bone.getRotX();
            restoreY = rotY = bone.getRotY();
            restoreZ = rotZ = bone.getRotZ();
            layer.markTouched(this);
        }
        float weight = layer.weight();
        rotX += (x - rotX) * weight;
        rotY += (y - rotY) * weight;
        rotZ += (z - rotZ) * weight;
    }

    void commit() {
        bone.setRotation(rotX, rotY, rotZ);
    }

    void restore() {
        bone.setRotation(restoreX, restoreY, restoreZ);
    }

    private boolean written() {
        return layer != null && writtenFrame == layer.frame();
    }
}
