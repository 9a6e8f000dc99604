/*
 * Bridges to Create's schematic API by reflection, resolved once when the class loads. When Create
 * is absent, comparable returns its input unchanged and select returns null. comparable copies
 * saved block-entity data and strips fields that differ between otherwise equal blocks. select
 * loads source data into a fresh block entity, writes it back through Create's safe writer, then
 * loads it into an entity for the transformed state, applies Create's structure transform and
 * writes it again.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.material.CreateRequirements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/** Selects Create's public safe writer, and transforms the same data through Create's public contract. */
final class CreateDataContract {
    /**
     * Null means Create could not be linked, and every entry point checks this before using any
     * member.
     */
    private static final Api API = Api.find();

    private CreateDataContract() {}

    /** Drops Create data that changes at runtime, so saved data can be compared. */
    static class_2487 comparable(class_2680 state, class_2487 saved) {
        // These early returns hand back the caller's own tag rather than a copy.
        if (API == null || saved == null || !state.method_31709())
            return saved;
        // The fresh entity at the origin serves only to test which Create class the state's data
        // belongs to.
        var entity = SavedBlockData.fresh(state, class_2338.field_10980);
        var copy = saved.method_10553();
        if (API.kinetic.isInstance(entity))
            copy.method_10551("NeedsSpeedUpdate");
        if (entity.getClass().getName().equals("com.simibubi.create.content.logistics.depot.EjectorBlockEntity"))
            copy.method_10562("Lid").method_10551("Force");
        if (entity.getClass().getName().equals("com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity"))
            for (var redstone : List.of("CurrentAmount", "CurrentMinAmount", "CurrentMaxAmount"))
                copy.method_10551(redstone);
        var implementation = entity.getClass().getName();
        if (implementation.equals("com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity")
                || implementation.equals("com.simibubi.create.content.fluids.tank.FluidTankBlockEntity"))
            copy.method_10551("LastKnownPos");
        if (implementation.equals("com.simibubi.create.content.kinetics.belt.BeltBlockEntity")) {
            for (var key : List.of("Controller", "IsController", "Length", "Index"))
                copy.method_10551(key);
            var inventory = copy.method_10562("Inventory");
            // The belt inventory is dropped only when it holds nothing beyond these two keys and
            // no items. For example, a tag holding only PositiveOrder is removed, while one with a
            // non-empty Items list is kept.
            if (Set.of("Items", "PositiveOrder").containsAll(inventory.method_10541())
                    && (!inventory.method_10545("Items") || inventory.method_10580("Items") instanceof class_2499 items && items.isEmpty()))
                copy.method_10551("Inventory");
        }
        if (API.link.isInstance(entity))
            copy.method_10551("Transmitter");
        if (API.basin.isInstance(entity))
            for (var key : List.of("InputTanks", "OutputTanks"))
                for (var tank : copy.method_10554(key, 10))
                    ((class_2487) tank).method_10551("Level");
        // These classes are looked up on every call. If any is missing, the pipe cleanup is
        // skipped and the copy is returned with the other removals done.
        try {
            var behaviours = Class.forName("com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour");
            var types = Class.forName("com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType");
            var transport = Class.forName("com.simibubi.create.content.fluids.FluidTransportBehaviour");
            if (behaviours.getMethod("get", class_2586.class, types)
                    .invoke(null, entity, transport.getField("TYPE").get(null)) != null)
                for (var direction : class_2350.values()) {
                    var key = direction.method_10151();
                    var stored = copy.method_10562(key);
                    var open = stored.method_10562("OpenEnd");
                    // An open end is dropped only if its keys are limited to these two. The side
                    // entry is then removed once it has become empty.
                    if (stored.method_10573("OpenEnd", 10)
                            && Set.of("Location", "Pulling").containsAll(open.method_10541()))
                        stored.method_10551("OpenEnd");
                    if (copy.method_10573(key, 10) && stored.method_33133())
                        copy.method_10551(key);
                }
        } catch (ReflectiveOperationException ignored) {}
        return copy;
    }

    static class_2487 select(SchematicData.Cell cell, class_2487 source,
                             PlacementTransform placement, boolean includeRequirements,
                             class_7225.class_7874 registries) {
        if (API == null)
            return null;
        try {
            var current = SavedBlockData.fresh(cell.state(), cell.position());
            // The writer is looked up by the fresh entity's type. With no registered writer and no
            // partial-safe support, the data has no safe form and null is returned.
            var writer = API.get.invoke(API.writers, current.method_11017());
            if (writer == null && !API.partial.isInstance(current))
                return null;
            // The source is loaded relocated to the cell's position, so the entity reads it as if
            // placed there.
            current.method_11014(ImportSupport.at(source, cell.position()));
            class_2487 saved;
            // With requirements included, the full source is kept. Otherwise only what the safe
            // writer emits survives, plus the required items restored below.
            if (includeRequirements)
                saved = source.method_10553();
            else {
                saved = new class_2487();
                if (writer != null)
                    API.writeRegistered.invoke(writer, current, saved);
                else
                    API.writePartial.invoke(current, saved);
            }
            if (!includeRequirements)
                CreateRequirements.preserveRequiredItems(cell.state(), current, source, saved, registries);

            var transformedState = BlockTransforms.apply(cell.state(), placement);
            var transformed = SavedBlockData.fresh(transformedState, cell.position());
            transformed.method_11014(ImportSupport.at(saved, cell.position()));
            int turns = placement.quarterTurns();
            class_2415 mirror = class_2415.field_11302;
            // Mirroring along both X and Z equals a half turn, so it becomes two extra quarter
            // turns with no mirror. For example, 3 turns plus both mirrors gives (3+2)%4 = 1.
            if (placement.mirrorX() && placement.mirrorZ())
                turns = (turns + 2) % 4;
            else if (placement.mirrorX())
                mirror = class_2415.field_11301;
            else if (placement.mirrorZ())
                mirror = class_2415.field_11300;
            var anchor = placement.anchor();
            var transform = API.transform.newInstance(
                    new class_2338(anchor.x(), anchor.y(), anchor.z()),
                    class_2350.class_2351.field_11052,
                    class_2470.values()[turns],
                    mirror);
            // The transform rewrites the entity loaded with the first pass's output, so rotation
            // and mirroring act on safe data only.
            API.apply.invoke(transform, transformed);
            if (includeRequirements)
                saved = transformed.method_38244();
            else {
                saved = new class_2487();
                if (writer != null)
                    API.writeRegistered.invoke(writer, transformed, saved);
                else
                    API.writePartial.invoke(transformed, saved);
            }
            // The second write starts from a new tag, so the required items are preserved again.
            if (!includeRequirements)
                CreateRequirements.preserveRequiredItems(cell.state(), current, source, saved, registries);
            // The id is copied from the source and the coordinates are removed, so the result does
            // not depend on where it was written.
            saved.method_10582("id", source.method_10558("id"));
            for (var key : List.of("x", "y", "z"))
                saved.method_10551(key);
            return saved;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Reflection and runtime failures are rethrown under one fixed message, with the cause
            // attached.
            throw new IllegalArgumentException("data_adapter", ex);
        }
    }

    private record Api(Class<?> partial, Method writePartial, Object writers, Method get,
                       Method writeRegistered, Constructor<?> transform,
                       Method apply, Class<?> kinetic, Class<?> link, Class<?> basin) {
        static Api find() {
            try {
                var partial = Class.forName("com.simibubi.create.api.schematic.nbt.PartialSafeNBT");
                var registry = Class.forName("com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry");
                var writer = Class.forName("com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry$SafeNbtWriter");
                var simple = Class.forName("com.simibubi.create.api.registry.SimpleRegistry");
                var transform = Class.forName("com.simibubi.create.content.contraptions.StructureTransform");
                return new Api(partial,
                        partial.getMethod("writeSafe", class_2487.class),
                        registry.getField("REGISTRY").get(null),
                        simple.getMethod("get", Object.class),
                        writer.getMethod("writeSafe", class_2586.class, class_2487.class),
                        transform.getConstructor(class_2338.class, class_2350.class_2351.class,
                                class_2470.class,
                                class_2415.class),
                        transform.getMethod("apply", class_2586.class),
                        Class.forName("com.simibubi.create.content.kinetics.base.KineticBlockEntity"),
                        Class.forName("com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity"),
                        Class.forName("com.simibubi.create.content.processing.basin.BasinBlockEntity"));
            } catch (ClassNotFoundException expected) {
                return null;
            } catch (ReflectiveOperationException | LinkageError ex) {
                // Other lookup or linking failures mean Create is present but its API does not
                // match, so a warning is logged before disabling the bridge.
                NorlaVio.LOGGER.warn(
                        "Create schematic contract is unavailable; saved data will require an explicit decision", ex);
                return null;
            }
        }
    }
}
