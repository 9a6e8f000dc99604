// Stand-in for Minecraft's TickTask (the game cannot be had here).
package net.minecraft.server;

/** Work queued for the server thread, marked with the tick it was queued at. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
