package com.norlavio.neoforge.client;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/** Base screen with shared clipboard key handling. */
public abstract class PortScreen extends class_437 {
  protected PortScreen(class_2561 title) {
    super(title);
  }

  /** Whether the key is a paste or cut shortcut. */
  protected boolean pasteOrCut(int key) {
    // Either check alone is enough for a true result.
    return class_437.method_25437(key) || class_437.method_25436(key);
  }
}
