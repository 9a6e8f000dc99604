/*
 * Drives one layout build on the client thread through its stages. It reads every piece the
 * session needs and counts them down, then prepares the document and creates a composer against a
 * detached level. The once-per-frame pump steps that composer in time slices, then hands
 * finishing, compression and the file write to a background executor, and returns to the client
 * thread through client.execute. Finally it reads the file back and shows it. Each deferred
 * callback first checks that the build is still in the stage it expects, so a result that arrives
 * after a failure or cancel is dropped.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.core.layout.LayoutDocument;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.GeneratedFiles;
import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.LayoutComposer;
import com.norlavio.neoforge.schematic.LayoutPlan;
import com.norlavio.neoforge.schematic.LayoutSchematicWriter;
import com.norlavio.neoforge.schematic.SchematicBlockView;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_155;
import net.minecraft.class_156;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Runs a layout build in stages: loading the pieces, composing in per-frame slices,
 * writing the generated file asynchronously, then reading it back and showing it.
 * A stage whose level changed underneath it fails the build.
 */
final class LayoutBuild {
    /** The most the composer may take in one frame. */
    private static final long SLICE_NANOS = 6_000_000L;

    /**
     * LOADING through READING count as running; DONE, FAILED and CANCELLED are terminal, and
     * reaching any of them hands this build to the finished callback.
     */
    enum Stage { LOADING, COMPOSING, WRITING, READING, DONE, FAILED, CANCELLED }

    private final SchematicRepository repository;
    private final LayoutSession session;
    private final Consumer<LayoutBuild> finished;
    /**
     * Checked only just before the result is shown; false cancels the build at that point. The
     * three-argument constructor supplies a supplier that always answers true.
     */
    private final BooleanSupplier wanted;
    private final long started = System.nanoTime();

    private Stage stage = Stage.LOADING;
    /**
     * Pieces still being read. Together with loaded it gives the loading progress, e.g. loaded 3
     * and pending 2 shows 3 of 5.
     */
    private int pending;
    private int loaded;
    /**
     * Set only when entering COMPOSING, and cleared when composition finishes, fails or is
     * cancelled.
     */
    private LayoutComposer composer;
    private LayoutDocument document;
    private long revision;
    /**
     * Built from the prepared document and plan; when it is null, no owner map is passed to the
     * session after writing.
     */
    private int[] placementOf;
    private boolean begun;
    /**
     * A show step held back while a creative import or material application is busy; pump runs it
     * later.
     */
    private Runnable waiting;
    private class_2561 message = class_2561.method_43473();

    LayoutBuild(SchematicRepository repository, LayoutSession session,
            Consumer<LayoutBuild> finished) {
        this(repository, session, () -> true, finished);
    }

    LayoutBuild(SchematicRepository repository, LayoutSession session,
            BooleanSupplier wanted, Consumer<LayoutBuild> finished) {
        this.repository = repository;
        this.session = session;
        this.wanted = wanted;
        this.finished = finished;
    }

    /**
     * The begun flag makes repeat calls no-ops. With no needed pieces, pending stays zero and
     * composition starts at once; otherwise the last piece callback starts it.
     */
    void start() {
        if (begun) return;
        begun = true;
        Set<String> needed = session.needed();
        pending = needed.size();
        for (String id : needed) readPiece(id);
        if (pending == 0) compose();
    }

    Stage stage() {
        return stage;
    }

    class_2561 message() {
        return message;
    }

    boolean running() {
        return switch (stage) {
            case LOADING, COMPOSING, WRITING, READING -> true;
            case DONE, FAILED, CANCELLED -> false;
        };
    }

    /**
     * A result that arrives after the build left LOADING is ignored; a result that is no longer
     * current fails the whole build.
     */
    private void readPiece(String id) {
        LayoutPieceReader.read(repository, session, id, null, result -> {
            if (stage != Stage.LOADING) return;
            if (!result.current()) {
                fail(class_2561.method_43471("norlavio.layout.build.level_changed"));
                return;
            }
            loaded++;
            pending--;
            if (pending == 0) compose();
        });
    }

    private void compose() {
        // Guards against composing twice or after a failure; a missing client level is treated as
        // a level change.
        if (stage != Stage.LOADING) return;
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            fail(class_2561.method_43471("norlavio.layout.build.level_changed"));
            return;
        }
        LayoutDone.Prepared prepared = LayoutDone.prepare(session);
        if (!prepared.ok()) {
            fail(class_2561.method_43471(prepared.failure()));
            return;
        }
        document = prepared.document();
        revision = prepared.revision();
        placementOf = LayoutSession.placementOf(document, prepared.plan());

        session.dropOwners();

        try {
            // compose against an empty detached level rather than the client's level
            composer = new LayoutComposer(detachedLevel(), prepared.plan().pieces(), LayoutPlan.ORIGIN);
        } catch (LayoutSchematicWriter.LimitException limit) {
            fail(limit(limit));
            return;
        } catch (RuntimeException ex) {
            NorlaVio.LOGGER.warn("Could not start layout composition", ex);
            fail(class_2561.method_43471("norlavio.layout.build.error"));
            return;
        }
        stage = Stage.COMPOSING;
    }

    /**
     * A one-cell schematic at the origin with no blocks, placed with no offset, turn or mirroring,
     * wrapped as a level for the composer.
     */
    private static class_1937 detachedLevel() {
        SchematicData empty = new SchematicData(new GridBounds(new GridPos(0, 0, 0), new GridPos(0, 0, 0)),
                List.of(), List.of(), class_155.method_16673().comp_4026().comp_4038());
        return new PreviewEntityLevel(new SchematicBlockView(empty,
                new PlacementTransform(new GridPos(0, 0, 0), 0, false, false), -1, true));
    }

    /**
     * Advances whatever is pending. Called once per frame.
     */
    void pump() {
        // Runs before the stage check because by this point the build is in READING, not
        // COMPOSING.
        if (waiting != null && !CreativeClient.busy() && !MaterialClient.applying) {
            Runnable show = waiting;
            waiting = null;
            show.run();
        }
        if (stage != Stage.COMPOSING) return;
        boolean done;
        try {
            // The deadline is now plus 6 ms; step answers true only once composition is complete.
            done = composer.step(System.nanoTime() + SLICE_NANOS);
        } catch (LayoutSchematicWriter.LimitException limit) {
            fail(limit(limit));
            return;
        } catch (RuntimeException ex) {
            NorlaVio.LOGGER.warn("Layout composition failed", ex);
            fail(class_2561.method_43471("norlavio.layout.build.error"));
            return;
        }
        if (!done) return;

        List<LayoutComposer.Notice> notices = composer.notices();
        // Copied to locals so that the background task and the completion callback capture fixed
        // values.
        LayoutDocument document = this.document;
        long revision = this.revision;
        class_2487 generator = new class_2487();
        generator.method_10582("Name", document.name());
        generator.method_10582("LayoutHash", LayoutSession.layoutHash(document));
        LayoutSession.Owners owners = placementOf == null
                ? null : new LayoutSession.Owners(composer.owners(), placementOf, document.placements());
        // The composer moves to a local before the stage becomes WRITING, so later pumps stop
        // stepping it and only the background task still uses it.
        LayoutComposer finishing = composer;
        composer = null;
        stage = Stage.WRITING;

        class_310 client = class_310.method_1551();
        String name = document.name();
        // An IOException is wrapped in a CompletionException so it can be thrown from the
        // supplier; ClientLoader.unwrap recovers the cause in the callback.
        CompletableFuture.supplyAsync(() -> {
            try {
                return GeneratedFiles.writeLatest(repository, name,
                        LayoutSchematicWriter.compress(finishing.finish(generator)));
            } catch (IOException ex) {
                throw new CompletionException(ex);
            }
        }, class_156.method_27958()).whenComplete((latest, failure) -> client.execute(() -> {
            // If the build was cancelled or failed during the write, the written file is left as
            // is and nothing further happens.
            if (stage != Stage.WRITING) return;
            Throwable cause = ClientLoader.unwrap(failure);
            if (cause instanceof LayoutSchematicWriter.LimitException limit) {
                fail(limit(limit));
                return;
            }
            if (cause != null) {
                NorlaVio.LOGGER.warn("Could not write the generated layout", cause);
                fail(class_2561.method_43471("norlavio.layout.file." + LayoutMapScreen.reason(cause)));
                return;
            }
            // Session data is released only after a successful write, so a failed write leaves it
            // in place.
            session.releaseData();
            read(latest, name, revision, notices, owners);
        }));
    }

    private void read(Path latest, String name, long revision,
            List<LayoutComposer.Notice> notices, LayoutSession.Owners owners) {
        stage = Stage.READING;
        ClientLoader.read(repository, latest, ImportChoices.DEFAULT, true, outcome -> {
            if (stage != Stage.READING) return;
            if (!outcome.current()) {
                fail(class_2561.method_43471("norlavio.layout.build.level_changed"));
                return;
            }
            // A data problem becomes a translatable message with its arguments; a bare exception
            // is logged and reported as the generic build error.
            if (outcome.failure() != null || outcome.data().problem() != null) {
                Throwable cause = outcome.failure();
                if (cause != null) NorlaVio.LOGGER.warn("Could not read the generated layout", cause);
                fail(outcome.data() != null && outcome.data().problem() != null
                        ? class_2561.method_43469(outcome.data().problem().getMessage(), outcome.data().problem().arguments())
                        : class_2561.method_43471("norlavio.layout.build.error"));
                return;
            }
            // Checks the stage again because this may run frames later from pump, after a cancel.
            Runnable show = () -> {
                if (stage != Stage.READING) return;
                if (!wanted.getAsBoolean()) {
                    cancel();
                    return;
                }
                // The current preview transform is passed on only while a schematic is shown;
                // otherwise null is passed.
                PlacementTransform keep = LayoutSession.keptTransform(PreviewClient.source, latest,
                        PreviewClient.schematic == null ? null : PreviewClient.transform);
                ClientLoader.showLayout(outcome.data(), LayoutSession.path(latest), latest, keep);
                session.composed(revision, latest, notices, owners);
                stage = Stage.DONE;
                finished.accept(this);
            };
            // wait until a creative import or material application has finished
            if (CreativeClient.busy() || MaterialClient.applying) waiting = show;
            else show.run();
        });
    }

    /**
     * Clearing waiting ensures that a deferred show never runs for a cancelled build.
     */
    void cancel() {
        if (!running()) return;
        waiting = null;
        stage = Stage.CANCELLED;
        composer = null;
        this.message = class_2561.method_43471("norlavio.layout.build.cancelled");
        finished.accept(this);
    }

    /**
     * Does not check the current stage; callers guard it by checking their expected stage first.
     */
    private void fail(class_2561 message) {
        stage = Stage.FAILED;
        composer = null;
        this.message = message;
        finished.accept(this);
    }

    private static class_2561 limit(LayoutSchematicWriter.LimitException limit) {
        // The translation key is built from the limit's reason, with the measured value and the
        // allowed limit as its arguments.
        return class_2561.method_43469("norlavio.layout.limit." + limit.reason, limit.value, limit.limit);
    }

    class_2561 progress() {
        // Whole seconds since construction, truncated; e.g. 2.9 s shows as 2.
        long seconds = (System.nanoTime() - started) / 1_000_000_000L;
        return switch (stage) {
            case LOADING -> class_2561.method_43469("norlavio.layout.build.loading", loaded, loaded + pending);
            case COMPOSING -> class_2561.method_43469("norlavio.layout.build.composing", seconds);
            case WRITING -> class_2561.method_43471("norlavio.layout.build.writing");
            case READING -> class_2561.method_43471("norlavio.layout.build.reading");
            // FAILED and CANCELLED show the message set when the build stopped; DONE shows the
            // message's initial value.
            default -> message;
        };
    }
}
