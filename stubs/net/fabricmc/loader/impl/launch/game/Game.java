// Stand-in for the game that Fabric's Knot launches: the client with its integrated server (the game cannot be had here).
package net.fabricmc.loader.impl.launch.game;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.Blaze3D;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.Util;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.scores.PlayerTeam;

/**
 * The host's part: calls the mods' entrypoints, starts the integrated server on a world folder
 * (its parent is the game folder), lets the one player "Player" join (creative, operator),
 * ticks client and server, and then does what each line read says:
 * <pre>
 * /...                   a command, as the player would type it in the chat
 * key NAME               press a key mapping (key.norlavio.menu, or just menu)
 * click LABEL            click the button of the open screen with that label
 * type TEXT              type into the focused box; enter, backspace, escape press those keys
 * use X Y Z              step onto a block and right-click its top
 * setblock X Y Z ID      put a block in the world
 * give ITEM [COUNT]      put items in the player's inventory
 * put X Y Z ITEM [COUNT] put items in the first empty slot of the container at a place
 * mode creative|survival switch the player's game mode
 * deop                   take the player's operator rights away (/deop Player)
 * team NAME              put the player on a scoreboard team, made if new (/team add, /team join)
 * screen                 print the open screen, its widgets and its text (the HUD's text when none is open)
 * block X Y Z            print the block state at a place
 * scroll AMOUNT [KEY]    turn the mouse wheel, holding ctrl or a key mapping (as for key) down meanwhile
 * look YAW PITCH         turn the player's head
 * drag X1 Y1 X2 Y2       press the left button at one point of the open screen and let go at another
 * tick [N]               run N ticks (1 by default)
 * wait SECONDS           let that much real time pass, ticking at the game's pace
 * until [!]TEXT [SECONDS] tick at the game's pace until the screen (the HUD's text when none is open) or what the
 *                        player was told since the last until shows TEXT (with !, until the screen no longer shows
 *                        it); prints "Not shown within" (or "Still shown after") when SECONDS, 10 by default, pass
 *                        first. A last word that is a number is the bound: end TEXT in a number only with a bound
 * quit                   stop the server and leave
 * </pre>
 * After each line it prints what the player was told: chat, the line above the hotbar, toasts,
 * links and folders opened, and the screen opened or closed.
 */
public final class Game {
    private static final String PLAYER = "Player";
    /** Ticks run after each line, so that what was sent can be answered. */
    private static final int SETTLE_TICKS = 5;
    private static final int CONFIGURATION_TICKS = 100;
    private static final int WORK_WAITS = 400;
    private static final double UNTIL_SECONDS = 10;

    private final PrintStream out;
    private final MinecraftServer server;
    private final Minecraft minecraft;
    private LocalConnection connection;
    private ServerPlayer player;

    private int chatShown;
    private int toastsShown;
    private int openedShown;
    private Component overlayShown;
    private Screen screenShown;
    /** What was reported since the last {@code until}. */
    private final StringBuilder told = new StringBuilder();

    private Game(Path world, PrintStream out) throws IOException, URISyntaxException {
        this.out = out;
        FabricLoader loader = FabricLoader.getInstance();
        for (ModContainer mod : loader.getAllMods()) {
            out.println("Mod: " + mod.getMetadata().getName() + " " + mod.getMetadata().getVersion().getFriendlyString());
        }
        for (ModInitializer entrypoint : loader.getEntrypoints("main", ModInitializer.class)) {
            entrypoint.onInitialize();
        }
        for (ClientModInitializer entrypoint : loader.getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        Path gameFolder = world.toAbsolutePath().normalize().getParent();
        Files.createDirectories(world);
        minecraft = new Minecraft(gameFolder.toFile());
        // Fabric API fires ClientLifecycleEvents.CLIENT_STARTED once the client has started. This
        // stub never fires it.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(classpathPacks(PackType.CLIENT_RESOURCES));

        server = new MinecraftServer(world);
        ResourceManagerHelper.get(PackType.SERVER_DATA).reload(server.getResourceManager());
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        out.println("Server started on " + world);
        minecraft.setSingleplayerServer(server);
    }

    public static void run(Path world, Reader in, PrintStream out) throws IOException, URISyntaxException {
        Game game = new Game(world, out);
        game.join();
        game.report();
        BufferedReader lines = new BufferedReader(in);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            game.perform(line);
            game.report();
        }
        game.stop();
    }

    /** The packs of the classpath: its folders of {@code type} ("assets" or "data"). */
    private static MultiPackResourceManager classpathPacks(PackType type) throws IOException, URISyntaxException {
        List<Path> roots = new ArrayList<>();
        for (URL url : Collections.list(Game.class.getClassLoader().getResources(type.getDirectory()))) {
            if (url.getProtocol().equals("file")) {
                roots.add(Path.of(url.toURI()));
            }
        }
        return new MultiPackResourceManager(roots);
    }

    // == Joining and leaving

    /** The configuration phase (Fabric's tasks, the mods' hello), then the player is placed and plays. */
    private void join() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER).getBytes(StandardCharsets.UTF_8)), PLAYER);
        connection = new LocalConnection(server, minecraft);
        connection.configure(new ServerConfigurationPacketListenerImpl(profile, connection::send),
                new ClientConfigurationPacketListenerImpl());
        for (int i = 0; i < CONFIGURATION_TICKS && connection.configuring(); i++) {
            tick();
        }
        if (!connection.configured()) {
            Component reason = connection.disconnectReason();
            out.println("Disconnected: " + (reason == null ? "the configuration did not finish" : reason.getString()));
            connection.disconnect(Component.translatable("multiplayer.disconnect.generic"));
            return;
        }
        player = server.getPlayerList().placeNewPlayer(profile);
        server.getPlayerList().op(new NameAndId(profile));
        player.setGameMode(GameType.CREATIVE);
        ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(connection::disconnect), server.registryAccess());
        minecraft.level = new ClientLevel(listener, player.level());
        minecraft.player = new LocalPlayer(minecraft, minecraft.level, listener, profile);
        minecraft.gameMode = new MultiPlayerGameMode(this::useOnServer);
        ClientCommandInternals.build(new CommandBuildContext() {
        });
        connection.play(player.connection, listener);
        out.println(PLAYER + " joined at " + player.blockPosition().toShortString() + " in "
                + player.gameMode().getName() + " mode, as an operator");
        settle();
    }

    /** The player left: the client leaves the world and says why. */
    private void left() {
        Component reason = connection.disconnectReason();
        out.println("Disconnected: " + (reason == null ? "" : reason.getString()));
        minecraft.disconnect();
        player = null;
    }

    /** Leaves the world, stops the server, then the client. */
    private void stop() {
        if (player != null) {
            connection.disconnect(Component.translatable("multiplayer.status.quitting"));
            minecraft.disconnect();
            player = null;
            // The client ticks on out of the world (the mods see the level gone) while the server stops.
            settle();
        }
        out.println("Server stopping");
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        // Fabric API fires SERVER_STOPPED after the server has stopped. This stub does not, so
        // mods that hook it never run.
        server.stopServer();
        out.println("Server stopped");
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
    }

    // == Ticks

    /** One tick: the client's, the server's, then what each side sent is delivered. */
    private void tick() {
        // Client and server take turns on one thread here. In Minecraft the integrated server
        // ticks on a thread of its own, so the two sides have no fixed order there.
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
        minecraft.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        // No START_SERVER_TICK is fired here. Fabric API fires it before each server tick.
        server.tickServer();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        connection.tick();
        if (player != null) {
            if (!connection.open()) {
                left();
            } else {
                for (Component message : player.takeMessages()) {
                    minecraft.player.sendSystemMessage(message);
                }
                // One frame is drawn after each tick here. Minecraft draws frames at its own rate,
                // apart from its 20 ticks a second.
                frame();
            }
        }
    }

    /** The frame drawn after a tick: the level render events, the HUD, then the open screen. */
    private void frame() {
        LevelRenderContext context = new LevelRenderContext(new PoseStack(), minecraft.gameRenderer.gameRenderState().levelRenderState);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().onRender(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().onRender(context);
        LevelRenderEvents.END_MAIN.invoker().onRender(context);
        HudElementRegistry.render(new GuiGraphicsExtractor(minecraft), DeltaTracker.ONE);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            draw(screen, new GuiGraphicsExtractor(minecraft));
        }
    }

    /** Draws {@code screen} under the mouse. */
    private void draw(Screen screen, GuiGraphicsExtractor graphics) {
        Window window = minecraft.getWindow();
        screen.extractRenderState(graphics, (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getWidth()),
                (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getHeight()), 1.0F);
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick();
        }
    }

    /**
     * A few ticks, more while the game's worker pools still work, and a last one that runs what they handed back
     * (file reads come back as a task of a tick).
     */
    private void settle() {
        tick(SETTLE_TICKS - 1);
        for (int i = 0; i < WORK_WAITS && (working(Util.ioPool()) || working(Util.backgroundExecutor())); i++) {
            LockSupport.parkNanos(5_000_000L);
            tick();
        }
        tick();
    }

    private static boolean working(ExecutorService pool) {
        return ((Util.Workers) pool).working();
    }

    // == The lines read

    private void perform(String line) {
        try {
            performOrFail(line);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            out.println("Bad arguments: " + line);
        }
    }

    private void performOrFail(String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("tick")) {
            tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            return;
        }
        if (player == null) {
            out.println("Not in a world");
            return;
        }
        if (line.startsWith("/")) {
            command(line);
            return;
        }
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (words[0]) {
            case "key" -> key(rest);
            case "click" -> click(rest);
            case "type" -> type(rest);
            case "enter" -> press(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_RETURN));
            case "backspace" -> press(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_BACKSPACE));
            case "escape" -> press(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_ESCAPE));
            case "use" -> use(position(args));
            case "setblock" -> setBlock(position(args), args[3]);
            case "give" -> give(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1);
            case "put" -> put(position(args), args[3], args.length > 4 ? Integer.parseInt(args[4]) : 1);
            case "mode" -> mode(rest);
            case "deop" -> deop();
            case "team" -> team(rest);
            case "screen" -> printScreen();
            case "block" -> out.println(player.level().getBlockState(position(args)));
            case "drag" -> drag(Double.parseDouble(args[0]), Double.parseDouble(args[1]),
                    Double.parseDouble(args[2]), Double.parseDouble(args[3]));
            case "scroll" -> scroll(Double.parseDouble(args[0]), args.length > 1 ? args[1] : "");
            case "look" -> look(Float.parseFloat(args[0]), Float.parseFloat(args[1]));
            case "wait" -> pass(Double.parseDouble(args[0]));
            case "until" -> until(rest);
            default -> out.println("Unknown: " + line
                    + " (/command, key, click, type, enter, backspace, escape, use, setblock, give, put, mode, deop, team, screen, block, scroll, look, drag, wait, until, tick, quit)");
        }
    }

    private static BlockPos position(String[] args) {
        return new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
    }

    /** A command typed in the chat: the client's own commands first, else it goes to the server. */
    private void command(String line) {
        try {
            if (ClientCommandInternals.execute(line.substring(1))) {
                settle();
                return;
            }
        } catch (CommandSyntaxException e) {
            minecraft.gui.hud.getChat().addMessage(Component.literal(e.getMessage()));
            return;
        }
        ServerPlayer sender = player;
        server.execute(() -> server.getCommands().performPrefixedCommand(sender.createCommandSourceStack(), line));
        settle();
    }

    /** Presses a key mapping by name. */
    private void key(String name) {
        KeyMapping mapping = mapping(name);
        if (mapping == null) {
            List<String> names = new ArrayList<>();
            for (KeyMapping known : KeyMapping.all()) {
                names.add(known.getName());
            }
            out.println("No key mapping " + name + "; there are " + String.join(", ", names));
            return;
        }
        if (mapping.isUnbound()) {
            out.println(mapping.getName() + " is bound to no key");
            return;
        }
        press(mapping.getKey());
    }

    /** The key mapping named {@code name}; a name without dots is one of the mod's. */
    private static KeyMapping mapping(String name) {
        return KeyMapping.byName(name.contains(".") ? name : "key.norlavio." + name);
    }

    /** Presses a key or mouse button, holds it for a tick, and lets it go. */
    private void press(InputConstants.Key key) {
        long window = minecraft.getWindow().handle();
        if (key.getType() == InputConstants.Type.MOUSE) {
            minecraft.mouseHandler.onButton(window, new MouseButtonInfo(key.getValue(), 0), InputConstants.PRESS);
            tick();
            minecraft.mouseHandler.onButton(window, new MouseButtonInfo(key.getValue(), 0), InputConstants.RELEASE);
        } else {
            minecraft.keyboardHandler.keyPress(window, InputConstants.PRESS, new KeyEvent(key.getValue(), 0, 0));
            tick();
            minecraft.keyboardHandler.keyPress(window, InputConstants.RELEASE, new KeyEvent(key.getValue(), 0, 0));
        }
        settle();
    }

    /** Turns the mouse wheel; a key named (ctrl, or a key mapping as for key) is held down meanwhile. */
    private void scroll(double amount, String held) {
        long window = minecraft.getWindow().handle();
        KeyMapping mapping = mapping(held);
        int key = held.equals("ctrl") ? InputConstants.KEY_LCONTROL : mapping == null ? -1 : mapping.getKey().getValue();
        if (!held.isEmpty() && key < 0) {
            out.println("No key mapping " + held);
            return;
        }
        if (key >= 0) {
            minecraft.keyboardHandler.keyPress(window, InputConstants.PRESS, new KeyEvent(key, 0, 0));
        }
        minecraft.mouseHandler.onScroll(window, 0, amount);
        if (key >= 0) {
            minecraft.keyboardHandler.keyPress(window, InputConstants.RELEASE, new KeyEvent(key, 0, 0));
        }
        settle();
    }

    /** Lets real time pass, the game ticking at its pace of 20 ticks a second meanwhile. */
    private void pass(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            tick();
            // The 50 ms pause comes after each tick's own work, so the pace falls short of 20
            // ticks a second. Minecraft runs extra ticks to catch up when it falls behind.
            LockSupport.parkNanos(50_000_000L);
        }
        settle();
    }

    /**
     * Ticks at the game's pace until the screen's text (the HUD's when none is open), or what the player was told since
     * the last until, shows the text, then settles; with a leading !, until the screen no longer shows it. What is told
     * meanwhile is printed as it comes. A last word that is a number is the bound in seconds.
     */
    private void until(String rest) {
        int last = rest.lastIndexOf(' ');
        boolean bounded = last > 0 && rest.substring(last + 1).matches("\\d+(\\.\\d+)?");
        String text = bounded ? rest.substring(0, last).strip() : rest;
        boolean gone = text.startsWith("!");
        text = gone ? text.substring(1) : text;
        double seconds = bounded ? Double.parseDouble(rest.substring(last + 1)) : UNTIL_SECONDS;
        long end = System.nanoTime() + (long) (seconds * 1e9);
        report();
        while (gone ? screenShows(text) : !screenShows(text) && !told.toString().contains(text)) {
            if (System.nanoTime() >= end) {
                out.println((gone ? "Still shown after " : "Not shown within ") + seconds + " s: " + text);
                told.setLength(0);
                return;
            }
            tick();
            LockSupport.parkNanos(50_000_000L);
            report();
        }
        told.setLength(0);
        settle();
    }

    private boolean screenShows(String text) {
        return String.join("\n", screenLines()).contains(text);
    }

    /** Turns the player's head: yaw 0 looks south, 90 west; pitch 90 looks down. */
    private void look(float yaw, float pitch) {
        player.snapTo(player.getX(), player.getY(), player.getZ(), yaw, pitch);
        settle();
    }

    /** Moves the mouse to the middle of the button labelled {@code label} and clicks it. */
    private void click(String label) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            out.println("No screen is open");
            return;
        }
        AbstractWidget button = null;
        for (AbstractWidget widget : screen.widgets()) {
            String message = widget.getMessage().getString();
            if (widget.visible && (message.equalsIgnoreCase(label) || button == null && message.toLowerCase().contains(label.toLowerCase()))) {
                button = widget;
                if (message.equalsIgnoreCase(label)) {
                    break;
                }
            }
        }
        if (button == null) {
            out.println("No button " + label + " on " + screen.getTitle().getString());
            return;
        }
        Window window = minecraft.getWindow();
        double x = (button.getX() + button.getWidth() / 2.0) * window.getWidth() / window.getGuiScaledWidth();
        double y = (button.getY() + button.getHeight() / 2.0) * window.getHeight() / window.getGuiScaledHeight();
        MouseButtonInfo left = new MouseButtonInfo(InputConstants.MOUSE_BUTTON_LEFT, 0);
        minecraft.mouseHandler.onMove(window.handle(), x, y);
        minecraft.mouseHandler.onButton(window.handle(), left, InputConstants.PRESS);
        minecraft.mouseHandler.onButton(window.handle(), left, InputConstants.RELEASE);
        settle();
    }

    /** Presses the left button at one point of the open screen, moves to another and lets go there. */
    private void drag(double fromX, double fromY, double toX, double toY) {
        Window window = minecraft.getWindow();
        double scaleX = (double) window.getWidth() / window.getGuiScaledWidth();
        double scaleY = (double) window.getHeight() / window.getGuiScaledHeight();
        MouseButtonInfo left = new MouseButtonInfo(InputConstants.MOUSE_BUTTON_LEFT, 0);
        minecraft.mouseHandler.onMove(window.handle(), fromX * scaleX, fromY * scaleY);
        minecraft.mouseHandler.onButton(window.handle(), left, InputConstants.PRESS);
        minecraft.mouseHandler.onMove(window.handle(), toX * scaleX, toY * scaleY);
        minecraft.mouseHandler.onButton(window.handle(), left, InputConstants.RELEASE);
        settle();
    }

    private void type(String text) {
        text.codePoints().forEach(codePoint -> minecraft.keyboardHandler.charTyped(minecraft.getWindow().handle(), new CharacterEvent(codePoint)));
        settle();
    }

    /** Stands the player on the block, looking down at it, and right-clicks. */
    private void use(BlockPos pos) {
        if (minecraft.gui.screen() != null) {
            out.println("A screen is open: " + minecraft.gui.screen().getTitle().getString());
            return;
        }
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, player.getYRot(), 90.0F);
        press(minecraft.options.keyUse.getKey());
    }

    /**
     * The server's side of a right click: the block is used; if it does nothing with it and the
     * player holds a block, that block is placed against the face clicked.
     */
    private void useOnServer(LocalPlayer user, InteractionHand hand, BlockHitResult hit) {
        if (hit == null || player == null) {
            return;
        }
        ServerLevel level = player.level();
        // Only the block's use without an item is tried here, then placing a held block. Minecraft
        // first tries the held item on the block, and after that the item's own use.
        if (level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit) != InteractionResult.PASS) {
            return;
        }
        ItemStack held = player.getInventory().getSelectedItem();
        if (hand == InteractionHand.MAIN_HAND && held.getItem() instanceof BlockItem item && player.mayBuild()) {
            BlockPos at = hit.getBlockPos().relative(hit.getDirection());
            // Unlike BlockItem placement in Minecraft, this uses the block's default state, not
            // the state worked out from the face and facing. It also never checks that the block
            // can stand there.
            BlockState state = item.getBlock().defaultBlockState();
            if (level.setBlock(at, state, Level.UPDATE_NEIGHBORS | Level.UPDATE_CLIENTS)) {
                item.getBlock().setPlacedBy(level, at, state, player, held);
                if (!player.isCreative()) {
                    held.shrink(1);
                }
            }
        }
    }

    private void setBlock(BlockPos pos, String id) {
        BlockState state = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState();
        player.level().setBlock(pos, state, Level.UPDATE_NEIGHBORS | Level.UPDATE_CLIENTS);
        out.println("Set " + pos.toShortString() + " to " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        settle();
    }

    private void give(String id, int count) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count);
        String given = stack.toString();
        if (!player.getInventory().add(stack)) {
            out.println("The inventory is full");
        }
        out.println("Gave " + given);
        settle();
    }

    /** What a player does by opening a chest and moving items into it. */
    private void put(BlockPos pos, String id, int count) {
        if (!(player.level().getBlockEntity(pos) instanceof Container container)) {
            out.println("No container at " + pos.toShortString());
            return;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count);
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).isEmpty()) {
                // The slot is set directly and no chest menu is opened, unlike when a player moves
                // items in.
                container.setItem(slot, stack);
                container.setChanged();
                out.println("Put " + stack + " in " + pos.toShortString());
                settle();
                return;
            }
        }
        out.println("The container is full");
    }

    private void deop() {
        server.getPlayerList().deop(new NameAndId(player.getGameProfile()));
        out.println(PLAYER + " is no longer an operator");
        settle();
    }

    private void team(String name) {
        PlayerTeam team = server.getScoreboard().getPlayerTeam(name);
        server.getScoreboard().addPlayerToTeam(player.getScoreboardName(), team != null ? team : server.getScoreboard().addPlayerTeam(name));
        out.println(PLAYER + " is on team " + name);
        settle();
    }

    private void mode(String name) {
        GameType mode = GameType.byName(name);
        if (mode == null) {
            out.println("No game mode " + name);
            return;
        }
        player.setGameMode(mode);
        out.println("Game mode: " + mode.getName());
        settle();
    }

    // == What is shown

    /** Prints {@link #screenLines()}. */
    private void printScreen() {
        screenLines().forEach(out::println);
    }

    /** The open screen as drawn under the mouse: its title, its widgets, and its text; with none open, the HUD's text. */
    private List<String> screenLines() {
        List<String> lines = new ArrayList<>();
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            lines.add("No screen is open");
            GuiGraphicsExtractor hud = new GuiGraphicsExtractor(minecraft);
            HudElementRegistry.render(hud, DeltaTracker.ONE);
            for (GuiGraphicsExtractor.Text text : hud.texts()) {
                lines.add("  hud \"" + text.text() + "\" at " + text.x() + "," + text.y());
            }
            return lines;
        }
        lines.add("Screen: " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
        for (AbstractWidget widget : screen.widgets()) {
            lines.add("  " + widget.getClass().getSimpleName() + " \"" + widget.getMessage().getString() + "\" at "
                    + widget.getX() + "," + widget.getY() + " size " + widget.getWidth() + "x" + widget.getHeight()
                    + (widget.active ? "" : " inactive") + (widget.visible ? "" : " hidden"));
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft);
        draw(screen, graphics);
        for (GuiGraphicsExtractor.Text text : graphics.texts()) {
            lines.add("  text \"" + text.text() + "\" at " + text.x() + "," + text.y());
        }
        return lines;
    }

    /** Prints what is new since the last line: chat, the line above the hotbar, toasts, what was opened, the screen. */
    private void report() {
        List<Component> chat = minecraft.gui.hud.getChat().messages();
        for (; chatShown < chat.size(); chatShown++) {
            tell("[chat] " + chat.get(chatShown).getString());
        }
        Component overlay = minecraft.gui.hud.overlayMessage();
        if (overlay != null && overlay != overlayShown) {
            tell("[hotbar] " + overlay.getString());
        }
        overlayShown = overlay;
        List<Toast> toasts = minecraft.gui.toastManager().toasts();
        toastsShown = Math.min(toastsShown, toasts.size());
        for (; toastsShown < toasts.size(); toastsShown++) {
            tell("[toast] " + toasts.get(toastsShown));
        }
        List<String> opened = Blaze3D.opened();
        for (; openedShown < opened.size(); openedShown++) {
            tell("[opened] " + opened.get(openedShown));
        }
        Screen screen = minecraft.gui.screen();
        if (screen != screenShown) {
            tell(screen == null ? "[screen] closed" : "[screen] " + screen.getTitle().getString());
        }
        screenShown = screen;
    }

    private void tell(String line) {
        out.println(line);
        told.append(line).append('\n');
    }
}
