/*
 * Stand-in for the game's entity, not the game's own class: the game is a host program that no
 * registry serves, so this holds only what the project and its example use. An entity lives in
 * one level and has an id unique among entities; a client copy of a server entity is given the
 * server's id with setId, as the game's network would. Position and yaw are kept for the current
 * and the previous tick, so a render between two ticks can interpolate them.
 */
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Something in a level with a type, a position and a yaw.
 */
public class Entity {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private int id = NEXT_ID.incrementAndGet();

    private double x;
    private double y;
    private double z;
    private float yaw;
    private double previousX;
    private double previousY;
    private double previousZ;
    private float previousYaw;

    /** Creates the entity and adds it to the level. */
    public Entity(EntityType type, Level level) {
        this.type = type;
        this.level = level;
        level.addEntity(this);
    }

    public int getId() {
        return id;
    }

    /** Gives a client copy the id of the server entity it mirrors. */
    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Yaw in degrees this tick. */
    public float getYaw() {
        return yaw;
    }

    /** Yaw in degrees the previous tick. */
    public float getPreviousYaw() {
        return previousYaw;
    }

    public float getWidth() {
        return type.width();
    }

    public float getHeight() {
        return type.height();
    }

    /** The position {@code partialTick} of the way from the previous tick's to this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, previousX, x), Mth.lerp(partialTick, previousY, y),
                Mth.lerp(partialTick, previousZ, z));
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Places the entity, with no motion since the previous tick. */
    public void moveTo(double x, double y, double z, float yaw) {
        step(x, y, z, yaw);
        step(x, y, z, yaw);
    }

    /** One tick's motion: this tick's position and yaw become the previous tick's. */
    public void step(double x, double y, double z, float yaw) {
        this.previousX = this.x;
        this.previousY = this.y;
        this.previousZ = this.z;
        this.previousYaw = this.yaw;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
    }
}
