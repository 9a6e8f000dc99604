package com.norlavio.neoforge.client;

import com.norlavio.core.layout.LayoutDocument;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.LayoutPlan;

/**
 * The layout editor's end-of-use logic: when the editor closes, when it
 * rebuilds, and whether a document can be planned.
 */
public final class LayoutDone {
    /** What Done/Escape should make the screen do. */
    public enum Action {
        /** Leave without building. */
        LEAVE,
        /** The preview already shows this layout: close the editor. */
        CLOSE,
        /** Build the layout now. */
        BUILD,
        /** Cancel the running build. */
        CANCEL_BUILD,
        /** Drop what is being held. */
        DROP_HELD
    }

    /** A snapshot of a document with its plan, or the reason it could not be planned. */
    public record Prepared(LayoutDocument document, long revision, LayoutPlan.Result plan, String failure) {
        /**
         * An empty plan still has a plan but carries a failure key, so it is not ok.
         */
        public boolean ok() {
            return failure == null;
        }
    }

    /** Revision that last failed, or -1. */
    private long failedAt = -1L;

    /** Snapshots the document and plans its composition. */
    public static Prepared prepare(LayoutSession session) {
        // Document and revision are read once, before planning, so the result pairs the plan with
        // the exact revision it was made from.
        LayoutDocument document = session.document();
        long revision = session.revision();
        try {
            LayoutPlan.Result plan = LayoutPlan.plan(document, document.placements(), session.loadedData());
            // A plan with no pieces is reported as a failure, but the plan itself is kept.
            return new Prepared(document, revision, plan,
                    plan.pieces().isEmpty() ? "norlavio.layout.build.empty" : null);
        } catch (RuntimeException unplannable) {
            NorlaVio.LOGGER.warn("Could not plan layout {}", document.name(), unplannable);
            // A planning error leaves the plan null; callers must check ok() first.
            return new Prepared(document, revision, null, "norlavio.layout.build.error");
        }
    }

    /**
     * Done: an empty document has nothing to build; an unchanged preview just
     * closes; anything else is built first.
     */
    public Action done(LayoutSession session, boolean previewShowsLayout) {
        // With no placements there is nothing to build, even if the session is dirty.
        if (session.document().placements().isEmpty()) {
            return Action.LEAVE;
        }
        if (!session.dirty() && previewShowsLayout) {
            return Action.CLOSE;
        }
        return Action.BUILD;
    }

    /** Escape cancels in layers: generation, then the held schematic, then the editor. */
    public Action escape(LayoutSession session, boolean building, boolean holding, boolean previewShowsLayout) {
        if (building) {
            return Action.CANCEL_BUILD;
        }
        if (holding) {
            return Action.DROP_HELD;
        }
        // A revision that just failed is not built again.
        if (failedAt == session.revision()) {
            return Action.LEAVE;
        }
        return done(session, previewShowsLayout);
    }

    /** Records a failure for the given revision (see {@link #escape}). */
    public void failed(long revision) {
        failedAt = revision;
    }

    /** Clears the failure mark. */
    public void built() {
        failedAt = -1L;
    }
}
