/*
 * Checks whether a loaded world already holds an entity matching a saved snapshot at its
 * transformed placement. inspect builds the desired entity with SavedEntityData.preparePaid. It
 * then searches a slightly enlarged box around it for live entities of the same type at the same
 * location, and compares each candidate field by field with same. Only four entity ids are
 * supported; everything else, and any construction failure, reports "entity_unsupported".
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

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1530;
import net.minecraft.class_1531;
import net.minecraft.class_1533;
import net.minecraft.class_1534;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

/** Classifies whether a live world has the saved entity exactly where required. */
public final class EntityVerification {
	private EntityVerification() { }

	/** Empty means verified; otherwise a failure code such as "unloaded" or "entity_missing". */
	public static String inspect(class_3218 level, class_2487 wrapper, int version, PlacementTransform transform) {
		String id = wrapper.method_68568("nbt").method_68564("id", "");
		// The id is read from the raw, un-upgraded snapshot, so ids outside these four are refused
		// before any parsing work.
		if (!Set.of("minecraft:item_frame", "minecraft:glow_item_frame", "minecraft:painting", "minecraft:armor_stand").contains(id)) return "entity_unsupported";
		try {
			class_1297 desired = SavedEntityData.preparePaid(level, wrapper, version, transform, UUID.randomUUID(), UUID.randomUUID());
			if (desired == null) return "entity_unsupported";
			EntityWorld.loaded(level, desired);
			// The search box is the desired bounding box grown by 1 on each side. The filter keeps
			// only live entities of the same type for which sameLocation holds.
			List<class_1297> nearby = level.method_8333(null, desired.method_5829().method_1014(1), e -> e.method_5805() && e.method_5864() == desired.method_5864() && sameLocation(e, desired));
			for (class_1297 found : nearby) if (same(found, desired)) return "";
			// Candidates that occupy the spot but differ in data give "entity_data"; an empty spot
			// gives "entity_missing".
			return nearby.isEmpty() ? "entity_missing" : "entity_data";
		} catch (PasteException e) {
			// A PasteException whose message mentions "chunk" is reported as "unloaded"; every
			// other PasteException is reported as unsupported.
			return e.getMessage().contains("chunk") ? "unloaded" : "entity_unsupported";
		} catch (IllegalArgumentException e) {
			return "entity_unsupported";
		}
	}

	private static boolean sameLocation(class_1297 found, class_1297 desired) {
		// Two class_1530 entities match when their method_59940 values are equal. Any other pair
		// matches when method_1025 between their positions is below 0.01.
		return found instanceof class_1530 foundFixed && desired instanceof class_1530 desiredFixed
				? foundFixed.method_59940().equals(desiredFixed.method_59940())
				: found.method_19538().method_1025(desired.method_19538()) < 0.01;
	}

	private static boolean same(class_1297 found, class_1297 desired) {
		// Three shared properties must agree before any type-specific check. A pair with
		// mismatched or unlisted types returns false.
		if (found.method_5767() != desired.method_5767() || !Objects.equals(found.method_5797(), desired.method_5797()) || found.method_5807() != desired.method_5807()) return false;
		if (found instanceof class_1533 foundFrame && desired instanceof class_1533 desiredFrame) return foundFrame.method_5735() == desiredFrame.method_5735() && foundFrame.method_6934() == desiredFrame.method_6934() && class_1799.method_7973(foundFrame.method_6940(), desiredFrame.method_6940());
		if (found instanceof class_1534 foundPainting && desired instanceof class_1534 desiredPainting) return foundPainting.method_5735() == desiredPainting.method_5735() && foundPainting.method_43404().equals(desiredPainting.method_43404());
		// The rotation difference goes through class_3532.method_15393 and may differ by at most
		// 0.1. Four boolean flags and six pose values must match exactly. The six equipment slots
		// are then compared stack by stack with class_1799.method_7973.
		if (found instanceof class_1531 foundStand && desired instanceof class_1531 desiredStand) { if (Math.abs(class_3532.method_15393(foundStand.method_36454() - desiredStand.method_36454())) > 0.1f || foundStand.method_6914() != desiredStand.method_6914() || foundStand.method_6929() != desiredStand.method_6929() || foundStand.method_61489() != desiredStand.method_61489() || foundStand.method_6912() != desiredStand.method_6912() || !foundStand.method_6921().equals(desiredStand.method_6921()) || !foundStand.method_6923().equals(desiredStand.method_6923()) || !foundStand.method_6930().equals(desiredStand.method_6930()) || !foundStand.method_6903().equals(desiredStand.method_6903()) || !foundStand.method_6917().equals(desiredStand.method_6917()) || !foundStand.method_6900().equals(desiredStand.method_6900())) return false;
			for (class_1304 slot : List.of(class_1304.field_6173, class_1304.field_6171, class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169)) if (!class_1799.method_7973(foundStand.method_6118(slot), desiredStand.method_6118(slot))) return false; return true; }
		return false; }
}
