/*
 * Reads a vanilla structure-template compound into SchematicData and converts block states between
 * NBT compounds and BlockState. read validates the header and size, then picks one palette: the
 * single palette list, or one of several chosen through SchematicReaders.choices(). It resolves
 * that palette in order and hands each block entry to ImportSupport.Builder. It then passes each
 * entity entry, except those with an empty nbt compound, to the builder. readState and writeState
 * share the Name/Properties key layout, and writeState converts a lower-case id/properties result
 * into it.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.neoforge.Nbt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Vanilla structure-template reader for current palette/blocks/entities schema. */
public final class VanillaStructureReader {
    public static final int MAX_VOLUME = 2_147_483_647;
    public static final int MAX_CELLS = 2_147_483_647;

    public SchematicData read(CompoundTag root){
        RawDataBounds.validate(root, SchematicFormat.VANILLA);
        // Only the vanilla layout is read here; any other detected format is reported as
        // reader_pending with its name.
        SchematicFormat format = SchematicFormat.detect(root); if(format != SchematicFormat.VANILLA) throw new ImportException("reader_pending", format.name());
        // A DataVersion of the wrong tag type is rejected, an absent one becomes -1, and one newer
        // than the running game's is refused as future_version.
        if(root.contains("DataVersion") && !Nbt.has(root,"DataVersion",Tag.TAG_INT)) throw new ImportException("invalid_version");
        int dataVersion = Nbt.has(root,"DataVersion",Tag.TAG_INT) ? root.getIntOr("DataVersion",0) : -1;
        if(dataVersion > SharedConstants.getCurrentVersion().dataVersion().version()) throw new ImportException("future_version", dataVersion);
        ListTag size = Nbt.list(root,"size",Tag.TAG_INT); if(size.size()!=3) throw new ImportException("invalid_size");
        int sx=size.getIntOr(0,0), sy=size.getIntOr(1,0), sz=size.getIntOr(2,0);
        // Each axis must be 1 to 30,000,000; block positions are checked against these sizes
        // below.
        if(sx <= 0 || sy <= 0 || sz <= 0 || sx > 30_000_000 || sy > 30_000_000 || sz > 30_000_000) throw new ImportException("invalid_size");
        ListTag palette=Nbt.list(root,"palette",Tag.TAG_COMPOUND);
        // When palettes is present it replaces palette entirely. A negative choice is reported as
        // multiple_palettes with the palette count, and a choice past the end as invalid_palette.
        if(root.contains("palettes")){
            ListTag palettes=ImportSupport.list(root,"palettes",Tag.TAG_LIST,true);
            if(palettes.size()>1024) throw new ImportException("invalid_palette");
            int choice = SchematicReaders.choices().palette(); if(choice < 0) throw new ImportException("multiple_palettes", palettes.size()); if(choice>=palettes.size()) throw new ImportException("invalid_palette");
            // The cast relies on palettes having been requested with element type TAG_LIST; an
            // empty chosen list passes the element check here but fails the non-empty check below.
            palette = (ListTag)palettes.get(choice);
            if(!palette.isEmpty() && Nbt.elementType(palette)!=Tag.TAG_COMPOUND) throw new ImportException("invalid_palette");
        }
        if(palette.isEmpty() || palette.size()>Integer.MAX_VALUE) throw new ImportException("invalid_palette");
        List<ImportSupport.ResolvedState> states=new ArrayList<>(palette.size());
        // Resolved states keep palette order, so a block's state number is an index into this
        // list.
        for(Tag tag:palette) states.add(ImportSupport.resolved((CompoundTag)tag,dataVersion));
        ListTag blocks=Nbt.list(root,"blocks",Tag.TAG_COMPOUND); if(blocks.isEmpty() || blocks.size()>MAX_CELLS) throw new ImportException("cell_limit",MAX_CELLS);
        // Bounds run from the origin to size minus one on each axis, so size 4×2×3 gives corners
        // (0,0,0) and (3,1,2).
        ImportSupport.Builder builder=new ImportSupport.Builder(); builder.sparseBounds(new GridBounds(new GridPos(0,0,0), new GridPos(sx-1,sy-1,sz-1)));
        for(Tag value:blocks){ CompoundTag entry=(CompoundTag)value; ListTag position=Nbt.list(entry,"pos",Tag.TAG_INT); if(position.size()!=3 || !Nbt.has(entry,"state",Tag.TAG_INT)) throw new ImportException("invalid_cell");
            // Positions must fall inside the size box and state numbers inside the palette; any
            // violation is invalid_cell.
            int x=position.getIntOr(0,0),y=position.getIntOr(1,0),z=position.getIntOr(2,0),state=entry.getIntOr("state",0); if(x<0||y<0||z<0||x>=sx||y>=sy||z>=sz||state<0||state>=states.size()) throw new ImportException("invalid_cell");
            // nbt is optional but must be a compound when present; an absent one is passed as an
            // empty compound.
            BlockPos blockPos=new BlockPos(x,y,z); if(entry.contains("nbt")&&!Nbt.has(entry,"nbt",Tag.TAG_COMPOUND)) throw new ImportException("invalid_cell"); builder.cell(blockPos,states.get(state),entry.getCompoundOrEmpty("nbt"),false);
        }
        // More than 4096 entities, an entities key that is not a list, or a non-empty list of
        // non-compound elements all fail as entity_limit.
        ListTag entities=Nbt.list(root,"entities",Tag.TAG_COMPOUND); if(entities.size()>4096 || (root.contains("entities") && !Nbt.has(root,"entities",Tag.TAG_LIST) || Nbt.has(root,"entities",Tag.TAG_LIST)&&Nbt.elementType((ListTag)root.get("entities"))!=Tag.TAG_COMPOUND&&!((ListTag)root.get("entities")).isEmpty())) throw new ImportException("entity_limit");
        for(Tag entity:entities){
            CompoundTag wrapper=(CompoundTag)entity;
            if(Nbt.has(wrapper,"nbt",Tag.TAG_COMPOUND) && wrapper.getCompoundOrEmpty("nbt").isEmpty()) continue; // entries with an empty nbt compound are skipped
            // Wrappers are passed as copies, so changes made by the builder do not reach root.
            builder.entity(wrapper.copy());
        }
        return builder.finish(root,dataVersion);
    }

    private static boolean renamed(CompoundTag tag){ return false; }
    /**
     * renamed returns false for every tag, so the state name is read from Name.
     */
    public static String stateName(CompoundTag tag){ return tag.getStringOr(renamed(tag)?"id":"Name",""); }
    public static BlockState readState(CompoundTag tag){
        String propertyKey=renamed(tag)?"properties":"Properties"; String name=stateName(tag);
        // Names that do not parse or are not registered blocks fail as unknown_block.
        Identifier id=Identifier.tryParse(name); if(id==null||!BuiltInRegistries.BLOCK.containsKey(id)) throw new ImportException("unknown_block",name);
        // Starts from the block's default state, so properties that are not listed keep their
        // defaults.
        Block block=BuiltInRegistries.BLOCK.getValue(id); BlockState state=block.defaultBlockState();
        if(tag.contains(propertyKey) && !Nbt.has(tag,propertyKey,Tag.TAG_COMPOUND)) throw new ImportException("invalid_palette");
        CompoundTag props=tag.getCompoundOrEmpty(propertyKey);
        for(String key:props.keySet()){
            Property<?> property=block.getStateDefinition().getProperty(key);
            // Every listed property must exist on the block and be a string tag; values are
            // applied one at a time onto the evolving state.
            if(property==null || !Nbt.has(props,key,Tag.TAG_STRING)) throw new ImportException("unknown_property",name,key); state=setProperty(state,property,props.getStringOr(key,""),name);
        }
        return state;
    }
    public static CompoundTag writeState(BlockState state){
        // Returned as is when it already uses the Name key; otherwise id and properties are copied
        // into Name and Properties, the layout readState expects.
        CompoundTag full=NbtUtils.writeBlockState(state);
        if(full.contains("Name")) return full;
        CompoundTag compact=new CompoundTag(); compact.putString("Name",full.getStringOr("id","")); if(full.contains("properties")) compact.put("Properties",full.getCompoundOrEmpty("properties").copy()); return compact;
    }
    private static <T extends Comparable<T>> BlockState setProperty(BlockState state,Property<T> property,String value,String name){
        // The type parameter T lets the parsed value reach setValue with its property's exact
        // type; a value the property cannot parse throws invalid_property.
        return state.setValue(property,property.getValue(value).orElseThrow(()->new ImportException("invalid_property",name,property.getName(),value)));
    }
}
