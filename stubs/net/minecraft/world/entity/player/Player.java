// Stand-in for Minecraft's Player (the game cannot be had here).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** A player: a profile, an inventory, a game mode, permissions, and messages sent to them. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The game mode; null while it is not known. */
    public abstract GameType gameMode();

    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    /** Whether the game mode lets the player change blocks. */
    public boolean mayBuild() {
        return gameMode() != null && !gameMode().isBlockPlacingRestricted();
    }

    public abstract PermissionSet permissions();

    /** Command blocks, structure blocks and the like: creative operators only. */
    public boolean canUseGameMasterBlocks() {
        return isCreative() && permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** A message in the chat. */
    public abstract void sendSystemMessage(Component message);

    /** A message above the hotbar. */
    public abstract void sendOverlayMessage(Component message);

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public String getScoreboardName() {
        return gameProfile.name();
    }
}
