/*
 * Reaches the com.simibubi.create schematic classes by reflection, resolved once into API. When
 * API is null, comparable hands back its input and select returns null. comparable builds a
 * throwaway block entity for the state only to learn its runtime type and behaviours. It then
 * removes from the saved tag the keys that type keeps as runtime state, so two saves can be
 * compared. select loads the cell's saved data into a probe and takes either the whole source or
 * the writer's output. It loads that into a second entity built for the transformed state, runs
 * Create's StructureTransform on it, and saves the result back out.
 */
package com.norlavio.neoforge.schematic;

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

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

final class CreateDataContract {
	/**
	 * Resolved once at class initialization; null makes every method here fall back immediately.
	 */
	private static final Api API = Api.find();

	private CreateDataContract() {}

	// Strips runtime-only fields so saved data can be compared with a freshly created block entity.
	static class_2487 comparable(class_2680 state, class_2487 saved) {
		// Returns the same saved instance untouched when there is no API, no data, or
		// state.method_31709() is false.
		if (API == null || saved == null || !state.method_31709()) return saved;

		// The probe sits at a fixed position and only its class and behaviours are consulted,
		// never its saved data.
		class_2586 probe = SavedBlockData.fresh(state, class_2338.field_10980);
		class_2487 result = saved.method_10553();

		if (API.kinetic.isInstance(probe)) result.method_10551("NeedsSpeedUpdate");
		if (probe.getClass().getName().equals("com.simibubi.create.content.logistics.depot.EjectorBlockEntity")) {
			result.method_68568("Lid").method_10551("Force");
		}

		String nativeType = probe.getClass().getName();
		if (nativeType.equals("com.simibubi.create.content.redstone.thresholdSwitch.ThresholdSwitchBlockEntity")) {
			for (String key : List.of("CurrentAmount", "CurrentMinAmount", "CurrentMaxAmount")) result.method_10551(key);
		}
		if (nativeType.equals("com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity")
				|| nativeType.equals("com.simibubi.create.content.fluids.tank.FluidTankBlockEntity")) {
			result.method_10551("LastKnownPos");
		}
		if (nativeType.equals("com.simibubi.create.content.kinetics.belt.BeltBlockEntity")) {
			for (String key : List.of("Controller", "IsController", "Length", "Index")) result.method_10551(key);
			class_2487 inventory = result.method_68568("Inventory");
			// Inventory is dropped only when its keys are a subset of Items and PositiveOrder and
			// Items is missing or an empty list. For example, a tag holding only PositiveOrder is
			// dropped, while any other key keeps it.
			if (Set.of("Items", "PositiveOrder").containsAll(inventory.method_10541()) && (!inventory.method_10545("Items")
					|| inventory.method_10580("Items") instanceof class_2499 items && items.isEmpty())) {
				result.method_10551("Inventory");
			}
		}
		if (API.link.isInstance(probe)) result.method_10551("Transmitter");

		if (API.basin.isInstance(probe)) {
			for (String key : List.of("InputTanks", "OutputTanks")) {
				// Type 10 picks compound entries, which is why each one is cast before Level is
				// removed.
				for (class_2520 value : Nbt.list(result, key, 10)) ((class_2487) value).method_10551("Level");
			}
		}

		// Side connections are trimmed only when the probe has a FluidTransportBehaviour. A
		// reflective failure leaves the result as trimmed up to that point.
		try {
			Class<?> behaviours = Integrations.load("com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour");
			Class<?> behaviourType = Integrations.load("com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType");
			Class<?> transport = Integrations.load("com.simibubi.create.content.fluids.FluidTransportBehaviour");
			if (behaviours.getMethod("get", class_2586.class, behaviourType)
					.invoke(null, probe, transport.getField("TYPE").get(null)) != null) {
				for (class_2350 side : class_2350.values()) {
					String key = side.method_10151();
					class_2487 connection = result.method_68568(key);
					class_2487 open = connection.method_68568("OpenEnd");
					// An OpenEnd holding nothing beyond Location and Pulling is removed. The
					// Nbt.has check below then drops a side key only if it was stored as a
					// compound and is now empty.
					if (Nbt.has(connection, "OpenEnd", 10) && Set.of("Location", "Pulling").containsAll(open.method_10541())) {
						connection.method_10551("OpenEnd");
					}
					if (Nbt.has(result, key, 10) && connection.method_33133()) result.method_10551(key);
				}
			}
		} catch (ReflectiveOperationException ignored) {
		}
		return result;
	}

	/**
	 * Returns null without an API, or when the type has neither a registered writer nor the
	 * partial interface. Otherwise it returns a tag carrying the source's id and no x, y or z. Any
	 * reflective or runtime failure is rethrown as IllegalArgumentException("data_adapter").
	 */
	static class_2487 select(SchematicData.Cell cell, class_2487 source, PlacementTransform placement, boolean contents,
			class_7225.class_7874 registries) {
		if (API == null) return null;
		try {
			class_2586 probe = SavedBlockData.fresh(cell.state(), cell.position());
			Object writer = API.get.invoke(API.writers, probe.method_11017());
			if (writer == null && !API.partial.isInstance(probe)) return null;
			// Loading the source at the cell's position lets the writer emit from real saved
			// state. With contents the full source is carried; without them, only what the writer
			// or writeSafe produces.
			probe.method_58690(Port26.input(ImportSupport.at(source, cell.position()), registries));
			class_2487 schematic;
			if (contents) {
				schematic = source.method_10553();
			} else {
				schematic = new class_2487();
				if (writer != null) API.writeRegistered.invoke(writer, probe, schematic, registries);
				else API.writePartial.invoke(probe, schematic, registries);
			}
			if (!contents) CreateRequirements.preserveRequiredItems(cell.state(), probe, source, schematic, registries);
			// A second entity for the transformed state receives the prepared tag, so the
			// transform acts on it and not on the probe.
			class_2586 placed = SavedBlockData.fresh(BlockTransforms.apply(cell.state(), placement), cell.position());
			placed.method_58690(Port26.input(ImportSupport.at(schematic, cell.position()), registries));
			// Mirroring on both axes equals a half turn.
			int quarterTurns = placement.quarterTurns();
			class_2415 mirror = class_2415.field_11302;
			// For example, 3 turns with both mirrors becomes (3 + 2) % 4 = 1 with no mirror. A
			// single mirror passes field_11301 or field_11300 with the turns unchanged.
			if (placement.mirrorX() && placement.mirrorZ()) quarterTurns = (quarterTurns + 2) % 4;
			else if (placement.mirrorX()) mirror = class_2415.field_11301;
			else if (placement.mirrorZ()) mirror = class_2415.field_11300;
			Object transform = API.transform.newInstance(new class_2338(placement.anchor().x(), placement.anchor().y(),
				placement.anchor().z()), class_2350.class_2351.field_11052, class_2470.values()[quarterTurns], mirror);
			API.apply.invoke(transform, placed);
			// The tag is rebuilt from the transformed entity, which is why preserveRequiredItems
			// runs a second time below.
			if (contents) schematic = Port26.save(registries, placed::method_38243);
			else {
				schematic = new class_2487();
				if (writer != null) API.writeRegistered.invoke(writer, placed, schematic, registries);
				else API.writePartial.invoke(placed, schematic, registries);
			}
			if (!contents) CreateRequirements.preserveRequiredItems(cell.state(), probe, source, schematic, registries);
			// The id comes from the source, or "" if absent, and the position keys are removed
			// from the output.
			schematic.method_10582("id", source.method_68564("id", ""));
			for (String key : List.of("x", "y", "z")) schematic.method_10551(key);
			return schematic;
		} catch (ReflectiveOperationException | RuntimeException exception) {
			throw new IllegalArgumentException("data_adapter", exception);
		}
	}

	private record Api(Class<?> partial, Method writePartial, Object writers, Method get, Method writeRegistered,
			Constructor<?> transform, Method apply, Class<?> kinetic, Class<?> link, Class<?> basin) {
		/**
		 * ClassNotFoundException must be caught before its parent ReflectiveOperationException. A
		 * missing class returns null quietly, while other lookup or linkage failures are logged
		 * first.
		 */
		static Api find() {
			try {
				Class<?> partial = Integrations.load("com.simibubi.create.api.schematic.nbt.PartialSafeNBT");
				Class<?> registry = Integrations.load("com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry");
				Class<?> writer = Integrations.load("com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry$SafeNbtWriter");
				Class<?> simple = Integrations.load("com.simibubi.create.api.registry.SimpleRegistry");
				Class<?> transform = Integrations.load("com.simibubi.create.content.contraptions.StructureTransform");
				return new Api(partial, partial.getMethod("writeSafe", class_2487.class, class_7225.class_7874.class),
					registry.getField("REGISTRY").get(null), simple.getMethod("get", Object.class),
					writer.getMethod("writeSafe", class_2586.class, class_2487.class, class_7225.class_7874.class),
					transform.getConstructor(class_2338.class, class_2350.class_2351.class, class_2470.class, class_2415.class),
					transform.getMethod("apply", class_2586.class),
					Integrations.load("com.simibubi.create.content.kinetics.base.KineticBlockEntity"),
					Integrations.load("com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity"),
					Integrations.load("com.simibubi.create.content.processing.basin.BasinBlockEntity"));
			} catch (ClassNotFoundException ignored) {
				return null;
			} catch (ReflectiveOperationException | LinkageError exception) {
				NorlaVio.LOGGER.warn(
					"Create schematic contract is unavailable; saved data will require an explicit decision", exception);
				return null;
			}
		}
	}
}
