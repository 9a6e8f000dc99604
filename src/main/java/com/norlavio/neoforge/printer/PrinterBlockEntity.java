/*
 * Holds the state of one printer: owner and controller ids, the current job, a template tag,
 * placement target and spacing, mode, batch counters and status text. On the server it is ticked
 * through PrinterService, and comparators are notified again whenever the derived signal changes.
 * Saving writes a fixed set of keys. Loading validates those keys and, if validation fails, keeps
 * the raw data in refused so the next save writes it back unchanged. Clients receive only a
 * summary tag from getUpdateTag, which loadAdditional recognises by its ClientSummary flag and
 * applies without touching ownership, job, template or rules.
 */
package com.norlavio.neoforge.printer;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;
import com.norlavio.neoforge.server.PrinterService;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class PrinterBlockEntity extends BlockEntity {
    /**
     * Upper limit for template.sizeInBytes() on load: 240 KiB, or 245,760 bytes. A larger template
     * marks the whole save invalid.
     */
    public static final int MAX_TEMPLATE_BYTES = 240 * 1024;
    public enum Mode { ONCE, FIXED, ADVANCE }
    public static Supplier<BlockEntityType<PrinterBlockEntity>> TYPE;
    public UUID owner, controller, job;
    public String ownerName = "", status = "idle", rules = "", name = "";
    public CompoundTag template = new CompoundTag();
    public BlockPos target = BlockPos.ZERO, spacing = BlockPos.ZERO;
    public Mode mode = Mode.ONCE;
    public int batchLimit, completed;
    public boolean running, powered;
    /**
     * Set by every successful server load and cleared by client summaries and rejected saves;
     * while it is set, comparatorSignal reports 3.
     */
    public transient boolean resumeRequired;
    /**
     * Starts at -1, outside the 0 to 15 signal range, so the first server tick always notifies
     * neighbours.
     */
    private transient int lastSignal = -1;
    // Raw data of a rejected save, written back unchanged so it is not lost
    CompoundTag refused;
    /**
     * Every key this entity reads and writes. snapshot never produces ClientSummary, so that key
     * appears only in update tags.
     */
    private static final List<String> KEYS = List.of("Schema", "Owner", "Controller", "OwnerName", "Job", "Template",
        "Target", "Spacing", "Mode", "BatchLimit", "Completed", "Running", "Powered", "Status", "Rules", "Name",
        "ClientSummary");
    /**
     * Keys stripped from a refused copy, so that the copy keeps only the remaining entries.
     */
    private static final List<String> BASE_KEYS = List.of("id", "x", "y", "z", "components", "neoforge:attachments",
        "fabric:attachments", "NeoForgeData");

    public PrinterBlockEntity(BlockPos pos, BlockState state) { super(TYPE.get(), pos, state); }

    /**
     * The checks run in order and the first match wins. A pending resume gives 3 even if the
     * status is complete. Complete or waiting gives 15, and running gives 2. An idle, ready or
     * cancelled printer with no job gives 1 if it has a template and 0 if not. Everything else,
     * such as status idle with a job set, falls back to 3.
     */
    public int comparatorSignal() {
        if (resumeRequired) return 3;
        if (status.equals("complete") || status.equals("waiting")) return 15;
        if (running) return 2;
        if (Set.of("idle", "ready", "cancelled").contains(status) && job == null)
            return template.isEmpty() ? 0 : 1;
        return 3;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PrinterBlockEntity be) {
        if (level.isClientSide()) return;
        PrinterService.tick(be);
        int signal = be.comparatorSignal();
        // Neighbours are updated only when the signal differs from the last one sent, not on every
        // tick.
        if (signal != be.lastSignal) { be.lastSignal = signal; level.updateNeighbourForOutputSignal(pos, state.getBlock()); }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // A refused save is written back as a whole under Port26.ALL_KEYS in place of the normal
        // fields, so invalid data survives a save and reload unchanged.
        if (refused != null) { output.store(Port26.ALL_KEYS, refused); return; }
        CompoundTag tag = snapshot();
        // Only keys listed in KEYS are written. Keys missing from the snapshot, such as Owner or
        // Job when they are null, are left out.
        for (String key : KEYS) if (tag.contains(key)) output.store(key, ExtraCodecs.NBT, tag.get(key));
    }

    private CompoundTag snapshot() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Schema", 1);
        if (owner != null) Nbt.putUuid(tag, "Owner", owner);
        if (controller != null) Nbt.putUuid(tag, "Controller", controller);
        tag.putString("OwnerName", ownerName);
        if (job != null) Nbt.putUuid(tag, "Job", job);
        // Copied so the saved tag does not share structure with the live template.
        tag.put("Template", template.copy());
        tag.putIntArray("Target", new int[]{target.getX(), target.getY(), target.getZ()});
        tag.putIntArray("Spacing", new int[]{spacing.getX(), spacing.getY(), spacing.getZ()});
        tag.putString("Mode", mode.name());
        tag.putInt("BatchLimit", batchLimit);
        tag.putInt("Completed", completed);
        tag.putBoolean("Running", running);
        tag.putBoolean("Powered", powered);
        tag.putString("Status", status);
        tag.putString("Rules", rules);
        tag.putString("Name", name);
        return tag;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = new CompoundTag();
        for (String key : KEYS) input.read(key, ExtraCodecs.NBT).ifPresent(value -> tag.put(key, value));
        refused = null;
        // A summary from getUpdateTag is applied only on a client level. It updates the display
        // fields and leaves owner, controller, job, template and rules as they were.
        if (tag.getBooleanOr("ClientSummary", false) && level != null && level.isClientSide()) {
            batchLimit = tag.getIntOr("BatchLimit", 0); completed = tag.getIntOr("Completed", 0);
            ownerName = tag.getStringOr("OwnerName", ""); name = tag.getStringOr("Name", "");
            // Missing or wrong-length arrays become BlockPos.ZERO through pos().
            status = tag.getStringOr("Status", ""); target = pos(Nbt.ints(tag, "Target"));
            spacing = pos(Nbt.ints(tag, "Spacing")); try { mode = Mode.valueOf(tag.getStringOr("Mode", "")); }
            catch (IllegalArgumentException ignored) { mode = Mode.ONCE; }
            running = tag.getBooleanOr("Running", false); powered = tag.getBooleanOr("Powered", false);
            resumeRequired = false;
            return;
        }
        batchLimit = tag.getIntOr("BatchLimit", 0);
        completed = tag.getIntOr("Completed", 0); owner = Nbt.hasUuid(tag, "Owner") ? Nbt.uuid(tag, "Owner") : null;
        controller = Nbt.hasUuid(tag, "Controller") ? Nbt.uuid(tag, "Controller") : null; ownerName = tag.getStringOr("OwnerName", "");
        job = Nbt.hasUuid(tag, "Job") ? Nbt.uuid(tag, "Job") : null;
        template = tag.getCompoundOrEmpty("Template").copy(); target = pos(Nbt.ints(tag, "Target"));
        // An unknown or missing mode name falls back to ONCE instead of failing the load.
        spacing = pos(Nbt.ints(tag, "Spacing")); try { mode = Mode.valueOf(tag.getStringOr("Mode", "")); }
        catch (IllegalArgumentException ignored) { mode = Mode.ONCE; }
        running = tag.getBooleanOr("Running", false);
        powered = tag.getBooleanOr("Powered", false); status = tag.getStringOr("Status", ""); rules = tag.getStringOr("Rules", "");
        name = tag.getStringOr("Name", "");
        // All fields are read first and then checked together, and any breach rejects the save.
        // The checks are: the wrong schema, batchLimit outside 0 to 9999, a negative completed
        // value, an overlong string, a Target or Spacing array without exactly three ints, a
        // template over MAX_TEMPLATE_BYTES, or a running printer with no owner or controller. For
        // example, a batchLimit of 10000 or a two-element Target fails.
        if (tag.getIntOr("Schema", 0) != 1 || batchLimit < 0 || batchLimit > 9999
                || completed < 0 || ownerName.length() > 64 || name.length() > 256 || rules.length() > 256
                || status.length() > 128 || Nbt.ints(tag, "Target").length != 3 || Nbt.ints(tag, "Spacing").length != 3
                || template.sizeInBytes() > MAX_TEMPLATE_BYTES || (running && (owner == null || controller == null))) {
            // Rejection stops the printer and drops its ownership, job and template, while the
            // counters and text fields keep the values just read.
            owner = null;
            controller = null;
            job = null;
            template = new CompoundTag();
            running = false;
            resumeRequired = false;
            status = "invalid";
            // The raw input is kept so that saveAdditional can write it back; if no data is
            // present, an empty tag is used.
            refused = input.read(Port26.ALL_KEYS).orElseGet(CompoundTag::new);
            for (String key : BASE_KEYS) refused.remove(key);
        } else resumeRequired = true;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Notifies PrinterService on the server before the base removal handling runs.
        if (level != null && !level.isClientSide()) PrinterService.removed(this);
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public void setRemoved() {
        // Unloading is reported to PrinterService separately from block removal, and only on the
        // server.
        if (level != null && !level.isClientSide()) PrinterService.unloaded(this);
        super.setRemoved();
    }

    /**
     * Builds the client summary: the flag plus the display fields, without the owner and
     * controller ids, job, template or rules.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("ClientSummary", true); tag.putString("OwnerName", ownerName); tag.putString("Name", name);
        tag.putString("Status", status); tag.putIntArray("Target", new int[]{target.getX(), target.getY(), target.getZ()});
        tag.putIntArray("Spacing", new int[]{spacing.getX(), spacing.getY(), spacing.getZ()});
        tag.putString("Mode", mode.name()); tag.putInt("BatchLimit", batchLimit); tag.putInt("Completed", completed);
        tag.putBoolean("Running", running); tag.putBoolean("Powered", powered); return tag;
    }

    /**
     * Any array whose length is not three gives BlockPos.ZERO.
     */
    private static BlockPos pos(int[] value) { return value.length == 3 ? new BlockPos(value[0], value[1], value[2]) : BlockPos.ZERO; }
}
