package com.norlavio.neoforge.schematic;

import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.neoforge.Nbt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_155;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/** Vanilla structure-template reader for current palette/blocks/entities schema. */
public final class VanillaStructureReader {
    public static final int MAX_VOLUME = 2_147_483_647;
    public static final int MAX_CELLS = 2_147_483_647;

    public SchematicData read(class_2487 root){
        RawDataBounds.validate(root, SchematicFormat.VANILLA);
        SchematicFormat format = SchematicFormat.detect(root); if(format != SchematicFormat.VANILLA) throw new ImportException("reader_pending", format.name());
        if(root.method_10545("DataVersion") && !Nbt.has(root,"DataVersion",3)) throw new ImportException("invalid_version");
        int dataVersion = Nbt.has(root,"DataVersion",3) ? root.method_68083("DataVersion",0) : -1;
        if(dataVersion > class_155.method_16673().comp_4026().comp_4038()) throw new ImportException("future_version", dataVersion);
        class_2499 size = Nbt.list(root,"size",3); if(size.size()!=3) throw new ImportException("invalid_size");
        int sx=size.method_68576(0,0), sy=size.method_68576(1,0), sz=size.method_68576(2,0);
        if(sx <= 0 || sy <= 0 || sz <= 0 || sx > 30_000_000 || sy > 30_000_000 || sz > 30_000_000) throw new ImportException("invalid_size");
        class_2499 palette=Nbt.list(root,"palette",10);
        if(root.method_10545("palettes")){
            class_2499 palettes=ImportSupport.list(root,"palettes",9,true);
            if(palettes.size()>1024) throw new ImportException("invalid_palette");
            int choice = SchematicReaders.choices().palette(); if(choice < 0) throw new ImportException("multiple_palettes", palettes.size()); if(choice>=palettes.size()) throw new ImportException("invalid_palette");
            palette = (class_2499)palettes.method_10534(choice);
            if(!palette.isEmpty() && Nbt.elementType(palette)!=10) throw new ImportException("invalid_palette");
        }
        if(palette.isEmpty() || palette.size()>Integer.MAX_VALUE) throw new ImportException("invalid_palette");
        List<ImportSupport.ResolvedState> states=new ArrayList<>(palette.size());
        for(class_2520 tag:palette) states.add(ImportSupport.resolved((class_2487)tag,dataVersion));
        class_2499 blocks=Nbt.list(root,"blocks",10); if(blocks.isEmpty() || blocks.size()>MAX_CELLS) throw new ImportException("cell_limit",MAX_CELLS);
        ImportSupport.Builder builder=new ImportSupport.Builder(); builder.sparseBounds(new GridBounds(new GridPos(0,0,0), new GridPos(sx-1,sy-1,sz-1)));
        for(class_2520 value:blocks){ class_2487 entry=(class_2487)value; class_2499 position=Nbt.list(entry,"pos",3); if(position.size()!=3 || !Nbt.has(entry,"state",3)) throw new ImportException("invalid_cell");
            int x=position.method_68576(0,0),y=position.method_68576(1,0),z=position.method_68576(2,0),state=entry.method_68083("state",0); if(x<0||y<0||z<0||x>=sx||y>=sy||z>=sz||state<0||state>=states.size()) throw new ImportException("invalid_cell");
            class_2338 blockPos=new class_2338(x,y,z); if(entry.method_10545("nbt")&&!Nbt.has(entry,"nbt",10)) throw new ImportException("invalid_cell"); builder.cell(blockPos,states.get(state),entry.method_68568("nbt"),false);
        }
        class_2499 entities=Nbt.list(root,"entities",10); if(entities.size()>4096 || (root.method_10545("entities") && !Nbt.has(root,"entities",9) || Nbt.has(root,"entities",9)&&Nbt.elementType((class_2499)root.method_10580("entities"))!=10&&!((class_2499)root.method_10580("entities")).isEmpty())) throw new ImportException("entity_limit");
        for(class_2520 entity:entities){
            class_2487 wrapper=(class_2487)entity;
            if(Nbt.has(wrapper,"nbt",10) && wrapper.method_68568("nbt").method_33133()) continue; // entries with an empty nbt compound are skipped
            builder.entity(wrapper.method_10553());
        }
        return builder.finish(root,dataVersion);
    }

    private static boolean renamed(class_2487 tag){ return false; }
    public static String stateName(class_2487 tag){ return tag.method_68564(renamed(tag)?"id":"Name",""); }
    public static class_2680 readState(class_2487 tag){
        boolean rename=renamed(tag); String propertyKey=rename?"properties":"Properties"; String name=stateName(tag);
        class_2960 id=class_2960.method_12829(name); if(id==null||!class_7923.field_41175.method_10250(id)) throw new ImportException("unknown_block",name);
        class_2248 block=class_7923.field_41175.method_63535(id); class_2680 state=block.method_9564();
        if(tag.method_10545(propertyKey) && !Nbt.has(tag,propertyKey,10)) throw new ImportException("invalid_palette");
        class_2487 props=tag.method_68568(propertyKey);
        for(String key:props.method_10541()){
            class_2769<?> property=block.method_9595().method_11663(key);
            if(property==null || !Nbt.has(props,key,8)) throw new ImportException("unknown_property",name,key); state=setProperty(state,property,props.method_68564(key,""),name);
        }
        return state;
    }
    public static class_2487 writeState(class_2680 state){
        class_2487 full=class_2512.method_10686(state);
        if(full.method_10545("Name")) return full;
        class_2487 compact=new class_2487(); compact.method_10582("Name",full.method_68564("id","")); if(full.method_10545("properties")) compact.method_10566("Properties",full.method_68568("properties").method_10553()); return compact;
    }
    private static <T extends Comparable<T>> class_2680 setProperty(class_2680 state,class_2769<T> property,String value,String name){
        T parsed=property.method_11900(value).orElseThrow(()->new ImportException("invalid_property",name,property.method_11899(),value)); return state.method_11657(property,parsed);
    }
}
