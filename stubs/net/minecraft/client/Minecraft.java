// Stand-in for Minecraft's client, Minecraft (the game cannot be had here): no window, sound or GPU; it holds the
// client's state, runs its tasks and ticks its screen and key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static final double SURVIVAL_REACH = 4.5;
    private static final double CREATIVE_REACH = 5.0;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public MultiPlayerGameMode gameMode;
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /**
     * Always a 1920 by 1080 window at GUI scale 2 in this stub, whereas Minecraft takes the size
     * and scale from the real window.
     */
    private final Window window = new Window(1L, 1920, 1080, 2);
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final GameNarrator narrator = new GameNarrator();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private MinecraftServer singleplayerServer;

    /** Made on the thread that ticks the client, after the client entrypoints registered their key mappings. */
    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(this, gameDirectory);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.textureManager.register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task now when called on the client thread, otherwise at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /**
     * One client tick: queued tasks, the open screen, the player (where the server has it) and what it looks at,
     * the key mappings when no screen is open, then the camera.
     */
    public void tick() {
        runAllTasks();
        gui.tick();
        if (player != null) {
            player.tick();
            // Reach is fixed by game mode here, unlike Minecraft, which reads it from the player's
            // block interaction range attribute.
            hitResult = player.pick(player.isCreative() ? CREATIVE_REACH : SURVIVAL_REACH, 1.0F, false);
        }
        if (gui.screen() == null && gui.overlay() == null && player != null) {
            handleKeybinds();
        }
        if (player != null) {
            gameRenderer.extractCamera(player, 1.0F);
        }
    }

    private void handleKeybinds() {
        while (options.keyUse.consumeClick()) {
            startUseItem();
        }
    }

    /** A right click in the world: on the block looked at, else with the item held. */
    public void startUseItem() {
        if (gameMode == null || player == null) {
            return;
        }
        if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
        } else {
            gameMode.useItem(player, InteractionHand.MAIN_HAND);
        }
    }

    /** Leaves the world: the screen closes and the player, level and connection are dropped. */
    public void disconnect() {
        gui.setScreen(null);
        player = null;
        level = null;
        gameMode = null;
        hitResult = null;
        singleplayerServer = null;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Joined a world of the server running in this process. */
    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** The remote server joined; none, as only the integrated server runs here. */
    public ServerData getCurrentServer() {
        return null;
    }

    public Window getWindow() {
        return window;
    }

    /** Whether the window has the focus; there is no other window to take it here. */
    public boolean isWindowActive() {
        return true;
    }

    public DeltaTracker getDeltaTracker() {
        return DeltaTracker.ONE;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The sprites of an atlas by name. */
    public Function<Identifier, TextureAtlasSprite> getTextureAtlas(Identifier location) {
        AbstractTexture texture = textureManager.getTexture(location);
        if (!(texture instanceof TextureAtlas atlas)) {
            throw new IllegalArgumentException(location + " is not an atlas");
        }
        return atlas::getSprite;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public boolean hasShiftDown() {
        return (InputConstants.modifiers(window) & InputConstants.MOD_SHIFT) != 0;
    }

    public boolean hasControlDown() {
        int command = Util.getPlatform() == Util.OS.OSX
                ? InputConstants.MOD_SUPER : InputConstants.MOD_CONTROL;
        return (InputConstants.modifiers(window) & command) != 0;
    }
}
