// Stand-in for Minecraft's Mob (the game cannot be had here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A living entity with a mind of its own. Mobs here stand still; each vanilla mob type is a plain Mob. */
public class Mob extends LivingEntity {
    private boolean canPickUpLoot;
    private boolean persistenceRequired;
    private boolean leftHanded;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only three mob flags are saved; the game's Mob saves more.
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("LeftHanded", leftHanded);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", false);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        leftHanded = input.getBooleanOr("LeftHanded", false);
    }
}
