// Stand-in for Minecraft's ExperienceOrb (the game cannot be had here).
package net.minecraft.world.entity;

import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An orb of experience points. */
public class ExperienceOrb extends Entity {
    private int value;
    private int count = 1;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Always saves Health 5 and Age 0 and reads neither; Minecraft saves and restores the
        // orb's real health and age.
        putTag(output, "Health", ShortTag.valueOf((short) 5));
        putTag(output, "Age", ShortTag.valueOf((short) 0));
        putTag(output, "Value", ShortTag.valueOf((short) value));
        output.putInt("Count", count);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        value = readTag(input, "Value").map(tag -> tag instanceof NumericTag number ? number.intValue() : 0).orElse(0);
        count = input.getIntOr("Count", 1);
    }
}
