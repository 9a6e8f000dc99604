/*
 * Reaches the FTB Teams API only through reflection, so the game runs without that mod. The bridge
 * is built lazily, once, under double-checked locking. If the mod is absent or its classes do not
 * match, bridge stays null and every query answers empty or false. After a reflective call fails,
 * the Bridge marks itself failed and stays off until restart.
 */
package com.norlavio.neoforge.server;

import com.norlavio.neoforge.Integrations;
import com.norlavio.neoforge.NorlaVio;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

/** Optional FTB Teams bridge resolved only after its mod is present. */
public final class FtbTeams {
    private static volatile Bridge bridge;
    private static volatile boolean looked;

    private FtbTeams() {}

    public static boolean available() {
        Bridge b = bridge();
        return b != null && b.ready();
    }

    /** Player's team as its FTB Teams UUID. */
    public static Optional<UUID> teamOf(UUID player) {
        Bridge b = bridge();
        return b == null ? Optional.empty() : b.team("getTeamForPlayerID", UUID.class, player);
    }

    public static Optional<UUID> byName(String name) {
        Bridge b = bridge();
        return b == null ? Optional.empty() : b.team("getTeamByName", String.class, name);
    }

    /**
     * True only when the API is ready, the lookup by id came back empty, and that lookup did not
     * fail; answers is read afterwards because a failure inside team also returns empty.
     */
    public static boolean missing(UUID team) {
        Bridge b = bridge();
        return b != null && b.ready() && b.team("getTeamByID", UUID.class, team).isEmpty() && b.answers();
    }

    private static Bridge bridge() {
        // looked is set before the bridge is built, so a failed build is not retried.
        if (!looked) synchronized (FtbTeams.class) {
            if (!looked) {
                looked = true;
                if (Integrations.loaded("ftbteams")) try { bridge = new Bridge(); } catch (ReflectiveOperationException | LinkageError ex) {
                    NorlaVio.LOGGER.warn("FTB Teams is installed but its API did not match; FTB team unlocks are off", ex);
                }
            }
        }
        return bridge;
    }

    private static final class Bridge {
        private final Method api, loaded, manager, id;
        private final Class<?> managerType;
        private volatile boolean failed;

        /**
         * Resolves every class and method up front; a missing one throws here and the bridge is
         * never installed.
         */
        Bridge() throws ReflectiveOperationException {
            Class<?> apiClass = Integrations.load("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
            Class<?> apiType = Integrations.load("dev.ftb.mods.ftbteams.api.FTBTeamsAPI$API");
            api = apiClass.getMethod("api");
            loaded = apiType.getMethod("isManagerLoaded");
            manager = apiType.getMethod("getManager");
            managerType = Integrations.load("dev.ftb.mods.ftbteams.api.TeamManager");
            id = Integrations.load("dev.ftb.mods.ftbteams.api.Team").getMethod("getId");
        }

        boolean ready() {
            try { return !failed && ((Boolean) loaded.invoke(api.invoke(null))); }
            catch (ReflectiveOperationException | RuntimeException ex) { return fail(ex); }
        }

        boolean answers() { return !failed; }

        /**
         * Looks up the named TeamManager method on each call and maps the returned team to its
         * UUID through getId.
         */
        Optional<UUID> team(String method, Class<?> type, Object key) {
            if (!ready()) return Optional.empty();
            try {
                Optional<?> found = (Optional<?>) managerType.getMethod(method, type)
                        .invoke(manager.invoke(api.invoke(null)), key);
                return found.isEmpty() ? Optional.empty() : Optional.of((UUID) id.invoke(found.get()));
            } catch (ReflectiveOperationException | RuntimeException ex) { fail(ex); return Optional.empty(); }
        }

        /**
         * Logs only the first failure and always returns false, so ready can return its result
         * directly.
         */
        private boolean fail(Throwable ex) {
            if (!failed) {
                failed = true;
                NorlaVio.LOGGER.warn("FTB Teams call failed; FTB team unlocks are off until restart", ex);
            }
            return false;
        }
    }
}
