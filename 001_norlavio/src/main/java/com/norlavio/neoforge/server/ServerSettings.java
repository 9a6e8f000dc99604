/*
 * Holds server-wide tuning read from serverconfig/norlavio-server.properties, which is resolved
 * under the path that server.method_27050 returns for class_5218.field_24188. load first resets
 * every bounded integer and the three policy fields to their defaults. It then either applies an
 * existing file entry by entry, or writes a new file with all defaults and a comment that
 * describes each key. Other code reads the results through the static getters and IntValue.get. A
 * bad or out-of-range entry keeps its default and is only logged, and the shown code writes the
 * file only when it does not yet exist.
 */
package com.norlavio.neoforge.server;

import com.norlavio.core.CaptureAccess;
import com.norlavio.core.SendingPolicy;
import com.norlavio.neoforge.NorlaVio;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Bounded server-admin work and history limits; invalid entries fall back to their defaults. */
public final class ServerSettings {
  /**
   * Every IntValue adds itself here through value(), in declaration order, and load and missing
   * walk this list. This field must stay above the constants, because static initializers run top
   * to bottom and value() would otherwise add to a null list.
   */
  private static final List<IntValue> VALUES = new ArrayList<>();
  /**
   * Each entry gives the key, default, inclusive minimum and inclusive maximum. For example,
   * creativeTickMicros=300 is accepted, while 100 is below 250 and leaves 4000.
   */
  public static final IntValue TICK_MICROS =
      value("creativeTickMicros", 4000, 250, 25000),
      TICK_STEPS = value("creativeStepsPerTick", 8192, 64, 1_000_000),
      HISTORY_MIB = value("creativeHistoryMiB", 64, 1, 1024),
      GLOBAL_HISTORY_MIB = value("globalCreativeHistoryMiB", 512, 1, 4096),
      SURVIVAL_RATE = value("survivalMaxGroupsPerSecond", 200, 1, 200),
      SURVIVAL_MICROS = value("survivalTickMicros", 2000, 250, 25000);

  /** Least game time between two paid groups; zero means no minimum. */
  public static final IntValue SURVIVAL_MIN_SECONDS = value("survivalMinSecondsPerGroup", 0, 0, 3600);

  private static final String SENDING_KEY = "schematicSending";
  private static final String AUTO_RESUME_KEY = "printerAutoResume";
  private static final String CAPTURE_KEY = "captureAccess";
  /**
   * Used when a sending entry is present but cannot be parsed, or when an existing file fails to
   * load. It is stricter than the EVERYONE default used when the entry is simply absent.
   */
  private static final SendingPolicy INVALID = SendingPolicy.OPERATORS;
  /**
   * Written by load and read through the getters; volatile makes each newly assigned value visible
   * to threads that read it afterwards.
   */
  private static volatile SendingPolicy sending = SendingPolicy.EVERYONE;
  private static volatile boolean autoResume;
  private static volatile CaptureAccess capture = CaptureAccess.OPERATORS;

  /** The operator-selected schematic sending policy. */
  public static SendingPolicy sendingPolicy() {
    return sending;
  }

  /** Whether Printers resume automatically. */
  public static boolean printerAutoResume() {
    return autoResume;
  }

  /** Who may use capture features. */
  public static CaptureAccess captureAccess() {
    return capture;
  }

  /**
   * One bounded integer setting. value starts at the fallback, and load replaces it only with a
   * parsed number inside [min, max].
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
      value = fallback;
    }

    public int get() {
      return value;
    }
  }

  private static IntValue value(String key, int fallback, int min, int max) {
    IntValue value = new IntValue(key, fallback, min, max);
    VALUES.add(value);
    return value;
  }

  public static void load(MinecraftServer server) {
    Path file =
        server.method_27050(class_5218.field_24188).resolve("serverconfig/norlavio-server.properties");
    Properties properties = new Properties();
    boolean existed = false;
    // Resetting before reading means a reload with a removed or now-invalid line returns to the
    // default instead of keeping the previous load's value.
    for (IntValue value : VALUES) value.value = value.fallback;
    sending = SendingPolicy.EVERYONE;
    autoResume = false;
    capture = CaptureAccess.OPERATORS;
    try {
      if (Files.exists(file)) {
        existed = true;
        try (BufferedReader reader = Files.newBufferedReader(file)) {
          properties.load(reader);
        }
        // Only logs the keys the file lacks; the file is left as it is.
        missing(properties);
        for (IntValue value : VALUES) {
          String raw = properties.getProperty(value.key);
          if (raw == null) continue;
          try {
            int parsed = Integer.parseInt(raw);
            // Out-of-range numbers go down the same path as unparsable text, since
            // NumberFormatException is an IllegalArgumentException. For example,
            // survivalMaxGroupsPerSecond=500 exceeds 200 and keeps the default 200.
            if (parsed < value.min || parsed > value.max) throw new IllegalArgumentException();
            value.value = parsed;
          } catch (IllegalArgumentException invalid) {
            NorlaVio.LOGGER.warn(
                "Invalid setting {}; using {}. Original file retained.", value.key, value.fallback);
          }
        }
        String raw = properties.getProperty(SENDING_KEY);
        if (raw != null) {
          SendingPolicy policy = SendingPolicy.parse(raw);
          if (policy == null) {
            NorlaVio.LOGGER.error(
                "Invalid {} setting '{}'; use everyone, operators or nobody. Using operators.",
                SENDING_KEY,
                raw);
          }
          // An unknown word falls to OPERATORS, not to the EVERYONE default used for an absent
          // line.
          sending = policy != null ? policy : INVALID;
        }
        String resume = properties.getProperty(AUTO_RESUME_KEY);
        if (resume != null) {
          // Case and surrounding spaces are ignored, so " TRUE " enables auto-resume. Any other
          // word leaves it false.
          String value = resume.trim().toLowerCase(Locale.ROOT);
          if (!value.equals("true") && !value.equals("false")) {
            NorlaVio.LOGGER.warn(
                "Invalid setting {}; using false. Original file retained.", AUTO_RESUME_KEY);
          } else {
            autoResume = value.equals("true");
          }
        }
        String access = properties.getProperty(CAPTURE_KEY);
        if (access != null) {
          CaptureAccess parsed = CaptureAccess.parse(access);
          if (parsed == null) {
            NorlaVio.LOGGER.error(
                "Invalid {} setting '{}'; use operators or everyone. Using operators.",
                CAPTURE_KEY,
                access);
          }
          capture = parsed != null ? parsed : CaptureAccess.OPERATORS;
        }
      } else {
        // With no file, every default is written so operators can see all keys. CREATE_NEW makes
        // the write throw rather than overwrite if the file appears in between, and that lands in
        // the catch below.
        for (IntValue value : VALUES) {
          properties.setProperty(value.key, Integer.toString(value.fallback));
        }
        properties.setProperty(SENDING_KEY, "everyone");
        properties.setProperty(AUTO_RESUME_KEY, "false");
        properties.setProperty(CAPTURE_KEY, "operators");
        Files.createDirectories(file.getParent());
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardOpenOption.CREATE_NEW)) {
          properties.store(
              writer,
              "Simple Schematics server work and history limits. Rates are groups per game second; time budgets are microseconds per tick. "
                  + SURVIVAL_MIN_SECONDS.key
                  + " is the least time between paid groups (0 = no minimum). "
                  + SENDING_KEY
                  + " is everyone, operators (permission level 2) or nobody. "
                  + AUTO_RESUME_KEY
                  + " is true or false. "
                  + CAPTURE_KEY
                  + " is operators or everyone.");
        }
      }
    } catch (Exception ex) {
      NorlaVio.LOGGER.error(
          "Could not read Simple Schematics server settings; using bounded defaults", ex);
      // Values applied before the failure stay in place. Only a failure with an existing file
      // forces sending to OPERATORS; a failure while creating a new file keeps EVERYONE.
      if (existed) sending = INVALID;
    }
  }

  /** Logs the default lines that the settings file lacks. */
  private static void missing(Properties properties) {
    // Builds one "key=default" line for each absent key, so the log shows exactly what to add.
    ArrayList<String> lines = new ArrayList<>();
    for (IntValue value : VALUES) {
      if (properties.getProperty(value.key) == null) {
        lines.add(value.key + "=" + value.fallback);
      }
    }
    for (String line :
        List.of(
            SENDING_KEY + "=everyone", AUTO_RESUME_KEY + "=false", CAPTURE_KEY + "=operators")) {
      // The key is the text before '=' in each fixed line. These defaults must match the ones
      // written for a new file and the reset at the start of load.
      if (properties.getProperty(line.substring(0, line.indexOf('='))) == null) lines.add(line);
    }
    if (!lines.isEmpty()) {
      NorlaVio.LOGGER.info(
          "norlavio-server.properties has no line for {}; using those defaults. Add the lines to change them.",
          String.join(", ", lines));
    }
  }

  private ServerSettings() {}
}
