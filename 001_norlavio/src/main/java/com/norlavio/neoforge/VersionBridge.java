/*
 * Keeps in one class the game lookups that can differ between game versions: entity type
 * constants, compile-time feature flags, entity creation with a fixed spawn reason, the
 * colour-to-dye mapping, and small accessors for sign text, profiles, riding and list membership.
 * `Port26` calls through here for entity types, creation and dyes, so other code does not depend
 * on these calls directly.
 */
package com.norlavio.neoforge;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.class_11368;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1767;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2586;
import net.minecraft.class_2587;
import net.minecraft.class_3324;
import net.minecraft.class_3730;
import net.minecraft.class_8242;

/** Single home for Minecraft version-specific lookups and flags. */
public final class VersionBridge {

    private VersionBridge() {
    }

    /**
     * Fixed entity types that other code can compare against without naming the game's fields
     * itself.
     */
    public static final class_1299<?> PLAYER = class_1299.field_6097;
    public static final class_1299<?> PAINTING = class_1299.field_6120;
    public static final class_1299<?> ARMOR_STAND = class_1299.field_6131;
    public static final class_1299<?> ITEM_FRAME = class_1299.field_6043;
    public static final class_1299<?> GLOW_ITEM_FRAME = class_1299.field_28401;
    public static final class_1299<?> MINECART = class_1299.field_6096;
    public static final class_1299<?> CHEST_MINECART = class_1299.field_6126;
    public static final class_1299<?> FURNACE_MINECART = class_1299.field_6080;
    public static final class_1299<?> TNT_MINECART = class_1299.field_6053;
    public static final class_1299<?> HOPPER_MINECART = class_1299.field_6058;

    // Feature flags describing this Minecraft version.
    public static final boolean BEDS_WITHOUT_DATA = false;

    /**
     * These flags are compile-time constants, so code that branches on them has the unused branch
     * removed when compiled.
     */
    public static final boolean BLOCK_STATE_FIELDS_RENAMED = false;

    public static final boolean POT_SHERD_SLOTS = false;

    public static final boolean SIGN_OP_FLAG = false;

    public static final boolean HURT_BY_TIMESTAMP = true;

    public static Optional<class_1299<?>> entityType(String id) {
        return class_1299.method_5898(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends class_1297> T create(class_1299<T> type, class_1937 level) {
        // The cast is unchecked because of erasure, so the result is taken to be of the type's own
        // entity class. Both `create` overloads pass the same spawn reason, `field_52444`.
        return (T) type.method_5883(level, class_3730.field_52444);
    }

    public static Optional<class_1297> create(class_11368 input, class_1937 level) {
        // Builds the entity from saved data in `input`, with the same spawn reason as the overload
        // above; the result is empty when nothing is created.
        return class_1299.method_5892(input, level, class_3730.field_52444);
    }

    public static class_1792 dye(class_1767 color) {
        // The switch expression has no default, so it compiles only while every constant of
        // `class_1767` has a case, one for each of the 16 shown.
        return switch (color) {
            case field_7952 -> class_1802.field_8446;
            case field_7946 -> class_1802.field_8492;
            case field_7958 -> class_1802.field_8669;
            case field_7951 -> class_1802.field_8273;
            case field_7947 -> class_1802.field_8192;
            case field_7961 -> class_1802.field_8131;
            case field_7954 -> class_1802.field_8330;
            case field_7944 -> class_1802.field_8298;
            case field_7967 -> class_1802.field_8851;
            case field_7955 -> class_1802.field_8632;
            case field_7945 -> class_1802.field_8296;
            case field_7966 -> class_1802.field_8345;
            case field_7957 -> class_1802.field_8099;
            case field_7942 -> class_1802.field_8408;
            case field_7964 -> class_1802.field_8264;
            case field_7963 -> class_1802.field_8226;
        };
    }

    public static boolean isBed(class_2586 entity) {
        // A plain type test: only instances of `class_2587` count as beds.
        return entity instanceof class_2587;
    }

    public static Codec<class_8242> signText() {
        return class_8242.field_43298;
    }

    public static String name(GameProfile profile) {
        return profile.getName();
    }

    public static boolean ride(class_1297 rider, class_1297 vehicle) {
        // The second argument is always `true`; the boolean result of `method_5873` is returned
        // unchanged.
        return rider.method_5873(vehicle, true);
    }

    public static boolean ownerListed(class_3324 list, GameProfile profile) {
        // True only when `method_14650` on `method_14563()` rejects the profile and `method_14587`
        // accepts it; both conditions must hold.
        return !list.method_14563().method_14650(profile) && list.method_14587(profile);
    }

}
