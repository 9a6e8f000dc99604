/*
 * Builds a generated layout schematic off the client thread and shows it in the preview, moving
 * through the stages LOADING, COMPOSING, WRITING, READING and DONE, or ending early in FAILED or
 * CANCELLED. start asks for every needed piece, and the last piece to arrive triggers compose,
 * which plans the document and creates a composer on a detached level. The owner must keep calling
 * pump, which advances the composer in slices of about six milliseconds. Once composition is
 * complete, finishing, compressing and writing run on the io pool. The written file is then read
 * back on the client thread and shown. Every asynchronous callback first checks the stage, so
 * results that arrive after a failure or cancel are dropped, and each end state hands this build
 * to the finished callback.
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

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;

/**
 * The background half of the layout cycle: load the placed pieces, compose
 * them on a detached virtual level in time slices (a large layout never stalls
 * the client thread), save the generated file and show it in the preview.
 */
final class LayoutBuild {
    enum Stage {
        LOADING, COMPOSING, WRITING, READING, DONE, FAILED, CANCELLED
    }

    /**
     * Time budget for one pump call's composer step, in nanoseconds (6 ms).
     */
    private static final long SLICE_NANOS = 6_000_000L;

    private final SchematicRepository repository;
    private final LayoutSession session;
    private final Consumer<LayoutBuild> finished;
    private final BooleanSupplier wanted;
    /**
     * Taken at construction; progress uses it to report the whole seconds spent so far.
     */
    private final long started = System.nanoTime();

    private Stage stage = Stage.LOADING;
    /**
     * Number of piece reads still outstanding; loaded counts the ones that have finished, and the
     * LOADING message uses both.
     */
    private int pending;
    private int loaded;
    private LayoutComposer composer;
    private LayoutDocument document;
    /**
     * Document revision captured by prepare, recorded with the result so the session knows which
     * revision the file reflects.
     */
    private long revision;
    /**
     * Maps composer owners back to document placements; when it is null, no Owners are recorded
     * with the result.
     */
    private int[] placementOf;
    /**
     * Guards start so that only the first call has an effect.
     */
    private boolean begun;
    /**
     * A show step held back while CreativeClient is busy or MaterialClient is applying; pump runs
     * it once both are clear.
     */
    private Runnable waiting;
    /**
     * Text reported by progress once the build has failed or been cancelled.
     */
    private Component message = Component.empty();

    LayoutBuild(SchematicRepository repository, LayoutSession session, Consumer<LayoutBuild> finished) {
        // With no wanted check supplied, the result is always shown when it is ready.
        this(repository, session, () -> true, finished);
    }

    LayoutBuild(SchematicRepository repository, LayoutSession session, BooleanSupplier wanted,
                Consumer<LayoutBuild> finished) {
        this.repository = repository;
        this.session = session;
        this.wanted = wanted;
        this.finished = finished;
    }

    void start() {
        // Repeated calls return here, so the pieces are not requested a second time.
        if (begun) {
            return;
        }
        begun = true;
        Set<String> needed = session.needed();
        // pending is set to the full count before any read is issued, so no early callback can
        // bring it to zero while reads are still being started.
        pending = needed.size();
        for (String pieceId : needed) {
            readPiece(pieceId);
        }
        // If the session needs no pieces, no callback will ever call compose, so it is called
        // directly.
        if (pending == 0) {
            compose();
        }
    }

    Stage stage() {
        return stage;
    }

    Component message() {
        return message;
    }

    boolean running() {
        return stage == Stage.LOADING || stage == Stage.COMPOSING
                || stage == Stage.WRITING || stage == Stage.READING;
    }

    private void readPiece(String pieceId) {
        LayoutPieceReader.read(repository, session, pieceId, null, result -> {
            // Once the build has left LOADING through a failure or a cancel, late piece results
            // are ignored.
            if (stage != Stage.LOADING) {
                return;
            }
            // A result that is no longer current is treated as a level change, and the whole build
            // fails.
            if (!result.current()) {
                fail(Component.translatable("norlavio.layout.build.level_changed"));
                return;
            }
            ++loaded;
            // Only the callback that brings pending to zero moves on to composition.
            if (--pending == 0) {
                compose();
            }
        });
    }

    private void compose() {
        // compose can be reached from start or from a callback, and it acts only while the build
        // is still loading.
        if (stage != Stage.LOADING) {
            return;
        }
        if (Minecraft.getInstance().level == null) {
            fail(Component.translatable("norlavio.layout.build.level_changed"));
            return;
        }
        // Snapshots the document, its revision and the plan; the rest of the build works from this
        // snapshot and not from the live session.
        LayoutDone.Prepared prepared = LayoutDone.prepare(session);
        if (!prepared.ok()) {
            fail(Component.translatable(prepared.failure()));
            return;
        }
        document = prepared.document();
        revision = prepared.revision();
        placementOf = LayoutSession.placementOf(document, prepared.plan());
        session.dropOwners();
        try {
            // Creating the composer can already exceed a schematic limit, which is reported with
            // its value and limit instead of as a generic error.
            composer = new LayoutComposer(
                    detachedLevel(),
                    prepared.plan().pieces(),
                    LayoutPlan.ORIGIN);
        } catch (LayoutSchematicWriter.LimitException limit) {
            fail(limit(limit));
            return;
        } catch (RuntimeException ex) {
            NorlaVio.LOGGER.warn("Could not start layout composition", ex);
            fail(Component.translatable("norlavio.layout.build.error"));
            return;
        }
        // From here on, each pump call advances the composer.
        stage = Stage.COMPOSING;
    }

    /** A detached, empty virtual level to compose on. */
    private static Level detachedLevel() {
        // Zero-sized bounds at the origin with no blocks or entities, stamped with the running
        // game's data version, so composition starts from an empty level that is separate from the
        // client's own.
        SchematicData empty = new SchematicData(
                new GridBounds(new GridPos(0, 0, 0), new GridPos(0, 0, 0)),
                List.of(), List.of(), SharedConstants.getCurrentVersion().dataVersion().version());
        return new PreviewEntityLevel(new SchematicBlockView(
                empty, new PlacementTransform(new GridPos(0, 0, 0), 0, false, false), -1, true));
    }

    void pump() {
        // A deferred show runs even when the stage is no longer COMPOSING, because it belongs to
        // the READING stage.
        if (waiting != null && !CreativeClient.busy() && !MaterialClient.applying) {
            Runnable show = waiting;
            waiting = null;
            show.run();
        }
        if (stage != Stage.COMPOSING) {
            return;
        }
        boolean done;
        try {
            // step works until the deadline of now plus 6 ms and returns true only when
            // composition is complete; otherwise pump returns and continues on its next call.
            done = composer.step(System.nanoTime() + SLICE_NANOS);
        } catch (LayoutSchematicWriter.LimitException limit) {
            fail(limit(limit));
            return;
        } catch (RuntimeException ex) {
            NorlaVio.LOGGER.warn("Layout composition failed", ex);
            fail(Component.translatable("norlavio.layout.build.error"));
            return;
        }
        if (!done) {
            return;
        }
        List<LayoutComposer.Notice> notices = composer.notices();
        LayoutDocument document = this.document;
        long revision = this.revision;
        // Generator metadata, holding the layout name and its hash, that is passed into finish.
        CompoundTag generator = new CompoundTag();
        generator.putString("Name", document.name());
        generator.putString("LayoutHash", LayoutSession.layoutHash(document));
        LayoutSession.Owners owners = placementOf == null ? null
                : new LayoutSession.Owners(composer.owners(), placementOf, document.placements());
        // The composer is handed to the io task and cleared from the field, and the stage becomes
        // WRITING, so later pump or cancel calls no longer touch it.
        LayoutComposer finishing = composer;
        composer = null;
        stage = Stage.WRITING;
        Minecraft client = Minecraft.getInstance();
        String name = document.name();
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        // Finishing and compressing run on the io pool, off the client thread.
                        return GeneratedFiles.writeLatest(repository, name,
                                LayoutSchematicWriter.compress(finishing.finish(generator)));
                    } catch (IOException ex) {
                        // The supplier cannot throw a checked IOException, so it is wrapped and
                        // reaches whenComplete as the failure.
                        throw new CompletionException(ex);
                    }
                }, Util.ioPool())
                .whenComplete((latest, failure) -> client.execute(() -> {
                    // A build cancelled or failed while the io task ran ignores the outcome, even
                    // though the file has already been written.
                    if (stage != Stage.WRITING) {
                        return;
                    }
                    Throwable cause = ClientLoader.unwrap(failure);
                    if (cause instanceof LayoutSchematicWriter.LimitException limit) {
                        fail(limit(limit));
                        return;
                    }
                    if (cause != null) {
                        NorlaVio.LOGGER.warn("Could not write the generated layout", cause);
                        // The translation key ends with a reason that LayoutMapScreen derives from
                        // the cause.
                        fail(Component.translatable("norlavio.layout.file."
                                + LayoutMapScreen.reason(cause)));
                        return;
                    }
                    // Every piece lives in the generated schematic from here on.
                    session.releaseData();
                    read(latest, name, revision, notices, owners);
                }));
    }

    private void read(Path latest, String name, long revision, List<LayoutComposer.Notice> notices,
                      LayoutSession.Owners owners) {
        stage = Stage.READING;
        // The completion callback may arrive later, so it checks the stage again before using the
        // outcome.
        ClientLoader.read(repository, latest, ImportChoices.DEFAULT, true, outcome -> {
            if (stage != Stage.READING) {
                return;
            }
            if (!outcome.current()) {
                fail(Component.translatable("norlavio.layout.build.level_changed"));
                return;
            }
            // This fails when the read threw or when the data carries a problem; the problem's
            // message and arguments are used when there is one, and a generic error otherwise.
            if (outcome.failure() != null || outcome.data().problem() != null) {
                Throwable cause = outcome.failure();
                if (cause != null) {
                    NorlaVio.LOGGER.warn("Could not read the generated layout", cause);
                }
                fail(outcome.data() != null && outcome.data().problem() != null
                        ? Component.translatable(outcome.data().problem().getMessage(), outcome.data().problem().arguments())
                        : Component.translatable("norlavio.layout.build.error"));
                return;
            }
            // This may be run later from pump, so it checks the stage and the wanted supplier
            // again at the moment it runs.
            Runnable show = () -> {
                if (stage != Stage.READING) {
                    return;
                }
                if (!wanted.getAsBoolean()) {
                    // No longer wanted: cancel instead of showing the result.
                    cancel();
                    return;
                }
                // The preview's current transform is passed on only when a schematic is already
                // shown.
                PlacementTransform keep = LayoutSession.keptTransform(PreviewClient.source,
                        latest, PreviewClient.schematic == null ? null : PreviewClient.transform);
                ClientLoader.showLayout(outcome.data(), LayoutSession.path(latest), latest, keep);
                session.composed(revision, latest, notices, owners);
                stage = Stage.DONE;
                finished.accept(this);
            };
            // While another client operation is busy, the show is stored for pump instead of being
            // run now.
            if (CreativeClient.busy() || MaterialClient.applying) {
                waiting = show;
            } else {
                show.run();
            }
        });
    }

    void cancel() {
        // Has no effect once the build has reached DONE, FAILED or CANCELLED. A write still
        // running on the io pool is not stopped, but its completion finds CANCELLED and returns.
        if (!running()) {
            return;
        }
        waiting = null;
        stage = Stage.CANCELLED;
        composer = null;
        message = Component.translatable("norlavio.layout.build.cancelled");
        finished.accept(this);
    }

    private void fail(Component why) {
        // Unlike cancel this is not guarded; the callers check the stage before reaching it.
        stage = Stage.FAILED;
        composer = null;
        message = why;
        finished.accept(this);
    }

    private static Component limit(LayoutSchematicWriter.LimitException limit) {
        // The key is suffixed with the limit's reason and is given the offending value and the
        // allowed limit as arguments.
        return Component.translatable("norlavio.layout.limit." + limit.reason, limit.value, limit.limit);
    }

    Component progress() {
        // Whole seconds since the build was constructed, with the remainder dropped.
        long seconds = (System.nanoTime() - started) / 1_000_000_000L;
        return switch (stage) {
            // Arguments are the count of loaded pieces and the total; for example, 3 loaded with 2
            // pending gives 3 and 5.
            case LOADING -> Component.translatable("norlavio.layout.build.loading",
                    loaded, loaded + pending);
            case COMPOSING -> Component.translatable("norlavio.layout.build.composing", seconds);
            case WRITING -> Component.translatable("norlavio.layout.build.writing");
            case READING -> Component.translatable("norlavio.layout.build.reading");
            // DONE, FAILED and CANCELLED all report the stored message.
            default -> message;
        };
    }
}
