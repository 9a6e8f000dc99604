// Stand-in for Minecraft's Options (the game cannot be had here): the options the mod reads, at their defaults.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;

/**
 * Holds fixed default option values and only the use key mapping, and never reads the game
 * directory, whereas Minecraft's Options loads options.txt from that directory and defines every
 * key mapping.
 */
public class Options {
    public final KeyMapping keyUse;
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);
    private final OptionInstance<NarratorStatus> narrator = new OptionInstance<>(NarratorStatus.OFF);
    private final OptionInstance<Boolean> discreteMouseScroll = new OptionInstance<>(false);
    private final OptionInstance<Double> mouseWheelSensitivity = new OptionInstance<>(1.0);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> improvedTransparency = new OptionInstance<>(false);

    public Options(Minecraft minecraft, File gameDirectory) {
        this.keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_RIGHT,
                KeyMapping.Category.GAMEPLAY);
        KeyMapping.resetMapping();
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    public OptionInstance<NarratorStatus> narrator() {
        return narrator;
    }

    public OptionInstance<Boolean> discreteMouseScroll() {
        return discreteMouseScroll;
    }

    public OptionInstance<Double> mouseWheelSensitivity() {
        return mouseWheelSensitivity;
    }

    public OptionInstance<Boolean> improvedTransparency() {
        return improvedTransparency;
    }

    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
