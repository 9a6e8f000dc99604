// Stand-in for Minecraft's SavedData (the game cannot be had here).
package net.minecraft.world.level.saveddata;

/** World data kept in a file of the world's data folder; written when it is dirty and the world saves. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
