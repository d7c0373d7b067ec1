/*
 * A client's hitbox report for one entity: the entity id, the reference yaw of the capture, the
 * active flag of every box and the ten floats of each active box, packed in box order. The game's
 * network carries it to the server, where handle finds the entity in the sender's level and hands
 * the report to AzHitboxSync.acceptReport; an id with no entity there is dropped.
 */
package mod.azure.azurelib.network.packet;

import mod.azure.azurelib.hitbox.AzHitboxSync;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A hitbox pose report from a client.
 */
public record AzHitboxPosePacket(int entityId, float referenceYaw, boolean[] active, float[] data) {

    /** Server: applies the report sent by {@code sender}. */
    public void handle(ServerPlayer sender) {
        Entity entity = sender.level().getEntity(entityId);
        if (entity != null) {
            AzHitboxSync.acceptReport(sender, entity, referenceYaw, active, data);
        }
    }
}
