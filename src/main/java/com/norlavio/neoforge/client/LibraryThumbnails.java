/*
 * Keeps a bounded cache of 64×64 isometric schematic previews as registered dynamic textures, and
 * renders at most one of them off the client thread at a time. Callers publish the keys they want
 * with show and then call pump repeatedly. pump collects a finished job and either uploads its
 * pixels into a free slot or records the key as failed. It then starts the first wanted key that
 * is neither cached nor failed. The slots, the failed set and the current job are static state
 * touched by pump, show and resourceReload, while draw runs on a background executor and sees only
 * its captured repository, key and cancel flag.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.platform.NativeImage;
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * A pool of isometric library thumbnails.
 *
 * <p>At most {@link #SLOTS} textures are held at once. Pictures render one at a time off-thread;
 * the file, its decoded size, and the render time are each capped.
 */
final class LibraryThumbnails {
    /**
     * Texture slot count; an upload beyond this evicts an existing slot.
     */
    private static final int SLOTS = 256;
    /**
     * Cap on remembered failures; past it the eldest entry of failed is dropped, so that key is
     * tried again when next wanted.
     */
    private static final int MAX_FAILED = 4096;
    /**
     * 256 slots of 16,384 bytes each, so 4,194,304 bytes when every slot is full.
     */
    static final long CACHE_BYTES = 64L * 64 * 4 * SLOTS;

    /** Largest file a thumbnail will read. */
    static final long FILE_BYTES = 8L << 20;
    /** Largest decoded size a thumbnail will read. */
    static final long DECODED_BYTES = 32L << 20;

    /** Largest side a thumbnail will ever render. */
    static final int MAX_SIDE = 1024;
    /** Largest volume a thumbnail will ever render; bigger builds are skipped. */
    static final long MAX_VOLUME = 1L << 22;
    /** Longest a thumbnail may keep rendering once started; a stuck one is abandoned. */
    static final long TIME_NANOS = 3_000_000_000L;

    /** A bound on one texture: an uncompressed 64×64 ARGB page. */
    static final int TEXTURE_BYTES = 64 * 64 * 4;

    /** A thumbnail identity: relative path plus the listed size and modification time. */
    record Key(Path path, long size, long modified) {
        /**
         * All three parts take part in equality, so a file whose size or time changed maps to a
         * new key and is rendered afresh.
         */
        static Key of(SchematicRepository.Entry entry) {
            return new Key(entry.relativePath(), entry.size(), entry.modified());
        }
    }

    /**
     * One in-flight render; cancelled is shared with the worker, which polls it and stops early.
     */
    private record Job(Key key, AtomicBoolean cancelled, CompletableFuture<int[]> pixels) {}

    /**
     * Access-ordered, so get() moves a key to the end and the first key is the least recently
     * looked up; upload evicts from the front.
     */
    private static final LinkedHashMap<Key, Slot> textures = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Slot indices not in use; each index names one texture id.
     */
    private static final ArrayDeque<Integer> free = new ArrayDeque<>();
    static {
        for (int i = 0; i < SLOTS; i++) free.add(i);
    }

    private static final LinkedHashMap<Key, Boolean> failed = new LinkedHashMap<Key, Boolean>(
            16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Boolean> eldest) {
            return size() > MAX_FAILED;
        }
    };

    /**
     * At most one render runs; pump starts another only after this one has been collected.
     */
    private static Job job;
    private static SchematicRepository repository;
    /**
     * Keys in the order they should be rendered; pump works through them front to back.
     */
    private static List<Key> wanted = List.of();
    private static int serial;

    private LibraryThumbnails() {
    }

    /**
     * Null when not yet uploaded; the lookup also marks the key as recently used for eviction.
     */
    static Identifier get(Key key) {
        Slot slot = textures.get(key);
        return slot == null ? null : slot.id;
    }

    static boolean failed(Key key) {
        return failed.containsKey(key);
    }

    /** Bytes held by this pool; bounded by the slot count, not by the library size. */
    static long bytes() {
        return (long) textures.size() * TEXTURE_BYTES;
    }

    /**
     * The list is copied so later changes by the caller don't alter it; a running job whose key
     * dropped out is flagged, and finish then discards its result without marking it failed.
     */
    static void show(SchematicRepository files, List<Key> keys) {
        repository = files;
        wanted = List.copyOf(keys);
        if (job != null && !wanted.contains(job.key())) {
            job.cancelled().set(true);
        }
    }

    static void pump() {
        if (job != null) {
            // Still rendering: nothing else starts until it completes.
            if (!job.pixels().isDone()) return;
            Job done = job;
            job = null;
            finish(done);
        }
        if (repository == null) return;
        // Only the first missing key is started per call, keeping one job at a time.
        for (Key key : wanted) {
            if (textures.containsKey(key) || failed.containsKey(key)) continue;
            start(key);
            return;
        }
    }

    /**
     * Frees every slot and forgets failures so all thumbnails are redrawn; the flagged job is
     * still collected by pump, which throws its result away.
     */
    static void resourceReload() {
        if (job != null) job.cancelled().set(true);
        releaseAll();
        failed.clear();
    }

    private static void start(Key key) {
        // Captured so a later show with another repository doesn't change which files this job
        // reads.
        SchematicRepository currentRepository = repository;
        AtomicBoolean cancelled = new AtomicBoolean();
        job = new Job(key, cancelled,
                CompletableFuture.supplyAsync(() -> {
                    try {
                        return draw(currentRepository, key, cancelled);
                    } catch (IOException e) {
                        // The checked exception is wrapped so supplyAsync can carry it; finish
                        // unwraps it for the log.
                        throw new CompletionException(e);
                    }
                }, Util.backgroundExecutor()));
    }

    private static void finish(Job done) {
        // Cancelled results are neither uploaded nor recorded as failed, so the key can be
        // retried.
        if (done.cancelled().get()) return;
        int[] pixels = null;
        try {
            // A timed-out draw returns null; that and any thrown error both end as a recorded
            // failure.
            pixels = done.pixels().join();
        } catch (RuntimeException e) {
            Throwable cause = ClientLoader.unwrap(e);
            if (cause instanceof CompletionException wrapped && wrapped.getCause() != null) {
                cause = wrapped.getCause();
            }
            NorlaVio.LOGGER.debug("No library thumbnail for {}: {}",
                    done.key().path(), cause.toString());
        }
        if (pixels == null) {
            failed.put(done.key(), Boolean.TRUE);
            return;
        }
        upload(done.key(), pixels);
    }

    /** ARGB pixels onto a texture, evicting the least-recently-shown slot when the pool is full. */
    private static void upload(Key key, int[] argb) {
        // Assumes argb holds at least 64×64 values in row-major order.
        int size = 64;
        NativeImage image = new NativeImage(size, size, false);
        for (int v = 0; v < size; v++) {
            for (int u = 0; u < size; u++) {
                int c = argb[v * size + u];
                // Swaps red and blue and keeps alpha and green: ARGB 0xFF112233 becomes
                // 0xFF332211, the ABGR order the image takes.
                image.setPixelABGR(u, v, (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF));
            }
        }
        // Pool full: evict the least recently looked-up entry, closing its texture and returning
        // its index.
        while (free.isEmpty()) {
            release(textures.remove(textures.keySet().iterator().next()));
        }
        int index = free.poll();
        DynamicTexture texture = new DynamicTexture(
                () -> "Simple Schematics library thumbnail", image);
        // The id follows the slot index, so a reused slot registers under the same id as its
        // previous owner.
        Identifier id = Identifier.tryParse("norlavio:library_thumbnail/" + index);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        textures.put(key, new Slot(index, id, texture));
        serial++;
    }

    private static void release(Slot slot) {
        slot.texture.close();
        free.add(slot.index);
    }

    private static void releaseAll() {
        for (Slot slot : textures.values()) {
            release(slot);
        }
        textures.clear();
    }

    private record Slot(int index, Identifier id, DynamicTexture texture) {}

    /**
     * Renders one file, reading at most {@link #FILE_BYTES} from disk and {@link #DECODED_BYTES}
     * decoded, and rendering at most {@link #MAX_VOLUME} cells.
     *
     * <p>Returns {@code null} when the job is cancelled or the work outgrows its time budget;
     * throws when the file changed since listed or the build is over the thumbnail size.
     */
    private static int[] draw(SchematicRepository files, Key key, AtomicBoolean cancelled)
            throws IOException {
        // One budget covers reading, parsing and rendering.
        long deadline = System.nanoTime() + TIME_NANOS;
        // Rechecks the file as it is now, without following links, so a picture is only drawn when
        // the file's size and modification time still match the listed key.
        BasicFileAttributes attributes = Files.readAttributes(
                files.confined(key.path()), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (attributes.size() != key.size()
                || attributes.lastModifiedTime().toMillis() != key.modified()) {
            throw new IOException("Changed since listed");
        }
        CompoundTag root = files.readTag(key.path(), FILE_BYTES, DECODED_BYTES);
        // Null here counts as a failure in finish unless the job was cancelled.
        if (cancelled.get() || System.nanoTime() > deadline) return null;
        // The header is checked first, so oversized builds are rejected before the full decode.
        if (!fits(declaredSize(root))) {
            throw new IOException("Over the thumbnail size");
        }
        SchematicData data = SchematicReaders.read(root);
        if (cancelled.get() || System.nanoTime() > deadline) return null;
        GridBounds b = data.bounds();
        // Inclusive bounds, widened to long so max - min + 1 cannot overflow int.
        long w = (long) b.max().x() - b.min().x() + 1;
        long l = (long) b.max().z() - b.min().z() + 1;
        long h = (long) b.max().y() - b.min().y() + 1;
        // The decoded bounds are checked again, since they need not match the header.
        if (!fits(new long[] {w, h, l})) throw new IOException("Over the thumbnail size");
        IsometricThumbnail picture = new IsometricThumbnail((int) w, (int) l, (int) h);
        int seen = 0;
        for (SchematicData.Cell cell : data.cells()) {
            // Cancel and deadline are checked every 4,096 cells, when the low 12 bits of the count
            // are zero, which keeps the per-cell cost low.
            if ((++seen & 0xFFF) == 0 && (cancelled.get() || System.nanoTime() > deadline)) return null;
            BlockState state = cell.state();
            // Skips empty cells and invisible blocks; invisible blocks holding fluid are still
            // drawn.
            if (SchematicData.empty(state)
                    || (state.getRenderShape() == RenderShape.INVISIBLE
                    && state.getFluidState().isEmpty())) {
                continue;
            }
            MapColor map = state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            BlockPos p = cell.position();
            // Coordinates are shifted so the minimum corner is 0,0,0; blocks with no map color get
            // the neutral tone.
            if (!picture.add(p.getX() - b.min().x(), p.getY() - b.min().y(),
                    p.getZ() - b.min().z(), map == MapColor.NONE ? LayoutThumbnail.NEUTRAL : map.col)) {
                throw new IOException("Over the thumbnail block count");
            }
        }
        // The renderer gets the same stop condition.
        return picture.render(() -> cancelled.get() || System.nanoTime() > deadline);
    }

    /** Whether a box's sides and volume fit one readable page. */
    static boolean fits(long[] size) {
        // Expects three sides, as declaredSize and draw supply.
        if (size == null) return false;
        for (long side : size) {
            // Each side must lie in 1..1024, which also keeps the product below at or under 2^30,
            // so it cannot overflow.
            if (side < 1 || side > MAX_SIDE) return false;
        }
        // Volume limit 4,194,304: 1024×1024×4 fits, 1024×1024×5 does not.
        return size[0] * size[1] * size[2] <= MAX_VOLUME;
    }

    /** The box a file is advertised to have, or {@code null} when the header gives no usable box. */
    static long[] declaredSize(CompoundTag root) {
        // Sides come back in x, y, z order for every format.
        return switch (SchematicFormat.detect(root)) {
            case VANILLA -> {
                ListTag size = Nbt.list(root, "size", Tag.TAG_INT);
                // Anything but three ints gives no box; a missing int reads as 0, which fits
                // rejects.
                yield size.size() != 3 ? null : new long[] {
                        size.getIntOr(0, 0), size.getIntOr(1, 0), size.getIntOr(2, 0)};
            }
            case LITEMATIC -> {
                CompoundTag regions = root.getCompoundOrEmpty("Regions");
                // Between 1 and 512 regions are accepted; none, or more, gives null.
                if (regions.isEmpty() || regions.size() > 512) yield null;
                long[] lo = {Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE};
                long[] hi = {Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE};
                for (String name : regions.keySet()) {
                    CompoundTag region = regions.getCompoundOrEmpty(name);
                    CompoundTag position = region.getCompoundOrEmpty("Position");
                    CompoundTag size = region.getCompoundOrEmpty("Size");
                    for (int axis = 0; axis < 3; axis++) {
                        String k = String.valueOf("xyz".charAt(axis));
                        long at = position.getIntOr(k, 0);
                        long signed = size.getIntOr(k, 0);
                        // A zero side gives no usable box.
                        if (signed == 0) yield null;
                        // A negative size extends back from the position: position 10 with size -5
                        // covers 6..10, and with size 5 covers 10..14.
                        long low = at + Math.min(signed + 1, 0);
                        lo[axis] = Math.min(lo[axis], low);
                        hi[axis] = Math.max(hi[axis], low + Math.abs(signed) - 1);
                    }
                }
                // The union of every region's extent.
                yield new long[] {hi[0] - lo[0] + 1, hi[1] - lo[1] + 1, hi[2] - lo[2] + 1};
            }
            case SPONGE, LEGACY -> {
                // Dimensions may be nested inside a Schematic compound.
                CompoundTag tag = Nbt.has(root, "Schematic", Tag.TAG_COMPOUND)
                        ? root.getCompoundOrEmpty("Schematic") : root;
                // Read as unsigned shorts, so a stored -1 becomes 65535 and is rejected by fits.
                yield new long[] {
                        Short.toUnsignedInt(tag.getShortOr("Width", (short) 0)),
                        Short.toUnsignedInt(tag.getShortOr("Height", (short) 0)),
                        Short.toUnsignedInt(tag.getShortOr("Length", (short) 0))};
            }
        };
    }
}
