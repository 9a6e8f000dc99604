/*
 * Checks whether a schematic entity already stands in the world as it would be pasted. inspect
 * prepares the desired entity the way a placement would, looks for live entities of the same type
 * at the same spot, and compares what can be seen of them. It returns an empty string on a match,
 * or otherwise a reason code. Only item frames, glow item frames, paintings and armor stands are
 * supported.
 */
package com.norlavio.neoforge.material;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.schematic.SavedEntityData;
import com.norlavio.neoforge.server.EntityWorld;
import com.norlavio.neoforge.server.PasteException;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.item.ItemStack;

public final class EntityVerification {
    private EntityVerification() {}

    /**
     * Returns entity_missing when nothing stands at the location and entity_data when something
     * does but differs. It returns unloaded when the paste reports a chunk problem and
     * entity_unsupported otherwise. The supported-id check reads the raw saved id before any
     * upgrade.
     */
    public static String inspect(ServerLevel level, CompoundTag wrapper,
                                 int dataVersion,
                                 PlacementTransform transform) {
        var id = wrapper.getCompoundOrEmpty("nbt").getStringOr("id", "");
        if (!Set.of("minecraft:item_frame", "minecraft:glow_item_frame",
                "minecraft:painting", "minecraft:armor_stand").contains(id))
            return "entity_unsupported";
        try {
            Entity desired = SavedEntityData.preparePaid(level, wrapper,
                    dataVersion,
                    transform, UUID.randomUUID(), UUID.randomUUID());
            if (desired == null) return "entity_unsupported";
            EntityWorld.loaded(level, desired);
            // The search box is the desired bounding box grown by one block on every side;
            // candidates must be alive, of the same type and at the same location.
            List<Entity> nearby = level.getEntities((Entity) null,
                    desired.getBoundingBox().inflate(1),
                    entity -> entity.isAlive() &&
                            entity.getType() == desired.getType() &&
                            sameLocation(entity, desired));
            for (Entity found : nearby) {
                if (same(found, desired)) return "";
            }
            return nearby.isEmpty() ? "entity_missing" : "entity_data";
        } catch (PasteException exception) {
            // A PasteException whose message mentions a chunk maps to unloaded, and any other
            // paste failure maps to entity_unsupported.
            return exception.getMessage().contains("chunk")
                    ? "unloaded" : "entity_unsupported";
        } catch (IllegalArgumentException exception) {
            return "entity_unsupported";
        }
    }

    /**
     * Hanging entities must share the exact block position, while others must lie within 0.1
     * blocks, that is, a squared distance below 0.01.
     */
    private static boolean sameLocation(Entity found, Entity desired) {
        return found instanceof HangingEntity a &&
                desired instanceof HangingEntity b
                ? a.getPos().equals(b.getPos())
                : found.position().distanceToSqr(desired.position()) < .01;
    }

    /**
     * Invisibility, custom name and name visibility must match first, and then the per-type
     * fields. Armor stand yaw is compared modulo 360 with a tolerance of 0.1 degrees; for example,
     * 359.95 and -0.05 differ by 360, which wraps to 0.
     */
    private static boolean same(Entity found, Entity desired) {
        if (found.isInvisible() != desired.isInvisible() ||
                !Objects.equals(found.getCustomName(),
                        desired.getCustomName()) ||
                found.isCustomNameVisible() != desired.isCustomNameVisible()) {
            return false;
        }
        if (found instanceof ItemFrame a &&
                desired instanceof ItemFrame b) {
            return a.getDirection() == b.getDirection() &&
                    a.getRotation() == b.getRotation() &&
                    ItemStack.matches(a.getItem(), b.getItem());
        }
        if (found instanceof Painting a &&
                desired instanceof Painting b) {
            return a.getDirection() == b.getDirection() &&
                    a.getVariant().equals(b.getVariant());
        }
        // Two entities that are not both frames, both paintings or both armor stands compare
        // unequal here.
        if (!(found instanceof ArmorStand a) ||
                !(desired instanceof ArmorStand b) ||
                Math.abs(Mth.wrapDegrees(a.getYRot() - b.getYRot())) > .1F ||
                a.isSmall() != b.isSmall() ||
                a.showArms() != b.showArms() ||
                a.showBasePlate() != b.showBasePlate() ||
                a.isMarker() != b.isMarker() ||
                !a.getHeadPose().equals(b.getHeadPose()) ||
                !a.getBodyPose().equals(b.getBodyPose()) ||
                !a.getLeftArmPose().equals(b.getLeftArmPose()) ||
                !a.getRightArmPose().equals(b.getRightArmPose()) ||
                !a.getLeftLegPose().equals(b.getLeftLegPose()) ||
                !a.getRightLegPose().equals(b.getRightLegPose())) {
            return false;
        }
        // Equipment in all six slots is compared with ItemStack.matches, which checks item, count
        // and components.
        for (var slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
                EquipmentSlot.HEAD)) {
            if (!ItemStack.matches(a.getItemBySlot(slot),
                    b.getItemBySlot(slot))) return false;
        }
        return true;
    }
}
