/*
 * Guards the server-side life of schematic entities and the entity groups that
 * EntityGraphs.members returns for a root entity. It marks groups as held, checks that the chunks
 * under each member are loaded, checks a player's permission for each member, and spawns, finds or
 * removes whole groups. Each failed check throws PasteException with a short reason key. spawn and
 * remove check every member before they change the level. HELD and HELD_GROUPS are static state
 * shared across the server, and release must get the same root that was passed to hold so the
 * recorded group is found.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.CreateEntityDataContract;
import com.norlavio.neoforge.schematic.EntityGraphs;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.platform.EntityMetadata;
import com.norlavio.platform.Events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public final class EntityWorld {
    /**
     * Identity-based set of held entities, so entity equals overrides play no part; access goes
     * through a synchronized map.
     */
    private static final Set<Entity> HELD = Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));
    /**
     * Maps each held root to the member list captured at hold time, so release removes exactly
     * those members even if the group has changed since.
     */
    private static final Map<Entity, List<Entity>> HELD_GROUPS = new IdentityHashMap<>();

    private EntityWorld() {}

    /**
     * Holding the same root again replaces its recorded list, but members of the earlier list stay
     * in HELD.
     */
    public static void hold(Entity entity) {
        List<Entity> members = EntityGraphs.members(entity);
        HELD_GROUPS.put(entity, members);
        HELD.addAll(members);
    }

    /**
     * If the entity was never held as a root, only that single entity is removed from HELD.
     */
    public static void release(Entity entity) {
        List<Entity> members = HELD_GROUPS.remove(entity);
        if (members != null) {
            HELD.removeAll(members);
        } else {
            HELD.remove(entity);
        }
    }

    public static boolean held(Entity entity) {
        return HELD.contains(entity);
    }

    /**
     * True only when no UUID saved in expected is live in the level and the attempt's group
     * matches the saved nodes one to one, in order, by UUID, with no member flagged by
     * EntityMetadata.added; any live UUID, size mismatch or differing UUID gives false.
     */
    public static boolean knownAbsent(ServerLevel level, Entity attempt, CompoundTag expected) {
        List<CompoundTag> nodes = EntityGraphs.nodes(expected);
        for (CompoundTag n : nodes) if (level.getEntity(Nbt.uuid(n, "UUID")) != null) return false;
        // Prefers the group captured by hold, so a group that changed after it was held is
        // compared as it was then.
        List<Entity> members = HELD_GROUPS.get(attempt);
        if (members == null) members = EntityGraphs.members(attempt);
        if (members.size() != nodes.size()) return false;
        for (int i = 0; i < members.size(); i++) if (!members.get(i).getUUID().equals(Nbt.uuid(nodes.get(i), "UUID"))
                || EntityMetadata.added(members.get(i))) return false;
        return true;
    }

    /**
     * Stops at the first member whose area is not loaded.
     */
    public static void loaded(ServerLevel level, Entity entity) {
        for (Entity member : EntityGraphs.members(entity)) loadedSingle(level, member);
    }

    private static void loadedSingle(ServerLevel level, Entity entity) {
        // Grows the box by one block on every side, and rejects a non-finite size or an inflated
        // span over 66 blocks on any axis before any chunk loop runs.
        AABB box = entity.getBoundingBox().inflate(1);
        if (!Double.isFinite(box.getSize())
                || box.getXsize() > 66.0
                || box.getYsize() > 66.0
                || box.getZsize() > 66.0)
            throw new PasteException("entity_bounds");
        BlockPos low = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos high = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        // Walks every chunk column the box touches, with >> 4 turning block coordinates into chunk
        // coordinates; for example, x from -3 to 20 gives chunks -1 through 1.
        for (int x = low.getX() >> 4; x <= high.getX() >> 4; x++)
            for (int z = low.getZ() >> 4; z <= high.getZ() >> 4; z++) {
                if (!level.areEntitiesLoaded(ChunkPos.pack(x, z))) throw new PasteException("chunks");
                // Clamps to the first block of this chunk or the box edge, whichever is greater,
                // then checks that point at both the bottom and the top Y.
                int px = Math.max(low.getX(), x << 4);
                int pz = Math.max(low.getZ(), z << 4);
                CreativePaster.requireLoaded(level, new BlockPos(px, low.getY(), pz));
                CreativePaster.requireLoaded(level, new BlockPos(px, high.getY(), pz));
            }
        // The far corner may not be among the clamped per-chunk points, so it is checked
        // separately.
        CreativePaster.requireLoaded(level, high);
    }

    public static void permission(ServerPlayer player, Entity entity, boolean removing) {
        for (Entity member : EntityGraphs.members(entity)) permissionSingle(player, member, removing);
    }

    private static void permissionSingle(ServerPlayer player, Entity entity, boolean removing) {
        if (!(entity.level() instanceof ServerLevel level)
                || level.getServer() != player.level().getServer()) throw new PasteException("dimension");
        loaded(level, entity);
        AABB box = entity.getBoundingBox().inflate(0.01);
        // Counts the whole blocks that the slightly inflated box overlaps; for example, 0.2 to 2.5
        // on each axis becomes 0.19 to 2.51, which is 3 blocks per axis and 27 in all. More than
        // 8192 aborts before the per-block interaction check.
        long volume = (long) (Math.floor(box.maxX) - Math.floor(box.minX) + 1)
                * (long) (Math.floor(box.maxY) - Math.floor(box.minY) + 1)
                * (long) (Math.floor(box.maxZ) - Math.floor(box.minZ) + 1);
        if (volume > 8192) throw new PasteException("entity_bounds");
        for (BlockPos p : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            if (!level.mayInteract(player, p)) throw new PasteException("denied");
        // Operator-only entity types need a player who can use game master blocks, and then
        // listeners may cancel through SchematicEntityEvent, with removing telling them which
        // direction is meant.
        if (entity.getType().onlyOpCanSetNbt() && !player.canUseGameMasterBlocks())
            throw new PasteException("denied");
        if (Events.post(new SchematicEntityEvent(player, entity, removing)).isCanceled())
            throw new PasteException("denied");
    }

    /**
     * The saved data is rebuilt into an entity only so that its area can be checked. The UUID must
     * then resolve to a non-passenger that matches the data, and each current member must be the
     * exact instance the level holds under its UUID.
     */
    public static Entity existing(ServerLevel level, CreativeRecord.Spawn spawn) {
        Entity expected = SavedEntityData.restore(level, spawn.data());
        loaded(level, expected);
        Entity found = level.getEntity(spawn.id());
        if (found == null || found.isPassenger() || !SavedEntityData.matches(found, spawn.data()))
            throw new PasteException("entity_conflict");
        for (Entity member : EntityGraphs.members(found))
            if (level.getEntity(member.getUUID()) != member)
                throw new PasteException("entity_conflict");
        loaded(level, found);
        return found;
    }

    /**
     * Before anything is added, no member UUID may already exist, a hanging entity must survive
     * where it is, and any other member needs CreateEntityDataContract.volume or a collision-free
     * spot.
     */
    public static void spawn(ServerLevel level, Entity entity) {
        loaded(level, entity);
        List<Entity> members = EntityGraphs.members(entity);
        for (Entity member : members) {
            if (level.getEntity(member.getUUID()) != null) throw new PasteException("entity_conflict");
            boolean supported = member instanceof HangingEntity hanging
                    ? hanging.survives()
                    : CreateEntityDataContract.volume(member) || level.noCollision(member);
            if (!supported) throw new PasteException("entity_support");
        }
        // Adds members in the order members returns them, and each one rechecks its own area and
        // UUID.
        for (Entity member : members) spawnSingle(level, member);
    }

    private static void spawnSingle(ServerLevel level, Entity entity) {
        loadedSingle(level, entity);
        if (level.getEntity(entity.getUUID()) != null) throw new PasteException("entity_conflict");
        UUID identity = entity.getUUID();
        // The UUID is captured before the add so that a changed identity is logged and reported as
        // a conflict, while a refused add or a lookup returning another instance is reported as
        // denied.
        boolean added = level.addFreshEntity(entity);
        if (!identity.equals(entity.getUUID())) {
            NorlaVio.LOGGER.error("Entity identity changed during schematic join: {} -> {}. History retained for recovery.", identity, entity.getUUID());
            throw new PasteException("entity_conflict");
        }
        if (!added || level.getEntity(identity) != entity) throw new PasteException("denied");
    }

    /**
     * Only a group root is accepted. Members are handled in reverse of the members order, and any
     * member whose UUID resolves to a different live instance aborts before anything is discarded.
     */
    public static void remove(ServerLevel level, Entity entity) {
        if (entity.isPassenger()) throw new PasteException("entity_conflict");
        var members = new ArrayList<>(EntityGraphs.members(entity));
        Collections.reverse(members);
        for (Entity member : members) {
            Entity actual = level.getEntity(member.getUUID());
            if (actual != null && actual != member) throw new PasteException("entity_conflict");
        }
        for (Entity member : members) removeSingle(level, member);
    }

    private static void removeSingle(ServerLevel level, Entity entity) {
        if (entity instanceof ContainerEntity storage) {
            // Drop the loot table and stored items before discarding the entity.
            storage.setContainerLootTable(null);
            storage.getItemStacks().clear();
        }
        entity.discard();
        // A lookup that still finds the UUID after discard counts as a conflict.
        if (level.getEntity(entity.getUUID()) != null) throw new PasteException("entity_conflict");
    }
}
