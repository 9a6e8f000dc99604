/*
 * Renders 64×64 isometric thumbnails of schematic files in the background and keeps the results as
 * a bounded, least-recently-used set of registered textures. Callers pass the keys currently on
 * screen to show, then call pump repeatedly. Each pump collects a finished job, then uploads its
 * pixels or marks the key failed, and starts at most one new job for the first wanted key that has
 * neither. draw runs on the executor, rejects files that changed or are too large, and gives up
 * when cancelled or out of time. The static state is unsynchronized; only draw runs off the
 * calling thread.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridBounds;
import com.norlavio.core.library.IsometricThumbnail;
import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.neoforge.schematic.SchematicFormat;
import com.norlavio.neoforge.schematic.SchematicReaders;
import com.norlavio.neoforge.schematic.SchematicRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3620;

final class LibraryThumbnails {
    /**
     * Byte caps handed to readTag: 8 MiB of file and 32 MiB once decoded.
     */
    static final long FILE_BYTES = 8L * 1024 * 1024;
    static final long DECODED_BYTES = 32L * 1024 * 1024;
    /**
     * Used by fits: every side must be 1..1024 and the volume at most 4 Mi cells.
     */
    static final int MAX_SIDE = 1024;
    static final long MAX_VOLUME = 4L * 1024 * 1024;
    /**
     * Three-second budget for one draw, measured from its start.
     */
    static final long TIME_NANOS = 3_000_000_000L;
    /**
     * One 64×64 texture at 4 bytes per pixel, 16384 bytes; with CACHE_BYTES this gives 4 MiB / 16
     * KiB = 256 slots.
     */
    static final int TEXTURE_BYTES = 64 * 64 * 4;
    static final long CACHE_BYTES = 4L * 1024 * 1024;
    /**
     * Failure marks are capped at 4096, dropping the least recently accessed beyond that.
     */
    private static final int MAX_FAILED = 4096;
    private static final int SLOTS = (int) (CACHE_BYTES / TEXTURE_BYTES);

    /**
     * Size and modification time are part of the key, so an edited file gets a new key and a fresh
     * render instead of a stale texture or failure mark.
     */
    record Key(Path path, long size, long modified) {
        static Key of(SchematicRepository.Entry entry) {
            return new Key(entry.relativePath(), entry.size(), entry.modified());
        }
    }

    /**
     * The worker reads cancelled; pixels completes with null when the render is abandoned.
     */
    private record Job(Key key, AtomicBoolean cancelled, CompletableFuture<int[]> pixels) {
    }

    /**
     * The slot index names the texture id, so ids are reused as slots are recycled.
     */
    private record Slot(int index, class_2960 id, class_1043 texture) {
    }

    /**
     * Access-ordered map: each get moves a key to the end, so the first key in iteration is the
     * least recently used and is evicted first by upload.
     */
    private static final LinkedHashMap<Key, Slot> textures = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Every index from 0 to SLOTS-1 is either here or held by a Slot in textures.
     */
    private static final ArrayDeque<Integer> free = new ArrayDeque<>();
    private static final LinkedHashMap<Key, Boolean> failed = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Boolean> eldest) {
            return size() > MAX_FAILED;
        }
    };
    private static List<Key> wanted = List.of();
    private static SchematicRepository repository;
    private static Job job;
    private static int serial;

    static {
        for (int i = 0; i < SLOTS; i++) {
            free.add(i);
        }
    }

    private LibraryThumbnails() {
    }

    /**
     * Null means no texture yet; the lookup also marks the key as recently used.
     */
    static class_2960 get(Key key) {
        Slot slot = textures.get(key);
        return slot == null ? null : slot.id();
    }

    static boolean failed(Key key) {
        return failed.containsKey(key);
    }

    /**
     * Estimated texture memory, for example 10 textures give 163840 bytes.
     */
    static long bytes() {
        return (long) textures.size() * TEXTURE_BYTES;
    }

    /**
     * Only a job whose key dropped out of the list is cancelled. It stays in job until its future
     * completes, so pump starts nothing new before then.
     */
    static void show(SchematicRepository files, List<Key> keys) {
        repository = files;
        wanted = List.copyOf(keys);
        if (job != null && !wanted.contains(job.key())) {
            job.cancelled().set(true);
        }
    }

    /**
     * Runs one job at a time: an unfinished job blocks both finishing and starting.
     */
    static void pump() {
        if (job != null) {
            if (!job.pixels().isDone()) {
                return;
            }
            Job done = job;
            job = null;
            finish(done);
        }
        if (repository == null) {
            return;
        }
        // The order of the wanted list is the render priority; only the first missing key is
        // started per call.
        for (Key key : wanted) {
            if (!textures.containsKey(key) && !failed.containsKey(key)) {
                start(key);
                return;
            }
        }
    }

    /**
     * A cancelled job is discarded later by finish, so a result drawn for old resources is never
     * uploaded.
     */
    static void resourceReload() {
        if (job != null) {
            job.cancelled().set(true);
        }
        releaseAll();
        failed.clear();
    }

    private static void start(Key key) {
        // Captured so the worker keeps the repository it started with even if show replaces it.
        SchematicRepository files = repository;
        AtomicBoolean cancelled = new AtomicBoolean();
        job = new Job(key, cancelled, CompletableFuture.supplyAsync(() -> {
            try {
                return draw(files, key, cancelled);
            } catch (IOException ex) {
                // Wrapped so the checked exception can leave the supplier; finish unwraps it for
                // the log.
                throw new CompletionException(ex);
            }
        }, class_156.method_18349()));
    }

    private static void finish(Job done) {
        // Cancelled jobs are dropped without a failure mark, so the key can be tried again if it
        // becomes wanted.
        if (done.cancelled().get()) {
            return;
        }
        int[] pixels = null;
        try {
            pixels = done.pixels().join();
        } catch (RuntimeException ex) {
            // Log the underlying cause rather than the completion wrapper
            Throwable cause = ClientLoader.unwrap(ex);
            if (cause instanceof CompletionException wrapped && wrapped.getCause() != null) {
                cause = wrapped.getCause();
            }
            NorlaVio.LOGGER.debug("No library thumbnail for {}: {}", done.key().path(), cause.toString());
        }
        // Null here means draw threw or ran out of time. Either way the key is not retried until
        // resourceReload clears the marks or the key is evicted from failed.
        if (pixels == null) {
            failed.put(done.key(), Boolean.TRUE);
            return;
        }
        upload(done.key(), pixels);
    }

    /**
     * argb is 64×64 in row-major order, read at v * 64 + u.
     */
    private static void upload(Key key, int[] argb) {
        int size = 64;
        class_1011 image = new class_1011(size, size, false);
        for (int v = 0; v < size; v++) {
            for (int u = 0; u < size; u++) {
                int c = argb[v * size + u];
                // Swaps the lowest and third byte and keeps alpha and green, for example
                // 0xFF112233 becomes 0xFF332211.
                image.method_4305(u, v, c & 0xFF00FF00 | (c & 255) << 16 | (c >> 16 & 255));
            }
        }
        // Each pass evicts the least recently used texture; since every slot is free or in
        // textures, this ends once one slot is returned.
        while (free.isEmpty()) {
            release(textures.remove(textures.keySet().iterator().next()));
        }
        int index = free.poll();
        class_1043 texture = new class_1043(() -> "Simple Schematics library thumbnail", image);
        texture.method_4527(true, false);
        // A reused index gives the same id as the evicted texture it replaces.
        class_2960 id = class_2960.method_12829("norlavio:library_thumbnail/" + index);
        class_310.method_1551().method_1531().method_4616(id, texture);
        textures.put(key, new Slot(index, id, texture));
        serial++;
    }

    /**
     * Closes the texture and returns its index; the caller removes the map entry.
     */
    private static void release(Slot slot) {
        slot.texture().close();
        free.add(slot.index());
    }

    private static void releaseAll() {
        for (Slot slot : textures.values()) {
            release(slot);
        }
        textures.clear();
    }

    private static int[] draw(SchematicRepository files, Key key, AtomicBoolean cancelled) throws IOException {
        long deadline = System.nanoTime() + TIME_NANOS;
        BasicFileAttributes attributes = Files.readAttributes(files.confined(key.path()), BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        // Rejects the file if its size or millisecond mtime differs from the listing; the
        // exception leads to a failure mark.
        if (attributes.size() != key.size() || attributes.lastModifiedTime().toMillis() != key.modified()) {
            throw new IOException("Changed since listed");
        }
        class_2487 root = files.readTag(key.path(), FILE_BYTES, DECODED_BYTES);
        // Checked after each costly step: cancellation or the deadline returns null instead of
        // continuing.
        if (cancelled.get() || System.nanoTime() > deadline) {
            return null;
        }
        // The size declared in the header is checked before SchematicReaders.read, so oversized
        // files are rejected before their cells are decoded.
        if (!fits(declaredSize(root))) {
            throw new IOException("Over the thumbnail size");
        }
        SchematicData data = SchematicReaders.read(root);
        if (cancelled.get() || System.nanoTime() > deadline) {
            return null;
        }
        GridBounds b = data.bounds();
        // Long arithmetic avoids int overflow; for example min x -3 and max x 4 give width 8.
        long w = (long) b.max().x() - b.min().x() + 1;
        long l = (long) b.max().z() - b.min().z() + 1;
        long h = (long) b.max().y() - b.min().y() + 1;
        if (!fits(new long[] { w, h, l })) {
            throw new IOException("Over the thumbnail size");
        }
        IsometricThumbnail picture = new IsometricThumbnail((int) w, (int) l, (int) h);
        int seen = 0;
        for (SchematicData.Cell cell : data.cells()) {
            // Cancellation and the clock are checked on every 4096th cell (4096, 8192, …) to keep
            // the loop cheap.
            if ((++seen & 4095) == 0 && (cancelled.get() || System.nanoTime() > deadline)) {
                return null;
            }
            class_2680 state = cell.state();
            if (SchematicData.empty(state)
                    || state.method_26217() == class_2464.field_11455 && state.method_26227().method_15769()) {
                continue;
            }
            class_3620 map = state.method_26205(class_2682.field_12294, class_2338.field_10980);
            class_2338 p = cell.position();
            // Positions are shifted by the bounds minimum so the picture starts at 0; map colour
            // field_16008 is drawn as 0xFFA8B0B8 in its place.
            if (!picture.add(p.method_10263() - b.min().x(), p.method_10264() - b.min().y(),
                    p.method_10260() - b.min().z(), map == class_3620.field_16008 ? 0xFFA8B0B8 : map.field_16011)) {
                throw new IOException("Over the thumbnail block count");
            }
        }
        return picture.render(() -> cancelled.get() || System.nanoTime() > deadline);
    }

    /**
     * Sides of 1..1024 keep the product at or below 2^30, so it cannot overflow. For example
     * 1024×1024×4 = 4194304 fits, while 1024×1024×5 does not. A null size, from an unreadable
     * header, never fits.
     */
    static boolean fits(long[] size) {
        if (size == null) {
            return false;
        }
        for (long side : size) {
            if (side < 1 || side > MAX_SIDE) {
                return false;
            }
        }
        return size[0] * size[1] * size[2] <= MAX_VOLUME;
    }

    /**
     * Reads the dimensions from header tags only, without decoding blocks; null means they cannot
     * be determined.
     */
    static long[] declaredSize(class_2487 root) {
        return switch (SchematicFormat.detect(root)) {
            case VANILLA -> {
                class_2499 size = Nbt.list(root, "size", 3);
                yield size.size() != 3 ? null
                        : new long[] { size.method_68576(0, 0), size.method_68576(1, 0), size.method_68576(2, 0) };
            }
            case SPONGE, LEGACY -> {
                // A missing Width, Height or Length reads as 0, which fits rejects; reading them
                // unsigned keeps values above 32767 positive.
                class_2487 tag = Nbt.has(root, "Schematic", 10) ? root.method_68568("Schematic") : root;
                yield new long[] { Short.toUnsignedInt(tag.method_68565("Width", (short) 0)),
                        Short.toUnsignedInt(tag.method_68565("Height", (short) 0)),
                        Short.toUnsignedInt(tag.method_68565("Length", (short) 0)) };
            }
            case LITEMATIC -> {
                class_2487 regions = root.method_68568("Regions");
                // An empty region map, or more than 512 regions, gives no size.
                if (regions.method_33133() || regions.method_10546() > 512) {
                    yield null;
                }
                long[] lo = { Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE };
                long[] hi = { Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE };
                for (String name : regions.method_10541()) {
                    class_2487 region = regions.method_68568(name);
                    class_2487 position = region.method_68568("Position");
                    class_2487 size = region.method_68568("Size");
                    for (int axis = 0; axis < 3; axis++) {
                        String k = String.valueOf("xyz".charAt(axis));
                        long at = position.method_68083(k, 0);
                        long signed = size.method_68083(k, 0);
                        if (signed == 0) {
                            yield null;
                        }
                        // A negative size extends below the position. For example position 10 and
                        // size -5 give 6..10, while size 5 gives 10..14.
                        long low = at + Math.min(signed + 1, 0);
                        lo[axis] = Math.min(lo[axis], low);
                        hi[axis] = Math.max(hi[axis], low + Math.abs(signed) - 1);
                    }
                }
                // Taken from the union box over all regions, so gaps between regions count toward
                // the size.
                yield new long[] { hi[0] - lo[0] + 1, hi[1] - lo[1] + 1, hi[2] - lo[2] + 1 };
            }
        };
    }
}
