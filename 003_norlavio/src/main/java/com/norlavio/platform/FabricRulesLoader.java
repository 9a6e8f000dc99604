/*
 * Registers a rules loader as a reload listener on one resource type; the loading work is
 * inherited from SchematicRules.Loader, and Fabric identifies the listener by the norlavio:rules
 * id.
 */
package com.norlavio.platform;

import com.norlavio.neoforge.schematic.SchematicRules;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_2960;
import net.minecraft.class_3264;

public final class FabricRulesLoader extends SchematicRules.Loader implements IdentifiableResourceReloadListener {

  private static final class_2960 ID = class_2960.method_12829("norlavio:rules");

  public static void register() {
    ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(new FabricRulesLoader());
  }

  @Override public class_2960 getFabricId() { return ID; }
}
