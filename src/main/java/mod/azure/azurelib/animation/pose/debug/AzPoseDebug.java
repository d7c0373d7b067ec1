/*
 * Collects opt-in diagnostics for pose evaluation and writes them to a Log4j logger. Callers push
 * a Source and then call begin with the raw timing inputs, which returns a per-animatable Tracker.
 * While the pose is built they report modifiers, springs and look-at results to that tracker, then
 * call end with the touched bones so the drift checks run and the previous-frame state moves
 * forward. Server-side hitbox report accounting is kept in a separate ServerTracker map. Each
 * anomaly kind is rate limited unless verbose is on, and a rolling summary resets its window
 * counters every interval.
 */
package mod.azure.azurelib.animation.pose.debug;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.animation.pose.AzPoseBone;
import mod.azure.azurelib.model.AzBone;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Debug instrumentation for the pose pipeline (evaluation, modifiers, collision).
 *
 * <p>Everything is off by default. Enable it with {@code -Dazurelib.debug.pose=true} or
 * programmatically via {@link #setEnabled} / {@link #enableFor}.
 *
 * <p>When enabled it logs, per tracked animatable:
 * <ul>
 *   <li>in verbose mode, every evaluation (source, animTime, partialTick, gap),</li>
 *   <li>discontinuities (animTime jumps/backwards/zero-gap, partialTick regressions,
 *       model rebinds),</li>
 *   <li>per-modifier spring anomalies (inertia shift, particle speed, chain lag),</li>
 *   <li>non-finite values and sudden bone orientation jumps,</li>
 *   <li>render yaw and position jumps between evaluations,</li>
 *   <li>and a rolling per-entity summary every {@code azurelib.debug.pose.interval} animation ticks.</li>
 * </ul>
 *
 * <p>Tuning system properties: {@code azurelib.debug.pose.interval} (summary every N
 * ticks, default 100), {@code azurelib.debug.pose.boneJump} (degrees a bone may
 * turn per evaluation before flagging, default 60), and the spring thresholds
 * {@code azurelib.debug.pose.springShift} (inertia shift per evaluation, blocks,
 * default 1.0), {@code azurelib.debug.pose.springSpeed} (particle speed, blocks/tick,
 * default 1.5), and {@code azurelib.debug.pose.springLag} (tip distance from the
 * animated pose, blocks, default 2.0). {@code azurelib.debug.pose.springTrace=true}
 * logs every spring evaluation with its lag, ground-hold count and yaw.
 * {@code azurelib.debug.pose.verbose=true} logs every evaluation and lifts the anomaly
 * rate limit. {@code azurelib.debug.pose.filter} preselects entity type ids
 * (comma-separated).
 */
public final class AzPoseDebug {

    /** Where in the render/logic cycle an evaluation originates. */
    public enum Source {
        /** An evaluation for a rendered frame. */
        RENDER,
        /** A logic-time evaluation with {@code partialTick == 0} (hitbox pose capture). */
        OFFSCREEN,
        /**
         * Default when nothing has been pushed; counted under "other" in summaries.
         */
        OTHER
    }

    private static final Logger LOGGER = LogManager.getLogger("AzureLib/PoseDebug");
    /**
     * Used alone, this is the master-switch property; with a suffix appended it names each tuning
     * property.
     */
    private static final String PREFIX = "azurelib.debug.pose";
    /** How soon after a real render an offscreen pose request is flagged. */
    private static final long RECENT_RENDER_NANOS = 250_000_000L;
    /** Ticks before the same anomaly kind may log again. */
    private static final double ANOMALY_COOLDOWN_TICKS = 10.0;

    /**
     * These values are read from system properties once, when the class loads. The fields are
     * volatile so that a setter called on one thread is seen by evaluations on another.
     */
    private static volatile boolean enabled = Boolean.getBoolean(PREFIX);
    private static volatile boolean verbose = Boolean.getBoolean(PREFIX + ".verbose");
    private static volatile boolean springTrace = Boolean.getBoolean(PREFIX + ".springTrace");
    /**
     * Integer.getInteger falls back to 100 when the property is missing or unparseable. Math.max
     * keeps the interval at 1 or more, because a value of 0 would make every evaluation reach the
     * summary point.
     */
    private static volatile int summaryIntervalTicks = Math.max(1,
            Integer.getInteger(PREFIX + ".interval", 100));
    private static volatile float boneJumpDegrees = floatProperty(PREFIX + ".boneJump", 60.0F);
    private static volatile float springShiftBlocks = floatProperty(PREFIX + ".springShift", 1.0F);
    private static volatile float springSpeedBlocks = floatProperty(PREFIX + ".springSpeed", 1.5F);
    private static volatile float springLagBlocks = floatProperty(PREFIX + ".springLag", 2.0F);
    /**
     * An empty set means no restriction; see isTracked.
     */
    private static volatile Set<String> filter = parseFilter(
            System.getProperty(PREFIX + ".filter", ""));

    /**
     * Keyed weakly by the animatable object itself; a Tracker holds its animatable only weakly
     * too, so a removed entity and its tracker can be collected. The synchronized wrapper guards
     * the map operations only, not the Tracker fields inside it.
     */
    private static final Map<Object, Tracker> TRACKERS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Server hitbox reports get their own trackers, so their counters never mix with client pose
     * trackers.
     */
    private static final Map<Entity, ServerTracker> SERVER_TRACKERS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Read only when Tracker.begin copies it into frameSource, so a source pushed after begin does
     * not affect that evaluation.
     */
    private static Source source = Source.OTHER;
    /** The tracker for the evaluation currently between {@code begin} and {@code end}. */
    @Nullable private static Tracker current;

    /**
     * Long.MIN_VALUE means there is no previous client tick. clientTick resets it to that while
     * debugging is off, so re-enabling never compares across the disabled period.
     */
    private static long lastClientGameTime = Long.MIN_VALUE;
    private static long clientTickJumps;
    private static long lastClientJumpLogNanos;

    /**
     * Static-only holder; the throw also blocks reflective construction.
     */
    private AzPoseDebug() {
        throw new UnsupportedOperationException();
    }

    // --- configuration -------------------------------------------------------------------------------

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        // Logs the full configuration on every toggle, printing "*" for an empty filter, which
        // means every animatable.
        LOGGER.info("Pose debug {} (filter={}, verbose={}, springTrace={}, summary every {} ticks)",
                value ? "enabled" : "disabled",
                filter.isEmpty() ? "*" : filter,
                verbose,
                springTrace,
                summaryIntervalTicks);
    }

    public static void setVerbose(boolean value) {
        verbose = value;
    }

    /** Logs every spring evaluation, not only anomalies (see {@link Tracker#spring}). */
    public static void setSpringTrace(boolean value) {
        springTrace = value;
    }

    public static void setSummaryInterval(int ticks) {
        // Values below 1 are raised to 1 for the same reason as the property default.
        summaryIntervalTicks = Math.max(1, ticks);
    }

    public static void setBoneJumpThreshold(float degrees) {
        // Clamped to at least 1 degree. The same value sets the bone anomaly bound and, halved,
        // the orientation bound for Euler flip detection in Tracker.end.
        boneJumpDegrees = Math.max(1.0F, degrees);
    }

    public static void setSpringThresholds(float shiftBlocks, float speedBlocksPerTick, float lagBlocks) {
        // Each threshold is raised to at least 0.01 blocks, so a zero or negative input cannot
        // flag every spring evaluation.
        springShiftBlocks = Math.max(0.01F, shiftBlocks);
        springSpeedBlocks = Math.max(0.01F, speedBlocksPerTick);
        springLagBlocks = Math.max(0.01F, lagBlocks);
    }

    /** Restricts debugging to the given entity type ids (empty/none = every animatable). */
    public static void setFilter(String... entityTypeIds) {
        // Replaces the whole filter. Null and blank ids are skipped, and the rest are trimmed and
        // lower-cased to match typeId. Calling with no arguments clears the filter, so every
        // animatable is tracked.
        Set<String> ids = new LinkedHashSet<>();
        for (String id : entityTypeIds) {
            if (id != null && !id.isBlank()) {
                ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        // Published as one unmodifiable set in a single volatile write, so readers never see a
        // half-built filter.
        filter = Collections.unmodifiableSet(ids);
    }

    /** Adds entity type ids to the filter and enables debugging. */
    public static void enableFor(String... entityTypeIds) {
        // Starts from the current filter so ids accumulate across calls; duplicates collapse in
        // the set.
        Set<String> ids = new LinkedHashSet<>(filter);
        for (String id : entityTypeIds) {
            if (id != null && !id.isBlank()) {
                ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        filter = Collections.unmodifiableSet(ids);
        // Enabled after the filter is stored, so the log line from setEnabled shows the new
        // filter.
        setEnabled(true);
    }

    /** Whether debugging is on and {@code animatable} passes the configured entity filter. */
    public static boolean isTracked(Object animatable) {
        if (!enabled || animatable == null) {
            return false;
        }
        // Copied to a local so the empty check and the lookup use the same set even if setFilter
        // runs concurrently.
        Set<String> ids = filter;
        if (ids.isEmpty()) {
            return true;
        }
        // A non-entity animatable passes only when the filter is empty. An entity passes when its
        // lower-cased namespaced type id is listed.
        return animatable instanceof Entity entity && ids.contains(typeId(entity));
    }

    // --- evaluation lifecycle ------------------------------------------------------------------------

    public static Source pushSource(Source next) {
        // The caller keeps the returned value and hands it to popSource, so nested pushes restore
        // the outer source. The push must come before begin, because begin copies the source at
        // that moment.
        Source previous = source;
        source = next;
        return previous;
    }

    public static void popSource(Source previous) {
        source = previous;
    }

    @Nullable
    public static Tracker current() {
        return current;
    }

    /**
     * Starts tracking one evaluation and flags discontinuities in the raw inputs.
     *
     * @return the tracker, or null when debugging is off or the animatable is filtered out
     */
    @Nullable
    public static Tracker begin(Object animatable, float partialTick, double animTime, double gap,
            boolean discontinuous) {
        // Clears current as well, so modifier hooks that read current() during an untracked
        // evaluation never write into a stale tracker from an earlier one.
        if (!isTracked(animatable)) {
            current = null;
            return null;
        }
        // The first evaluation of an animatable creates its tracker; later ones reuse it and its
        // history.
        Tracker tracker = TRACKERS.computeIfAbsent(animatable, Tracker::new);
        tracker.begin(partialTick, animTime, gap, discontinuous);
        current = tracker;
        return tracker;
    }

    /** Runs the pose-drift checks against the bones touched this evaluation and ends the frame. */
    public static void end(@Nullable Tracker tracker, List<AzPoseBone> touched) {
        // Cleared before end runs, and even when tracker is null, so nothing reaches a finished
        // evaluation through current().
        current = null;
        if (tracker != null) {
            tracker.end(touched);
        }
    }

    /** Clears the current tracker without ending its evaluation. */
    public static void clearCurrent() {
        // Leaves the tracker's previous-frame values untouched, because those are saved only in
        // Tracker.end. The next begin therefore compares against the last evaluation that did
        // reach end.
        current = null;
    }

    // --- one-shot events ------------------------------------------------------------------------------

    public static void modelRebound(Object animatable, @Nullable Object previousModel, @Nullable Object model) {
        if (!isTracked(animatable)) {
            return;
        }
        Tracker tracker = TRACKERS.computeIfAbsent(animatable, Tracker::new);
        // Always routed through anomaly under the kind "rebind", so repeated rebinds within 10
        // animTime ticks are folded into a suppressed count.
        tracker.anomaly("rebind", "pose layer rebound to a different baked model ({} -> {}); all modifier state was reset",
                identity(previousModel), identity(model));
    }

    public static void animatorCreated(Object animatable, Object animator) {
        if (!isTracked(animatable)) {
            return;
        }
        Tracker tracker = TRACKERS.computeIfAbsent(animatable, Tracker::new);
        // Counts creations per animatable object. The first is logged as info; every later one is
        // an anomaly.
        tracker.animatorsCreated++;
        if (tracker.animatorsCreated > 1) {
            tracker.anomaly("animator",
                    "animator recreated for the same entity object ({} created so far, now {}); pose state restarts",
                    tracker.animatorsCreated, identity(animator));
        } else {
            LOGGER.info("[{}] animator created {}", tracker.label(), identity(animator));
        }
    }

    /** Records an offscreen pose request and flags it when the entity was rendered very recently. */
    public static void offscreenPose(Entity entity, long gameTime, long lastRenderCaptureTime) {
        if (!isTracked(entity)) {
            return;
        }
        Tracker tracker = TRACKERS.computeIfAbsent(entity, Tracker::new);
        // Counted whether or not it is flagged, so the summary shows every offscreen request.
        tracker.offscreenRequests++;
        // lastRenderNanos stays 0 until a RENDER evaluation begins; that maps to -1 so an entity
        // never rendered is not flagged. For example, a render 120 ms earlier gives 120000000 ns,
        // which is under the 250 ms bound, so it is flagged and logged as "120.0" ms.
        long sinceRender = tracker.lastRenderNanos == 0L ? -1L
                : System.nanoTime() - tracker.lastRenderNanos;
        if (sinceRender >= 0L && sinceRender < RECENT_RENDER_NANOS) {
            tracker.anomaly("offscreen",
                    "offscreen pose (partialTick=0) requested for an entity rendered {} ms ago; gameTime={} lastRenderCapture={}",
                    String.format(Locale.ROOT, "%.1f", sinceRender / 1.0e6), gameTime, lastRenderCaptureTime);
        } else if (verbose) {
            LOGGER.info("[{}] offscreen pose gameTime={} lastRenderCapture={}",
                    tracker.label(), gameTime, lastRenderCaptureTime);
        }
    }

    /** Detects the client clock handing out non-adjacent game times between client ticks. */
    public static void clientTick(long gameTime) {
        if (!enabled) {
            // Resetting while disabled means the first tick after re-enabling only sets a
            // baseline.
            lastClientGameTime = Long.MIN_VALUE;
            return;
        }
        long previous = lastClientGameTime;
        lastClientGameTime = gameTime;
        // Only a step of exactly 1 is normal, and the first tick after the sentinel just sets the
        // baseline. A repeat (delta 0), a skip (delta 3) or a rewind (negative delta) each count
        // as a jump.
        if (previous == Long.MIN_VALUE || gameTime - previous == 1L) {
            return;
        }
        // Incremented before the log throttle, so the count shown in the next logged line covers
        // the jumps that were not logged.
        clientTickJumps++;
        long now = System.nanoTime();
        // Logged at most once per second.
        if (now - lastClientJumpLogNanos > 1_000_000_000L) {
            lastClientJumpLogNanos = now;
            LOGGER.warn("client gameTime jumped {} -> {} (delta {}) between client ticks; {} jumps so far."
                            + " Hitbox capture uses gameTime to decide offscreen posing",
                    previous, gameTime, gameTime - previous, clientTickJumps);
        }
    }

    // --- server side ---------------------------------------------------------------------------------

    public static void serverReportRejected(Entity entity, UUID sender, String reason) {
        if (!isTracked(entity)) {
            return;
        }
        // One ServerTracker per entity, created on its first report.
        ServerTracker tracker = SERVER_TRACKERS.computeIfAbsent(entity, ServerTracker::new);
        tracker.rejected++;
        // Throttled by ServerTracker.shouldLog to one line per entity per 20 game ticks unless
        // verbose is on; the rejected count still rises on every call.
        if (verbose || tracker.shouldLog(entity.level().getGameTime())) {
            LOGGER.warn("[{}] server rejected hitbox pose report from {}: {} ({} rejected, {} accepted, reporter={})",
                    tracker.label, sender, reason, tracker.rejected, tracker.accepted, tracker.reporter);
        }
    }

    public static void serverReportAccepted(Entity entity, UUID sender, double distanceSqr, int activeBoxes) {
        if (!isTracked(entity)) {
            return;
        }
        ServerTracker tracker = SERVER_TRACKERS.computeIfAbsent(entity, ServerTracker::new);
        tracker.accepted++;
        long now = entity.level().getGameTime();
        // The first accepted report only records the reporter. A later report from a different
        // sender is a switch and is always logged, with the distance given as the square root of
        // distanceSqr (16.0 prints as 4.00).
        if (tracker.reporter != null && !tracker.reporter.equals(sender)) {
            tracker.switches++;
            LOGGER.warn("[{}] hitbox pose reporter switched {} -> {} at distance {} ({} switches);"
                            + " server hitboxes now follow a different client's pose",
                    tracker.label, tracker.reporter, sender,
                    String.format(Locale.ROOT, "%.2f", Math.sqrt(distanceSqr)), tracker.switches);
        }
        // The sentinel check keeps now minus Long.MIN_VALUE from overflowing. For example, accepts
        // at game times 100 and 125 give a gap of 25, which is above 20 and is logged.
        if (tracker.lastAcceptTime != Long.MIN_VALUE && now - tracker.lastAcceptTime > 20L) {
            LOGGER.warn("[{}] hitbox pose report gap of {} ticks from {}",
                    tracker.label, now - tracker.lastAcceptTime, sender);
        }
        // Updated only after both checks, so they compare against the previous accepted report.
        tracker.reporter = sender;
        tracker.lastAcceptTime = now;
        if (verbose) {
            LOGGER.info("[{}] server accepted hitbox pose from {} boxes={} distance={}",
                    tracker.label, sender, activeBoxes,
                    String.format(Locale.ROOT, "%.2f", Math.sqrt(distanceSqr)));
        }
    }

    // --- per-entity tracker ------------------------------------------------------------------------------

    /** Per-animatable state for one debugging session. */
    public static final class Tracker {

        /** Weak, because a strong reference from the map's value would keep its key alive. */
        private final WeakReference<Object> animatable;
        /**
         * Null for non-entity animatables; then gameTime, motion checks and the environment suffix
         * are all skipped. Weak for the same reason as animatable.
         */
        @Nullable private final WeakReference<Entity> entity;
        private final String baseLabel;

        /** Raw Euler angles of every bone that was written, as of the previous evaluation. */
        private final Map<String, float[]> lastRotations = new HashMap<>();
        /**
         * Maps each anomaly kind to the animTime of its last logged occurrence; anomaly uses it
         * for the cooldown.
         */
        private final Map<String, Double> lastAnomalyAt = new HashMap<>();
        /**
         * Per kind, the number of occurrences swallowed since the last logged one; it is removed
         * and reported on the next logged line.
         */
        private final Map<String, Integer> suppressed = new HashMap<>();
        /**
         * Comma-separated list of the modifiers that ran in the current evaluation. It is cleared
         * in begin and quoted by the non-finite and bone anomalies and by the summary.
         */
        private final StringBuilder frameModifiers = new StringBuilder();

        private double animTime;
        private double gap;
        private float partialTick;
        private boolean discontinuous;
        private Source frameSource = Source.OTHER;
        /**
         * Long.MIN_VALUE for non-entities, which have no world clock.
         */
        private long gameTime;

        /**
         * NaN and MIN_VALUE sentinels mean no evaluation has finished yet. These are written only
         * in end and read by the next begin.
         */
        private double lastAnimTime = Double.NaN;
        private float lastPartialTick = Float.NaN;
        private long lastGameTime = Long.MIN_VALUE;
        private Source lastSource = Source.OTHER;

        /**
         * lastYaw being NaN is the only first-sample guard, so lastY and lastZ need no sentinel of
         * their own.
         */
        private float lastYaw = Float.NaN;
        private double lastX = Double.NaN;
        private double lastY;
        private double lastZ;
        private long lastRenderNanos;
        private int animatorsCreated;

        /**
         * NaN until the first begin schedules it; measured in animTime ticks.
         */
        private double nextSummaryAt = Double.NaN;

        private int evaluations;
        private int renderEvaluations;
        private int offscreenEvaluations;
        private int otherEvaluations;
        private int discontinuities;
        private int duplicateEvaluations;
        private int offscreenRequests;
        private int anomalies;
        private double maxGap;
        private float maxBoneJump;
        private String maxBoneJumpBone = "-";
        private float maxYawStep;
        private float maxPositionStep;

        /**
         * Window maxima over non-reset spring evaluations only; spring returns before touching
         * them on a reset.
         */
        private float maxSpringShift;
        private float maxSpringSpeed;
        private float maxSpringLag;
        private float maxSpringStep;
        private int springResets;
        // Ground-hold bookkeeping: spring evaluations, those with held joints, and the most joints held.
        private int springEvaluations;
        private int springHeldEvaluations;
        private int maxHeldJoints;
        /**
         * Long, because these sum per-joint counts over a whole window.
         */
        private long springGroundClamps;
        private long springColliderPushes;

        private int eulerFlips;
        /** Last quaternion (xyzw) of every bone that was written, for orientation-change checks. */
        private final Map<String, float[]> lastQuaternions = new HashMap<>();
        /**
         * Reused for every bone to avoid an allocation per bone. Its components are copied into
         * the stored arrays because the next bone overwrites them.
         */
        private final Quaternionf quatScratch = new Quaternionf();

        private int lookAtResolved;
        private int lookAtMissed;
        /**
         * Not cleared by summary, so a summary can report a distance resolved in an earlier
         * window.
         */
        private float lastLookAtDistance = Float.NaN;
        private boolean lastLookAtResolved;
        /**
         * Stays false until the first lookAt call, so that call is never treated as a change of
         * state.
         */
        private boolean lookAtSeen;

        Tracker(Object animatable) {
            this.animatable = new WeakReference<>(animatable);
            Entity entity = animatable instanceof Entity e ? e : null;
            this.entity = entity != null ? new WeakReference<>(entity) : null;
            // Entities are labelled as namespaced type id, "#" and entity id. Other objects use
            // the class simple name, "@" and the identity hash in hex, matching identity().
            this.baseLabel = entity != null
                    ? typeId(entity) + "#" + entity.getId()
                    : animatable.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(animatable));
        }

        /** The tracked entity, or null for a non-entity animatable or a collected entity. */
        @Nullable
        private Entity entity() {
            return this.entity != null ? this.entity.get() : null;
        }

        /** The base label plus the entity's environment, computed per line. */
        String label() {
            Entity entity = entity();
            if (entity == null) {
                return baseLabel;
            }
            // Entities get a suffix from environment: "server" on a server level, otherwise the
            // client-side string.
            return baseLabel + "/" + environment(entity);
        }

        void begin(float partialTick, double animTime, double gap, boolean discontinuous) {
            this.partialTick = partialTick;
            this.animTime = animTime;
            this.gap = gap;
            this.discontinuous = discontinuous;
            // Copies the pushed source, so later pushes during this evaluation do not change how
            // it is counted or reported.
            this.frameSource = AzPoseDebug.source;
            Entity entity = entity();
            this.gameTime = entity != null ? entity.level().getGameTime() : Long.MIN_VALUE;
            // Cleared here so modifier() builds a fresh list for this evaluation only.
            this.frameModifiers.setLength(0);

            this.evaluations++;
            switch (this.frameSource) {
                case RENDER -> {
                    this.renderEvaluations++;
                    // Only RENDER evaluations stamp this time; offscreenPose measures from it.
                    this.lastRenderNanos = System.nanoTime();
                }
                case OFFSCREEN -> this.offscreenEvaluations++;
                default -> this.otherEvaluations++;
            }

            if (Double.isNaN(this.nextSummaryAt)) {
                // Runs once, on the first evaluation. It schedules the first summary one interval
                // ahead: a first animTime of 40 with an interval of 100 gives 140.
                this.nextSummaryAt = animTime + summaryIntervalTicks;
                LOGGER.info("[{}] tracking pose evaluations (source={}, animTime={}, partialTick={})",
                        label(), this.frameSource, fmt(animTime), fmt(partialTick));
            }

            // Counted even on the very first evaluation, but not reported then because there is
            // nothing to compare against. A negative gap is labelled as going backwards; any other
            // discontinuity is labelled as a large gap.
            if (discontinuous) {
                this.discontinuities++;
                String reason = Double.isNaN(this.lastAnimTime) ? "first evaluation"
                        : gap < 0.0 ? "animTime went backwards" : "animTime gap above 10 ticks";
                if (!Double.isNaN(this.lastAnimTime)) {
                    anomaly("discontinuity",
                            "pose layer discontinuity ({}): animTime {} -> {} (gap {}); every modifier resets its state",
                            reason, fmt(this.lastAnimTime), fmt(animTime), fmt(gap));
                }
            } else {
                // maxGap only takes continuous frames, so a reset's jump does not inflate it. A
                // zero gap means the same animTime was evaluated again.
                this.maxGap = Math.max(this.maxGap, gap);
                if (gap == 0.0) {
                    this.duplicateEvaluations++;
                    anomaly("duplicate",
                            "pose evaluated twice at the same animTime {} (previous source={}, now {});"
                                    + " springs step with dt=0",
                            fmt(animTime), this.lastSource, this.frameSource);
                }
            }

            // Needs an entity, because only entities have a game time, and both evaluations must
            // fall in the same game tick. For example, 0.80 then 0.30 at one gameTime is a
            // regression, while 0.8005 then 0.8 is inside the 0.001 tolerance.
            if (entity != null && this.gameTime == this.lastGameTime
                    && !Float.isNaN(this.lastPartialTick) && partialTick < this.lastPartialTick - 1.0e-3F) {
                anomaly("partialTick",
                        "partialTick went backwards within gameTime {}: {} ({}) -> {} ({});"
                                + " world-space targets and spring inertia jump",
                        this.gameTime, fmt(this.lastPartialTick), this.lastSource,
                        fmt(partialTick), this.frameSource);
            }

            if (entity != null) {
                // Runs inside begin, so lastYaw already holds this evaluation's yaw when spring()
                // later logs it.
                checkEntityMotion();
            }

            if (verbose) {
                LOGGER.info("[{}] eval source={} animTime={} gap={} pt={} gameTime={} discontinuous={}",
                        label(), this.frameSource, fmt(animTime), fmt(gap), fmt(partialTick), this.gameTime, discontinuous);
            }
        }

        /** Tracks the render yaw and position across evaluations and reports large jumps. */
        private void checkEntityMotion() {
            // Yaw and position are both sampled at this evaluation's partialTick, so the steps
            // compare interpolated render states.
            Entity entity = entity();
            float yaw = AzEntityModelSpace.renderYaw(entity, this.partialTick);
            Vec3 position = entity.getPosition(this.partialTick);

            // Skipped on the first sample and on discontinuous frames, but the baseline below is
            // still refreshed so the next frame compares against fresh values.
            if (!this.discontinuous && !Float.isNaN(this.lastYaw)) {
                // Wrapped to the shortest turn: going from 350 to 10 gives wrapDegrees(-340) = 20,
                // so crossing the seam is not reported as a jump.
                float yawStep = Math.abs(Mth.wrapDegrees(yaw - this.lastYaw));
                double dx = position.x - this.lastX;
                double dy = position.y - this.lastY;
                double dz = position.z - this.lastZ;
                float positionStep = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

                this.maxYawStep = Math.max(this.maxYawStep, yawStep);
                this.maxPositionStep = Math.max(this.maxPositionStep, positionStep);

                // The 45 degree and 1.5 block limits are fixed rather than configurable. They are
                // applied only when at most 2 ticks passed, so long gaps between evaluations are
                // not flagged.
                if (yawStep > 45.0F && this.gap <= 2.0) {
                    anomaly("yaw",
                            "render yaw jumped {} deg in {} ticks ({} -> {}, source={}, pt={});"
                                    + " spring chains and look-at targets swing with it",
                            fmt(yawStep), fmt(this.gap), fmt(this.lastYaw), fmt(yaw), this.frameSource, fmt(this.partialTick));
                }
                if (positionStep > 1.5F && this.gap <= 2.0) {
                    anomaly("position",
                            "render position jumped {} blocks in {} ticks (source={}, pt={});"
                                    + " springs treat it as inertia",
                            fmt(positionStep), fmt(this.gap), this.frameSource, fmt(this.partialTick));
                }
            }

            this.lastYaw = yaw;
            this.lastX = position.x;
            this.lastY = position.y;
            this.lastZ = position.z;
        }

        /** Records that a modifier ran this evaluation. */
        public void modifier(String id, float weight, boolean modifierDiscontinuous) {
            if (this.frameModifiers.length() > 0) {
                this.frameModifiers.append(',');
            }
            this.frameModifiers.append(id);
            // Weights close to 1 are omitted; a weight of 0.5 adds "@0.50".
            if (weight < 0.999F) {
                this.frameModifiers.append('@').append(String.format(Locale.ROOT, "%.2f", weight));
            }
            // Marked only when the frame itself is continuous, because a frame-wide reset is
            // already reported as a discontinuity.
            if (modifierDiscontinuous && !this.discontinuous) {
                this.frameModifiers.append("(reset)");
            }
        }

        /**
         * Reports a spring evaluation.
         *
         * @param deltaTicks the ticks stepped in this evaluation
         */
        public void spring(String id, float shift, float maxSpeed, float maxLag, float deltaTicks,
                boolean reset, boolean finite, int groundClamps, int colliderPushes, int heldByGround,
                int joints) {
            // Ground clamps, collider pushes and held joints are accumulated for every call,
            // including resets.
            this.springGroundClamps += groundClamps;
            this.springColliderPushes += colliderPushes;
            this.springEvaluations++;
            if (heldByGround > 0) {
                this.springHeldEvaluations++;
                this.maxHeldJoints = Math.max(this.maxHeldJoints, heldByGround);
            }
            // A reset returns before the maxima and threshold checks, so the snap back to the
            // animated pose never triggers shift, speed or lag anomalies.
            if (reset) {
                this.springResets++;
                if (verbose || springTrace) {
                    LOGGER.info("[{}] spring '{}' reset to the animated pose (ground held {}/{} joints, lag {})",
                            label(), id, heldByGround, joints, fmt(maxLag));
                }
                return;
            }
            if (springTrace) {
                // Traces every non-reset evaluation. The yaw shown is the render yaw captured in
                // begin for this evaluation, or NaN for non-entities.
                LOGGER.info("[{}] spring '{}' source={} pt={} dt={} shift={} speed={} lag={}"
                                + " ground[clamps={}, held={}/{}] colliders={} yaw={} gameTime={}",
                        label(), id, this.frameSource, fmt(this.partialTick), fmt(deltaTicks),
                        fmt(shift), fmt(maxSpeed), fmt(maxLag),
                        groundClamps, heldByGround, joints, colliderPushes,
                        fmt(this.lastYaw), this.gameTime);
            }

            this.maxSpringStep = Math.max(this.maxSpringStep, deltaTicks);

            // Maxima and threshold checks are skipped for non-finite output, whose NaN would stick
            // in the maxima for the rest of the window; only the NaN anomaly is raised.
            if (!finite) {
                anomaly("spring-nan:" + id, "spring '{}' produced a non-finite particle position", id);
                return;
            }
            this.maxSpringShift = Math.max(this.maxSpringShift, shift);
            this.maxSpringSpeed = Math.max(this.maxSpringSpeed, maxSpeed);
            this.maxSpringLag = Math.max(this.maxSpringLag, maxLag);
            if (shift > springShiftBlocks) {
                // The kind includes the spring id, so each spring has its own cooldown and one
                // noisy spring cannot hide another.
                anomaly("spring-shift:" + id,
                        "spring '{}' inertia shift {} blocks in {} ticks (source={}, pt={});"
                                + " entity position moved that far between evaluations",
                        id, fmt(shift), fmt(deltaTicks), this.frameSource, fmt(this.partialTick));
            }
            if (maxSpeed > springSpeedBlocks) {
                anomaly("spring-speed:" + id,
                        "spring '{}' particle speed {} blocks/tick (dt={}, source={})",
                        id, fmt(maxSpeed), fmt(deltaTicks), this.frameSource);
            }
            // The explanation prefers ground hold over collider pushes and falls back to "no
            // contact" when neither happened.
            if (maxLag > springLagBlocks) {
                anomaly("spring-lag:" + id,
                        "spring '{}' tip is {} blocks from its animated position"
                                + " (dt={}, source={}, yaw={}, {})",
                        id, fmt(maxLag), fmt(deltaTicks), this.frameSource, fmt(this.lastYaw),
                        heldByGround > 0
                                ? "ground collision is holding " + heldByGround + "/" + joints
                                        + " joints above animated targets below the feet"
                                : colliderPushes > 0
                                        ? "colliders pushed joints " + colliderPushes + " times"
                                        : "no ground or collider contact");
            }
            // A fixed 3-tick bound, independent of the configurable thresholds.
            if (deltaTicks > 3.0F) {
                anomaly("spring-dt:" + id,
                        "spring '{}' stepped {} ticks in one evaluation (frame hitch or skipped evaluations)",
                        id, fmt(deltaTicks));
            }
        }

        /** Reports a look-at resolve attempt. */
        public void lookAt(String id, boolean resolved, float distance, boolean finite) {
            if (resolved) {
                this.lookAtResolved++;
                this.lastLookAtDistance = distance;
            } else {
                this.lookAtMissed++;
            }
            // State changes between hit and miss are logged only in verbose mode, but the hit and
            // miss counters always move.
            if (this.lookAtSeen && resolved != this.lastLookAtResolved) {
                if (verbose) {
                    LOGGER.info("[{}] look-at '{}' target {}",
                            label(), id, resolved ? "acquired (" + fmt(distance) + " blocks)" : "lost");
                }
            }
            this.lookAtSeen = true;
            this.lastLookAtResolved = resolved;

            // The non-finite check comes first; the closeness check applies only to resolved,
            // finite targets closer than 0.05 blocks.
            if (!finite) {
                anomaly("lookat-nan:" + id, "look-at '{}' resolved a non-finite target", id);
            } else if (resolved && distance < 0.05F) {
                anomaly("lookat-close:" + id,
                        "look-at '{}' target is {} blocks from the head; aim direction is unstable this close",
                        id, fmt(distance));
            }
        }

        void end(List<AzPoseBone> touched) {
            float frameMaxJump = 0.0F;
            String frameMaxBone = null;
            int n = touched.size();
            for (int i = 0; i < n; i++) {
                AzBone bone = touched.get(i).bone();
                // Touched entries with no bone are skipped and keep no history.
                if (bone == null) {
                    continue;
                }
                float x = bone.getRotX();
                float y = bone.getRotY();
                float z = bone.getRotZ();
                String name = bone.getName();

                // A non-finite rotation is reported and its history dropped, so the next finite
                // rotation becomes a new baseline instead of being compared with an old value.
                if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                    anomaly("nan:" + name,
                            "bone '{}' has a non-finite rotation ({}, {}, {}) after modifiers [{}]",
                            name, x, y, z, this.frameModifiers);
                    this.lastRotations.remove(name);
                    this.lastQuaternions.remove(name);
                    continue;
                }

                // Orientation change as the quaternion angle (immune to Euler wrapping and
                // flips both), plus a flag for the specific Euler pathology: a flip, where
                // the angles jump across the wrap while the orientation barely moves.
                Quaternionf q = this.quatScratch.rotationZYX(z, y, x);
                float[] lastQ = this.lastQuaternions.get(name);
                float[] lastE = this.lastRotations.get(name);
                // Both arrays are always stored together, so either both exist or neither does.
                // When present they are overwritten in place; otherwise new copies are stored.
                if (lastQ != null && lastE != null) {
                    // Only continuous frames no more than 2 ticks apart are compared, but the
                    // history below is updated either way.
                    if (!this.discontinuous && this.gap <= 2.0) {
                        // The absolute value is taken because q and -q describe the same
                        // orientation.
                        float dot = Math.abs(q.x * lastQ[0] + q.y * lastQ[1] + q.z * lastQ[2] + q.w * lastQ[3]);
                        // The angle between the two orientations is 2·acos(|dot|), with dot capped
                        // at 1 against rounding. A dot of 1 gives 0 degrees; a dot of 0.7071 gives
                        // about 90.
                        float jump = 2.0F * (float) Math.acos(Math.min(1.0F, dot)) * (180.0F / (float) Math.PI);
                        // The largest per-axis change in degrees, each axis wrapped so that moving
                        // from just under π to just over -π counts as a small step.
                        float eulerJump = Math.max(Math.abs(wrapRadians(x - lastE[0])),
                                Math.max(Math.abs(wrapRadians(y - lastE[1])),
                                        Math.abs(wrapRadians(z - lastE[2])))) * (180.0F / (float) Math.PI);
                        // With the default 60 degrees, Euler angles moving more than 60 while the
                        // quaternion angle stays under 30 count as a flip. For example, x and z
                        // each jumping 180 with y mirrored gives the same orientation and a jump
                        // near 0.
                        if (eulerJump > boneJumpDegrees && jump < boneJumpDegrees * 0.5F) {
                            this.eulerFlips++;
                            if (verbose) {
                                LOGGER.info("[{}] bone '{}' Euler angles flipped {} deg but orientation only changed {} deg"
                                        + " (equivalent representation)", label(), name, fmt(eulerJump), fmt(jump));
                            }
                        }
                        // Tracks only the worst bone of this frame; that bone feeds both the
                        // window maximum and the single "bone" anomaly.
                        if (jump > frameMaxJump) {
                            frameMaxJump = jump;
                            frameMaxBone = name;
                        }
                    }
                    lastQ[0] = q.x;
                    lastQ[1] = q.y;
                    lastQ[2] = q.z;
                    lastQ[3] = q.w;
                    lastE[0] = x;
                    lastE[1] = y;
                    lastE[2] = z;
                } else {
                    this.lastQuaternions.put(name, new float[] {q.x, q.y, q.z, q.w});
                    this.lastRotations.put(name, new float[] {x, y, z});
                }
            }
            if (frameMaxJump > this.maxBoneJump) {
                this.maxBoneJump = frameMaxJump;
                this.maxBoneJumpBone = frameMaxBone;
            }
            // One anomaly per frame for the worst bone, not one per bone, so every bone shares the
            // "bone" cooldown.
            if (frameMaxBone != null && frameMaxJump > boneJumpDegrees) {
                anomaly("bone",
                        "bone '{}' orientation changed {} deg in {} ticks after modifiers [{}] (source={}, pt={}, gameTime={})",
                        frameMaxBone, fmt(frameMaxJump), fmt(this.gap), this.frameModifiers,
                        this.frameSource, fmt(this.partialTick), this.gameTime);
            }

            // These are saved only here, which is why begin's checks depend on end having run for
            // the previous evaluation.
            this.lastAnimTime = animTime;
            this.lastPartialTick = partialTick;
            this.lastGameTime = gameTime;
            this.lastSource = this.frameSource;

            // Measured in animTime. After the 140 example, an evaluation ending at 141 prints a
            // summary and schedules the next one at 241; if animTime jumps backwards, the next
            // summary waits until animTime catches up again.
            if (!Double.isNaN(this.nextSummaryAt) && animTime >= this.nextSummaryAt) {
                summary();
                this.nextSummaryAt = animTime + summaryIntervalTicks;
            }
        }

        /**
         * Rolling per-entity report of the window so far, then resets the window counters
         * (the per-bone quaternion and Euler history carries across the reset).
         */
        private void summary() {
            Entity entity = entity();
            String position = entity == null ? "-"
                    : String.format(Locale.ROOT, "%.2f,%.2f,%.2f",
                            entity.getX(), entity.getY(), entity.getZ());
            // The modifier list shown is only the current evaluation's, not the whole window's.
            LOGGER.info("[{}] summary evals={} (render={}, offscreen={}, other={}, offscreenRequests={})"
                            + " discontinuities={} duplicates={} maxGap={} maxYawStep={} maxPosStep={}"
                            + " maxBoneJump={}({}) eulerFlips={}"
                            + " springs[resets={}, maxShift={}, maxSpeed={}, maxLag={}, maxDt={},"
                            + " groundHeld={}/{} evals (max {} joints), groundClamps={},"
                            + " colliderPushes={}] lookAt[hit={}, miss={}, lastDist={}] anomalies={}"
                            + " pos={} gameTime={} modifiers=[{}]",
                    label(), this.evaluations, this.renderEvaluations, this.offscreenEvaluations,
                    this.otherEvaluations, this.offscreenRequests, this.discontinuities, this.duplicateEvaluations,
                    fmt(this.maxGap), fmt(this.maxYawStep), fmt(this.maxPositionStep),
                    fmt(this.maxBoneJump), this.maxBoneJumpBone, this.eulerFlips,
                    this.springResets, fmt(this.maxSpringShift), fmt(this.maxSpringSpeed), fmt(this.maxSpringLag),
                    fmt(this.maxSpringStep), this.springHeldEvaluations, this.springEvaluations,
                    this.maxHeldJoints, this.springGroundClamps,
                    this.springColliderPushes, this.lookAtResolved, this.lookAtMissed, fmt(this.lastLookAtDistance),
                    this.anomalies, position, this.gameTime, this.frameModifiers);

            // Resets only the window counters. Bone histories, motion baselines, anomaly
            // cooldowns, look-at state and lastLookAtDistance carry over.
            this.evaluations = 0;
            this.renderEvaluations = 0;
            this.offscreenEvaluations = 0;
            this.otherEvaluations = 0;
            this.discontinuities = 0;
            this.duplicateEvaluations = 0;
            this.offscreenRequests = 0;
            this.anomalies = 0;
            this.maxGap = 0.0;
            this.maxYawStep = 0.0F;
            this.maxPositionStep = 0.0F;
            this.maxBoneJump = 0.0F;
            this.maxBoneJumpBone = "-";
            this.eulerFlips = 0;
            this.springResets = 0;
            this.maxSpringShift = 0.0F;
            this.maxSpringSpeed = 0.0F;
            this.maxSpringLag = 0.0F;
            this.maxSpringStep = 0.0F;
            this.springHeldEvaluations = 0;
            this.springEvaluations = 0;
            this.maxHeldJoints = 0;
            this.springColliderPushes = 0;
            this.springGroundClamps = 0;
            this.lookAtResolved = 0;
            this.lookAtMissed = 0;
        }

        void anomaly(String kind, String message, Object... args) {
            // Counts every occurrence, including suppressed ones, so the summary total can exceed
            // the number of logged lines.
            this.anomalies++;
            // The cooldown runs on animTime; a NaN animTime is treated as 0.
            double now = Double.isNaN(this.animTime) ? 0.0 : this.animTime;
            Double last = this.lastAnomalyAt.get(kind);
            // Logs when verbose is on, when this is the first of its kind, when at least 10 ticks
            // have passed since the last logged one, or when animTime went back before it. For
            // example, with the last log at 5, an occurrence at 12 is suppressed and one at 15
            // logs with "(+1 similar suppressed)".
            if (verbose || last == null || now - last >= ANOMALY_COOLDOWN_TICKS || now < last) {
                this.lastAnomalyAt.put(kind, now);
                Integer skipped = this.suppressed.remove(kind);
                // The label goes first because every message is prefixed with "[{}] ".
                Object[] full = new Object[args.length + 1];
                full[0] = label();
                System.arraycopy(args, 0, full, 1, args.length);
                // Appended to the format string itself; it contains no placeholders, so argument
                // positions are unchanged.
                String suffix = skipped == null ? "" : " (+" + skipped + " similar suppressed)";
                LOGGER.warn("[{}] " + message + suffix, full);
            } else {
                // Starts the count at 1 for a new kind and adds 1 otherwise.
                this.suppressed.merge(kind, 1, Integer::sum);
            }
        }
    }

    /**
     * Keeps only a label string, not the entity, and is kept separate from the client Tracker.
     */
    private static final class ServerTracker {
        private final String label;
        @Nullable private UUID reporter;
        /**
         * The sentinel means no report has been accepted yet; serverReportAccepted checks it
         * before subtracting.
         */
        private long lastAcceptTime = Long.MIN_VALUE;
        private long lastLogTime = Long.MIN_VALUE;
        private int accepted;
        private int rejected;
        private int switches;

        ServerTracker(Entity entity) {
            this.label = typeId(entity) + "#" + entity.getId() + "/server";
        }

        boolean shouldLog(long gameTime) {
            // Allows one line per 20 game ticks. It also logs when game time moved backwards, so a
            // reset world clock cannot mute the tracker.
            if (this.lastLogTime == Long.MIN_VALUE || gameTime - this.lastLogTime >= 20L || gameTime < this.lastLogTime) {
                this.lastLogTime = gameTime;
                return true;
            }
            return false;
        }
    }

    // --- helpers -------------------------------------------------------------------------------------------

    private static String typeId(Entity entity) {
        // String.valueOf turns a missing key into "null" instead of throwing. The result is
        // lower-cased to match the stored filter ids.
        return String.valueOf(EntityType.getKey(entity.getType())).toLowerCase(Locale.ROOT);
    }

    private static String identity(@Nullable Object object) {
        // Class simple name plus identity hash in hex, so two distinct models of the same class
        // can be told apart in rebind lines.
        return object == null ? "null" : object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }

    /** Environment tag for log lines: {@code server} for server worlds, otherwise the client's environment. */
    private static String environment(Entity entity) {
        // Server worlds always report "server"; only client worlds ask the client helper.
        if (!entity.level().isClientSide()) {
            return "server";
        }
        return AzPoseDebugClient.environment();
    }

    /**
     * A missing or unparseable property yields the fallback. The parsed value is not clamped the
     * way the matching setters clamp theirs.
     */
    private static float floatProperty(String key, float fallback) {
        String value = System.getProperty(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Splits on commas, skips blanks, then trims and lower-cases: " a, B ,," gives {"a","b"}, and
     * an empty property gives an empty set.
     */
    private static Set<String> parseFilter(String value) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : value.split(",")) {
            if (!id.isBlank()) {
                ids.add(id.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(ids);
    }

    /**
     * Three decimals with Locale.ROOT, so logs always use a dot as the decimal point. Float
     * arguments widen to double.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static float wrapRadians(float value) {
        // Wraps through degrees: 6.0 rad is about 343.8 degrees, which wraps to -16.2 degrees,
        // about -0.283 rad.
        return Mth.wrapDegrees(value * (180.0F / (float) Math.PI)) * ((float) Math.PI / 180.0F);
    }
}
