// Stand-in for Minecraft's OptionInstance (the game cannot be had here): one option value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    /**
     * Takes any value, with no check or change callback, unlike Minecraft.
     */
    public void set(T value) {
        this.value = value;
    }
}
