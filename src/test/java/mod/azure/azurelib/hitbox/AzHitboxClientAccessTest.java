/*
 * Client capture: staged boxes stay hidden until commit, the fit cache
 * follows the model UUID, and the render-capture time answers wasRenderedSince.
 */
package mod.azure.azurelib.hitbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * Checks the client-side access to a hitbox state for an entity type registered with two boxes.
 * Box writes are staged on the state and copied into what readers see only by commit. The
 * per-model fit cache is rebuilt when the model id changes, and the render mark answers inclusive
 * time queries. JUnit builds a new instance for each test, so each test gets a fresh type, entity
 * and state from the constructor.
 */
class AzHitboxClientAccessTest {

    private final EntityType type = new EntityType(new ResourceLocation("test", "capture"), 1.0F, 2.0F, 4);
    private final Entity entity = new Entity(type, new Level(true));
    private final AzHitboxState state;

    AzHitboxClientAccessTest() {
        // The set has two box names, so the state and the fit cache below have two slots each.
        AzHitboxes.register(type, AzHitboxSet.builder("body", "head").build());
        state = AzHitboxes.getOrCreateState(entity);
    }

    @Test
    void stagedBoxesAppearOnlyOnCommit() {
        assertSame(state, AzHitboxes.getOrCreateState(entity));
        // Box 0's ten values are 1, 2, 3, then 0.5, 0.6, 0.7, then 0, 0, 0, 1, so once committed
        // index 1 reads 2, index 5 reads 0.7 and index 9 reads 1.
        AzHitboxClientAccess.setBox(state, 0, 1, 2, 3, 0.5F, 0.6F, 0.7F, 0, 0, 0, 1);
        AzHitboxClientAccess.setInactive(state, 1);
        assertFalse(state.isActive(0));
        // Before commit the visible data is still zero.
        assertEquals(0.0F, AzHitboxClientAccess.localData(state, 0, 1));

        // The commit stamps time 40 and reference yaw 90.
        AzHitboxClientAccess.commit(state, entity, 40L, 90.0F);
        assertTrue(state.isActive(0));
        assertFalse(state.isActive(1));
        assertEquals(2.0F, AzHitboxClientAccess.localData(state, 0, 1));
        assertEquals(0.7F, AzHitboxClientAccess.localData(state, 0, 5));
        assertEquals(1.0F, AzHitboxClientAccess.localData(state, 0, 9));
        assertEquals(90.0F, state.referenceYaw());

        AzHitboxClientAccess.setInactive(state, 0);
        assertTrue(state.isActive(0), "a staged change waits for the next commit");
    }

    @Test
    void fitCacheIsKeptPerModel() {
        UUID model = UUID.randomUUID();
        float[][] cache = AzHitboxClientAccess.fitCache(state, model);
        assertEquals(2, cache.length);
        // Filling a slot shows that the same array comes back for the same model, not a new empty
        // one.
        cache[0] = new float[] {1.0F};
        assertSame(cache, AzHitboxClientAccess.fitCache(state, model));

        // A different model id gives a fresh cache whose slots are null again.
        float[][] rebuilt = AzHitboxClientAccess.fitCache(state, UUID.randomUUID());
        assertNotSame(cache, rebuilt);
        assertEquals(null, rebuilt[0]);
    }

    @Test
    void wasRenderedSinceFollowsMarkRendered() {
        // With no mark yet, even the smallest time is not reached.
        assertFalse(AzHitboxClientAccess.wasRenderedSince(state, Long.MIN_VALUE));
        AzHitboxClientAccess.markRendered(state, 50L);
        assertEquals(50L, AzHitboxClientAccess.lastRenderCaptureTime(state));
        // The check is inclusive: a mark at 50 counts for 50 but not for 51.
        assertTrue(AzHitboxClientAccess.wasRenderedSince(state, 50L));
        assertFalse(AzHitboxClientAccess.wasRenderedSince(state, 51L));
    }
}
