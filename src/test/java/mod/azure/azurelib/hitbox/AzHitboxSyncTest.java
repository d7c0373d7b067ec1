/*
 * Client report and server acceptance: the report interval, packing of the
 * active boxes, a report carried to the server entity, and each rule the server checks.
 */
package mod.azure.azurelib.hitbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mod.azure.azurelib.LogCapture;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug;
import mod.azure.azurelib.network.packet.AzHitboxPosePacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * Exercises the path a hitbox report takes. A client-side state decides when a report is due and
 * packs its committed active boxes into a pose packet, and acceptReport on the server entity's
 * state takes or rejects it. Each test builds the server level, a three-box synced type and the
 * server entity's state at game time 100. Players placed along x act as reporters against the
 * entity, which sits at the origin. Rejected reports leave the server state's commit time at
 * Long.MIN_VALUE, while accepted ones set it, and their boxes read back through localData.
 */
class AzHitboxSyncTest {

    /**
     * One flag per box of the three-box set, all of them active.
     */
    private static final boolean[] ALL = {true, true, true};

    private final Level server = new Level(false);
    /** Tracked within one chunk (16 blocks); entities 1 wide and 2 tall reach 2 blocks. */
    private final EntityType type = new EntityType(new ResourceLocation("test", "sync"), 1.0F, 2.0F, 1);
    private final Entity entity;
    private final AzHitboxState serverState;

    AzHitboxSyncTest() {
        // serverSync(true) is what makes states of this type report; the unsynced type below never
        // does.
        AzHitboxes.register(type, AzHitboxSet.builder("a", "b", "c").serverSync(true).build());
        entity = new Entity(type, server);
        serverState = AzHitboxes.getOrCreateState(entity);
        // Accepted reports are stamped with this game time, as the commitTime of 100 shows below.
        server.setGameTime(100L);
    }

    /**
     * moveTo sets both the current and the previous tick, so the player stands still at x, and its
     * distance from the entity at the origin is |x|.
     */
    private ServerPlayer player(double x) {
        ServerPlayer player = new ServerPlayer(server);
        player.moveTo(x, 0.0, 0.0, 0.0F);
        return player;
    }

    /**
     * Each box takes ten floats: center x as given, then 0, 0, half extents of 0.5, and 0, 0, 0,
     * 1, so three boxes give 30 floats.
     */
    private static float[] boxes(float... centersX) {
        float[] data = new float[centersX.length * 10];
        for (int i = 0; i < centersX.length; i++) {
            System.arraycopy(new float[] {centersX[i], 0, 0, 0.5F, 0.5F, 0.5F, 0, 0, 0, 1}, 0, data, i * 10, 10);
        }
        return data;
    }

    @Test
    void reportsFollowTheIntervalAndNeedServerSync() {
        AzHitboxState state = AzHitboxes.getOrCreateState(new Entity(type, new Level(true)));
        // A report is due at 100. shouldReport also claims that slot, so a second call at the same
        // tick is false, and the next report falls due five ticks on, at 105 but not at 104.
        assertTrue(AzHitboxSync.isReportDue(state, 100L));
        assertTrue(AzHitboxSync.shouldReport(state, 100L));
        assertFalse(AzHitboxSync.shouldReport(state, 100L));
        assertFalse(AzHitboxSync.isReportDue(state, 104L));
        assertTrue(AzHitboxSync.isReportDue(state, 105L));
        assertTrue(AzHitboxSync.shouldReport(state, 105L));

        EntityType unsynced = new EntityType(new ResourceLocation("test", "unsynced"), 1.0F, 1.0F, 1);
        AzHitboxes.register(unsynced, AzHitboxSet.builder("a").build());
        AzHitboxState local = AzHitboxes.getOrCreateState(new Entity(unsynced, new Level(true)));
        // Without serverSync no report is ever due, even at time 0.
        assertFalse(AzHitboxSync.isReportDue(local, 0L));
        assertFalse(AzHitboxSync.shouldReport(local, 0L));
    }

    @Test
    void buildReportPacksOnlyActiveBoxes() {
        Entity clientEntity = new Entity(type, new Level(true));
        AzHitboxState state = AzHitboxes.getOrCreateState(clientEntity);
        // Nothing has been committed yet, so there is no report.
        assertNull(AzHitboxSync.buildReport(clientEntity, state));

        state.setBox(0, 0.1F, 0, 0, 1, 1, 1, 0, 0, 0, 1);
        state.setInactive(1);
        state.setBox(2, 0.3F, 0, 0, 1, 1, 1, 0, 0, 0, 1);
        // Box 1 is inactive, so only boxes 0 and 2 are packed: 2 × 10 = 20 floats, and box 2's
        // center x of 0.3 lands at index 10, right after box 0.
        state.commit(clientEntity, 5L, 45.0F);
        AzHitboxPosePacket packet = AzHitboxSync.buildReport(clientEntity, state);
        assertEquals(clientEntity.getId(), packet.entityId());
        assertEquals(45.0F, packet.referenceYaw());
        assertArrayEquals(new boolean[] {true, false, true}, packet.active());
        assertEquals(20, packet.data().length);
        assertEquals(0.3F, packet.data()[10]);
    }

    @Test
    void clientReportCommitsToServerEntity() {
        Entity clientEntity = new Entity(type, new Level(true));
        // The client copy takes the server entity's id, so its report names the server entity.
        clientEntity.setId(entity.getId());
        AzHitboxState clientState = AzHitboxes.getOrCreateState(clientEntity);
        for (int i = 0; i < 3; i++) {
            clientState.setBox(i, 0.5F * i, 1.0F, 0.0F, 0.25F, 0.5F, 0.25F, 0, 0, 0, 1);
        }
        clientState.commit(clientEntity, 100L, 10.0F);

        AzHitboxSync.buildReport(clientEntity, clientState).handle(player(3.0));
        // No entity has id -1, and the asserts below show that the first report still stands.
        new AzHitboxPosePacket(-1, 0.0F, ALL, boxes(0, 0, 0)).handle(player(3.0));
        assertEquals(100L, serverState.commitTime());
        assertEquals(10.0F, serverState.referenceYaw());
        assertTrue(serverState.isActive(2));
        // Box 2 was sent with center x 0.5 × 2 = 1.0 and 0.5 at index 4.
        assertEquals(1.0F, serverState.localData(2, 0));
        assertEquals(0.5F, serverState.localData(2, 4));
    }

    @Test
    void malformedOrDistantReportsAreRejected() {
        // Verbose pose debugging is turned on so that each rejection logs the reason counted
        // below.
        AzPoseDebug.setFilter();
        AzPoseDebug.setVerbose(true);
        AzPoseDebug.setEnabled(true);
        try (LogCapture log = new LogCapture()) {
            ServerPlayer near = player(1.0);
            // Two flags are sent for three boxes.
            AzHitboxSync.acceptReport(near, entity, 0.0F, new boolean[2], boxes(0, 0));
            // Three boxes need 30 floats, and 29 is one short.
            AzHitboxSync.acceptReport(near, entity, 0.0F, ALL, new float[29]);
            // A tracking range of 1 chunk is 16 blocks, so a player 17 blocks out is too far.
            AzHitboxSync.acceptReport(player(17.0), entity, 0.0F, ALL, boxes(0, 0, 0));
            AzHitboxSync.acceptReport(near, entity, Float.NaN, ALL, boxes(0, 0, 0));
            // None of the four reports was committed.
            assertEquals(Long.MIN_VALUE, serverState.commitTime());
            assertEquals(1, log.count("hitbox count mismatch (2 vs 3)"));
            assertEquals(1, log.count("box data length mismatch (29 vs 30)"));
            assertEquals(1, log.count("reporter outside tracking range"));
            assertEquals(1, log.count("non-finite reference yaw"));
        } finally {
            // Debugging is switched back off even when an assert fails, so other tests don't log.
            AzPoseDebug.setVerbose(false);
            AzPoseDebug.setEnabled(false);
        }
    }

    @Test
    void aCloserReporterHoldsUntilStale() {
        // Both players are inside the 16-block range, and the one at 2 is closer than the one at
        // 10.
        ServerPlayer close = player(2.0);
        ServerPlayer far = player(10.0);
        AzHitboxSync.acceptReport(close, entity, 0.0F, ALL, boxes(0.5F, 0, 0));
        // At the same tick, the farther player's report does not replace the closer one's.
        AzHitboxSync.acceptReport(far, entity, 0.0F, ALL, boxes(1.0F, 0, 0));
        assertEquals(0.5F, serverState.localData(0, 0));

        // 41 ticks later the close report is stale, so the far one is taken.
        server.setGameTime(141L);
        AzHitboxSync.acceptReport(far, entity, 0.0F, ALL, boxes(1.0F, 0, 0));
        assertEquals(1.0F, serverState.localData(0, 0));
        // The closer reporter takes over again at once.
        AzHitboxSync.acceptReport(close, entity, 0.0F, ALL, boxes(1.5F, 0, 0));
        assertEquals(1.5F, serverState.localData(0, 0));
    }

    @Test
    void invalidBoxesAreDeactivatedAndHalfExtentsClamped() {
        // Box 1's center x of 3 lies past the type's 2-block reach, so that box is dropped.
        float[] data = boxes(0, 3.0F, 0);
        // Making box 0's center y NaN drops that box.
        data[1] = Float.NaN;
        // data[23] and data[24] are box 2's values at indices 3 and 4. Both -3 and 5 come out as
        // 2, the 2-block reach, while index 5 keeps 0.5.
        data[23] = -3.0F;
        data[24] = 5.0F;
        AzHitboxSync.acceptReport(player(1.0), entity, 0.0F, ALL, data);
        // Dropping boxes still commits the report; only the bad boxes go inactive.
        assertEquals(100L, serverState.commitTime());
        assertFalse(serverState.isActive(0));
        assertFalse(serverState.isActive(1));
        assertTrue(serverState.isActive(2));
        assertEquals(2.0F, serverState.localData(2, 3));
        assertEquals(2.0F, serverState.localData(2, 4));
        assertEquals(0.5F, serverState.localData(2, 5));
    }
}
