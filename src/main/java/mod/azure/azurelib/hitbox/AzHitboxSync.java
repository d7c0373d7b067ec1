/*
 * Moves animation-driven hitboxes from one client to the server and applies them there. On the
 * client, isReportDue or shouldReport gate sending by the set's report interval, and buildReport
 * packs the ten local components of each active box into an AzHitboxPosePacket. On the server,
 * acceptReport first checks the report's shape, the sender's distance and the reference yaw. It
 * then runs reporter election in isReporter, validates and clamps each box, and commits to the
 * entity's AzHitboxState. The state's lastReportTime and reporter fields persist across calls, and
 * Long.MIN_VALUE means unset.
 */
package mod.azure.azurelib.hitbox;

import java.util.Locale;
import java.util.UUID;

import mod.azure.azurelib.animation.pose.debug.AzPoseDebug;
import mod.azure.azurelib.network.packet.AzHitboxPosePacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Reporting and server-side validation of animation-driven hitboxes.
 *
 * <p>A single elected reporter's client captures its boxes relative to the entity and sends them; the server
 * validates them, deactivating any invalid box, and commits the result to the entity's {@link AzHitboxState}.</p>
 */
public final class AzHitboxSync {

    /**
     * A challenger takes over only when its squared distance is below 75% of the current
     * reporter's. For example, a reporter at 10 blocks (100 squared) is displaced only by a sender
     * under about 8.66 blocks (75 squared), so two players at similar distances do not swap on
     * every report.
     */
    private static final double TAKEOVER_RATIO = 0.75;

    private AzHitboxSync() {
        throw new UnsupportedOperationException();
    }

    /**
     * Whether at least one report interval has elapsed since this entity's hitboxes were last reported. Does not mark
     * a report as sent.
     */
    public static boolean isReportDue(AzHitboxState state, long gameTime) {
        if (!state.set().serverSync()) {
            return false;
        }
        // The first report is always due. With a 5-tick interval and a last report at tick 100,
        // tick 104 is not due and tick 105 is.
        return state.lastReportTime == Long.MIN_VALUE
                || gameTime - state.lastReportTime >= state.set().reportIntervalTicks();
    }

    /** Whether it is time to report this entity's hitboxes; marks the report as sent when it is. */
    public static boolean shouldReport(AzHitboxState state, long gameTime) {
        if (!state.set().serverSync()) {
            return false;
        }
        // This is the same test as isReportDue, negated. Because of the write below, a second call
        // in the same tick returns false.
        if (state.lastReportTime != Long.MIN_VALUE && gameTime - state.lastReportTime
                < state.set().reportIntervalTicks()) {
            return false;
        }
        // The interval is consumed here whether or not a packet is later built or sent.
        state.lastReportTime = gameTime;
        return true;
    }

    /**
     * Captures the active boxes for sending, or {@code null} when none is active.
     */
    @Nullable
    public static AzHitboxPosePacket buildReport(Entity entity, AzHitboxState state) {
        final int count = state.size();
        // Active flags are read once, so the sizing pass and the copy pass agree on which boxes
        // are included.
        final boolean[] active = new boolean[count];
        int activeCount = 0;
        for (int i = 0; i < count; i++) {
            active[i] = state.isActive(i);
            if (active[i]) {
                activeCount++;
            }
        }
        if (activeCount == 0) {
            return null;
        }
        // 10 components per active box: center, half extents, quaternion
        final float[] data = new float[activeCount * AzHitboxState.STRIDE];
        int o = 0;
        // Data is packed densely in box order with inactive boxes skipped. The receiver recovers
        // each box's slice by walking the active array in the same order.
        for (int i = 0; i < count; i++) {
            if (active[i]) {
                for (int c = 0; c < AzHitboxState.STRIDE; c++) {
                    data[o++] = state.localData(i, c);
                }
            }
        }
        return new AzHitboxPosePacket(entity.getId(), state.referenceYaw(), active, data);
    }

    /**
     * Server: validates a report, checks the reporter election, and commits the accepted boxes. A report that fails
     * the entity-level checks is dropped whole; a box that is non-finite or beyond max reach is deactivated.
     */
    public static void acceptReport(ServerPlayer sender, Entity entity, float referenceYaw, boolean[] active, float[] data) {
        final AzHitboxState state = AzHitboxes.getOrCreateState(entity);
        final boolean debug = AzPoseDebug.isEnabled();
        // The checks are ordered so that the reason string names the first failing condition. The
        // size check guarantees that every index of active is a valid box index on the state.
        if (state == null || !state.set().serverSync() || active.length != state.size()) {
            if (debug) {
                AzPoseDebug.serverReportRejected(entity, sender.getUUID(), state == null ? "no hitbox state"
                        : !state.set().serverSync() ? "server sync disabled" : "hitbox count mismatch (" + active.length + " vs " + state.size() + ")");
            }
            return;
        }
        int activeCount = 0;
        for (boolean a : active) {
            if (a) {
                activeCount++;
            }
        }
        // Extra trailing floats are tolerated and only a shortfall is rejected. For example, 3
        // active flags need at least 30 floats.
        if (data.length < activeCount * AzHitboxState.STRIDE) {
            if (debug) {
                AzPoseDebug.serverReportRejected(entity, sender.getUUID(),
                        "box data length mismatch (" + data.length + " vs " + (activeCount * AzHitboxState.STRIDE) + ")");
            }
            return;
        }
        final double distanceSqr = sender.distanceToSqr(entity);
        // The tracking range is in chunks, floored at one and converted at 16 blocks each. A range
        // of 10 allows reporters within 160 blocks, compared squared against 25600.
        final double trackingRange = Math.max(1, entity.getType().clientTrackingRange()) * 16.0;
        if (distanceSqr > (trackingRange * trackingRange) || !Float.isFinite(referenceYaw)) {
            if (debug) {
                AzPoseDebug.serverReportRejected(entity, sender.getUUID(), Float.isFinite(referenceYaw) ? "reporter outside tracking range" : "non-finite reference yaw");
            }
            return;
        }
        final long now = entity.level().getGameTime();
        // Election runs only after the shape and range checks, so a report rejected by those
        // checks never touches the reporter fields.
        if (!isReporter(state, sender, distanceSqr, now)) {
            if (debug) {
                AzPoseDebug.serverReportRejected(entity, sender.getUUID(), "another player is the active reporter");
            }
            return;
        }
        final AzHitboxSet set = state.set();
        int rejectedBoxes = 0;
        int acceptedBoxes = 0;
        final double maxReach = set.resolveMaxReach(entity);
        final double maxReachSqr = maxReach * maxReach;
        final float maxHalf = set.maxHalfExtent();
        int o = 0;
        // o advances only for active boxes, which mirrors the packing order in buildReport.
        for (int i = 0; i < active.length; i++) {
            if (!active[i]) {
                state.setInactive(i);
                continue;
            }
            final float cx = data[o];
            final float cy = data[o + 1];
            final float cz = data[o + 2];
            final float hx = data[o + 3];
            final float hy = data[o + 4];
            final float hz = data[o + 5];
            final float qx = data[o + 6];
            final float qy = data[o + 7];
            final float qz = data[o + 8];
            final float qw = data[o + 9];
            o += AzHitboxState.STRIDE;
            if (!allFinite(cx, cy, cz, hx, hy, hz, qx, qy, qz, qw)) {
                state.setInactive(i);
                rejectedBoxes++;
                continue;
            }
            // The center is squared in double to avoid float overflow. Since boxes are captured
            // relative to the entity, this bounds a box's distance from the entity.
            if ((double) cx * cx + (double) cy * cy + (double) cz * cz > maxReachSqr) {
                state.setInactive(i);
                rejectedBoxes++;
                continue;
            }
            acceptedBoxes++;
            // Half extents are clamped rather than rejected: negative values become positive and
            // values above maxHalf are capped. The quaternion is stored as sent.
            state.setBox(i, cx, cy, cz,
                    clamp(hx, maxHalf), clamp(hy, maxHalf), clamp(hz, maxHalf),
                    qx, qy, qz, qw);
        }
        // Commit runs even when every box was rejected, so the state then holds an all-inactive
        // result stamped with now.
        state.commit(entity, now, referenceYaw);
        if (debug) {
            if (rejectedBoxes > 0) {
                AzPoseDebug.serverReportRejected(entity, sender.getUUID(),
                        rejectedBoxes + " box(es) non-finite or beyond max reach "
                                + String.format(Locale.ROOT, "%.2f", maxReach));
            }
            AzPoseDebug.serverReportAccepted(entity, sender.getUUID(), distanceSqr, acceptedBoxes);
        }
    }

    /**
     * Elects the sender as reporter when there is none, the current one is stale, it is the same player, or the
     * sender is sufficiently closer than the current reporter.
     */
    private static boolean isReporter(AzHitboxState state, ServerPlayer sender, double distanceSqr, long now) {
        final UUID uuid = sender.getUUID();
        // A reporter silent for longer than poseTimeoutTicks is stale, and any sender may replace
        // it.
        final boolean stale = state.reporterTime == Long.MIN_VALUE
                || now - state.reporterTime > state.set().poseTimeoutTicks();
        if (state.reporter == null || stale || uuid.equals(state.reporter)
                || distanceSqr < state.reporterDistanceSqr * TAKEOVER_RATIO) {
            // Refreshing on every accepted report keeps the reporter's time and distance current,
            // so the takeover threshold follows the reporter's present position.
            state.reporter = uuid;
            state.reporterDistanceSqr = distanceSqr;
            state.reporterTime = now;
            return true;
        }
        return false;
    }

    private static boolean allFinite(float... values) {
        for (float v : values) {
            if (!Float.isFinite(v)) {
                return false;
            }
        }
        return true;
    }

    private static float clamp(float half, float max) {
        // For example, half -3 with max 2 gives 2, and 0.5 gives 0.5. The outer max keeps the
        // result at or above zero even if max is negative.
        return Math.max(0.0F, Math.min(Math.abs(half), max));
    }
}
