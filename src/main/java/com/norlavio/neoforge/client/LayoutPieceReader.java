/*
 * Loads schematic files through ClientLoader for the layout session, either reloading a piece the
 * session already has or adding a new one, and hands each attempt's outcome to a callback as a
 * Result. Both paths pass examine so a thumbnail is built from the loaded original alongside the
 * data. On completion each path checks whether the outcome is still current and whether the load
 * failed or flagged a problem, and only then writes the piece's data, hash and size into the
 * session. A RuntimeException thrown while writing is caught and becomes the Result's failure
 * instead of escaping the callback.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridBounds;
import com.norlavio.core.layout.LayoutDocument;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.nio.file.Path;
import java.util.function.Consumer;

/** Reads or adds single layout pieces through the client loader. */
final class LayoutPieceReader {
    private LayoutPieceReader() {
    }

    /** {@link #current} is false when the load outcome was no longer current. */
    record Result(boolean current, SchematicLoad.Loaded read, Throwable failure) {
        /** Whether the read succeeded and produced usable data. */
        boolean ok() {
            // A stale outcome is built with null read and failure, so it can never count as ok
            // even though failure is null.
            return current && failure == null && read != null && read.problem() == null;
        }
    }

    /** Reloads an existing piece, optionally with new import choices. */
    static void read(SchematicRepository repository, LayoutSession session, String id, ImportChoices choices,
                     Consumer<Result> done) {
        // The piece must exist when this is called; an unknown id throws before any load is
        // started.
        LayoutDocument.Piece piece = session.piece(id).orElseThrow();
        // Null choices means reuse the piece's stored choices; only explicit choices are saved
        // back, and only after a successful load.
        ImportChoices requested = choices != null ? choices : session.choicesFor(id);
        ClientLoader.read(repository, Path.of(piece.path()), requested, false,
                LayoutPieceReader::examine, (outcome, thumbnail) -> {
                    // A stale outcome is reported with current false and leaves the session
                    // untouched.
                    if (!outcome.current()) {
                        done.accept(new Result(false, null, null));
                        return;
                    }
                    // The piece may have been removed while the read was running; report without
                    // touching the session.
                    if (session.piece(id).isEmpty()) {
                        done.accept(new Result(true, outcome.data(), outcome.failure()));
                        return;
                    }
                    Throwable failure = outcome.failure();
                    try {
                        if (failure != null) {
                            // The reason key is the fixed prefix plus whatever
                            // LayoutMapScreen.reason derives from the failure.
                            session.missing(id, "norlavio.layout.file."
                                    + LayoutMapScreen.reason(failure));
                        } else if (outcome.data().problem() != null) {
                            session.unreadable(id, outcome.data().problem());
                        } else {
                            // Saving the choices here rather than up front means a failed reload
                            // with new choices keeps the old ones.
                            if (choices != null) {
                                session.setChoices(id, choices);
                            }
                            SchematicData data = outcome.data().original();
                            int[] size = size(data);
                            session.loaded(id, outcome.data().hash(), size[0], size[1], size[2],
                                    new LayoutSession.PieceState(data, thumbnail));
                        }
                    } catch (RuntimeException unusable) {
                        NorlaVio.LOGGER.warn(
                                "Layout piece {} could not be used", id, unusable);
                        // The piece is marked missing with the generic error key, and the thrown
                        // exception replaces the load failure in the Result, so ok() is false.
                        session.missing(id, "norlavio.layout.file.error");
                        failure = unusable;
                    }
                    done.accept(new Result(true, outcome.data(), failure));
                });
    }

    /** Reads a schematic and adds it to the session as a new piece. */
    static void add(SchematicRepository repository, LayoutSession session, Path relative,
                    ImportChoices choices, Consumer<Result> done) {
        ClientLoader.read(repository, relative, choices, false,
                LayoutPieceReader::examine, (outcome, thumbnail) -> {
                    Throwable failure = outcome.failure();
                    // The session is changed only for a current, failure-free outcome without a
                    // problem; any other outcome is forwarded unchanged.
                    if (outcome.current() && failure == null && outcome.data().problem() == null) {
                        try {
                            SchematicData data = outcome.data().original();
                            int[] size = size(data);
                            // The stored choices come from the loaded data rather than the
                            // argument, so they are the ones the load actually used.
                            session.addPiece(relative, outcome.data().hash(), size[0], size[1], size[2],
                                    outcome.data().choices(), new LayoutSession.PieceState(data, thumbnail));
                        } catch (RuntimeException unusable) {
                            // An IllegalStateException is reported through the result without logging.
                            if (!(unusable instanceof IllegalStateException)) {
                                NorlaVio.LOGGER.warn(
                                        "Layout piece {} could not be added", relative, unusable);
                            }
                            failure = unusable;
                        }
                    }
                    // current is copied from the outcome, so a stale add reports false, as in
                    // read.
                    done.accept(new Result(outcome.current(), outcome.data(), failure));
                });
    }

    private static LayoutThumbnail examine(SchematicLoad.Loaded loaded) {
        return LayoutThumbnail.of(loaded.original());
    }

    /**
     * Returns width along x, depth along z, then height along y, matching the argument order of
     * loaded and addPiece; bounds are inclusive, so min x 0 and max x 4 give a width of 5.
     */
    private static int[] size(SchematicData data) {
        GridBounds bounds = data.bounds();
        return new int[] {bounds.max().x() - bounds.min().x() + 1,
                bounds.max().z() - bounds.min().z() + 1, bounds.max().y() - bounds.min().y() + 1};
    }
}
