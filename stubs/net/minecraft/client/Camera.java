// Stand-in for Minecraft's Camera (the game cannot be had here): where the eye is, set from the viewed entity.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;

    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        // Always eye position; no third-person offset.
        this.position = entity.getEyePosition(partialTick);
    }

    public Entity entity() {
        return entity;
    }

    public Vec3 position() {
        return position;
    }
}
