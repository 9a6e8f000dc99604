/*
 * Loads world-scoped settings from serverconfig/norlavio-server.properties under the world root:
 * integer limits, each an IntValue registered in VALUES during static initialization, plus three
 * volatile policy and flag fields. Each load first resets everything to defaults. If the file
 * exists, each key that parses and is in range overrides its default, and a bad value is logged
 * and leaves the default. If the file is absent, a new one is written holding every default.
 * Readers see the file's values only after load has run, and a reload drops any line removed since
 * the last one.
 */
package com.norlavio.neoforge.server;

import com.norlavio.core.CaptureAccess;
import com.norlavio.core.SendingPolicy;
import com.norlavio.neoforge.NorlaVio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** World-owned server limits and access settings, read from the world's serverconfig folder. */
public final class ServerSettings {
    /**
     * Must be declared above the IntValue constants, because static fields initialize in textual
     * order and value() adds each constant to this list as it is created.
     */
    private static final List<IntValue> VALUES = new ArrayList<>();

    /**
     * Arguments are key, default, then inclusive min and max; for example creativeTickMicros=30000
     * is above 25000, so it is rejected and 4000 stays in use.
     */
    public static final IntValue TICK_MICROS = value("creativeTickMicros", 4_000, 250, 25_000);
    public static final IntValue TICK_STEPS = value("creativeStepsPerTick", 8_192, 64, 1_000_000);
    public static final IntValue HISTORY_MIB = value("creativeHistoryMiB", 64, 1, 1024);
    public static final IntValue GLOBAL_HISTORY_MIB = value("globalCreativeHistoryMiB", 512, 1, 4096);
    public static final IntValue SURVIVAL_RATE = value("survivalMaxGroupsPerSecond", 200, 1, 200);
    public static final IntValue SURVIVAL_MICROS = value("survivalTickMicros", 2_000, 250, 25_000);
    /** The least time between paid groups; 0 means no minimum. */
    public static final IntValue SURVIVAL_MIN_SECONDS = value("survivalMinSecondsPerGroup", 0, 0, 3600);

    private static final String SENDING_KEY = "schematicSending";
    private static final String AUTO_RESUME_KEY = "printerAutoResume";
    private static final String CAPTURE_KEY = "captureAccess";
    /**
     * Used for schematicSending when its value cannot be parsed or an existing file fails to load,
     * so sending is limited to operators instead of the everyone default.
     */
    private static final SendingPolicy INVALID = SendingPolicy.OPERATORS;

    /**
     * Volatile, so values written by a reload are visible to readers on other threads.
     */
    private static volatile SendingPolicy sending = SendingPolicy.EVERYONE;
    private static volatile boolean autoResume;
    private static volatile CaptureAccess capture = CaptureAccess.OPERATORS;

    public static SendingPolicy sendingPolicy() { return sending; }
    public static boolean printerAutoResume() { return autoResume; }
    public static CaptureAccess captureAccess() { return capture; }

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

        public int get() { return value; }
    }

    private static IntValue value(String key, int fallback, int min, int max) {
        IntValue value = new IntValue(key, fallback, min, max);
        VALUES.add(value);
        return value;
    }

    public static void load(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/norlavio-server.properties");
        Properties properties = new Properties();
        boolean existed = false;
        // Resetting first means a key removed from the file, or made invalid, returns to its
        // default instead of keeping the previous load's value.
        for (IntValue value : VALUES) value.value = value.fallback;
        sending = SendingPolicy.EVERYONE;
        autoResume = false;
        capture = CaptureAccess.OPERATORS;
        try {
            if (Files.exists(file)) {
                existed = true;
                try (var reader = Files.newBufferedReader(file)) { properties.load(reader); }
                missing(properties);
                for (IntValue value : VALUES) {
                    String raw = properties.getProperty(value.key);
                    if (raw == null) continue;
                    try {
                        int parsed = Integer.parseInt(raw);
                        // An out-of-range number goes to the same catch as a parse failure, since
                        // NumberFormatException is an IllegalArgumentException; both log the key
                        // and keep the default.
                        if (parsed < value.min || parsed > value.max) throw new IllegalArgumentException();
                        value.value = parsed;
                    } catch (IllegalArgumentException invalid) {
                        NorlaVio.LOGGER.warn("Invalid setting {}; using {}. Original file retained.",
                                value.key, value.fallback);
                    }
                }
                String raw = properties.getProperty(SENDING_KEY);
                if (raw != null) {
                    SendingPolicy parsed = SendingPolicy.parse(raw);
                    if (parsed == null) NorlaVio.LOGGER.error(
                            "Invalid schematicSending setting '{}'; use everyone, operators or nobody. Using operators.", raw);
                    // A present but unreadable value gives operators-only, while a missing line
                    // keeps everyone.
                    sending = parsed != null ? parsed : INVALID;
                }
                String resume = properties.getProperty(AUTO_RESUME_KEY);
                if (resume != null) {
                    // Case and surrounding spaces are ignored, so " TRUE " enables it; any other
                    // text, such as yes, is logged and leaves false.
                    String normalized = resume.trim().toLowerCase(Locale.ROOT);
                    if (normalized.equals("true") || normalized.equals("false")) autoResume = normalized.equals("true");
                    else NorlaVio.LOGGER.warn("Invalid setting {}; using false. Original file retained.",
                            AUTO_RESUME_KEY);
                }
                String access = properties.getProperty(CAPTURE_KEY);
                if (access != null) {
                    CaptureAccess parsed = CaptureAccess.parse(access);
                    if (parsed == null) NorlaVio.LOGGER.error(
                            "Invalid captureAccess setting '{}'; use operators or everyone. Using operators.",
                            access);
                    // An unknown value falls back to operators, the same as the default.
                    capture = parsed != null ? parsed : CaptureAccess.OPERATORS;
                }
            } else {
                // These written defaults match the reset values above and the lines missing()
                // reports.
                for (IntValue value : VALUES) properties.setProperty(value.key, Integer.toString(value.fallback));
                properties.setProperty(SENDING_KEY, "everyone");
                properties.setProperty(AUTO_RESUME_KEY, "false");
                properties.setProperty(CAPTURE_KEY, "operators");
                Files.createDirectories(file.getParent());
                // CREATE_NEW fails if the file already exists by now; that exception reaches the
                // catch with existed still false, so sending stays everyone.
                try (var writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE_NEW)) {
                    properties.store(writer, "Simple Schematics server work and history limits. "
                            + "Rates are groups per game second; time budgets are microseconds per tick. "
                            + "survivalMinSecondsPerGroup is the least time between paid groups (0 = no minimum). "
                            + "schematicSending is everyone, operators (permission level 2) or nobody. "
                            + "printerAutoResume is true or false. captureAccess is operators or everyone.");
                }
            }
        } catch (Exception exception) {
            NorlaVio.LOGGER.error("Could not read Simple Schematics server settings; using bounded defaults", exception);
            // Only a failure with an existing file limits sending to operators; a failure while
            // creating a fresh file keeps the defaults.
            if (existed) sending = INVALID;
        }
    }

    /**
     * Collects each known key absent from the file as a key=value line with its default, and logs
     * them together; nothing is logged when all are present.
     */
    private static void missing(Properties properties) {
        ArrayList<String> lines = new ArrayList<>();
        for (IntValue value : VALUES) {
            if (properties.getProperty(value.key) == null) lines.add(value.key + "=" + value.fallback);
        }
        for (String line : List.of(SENDING_KEY + "=everyone", AUTO_RESUME_KEY + "=false", CAPTURE_KEY + "=operators")) {
            // The key is the text before the first '=' of each default line.
            if (properties.getProperty(line.substring(0, line.indexOf('='))) == null) lines.add(line);
        }
        if (!lines.isEmpty()) {
            NorlaVio.LOGGER.info("norlavio-server.properties has no line for {}; using those defaults. "
                    + "Add the lines to change them.", String.join(", ", lines));
        }
    }

    private ServerSettings() { }
}
