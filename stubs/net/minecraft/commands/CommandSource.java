// Stand-in for Minecraft's CommandSource (the game cannot be had here).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where the feedback of a command goes. */
public interface CommandSource {
    /** Takes no feedback at all. */
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
