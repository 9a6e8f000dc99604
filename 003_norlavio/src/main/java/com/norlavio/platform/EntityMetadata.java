/*
 * Reads the extra compound data and the added flag that an entity exposes through Access; both
 * accessors cast the entity, so one not implementing Access throws ClassCastException.
 */
package com.norlavio.platform;

import net.minecraft.class_1297;
import net.minecraft.class_2487;

public final class EntityMetadata {

  public static final String KEY = "norlavio:entity_data";

  private EntityMetadata() {}

  public static class_2487 data(class_1297 entity) { return ((Access)entity).norlavio$data(); }

  public static boolean added(class_1297 entity) { return ((Access)entity).norlavio$added(); }

  public interface Access {
    class_2487 norlavio$data();
    boolean norlavio$added();
  }
}
