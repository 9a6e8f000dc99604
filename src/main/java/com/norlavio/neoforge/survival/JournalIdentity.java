/*
 * Describes a saved build journal whose fields are checked on construction and stored as a
 * versioned NBT compound. It also builds a runtime compound and gives a SHA-256 fingerprint of any
 * NBT tag. save and read mirror each other for schema 1. hash walks the tag through canonical,
 * which writes compound keys in sorted order. It returns lowercase 64-digit hex, which is the
 * shape the constructor demands for planHash and runtimeHash.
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

import net.minecraft.SharedConstants;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public record JournalIdentity(UUID id, UUID owner, String dimension, String name, long created,
        String planHash, String runtimeHash, int operations) {
    public JournalIdentity {
        Objects.requireNonNull(id);
        Objects.requireNonNull(owner);
        // Each hash must be exactly 64 lowercase hex digits, as hash() emits, so uppercase or
        // truncated digests are rejected. Names over 256 characters and dimensions that Identifier
        // cannot parse also fail.
        if (!planHash.matches("[0-9a-f]{64}") || !runtimeHash.matches("[0-9a-f]{64}") || operations < 0 || name.length() > 256
                || Identifier.tryParse(dimension) == null) {
            throw new IllegalArgumentException("Invalid journal identity");
        }
    }

    public CompoundTag save() {
        CompoundTag n = new CompoundTag();
        // read() accepts only schema 1, so changing the layout means bumping this number and
        // teaching read the new value.
        n.putInt("Schema", 1);
        Nbt.putUuid(n, "Id", id);
        Nbt.putUuid(n, "Owner", owner);
        n.putString("Dimension", dimension);
        n.putString("Name", name);
        n.putLong("Created", created);
        n.putString("PlanHash", planHash);
        n.putString("RuntimeHash", runtimeHash);
        n.putInt("Operations", operations);
        return n;
    }

    public static JournalIdentity read(CompoundTag n) {
        // Only the two UUIDs, Created and Operations are type-checked here. Missing strings fall
        // back to "", and the constructor then rejects a "" hash because it is not 64 digits long.
        if (n.getIntOr("Schema", 0) != 1 || !Nbt.hasUuid(n, "Id") || !Nbt.hasUuid(n, "Owner") || !Nbt.has(n, "Created", Tag.TAG_LONG)
                || !Nbt.has(n, "Operations", Tag.TAG_INT)) {
            throw new IllegalArgumentException("Unsupported journal identity");
        }
        return new JournalIdentity(Nbt.uuid(n, "Id"), Nbt.uuid(n, "Owner"), n.getStringOr("Dimension", ""), n.getStringOr("Name", ""),
                n.getLongOr("Created", 0), n.getStringOr("PlanHash", ""), n.getStringOr("RuntimeHash", ""), n.getIntOr("Operations", 0));
    }

    /**
     * hash() covers every key in this compound, so a change in data version, contract number or
     * any listed mod version yields a different fingerprint.
     */
    public static CompoundTag runtime() {
        CompoundTag n = new CompoundTag();
        n.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        n.putInt("SurvivalContract", 9);
        n.put("Mods", RuntimeMods.versions());
        return n;
    }

    public static String hash(Tag tag) {
        try {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Bytes reach only the digest and the null stream discards them, so no serialized copy
            // is kept in memory.
            try (DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest))) {
                canonical(tag, out);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException ex) {
            throw new IllegalStateException("Cannot fingerprint job data", ex);
        }
    }

    // Writes the tag in a stable form (compound keys sorted) so equal data always hashes the same.
    private static void canonical(Tag tag, DataOutput out) throws IOException {
        // Every value is prefixed with its type id, so an int 1 and a long 1 hash differently.
        out.writeByte(tag.getId());
        switch (tag.getId()) {
            case Tag.TAG_END -> {
            }
            case Tag.TAG_BYTE -> out.writeByte(((NumericTag) tag).byteValue());
            case Tag.TAG_SHORT -> out.writeShort(((NumericTag) tag).shortValue());
            case Tag.TAG_INT -> out.writeInt(((NumericTag) tag).intValue());
            case Tag.TAG_LONG -> out.writeLong(((NumericTag) tag).longValue());
            // Raw bits keep -0.0 distinct from 0.0 and preserve NaN payloads, so the hash follows
            // the exact stored bits.
            case Tag.TAG_FLOAT -> out.writeInt(Float.floatToRawIntBits(((NumericTag) tag).floatValue()));
            case Tag.TAG_DOUBLE -> out.writeLong(Double.doubleToRawLongBits(((NumericTag) tag).doubleValue()));
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] values = ((ByteArrayTag) tag).getAsByteArray();
                out.writeInt(values.length);
                out.write(values);
            }
            // writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes, and
            // hash() turns that into IllegalStateException.
            case Tag.TAG_STRING -> out.writeUTF(((StringTag) tag).value());
            case Tag.TAG_LIST -> {
                ListTag list = (ListTag) tag;
                // Element type and size come before the entries, which keep list order, so even an
                // empty list adds bytes.
                out.writeByte(Nbt.elementType(list));
                out.writeInt(list.size());
                for (Tag entry : list) canonical(entry, out);
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = (CompoundTag) tag;
                // Sorting keys makes insertion order irrelevant: {b:1, a:2} and {a:2, b:1} both
                // emit a then b.
                TreeSet<String> keys = new TreeSet<>(compound.keySet());
                out.writeInt(keys.size());
                for (String key : keys) {
                    out.writeUTF(key);
                    canonical(compound.get(key), out);
                }
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] values = ((IntArrayTag) tag).getAsIntArray();
                out.writeInt(values.length);
                for (int v : values) out.writeInt(v);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] values = ((LongArrayTag) tag).getAsLongArray();
                out.writeInt(values.length);
                for (long v : values) out.writeLong(v);
            }
            // Ends up as IllegalStateException from hash(), not a silent skip.
            default -> throw new IOException("Unknown NBT type");
        }
    }
}
