/*
 * Holds a journal's validated identity and saves and reads it as a schema-1 compound tag. It also
 * builds a tag describing the running game and its mods, and fingerprints any tag with SHA-256.
 * Hashes come out as 64 lowercase hex digits, which is exactly the form the constructor demands
 * for planHash and runtimeHash. The fingerprint encodes a tag deterministically, so equal content
 * gives equal hashes whatever order the keys were inserted in.
 */
package com.norlavio.neoforge.survival;

import com.norlavio.neoforge.Nbt;
import com.norlavio.platform.RuntimeMods;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.class_155;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2495;
import net.minecraft.class_2499;
import net.minecraft.class_2501;
import net.minecraft.class_2514;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2960;

public record JournalIdentity(UUID id, UUID owner, String dimension, String name, long created, String planHash, String runtimeHash, int operations) {
	public JournalIdentity {
		Objects.requireNonNull(id);
		Objects.requireNonNull(owner);
		// Null hash or name strings fail here with a NullPointerException. The name may be empty
		// but no longer than 256 characters, and the dimension must be accepted by the identifier
		// parser.
		if (!planHash.matches("[0-9a-f]{64}") || !runtimeHash.matches("[0-9a-f]{64}") || operations < 0 || name.length() > 256
			|| class_2960.method_12829(dimension) == null) throw new IllegalArgumentException("Invalid journal identity");
	}

	public class_2487 save() {
		var tag = new class_2487();
		tag.method_10569("Schema", 1);
		Nbt.putUuid(tag, "Id", id);
		Nbt.putUuid(tag, "Owner", owner);
		tag.method_10582("Dimension", dimension);
		tag.method_10582("Name", name);
		tag.method_10544("Created", created);
		tag.method_10582("PlanHash", planHash);
		tag.method_10582("RuntimeHash", runtimeHash);
		tag.method_10569("Operations", operations);
		return tag;
	}

	public static JournalIdentity read(class_2487 tag) {
		// Only the numeric and UUID fields are type-checked here. Missing strings default to
		// empty, so absent hashes are then rejected by the constructor with a different message.
		if (tag.method_68083("Schema", 0) != 1 || !Nbt.hasUuid(tag, "Id") || !Nbt.hasUuid(tag, "Owner") || !Nbt.has(tag, "Created", 4) || !Nbt.has(tag, "Operations", 3))
			throw new IllegalArgumentException("Unsupported journal identity");
		return new JournalIdentity(Nbt.uuid(tag, "Id"), Nbt.uuid(tag, "Owner"), tag.method_68564("Dimension", ""), tag.method_68564("Name", ""), tag.method_68080("Created", 0L),
			tag.method_68564("PlanHash", ""), tag.method_68564("RuntimeHash", ""), tag.method_68083("Operations", 0));
	}

	public static class_2487 runtime() {
		var tag = new class_2487();
		tag.method_10569("DataVersion", class_155.method_16673().comp_4026().comp_4038());
		// Changing this contract number or any mod version changes the hash of this tag.
		tag.method_10569("SurvivalContract", 9);
		tag.method_10566("Mods", RuntimeMods.versions());
		return tag;
	}

	public static String hash(class_2520 tag) {
		try {
			var digest = MessageDigest.getInstance("SHA-256");
			// The null stream discards the bytes, so only the digest ever sees them.
			try (var out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
				canonical(tag, out);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (IOException | NoSuchAlgorithmException ex) {
			// An over-long string passed to writeUTF also ends up here, because its
			// UTFDataFormatException is an IOException.
			throw new IllegalStateException("Cannot fingerprint job data", ex);
		}
	}

	// Writes the tag deterministically: type id first, compound keys in sorted order.
	private static void canonical(class_2520 tag, DataOutput out) throws IOException {
		out.writeByte(tag.method_10711());
		switch (tag.method_10711()) {
			case 0 -> { }
			case 1 -> out.writeByte(((class_2514) tag).method_10698());
			case 2 -> out.writeShort(((class_2514) tag).method_10696());
			case 3 -> out.writeInt(((class_2514) tag).method_10701());
			case 4 -> out.writeLong(((class_2514) tag).method_10699());
			// Raw bit patterns keep distinct NaN payloads and negative zero apart.
			case 5 -> out.writeInt(Float.floatToRawIntBits(((class_2514) tag).method_10700()));
			case 6 -> out.writeLong(Double.doubleToRawLongBits(((class_2514) tag).method_10697()));
			case 7 -> {
				var values = ((class_2479) tag).method_10521();
				out.writeInt(values.length);
				out.write(values);
			}
			case 8 -> out.writeUTF(((class_2519) tag).comp_3831());
			case 9 -> {
				var list = (class_2499) tag;
				// The element type is written before the size, so empty lists of different types
				// hash differently.
				out.writeByte(Nbt.elementType(list));
				out.writeInt(list.size());
				for (var entry : list) canonical(entry, out);
			}
			case 10 -> {
				var compound = (class_2487) tag;
				// TreeSet orders keys by String natural order, so keys inserted as b then a are
				// always written a then b.
				var keys = new TreeSet<>(compound.method_10541());
				out.writeInt(keys.size());
				for (var key : keys) {
					out.writeUTF(key);
					canonical(compound.method_10580(key), out);
				}
			}
			case 11 -> {
				var values = ((class_2495) tag).method_10588();
				out.writeInt(values.length);
				for (var v : values) out.writeInt(v);
			}
			case 12 -> {
				var values = ((class_2501) tag).method_10615();
				out.writeInt(values.length);
				for (var v : values) out.writeLong(v);
			}
			// A type outside 0 to 12 aborts the whole hash.
			default -> throw new IOException("Unknown NBT type");
		}
	}
}
