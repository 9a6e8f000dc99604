/*
 * Tracks, per thread and per level, how many restoration scopes are open, and wraps two permission
 * checks for block changes. While a scope from restoring is open, suppressDrops reports true for
 * that level. breakAllowed asks Fabric's before-break event. placeAllowed compares a Snapshot
 * taken before a change with the state read afterwards and posts a cancellable PlacedEvent.
 */
package com.norlavio.platform;

import java.util.IdentityHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BlockAccess {

  /**
   * Keyed by level identity; the count per level lets scopes nest.
   */
  private static final ThreadLocal<Map<class_3218, Integer>> RESTORING = ThreadLocal.withInitial(IdentityHashMap::new);

  private BlockAccess() {}

  public record Snapshot(class_2338 pos, class_2680 before) { public Snapshot { pos = pos.method_10062(); } }

  public interface Restoration extends AutoCloseable {
    @Override
    void close();
  }

  /**
   * Each returned Restoration must be closed exactly once, on the thread that opened it. Example:
   * two nested calls raise the count to 2; the first close leaves 1, and the second removes the
   * level and, with no levels left, clears the thread's map.
   */
  public static Restoration restoring(class_3218 level) {
    Map<class_3218, Integer> depths = RESTORING.get();
    depths.merge(level, 1, Integer::sum);
    return () -> {
      int next = depths.get(level) - 1;
      if (next == 0) depths.remove(level);
      else depths.put(level, next);
      if (depths.isEmpty()) RESTORING.remove();
    };
  }

  public static boolean suppressDrops(class_3218 level) { return RESTORING.get().containsKey(level); }

  public static boolean breakAllowed(class_3218 level, class_3222 player, class_2338 pos, class_2680 state) {
    return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, level.method_8321(pos));
  }

  public static Snapshot snapshot(class_3218 level, class_2338 pos, int flags) {
    return new Snapshot(pos, level.method_8320(pos));
  }

  public static boolean placeAllowed(class_3218 level, class_3222 player, Snapshot snapshot) {
    // Take the snapshot before the change, because the current state read here becomes the event's
    // after state; the result is true unless a listener cancels.
    return !Events.post(new PlacedEvent(level, player, snapshot.pos(), snapshot.before(), level.method_8320(snapshot.pos()))).isCanceled();
  }

  public static final class PlacedEvent extends Event implements Cancellable {
    public final class_3218 level;
    public final class_3222 player;
    public final class_2338 pos;
    public final class_2680 before;
    public final class_2680 after;

    public PlacedEvent(class_3218 level, class_3222 player, class_2338 pos, class_2680 before, class_2680 after) {
      this.level = level;
      this.player = player;
      this.pos = pos;
      this.before = before;
      this.after = after;
    }
  }
}
