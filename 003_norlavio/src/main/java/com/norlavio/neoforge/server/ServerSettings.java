/*
 * Holds the server work and history limits as range-checked integer settings, plus the schematic
 * sending policy, all in static state. load first resets every value to its default and the policy
 * to EVERYONE. It then reads the properties file, or writes one with the defaults when none
 * exists. Other code reads the results through IntValue.get and sendingPolicy. Each IntValue adds
 * itself to VALUES as the static fields initialize, which is how load reaches every setting
 * without naming them.
 */
package com.norlavio.neoforge.server;

import com.norlavio.core.SendingPolicy;
import com.norlavio.neoforge.NorlaVio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Server limits and the sending policy, loaded from a properties file in the world's serverconfig
 * folder that is created with defaults when missing.
 */
public final class ServerSettings {
    /**
     * VALUES must be declared before the IntValue fields: static initializers run in source order,
     * so value() would otherwise add to a null list during class initialization.
     */
    private static final List<IntValue> VALUES = new ArrayList<>();
    /**
     * Arguments are key, default, minimum and maximum, with inclusive bounds; creativeTickMicros
     * starts at 4000 and accepts 250 through 25000.
     */
    public static final IntValue TICK_MICROS = value("creativeTickMicros", 4000, 250, 25_000);
    public static final IntValue TICK_STEPS = value("creativeStepsPerTick", 8192, 64, 1_000_000);
    public static final IntValue HISTORY_MIB = value("creativeHistoryMiB", 64, 1, 1024);
    public static final IntValue GLOBAL_HISTORY_MIB = value("globalCreativeHistoryMiB", 512, 1, 4096);
    /**
     * The maximum equals the default here, so the file can only lower this rate.
     */
    public static final IntValue SURVIVAL_RATE = value("survivalMaxGroupsPerSecond", 200, 1, 200);
    public static final IntValue SURVIVAL_MICROS = value("survivalTickMicros", 2000, 250, 25_000);

    private static final String SENDING_KEY = "schematicSending";
    /** An unrecognizable saved value falls back to operators rather than everyone. */
    private static final SendingPolicy INVALID = SendingPolicy.OPERATORS;

    /**
     * volatile so that a policy set by load is visible to threads that later call sendingPolicy;
     * it is EVERYONE until load runs.
     */
    private static volatile SendingPolicy sending = SendingPolicy.EVERYONE;

    public static SendingPolicy sendingPolicy() {
        return sending;
    }

    /**
     * A single setting whose value starts at its fallback and is changed only by load.
     */
    public static final class IntValue {
        private final String key;
        private final int fallback;
        private final int min;
        private final int max;
        private int value;

        private IntValue(String key, int fallback, int min, int max) {
            this.key = key;
            this.fallback = fallback;
            this.min = min;
            this.max = max;
            this.value = fallback;
        }

        public int get() {
            return value;
        }
    }

    private static IntValue value(String key, int fallback, int min, int max) {
        var value = new IntValue(key, fallback, min, max);
        VALUES.add(value);
        return value;
    }

    public static void load(MinecraftServer server) {
        var file = server.method_27050(class_5218.field_24188).resolve("serverconfig/norlavio-server.properties");
        var properties = new Properties();
        boolean existed = false;
        // Resetting first means a reload does not keep an earlier value for a key that is now
        // missing or invalid.
        for (var entry : VALUES) entry.value = entry.fallback;
        sending = SendingPolicy.EVERYONE;
        try {
            if (Files.exists(file)) {
                existed = true;
                try (var reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
                for (var entry : VALUES) {
                    var raw = properties.getProperty(entry.key);
                    if (raw == null) continue;
                    try {
                        var parsed = Integer.parseInt(raw);
                        // An out-of-range number throws the same exception type as a parse failure
                        // (NumberFormatException is a subclass), so both keep the default. For
                        // example, creativeStepsPerTick=50 is below 64 and leaves 8192.
                        if (parsed < entry.min || parsed > entry.max) throw new IllegalArgumentException();
                        entry.value = parsed;
                    } catch (IllegalArgumentException invalid) {
                        NorlaVio.LOGGER.warn("Invalid setting {}; using {}. Original file retained.",
                            entry.key, entry.fallback);
                    }
                }
                // A missing key keeps EVERYONE, and a value that SendingPolicy.parse rejects falls
                // back to OPERATORS.
                var raw = properties.getProperty(SENDING_KEY);
                if (raw != null) {
                    var policy = SendingPolicy.parse(raw);
                    if (policy == null) {
                        NorlaVio.LOGGER.error(
                            "Invalid schematicSending setting '{}'; use everyone, operators or nobody. Using operators.", raw);
                    }
                    sending = policy != null ? policy : INVALID;
                }
            } else {
                // A new file lists every integer setting at its default, with sending set to
                // everyone.
                for (var entry : VALUES) properties.setProperty(entry.key, Integer.toString(entry.fallback));
                properties.setProperty(SENDING_KEY, "everyone");
                Files.createDirectories(file.getParent());
                // CREATE_NEW fails if the file appeared after the exists check; the catch then
                // logs and the defaults stay in force.
                try (var writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE_NEW)) {
                    properties.store(writer, "Simple Schematics server work and history limits. "
                        + "Rates are groups per game second; time budgets are microseconds per tick. "
                        + "schematicSending is everyone, operators (permission level 2) or nobody.");
                }
            }
        } catch (Exception ex) {
            NorlaVio.LOGGER.error("Could not read Simple Schematics server settings; using bounded defaults", ex);
            // Integer settings parsed before the failure keep their values, and a failure while
            // creating a new file leaves the policy at EVERYONE.
            if (existed) sending = INVALID; // a failed read of an EXISTING file is never 'everyone'
        }
    }

    private ServerSettings() {
    }
}
