/*
 * Pose diagnostics read through Log4j: the filter, anomaly cooldowns, drift
 * checks, summaries, labels, events and the server's report accounting.
 */
package mod.azure.azurelib.animation.pose.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.List;

import mod.azure.azurelib.LogCapture;
import mod.azure.azurelib.animation.AzAnimationContext;
import mod.azure.azurelib.animation.AzAnimationTimer;
import mod.azure.azurelib.animation.AzBoneCache;
import mod.azure.azurelib.animation.pose.AzBoneMask;
import mod.azure.azurelib.animation.pose.AzPoseLayer;
import mod.azure.azurelib.animation.pose.AzPoseModifierEntry;
import mod.azure.azurelib.animation.pose.AzPoseModifierRegistry;
import mod.azure.azurelib.hitbox.AzHitboxSet;
import mod.azure.azurelib.hitbox.AzHitboxSync;
import mod.azure.azurelib.hitbox.AzHitboxes;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Every test reads diagnostics from the log lines LogCapture collects, so the expected strings are
 * the exact text a user's log shows.
 */
class AzPoseDebugTest {

    private final EntityType type = new EntityType(new ResourceLocation("test", "debug"), 1.0F, 2.0F, 4);
    /**
     * A Level built with true is client side; the label test expects a Level built with false to
     * be labelled server.
     */
    private final Level client = new Level(true);
    private final Entity entity = new Entity(type, client);
    private final AzBoneCache<Entity> boneCache = new AzBoneCache<>();
    private final AzAnimationTimer timer = new AzAnimationTimer();
    private final AzPoseLayer<Entity> layer = new AzPoseLayer<>(new AzAnimationContext<>(boneCache, timer, entity));
    private final AzPoseModifierRegistry<Entity> registry = new AzPoseModifierRegistry<>();
    /**
     * Read by the pose modifier on every run, so changing it between frames moves the head.
     */
    private float headX;
    private LogCapture log;

    @BeforeEach
    void enable() {
        boneCache.setBakedModel(new AzBakedModel(new AzBone("head", null, 0, 0, 0)));
        registry.register(new AzPoseModifierEntry<>("pose", 0, pose -> pose.bone("head").setRotation(headX, 0, 0),
                AzBoneMask.ALL, 1.0));
        // No filter arguments clear the filter, which tracks everything; the summary interval of
        // 100 keeps summaries out of tests that do not lower it.
        AzPoseDebug.setFilter();
        AzPoseDebug.setSummaryInterval(100);
        AzPoseDebug.setEnabled(true);
        // Capture starts after setup, so only lines from the test body are counted.
        log = new LogCapture();
    }

    @AfterEach
    void disable() {
        log.close();
        // Turning diagnostics off here keeps one test's logging out of the next.
        AzPoseDebug.setEnabled(false);
    }

    private void frame(long tick, float partialTick) {
        client.setGameTime(tick);
        // Frames are tagged as render evaluations and the previous source restored, which is why
        // the summary reports render=3.
        AzPoseDebug.Source previous = AzPoseDebug.pushSource(AzPoseDebug.Source.RENDER);
        layer.restore();
        timer.update(tick, partialTick);
        layer.apply(registry, entity, partialTick);
        AzPoseDebug.popSource(previous);
    }

    /**
     * Log prefix: the type id, then # and the entity id, then a slash before the environment.
     */
    private String label(Entity of) {
        return "[test:debug#" + of.getId() + "/";
    }

    @Test
    void theFilterSelectsEntityTypes() {
        Entity other = new Entity(new EntityType(new ResourceLocation("test", "other"), 1, 1, 1), client);
        // The filter trims and lower-cases its entries, so " TEST:Debug " matches test:debug; the
        // null and blank entries add no match for other, and a non-entity is untracked while a
        // filter is set.
        AzPoseDebug.setFilter(" TEST:Debug ", null, " ");
        assertTrue(AzPoseDebug.isTracked(entity));
        assertFalse(AzPoseDebug.isTracked(other));
        assertFalse(AzPoseDebug.isTracked("not an entity"));

        // enableFor adds a type without dropping the one already filtered.
        AzPoseDebug.enableFor("test:other");
        assertTrue(AzPoseDebug.isTracked(other));
        assertTrue(AzPoseDebug.isTracked(entity));
        AzPoseDebug.setFilter();
        assertTrue(AzPoseDebug.isTracked("not an entity"));
        AzPoseDebug.setEnabled(false);
        assertFalse(AzPoseDebug.isTracked(entity));
    }

    @Test
    void anAnomalyIsHeldBackWithinItsCooldown() {
        // Two runs at one tick are logged as evaluated twice; the repeat at tick 11 falls in the
        // cooldown and is held back, and the one at tick 21 logs again noting one suppressed.
        frame(10, 0.0F);
        frame(10, 0.0F);
        frame(11, 0.0F);
        frame(11, 0.0F);
        frame(21, 0.0F);
        frame(21, 0.0F);
        assertEquals(2, log.count("pose evaluated twice"));
        assertEquals(1, log.count("(+1 similar suppressed)"));
    }

    @Test
    void boneJumpsDiscontinuitiesAndSummariesAreLogged() {
        AzPoseDebug.setSummaryInterval(5);
        frame(10, 0.0F);
        // Head X goes from 0 to 2 radians in one tick, logged as 114.592 degrees and blamed on the
        // modifier that ran, pose; the jump from 11 to 30 is above the 10-tick gap.
        headX = 2.0F;
        frame(11, 0.0F);
        frame(30, 0.0F);
        assertEquals(1, log.count("bone 'head' orientation changed 114.592 deg in 1.000 ticks after modifiers [pose]"));
        assertEquals(1, log.count("pose layer discontinuity (animTime gap above 10 ticks): animTime 11.000 -> 30.000"));
        assertEquals(1, log.count("summary evals=3 (render=3"));

        // A tracker opened directly lets the look-at and spring checks be fed values without a
        // modifier.
        AzPoseDebug.Tracker tracker = AzPoseDebug.begin(entity, 0.0F, 31.0, 1.0, false);
        tracker.lookAt("look", true, 0.01F, true);
        tracker.spring("tail", 2.0F, 0.1F, 0.1F, 1.0F, false, true, 0, 0, 0, 3);
        // Same spring name as the line above, but with false where that passed true, which is
        // logged as a non-finite particle position.
        tracker.spring("tail", 0.0F, 0.0F, 0.0F, 1.0F, false, false, 0, 0, 0, 3);
        AzPoseDebug.end(tracker, List.of());
        assertEquals(1, log.count("look-at 'look' target is 0.010 blocks from the head"));
        assertEquals(1, log.count("spring 'tail' inertia shift 2.000 blocks"));
        assertEquals(1, log.count("spring 'tail' produced a non-finite particle position"));
    }

    @Test
    void labelsNameTheEnvironmentAndEventsAreLogged() {
        Entity onServer = new Entity(type, new Level(false));
        // The server entity is labelled server; each Minecraft created next sets whether later
        // client labels read integrated or remote.
        AzPoseDebug.animatorCreated(onServer, "animator");
        new Minecraft(true);
        AzPoseDebug.animatorCreated(entity, "animator");
        new Minecraft(false);
        // A second creation for the same entity object is logged as recreated, with the running
        // count of 2.
        AzPoseDebug.animatorCreated(entity, "animator");
        assertEquals(1, log.count(label(onServer) + "server] animator created"));
        assertEquals(1, log.count(label(entity) + "client/integrated] animator created"));
        assertEquals(1, log.count(label(entity) + "client/remote] animator recreated for the same entity object (2 created"));

        frame(10, 0.0F);
        // Same bone names but a new model instance, which is logged as a rebind at the next frame.
        boneCache.setBakedModel(new AzBakedModel(new AzBone("head", null, 0, 0, 0)));
        frame(11, 0.0F);
        AzPoseDebug.offscreenPose(entity, 11L, 10L);
        assertEquals(1, log.count("pose layer rebound to a different baked model"));
        assertEquals(1, log.count("offscreen pose (partialTick=0) requested for an entity rendered"));

        AzPoseDebug.clientTick(5L);
        AzPoseDebug.clientTick(6L);
        // 5 to 6 is a normal step; 6 to 9 is logged as a jump with delta 3.
        AzPoseDebug.clientTick(9L);
        assertEquals(1, log.count("client gameTime jumped 6 -> 9 (delta 3)"));
    }

    @Test
    void aTrackerDoesNotKeepARemovedEntityAlive() throws InterruptedException {
        // The only strong reference is handed to begin, so the entity can be collected only if the
        // ended tracker does not keep it.
        WeakReference<Entity> removed = new WeakReference<>(new Entity(type, new Level(true)));
        AzPoseDebug.end(AzPoseDebug.begin(removed.get(), 0.0F, 10.0, 0.0, false), List.of());
        // Collection is not immediate, so GC is requested up to 100 times, 10 ms apart, before the
        // check.
        for (int i = 0; i < 100 && removed.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(removed.get());
    }

    @Test
    void serverReportsAreAccounted() {
        Level server = new Level(false);
        Entity serverEntity = new Entity(type, server);
        // One box on head with server sync on; its data is center 0, half extents 0.5 and the
        // identity quaternion.
        AzHitboxes.register(type, AzHitboxSet.builder("head").serverSync(true).build());
        ServerPlayer first = new ServerPlayer(server);
        first.moveTo(10.0, 0.0, 0.0, 0.0F);
        ServerPlayer second = new ServerPlayer(server);
        second.moveTo(4.0, 0.0, 0.0, 0.0F);
        float[] box = {0, 0, 0, 0.5F, 0.5F, 0.5F, 0, 0, 0, 1};

        server.setGameTime(100L);
        AzHitboxSync.acceptReport(first, serverEntity, 0.0F, new boolean[] {true}, box);
        // Tick 100: the first report is accepted and names first as reporter; the NaN yaw report
        // from second is rejected, giving 1 rejected and 1 accepted.
        AzHitboxSync.acceptReport(second, serverEntity, Float.NaN, new boolean[] {true}, box);
        server.setGameTime(125L);
        // Tick 125: the report from second is logged as a reporter switch at distance 4.00, and
        // the 25 ticks since the report at tick 100 as a gap.
        AzHitboxSync.acceptReport(second, serverEntity, 0.0F, new boolean[] {true}, box);
        assertEquals(1, log.count("server rejected hitbox pose report from " + second.getUUID()
                + ": non-finite reference yaw (1 rejected, 1 accepted, reporter=" + first.getUUID() + ")"));
        assertEquals(1, log.count("hitbox pose reporter switched " + first.getUUID() + " -> " + second.getUUID()
                + " at distance 4.00 (1 switches)"));
        assertEquals(1, log.count("hitbox pose report gap of 25 ticks"));
    }
}
