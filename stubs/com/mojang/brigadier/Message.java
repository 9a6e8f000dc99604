// Stand-in for Brigadier's Message (Brigadier cannot be had here).
package com.mojang.brigadier;

/** Text shown for a command error. */
@FunctionalInterface
public interface Message {
    String getString();
}
