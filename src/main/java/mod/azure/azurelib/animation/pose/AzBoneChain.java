/*
 * A chain of pose bones from root to tip, each an ancestor of the next, with a working rotation
 * per joint that a solver turns before the result is written. A bone's model-space transform is
 * its parent's, then a move to its pivot, its rotation (rotationZYX(rotZ, rotY, rotX)) and the
 * move back, through every ancestor: ancestors outside the chain count with the rotation that the
 * run so far gives them, chain joints with their working rotation. aim turns one joint about its
 * pivot in model space and stores the result as that joint's own rotation, so a turn of the root
 * carries every later joint with it.
 */
package mod.azure.azurelib.animation.pose;

import mod.azure.azurelib.model.AzBone;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Working rotations for a root-to-tip chain of bones, solved in model space.
 */
public final class AzBoneChain {

    private final AzPoseBone[] joints;
    /** For each joint, the bones from the model root down to that joint's bone, with their pose bones. */
    private final AzBone[][] paths;
    private final AzPoseBone[][] pathPoses;
    /** For each joint's path, the chain index of each bone on it, or -1 outside the chain. */
    private final int[][] pathJoints;
    private final float[] rotX;
    private final float[] rotY;
    private final float[] rotZ;

    /** Scratch values, reused across calls. */
    private final Matrix4f matrix = new Matrix4f();
    private final Vector3f pivot = new Vector3f();
    private final Vector3f fromDir = new Vector3f();
    private final Vector3f toDir = new Vector3f();
    private final Quaternionf turn = new Quaternionf();
    private final Quaternionf parentRotation = new Quaternionf();
    private final Quaternionf local = new Quaternionf();
    private final Quaternionf result = new Quaternionf();
    private final Vector3f euler = new Vector3f();

    /**
     * @param pose   the run the bones come from; it finds the ancestors outside the chain
     * @param joints the chain from root to tip; none of them {@link AzPoseBone#MISSING}
     */
    public AzBoneChain(AzPoseContext<?> pose, AzPoseBone... joints) {
        this.joints = joints.clone();
        this.paths = new AzBone[joints.length][];
        this.pathPoses = new AzPoseBone[joints.length][];
        this.pathJoints = new int[joints.length][];
        this.rotX = new float[joints.length];
        this.rotY = new float[joints.length];
        this.rotZ = new float[joints.length];
        for (int i = 0; i < joints.length; i++) {
            int depth = 0;
            for (AzBone bone = joints[i].bone(); bone != null; bone = bone.getParent()) {
                depth++;
            }
            paths[i] = new AzBone[depth];
            pathPoses[i] = new AzPoseBone[depth];
            pathJoints[i] = new int[depth];
            AzBone bone = joints[i].bone();
            for (int d = depth - 1; d >= 0; d--, bone = bone.getParent()) {
                paths[i][d] = bone;
                pathPoses[i][d] = pose.bone(bone.getName());
                pathJoints[i][d] = indexOf(bone);
            }
        }
    }

    public int size() {
        return joints.length;
    }

    public AzBone bone(int joint) {
        return joints[joint].bone();
    }

    /** Takes the rotations that the run so far gives the bones as the working rotations. */
    public void reset() {
        for (int i = 0; i < joints.length; i++) {
            rotX[i] = joints[i].getRotX();
            rotY[i] = joints[i].getRotY();
            rotZ[i] = joints[i].getRotZ();
        }
    }

    /** Joint i's working rotation (x, y, z) in radians. */
    public Vector3f rotation(int joint, Vector3f out) {
        return out.set(rotX[joint], rotY[joint], rotZ[joint]);
    }

    public void setRotation(int joint, float x, float y, float z) {
        rotX[joint] = x;
        rotY[joint] = y;
        rotZ[joint] = z;
    }

    /** Joint i's pivot in model space. */
    public Vector3f joint(int joint, Vector3f out) {
        AzBone bone = joints[joint].bone();
        return transform(joint, true, matrix).transformPosition(out.set(bone.getPivotX(), bone.getPivotY(), bone.getPivotZ()));
    }

    /** Bone i's own axis (x, y, z) in model space, normalised. */
    public Vector3f directionOnBone(int joint, float x, float y, float z, Vector3f out) {
        return transform(joint, true, matrix).transformDirection(x, y, z, out).normalize();
    }

    /**
     * Turns joint i about its pivot so that the direction to {@code from} moves {@code fraction}
     * of the way toward the direction to {@code to}.
     */
    public void aim(int joint, Vector3fc from, Vector3fc to, float fraction) {
        joint(joint, pivot);
        from.sub(pivot, fromDir);
        to.sub(pivot, toDir);
        // A point on the pivot gives no direction to turn.
        if (fromDir.lengthSquared() < 1.0e-12F || toDir.lengthSquared() < 1.0e-12F) {
            return;
        }
        result.rotationTo(fromDir, toDir);
        turn.identity().slerp(result, fraction);
        // In model space the bone becomes turn * parent * local; as its own rotation that is
        // parent⁻¹ * turn * parent * local, since the parent's rotation stays as it is.
        transform(joint, false, matrix).getNormalizedRotation(parentRotation);
        local.rotationZYX(rotZ[joint], rotY[joint], rotX[joint]);
        parentRotation.conjugate(result).mul(turn).mul(parentRotation).mul(local).getEulerAnglesZYX(euler);
        setRotation(joint, euler.x, euler.y, euler.z);
    }

    /** Writes each joint's working rotation through its pose bone, under the modifier's mask and weight. */
    public void apply() {
        for (int i = 0; i < joints.length; i++) {
            joints[i].setRotation(rotX[i], rotY[i], rotZ[i]);
        }
    }

    /** The model-space transform of joint i's bone, or of its parent when {@code withBone} is false. */
    private Matrix4f transform(int joint, boolean withBone, Matrix4f out) {
        out.identity();
        AzBone[] path = paths[joint];
        AzPoseBone[] poses = pathPoses[joint];
        int end = withBone ? path.length : path.length - 1;
        for (int d = 0; d < end; d++) {
            AzBone bone = path[d];
            int j = pathJoints[joint][d];
            out.translate(bone.getPivotX(), bone.getPivotY(), bone.getPivotZ())
                    .rotateZYX(j >= 0 ? rotZ[j] : poses[d].getRotZ(), j >= 0 ? rotY[j] : poses[d].getRotY(),
                            j >= 0 ? rotX[j] : poses[d].getRotX())
                    .translate(-bone.getPivotX(), -bone.getPivotY(), -bone.getPivotZ());
        }
        return out;
    }

    private int indexOf(AzBone bone) {
        for (int i = 0; i < joints.length; i++) {
            if (joints[i].bone() == bone) {
                return i;
            }
        }
        return -1;
    }
}
