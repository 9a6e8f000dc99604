/*
 * Builds a new compound on each call, mapping every mod id the Fabric loader reports to its
 * friendly version string via method_10582.
 */
package com.norlavio.platform;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.class_2487;

public final class RuntimeMods {

  private RuntimeMods() {}

  public static class_2487 versions() {
    class_2487 versions = new class_2487();
    for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
      ModMetadata metadata = mod.getMetadata();
      versions.method_10582(metadata.getId(), metadata.getVersion().getFriendlyString());
    }
    return versions;
  }
}
