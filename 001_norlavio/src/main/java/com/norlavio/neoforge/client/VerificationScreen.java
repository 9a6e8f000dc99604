/*
 * Shows the server's check of the previewed schematic against the world, one page of issues at a
 * time. Construction refreshes the material client, and each tick waits for its status to settle
 * before sending a Verify request tagged with a random UUID. receive applies only the reply whose
 * UUID matches the open screen's pending request, and anything sent under a different level,
 * source or draft is dropped as stale. Picking an issue copies the list into static navigation
 * state, so the HUD and the issue keys keep working after the screen closes, but only while the
 * level, schematic and transform still match.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.platform.client.ClientPackets;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

final class VerificationScreen extends PortScreen {
  /**
   * The order matters: filter indexes this list, the chosen name is sent with each request, and it
   * also forms the label key "kind.<name>".
   */
  private static final List<String> FILTERS = List.of(
      "all", "missing", "block", "state", "data", "unloaded", "unsupported",
      "entity_missing", "entity_data", "entity_unsupported");
  /**
   * These static fields outlive the screen: the highlighted position, the issue list being stepped
   * through, and the level, schematic and transform that were current when an issue was picked.
   */
  private static class_2338 highlighted;
  private static List<MaterialNetwork.Issue> navigation = List.of();
  private static int navigationIndex;
  private static Object targetLevel;
  private static Object targetData;
  private static PlacementTransform targetTransform;
  private final class_437 parent;
  /**
   * Server cursors of earlier pages, pushed by ">" and popped by "<" to ask for that page again.
   */
  private final Deque<Integer> previous = new ArrayDeque<>();
  private MaterialNetwork.Verified result;
  private UUID request;
  private Object requestLevel;
  private Object requestSource;
  private MaterialNetwork.Draft requestDraft;
  private int cursor;
  private int filter;
  private int page;
  private int retries;
  private int retryTicks;
  private boolean layerOnly;
  /**
   * While true, each tick waits for the material client to settle and then sends; send and the
   * status handling in the tick clear it, and reset sets it again.
   */
  private boolean waiting = true;
  private String status = "checking";
  /**
   * Time of the last send in nanoseconds; a request still pending 30 seconds later is marked
   * expired.
   */
  private long sent;

  VerificationScreen(class_437 parent) {
    super(text("title"));
    this.parent = parent;
    MaterialClient.refresh();
  }

  static class_2561 text(String key, Object... arguments) {
    return class_2561.method_43469("norlavio.verify." + key, arguments);
  }
  static void clearTarget() { navigation = List.of(); navigationIndex = 0; highlighted = null; targetLevel = null; targetData = null; targetTransform = null; }

  static class_2338 target() {
    class_310 minecraft = class_310.method_1551();
    // Level and schematic are compared by reference and the transform by equals, so any change
    // hides the highlight without clearing the stored target.
    return targetLevel == minecraft.field_1687 && targetData == PreviewClient.schematic
        && Objects.equals(targetTransform, PreviewClient.transform) ? highlighted : null;
  }

  static void navigate(int delta) {
    class_310 minecraft = class_310.method_1551();
    if (target() == null || navigation.isEmpty() || minecraft.field_1724 == null) return;
    // floorMod wraps in both directions: with 5 issues, index 0 and delta -1 gives 4.
    navigationIndex = Math.floorMod(navigationIndex + delta, navigation.size());
    MaterialNetwork.Issue issue = navigation.get(navigationIndex);
    highlighted = issue.pos();
    ClientBridge.overlayMessage(minecraft.field_1724, text(
        "guide", issue.pos().method_23854(), text("kind." + issue.kind())));
  }

  static void navigationHud(class_332 graphics) {
    class_310 minecraft = class_310.method_1551();
    if (target() == null || navigation.isEmpty()) return;
    graphics.method_27535(minecraft.field_1772, text("navigation",
        PreviewClient.PREVIOUS_ISSUE.method_16007(),
        PreviewClient.NEXT_ISSUE.method_16007(), navigationIndex + 1, navigation.size()),
        8, minecraft.method_22683().method_4502() - 88, 0xFFFFDFA0);
  }

  static void receive(MaterialNetwork.VerifiedEvent event) {
    // Replies for another screen or an older request are ignored; after reset the request is null,
    // so equals is false and a late reply is dropped.
    if (!(ClientBridge.screen(class_310.method_1551()) instanceof VerificationScreen screen)
        || !event.page.request().equals(screen.request)) return;
    if (!screen.contextValid()) { screen.request = null; screen.result = null; screen.status = "stale"; screen.method_41843(); return; }
    screen.request = null;
    screen.status = event.page.status();
    // send already cleared result, so any status other than "ready" leaves it null and render
    // shows that status instead.
    if (screen.status.equals("ready")) { screen.result = event.page; screen.page = 0; }
    screen.method_41843();
  }

  private void send() {
    // With no source nothing is sent and waiting stays as it was, so the tick tries again.
    if (MaterialClient.source() == null) return;
    // The level, source and draft captured here are what contextValid compares against later.
    requestLevel = field_22787.field_1687;
    requestSource = PreviewClient.original;
    requestDraft = MaterialClient.draft();
    request = UUID.randomUUID();
    sent = System.nanoTime();
    status = "checking";
    waiting = false;
    result = null;
    // A layer of -1 asks for all layers; if the packet can't be sent, the request is dropped and
    // the status shows an error.
    if (!ClientPackets.sendToServer(new MaterialNetwork.Verify(MaterialClient.source(),
        request, requestDraft, cursor, FILTERS.get(filter), layerOnly ? PreviewClient.layer : -1))) {
      request = null;
      status = "error";
    }
    method_41843();
  }

  private void reset() {
    cursor = 0; page = 0; previous.clear(); result = null; request = null;
    waiting = true; retries = 0;
    // An expired source is forgotten before refreshing so that a new one is fetched.
    if (status.equals("expired")) MaterialClient.forgetSource();
    status = "checking"; MaterialClient.refresh(); method_41843();
  }

  @Override protected void method_25426() {
    int left = 12;
    int span = field_22789 - left * 2;
    // Each issue row takes 23 px, with 155 px kept for header and footer; at height 270 that gives
    // (270-155)/23 = 5 rows, never fewer than 1.
    int rows = Math.max(1, (field_22790 - 155) / 23);
    button(text("filter", text("kind." + FILTERS.get(filter))), left, 34, span / 2 - 2,
        () -> { filter = (filter + 1) % FILTERS.size(); reset(); });
    button(text(layerOnly ? "layer" : "all_layers"), left + span / 2 + 2, 34, span / 2 - 2,
        () -> { layerOnly = !layerOnly; reset(); }).field_22763 =
        PreviewClient.layer >= 0 || layerOnly;
    if (result != null) {
      List<MaterialNetwork.Issue> list = result.issues();
      // Keeps page in range after a resize: 12 issues with 5 rows allow pages 0 to (12-1)/5 = 2.
      page = Math.min(page, Math.max(0, (list.size() - 1) / rows));
      for (int i = page * rows; i < Math.min(list.size(), (page + 1) * rows); i++) {
        final MaterialNetwork.Issue issue = list.get(i);
        class_2561 label = text("issue", text("kind." + issue.kind()), issue.pos().method_23854());
        class_4185 b = button(class_2561.method_43470(field_22793.method_27523(label.getString(), span - 8)),
            left, 65 + (i % rows) * 23, span, () -> {
              // Navigation gets the whole result list, not just the visible rows, together with
              // the context that target() later checks; then the screen closes so the highlight
              // can be seen.
              navigation = List.copyOf(list);
              navigationIndex = list.indexOf(issue);
              highlighted = issue.pos(); targetLevel = field_22787.field_1687;
              targetData = PreviewClient.schematic; targetTransform = PreviewClient.transform;
              ClientBridge.message(field_22787.field_1724, text(
                  "guide", issue.pos().method_23854(), text("kind." + issue.kind())));
              ClientBridge.setScreen(field_22787, null);
            });
        b.method_47400(class_7919.method_47407(text("detail", issue.expected(), issue.actual())));
      }
    }
    button(class_2561.method_43470("<"), left, field_22790 - 80, 24, () -> {
      // Steps back through local pages first and only then asks the server for the previous
      // cursor.
      if (page > 0) { page--; method_41843(); }
      else if (!previous.isEmpty()) { cursor = previous.pop(); send(); }
    }).field_22763 = result != null && (page > 0 || !previous.isEmpty());
    button(class_2561.method_43470(">"), left + 28, field_22790 - 80, 24, () -> {
      if ((page + 1) * rows < result.issues().size()) { page++; method_41843(); }
      else { previous.push(cursor); cursor = result.next(); send(); }
    }).field_22763 = result != null && ((page + 1) * rows < result.issues().size() || !result.complete());
    button(text("refresh"), left + 56, field_22790 - 80, span - 56, this::reset);
    button(class_2561.method_43471("gui.done"), left, field_22790 - 28, span / 2 - 2, this::method_25419);
    // Clearing the target leaves this screen open.
    button(text("clear"), left + span / 2 + 2, field_22790 - 28, span / 2 - 2, VerificationScreen::clearTarget);
  }

  private class_4185 button(class_2561 text, int x, int y, int w, Runnable action) {
    return method_37063(class_4185.method_46430(text, b -> action.run()).method_46434(x, y, w, 20).method_46431());
  }

  private boolean contextValid() { return requestLevel == field_22787.field_1687 && requestSource == PreviewClient.original && Objects.equals(requestDraft, MaterialClient.draft());
  }

  @Override public void method_25393() {
    // A shown or pending result is thrown away once the level, source or draft changes.
    if ((result != null || request != null) && !contextValid()) {
      result = null; request = null; waiting = false; status = "stale"; method_41843();
    }
    if (waiting && !MaterialClient.checking()) {
      if (Set.of("ready", "unavailable").contains(MaterialClient.status)) {
        send();
      } else if (Set.of("busy", "expired").contains(MaterialClient.status) && retries < 3) {
        if (++retryTicks >= 20) { retryTicks = 0; retries++;
          if (MaterialClient.status.equals("expired")) MaterialClient.forgetSource();
          MaterialClient.refresh(); }
      } else {
        waiting = false; status = MaterialClient.status; method_41843();
      }
    }
    // 30 seconds expressed in nanoseconds.
    if (request != null && System.nanoTime() - sent > 30_000_000_000L) {
      request = null; status = "expired"; method_41843();
    }
  }

  @Override public void method_25394(class_332 graphics, int x, int y, float tick) {
    super.method_25394(graphics, x, y, tick);
    graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
    // With no result the line shows the current status, otherwise whether the server reported more
    // issues.
    graphics.method_27535(field_22793, text(result == null ? "status" : "snapshot", result == null
        ? class_2561.method_43471("norlavio.verify.status." + status)
        : result.complete() ? text("end") : text("more")), 12, field_22790 - 55, 0xFFFFDFA0);
    graphics.method_27535(field_22793, text("hint"), 12, field_22790 - 43, 0xFFCFD6C6);
  }

  @Override public boolean method_25421() { return false; }
  /**
   * Closing returns to the parent screen instead of leaving the game without a screen.
   */
  @Override public void method_25419() { ClientBridge.setScreen(field_22787, parent); }
}
