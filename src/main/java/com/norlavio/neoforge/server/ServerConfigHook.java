package com.norlavio.neoforge.server;

import com.norlavio.core.ServerConfigMigration;
import com.norlavio.neoforge.NorlaVio;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Carries a world's saved server config forward: a config still sitting in {@code serverconfig/}
 * is copied into {@code syncedconfig/}, which is the only place NeoForge 26.3 reads it from.
 * Driven by {@link com.norlavio.neoforge.mixin.SyncedConfigMigrationMixin}.
 */
public final class ServerConfigHook {

  /**
   * Copies the world's {@code serverconfig/} copy of the config into {@code syncedconfig/}, keeping
   * the old file, and logs when a copy was made.
   */
  public static void beforeSyncedConfigs(MinecraftServer server) {
    // ROOT is this world's save folder, so only this world's config is migrated.
    Path world = server.getWorldPath(LevelResource.ROOT);
    try {
      // Only a copy that was actually made is logged; a false result passes silently and the
      // server carries on.
      if (ServerConfigMigration.migrate(world)) {
        NorlaVio.LOGGER.info(
            "Copied this world's Simple Schematics settings from serverconfig/ to syncedconfig/{} ("
                + "NeoForge 26.3 reads only syncedconfig/); the old file is kept",
            "norlavio-server.toml");
      }
    } catch (IOException ex) {
      // Stop the boot rather than let the world's saved settings fall back to defaults.
      throw new IllegalStateException(
          "Could not copy serverconfig/norlavio-server.toml to syncedconfig/;"
              + " the world's Simple Schematics settings would be lost",
          ex);
    }
  }

  private ServerConfigHook() {}
}
