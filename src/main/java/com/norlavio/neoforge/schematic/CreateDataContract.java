/*
 * Adapts Create block entity data through reflection, and does nothing when Create's classes
 * cannot be loaded. comparable strips runtime-only keys from a copy of saved data, chosen by the
 * block entity's type. select loads a snapshot into a fresh block entity, re-serializes it and
 * loads that into a block entity for the transformed state. It then runs Create's
 * StructureTransform on it and serializes the result again without coordinates. Both methods
 * depend on API, which is resolved once when the class loads.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Integrations;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.material.CreateRequirements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Create-specific handling of saved block entity data, accessed through reflection. */
final class CreateDataContract {
    /**
     * Reflective handles to Create's partial-safe NBT interface and writer registry,
     * StructureTransform, and the kinetic, redstone link and basin classes used for type tests.
     */
    private record Api(Class<?> partial, Method writePartial, Object writers, Method get,
            Method writeRegistered, Constructor<?> transform, Method apply, Class<?> kinetic,
            Class<?> link, Class<?> basin) {
        static Api find() {
            try {
                var partial = Integrations.load("com.simibubi.create.api.schematic.nbt.PartialSafeNBT");
                var registry = Integrations.load("com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry");
                var writer = Integrations.load("com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry$SafeNbtWriter");
                var simple = Integrations.load("com.simibubi.create.api.registry.SimpleRegistry");
                var transform = Integrations.load("com.simibubi.create.content.contraptions.StructureTransform");
                return new Api(partial, partial.getMethod("writeSafe", CompoundTag.class, HolderLookup.Provider.class),
                        registry.getField("REGISTRY").get(null), simple.getMethod("get", Object.class),
                        writer.getMethod("writeSafe", BlockEntity.class, CompoundTag.class, HolderLookup.Provider.class),
                        transform.getConstructor(BlockPos.class, Direction.Axis.class, Rotation.class, Mirror.class),
                        transform.getMethod("apply", BlockEntity.class),
                        Integrations.load("com.simibubi.create.content.kinetics.base.KineticBlockEntity"),
                        Integrations.load("com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity"),
                        Integrations.load("com.simibubi.create.content.processing.basin.BasinBlockEntity"));
            } catch (ClassNotFoundException exception) {
                // A missing class means Create is absent, so the contract is silently disabled.
                return null;
            } catch (ReflectiveOperationException | LinkageError exception) {
                // Create is present but a member does not match, so the failure is logged and the
                // contract is disabled.
                NorlaVio.LOGGER.warn("Create schematic contract is unavailable; saved data will require an explicit decision", exception);
                return null;
            }
        }
    }

    private static final Api API = Api.find();

    private CreateDataContract() {}

    /**
     * Returns a copy of the tag without keys that each recognised Create type carries as runtime
     * state, so the result leaves out entries a fresh load would not reproduce.
     */
    static CompoundTag comparable(BlockState state, CompoundTag tag) {
        // In these cases the original tag itself is returned, not a copy, so callers must not
        // mutate it.
        if (API == null || tag == null || !state.hasBlockEntity()) return tag;
        // The fresh block entity is used only for its class and behaviours; its contents are never
        // read.
        BlockEntity fresh = SavedBlockData.fresh(state, BlockPos.ZERO);
        CompoundTag result = tag.copy();
        if (API.kinetic.isInstance(fresh)) {
            result.remove("NeedsSpeedUpdate");
        }
        if (fresh.getClass().getName().equals("com.simibubi.create.content.logistics.depot.EjectorBlockEntity")) {
            result.getCompoundOrEmpty("Lid").remove("Force");
        }
        String className = fresh.getClass().getName();
        if (className.equals("com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity")) {
            for (String field : List.of("CurrentAmount", "CurrentMinAmount", "CurrentMaxAmount")) result.remove(field);
        }
        if (className.equals("com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity")
                || className.equals("com.simibubi.create.content.fluids.tank.FluidTankBlockEntity")) {
            result.remove("LastKnownPos");
        }
        if (className.equals("com.simibubi.create.content.kinetics.belt.BeltBlockEntity")) {
            for (String field : List.of("Controller", "IsController", "Length", "Index")) result.remove(field);
            CompoundTag inventory = result.getCompoundOrEmpty("Inventory");
            // Inventory is dropped only when it holds nothing but Items and PositiveOrder and
            // Items is absent or an empty list; any other key keeps it.
            if (Set.of("Items", "PositiveOrder").containsAll(inventory.keySet())
                    && (!inventory.contains("Items") || inventory.get("Items") instanceof ListTag items && items.isEmpty())) {
                result.remove("Inventory");
            }
        }
        if (API.link.isInstance(fresh)) result.remove("Transmitter");
        if (API.basin.isInstance(fresh)) {
            for (String field : List.of("InputTanks", "OutputTanks")) {
                // The list is read with a compound element type, which is what makes the cast to
                // CompoundTag hold.
                for (Tag entry : Nbt.list(result, field, Tag.TAG_COMPOUND)) ((CompoundTag) entry).remove("Level");
            }
        }
        // The fluid classes are looked up on every call. If the lookup fails, the fluid faces are
        // left untouched instead of aborting the whole comparison.
        try {
            Class<?> behaviourClass = Integrations.load("com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour");
            Class<?> typeClass = Integrations.load("com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType");
            Class<?> fluidClass = Integrations.load("com.simibubi.create.content.fluids.FluidTransportBehaviour");
            Method typedGet = behaviourClass.getMethod("get", BlockEntity.class, typeClass);
            if (typedGet.invoke(null, fresh, fluidClass.getField("TYPE").get(null)) != null) {
                for (Direction side : Direction.values()) {
                    String key = side.getName();
                    CompoundTag face = result.getCompoundOrEmpty(key);
                    CompoundTag openEnd = face.getCompoundOrEmpty("OpenEnd");
                    // The has-checks matter because getCompoundOrEmpty can hand back an empty tag
                    // when the key is missing. OpenEnd is removed only when it is a real compound
                    // holding at most Location and Pulling, and then a face left empty is removed.
                    if (Nbt.has(face, "OpenEnd", Tag.TAG_COMPOUND)
                            && Set.of("Location", "Pulling").containsAll(openEnd.keySet())) face.remove("OpenEnd");
                    if (Nbt.has(result, key, Tag.TAG_COMPOUND) && face.isEmpty()) result.remove(key);
                }
            }
        } catch (ReflectiveOperationException ignored) {
            // Incompatible native contract: leave the remaining fluid fields significant.
        }
        return result;
    }

    /**
     * Returns null when the contract is off or the type has neither a registered writer nor
     * partial-safe support. Otherwise it returns transformed saved data with the snapshot's id and
     * no x, y or z.
     */
    static CompoundTag select(SchematicData.Cell cell, CompoundTag nativeSnapshot,
            PlacementTransform transform, boolean nativeRegistered, HolderLookup.Provider registries) {
        if (API == null) return null;
        try {
            BlockEntity original = SavedBlockData.fresh(cell.state(), cell.position());
            Object writer = API.get.invoke(API.writers, original.getType());
            if (writer == null && !API.partial.isInstance(original)) return null;
            // Loads the snapshot, passed through ImportSupport.at for the cell position, so the
            // writer serializes the real contents.
            original.loadWithComponents(Port26.input(ImportSupport.at(nativeSnapshot, cell.position()), registries));
            CompoundTag saved;
            // Registered native data is kept whole; otherwise only what Create's safe writer emits
            // is kept.
            if (nativeRegistered) {
                saved = nativeSnapshot.copy();
            } else {
                saved = new CompoundTag();
                if (writer != null) API.writeRegistered.invoke(writer, original, saved, registries);
                else API.writePartial.invoke(original, saved, registries);
            }
            if (!nativeRegistered) CreateRequirements.preserveRequiredItems(cell.state(), original, nativeSnapshot, saved, registries);
            // The transformed state must be used here so that the block entity Create transforms
            // already matches the placed block.
            BlockEntity generated = SavedBlockData.fresh(BlockTransforms.apply(cell.state(), transform), cell.position());
            generated.loadWithComponents(Port26.input(ImportSupport.at(saved, cell.position()), registries));
            // A mirror on both axes is folded into two extra turns with no mirror, for example 1
            // turn with both mirrors becomes 3 turns with Mirror.NONE.
            int turns = transform.quarterTurns();
            Mirror mirror = Mirror.NONE;
            // Mirroring on both axes equals a half turn.
            if (transform.mirrorX() && transform.mirrorZ()) turns = (turns + 2) % 4;
            else if (transform.mirrorX()) mirror = Mirror.FRONT_BACK;
            else if (transform.mirrorZ()) mirror = Mirror.LEFT_RIGHT;
            GridPos anchor = transform.anchor();
            // Create's transform pivots about the placement anchor on the vertical axis.
            Object placed = API.transform.newInstance(new BlockPos(anchor.x(), anchor.y(), anchor.z()),
                    Direction.Axis.Y, Rotation.values()[turns], mirror);
            API.apply.invoke(placed, generated);
            if (nativeRegistered) saved = Port26.save(registries, generated::saveWithId);
            else {
                saved = new CompoundTag();
                if (writer != null) API.writeRegistered.invoke(writer, generated, saved, registries);
                else API.writePartial.invoke(generated, saved, registries);
            }
            // Required items are preserved again because the second serialization can drop them.
            if (!nativeRegistered) CreateRequirements.preserveRequiredItems(cell.state(), original, nativeSnapshot, saved, registries);
            // The id comes from the snapshot, and is empty when missing, because the safe writers
            // may not write it.
            saved.putString("id", nativeSnapshot.getStringOr("id", ""));
            // Coordinates are removed so the data does not carry the transformed block entity's
            // position.
            for (String key : List.of("x", "y", "z")) saved.remove(key);
            return saved;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Every reflective or runtime failure is reported as one IllegalArgumentException
            // tagged data_adapter.
            throw new IllegalArgumentException("data_adapter", exception);
        }
    }
}
