/*
 * Identifies a survival journal by its ids, owner, dimension, name, creation time, operation count
 * and two hex hashes. Every value is validated on construction and saved in a schema-1 tag.
 * runtime builds a tag of the data version, a contract number and mod versions. hash fingerprints
 * any tag with SHA-256 over a canonical binary encoding, so tags with equal contents hash equally
 * whatever their compound key order.
 */
package com.norlavio.neoforge.survival;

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
import net.minecraft.class_2520;
import net.minecraft.class_2960;

public record JournalIdentity(UUID id, UUID owner, String dimension, String name, long created, String planHash, String runtimeHash, int operations) {
   /**
    * Both hashes must be 64 lowercase hex characters, the form hash() returns. operations must be
    * non-negative, name at most 256 characters, and dimension must parse with
    * class_2960.method_12829. Otherwise IllegalArgumentException is thrown.
    */
   public JournalIdentity(UUID id, UUID owner, String dimension, String name, long created, String planHash, String runtimeHash, int operations) {
      Objects.requireNonNull(id);
      Objects.requireNonNull(owner);
      if (planHash.matches("[0-9a-f]{64}") && runtimeHash.matches("[0-9a-f]{64}") && operations >= 0 && name.length() <= 256 && class_2960.method_12829(dimension) != null) {
         this.id = id;
         this.owner = owner;
         this.dimension = dimension;
         this.name = name;
         this.created = created;
         this.planHash = planHash;
         this.runtimeHash = runtimeHash;
         this.operations = operations;
      } else {
         throw new IllegalArgumentException("Invalid journal identity");
      }
   }

   public class_2487 save() {
      class_2487 tag = new class_2487();
      tag.method_10569("Schema", 1);
      tag.method_25927("Id", this.id);
      tag.method_25927("Owner", this.owner);
      tag.method_10582("Dimension", this.dimension);
      tag.method_10582("Name", this.name);
      tag.method_10544("Created", this.created);
      tag.method_10582("PlanHash", this.planHash);
      tag.method_10582("RuntimeHash", this.runtimeHash);
      tag.method_10569("Operations", this.operations);
      return tag;
   }

   public static JournalIdentity read(class_2487 tag) {
      // Only the schema and the Id, Owner, Created and Operations entries are type-checked here;
      // the string fields are left to the constructor's rules.
      if (tag.method_10550("Schema") == 1 && tag.method_25928("Id") && tag.method_25928("Owner") && tag.method_10573("Created", 4) && tag.method_10573("Operations", 3)) {
         return new JournalIdentity(tag.method_25926("Id"), tag.method_25926("Owner"), tag.method_10558("Dimension"), tag.method_10558("Name"), tag.method_10537("Created"), tag.method_10558("PlanHash"), tag.method_10558("RuntimeHash"), tag.method_10550("Operations"));
      } else {
         throw new IllegalArgumentException("Unsupported journal identity");
      }
   }

   /**
    * Changing the data version, the contract number or any mod version changes this tag and so its
    * hash.
    */
   public static class_2487 runtime() {
      class_2487 tag = new class_2487();
      tag.method_10569("DataVersion", class_155.method_16673().method_37912().method_38494());
      tag.method_10569("SurvivalContract", 9);
      tag.method_10566("Mods", RuntimeMods.versions());
      return tag;
   }

   /**
    * The digest stream sends its bytes nowhere, so only the digest sees them. IOException and
    * NoSuchAlgorithmException are wrapped in IllegalStateException.
    */
   public static String hash(class_2520 tag) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         DataOutputStream out = new DataOutputStream(new DigestOutputStream(OutputStream.nullOutputStream(), digest));

         try {
            canonical(tag, out);
         } catch (Throwable failure) {
            try {
               out.close();
            } catch (Throwable suppressed) {
               failure.addSuppressed(suppressed);
            }

            throw failure;
         }

         out.close();
         // A 32-byte SHA-256 digest becomes 64 lowercase hex characters, which matches the
         // constructor's pattern.
         return HexFormat.of().formatHex(digest.digest());
      } catch (IOException | NoSuchAlgorithmException ex) {
         throw new IllegalStateException("Cannot fingerprint job data", ex);
      }
   }

   // Order-independent encoding: compound keys are written sorted.
   private static void canonical(class_2520 tag, DataOutput out) throws IOException {
      // Each value starts with its type byte, and arrays, lists and compounds carry a count, so
      // different trees cannot produce the same byte stream.
      out.writeByte(tag.method_10711());
      switch(tag.method_10711()) {
      case 0:
         break;
      case 1:
         out.writeByte(((class_2514)tag).method_10698());
         break;
      case 2:
         out.writeShort(((class_2514)tag).method_10696());
         break;
      case 3:
         out.writeInt(((class_2514)tag).method_10701());
         break;
      case 4:
         out.writeLong(((class_2514)tag).method_10699());
         break;
      case 5:
         // Raw bits keep values such as -0.0 and 0.0 apart.
         out.writeInt(Float.floatToRawIntBits(((class_2514)tag).method_10700()));
         break;
      case 6:
         out.writeLong(Double.doubleToRawLongBits(((class_2514)tag).method_10697()));
         break;
      case 7:
         byte[] values = ((class_2479)tag).method_10521();
         out.writeInt(values.length);
         out.write(values);
         break;
      case 8:
         // writeUTF fails with an IOException for strings longer than 65535 encoded bytes, which
         // hash reports as IllegalStateException.
         out.writeUTF(tag.method_10714());
         break;
      case 9:
         class_2499 list = (class_2499)tag;
         out.writeByte(list.method_10601());
         out.writeInt(list.size());

         for (class_2520 entry : list) {
            canonical(entry, out);
         }
         break;
      case 10:
         class_2487 compound = (class_2487)tag;
         // Keys are sorted by natural String order, so the insertion order of a compound does not
         // affect the hash.
         TreeSet<String> keys = new TreeSet<>(compound.method_10541());
         out.writeInt(keys.size());

         for (String key : keys) {
            out.writeUTF(key);
            canonical(compound.method_10580(key), out);
         }
         break;
      case 11:
         int[] ints = ((class_2495)tag).method_10588();
         out.writeInt(ints.length);

         for (int value : ints) {
            out.writeInt(value);
         }
         break;
      case 12:
         long[] longs = ((class_2501)tag).method_10615();
         out.writeInt(longs.length);

         for (long value : longs) {
            out.writeLong(value);
         }
         break;
      default:
         // Any type id outside the cases above aborts hashing.
         throw new IOException("Unknown NBT type");
      }

   }
}
