/*
 * Adapts Create entity data for placement. select checks a snapshot's keys against a permitted set
 * and rejects non-empty attachment data. It then mirrors and rotates the From and To corners and
 * stores them back as a min/max pair. defaultAttachments recognises a minecart whose only
 * attachment is Create's default controller. CONTROLLER records once, at class load, whether that
 * controller class exists.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Integrations;
import com.norlavio.neoforge.Nbt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.phys.Vec3;

/** Create-specific handling of saved entity data and transformed bounds. */
public final class CreateEntityDataContract {
    private static final String GLUE = "com.simibubi.create.content.contraptions.glue.SuperGlueEntity";
    private static final boolean CONTROLLER = controllerPresent();

    private CreateEntityDataContract() {}

    public static boolean volume(Entity entity) { return false; }

    static CompoundTag select(Entity source, CompoundTag nativeSnapshot, PlacementTransform transform) {
        if (!volume(source)) return null;
        // Permitted keys are those a fresh snapshot of the source produces plus identity, tag,
        // name, attachment and From/To keys; any other key rejects the entity.
        Set<String> allowed = new HashSet<>(SavedEntityData.snapshot(source).keySet());
        allowed.addAll(List.of("UUIDMost", "UUIDLeast", "Tags", "CustomName", "CustomNameVisible",
                "NeoForgeData", "ForgeData", "norlavio:entity_data", "From", "To"));
        if (!allowed.containsAll(nativeSnapshot.keySet())) throw new IllegalArgumentException("entity_adapter");
        // Attachment data is allowed only when empty, because nothing here transforms it.
        for (String attachmentKey : List.of("NeoForgeData", "ForgeData", "norlavio:entity_data", "neoforge:attachments")) {
            if (nativeSnapshot.contains(attachmentKey)
                    && !nativeSnapshot.getCompoundOrEmpty(attachmentKey).isEmpty()) {
                throw new IllegalArgumentException("entity_adapter");
            }
        }
        // Both corners go through the same mirror-then-rotate mapping as the placement.
        Vec3 first = vector(SavedEntityData.position(Nbt.list(nativeSnapshot, "From", Tag.TAG_DOUBLE)), transform);
        Vec3 second = vector(SavedEntityData.position(Nbt.list(nativeSnapshot, "To", Tag.TAG_DOUBLE)), transform);
        // Rejects boxes wider than 64 on any axis and boxes with zero extent on any axis.
        if (Math.abs(first.x - second.x) > 64 || Math.abs(first.y - second.y) > 64
                || Math.abs(first.z - second.z) > 64 || first.x == second.x || first.y == second.y
                || first.z == second.z) {
            throw new IllegalArgumentException("entity_bounds");
        }
        CompoundTag result = nativeSnapshot.copy();
        // Corners are reordered because mirroring or turning can swap them. For example, From x=1
        // and To x=3 mirrored on X give -1 and -3, stored as From -3 and To -1.
        result.put("From", SavedEntityData.vector(new Vec3(Math.min(first.x, second.x),
                Math.min(first.y, second.y), Math.min(first.z, second.z))));
        result.put("To", SavedEntityData.vector(new Vec3(Math.max(first.x, second.x),
                Math.max(first.y, second.y), Math.max(first.z, second.z))));
        return result;
    }

    /**
     * True only for a minecart with Create's controller class loaded and exactly one attachment,
     * create:minecart_controller, holding only Type equal to NORMAL.
     */
    static boolean defaultAttachments(Entity entity, CompoundTag nativeSnapshot) {
        if (!CONTROLLER || !(entity instanceof AbstractMinecart)) return false;
        CompoundTag attachments = nativeSnapshot.getCompoundOrEmpty("neoforge:attachments");
        CompoundTag controller = attachments.getCompoundOrEmpty("create:minecart_controller");
        return attachments.keySet().equals(Set.of("create:minecart_controller"))
                && controller.keySet().equals(Set.of("Type")) && controller.getStringOr("Type", "").equals("NORMAL");
    }

    private static boolean controllerPresent() {
        try {
            Integrations.load("com.simibubi.create.content.contraptions.minecart.capability.MinecartController");
            return true;
        } catch (ClassNotFoundException exception) { return false; }
    }

    /**
     * Mirrors negate the relevant coordinate about zero, then each quarter turn maps (x, z) to
     * (-z, x), for example (1, 0) after one turn becomes (0, 1); y is kept.
     */
    private static Vec3 vector(Vec3 point, PlacementTransform transform) {
        double x = transform.mirrorX() ? -point.x : point.x;
        double z = transform.mirrorZ() ? -point.z : point.z;
        for (int turn = 0; turn < transform.quarterTurns(); turn++) {
            double old = x;
            x = -z;
            z = old;
        }
        return new Vec3(x, point.y, z);
    }
}
