/*
 * Defines the material and verification packets, their wire formats and the registration that
 * routes them. A client sends Begin (a declared length) and Part (byte chunks at offsets), both
 * keyed by a source UUID, or sends Refresh or Verify; each of these carries a Draft. The server
 * answers with Page or Verified packets, which the client side reposts as PageEvent or
 * VerifiedEvent. Every codec writes its fields in a fixed order that its reader must mirror
 * exactly. Readers check list lengths through count before reading entries, so an oversized length
 * fails decoding before anything is read.
 */
package com.norlavio.neoforge.network;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.ItemKey;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.MaterialService;
import com.norlavio.neoforge.material.MaterialSnapshot;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class MaterialNetwork {
    /**
     * Cap that readPage applies to the row count, so a page carrying 33 rows fails to decode;
     * writePage does not check it, so whoever builds a Page must split rows into pages of at most
     * 32.
     */
    public static final int ROWS_PER_PAGE = 32;

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private MaterialNetwork() {
    }

    /**
     * Placement parameters shared by Begin, Refresh and Verify, encoded by writeDraft and decoded
     * by readDraft.
     */
    public record Draft(BlockPos anchor, int turns, boolean mirrorX, boolean mirrorZ, MaterialOptions options) {
        public Draft {
            // immutable() gives a fixed copy when a mutable BlockPos is passed in, so later
            // changes to the caller's position cannot move the stored anchor.
            anchor = anchor.immutable();
            // readDraft reads turns as an unsigned byte (0 to 255), so a wire value such as 7 is
            // rejected here and decoding fails.
            if (turns < 0 || turns > 3) {
                throw new IllegalArgumentException("rotation");
            }
        }

        public PlacementTransform transform() {
            // Copies the anchor into core GridPos coordinates and passes turns and both mirror
            // flags through unchanged.
            return new PlacementTransform(new GridPos(anchor.getX(), anchor.getY(), anchor.getZ()),
                    turns, mirrorX, mirrorZ);
        }
    }

    public record Begin(UUID source, UUID request, int length, Draft draft) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Begin> TYPE =
                MaterialNetwork.<Begin>type("materials_begin");
        /**
         * Wire order is source, request, length, then the draft; the reader consumes the same
         * fields in the same order as constructor arguments.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Begin> CODEC =
                MaterialNetwork.codec(buffer -> new Begin(buffer.readUUID(), buffer.readUUID(),
                                buffer.readVarInt(), MaterialNetwork.readDraft(buffer)),
                        (buffer, packet) -> {
                            buffer.writeUUID(packet.source);
                            buffer.writeUUID(packet.request);
                            buffer.writeVarInt(packet.length);
                            MaterialNetwork.writeDraft(buffer, packet.draft);
                        });

        @Override
        public CustomPacketPayload.Type<Begin> type() {
            return TYPE;
        }
    }

    /**
     * One chunk of raw bytes at an offset, tied to a Begin through the shared source UUID.
     */
    public record Part(UUID source, int offset, byte[] bytes) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Part> TYPE =
                MaterialNetwork.<Part>type("materials_part");
        public static final StreamCodec<RegistryFriendlyByteBuf, Part> CODEC =
                MaterialNetwork.codec(buffer -> new Part(buffer.readUUID(), buffer.readVarInt(),
                                buffer.readByteArray(24576)),
                        (buffer, packet) -> {
                            buffer.writeUUID(packet.source);
                            buffer.writeVarInt(packet.offset);
                            buffer.writeByteArray(packet.bytes);
                        });

        public Part {
            // Copies the incoming array so later edits to the caller's array cannot change the
            // packet.
            bytes = bytes.clone();
        }

        @Override
        public byte[] bytes() {
            // Returns a copy so callers cannot alter the stored bytes; the codec reads the field
            // directly and skips this copy.
            return bytes.clone();
        }

        @Override
        public CustomPacketPayload.Type<Part> type() {
            return TYPE;
        }
    }

    public record Refresh(UUID source, UUID request, Draft draft) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Refresh> TYPE =
                MaterialNetwork.<Refresh>type("materials_refresh");
        /**
         * Same layout as Begin without the length: source, request, then the draft.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Refresh> CODEC =
                MaterialNetwork.codec(buffer -> new Refresh(buffer.readUUID(), buffer.readUUID(),
                                MaterialNetwork.readDraft(buffer)),
                        (buffer, packet) -> {
                            buffer.writeUUID(packet.source);
                            buffer.writeUUID(packet.request);
                            MaterialNetwork.writeDraft(buffer, packet.draft);
                        });

        @Override
        public CustomPacketPayload.Type<Refresh> type() {
            return TYPE;
        }
    }

    /**
     * One page of a material snapshot plus totals; readPage requires page to be a zero-based index
     * below pages.
     */
    public record Page(UUID request, String status, int page, int pages, List<MaterialSnapshot.Row> rows,
            List<MaterialSnapshot.Source> sources, List<MaterialSnapshot.Problem> problems,
            long operations, long matched, long obstructions, long unresolved, boolean unavailable,
            List<EntityCosts.Manual> manualMobs) implements CustomPacketPayload {
        /**
         * Convenience form for pages without manual entity costs, passing an empty list.
         */
        public Page(UUID request, String status, int page, int pages, List<MaterialSnapshot.Row> rows,
                List<MaterialSnapshot.Source> sources, List<MaterialSnapshot.Problem> problems,
                long operations, long matched, long obstructions, long unresolved, boolean unavailable) {
            this(request, status, page, pages, rows, sources, problems, operations, matched,
                    obstructions, unresolved, unavailable, List.of());
        }

        public Page {
            // List.copyOf gives unmodifiable lists and throws on a null list or a null element, so
            // every Page holds non-null entries.
            rows = List.copyOf(rows);
            sources = List.copyOf(sources);
            problems = List.copyOf(problems);
            manualMobs = List.copyOf(manualMobs);
        }

        static final CustomPacketPayload.Type<Page> TYPE =
                MaterialNetwork.<Page>type("materials_page");
        public static final StreamCodec<RegistryFriendlyByteBuf, Page> CODEC =
                MaterialNetwork.codec(MaterialNetwork::readPage, MaterialNetwork::writePage);

        @Override
        public CustomPacketPayload.Type<Page> type() {
            return TYPE;
        }
    }

    /**
     * Posted when a Page arrives on the receiving client; listeners read the page field.
     */
    public static final class PageEvent extends Event {
        public final Page page;

        public PageEvent(Page page) {
            this.page = page;
        }
    }

    /**
     * One verification finding; on the wire kind is limited to 32 characters and expected and
     * actual to 512 each.
     */
    public record Issue(BlockPos pos, String kind, String expected, String actual) {
    }

    public record Verify(UUID source, UUID request, Draft draft, int cursor, String filter, int layer)
            implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Verify> TYPE =
                MaterialNetwork.<Verify>type("verify");
        /**
         * Layer uses a fixed four-byte int, so it can carry negative values; the filter is limited
         * to 32 characters on both write and read.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Verify> CODEC =
                MaterialNetwork.codec(buffer -> new Verify(buffer.readUUID(), buffer.readUUID(),
                                MaterialNetwork.readDraft(buffer), buffer.readVarInt(), buffer.readUtf(32),
                                buffer.readInt()),
                        (buffer, packet) -> {
                            buffer.writeUUID(packet.source);
                            buffer.writeUUID(packet.request);
                            MaterialNetwork.writeDraft(buffer, packet.draft);
                            buffer.writeVarInt(packet.cursor);
                            buffer.writeUtf(packet.filter, 32);
                            buffer.writeInt(packet.layer);
                        });

        @Override
        public CustomPacketPayload.Type<Verify> type() {
            return TYPE;
        }
    }

    public record Verified(UUID request, String status, int next, boolean complete, List<Issue> issues)
            implements CustomPacketPayload {
        /**
         * The same limits hold at both ends: the sender fails when building a Verified with 65
         * issues or a negative next, and the receiver fails after decoding one.
         */
        public Verified {
            issues = List.copyOf(issues);
            if (issues.size() > 64 || next < 0) {
                throw new IllegalArgumentException("Verification page");
            }
        }

        static final CustomPacketPayload.Type<Verified> TYPE =
                MaterialNetwork.<Verified>type("verified");
        public static final StreamCodec<RegistryFriendlyByteBuf, Verified> CODEC =
                MaterialNetwork.codec(buffer -> {
                    UUID id = buffer.readUUID();
                    String status = buffer.readUtf(32);
                    int next = buffer.readVarInt();
                    boolean complete = buffer.readBoolean();
                    ArrayList<Issue> issues = new ArrayList<>();
                    // count rejects a length above 64 before any issue is read, matching the
                    // constructor's limit.
                    for (int count = MaterialNetwork.count(buffer, 64); count > 0; count--) {
                        issues.add(new Issue(buffer.readBlockPos(), buffer.readUtf(32),
                                buffer.readUtf(512),
                                buffer.readUtf(512)));
                    }
                    return new Verified(id, status, next, complete, issues);
                }, (buffer, packet) -> {
                    buffer.writeUUID(packet.request);
                    buffer.writeUtf(packet.status, 32);
                    buffer.writeVarInt(packet.next);
                    buffer.writeBoolean(packet.complete);
                    // Needs no check of its own, since the constructor already keeps the list at
                    // 64 or fewer.
                    buffer.writeVarInt(packet.issues.size());
                    for (Issue i : packet.issues) {
                        buffer.writeBlockPos(i.pos);
                        buffer.writeUtf(i.kind, 32);
                        buffer.writeUtf(i.expected, 512);
                        buffer.writeUtf(i.actual, 512);
                    }
                });

        @Override
        public CustomPacketPayload.Type<Verified> type() {
            return TYPE;
        }
    }

    /**
     * Posted when a Verified page arrives on the receiving client; listeners read the page field.
     */
    public static final class VerifiedEvent extends Event {
        public final Verified page;

        public VerifiedEvent(Verified page) {
            this.page = page;
        }
    }

    /**
     * Server-bound handlers do nothing unless the context player is a ServerPlayer, then pass the
     * packet to the MaterialService for that player's server. Client-bound handlers only repost
     * the payload as an event. The four other network classes register on the same registry at the
     * end, so one call here registers all of them.
     */
    public static void register(NetworkRegistry event) {
        NetworkRegistry.Registrar r = event.registrar("8");
        r.playToServer(Begin.TYPE, Begin.CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer s) {
                MaterialService.get(s.level().getServer()).begin(s, p);
            }
        });
        r.playToServer(Part.TYPE, Part.CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer s) {
                MaterialService.get(s.level().getServer()).part(s, p);
            }
        });
        r.playToServer(Refresh.TYPE, Refresh.CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer s) {
                MaterialService.get(s.level().getServer()).refresh(s, p);
            }
        });
        r.playToClient(Page.TYPE, Page.CODEC, (p, c) -> Events.post(new PageEvent(p)));
        r.playToServer(Verify.TYPE, Verify.CODEC, (p, c) -> {
            if (c.player() instanceof ServerPlayer s) {
                MaterialService.get(s.level().getServer()).verify(s, p);
            }
        });
        r.playToClient(Verified.TYPE, Verified.CODEC,
                (p, c) -> Events.post(new VerifiedEvent(p)));
        RulesNetwork.register(event);
        CaptureNetwork.register(event);
        AccessNetwork.register(event);
        BlueprintLockNetwork.register(event);
    }

    public static void writeDraft(RegistryFriendlyByteBuf buffer, Draft draft) {
        buffer.writeBlockPos(draft.anchor);
        // Turns go out as a single byte; the Draft constructor has already limited them to 0
        // through 3.
        buffer.writeByte(draft.turns);
        buffer.writeBoolean(draft.mirrorX);
        buffer.writeBoolean(draft.mirrorZ);
        writeOptions(buffer, draft.options);
    }

    public static Draft readDraft(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so reading inside the argument list follows the
        // wire order: anchor, turns, mirrorX, mirrorZ, options.
        return new Draft(buffer.readBlockPos(), buffer.readUnsignedByte(), buffer.readBoolean(),
                buffer.readBoolean(), readOptions(buffer));
    }

    /**
     * Each collection is a varint count followed by its entries, in this order: mode, protected
     * slots, excluded positions, sides, substitutions, data choices, then rate, sounds and
     * particles. readOptions must keep the same order.
     */
    public static void writeOptions(RegistryFriendlyByteBuf buffer, MaterialOptions options) {
        buffer.writeEnum(options.mode());
        buffer.writeVarInt(options.protectedSlots().size());
        for (int slot : options.protectedSlots()) {
            // Each slot takes one byte and is read back unsigned, giving 0 to 255.
            buffer.writeByte(slot);
        }
        buffer.writeVarInt(options.excluded().size());
        for (BlockPos pos : options.excluded()) {
            buffer.writeBlockPos(pos);
        }
        buffer.writeVarInt(options.sides().size());
        options.sides().forEach((pos, direction) -> {
            buffer.writeBlockPos(pos);
            buffer.writeEnum(direction);
        });
        buffer.writeVarInt(options.substitutions().size());
        options.substitutions().forEach((from, to) -> {
            // Substitutions travel as numeric block registry ids rather than names; blockId throws
            // for an unregistered name, so encoding fails.
            buffer.writeVarInt(blockId(from));
            buffer.writeVarInt(blockId(to));
        });
        buffer.writeVarInt(options.dataChoices().size());
        options.dataChoices().forEach((id, choice) -> {
            buffer.writeIdentifier(id);
            buffer.writeEnum(choice);
        });
        buffer.writeVarInt(options.rate());
        buffer.writeBoolean(options.sounds());
        buffer.writeBoolean(options.particles());
    }

    /**
     * Caps on read are 36 protected slots, 256 excluded positions, 256 sides, and 1024 each for
     * substitutions and data choices. Duplicate entries collapse into the sets and maps, with the
     * last value winning.
     */
    public static MaterialOptions readOptions(RegistryFriendlyByteBuf buffer) {
        MaterialOptions.SourceMode mode = buffer.readEnum(MaterialOptions.SourceMode.class);
        HashSet<Integer> protectedSlots = new HashSet<>();
        for (int count = count(buffer, 36); count > 0; count--) {
            protectedSlots.add((int) buffer.readUnsignedByte());
        }
        HashSet<BlockPos> excluded = new HashSet<>();
        for (int count = count(buffer, 256); count > 0; count--) {
            excluded.add(buffer.readBlockPos());
        }
        HashMap<BlockPos, Direction> sides = new HashMap<>();
        for (int count = count(buffer, 256); count > 0; count--) {
            sides.put(buffer.readBlockPos(), buffer.<Direction>readEnum(Direction.class));
        }
        HashMap<Identifier, Identifier> substitutions = new HashMap<>();
        for (int count = count(buffer, 1024); count > 0; count--) {
            // blockName throws for an id outside the registry, so a bad substitution fails the
            // whole decode.
            substitutions.put(blockName(buffer.readVarInt()), blockName(buffer.readVarInt()));
        }
        HashMap<Identifier, MaterialOptions.DataChoice> decisions = new HashMap<>();
        for (int count = count(buffer, 1024); count > 0; count--) {
            decisions.put(buffer.readIdentifier(), buffer.<MaterialOptions.DataChoice>readEnum(MaterialOptions.DataChoice.class));
        }
        return new MaterialOptions(mode, protectedSlots, excluded, sides, substitutions, decisions,
                buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean());
    }

    private static int blockId(Identifier name) {
        // Checks the name first and throws for any block not in the registry, then maps the name
        // to its block and that block to its integer id.
        if (!BuiltInRegistries.BLOCK.containsKey(name)) {
            throw new IllegalArgumentException("Unknown block");
        }
        return BuiltInRegistries.BLOCK.getId(BuiltInRegistries.BLOCK.getValue(name));
    }

    private static Identifier blockName(int id) {
        // Valid ids run from 0 to size minus 1; with 1000 registered blocks, id 1000 or -1 is
        // rejected.
        if (id < 0 || id >= BuiltInRegistries.BLOCK.size()) {
            throw new IllegalArgumentException("Unknown block ID");
        }
        return BuiltInRegistries.BLOCK.getKey(BuiltInRegistries.BLOCK.byId(id));
    }

    /**
     * Reads a varint list length and throws unless it lies between 0 and max; for example
     * count(buffer, 64) accepts 64 but rejects 65.
     */
    private static int count(RegistryFriendlyByteBuf buffer, int max) {
        int count = buffer.readVarInt();
        if (count < 0 || count > max) {
            throw new IllegalArgumentException("Invalid list length");
        }
        return count;
    }

    /**
     * Field order here must match readPage: header, rows, sources, problems, four totals, the
     * unavailable flag, then manual mobs.
     */
    private static void writePage(RegistryFriendlyByteBuf buffer, Page page) {
        buffer.writeUUID(page.request);
        buffer.writeUtf(page.status, 128);
        buffer.writeVarInt(page.page);
        buffer.writeVarInt(page.pages);
        buffer.writeVarInt(page.rows.size());
        for (MaterialSnapshot.Row row : page.rows) {
            buffer.writeIdentifier(row.item());
            // Each item's component data is sent as NBT; readPage bounds how many bytes it will
            // read back.
            buffer.writeNbt(row.key().components());
            buffer.writeVarLong(row.needed());
            buffer.writeVarLong(row.available());
            buffer.writeVarLong(row.fulfilled());
            buffer.writeVarLong(row.missing());
        }
        buffer.writeVarInt(page.sources.size());
        for (MaterialSnapshot.Source source : page.sources) {
            buffer.writeBlockPos(source.pos());
            buffer.writeIdentifier(source.block());
            buffer.writeBoolean(source.included());
            buffer.writeUtf(source.reason(), 128);
        }
        buffer.writeVarInt(page.problems.size());
        for (MaterialSnapshot.Problem problem : page.problems) {
            buffer.writeBlockPos(problem.pos());
            buffer.writeUtf(problem.reason(), 128);
        }
        buffer.writeVarLong(page.operations);
        buffer.writeVarLong(page.matched);
        buffer.writeVarLong(page.obstructions);
        buffer.writeVarLong(page.unresolved);
        buffer.writeBoolean(page.unavailable);
        writeManual(buffer, page.manualMobs);
    }

    private static Page readPage(RegistryFriendlyByteBuf buffer) {
        UUID request = buffer.readUUID();
        String status = buffer.readUtf(128);
        int page = buffer.readVarInt();
        int pages = buffer.readVarInt();
        // Allows pages from 1 to 100000 and a page index inside that range; for example page 3
        // with pages 3 fails, while page 2 with pages 3 passes.
        if (page < 0 || pages < 1 || page >= pages || pages > 100000) {
            throw new IllegalArgumentException("Invalid page");
        }
        ArrayList<MaterialSnapshot.Row> rows = new ArrayList<>();
        for (int count = count(buffer, ROWS_PER_PAGE); count > 0; count--) {
            Identifier id = buffer.readIdentifier();
            // The item must exist in the receiver's item registry, or the whole page is rejected.
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                throw new IllegalArgumentException("Unknown material item");
            }
            // The accounter stops reading past ItemKey.MAX_COMPONENT_READ_BYTES. Anything that is
            // not a CompoundTag, including null, is then rejected by the instanceof check.
            Tag tag = buffer.readNbt(NbtAccounter.create(ItemKey.MAX_COMPONENT_READ_BYTES));
            if (!(tag instanceof CompoundTag components)) {
                throw new IllegalArgumentException("Invalid material components");
            }
            // The four varlongs are positional and must stay in writePage's order: needed,
            // available, fulfilled, missing.
            rows.add(new MaterialSnapshot.Row(new ItemKey(BuiltInRegistries.ITEM.getValue(id), components),
                    buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong(),
                    buffer.readVarLong()));
        }
        ArrayList<MaterialSnapshot.Source> sources = new ArrayList<>();
        // Caps sources at 128 and problems at 64; writePage sends whatever the lists hold.
        for (int count = count(buffer, 128); count > 0; count--) {
            sources.add(new MaterialSnapshot.Source(buffer.readBlockPos(), buffer.readIdentifier(), buffer.readBoolean(), buffer.readUtf(128)));
        }
        ArrayList<MaterialSnapshot.Problem> problems = new ArrayList<>();
        for (int count = count(buffer, 64); count > 0; count--) {
            problems.add(new MaterialSnapshot.Problem(buffer.readBlockPos(), buffer.readUtf(128)));
        }
        return new Page(request, status, page, pages, rows, sources, problems,
                buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong(),
                buffer.readBoolean(), readManual(buffer));
    }

    /**
     * Checks the 64-entry limit before writing, so an oversized list fails on the sending side
     * instead of at readManual.
     */
    public static void writeManual(RegistryFriendlyByteBuf buffer, List<EntityCosts.Manual> manual) {
        if (manual.size() > 64) {
            throw new IllegalArgumentException("Manual page limit");
        }
        buffer.writeVarInt(manual.size());
        for (EntityCosts.Manual item : manual) {
            // The type is sent as its string form of up to 256 characters, and the position as
            // three fixed ints rather than a packed BlockPos.
            buffer.writeUtf(item.type().toString(), 256);
            buffer.writeInt(item.pos().getX());
            buffer.writeInt(item.pos().getY());
            buffer.writeInt(item.pos().getZ());
            buffer.writeVarInt(item.count());
            buffer.writeBoolean(item.block());
        }
    }

    public static List<EntityCosts.Manual> readManual(RegistryFriendlyByteBuf buffer) {
        ArrayList<EntityCosts.Manual> out = new ArrayList<>();
        for (int count = count(buffer, 64); count > 0; count--) {
            // Parses the type string back into an Identifier and rebuilds the position from the
            // three ints in x, y, z order.
            out.add(new EntityCosts.Manual(Identifier.parse(buffer.readUtf(256)),
                    new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt()),
                    buffer.readVarInt(), buffer.readBoolean()));
        }
        // Returns an unmodifiable copy, as Page's constructor also does.
        return List.copyOf(out);
    }

    /**
     * Turns a read function and a write function into a StreamCodec, so each payload can declare
     * its format inline as two lambdas.
     */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> codec(
            Function<RegistryFriendlyByteBuf, T> read,
            BiConsumer<RegistryFriendlyByteBuf, T> write) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                return read.apply(buffer);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T payload) {
                write.accept(buffer, payload);
            }
        };
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        // Every payload id shares the "norlavio" namespace and differs only by path, so each path
        // here must differ from the others.
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("norlavio", path));
    }
}
