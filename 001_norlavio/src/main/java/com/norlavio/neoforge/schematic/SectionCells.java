/*
 * Holds schematic cells grouped into 16×16×16 sections keyed by each section's minimum corner, and
 * presents them as a read-only list. The list is ordered by section origin (Y, then Z, then X)
 * and, inside a section, by packed slot offset. Builder collects cells into mutable per-section
 * arrays and, once only, turns them into sorted Section objects. The constructor then records each
 * section's running end index so get can find a cell by binary search, while stateAt and indexAt
 * go through the origin lookup. withStates and withData rebuild only the sections they touch.
 */
package com.norlavio.neoforge.schematic;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.stream.IntStream;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;

/** Immutable, deterministically ordered cell collection stored as aligned 16³ sections. */
public final class SectionCells extends AbstractList<SchematicData.Cell> implements RandomAccess {
    private final List<Section> sections; private final Map<class_2338,Section> lookup;
    /**
     * starts gives the list index of each section's first cell, and ends[i] is the running cell
     * count through section i, so ends never decreases, which the binary search in get relies on.
     */
    private final Map<class_2338,Integer> starts=new HashMap<>(); private final int[] ends; private final int size;

    private SectionCells(Collection<Section> input){ sections=List.copyOf(input); lookup=new HashMap<>(); ends=new int[sections.size()];
        // Math.addExact throws ArithmeticException instead of wrapping if the total passes
        // Integer.MAX_VALUE; for example, sections of 3 and 2 cells give starts 0 and 3 and ends
        // {3,5}.
        int count=0; for(int i=0;i<sections.size();i++){ Section s=sections.get(i); starts.put(s.origin,count); count=Math.addExact(count,s.offsets.length); ends[i]=count; lookup.put(s.origin,s); }
        size=count; }

    public static SectionCells copyOf(List<SchematicData.Cell> input){
        // An existing SectionCells is returned as is; any other list is rebuilt with
        // allowIdentical false, so a position listed twice throws duplicate_cell, and the result
        // is sorted by section whatever the input order.
        if(input instanceof SectionCells cells) return cells;
        Builder b=new Builder(); for(SchematicData.Cell c:input) b.add(c.position(),c.state(),c.data(),false); return b.build();
    }
    public List<Section> sections(){return sections;} @Override public int size(){return size;}
    /**
     * Searching ends for index+1 finds the first section whose running end reaches it: with ends
     * {3,5}, index 3 searches 4, misses with insertion point 1, giving section 1 and local index
     * 3-3=0; index 2 searches 3, hits 0, giving local index 2.
     */
    @Override public SchematicData.Cell get(int index){ Objects.checkIndex(index,size); int found=Arrays.binarySearch(ends,index+1),section=found>=0?found:-found-1;
        return sections.get(section).cell(index-(section==0?0:ends[section-1]));
    }
    /**
     * Returns null both when the position's section is absent and when its slot is empty.
     */
    public class_2680 stateAt(class_2338 pos){ Section s=lookup.get(origin(pos)); return s==null?null:s.states[offset(pos)]; }
    /**
     * Offsets are ascending, so the binary search gives the cell's rank inside its section, and
     * adding the section's start turns that into the index get accepts; -1 means no cell there.
     */
    public int indexAt(class_2338 pos){ class_2338 key=origin(pos); Section s=lookup.get(key); if(s==null) return -1; int i=Arrays.binarySearch(s.offsets,offset(pos)); return i<0?-1:starts.get(key)+i; }

    SectionCells withStates(Map<class_2338,class_2680> replacements){
        // Each touched section's state array is cloned once through computeIfAbsent and all its
        // replacements are written into that clone, leaving this instance's arrays unchanged; only
        // positions that already hold a cell are accepted.
        if(replacements.isEmpty()) return this; HashMap<class_2338,class_2680[]> arrays=new HashMap<>();
        replacements.forEach((pos,state)->{ class_2338 key=origin(pos); Section s=lookup.get(key); if(s==null||s.states[offset(pos)]==null) throw new IllegalArgumentException("Missing state cell"); arrays.computeIfAbsent(key,k->s.states.clone())[offset(pos)]=state; });
        // Untouched sections are reused by reference and the section order is kept.
        ArrayList<Section> result=new ArrayList<>(); for(Section section:sections){ class_2680[] states=arrays.get(section.origin); result.add(states==null?section:new Section(section.origin,states,section.data)); } return new SectionCells(result);
    }
    /** Returns a copy with the data of existing cells replaced; null or empty data removes it. */
    public SectionCells withData(Map<class_2338,class_2487> replacements){
        if(replacements.isEmpty()) return this; HashMap<class_2338,Map<Integer,class_2487>> maps=new HashMap<>();
        // The section's data map is copied before any edit, so the original section keeps its map;
        // the position must already hold a state.
        replacements.forEach((pos,replacement)->{ class_2338 key=origin(pos); Section s=lookup.get(key); if(s==null||s.states[offset(pos)]==null) throw new IllegalArgumentException("Missing data cell"); Map<Integer,class_2487> map=maps.computeIfAbsent(key,k->new HashMap<>(s.data)); if(replacement==null||replacement.method_33133()) map.remove(offset(pos)); else map.put(offset(pos),replacement.method_10553()); });
        // Map.copyOf freezes the edited map; sections without edits are reused as they are.
        ArrayList<Section> result=new ArrayList<>(); for(Section section:sections){ Map<Integer,class_2487> map=maps.get(section.origin); result.add(map==null?section:new Section(section.origin,section.states,Map.copyOf(map))); }
        return new SectionCells(result);
    }
    /**
     * Clearing the low four bits rounds each coordinate down to a multiple of 16, negatives
     * included: x = -1 gives origin x -16.
     */
    private static class_2338 origin(class_2338 p){ return new class_2338(p.method_10263()&~15,p.method_10264()&~15,p.method_10260()&~15); }
    /**
     * Packs the in-section coordinates as y*256 + z*16 + x in the range 0..4095; x = -1, y = 2, z
     * = 3 gives 512 + 48 + 15 = 575.
     */
    private static int offset(class_2338 p){ return ((p.method_10264()&15)<<8)|((p.method_10260()&15)<<4)|(p.method_10263()&15); }

    public static final class Section {
        private final class_2338 origin; private final class_2680[] states; private final Map<Integer,class_2487> data; private final int[] offsets;
        /**
         * offsets lists the filled slots in ascending order, which fixes the in-section order and
         * allows binary search in indexAt; the states array and data map are kept by reference.
         */
        private Section(class_2338 origin, class_2680[] states, Map<Integer,class_2487> data){ this.origin=origin; this.states=states; this.data=data; offsets=IntStream.range(0,4096).filter(i->states[i]!=null).toArray(); }
        public class_2338 origin(){return origin;} public int size(){return offsets.length;}
        /**
         * Reverses offset: slot 575 gives x 15, y 2 and z 3 relative to the origin.
         */
        public SchematicData.Cell cell(int index){int i=offsets[index]; return new SchematicData.Cell(origin.method_10069(i&15,i>>8,(i>>4)&15),states[i],data.get(i));}
    }

    public static final class Builder {
        /**
         * finished makes the builder single-use; sections are kept in first-seen order here, but
         * build sorts them anyway.
         */
        private final Map<class_2338,MutableSection> sections=new LinkedHashMap<>(); private boolean finished;
        public boolean contains(class_2338 pos){MutableSection s=sections.get(origin(pos));return s!=null&&s.states[offset(pos)]!=null;}
        public int sectionCount(){return sections.size();} public boolean hasSection(class_2338 pos){return sections.containsKey(origin(pos));}
        /**
         * Each new section is counted as 32768 bytes and the check runs in long arithmetic, so the
         * builder holds at most 8192 sections and the 8193rd throws memory_limit. Null or empty
         * data is stored as no data.
         */
        public void add(class_2338 pos, class_2680 state, class_2487 data, boolean allowIdentical){ if(finished) throw new IllegalStateException("Builder already consumed"); RawDataBounds.block(data); class_2338 key=origin(pos); MutableSection s=sections.get(key); if(s==null){ if((sections.size()+1L)*32768L>268435456L) throw new ImportException("memory_limit"); s=new MutableSection(); sections.put(key,s);} int i=offset(pos); class_2680 before=s.states[i]; class_2487 existing=s.data.get(i); class_2487 saved=data==null||data.method_33133()?null:data;
            // With allowIdentical, repeating a cell with the same state and equal data is a no-op,
            // while a different state or data throws overlap; without it, any repeat throws
            // duplicate_cell.
            if(before!=null){ if(!allowIdentical) throw new ImportException("duplicate_cell",pos.method_23854()); if(before.equals(state)&&Objects.equals(existing,saved)) return; throw new ImportException("overlap",pos.method_23854()); }
            s.states[i]=state; if(saved!=null) s.data.put(i,saved.method_10553()); }
        /**
         * Section arrays are handed over without copying, which relies on finished blocking any
         * later add that could change them; sorting by origin Y, then Z, then X makes the order
         * independent of insertion order.
         */
        public SectionCells build(){ if(finished) throw new IllegalStateException("Builder already consumed"); finished=true; ArrayList<Section> result=new ArrayList<>(); sections.forEach((pos,s)->result.add(new Section(pos,s.states,Map.copyOf(s.data)))); result.sort(Comparator.comparingInt((Section s)->s.origin.method_10264()).thenComparingInt(s->s.origin.method_10260()).thenComparingInt(s->s.origin.method_10263())); return new SectionCells(result); }
        private static final class MutableSection { final class_2680[] states=new class_2680[4096]; final Map<Integer,class_2487> data=new HashMap<>(); }
    }
}
