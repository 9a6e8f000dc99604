// Stand-in for Minecraft's HangingEntity (the game cannot be had here).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An entity hung on the face of a block: anchored at a block position, facing away from the
 * block it hangs on. Its position and box follow from the anchor and the facing.
 */
public abstract class HangingEntity extends Entity {
    private BlockPos pos = BlockPos.ZERO;
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    public BlockPos getPos() {
        return pos;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    protected void setDirection(Direction direction) {
        this.direction = direction;
        recalculateBoundingBox();
    }

    /** Puts the entity at the centre of its box. */
    protected void recalculateBoundingBox() {
        Vec3 center = calculateBoundingBox(pos, direction).getCenter();
        setPos(center.x, center.y, center.z);
    }

    @Override
    protected AABB makeBoundingBox() {
        return pos == null || direction == null ? super.makeBoundingBox() : calculateBoundingBox(pos, direction);
    }

    protected abstract AABB calculateBoundingBox(BlockPos pos, Direction direction);

    /** A box of the given size around the point {@code depth} blocks in front of the back of the anchor block. */
    protected static AABB box(BlockPos pos, Direction direction, double right, double up, double width, double height) {
        Direction side = direction.getCounterClockWise();
        double x = pos.getX() + 0.5 - direction.getStepX() * 0.46875 + side.getStepX() * right;
        double y = pos.getY() + 0.5 + up;
        double z = pos.getZ() + 0.5 - direction.getStepZ() * 0.46875 + side.getStepZ() * right;
        double sizeX = direction.getAxis() == Direction.Axis.X ? 0.0625 : width;
        double sizeY = direction.getAxis() == Direction.Axis.Y ? 0.0625 : height;
        double sizeZ = direction.getAxis() == Direction.Axis.Z ? 0.0625 : width;
        if (direction.getAxis() == Direction.Axis.Y) {
            x = pos.getX() + 0.5;
            y = pos.getY() + 0.5 - direction.getStepY() * 0.46875;
            z = pos.getZ() + 0.5;
            sizeX = width;
            sizeZ = height;
        }
        return new AABB(x - sizeX / 2, y - sizeY / 2, z - sizeZ / 2, x + sizeX / 2, y + sizeY / 2, z + sizeZ / 2);
    }

    /** Whether the box is clear, the blocks behind it are solid, and no other hanging entity overlaps it. */
    public boolean survives() {
        if (!level().noCollision(this)) return false;
        AABB box = getBoundingBox();
        BlockPos low = BlockPos.containing(box.minX, box.minY, box.minZ).relative(direction.getOpposite());
        BlockPos high = BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7).relative(direction.getOpposite());
        for (BlockPos behind : BlockPos.betweenClosed(low, high)) {
            // Support here is any block with a collision shape; the game asks for a solid block,
            // or a repeater or comparator.
            if (level().getBlockState(behind).getCollisionShape(level(), behind).isEmpty()) return false;
        }
        return level().getEntities(this, box, entity -> entity instanceof HangingEntity).isEmpty();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        putTag(output, "block_pos", new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()}));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        Tag anchor = readTag(input, "block_pos").orElse(null);
        if (anchor instanceof IntArrayTag array && array.size() == 3) {
            int[] xyz = array.getAsIntArray();
            pos = new BlockPos(xyz[0], xyz[1], xyz[2]);
        }
    }
}
