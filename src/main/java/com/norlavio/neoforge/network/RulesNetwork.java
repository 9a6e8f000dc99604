/*
 * Carries rule editing on protocol version "3". A Request with an action, a rule name, rule JSON
 * and a request UUID goes to RulesService. A View with a result, a detail, a truncated flag and
 * SchematicRules entries comes back and is posted as a ViewEvent. boundedView fits server data to
 * the codec caps and to a byte budget before sending.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.server.RulesService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.NetworkRegistry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class RulesNetwork {
    /**
     * MAX_JSON caps JSON in both payloads, MAX_ROWS caps the rows of a View, and MAX_IDS caps both
     * the ids and the targets of one row.
     */
    public static final int MAX_JSON=16384;public static final int MAX_ROWS=1024;public static final int MAX_IDS=64; public enum Action{OPEN,CLOSE,SAVE,DELETE}

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(final String id){return new CustomPacketPayload.Type<>(Identifier.parse("norlavio:" + id));}
    public static void register(final NetworkRegistry e){final NetworkRegistry.Registrar r=e.registrar("3");
        r.playToServer(Request.TYPE,Request.CODEC,(p,c)->{if(c.player() instanceof ServerPlayer s) RulesService.get(s.level().getServer()).request(s,p);});
        r.playToClient(View.TYPE,View.CODEC,(p,c)->Events.post(new ViewEvent(p)));
    }

    /**
     * The three-argument form sets request to a UUID of two zero longs. On the wire name is capped
     * at 64 chars and json at MAX_JSON.
     */
    public record Request(Action action,String name,String json, UUID request)implements CustomPacketPayload{public Request(Action action,String name,String json){this(action,name,json,new UUID(0L,0L));} public static final Type<Request> TYPE=RulesNetwork.type("rules_request");
        public static final StreamCodec<RegistryFriendlyByteBuf,Request> CODEC=new StreamCodec<>(){@Override public Request decode(RegistryFriendlyByteBuf b){return new Request(b.readEnum(Action.class),b.readUtf(64),b.readUtf(MAX_JSON),b.readUUID());}
            @Override public void encode(RegistryFriendlyByteBuf b,Request p){b.writeEnum(p.action);b.writeUtf(p.name,64);b.writeUtf(p.json,MAX_JSON);b.writeUUID(p.request);}};
        @Override public Type<Request> type(){return TYPE;}}

    /**
     * Every constructor ends in the compact one, which copies rows and rejects more than MAX_ROWS
     * before encode runs.
     */
    public record View(boolean canEdit,String result,String detail,boolean truncated,List<SchematicRules.Entry>rows, UUID request)implements CustomPacketPayload{public View(boolean canEdit,String result,String detail,boolean truncated,List<SchematicRules.Entry>rows){this(canEdit,result,detail,truncated,rows,new UUID(0L,0L));} public View{rows=List.copyOf(rows);if(rows.size()>MAX_ROWS)throw new IllegalArgumentException("Rule list limit");} public static final Type<View> TYPE=RulesNetwork.type("rules_view");
        /**
         * Each count is checked before its loop reads anything. request is read last, after all
         * rows, where encode writes it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf,View> CODEC=new StreamCodec<>(){@Override public View decode(RegistryFriendlyByteBuf b){boolean can=b.readBoolean();String result=b.readUtf(64),detail=b.readUtf(512);boolean trunc=b.readBoolean();int n=b.readVarInt();if(n<0||n>MAX_ROWS)throw new IllegalArgumentException("Rule list limit");ArrayList<SchematicRules.Entry>rows=new ArrayList<>();for(int i=0;i<n;i++){var source=b.readEnum(SchematicRules.Source.class);String name=b.readUtf(256),json=b.readUtf(MAX_JSON),kind=b.readUtf(16);int ids=b.readVarInt();if(ids<0||ids>MAX_IDS)throw new IllegalArgumentException("Rule id limit");ArrayList<String>idList=new ArrayList<>();for(int j=0;j<ids;j++)idList.add(b.readUtf(256));var status=b.readEnum(SchematicRules.Status.class);String message=b.readUtf(512);int targets=b.readVarInt();if(targets<0||targets>MAX_IDS)throw new IllegalArgumentException("Target limit");ArrayList<SchematicRules.Target> attempted=new ArrayList<>();for(int j=0;j<targets;j++)attempted.add(new SchematicRules.Target(b.readUtf(256),b.readEnum(SchematicRules.Status.class)));rows.add(new SchematicRules.Entry(source,name,json,kind,List.copyOf(idList),status,message,attempted));}return new View(can,result,detail,trunc,rows,b.readUUID());}
            @Override public void encode(RegistryFriendlyByteBuf b,View p){b.writeBoolean(p.canEdit);b.writeUtf(p.result,64);b.writeUtf(p.detail,512);b.writeBoolean(p.truncated);b.writeVarInt(p.rows.size());for(var r:p.rows){b.writeEnum(r.source());b.writeUtf(r.name(),256);b.writeUtf(r.json(),MAX_JSON);b.writeUtf(r.kind(),16);b.writeVarInt(r.ids().size());for(String id:r.ids())b.writeUtf(id,256);b.writeEnum(r.status());b.writeUtf(r.message(),512);b.writeVarInt(r.targets().size());for(var t:r.targets()){b.writeUtf(t.id(),256);b.writeEnum(t.status());}}b.writeUUID(p.request);}};
        @Override public Type<View> type(){return TYPE;}}

    // Rows are added until the estimated encoded size would exceed the byte budget.
    public static View boundedView(boolean canEdit,String result,String detail,List<SchematicRules.Entry>entries,UUID request){var out=new ArrayList<SchematicRules.Entry>();int budget=895904;boolean trunc=false;
        // Each row is rebuilt within the caps before it is measured. JSON over MAX_JSON chars
        // becomes an empty string rather than being cut, other strings are clipped, and the id and
        // target lists keep their first MAX_IDS items.
        for(var e:entries){String json=e.json().length()>MAX_JSON?"":e.json();var row=new SchematicRules.Entry(e.source(),clip(e.name(),256),json,clip(e.kind(),16),e.ids().stream().limit(MAX_IDS).map(id->clip(id,256)).toList(),e.status(),clip(e.message(),512),e.targets().stream().limit(MAX_IDS).map(t->new SchematicRules.Target(clip(t.id(),256),t.status())).toList());
            // A row costs 20 bytes plus wire() of each string, plus 5 per target for its status.
            // For example, name "a", json "{}", kind "block", message "" and no ids or targets
            // costs 20+6+7+10+5 = 48. The first row over the remaining budget, or any row after
            // MAX_ROWS rows, stops the loop and sets truncated, so smaller rows after it are
            // dropped too.
            int size=20+wire(row.name())+wire(row.json())+wire(row.kind());for(var id:row.ids())size+=wire(id);for(var t:row.targets())size+=wire(t.id())+5;size+=wire(row.message());if(out.size()>=MAX_ROWS||size>budget){trunc=true;break;}budget-=size;out.add(row);}
        // result and detail are clipped to the 64 and 512 chars that encode allows.
        return new View(canEdit,clip(result,64),clip(detail,512),trunc,out,request);}
    /**
     * wire counts UTF-8 bytes plus 5 for the varint length prefix. clip counts UTF-16 chars and
     * drops one more when the last kept char is a high surrogate. For "ab" followed by one emoji
     * (4 chars) and max 3, the result is "ab", so the pair is not split.
     */
    private static int wire(String s){return 5+s.getBytes(StandardCharsets.UTF_8).length;} private static String clip(String s,int max){if(s.length()<=max)return s;int end=Character.isHighSurrogate(s.charAt(max-1))?max-1:max;return s.substring(0,end);}
    public static final class ViewEvent extends Event{public final View view;public ViewEvent(View view){this.view=view;}}
    private RulesNetwork(){}
}
