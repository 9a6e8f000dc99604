/*
 * Sends a root tag to the reader for its detected format while making that tag's import choices
 * visible to the reader through a per-thread value. read saves the current choices, installs
 * ImportChoices.read(root), and restores the saved ones in finally, so nested reads on one thread
 * each see their own. An ArithmeticException from a reader becomes ImportException "invalid_size".
 */
package com.norlavio.neoforge.schematic;

import net.minecraft.nbt.CompoundTag;

public final class SchematicReaders {
	private SchematicReaders() {
	}

	private static final ThreadLocal<ImportChoices> CHOICES =
		ThreadLocal.withInitial(() -> ImportChoices.DEFAULT);

	static ImportChoices choices() {
		return CHOICES.get();
	}

	public static SchematicData read(CompoundTag root) {
		ImportChoices previous = CHOICES.get();
		CHOICES.set(ImportChoices.read(root));
		try {
			return switch (SchematicFormat.detect(root)) {
				case VANILLA -> new VanillaStructureReader().read(root);
				case SPONGE -> new SpongeSchematicReader().read(root);
				case LITEMATIC -> new LitematicReader().read(root);
				case LEGACY -> new LegacySchematicReader().read(root);
			};
		} catch (ArithmeticException ex) {
			throw new ImportException("invalid_size");
		} finally {
			CHOICES.set(previous);
		}
	}
}
