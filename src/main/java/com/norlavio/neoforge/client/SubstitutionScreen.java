/*
 * Lets the player map each block of the previewed structure to a substitute block or a data
 * choice, using two paged columns of buttons. The constructor counts the non-air blocks of
 * PreviewClient.original on a background executor. It hands the result back to the client thread,
 * which fills counts and originals and rebuilds the widgets. Each rebuild lays out the left list
 * of originals and a right list of registry candidates filtered by the search text. Picking a
 * candidate or resetting sends the choice through MaterialClient and returns to the parent screen,
 * and tick rebuilds whenever MaterialClient.options is replaced.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.material.MaterialOptions;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Block;

final class SubstitutionScreen extends PortScreen {
    private final Screen parent;
    /**
     * Distinct non-air blocks of the original, sorted by registry id; the list stays empty until
     * the background count finishes.
     */
    private List<Block> originals = List.of();
    /**
     * Number of cells per block, filled together with originals and shown as the × count in each
     * left label.
     */
    private Map<Block, Long> counts = Map.of();
    /**
     * Registry id of the original block the player last clicked. It is null until one is chosen,
     * and while null the data choice and candidate buttons stay disabled.
     */
    private Identifier selected;
    /**
     * Zero-based page indexes of the left and right lists; init clamps both to the last existing
     * page on every rebuild.
     */
    private int leftPage;
    private int rightPage;
    /**
     * Text typed in the search box, kept across rebuilds; it only filters candidates when the
     * widgets are rebuilt.
     */
    private String search = "";
    /**
     * Options reference seen by the last tick, compared by identity to notice a replaced options
     * object.
     */
    private MaterialOptions lastOptions;

    SubstitutionScreen(Screen parent) {
        super(Component.translatable("norlavio.material.substitutions"));
        this.parent = parent;
        // The preview is read once here, so the background task works on the reference current at
        // construction.
        var original = PreviewClient.original;
        CompletableFuture.supplyAsync(
                () -> original.cells().stream().filter(cell -> !cell.state().isAir())
                        .collect(
                                java.util.stream.Collectors.groupingBy(
                                        cell -> cell.state().getBlock(),
                                        java.util.stream.Collectors.counting())),
                Util.backgroundExecutor())
                .thenAccept(result -> Minecraft.getInstance().execute(() -> {
                    // Results come back through Minecraft.execute, so these fields are only
                    // written on the client thread. The rebuild runs only when init has set
                    // minecraft and this screen is still the one shown.
                    counts = Map.copyOf(result);
                    originals = result.keySet().stream()
                            .sorted(Comparator.comparing(b -> BuiltInRegistries.BLOCK.getKey(b).toString()))
                            .toList();
                    if (minecraft != null && ClientBridge.screen(minecraft) == this) rebuildWidgets();
                }));
    }

    @Override
    protected void init(){
        int column=16;
        // Each column is half the width after 40 pixels of margins, so at width 440 both columns
        // are 200 pixels wide.
        int width=(this.width-40)/2;
        EditBox searchBox=new EditBox(
                font,
                this.width/2+4,
                40,
                width,
                20,
                Component.translatable("norlavio.material.search"));
        searchBox.setValue(search);
        // Typing only records the text and sends the right list back to its first page; the filter
        // takes effect on the next rebuild, such as from the search button below.
        searchBox.setResponder(value -> {
            search = value;
            rightPage = 0;
        });
        addRenderableWidget(searchBox);
        addRenderableWidget(IconButton.builder(
                        IconButton.Icon.SEARCH,
                        Component.translatable("norlavio.material.search"),
                        button -> rebuildWidgets())
                .textOnly()
                .bounds(this.width/2+4,65,width,20)
                .build());
        var choices=MaterialOptions.DataChoice.PICKER.toArray(MaterialOptions.DataChoice[]::new);
        // Data choice buttons share the column with 4-pixel gaps: with a 200-pixel column and
        // three choices, each is (200 - 8) / 3 = 64 pixels.
        int choiceWidth=(width-(choices.length-1)*4)/choices.length;
        // If any translated label would not fit inside its button with 4 pixels to spare, the
        // buttons are stacked one per row at full column width instead.
        boolean stacked=java.util.Arrays.stream(choices).anyMatch(choice ->
                font.width(Component.translatable("norlavio.material.choice."+choice
                        .name().toLowerCase(Locale.ROOT)))>choiceWidth-4);
        // The lists start below the choice buttons: at y 90 for a single row, or at 65 plus 24 per
        // stacked button.
        int substitutionY=stacked?65+choices.length*24:90;
        // Rows per page use 24-pixel steps and leave 90 pixels for the footer. Height 300 with
        // lists at 90 gives (300 - 90 - 90) / 24 = 5 rows, and at least one row is kept on tiny
        // screens.
        int rows=Math.max(1,(this.height-substitutionY-90)/24);
        for(int i=0;i<choices.length;i++){
            var choice=choices[i];
            Button button=addRenderableWidget(Button.builder(
                            Component.translatable("norlavio.material.choice."
                                    +choice.name().toLowerCase(Locale.ROOT)),
                            ignored -> MaterialClient.chooseData(selected,choice))
                    .bounds(stacked?column:column+i*(choiceWidth+4),stacked?65+i*24:65,stacked?width:choiceWidth,20)
                    .build());
            // Choices need a selected original and are locked while MaterialClient is applying.
            button.active=selected!=null&&!MaterialClient.applying;
        }
        // (size - 1) / rows is the last page index, so 12 originals in 5 rows allow pages 0 to 2;
        // with no originals the result is 0.
        leftPage=Math.min(leftPage,Math.max(0,(originals.size()-1)/rows));
        int row=0;
        for(Block original:originals.stream().skip((long)leftPage*rows).limit(rows).toList()){
            Identifier originalId=BuiltInRegistries.BLOCK.getKey(original);
            Identifier substitutionId=MaterialClient.options.substitutions().get(originalId);
            // Labels are built as name × count, then → substitute if one is set, then the data
            // choice in brackets.
            Component label=BlockLabels.name(original).copy().append(" × "+counts.get(original));
            if(substitutionId!=null){
                label=label.copy().append(" → ")
                        .append(BlockLabels.name(BuiltInRegistries.BLOCK.getValue(substitutionId)));
            }
            MaterialOptions.DataChoice data=MaterialClient.options.dataChoices().get(originalId);
            if(data!=null){
                label=label.copy().append(" [").append(Component.translatable("norlavio.material."
                        +"choice."+data.name().toLowerCase(Locale.ROOT))).append("]");
            }
            Button button=addRenderableWidget(Button.builder(label,ignored->{
                // Selecting an original restarts the candidate list at page 0 and rebuilds, so the
                // labels and enabled states follow the new selection.
                selected=originalId;
                rightPage=0;
                rebuildWidgets();
            }).bounds(column,substitutionY+row++*24,width,20).build());
            // The button of the current selection is disabled, which marks it as the chosen one.
            button.active=!originalId.equals(selected);
        }

        // Candidates are all non-air registry blocks whose id or lower-cased display name contains
        // the lower-cased search; an empty search keeps them all. They are sorted by display name.
        String filter=search.toLowerCase(Locale.ROOT);
        List<Block> candidates=BuiltInRegistries.BLOCK.stream()
                .filter(block->!block.defaultBlockState().isAir())
                .filter(block->BuiltInRegistries.BLOCK.getKey(block).toString().contains(filter)
                        ||BlockLabels.name(block).getString().toLowerCase(Locale.ROOT).contains(filter))
                .sorted(Comparator.comparing(block->BlockLabels.name(block).getString()))
                .toList();
        rightPage=Math.min(rightPage,Math.max(0,(candidates.size()-1)/rows));
        row=0;
        for(Block candidate:candidates.stream().skip((long)rightPage*rows).limit(rows).toList()){
            Button button=addRenderableWidget(Button.builder(BlockLabels.name(candidate),ignored->{
                // Stores the mapping from the selected original to this candidate and goes back to
                // the parent screen.
                MaterialClient.substitute(selected,BuiltInRegistries.BLOCK.getKey(candidate));
                ClientBridge.setScreen(minecraft,parent);
            }).bounds(this.width/2+4,substitutionY+row++*24,width,20).build());
            button.active=selected!=null&&!MaterialClient.applying;
        }

        addRenderableWidget(Button.builder(Component.translatable("norlavio.presets.title"),
                        button -> ClientBridge.setScreen(minecraft, new PresetScreen(this)))
                .bounds(this.width-156,12,140,20)
                .build());

        int bottomY=this.height-42;
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK,Component.literal("<"),button->{
            leftPage=Math.max(0,leftPage-1);
            rebuildWidgets();
        }).bounds(column,bottomY,24,20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT,Component.literal(">"),button->{
            // The page only moves forward while a further page exists: with 5 rows and 12
            // originals, page 2 stays the last because 3 * 5 is not below 12.
            if((leftPage+1)*rows<originals.size())leftPage++;
            rebuildWidgets();
        }).bounds(column+28,bottomY,24,20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.UNDO,
                Component.translatable("norlavio.material.reset"),button->{
                    if(selected!=null){
                        // Resetting maps the selected block to itself and then returns to the
                        // parent; without a selection the button does nothing.
                        MaterialClient.substitute(selected,selected);
                        ClientBridge.setScreen(minecraft,parent);
                    }
                }).textOnly().bounds(column+56,bottomY,width-56,20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.BACK,Component.literal("<"),button->{
            rightPage=Math.max(0,rightPage-1);
            rebuildWidgets();
        }).bounds(this.width/2+4,bottomY,24,20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.NEXT,Component.literal(">"),button->{
            if((rightPage+1)*rows<candidates.size())rightPage++;
            rebuildWidgets();
        }).bounds(this.width/2+32,bottomY,24,20).build());
        addRenderableWidget(IconButton.builder(IconButton.Icon.DONE,Component.translatable("gui.done"),
                        button->onClose())
                .textOnly().bounds(this.width/2+60,bottomY,width-56,20).build());
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g,int mouseX,int mouseY,float tick){
        super.extractRenderState(g,mouseX,mouseY,tick);
        g.text(this.font,title,16,14,0xffffffff);
        // An error from MaterialClient replaces the hint whenever its text is not empty, and both
        // wrap above the footer.
        g.textWithWordWrap(this.font,MaterialClient.error.getString().isEmpty()
                ?Component.translatable("norlavio.material.choice_hint")
                :MaterialClient.error,16,this.height-76,this.width-32,0xffffcf9f);
        int y=42;
        // The left column heading wraps to the column width, 10 pixels per line, starting at y 42.
        for(var line:this.font.split(Component.translatable("norlavio.material.original"),
                (this.width-40)/2)){
            g.text(this.font,line,16,y,0xffdce6ce);
            y+=10;
        }
    }

    @Override public boolean isPauseScreen(){
        return false;
    }

    @Override
    public void tick(){
        // No rebuild happens while a change is being applied; the options check resumes once
        // applying ends.
        if(MaterialClient.applying)return;
        // The comparison is by identity, so any new options object triggers a rebuild even if its
        // contents are equal.
        if(lastOptions!=MaterialClient.options){
            lastOptions=MaterialClient.options;
            rebuildWidgets();
        }
    }

    @Override public void onClose(){
        ClientBridge.setScreen(minecraft,parent);
    }
}
