/*
 * Converts a Sponge schematic compound of format version 1 to 3 into SchematicData through
 * ImportSupport.Builder. It checks the header and works out a block offset, plus a separate entity
 * offset from WorldEdit metadata in versions 1 and 2. It then resolves the palette, decodes the
 * varint block indices and attaches block entities by local position. Cells are emitted for the
 * voxels before entities are normalized. Malformed input is rejected through ImportSupport.require
 * or an ImportException.
 */
package com.norlavio.neoforge.schematic;

import com.norlavio.neoforge.Nbt;
import com.norlavio.neoforge.Port26;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2520;

/** Reads Sponge Schematic versions 1 to 3. */
final class SpongeSchematicReader {
    SchematicData read(class_2487 source){
        RawDataBounds.validate(source,SchematicFormat.SPONGE);
        // The body may be wrapped in a Schematic compound or stored at the top level.
        class_2487 root=source.method_10545("Schematic")?ImportSupport.compound(source,"Schematic"):source;
        int format=ImportSupport.integer(root,"Version"); if(format<1||format>3) throw new ImportException("format_version","Sponge",format);
        // Version 1 passes 1343 as the default to ImportSupport.version and the others pass -1;
        // versions 2 and 3 must also carry DataVersion as an int tag (NBT type 3).
        int version=ImportSupport.version(root,"DataVersion",format==1?1343:-1); if(format>=2) ImportSupport.require(Nbt.has(root,"DataVersion",3),"DataVersion");
        int[] dimensions=ImportSupport.dimensions(root); int voxels=ImportSupport.volume(dimensions[0],dimensions[1],dimensions[2]);
        // entityOffset starts equal to the block offset and changes only when WorldEdit metadata
        // supplies another point.
        class_2338 offset=ImportSupport.arrayPos(root,"Offset",false); class_2338 entityOffset=offset;
        if(format<=2){ class_2487 metadata=root.method_10545("Metadata")?ImportSupport.compound(root,"Metadata"):new class_2487(); class_2487 we=metadata.method_10545("WorldEdit")?ImportSupport.compound(metadata,"WorldEdit"):new class_2487();
            // Both a nested WorldEdit Offset and flat WEOffsetX/Y/Z keys are accepted, the flat
            // form when any one of its keys is present.
            class_2338 nested=we.method_10545("Offset")?ImportSupport.arrayPos(we,"Offset",true):null; boolean legacy=metadata.method_10545("WEOffsetX")||metadata.method_10545("WEOffsetY")||metadata.method_10545("WEOffsetZ");
            // When both forms are present they must name the same point. For example, stored
            // offset (10,0,0) and WorldEdit offset (4,0,0) move blocks to (4,0,0) and make
            // entityOffset (-6,0,0).
            if(legacy){ class_2338 flat=ImportSupport.boundedPos(ImportSupport.integer(metadata,"WEOffsetX"),ImportSupport.integer(metadata,"WEOffsetY"),ImportSupport.integer(metadata,"WEOffsetZ")); ImportSupport.require(nested==null||nested.equals(flat),"conflicting WorldEdit offsets"); nested=flat; }
            // entities stay relative to the stored offset while blocks move to the WorldEdit offset
            if(nested!=null){ entityOffset=ImportSupport.boundedPos(Math.subtractExact(nested.method_10263(),offset.method_10263()),Math.subtractExact(nested.method_10264(),offset.method_10264()),Math.subtractExact(nested.method_10260(),offset.method_10260())); offset=nested; }
        }
        // Version 3 nests the palette and block data in a Blocks compound; earlier versions keep
        // them on the root.
        ImportSupport.Builder builder=new ImportSupport.Builder(); builder.region(offset,dimensions); class_2487 blocks=format==3?ImportSupport.compound(root,"Blocks"):root;
        if(!blocks.method_10545("Palette")) throw new ImportException("global_palette");
        class_2487 palette=ImportSupport.compound(blocks,"Palette"); ImportSupport.require(!palette.method_33133()&&palette.method_10546()<=Integer.MAX_VALUE,"Palette");
        Map<Integer,ImportSupport.ResolvedState> states=new HashMap<>();
        // Palette keys are block-state strings and their values are indices used by the data
        // array. Each index must be non-negative, unique and below PaletteMax when present. Gaps
        // are allowed here, but a data index with no entry fails later as unknown palette index.
        for(String key:palette.method_10541()){ int index=ImportSupport.integer(palette,key); ImportSupport.require(index>=0&&!states.containsKey(index),"duplicate / negative palette index"); if(blocks.method_10545("PaletteMax")) ImportSupport.require(index<ImportSupport.integer(blocks,"PaletteMax"),"PaletteMax"); states.put(index,ImportSupport.resolved(ImportSupport.stateTag(key),version)); }
        // Block data must be a byte-array tag (NBT type 7); decode yields exactly one palette
        // index per voxel.
        String dataName=format==3?"Data":"BlockData"; ImportSupport.require(Nbt.has(blocks,dataName,7),dataName); int[] data=decode(Nbt.bytes(blocks,dataName),voxels);
        // Block entities are keyed by region-local Pos, must lie inside the dimensions, and only
        // one per position is allowed. Each is stored through ImportSupport.at at its position
        // plus offset. Version 1 names the list TileEntities and drops ContentVersion.
        Map<class_2338,class_2487> blockEntities=new HashMap<>(); for(class_2520 tag:ImportSupport.list(blocks,format==1?"TileEntities":"BlockEntities",10,false)){ class_2487 entity=(class_2487)tag; class_2338 position=ImportSupport.arrayPos(entity,"Pos",true); ImportSupport.inRegion(position,dimensions); class_2487 payload=payload(entity,format); if(format==1) payload.method_10551("ContentVersion"); ImportSupport.require(blockEntities.putIfAbsent(position,ImportSupport.at(payload,ImportSupport.add(position,offset)))==null,"duplicate block entity"); }
        // Only version 3 files recognised by LayoutSchematicWriter.generated treat the field_10369
        // state, when its manual() is null, as a gap instead of a cell.
        boolean generatedLayout=format==3&&LayoutSchematicWriter.generated(root);
        // A skipped field_10369 voxel may not carry a block entity; every other voxel becomes a
        // cell at position plus offset, together with its block entity if any.
        for(int index=0;index<voxels;index++){ ImportSupport.ResolvedState resolved=states.get(data[index]); ImportSupport.require(resolved!=null,"unknown palette index"); class_2338 position=ImportSupport.position(index,dimensions); if(generatedLayout&&resolved.manual()==null&&resolved.state().method_27852(class_2246.field_10369)){ ImportSupport.require(!blockEntities.containsKey(position),"void block entity"); continue; } builder.cell(ImportSupport.add(position,offset),resolved,blockEntities.get(position)); }
        // Entity Pos is applied against entityOffset, not the block offset. For anchored entities
        // in files with WorldEdit metadata, the normalized pos is copied into blockPos as ints, so
        // each coordinate must be whole, for example 3.0 but not 3.5.
        for(class_2520 tag:ImportSupport.list(root,"Entities",10,false)){ class_2487 entity=(class_2487)tag; class_2487 normalized=ImportSupport.entity(payload(entity,format),ImportSupport.list(entity,"Pos",6,true),entityOffset); if(Port26.hasAnchor(normalized.method_68568("nbt"))&&root.method_68568("Metadata").method_10545("WorldEdit")){ class_2499 anchor=new class_2499(); class_2499 pos=Nbt.list(normalized,"pos",6); for(int i=0;i<3;i++){ double value=pos.method_68574(i,0.0); ImportSupport.require(value==Math.rint(value),"WorldEdit hanging anchor"); anchor.add(class_2497.method_23247((int)value)); } normalized.method_10566("blockPos",anchor); } builder.entity(normalized); }
        return builder.finish(source,version);
    }

    /**
     * Requires a non-empty string Id (NBT type 8). Version 3 copies the Data compound or starts
     * empty, while earlier versions copy the whole entity. Id and Pos are then removed and the Id
     * value is stored under lower-case id.
     */
    private static class_2487 payload(class_2487 entity,int format){ ImportSupport.require(Nbt.has(entity,"Id",8)&&!entity.method_68564("Id","").isEmpty(),"Id"); class_2487 payload=format==3?(entity.method_10545("Data")?ImportSupport.compound(entity,"Data").method_10553():new class_2487()):entity.method_10553(); payload.method_10551("Id"); payload.method_10551("Pos"); payload.method_10582("id",entity.method_68564("Id","")); return payload; }
    static int[] decode(byte[] bytes,int expected){
        // Every varint takes at least one byte, so fewer bytes than expected voxels can never be
        // enough and is rejected early.
        ImportSupport.require(expected>=0&&expected<=bytes.length,"truncated varint data");
        // Caps the index array at 268435456 bytes of ints, that is 67108864 voxels.
        if((long)expected*Integer.BYTES>268435456L) throw new ImportException("memory_limit");
        int[] indices=new int[expected];
        int cursor=0; for(int index=0;index<expected;index++){
            long value=0; boolean complete=false;
            for(int part=0;part<5;part++){
                ImportSupport.require(cursor<bytes.length,"truncated varint data");
                // Base-128 little-endian: the low seven bits carry data and the high bit marks
                // continuation, so bytes 0xAC 0x02 give 44 + 2·128 = 300.
                int next=bytes[cursor++]&255; value|=(long)(next&127)<<(7*part);
                if((next&128)==0){ complete=true; break; }
            }
            // Five bytes can carry 35 bits, so a value above Integer.MAX_VALUE, or a fifth byte
            // still flagging continuation, is rejected.
            ImportSupport.require(complete&&value<=Integer.MAX_VALUE,"overflowing varint"); indices[index]=(int)value;
        }
        // Leftover bytes after the last voxel are rejected rather than ignored.
        ImportSupport.require(cursor==bytes.length,"trailing block data"); return indices;
    }
}
