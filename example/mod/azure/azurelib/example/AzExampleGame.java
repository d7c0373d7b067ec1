/*
 * Plays the game's part for this library, since the game itself is not here: it makes a server
 * and a client level, an entity of a type with a synced hitbox set, a player near it and a client,
 * then runs a few ticks the way the game's render loop and network would. Each frame poses a
 * three-bone model with a small idle animation and runs the pose layer with a look-at at the
 * camera; each tick captures the hitboxes from the posed bones, reports them when due and hands
 * the packet to its server handling. Last, a player far outside tracking range sends the same
 * report, which the server refuses with the reason in the pose-debug log.
 */
package mod.azure.azurelib.example;

import java.util.Locale;
import java.util.UUID;

import mod.azure.azurelib.animation.AzAnimationContext;
import mod.azure.azurelib.animation.AzAnimationTimer;
import mod.azure.azurelib.animation.AzBoneCache;
import mod.azure.azurelib.animation.pose.AzBoneConstraint;
import mod.azure.azurelib.animation.pose.AzBoneMask;
import mod.azure.azurelib.animation.pose.AzEntityModelSpace;
import mod.azure.azurelib.animation.pose.AzPoseLayer;
import mod.azure.azurelib.animation.pose.AzPoseModifierEntry;
import mod.azure.azurelib.animation.pose.AzPoseModifierRegistry;
import mod.azure.azurelib.animation.pose.debug.AzPoseDebug;
import mod.azure.azurelib.animation.pose.ik.AzLookAt;
import mod.azure.azurelib.hitbox.AzHitboxClientAccess;
import mod.azure.azurelib.hitbox.AzHitboxSet;
import mod.azure.azurelib.hitbox.AzHitboxState;
import mod.azure.azurelib.hitbox.AzHitboxSync;
import mod.azure.azurelib.hitbox.AzHitboxes;
import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.network.packet.AzHitboxPosePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

/**
 * The example's game loop.
 */
public final class AzExampleGame {

    private static final UUID MODEL_ID = UUID.nameUUIDFromBytes("example:walker".getBytes());
    /** Half extents of the body, neck and head boxes, in blocks. */
    private static final float[][] BOX_SIZES = {{0.45F, 0.4F, 0.6F}, {0.15F, 0.25F, 0.15F}, {0.25F, 0.25F, 0.25F}};

    private AzExampleGame() {
        throw new UnsupportedOperationException();
    }

    public static void main(String[] args) {
        AzPoseDebug.setSummaryInterval(4);
        AzPoseDebug.enableFor("example:walker");

        Level server = new Level(false);
        Level client = new Level(true);
        new Minecraft(false);
        EntityType walker = new EntityType(new ResourceLocation("example", "walker"), 0.9F, 1.9F, 8);
        // The tail has no bone in this model, so its box stays inactive.
        AzHitboxes.register(walker, AzHitboxSet.builder("body", "neck", "head", "tail").serverSync(true).build());

        Entity serverWalker = new Entity(walker, server);
        Entity clientWalker = new Entity(walker, client);
        clientWalker.setId(serverWalker.getId());
        serverWalker.moveTo(0.0, 64.0, 0.0, 30.0F);
        clientWalker.moveTo(0.0, 64.0, 0.0, 30.0F);
        ServerPlayer player = new ServerPlayer(server);
        player.moveTo(3.0, 64.0, -4.0, 0.0F);

        AzBone body = new AzBone("body", null, 0.0F, 0.8F, 0.0F);
        AzBone neck = new AzBone("neck", body, 0.0F, 1.3F, -0.4F);
        AzBone head = new AzBone("head", neck, 0.0F, 1.6F, -0.5F);
        AzBoneCache<Entity> boneCache = new AzBoneCache<>();
        boneCache.setBakedModel(new AzBakedModel(body, neck, head));
        AzAnimationTimer timer = new AzAnimationTimer();
        AzPoseLayer<Entity> layer = new AzPoseLayer<>(new AzAnimationContext<>(boneCache, timer, clientWalker));

        // The camera stands where the player does, eyes 1.6 up; the target is taken into model
        // space, which turns with the entity's render yaw.
        AzLookAt<Entity> lookAt = AzLookAt.<Entity>builder("body", "neck", "head")
                .target((pose, headPos, out) -> {
                    Entity entity = pose.animatable();
                    float yaw = (float) Math.toRadians(AzEntityModelSpace.renderYaw(entity, pose.partialTick()));
                    out.set((float) (player.getX() - entity.getX()), (float) (player.getY() + 1.6 - entity.getY()),
                            (float) (player.getZ() - entity.getZ())).rotateY(yaw);
                    return true;
                })
                .constraint(new AzBoneConstraint("body", -0.1F, 0.1F, -0.2F, 0.2F, -0.1F, 0.1F))
                .build();
        AzPoseModifierRegistry<Entity> registry = new AzPoseModifierRegistry<Entity>()
                .register(new AzPoseModifierEntry<>("look_at_camera", 0, lookAt, AzBoneMask.ALL, 1.0));

        AzHitboxState state = AzHitboxes.getOrCreateState(clientWalker);
        for (long tick = 100; tick <= 106; tick++) {
            server.setGameTime(tick);
            client.setGameTime(tick);
            float yaw = 30.0F + 2.0F * (tick - 100);
            serverWalker.step(0.0, 64.0, 0.0, yaw);
            clientWalker.step(0.0, 64.0, 0.0, yaw);
            AzPoseDebug.clientTick(tick);

            for (float partialTick : new float[] {0.0F, 0.5F}) {
                AzPoseDebug.Source previous = AzPoseDebug.pushSource(AzPoseDebug.Source.RENDER);
                layer.restore();
                timer.update(tick, partialTick);
                // The animation's idle breathing, the caller's part of the pose.
                body.setRotation((float) Math.sin(timer.getAnimTime() * 0.3) * 0.05F, 0.0F, 0.0F);
                neck.setRotation(0.1F, 0.0F, 0.0F);
                head.setRotation(0.0F, 0.0F, 0.0F);
                layer.apply(registry, clientWalker, partialTick);
                AzPoseDebug.popSource(previous);
                System.out.printf(Locale.ROOT, "tick %d pt %.1f: head rotation (%.3f, %.3f, %.3f)%n",
                        tick, partialTick, head.getRotX(), head.getRotY(), head.getRotZ());
            }

            capture(state, clientWalker, boneCache.getBakedModel(), tick);
            if (AzHitboxSync.shouldReport(state, tick)) {
                AzHitboxPosePacket packet = AzHitboxSync.buildReport(clientWalker, state);
                if (packet != null) {
                    packet.handle(player);
                    printServerState(AzHitboxes.getOrCreateState(serverWalker));
                }
            }
        }

        // A second player, 500 blocks away and far outside the 8-chunk tracking range, sends the
        // same report: the server refuses it and keeps the first player's boxes.
        ServerPlayer farPlayer = new ServerPlayer(server);
        farPlayer.moveTo(500.0, 64.0, 0.0, 0.0F);
        AzHitboxPosePacket packet = AzHitboxSync.buildReport(clientWalker, state);
        packet.handle(farPlayer);
        printServerState(AzHitboxes.getOrCreateState(serverWalker));
    }

    /** Captures one box per set bone from the posed model, relative to the entity. */
    private static void capture(AzHitboxState state, Entity entity, AzBakedModel model, long tick) {
        float[][] fits = AzHitboxClientAccess.fitCache(state, MODEL_ID);
        Quaternionf orientation = new Quaternionf();
        for (int i = 0; i < state.size(); i++) {
            AzBone bone = model.getBoneOrNull(state.set().bone(i));
            if (bone == null) {
                AzHitboxClientAccess.setInactive(state, i);
                continue;
            }
            if (fits[i] == null) {
                fits[i] = BOX_SIZES[i].clone();
            }
            orientation.rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX());
            AzHitboxClientAccess.setBox(state, i, bone.getPivotX(), bone.getPivotY(), bone.getPivotZ(),
                    fits[i][0], fits[i][1], fits[i][2], orientation.x, orientation.y, orientation.z, orientation.w);
        }
        AzHitboxClientAccess.commit(state, entity, tick, AzEntityModelSpace.renderYaw(entity, 1.0F));
        AzHitboxClientAccess.markRendered(state, tick);
    }

    private static void printServerState(AzHitboxState state) {
        StringBuilder line = new StringBuilder("server hitboxes at gameTime " + state.commitTime() + ", yaw "
                + state.referenceYaw() + ":");
        for (int i = 0; i < state.size(); i++) {
            line.append(' ').append(state.set().bone(i));
            line.append(state.isActive(i) ? String.format(Locale.ROOT, "@(%.2f, %.2f, %.2f)",
                    state.localData(i, 0), state.localData(i, 1), state.localData(i, 2)) : "(inactive)");
        }
        System.out.println(line);
    }
}
