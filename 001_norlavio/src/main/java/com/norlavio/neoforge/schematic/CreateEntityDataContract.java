/*
 * Checks and rewrites saved entity data for a placement. Once volume admits an entity, select
 * rejects data with keys the live entity would not save beyond a fixed allowance, or with a
 * non-empty extra-data compound. It then moves the From and To corners through the placement and
 * sorts them into minimum and maximum corners. defaultAttachments reports whether the attachments
 * hold only a default minecart controller entry; it is checked only when the MinecartController
 * class loads.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.Integrations;
import com.norlavio.neoforge.Nbt;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1688;
import net.minecraft.class_243;
import net.minecraft.class_2487;

public final class CreateEntityDataContract {
	private static final String GLUE = "com.simibubi.create.content.contraptions.glue.SuperGlueEntity";
	/**
	 * Looked up once; when false, defaultAttachments returns false for every entity.
	 */
	private static final boolean CONTROLLER = controllerPresent();

	private CreateEntityDataContract() {}

	public static boolean volume(class_1297 entity) {
		return false;
	}

	static class_2487 select(class_1297 entity, class_2487 source, PlacementTransform transform) {
		if (!volume(entity)) return null;
		// Allowed keys are those in a snapshot of the live entity, plus a fixed list of identity,
		// name, tag and extra-data keys.
		HashSet<String> known = new HashSet<>(SavedEntityData.snapshot(entity).method_10541());
		known.addAll(List.of("UUIDMost", "UUIDLeast", "Tags", "CustomName", "CustomNameVisible", "NeoForgeData",
			"ForgeData", "norlavio:entity_data", "From", "To"));
		if (!known.containsAll(source.method_10541())) throw new IllegalArgumentException("entity_adapter");
		// These compounds may appear only when empty; for example, an empty NeoForgeData passes,
		// but one with any key throws.
		for (String key : List.of("NeoForgeData", "ForgeData", "norlavio:entity_data", "neoforge:attachments")) {
			if (source.method_10545(key) && !source.method_68568(key).method_33133()) throw new IllegalArgumentException("entity_adapter");
		}

		// The transformed box must be non-degenerate and at most 64 blocks along each axis.
		class_243 from = vector(SavedEntityData.position(Nbt.list(source, "From", 6)), transform);
		class_243 to = vector(SavedEntityData.position(Nbt.list(source, "To", 6)), transform);
		if (Math.abs(from.field_1352 - to.field_1352) > 64 || Math.abs(from.field_1351 - to.field_1351) > 64
				|| Math.abs(from.field_1350 - to.field_1350) > 64
				|| from.field_1352 == to.field_1352 || from.field_1351 == to.field_1351 || from.field_1350 == to.field_1350) {
			throw new IllegalArgumentException("entity_bounds");
		}
		class_2487 result = source.method_10553();
		// Re-sorting keeps From at the low corner after mirroring: From (5,1,2) and To (3,4,7)
		// become From (3,1,2) and To (5,4,7).
		result.method_10566("From", SavedEntityData.vector(new class_243(Math.min(from.field_1352, to.field_1352),
			Math.min(from.field_1351, to.field_1351), Math.min(from.field_1350, to.field_1350))));
		result.method_10566("To", SavedEntityData.vector(new class_243(Math.max(from.field_1352, to.field_1352),
			Math.max(from.field_1351, to.field_1351), Math.max(from.field_1350, to.field_1350))));
		return result;
	}

	static boolean defaultAttachments(class_1297 entity, class_2487 source) {
		if (!CONTROLLER || !(entity instanceof class_1688)) return false;
		class_2487 attachments = source.method_68568("neoforge:attachments");
		class_2487 value = attachments.method_68568("create:minecart_controller");
		// True only when the single attachment key is create:minecart_controller and its compound
		// holds only Type, equal to NORMAL.
		return attachments.method_10541().equals(Set.of("create:minecart_controller"))
			&& value.method_10541().equals(Set.of("Type")) && value.method_68564("Type", "").equals("NORMAL");
	}

	private static boolean controllerPresent() {
		try {
			Integrations.load("com.simibubi.create.content.contraptions.minecart.capability.MinecartController");
			return true;
		} catch (ClassNotFoundException exception) {
			return false;
		}
	}

	/**
	 * Mirrors negate x or z first; then each quarter turn maps (x, z) to (-z, x). For example, (1,
	 * 0) becomes (0, 1) after one turn and (-1, 0) after two, while y is never changed.
	 */
	private static class_243 vector(class_243 value, PlacementTransform transform) {
		double x = transform.mirrorX() ? -value.field_1352 : value.field_1352;
		double z = transform.mirrorZ() ? -value.field_1350 : value.field_1350;
		for (int index = 0; index < transform.quarterTurns(); index++) {
			double old = x;
			x = -z;
			z = old;
		}
		return new class_243(x, value.field_1351, z);
	}
}
