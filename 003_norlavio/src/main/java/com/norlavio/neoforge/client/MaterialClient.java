/*
 * Keeps the client's view of a material check for the current preview placement, and applies block
 * substitutions to that preview. refresh starts a check. If the server already holds the schematic
 * it resends only the placement; otherwise it compresses the schematic off-thread and tick streams
 * it in parts. tick also expires silent checks and re-polls every five seconds while a materials
 * view is open. page gathers ordered server pages into shared lists until the last page yields a
 * snapshot. Async results come back through execute and are dropped once a newer request or
 * preview has replaced them.
 */
package com.norlavio.neoforge.client;

import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.material.MaterialOptions;
import com.norlavio.neoforge.material.MaterialSnapshot;
import com.norlavio.neoforge.material.Substitutions;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.platform.NbtFiles;
import com.norlavio.platform.client.ClientPackets;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.class_156;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

final class MaterialClient {
    static MaterialOptions options=MaterialOptions.DEFAULT;
    static MaterialSnapshot snapshot;
    static String status="idle";
    static class_2561 error=class_2561.method_43473();
    static boolean applying;
    /**
     * request identifies the check in flight, and null means none is running; source identifies
     * the uploaded schematic that later refreshes can reuse.
     */
    private static UUID source,request;
    private static SchematicData sourceData;
    private static byte[] upload;
    private static int offset,nextPage;
    /**
     * All values are System.nanoTime readings: lastSignal drives the 65-second expiry, lastRefresh
     * the 5-second re-poll, and snapshotRequestedAt records when the shown snapshot's request
     * began.
     */
    private static long lastSignal,lastRefresh,requestedAt,snapshotRequestedAt;
    static UUID source(){return source;}
    static MaterialNetwork.Draft draft(){
        PlacementTransform p=PreviewClient.transform;GridPos a=p.anchor();
        return new MaterialNetwork.Draft(new class_2338(a.x(),a.y(),a.z()),p.quarterTurns(),p.mirrorX(),p.mirrorZ(),options);
    }
    /**
     * A time of 0 never triggers; otherwise a snapshot whose request began at 100 is refreshed for
     * time 150 but not for time 90.
     */
    static void refreshIfOlderThan(long time){if(time!=0&&!checking()&&!applying&&snapshotRequestedAt<time)refresh();}
    static void refreshIfChecked(){if(source!=null||snapshot!=null)refresh();}
    static void clear(){ShoppingListHud.clear();source=request=null;sourceData=null;upload=null;snapshot=null;snapshotRequestedAt=0;options=MaterialOptions.DEFAULT;status="idle";applying=false;error=class_2561.method_43473();}
    static void forgetSource(){sourceData=null;source=null;invalidate();}
    /**
     * Clearing request makes page ignore late pages for the abandoned check, while the last
     * snapshot is kept and marked stale.
     */
    static void invalidate(){request=null;upload=null;status="stale";}
    static boolean checking(){return request!=null;}

    static void refresh(){
        class_310 mc=class_310.method_1551();
        if(checking()||applying||PreviewClient.original==null||mc.field_1724==null)return;
        String refused=SendingClient.refusal();if(refused!=null){status=refused;return;}
        // Each check gets a fresh id and empty page lists, and resetting lastSignal restarts the
        // expiry clock.
        request=UUID.randomUUID();requestedAt=lastRefresh=lastSignal=System.nanoTime();status="checking";nextPage=0;rows.clear();sources.clear();problems.clear();manualMobs.clear();error=class_2561.method_43473();
        PlacementTransform p=PreviewClient.transform;GridPos a=p.anchor();
        MaterialNetwork.Draft draft=new MaterialNetwork.Draft(new class_2338(a.x(),a.y(),a.z()),p.quarterTurns(),p.mirrorX(),p.mirrorZ(),options);
        // The server already holds this schematic, so only the placement is resent
        if(sourceData==PreviewClient.original&&source!=null){ClientPackets.sendToServer(new MaterialNetwork.Refresh(source,request,draft));return;}
        // The ids are captured locally so the callback can tell whether its check is still
        // current.
        SchematicData data=PreviewClient.original;UUID id=request;source=UUID.randomUUID();UUID newSource=source;
        CompletableFuture.supplyAsync(()->{
            try{ByteArrayOutputStream out=new ByteArrayOutputStream();NbtFiles.writeCompressed(data.source(),out);return out.toByteArray();}catch(Exception ex){throw new CompletionException(ex);}
        },class_156.method_27958()).whenComplete((bytes,failure)->mc.execute(()->{
            // Drop the result if a newer check started or the preview was replaced while
            // compressing.
            if(!id.equals(request)||PreviewClient.original!=data)return;
            // Compression failure or data over 64 MiB ends the check without uploading.
            if(failure!=null||bytes.length>67108864){status="error";request=null;return;}
            sourceData=data;upload=bytes;offset=0;
            // Begin announces the total length, and tick then sends the bytes.
            ClientPackets.sendToServer(new MaterialNetwork.Begin(newSource,id,bytes.length,draft));
        }));
    }

    static void tick(){
        // Sixty-five seconds without a server page ends the check and forgets the source so the
        // next refresh uploads again.
        if(request!=null&&System.nanoTime()-lastSignal>65_000_000_000L){request=null;upload=null;sourceData=null;status="expired";}
        // Upload the compressed schematic a few parts per tick
        if(upload!=null&&request!=null){
            for(int i=0;i<4&&offset<upload.length;i++){
                // At most four 24576-byte parts go per tick; 60000 bytes go as 0–24576,
                // 24576–49152 and 49152–60000 in one tick.
                int end=Math.min(upload.length,offset+24576);
                ClientPackets.sendToServer(new MaterialNetwork.Part(source,offset,Arrays.copyOfRange(upload,offset,end)));
                offset=end;
            }
            if(offset==upload.length)upload=null;
        }
        // Skipped after an error so a failing check is not retried every five seconds.
        if((class_310.method_1551().field_1755 instanceof MaterialsScreen||
                class_310.method_1551().field_1755 instanceof PrinterScreen||ShoppingListHud.active())&&
                !checking()&&!applying&&!status.equals("error")&&System.nanoTime()-lastRefresh>5_000_000_000L)refresh();
    }

    static void page(MaterialNetwork.PageEvent event){
        // Pages for other request ids are ignored, and each accepted page resets the expiry clock.
        MaterialNetwork.Page p=event.page;if(!p.request().equals(request))return;lastSignal=System.nanoTime();status=p.status();SendingClient.refused(status);
        // Any status other than ready or checking ends the check; expired and error also drop the
        // source so it is re-uploaded.
        if(!status.equals("ready")){if(!status.equals("checking")){request=null;upload=null;
            if(status.equals("expired")||status.equals("error"))sourceData=null;}
            return;}
        // Pages must arrive in order from 0; a gap or repeat fails the whole check.
        if(p.page()!=nextPage++){status="error";request=null;return;}
        rows.addAll(p.rows());sources.addAll(p.sources());problems.addAll(p.problems());manualMobs.addAll(p.manualMobs());
        if(manualMobs.size()>4096){status="error";request=null;return;}
        // More pages are due, so the lists keep accumulating.
        if(nextPage!=p.pages()){status="checking";return;}
        snapshot=new MaterialSnapshot(rows,sources,problems,p.operations(),p.matched(),p.obstructions(),
                p.unresolved(),p.unavailable(),manualMobs);request=null;lastRefresh=System.nanoTime();
        // Stamping the request start, not the arrival time, lets refreshIfOlderThan catch changes
        // made while the check ran.
        snapshotRequestedAt=requestedAt;if(p.unavailable()){status="unavailable";return;}
    }
    private static final List<MaterialSnapshot.Row> rows=new ArrayList<>();
    private static final List<MaterialSnapshot.Source> sources=new ArrayList<>();
    private static final List<MaterialSnapshot.Problem> problems=new ArrayList<>();
    private static final List<EntityCosts.Manual> manualMobs=new ArrayList<>();

    /**
     * Only refreshes if a check has already been made or a snapshot is held.
     */
    static void setOptions(MaterialOptions next){options=next;invalidate();refreshIfChecked();}
    static void substitute(class_2960 from,class_2960 to){
        if(applying||CreativeClient.busy())return;
        // Mapping a block to itself removes its substitution, so substitute(stone, stone) clears
        // any stone entry.
        HashMap<class_2960,class_2960> choices=new HashMap<>(options.substitutions());if(from.equals(to))choices.remove(from);else choices.put(from,to);
        applyDecisions(options.decisions(choices,options.dataChoices()));
    }
    static void chooseData(class_2960 block,MaterialOptions.DataChoice choice){
        HashMap<class_2960,MaterialOptions.DataChoice> choices=new HashMap<>(options.dataChoices());
        // PRESERVE is stored as absence from the map.
        if(choice==MaterialOptions.DataChoice.PRESERVE)choices.remove(block);else choices.put(block,choice);
        applyDecisions(options.decisions(options.substitutions(),choices));
    }

    /**
     * Substitutions are always computed from PreviewClient.original, and the result replaces
     * PreviewClient.schematic.
     */
    static void applyDecisions(MaterialOptions next){
        if(applying||CreativeClient.busy())return;
        SchematicData original=PreviewClient.original;class_310 mc=class_310.method_1551();
        applying=true;error=class_2561.method_43473();
        CompletableFuture.supplyAsync(()->Substitutions.apply(original,next),class_156.method_27958())
                .whenComplete((data,failure)->mc.execute(()->{
                    if(PreviewClient.original!=original)return;applying=false;
                    // Unwrap to the innermost cause so the message shown is the underlying error.
                    if(failure!=null){Throwable cause=failure;while(cause.getCause()!=null)cause=cause.getCause();
                        error=class_2561.method_43469("norlavio.material.substitution_error",
                                new Object[]{cause.getMessage()});return;}
                    // Options change only after the substituted schematic is ready, so a failure
                    // leaves them as they were.
                    options=options.decisions(next.substitutions(),next.dataChoices());PreviewClient.schematic=data;
                    PreviewClient.changed();refreshIfChecked();
                }));
    }

}
