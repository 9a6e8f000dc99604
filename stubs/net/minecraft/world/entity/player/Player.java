// Stand-in for Minecraft's Player (the game cannot be had here).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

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

    /**
     * Fixed at the standing height in this stub; in the game, eye height changes with pose.
     */
    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public String getScoreboardName() {
        return gameProfile.name();
    }

    /** Saves the inventory: each stack that is not empty, with its "Slot". */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) continue;
            CompoundTag item = (CompoundTag) ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, inventory.getItem(slot)).getOrThrow();
            item.putByte("Slot", (byte) slot);
            items.add(item);
        }
        putTag(output, "Inventory", items);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        readTag(input, "Inventory").ifPresent(tag -> {
            for (Tag saved : (ListTag) tag) {
                CompoundTag item = (CompoundTag) saved;
                inventory.setItem(item.getByteOr("Slot", (byte) 0), ItemStack.CODEC.parse(NbtOps.INSTANCE, item).getOrThrow());
            }
        });
    }
}
