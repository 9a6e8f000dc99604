// Stand-in for Minecraft's ItemFrame (the game cannot be had here).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/** An item frame (glowing or not): a held item turned in eighths, on any face of a block. */
public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;
    private float dropChance = 1.0F;
    private boolean fixed;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemStack getItem() {
        return item;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    protected AABB calculateBoundingBox(BlockPos pos, Direction direction) {
        return box(pos, direction, 0.0, 0.0, 0.75, 0.75);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        putTag(output, "Facing", ByteTag.valueOf((byte) direction.get3DDataValue()));
        output.putBoolean("Invisible", isInvisible());
        if (!item.isEmpty()) {
            output.store("Item", ItemStack.CODEC, item);
            putTag(output, "ItemRotation", ByteTag.valueOf((byte) rotation));
            putTag(output, "ItemDropChance", FloatTag.valueOf(dropChance));
        }
        output.putBoolean("Fixed", fixed);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // The rotation is kept exactly as read here; Minecraft's ItemFrame reduces it modulo 8
        // when it is set.
        rotation = readTag(input, "ItemRotation").map(tag -> tag instanceof NumericTag number ? number.intValue() : 0).orElse(0);
        dropChance = readFloat(input, "ItemDropChance", 1.0F);
        setInvisible(input.getBooleanOr("Invisible", false));
        fixed = input.getBooleanOr("Fixed", false);
        int facing = readTag(input, "Facing").map(tag -> tag instanceof NumericTag number ? number.intValue() : 0).orElse(0);
        setDirection(Direction.from3DDataValue(facing));
    }
}
