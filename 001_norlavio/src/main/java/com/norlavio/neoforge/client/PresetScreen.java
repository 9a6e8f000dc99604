/*
 * Saves the current material substitutions as named presets and reviews a stored preset against
 * the loaded source before applying it. Storage calls go through a SubstitutionPresets rooted at
 * the client's field_1697 path and run on the class_156.method_27958() executor; results come back
 * on the client thread via field_22787.execute. The list shows preset names until a preset is
 * loaded; it then shows that preset's review rows, and proposed holds the mappings that Apply
 * would use. The load records the source and options it reviewed, and Apply refuses with a stale
 * message if either has changed since. The tick override keeps the enabled state of Save and Apply
 * in step with the busy flag and MaterialClient.applying.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.schematic.SchematicData;

import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

/** Reusable material substitution presets. */
final class PresetScreen extends PortScreen {
  private final class_437 parent;
  private List<String> names = List.of();
  /**
   * Review rows for the loaded preset, one per stored mapping, with its status in brackets.
   */
  private List<String> review = List.of();
  /**
   * Mappings kept after review; null means no review is pending and the list shows preset names.
   */
  private Map<class_2960, class_2960>
      proposed;
  /**
   * Source and options that the review ran against; Apply compares the source by identity and the
   * options by equals.
   */
  private Object reviewedSource;
  private MaterialOptions reviewedOptions;
  private String name = "";
  private String message = "";
  private boolean busy;
  /**
   * True only when the trial substitution during review raised no IllegalArgumentException.
   */
  private boolean valid;
  private boolean initialized;
  private int page;
  /**
   * Kept in fields so that method_25393 can update their enabled state between layout passes.
   */
  private class_4185 saveButton;
  private class_4185 applyButton;

  PresetScreen(class_437 parent) {
    super(text("title"));
    this.parent = parent;
  }

  private static class_2561 text(String key, Object... arguments) {
    return class_2561.method_43469("norlavio.presets." + key, arguments);
  }

  /**
   * A new store is made for each call, so every operation reads the current path.
   */
  private SubstitutionPresets store() {
    return new SubstitutionPresets(field_22787.field_1697.toPath());
  }

  @Override protected void method_25426() {
    if (!initialized) {
      initialized = true;
      reload();
    }
    // Rows per page leave 160 pixels for header and footer: a height of 320 gives (320 - 160) / 23
    // = 6 rows, and never fewer than 1.
    int x = 12, width = field_22789 - 24, rows = Math.max(1, (field_22790 - 160) / 23);
    class_342 box =
        method_37063(new class_342(field_22793, x, 34, width - 100, 20, text("name")));
    box.method_1880(48);
    box.method_47404(text("name"));
    box.method_1852(name);
    box.method_1863(value -> name = value);
    saveButton =
        method_37063(class_4185.method_46430(text("save"), button -> save(false))
            .method_46434(width + x - 96, 34, 96, 20)
            .method_46431());
    // During a review the list shows review rows instead of preset names, and page clamping and
    // paging use that list.
    List<String> rendered = proposed == null ? names : review;
    page = Math.min(page, Math.max(0, (rendered.size() - 1) / rows));
    for (int row = page * rows; row < Math.min(rendered.size(), (page + 1) * rows); row++) {
      String preset = rendered.get(row);
      // Labels are trimmed to the button width minus 8 pixels, and the tooltip carries the full
      // text.
      class_4185 option =
          method_37063(
              class_4185.method_46430(
                      class_2561.method_43470(field_22793.method_27523(preset, width - 8)),
                      button -> {
                        // Review rows are display only; a click loads a preset only while showing
                        // names.
                        if (proposed == null) load(preset);
                      })
                  .method_46434(x, 64 + (row % rows) * 23, width, 20)
                  .method_46431());
      option.field_22763 = !busy;
      option.method_47400(class_7919.method_47407(class_2561.method_43470(preset)));
    }
    class_4185 previous =
        method_37063(
            class_4185.method_46430(
                    class_2561.method_43470("<"),
                    button -> {
                      page = Math.max(0, page - 1);
                      method_41843();
                    })
                .method_46434(x, field_22790 - 85, 24, 20)
                .method_46431());
    previous.field_22763 = page > 0;
    class_4185 next =
        method_37063(
            class_4185.method_46430(
                    class_2561.method_43470(">"),
                    button -> {
                      page++;
                      method_41843();
                    })
                .method_46434(x + 28, field_22790 - 85, 24, 20)
                .method_46431());
    next.field_22763 = (page + 1) * rows < rendered.size();
    class_4185 refresh =
        method_37063(
            class_4185.method_46430(
                    text("refresh"),
                    button -> {
                      // Refresh discards any pending review and returns to the first page of
                      // names.
                      proposed = null;
                      page = 0;
                      reload();
                    })
                .method_46434(x + 56, field_22790 - 85, width - 56, 20)
                .method_46431());
    refresh.field_22763 = !busy;
    method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
        .method_46434(x, field_22790 - 28, width / 2 - 2, 20)
        .method_46431());
    applyButton =
        method_37063(class_4185.method_46430(text("apply"), button -> {
              // The source is checked by identity and the options by equals; a change since the
              // review marks it stale and disables Apply until a new load.
              if (reviewedSource != PreviewClient.original
                  || !Objects.equals(reviewedOptions, MaterialClient.options)) {
                message = text("stale").getString();
                valid = false;
                method_41843();
                return;
              }
              // Decisions combine the reviewed mappings with the current data choices before being
              // applied, and then the screen returns to the parent.
              MaterialClient.applyDecisions(
                  MaterialClient.options.decisions(
                      proposed, MaterialClient.options.dataChoices()));
              ClientBridge.setScreen(field_22787, parent);
            })
        .method_46434(x + width / 2 + 2, field_22790 - 28, width / 2 - 2, 20)
        .method_46431());
    // Runs the tick logic once so that the new Save and Apply buttons start with the correct
    // enabled state.
    method_25393();
  }

  @Override public void method_25393() {
    super.method_25393();
    // Recomputed every tick because MaterialClient.applying can change without this screen
    // rebuilding.
    if (saveButton != null) saveButton.field_22763 = !busy && !MaterialClient.applying;
    if (applyButton != null)
      applyButton.field_22763 = valid && proposed != null && !busy && !MaterialClient.applying;
  }

  /**
   * Fetches preset names in the background; it does nothing while another storage call is running.
   */
  private void reload() {
    if (busy) return;
    busy = true;
    SubstitutionPresets storage = store();
    CompletableFuture.supplyAsync(
            () -> {
              try {
                return storage.names();
              } catch (Exception error) {
                throw new CompletionException(error);
              }
            },
            class_156.method_27958())
        .whenComplete(
            (result, error) ->
                field_22787.execute(
                    () -> {
                      busy = false;
                      // Errors show only the generic error text, and the previous names stay
                      // listed.
                      if (error != null) message = text("error").getString();
                      else names = result;
                      if (ClientBridge.screen(field_22787) == this) method_41843();
                    }));
  }

  private void save(boolean replace) {
    // Save captures the current substitutions at click time under the typed name.
    save(name, MaterialClient.options.substitutions(), replace);
  }

  private void save(
      String preset,
      Map<class_2960, class_2960>
          mappings,
      boolean replace) {
    if (busy) return;
    busy = true;
    SubstitutionPresets storage = store();
    CompletableFuture.runAsync(
            () -> {
              try {
                storage.save(preset, mappings, replace);
              } catch (Exception error) {
                throw new CompletionException(error);
              }
            },
            class_156.method_27958())
        .whenComplete(
            (ignored, error) ->
                field_22787.execute(
                    () -> {
                      busy = false;
                      // The storage exception is the cause of the CompletionException; an existing
                      // preset prompts for confirmation, and acceptance retries the same name and
                      // mappings with replace set.
                      if (error != null
                          && error.getCause()
                          instanceof FileAlreadyExistsException
                          && ClientBridge.screen(field_22787) == this) {
                        ClientBridge.setScreen(field_22787, new class_410(
                            answer -> {
                              ClientBridge.setScreen(field_22787, this);
                              if (answer) save(preset, mappings, true);
                            },
                            text("replace"),
                            class_2561.method_43470(preset)));
                        return;
                      }
                      // Any other error shows the generic error text rather than the exception
                      // message.
                      message = text(error == null ? "saved" : "error").getString();
                      // busy was cleared above, so this reload is not blocked by its own guard.
                      if (ClientBridge.screen(field_22787) == this) reload();
                    }));
  }

  /**
   * Result of reviewing a preset: the kept mappings, display rows, and the trial-apply message,
   * which is empty when there was no problem.
   */
  private record Reviewed(
      Map<class_2960, class_2960>
          mappings,
      List<String> rows,
      String issue) {}

  /**
   * Loading also copies the preset name into the name box, and it captures the source and options
   * on the client thread for the later staleness check.
   */
  private void load(String preset) {
    if (busy) return;
    busy = true;
    valid = false;
    name = preset;
    SubstitutionPresets storage = store();
    SchematicData source = PreviewClient.original;
    MaterialOptions options = MaterialClient.options;
    CompletableFuture.supplyAsync(
            () -> {
              try {
                Map<class_2960, class_2960>
                    stored = storage.load(preset);
                // Collects the registry id of every block in the source, so that each mapping's
                // key can be checked for presence.
                HashSet<class_2960> present = new HashSet<>();
                for (SchematicData.Cell cell : source.cells())
                  present.add(
                      class_7923.field_41175.method_10221(
                          cell.state().method_26204()));
                LinkedHashMap<
                        class_2960, class_2960>
                    safe = new LinkedHashMap<>();
                ArrayList<String> rows = new ArrayList<>();
                String issue = "";
                // Entries are sorted by source id, so the review order is stable whatever order
                // the store returns.
                for (var row :
                    stored.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
                  // A mapping whose source block is not in the schematic is absent; a replacement
                  // id that is not registered is missing; otherwise matched. For example, a key
                  // absent from the source gives a row ending in [absent].
                  String result =
                      !present.contains(row.getKey())
                          ? "absent"
                          : !class_7923.field_41175.method_10250(
                                  row.getValue())
                              ? "missing"
                              : "matched";
                  rows.add(row.getKey() + " → " + row.getValue() + " [" + result + "]");
                  // Only absent mappings are dropped; missing ones are kept so that the trial
                  // apply below can report them.
                  if (!result.equals("absent")) safe.put(row.getKey(), row.getValue());
                }
                // Substitutions are tried on the source; an IllegalArgumentException becomes the
                // review issue, and any other exception fails the whole load.
                try {
                  Substitutions.apply(
                      source, options.decisions(safe, options.dataChoices()));
                } catch (IllegalArgumentException error) {
                  issue = error.getMessage();
                }
                // Immutable copies are handed to the client thread.
                return new Reviewed(Map.copyOf(safe), List.copyOf(rows), issue);
              } catch (Exception error) {
                throw new CompletionException(error);
              }
            },
            class_156.method_27958())
        .whenComplete(
            (result, error) ->
                field_22787.execute(
                    () -> {
                      busy = false;
                      // On error the previous proposal and review rows are left untouched.
                      if (error != null) message = text("error").getString();
                      else {
                        proposed = result.mappings();
                        review = result.rows();
                        reviewedSource = source;
                        reviewedOptions = options;
                        // The issue text replaces the review prompt, and Apply stays disabled
                        // while it is non-empty.
                        valid = result.issue().isEmpty();
                        message =
                            valid ? text("review").getString() : result.issue();
                        page = 0;
                      }
                      if (ClientBridge.screen(field_22787) == this) method_41843();
                    }));
  }

  @Override public void method_25394(class_332 graphics, int mouseX, int mouseY,
      float partialTick) {
    super.method_25394(graphics, mouseX, mouseY, partialTick);
    graphics.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFFFF);
    // Unlike the slot screen, the full message is drawn wrapped, starting 60 pixels above the
    // bottom.
    graphics.method_65179(field_22793, class_2561.method_43470(message), 12, field_22790 - 60,
        field_22789 - 24, 0xFFFFDFA0);
  }

  @Override public boolean method_25421() {
    return false;
  }

  @Override public void method_25419() {
    ClientBridge.setScreen(field_22787, parent);
  }
}
