// Stand-in for Minecraft's BlockStateModel (the game cannot be had here): no model geometry is loaded; a model
// knows only whether its block draws translucent.
package net.minecraft.client.renderer.block.dispatch;

public final class BlockStateModel {
    /** Material flag: the model has translucent faces. */
    public static final int TRANSLUCENT = 1;

    private final int materialFlags;

    public BlockStateModel(int materialFlags) {
        this.materialFlags = materialFlags;
    }

    public int materialFlags() {
        return materialFlags;
    }
}
