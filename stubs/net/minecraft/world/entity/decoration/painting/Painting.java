// Stand-in for Minecraft's Painting (the game cannot be had here).
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.variant.VariantUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/** A painting on a wall; its variant gives its size, which reaches up and to the left of the anchor. */
public class Painting extends HangingEntity {
    private Holder<PaintingVariant> variant = PaintingVariants.REGISTRY.get(Identifier.withDefaultNamespace("kebab")).orElseThrow();

    public Painting(EntityType<? extends Painting> type, Level level) {
        super(type, level);
    }

    public Holder<PaintingVariant> getVariant() {
        return variant;
    }

    @Override
    protected AABB calculateBoundingBox(BlockPos pos, Direction direction) {
        PaintingVariant size = variant == null ? new PaintingVariant(1, 1, null) : variant.value();
        return box(pos, direction, offset(size.width()), offset(size.height()), size.width(), size.height());
    }

    /** Even sizes are centred half a block off the anchor. */
    private static double offset(int size) {
        return size % 2 == 0 ? 0.5 : 0.0;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        putTag(output, "facing", ByteTag.valueOf((byte) direction.get2DDataValue()));
        output.putString("variant", PaintingVariants.REGISTRY.getKey(variant.value()).toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        VariantUtils.readVariant(input, Registries.PAINTING_VARIANT).ifPresent(read -> variant = read);
        int facing = readTag(input, "facing").map(tag -> tag instanceof NumericTag number ? number.intValue() : 0).orElse(0);
        setDirection(Direction.from2DDataValue(facing));
    }
}
