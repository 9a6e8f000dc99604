// Stand-in for Minecraft's SpawnData (the game cannot be had here).
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ExtraCodecs;

/** What a mob spawner spawns: the data of the entity ("entity"), kept as saved. */
public record SpawnData(CompoundTag entityToSpawn) {
    /** A compound with an "entity" compound. */
    public static final Codec<SpawnData> CODEC = ExtraCodecs.NBT.comapFlatMap(SpawnData::read, SpawnData::write);

    /** The spawn potentials: a list of compounds, each with "data" (a spawn data) and a non-negative "weight". */
    public static final Codec<List<Weighted>> LIST_CODEC = ExtraCodecs.NBT.comapFlatMap(SpawnData::readList, SpawnData::writeList);

    /** One spawn potential. */
    public record Weighted(SpawnData data, int weight) {
    }

    /**
     * Only the "entity" compound is read and written here, so any "custom_spawn_rules" or
     * "equipment" entry is dropped, unlike Minecraft, whose spawn data keeps both.
     */
    private static DataResult<SpawnData> read(Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !(compound.get("entity") instanceof CompoundTag entity)) {
            return DataResult.error(() -> "Spawn data needs an entity compound: " + tag);
        }
        return DataResult.success(new SpawnData(entity.copy()));
    }

    private static Tag write(SpawnData data) {
        CompoundTag tag = new CompoundTag();
        tag.put("entity", data.entityToSpawn().copy());
        return tag;
    }

    private static DataResult<List<Weighted>> readList(Tag tag) {
        if (!(tag instanceof ListTag list)) return DataResult.error(() -> "Spawn potentials need a list: " + tag);
        List<Weighted> entries = new ArrayList<>();
        for (Tag element : list) {
            if (!(element instanceof CompoundTag entry) || !(entry.get("weight") instanceof NumericTag weight) || weight.intValue() < 0) {
                return DataResult.error(() -> "Spawn potential needs data and a non-negative weight: " + element);
            }
            DataResult<SpawnData> data = read(entry.get("data"));
            if (data.isError()) return DataResult.error(() -> data.error().orElse("Invalid spawn data"));
            entries.add(new Weighted(data.getOrThrow(), weight.intValue()));
        }
        return DataResult.success(entries);
    }

    private static Tag writeList(List<Weighted> entries) {
        ListTag list = new ListTag();
        for (Weighted entry : entries) {
            CompoundTag tag = new CompoundTag();
            tag.put("data", write(entry.data()));
            tag.putInt("weight", entry.weight());
            list.add(tag);
        }
        return list;
    }
}
