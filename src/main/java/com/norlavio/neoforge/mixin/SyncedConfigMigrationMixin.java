package com.norlavio.neoforge.mixin;

import com.norlavio.neoforge.server.ServerConfigHook;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs {@link ServerConfigHook#beforeSyncedConfigs} at the head of
 * {@code ServerLifecycleHooks.handleServerAboutToStart}, so a world's Simple Schematics settings
 * still in {@code serverconfig/} are copied into {@code syncedconfig/} before the server starts.
 */
@Mixin(ServerLifecycleHooks.class)
abstract class SyncedConfigMigrationMixin {

  /**
   * HEAD puts the copy ahead of the rest of handleServerAboutToStart; an exception thrown by the
   * hook propagates out of it and stops the server start there.
   */
  @Inject(method = "handleServerAboutToStart", at = @At("HEAD"))
  private static void norlavio$beforeSyncedConfigs(
      MinecraftServer server, CallbackInfo callback) {
    ServerConfigHook.beforeSyncedConfigs(server);
  }
}
