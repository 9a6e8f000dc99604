/*
 * Keeps the client's single schematic preview in static fields and hooks it into the game.
 * initialize registers the key bindings, the tick, scroll, interact, HUD and world-render hooks,
 * and routes server events to their client handlers. load, clear and each placement edit end in
 * changed, which bumps revision and invalidates the renderer and material views. Each tick drops
 * the preview when the client level changes, then handles the bound keys or drains them when input
 * is blocked. Tool steps from keys or the wheel move, lift, rotate or mirror the placement
 * transform, or go to the layout piece tool while a piece is selected.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.norlavio.core.GridBounds;
import com.norlavio.core.GridPos;
import com.norlavio.core.PlacementTransform;
import com.norlavio.core.layout.Placement;
import com.norlavio.neoforge.material.MaterialSnapshot;
import com.norlavio.neoforge.network.AccessNetwork;
import com.norlavio.neoforge.network.BlueprintLockNetwork;
import com.norlavio.neoforge.network.CaptureNetwork;
import com.norlavio.neoforge.network.CreativeNetwork;
import com.norlavio.neoforge.network.HistoryNetwork;
import com.norlavio.neoforge.network.MaterialNetwork;
import com.norlavio.neoforge.network.PrinterNetwork;
import com.norlavio.neoforge.network.RecoveryNetwork;
import com.norlavio.neoforge.network.RulesNetwork;
import com.norlavio.neoforge.network.SurvivalNetwork;
import com.norlavio.neoforge.printer.PrinterBlock;
import com.norlavio.neoforge.schematic.BoundsPicking;
import com.norlavio.neoforge.schematic.SchematicData;
import com.norlavio.platform.Events;
import com.norlavio.platform.client.ClientRegistration;
import com.norlavio.vlib.client.VClient;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Persistent client preview and its normal-screen tool hooks. */
public final class PreviewClient {
	/**
	 * Every binding created through key is filed under this one category.
	 */
	private static final KeyMapping.Category CATEGORY =
			KeyMapping.Category.register(Identifier.fromNamespaceAndPath(
					"norlavio",
					"main"
			));
	static final KeyMapping MENU = key("menu", InputConstants.KEY_V);
	static final KeyMapping TOOL = key("tool", InputConstants.KEY_G);
	static final KeyMapping STEP_UP = key("step_up", InputConstants.KEY_UP);
	static final KeyMapping STEP_DOWN = key("step_down", InputConstants.KEY_DOWN);
	static final KeyMapping PREVIOUS_ISSUE = key("previous_issue", InputConstants.KEY_LBRACKET);
	static final KeyMapping NEXT_ISSUE = key("next_issue", InputConstants.KEY_RBRACKET);
	/**
	 * drain empties exactly these bindings and initialize registers exactly these. A binding left
	 * out here would keep its queued clicks while input is blocked and fire them later.
	 */
	private static final List<KeyMapping> KEYS = List.of(
			MENU,
			TOOL,
			STEP_UP,
			STEP_DOWN,
			PREVIOUS_ISSUE,
			NEXT_ISSUE
	);

	/**
	 * A null value means there is no preview, which hasPreview, tick, the tool checks and the HUD
	 * all test. load sets this field and original to the same data, and clear nulls both.
	 */
	static SchematicData schematic;
	static SchematicData original;
	/**
	 * Shown in the HUD title line; load sets it and clear resets it to empty.
	 */
	static String filename = "";
	static Path source;
	/**
	 * Starts at the origin with no turns and no mirroring. load reseeds it near the player, and
	 * the tools replace it with new instances rather than changing it in place.
	 */
	static PlacementTransform transform = new PlacementTransform(
			new GridPos(0, 0, 0),
			0,
			false,
			false
	);
	static Tool tool = Tool.POSITION;
	static float opacity = 0.45f;
	static int layer = -1;
	static boolean editing = true;
	/**
	 * Counts calls to changed and only ever grows while the client runs.
	 */
	static long revision;
	/**
	 * The client level the preview belongs to. tick compares it with the current level to spot a
	 * world change, and editingTools refuses edits while the two differ.
	 */
	static ClientLevel level;
	/**
	 * Collects scroll deltas until their size reaches one notch, so small trackpad deltas still
	 * add up to a step.
	 */
	private static double wheelRemainder;
	/**
	 * System.nanoTime of the last mirror, used to allow at most one mirror every 250 ms.
	 */
	private static long lastMirror;
	/**
	 * Makes controlDown report true even when no Ctrl key is held.
	 */
	static boolean forcedControl;
	/**
	 * Reset at the start of every HUD pass and set only when the tool and key lines were drawn,
	 * which happens only when no controls bar is shown.
	 */
	static boolean lastToolLines;

	public static PlacementTransform currentPlacement() {
		return transform;
	}

	public static long previewVertexCount() {
		return PreviewRenderer.vertexCount();
	}

	public static int previewReadySections() {
		return PreviewRenderer.readySections();
	}

	public static int previewSectionCount() {
		return PreviewRenderer.sectionCount();
	}

	public static int previewLiveBuffers() {
		return PreviewRenderer.liveBuffers();
	}

	public static float previewOpacity() {
		return opacity;
	}

	public static int previewEntityModels() {
		return PreviewRenderer.entityModels();
	}

	public static int previewInvisibleMarkers() {
		return PreviewRenderer.invisibleMarkers();
	}

	public static int previewUnsupportedBlocks() {
		return PreviewRenderer.unsupportedBlocks();
	}

	public static List<String> previewProblems() {
		return PreviewRenderer.problems();
	}

	public static boolean operationBusy() {
		return CreativeClient.busy();
	}

	public static MaterialSnapshot materialSnapshot() {
		return MaterialClient.snapshot;
	}

	public static String materialStatus() {
		return MaterialClient.status;
	}

	public static SurvivalNetwork.Progress survivalProgress() {
		return SurvivalClient.current;
	}

	public static boolean hasPreview() {
		return schematic != null;
	}

	public static HistoryNetwork.Page historySnapshot() {
		return HistoryClient.page;
	}

	public static String historyStatus() {
		return HistoryClient.status;
	}

	public static RecoveryNetwork.View recoverySnapshot() {
		return RecoveryScreen.snapshot();
	}

	/**
	 * Must run once at client setup. Both SendingClient and ServerPace listen to the same access
	 * policy event, and each world frame pumps the layout piece tool before capture output and the
	 * preview are drawn.
	 */
	public static void initialize(ClientRegistration events) {
		for (KeyMapping key : KEYS) VClient.keyMapping(() -> key);
		events.reload(() -> {
			PreviewRenderer.resourceReload();
			LibraryThumbnails.resourceReload();
			LibraryPanel.resourceReload();
		});
		VClient.clientTick(VClient.Phase.END, PreviewClient::tick);
		events.scroll(PreviewClient::scroll);
		events.interact(PreviewClient::interact);
		VClient.hud(
				Identifier.fromNamespaceAndPath("norlavio", "preview"),
				(graphics, partialTick) -> hud(graphics)
		);
		events.world(frame -> {
			LayoutPieceTool.pump();
			CaptureClient.render(frame);
			PreviewRenderer.render(frame);
		});
		Events.listen(CaptureNetwork.PartEvent.class, CaptureClient::receive);
		Events.listen(CreativeNetwork.ReplyEvent.class, CreativeClient::reply);
		Events.listen(HistoryNetwork.PageEvent.class, HistoryClient::receive);
		Events.listen(RecoveryNetwork.ViewEvent.class, RecoveryScreen::receive);
		Events.listen(RulesNetwork.ViewEvent.class, RulesScreen::receive);
		Events.listen(MaterialNetwork.PageEvent.class, MaterialClient::page);
		Events.listen(MaterialNetwork.VerifiedEvent.class, VerificationScreen::receive);
		Events.listen(SurvivalNetwork.ProgressEvent.class, SurvivalClient::progress);
		Events.listen(SurvivalNetwork.ManualEvent.class, ManualMobScreen::receive);
		Events.listen(PrinterNetwork.ViewEvent.class, PrinterScreen::receive);
		Events.listen(AccessNetwork.PolicyEvent.class, SendingClient::receive);
		Events.listen(AccessNetwork.PolicyEvent.class, ServerPace::receive);
		Events.listen(BlueprintLockNetwork.SnapshotEvent.class, BlueprintLockClient::receive);
	}

	private static KeyMapping key(String name, int code) {
		return new KeyMapping(
				"key.norlavio." + name,
				code,
				CATEGORY
		);
	}

	/**
	 * Replaces any preview with the given data and clears attached placements and material
	 * results. It resets the layer, editing flag and tool, and anchors the placement five blocks
	 * ahead of the player. For example, a player at (10, 64, 20) facing north gives an anchor of
	 * (10, 64, 15). Without a player the anchor is the origin.
	 */
	static void load(SchematicData data, String name) {
		Minecraft mc = Minecraft.getInstance();
		ClientPlacements.detach();
		MaterialClient.clear();
		original = data;
		schematic = data;
		filename = name;
		source = null;
		layer = -1;
		editing = true;
		tool = Tool.POSITION;
		level = mc.level;
		BlockPos seed = mc.player == null
				? BlockPos.ZERO
				: mc.player.blockPosition().relative(mc.player.getDirection(), 5);
		transform = new PlacementTransform(
				new GridPos(seed.getX(), seed.getY(), seed.getZ()),
				0,
				false,
				false
		);
		changed();
	}

	/**
	 * Stops capture, the layout piece tool, history, attached placements and materials, then drops
	 * the preview. The tool, editing flag and transform are kept until the next load.
	 */
	static void clear() {
		CaptureClient.clear();
		LayoutPieceTool.stop();
		HistoryClient.reset();
		ClientPlacements.detach();
		MaterialClient.clear();
		original = null;
		schematic = null;
		filename = "";
		source = null;
		layer = -1;
		wheelRemainder = 0;
		changed();
	}

	/**
	 * Clears the verification target before bumping revision and invalidating the renderer and
	 * material data, so no stale issue target survives an edit.
	 */
	static void changed() {
		VerificationScreen.clearTarget();
		revision++;
		PreviewRenderer.invalidate();
		MaterialClient.invalidate();
	}

	/**
	 * A level change resets creative operations, and if there is no level left it also clears
	 * survival and blueprint-lock state. After that the preview is cleared and the new level is
	 * adopted.
	 */
	private static void tick() {
		Minecraft mc = Minecraft.getInstance();
		if (level != mc.level) {
			CreativeClient.reset();
			if (mc.level == null) {
				SurvivalClient.clear();
				BlueprintLockClient.clear();
			}
			clear();
			level = mc.level;
		}
		// With no player or level, queued presses are dropped so they cannot fire once the world
		// loads.
		if (mc.player == null || mc.level == null) {
			drain();
			return;
		}
		CaptureClient.tick();
		CreativeClient.tick();
		MaterialClient.tick();
		ClientPlacements.tick();
		// The PIECE tool only exists while the layout is shown, so it falls back to POSITION
		// otherwise.
		if (tool == Tool.PIECE && !LayoutMapScreen.previewShowsLayout()) tool = Tool.POSITION;
		// While a screen is open or the window is unfocused, the wheel total is reset and presses
		// are discarded rather than kept for later.
		if (ClientBridge.screen(mc) != null || !mc.isWindowActive()) {
			wheelRemainder = 0;
			drain();
			return;
		}
		// Only the first menu click is acted on, and the rest are drained. During capture
		// selection the click goes to capture. Otherwise it opens the history screen while history
		// is showing, the library when there is no preview, and the settings otherwise.
		while (MENU.consumeClick()) {
			if (CaptureClient.selecting()) {
				CaptureClient.menu();
				drain();
				return;
			}
			ClientBridge.setScreen(
					mc,
					HistoryClient.showing()
							? new HistoryScreen(null)
							: schematic == null
									? new LibraryScreen()
									: new SettingsScreen()
			);
			drain();
			return;
		}
		while (PREVIOUS_ISSUE.consumeClick()) VerificationScreen.navigate(-1);
		while (NEXT_ISSUE.consumeClick()) VerificationScreen.navigate(1);
		// Issue navigation above works even when editing is blocked, but tool changes and steps
		// need an editable preview.
		if (CaptureClient.selecting() || schematic == null || HistoryClient.showing() || !editing
				|| CreativeClient.busy() || MaterialClient.applying) {
			drain();
			return;
		}
		while (TOOL.consumeClick()) cycle(1);
		while (STEP_UP.consumeClick()) step(1);
		while (STEP_DOWN.consumeClick()) step(-1);
	}

	/**
	 * consumeClick returns true once per queued click, so looping until it is false throws away
	 * every pending press.
	 */
	private static void drain() {
		for (KeyMapping key : KEYS) while (key.consumeClick()) {
		}
	}

	/**
	 * Tools respond only when editing is allowed, no screen is open and the window has focus.
	 */
	private static boolean active() {
		Minecraft mc = Minecraft.getInstance();
		return editingTools()
				&& ClientBridge.screen(mc) == null
				&& mc.isWindowActive();
	}

	/**
	 * The final check keeps a preview from a previous level from being edited until tick has
	 * noticed the level change.
	 */
	static boolean editingTools() {
		Minecraft mc = Minecraft.getInstance();
		return schematic != null
				&& !HistoryClient.showing()
				&& editing
				&& !CreativeClient.busy()
				&& !MaterialClient.applying
				&& !CaptureClient.selecting()
				&& mc.player != null
				&& mc.level == level;
	}

	static boolean controlDown() {
		return forcedControl || Minecraft.getInstance().hasControlDown();
	}

	/**
	 * Wraps in both directions through floorMod and skips PIECE when no layout is shown. For
	 * example, from POSITION with delta -1, floorMod(-1, 6) gives 5 (PIECE). Without a layout the
	 * loop moves on to 4 (MIRROR).
	 */
	private static void cycle(int delta) {
		boolean layout = LayoutMapScreen.previewShowsLayout();
		do {
			tool = Tool.values()[Math.floorMod(tool.ordinal() + delta, Tool.values().length)];
		} while (tool == Tool.PIECE && !layout);
		wheelRemainder = 0;
	}

	/**
	 * Capture gets the event first. The wheel is taken over only while the tool key or Ctrl is
	 * held, and then the event is cancelled even if no step happens. With deltas of 0.4 three
	 * times, the total reaches 1.2, giving one step up, and the extra 0.2 is dropped. A single
	 * delta of 3 still gives only one step.
	 */
	private static void scroll(ClientRegistration.Scroll event) {
		if (CaptureClient.scroll(event)) return;
		if (!active()) return;
		if (TOOL.isDown() || controlDown()) {
			event.setCanceled(true);
			wheelRemainder += event.getScrollDeltaY();
			if (Math.abs(wheelRemainder) < 1) return;
			int direction = wheelRemainder > 0 ? 1 : -1;
			wheelRemainder = 0;
			if (TOOL.isDown()) cycle(direction);
			else step(direction);
		}
	}

	/**
	 * While a layout piece is selected, every tool except POSITION and PIECE steps that piece
	 * instead of the preview, and changed is not called. Mirroring keeps its 250 ms limit on both
	 * paths.
	 */
	private static void step(int direction) {
		if (!active()) return;
		if (tool != Tool.POSITION && tool != Tool.PIECE && LayoutPieceTool.selected() >= 0) {
			if (tool == Tool.MIRROR) {
				if (System.nanoTime() - lastMirror < 250_000_000L) return;
				lastMirror = System.nanoTime();
			}
			LayoutPieceTool.step(tool, direction, selectedFace());
			return;
		}
		switch (tool) {
			case POSITION, PIECE -> {
				return;
			}
			// Moves one block along the horizontal face being looked at, scaled by direction. For
			// example, the east face with direction -1 moves by (-1, 0, 0). Top and bottom faces,
			// or no face at all, do nothing.
			case MOVE -> {
				Direction face = selectedFace();
				if (face == null || face.getAxis() == Direction.Axis.Y) return;
				transform = transform.moved(new GridPos(
						face.getStepX() * direction,
						0,
						face.getStepZ() * direction
				));
			}
			case HEIGHT -> transform = transform.moved(new GridPos(0, direction, 0));
			case ROTATE -> transform = transform.rotated(direction);
			case MIRROR -> {
				Direction face = selectedFace();
				if (face == null || face.getAxis() == Direction.Axis.Y
						|| System.nanoTime() - lastMirror < 250_000_000L) return;
				// A face on the X axis mirrors across world X, and any other horizontal face
				// mirrors across Z.
				transform = transform.mirrorWorldAxis(face.getAxis() == Direction.Axis.X);
				lastMirror = System.nanoTime();
			}
		}
		changed();
	}

	/**
	 * Capture gets the event first. A use aimed at a printer block returns before any cancel, so
	 * the printer's own use goes ahead. Holding Shift also leaves the normal use alone.
	 */
	private static void interact(ClientRegistration.Interaction event) {
		if (CaptureClient.interact(event)) return;
		Minecraft client = Minecraft.getInstance();
		if (event.isUseItem()
				&& client.level != null
				&& client.hitResult instanceof BlockHitResult printerHit
				&& client.level.getBlockState(printerHit.getBlockPos())
						.is(PrinterBlock.BLOCK)) return;
		if (!active() || !event.isUseItem() || Minecraft.getInstance().hasShiftDown()) return;
		if (tool == Tool.POSITION) {
			// Casts a ray up to 128 blocks that ignores fluids. The anchor moves to the block next
			// to the hit face and keeps the current rotation and mirroring. For example, clicking
			// the top of (3, 70, 5) anchors at (3, 71, 5).
			HitResult hit = Minecraft.getInstance().player.pick(128, 1f, false);
			if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) return;
			BlockPos target = blockHit.getBlockPos().relative(blockHit.getDirection());
			transform = new PlacementTransform(
					new GridPos(target.getX(), target.getY(), target.getZ()),
					transform.quarterTurns(),
					transform.mirrorX(),
					transform.mirrorZ()
			);
			changed();
		} else if (tool == Tool.MIRROR) {
			Direction face = selectedFace();
			if (face == null || face.getAxis() == Direction.Axis.Y) return;
			step(1);
		} else if (tool == Tool.PIECE) {
			LayoutPieceTool.pick();
		} else {
			return;
		}
		// Only handled tools reach this point, and they stop the normal item use and the arm
		// swing. Other tools returned above, so vanilla use continues for them.
		event.setCanceled(true);
		event.setSwingHand(false);
	}

	/**
	 * Requires a preview. Grid maxima are inclusive blocks, so one is added to each. For example,
	 * transformed bounds from (0, 0, 0) to (2, 3, 4) become a box from 0 to 3, 4 and 5.
	 */
	static AABB worldBounds() {
		GridBounds bounds = schematic.bounds().transformed(transform);
		return new AABB(
				bounds.min().x(),
				bounds.min().y(),
				bounds.min().z(),
				bounds.max().x() + 1.0,
				bounds.max().y() + 1.0,
				bounds.max().z() + 1.0
		);
	}

	/**
	 * Returns the selected piece's face if a layout piece is selected. Otherwise it returns the
	 * face BoundsPicking finds on the preview box, grown by 0.04, along the player's look ray out
	 * to 2048. It returns null with no preview or player.
	 */
	static Direction selectedFace() {
		Minecraft mc = Minecraft.getInstance();
		if (schematic == null || mc.player == null) return null;
		if (LayoutPieceTool.selected() >= 0) return LayoutPieceTool.face();
		return BoundsPicking.face(
				worldBounds().inflate(0.04),
				mc.player.getEyePosition(1f),
				mc.player.getViewVector(1f),
				2048
		);
	}

	/**
	 * A controls bar replaces the capture HUD and the tool and key lines. The history overlay is
	 * drawn by itself and ends the pass. Survival progress sits 38 pixels above the bottom edge,
	 * and the preview lines below stack downward from y 8.
	 */
	private static void hud(GuiGraphicsExtractor graphics) {
		lastToolLines = false;
		boolean bar = ControlsBar.render(graphics);
		if (!bar) CaptureClient.hud(graphics);
		ShoppingListHud.render(graphics);
		Minecraft mc = Minecraft.getInstance();
		if (HistoryClient.showing()) {
			if (ClientBridge.screen(mc) == null && !ClientBridge.hudHidden(mc)) {
				graphics.text(mc.font, HistoryScreen.text("overlay", HistoryClient.overlay.name(), MENU.getTranslatedKeyMessage()), 8, 8, 0xff80cfff);
			}
			return;
		}
		if (ClientBridge.screen(mc) == null && !ClientBridge.hudHidden(mc) && SurvivalClient.active()) {
			graphics.text(mc.font, SurvivalClient.progressText(), 8, mc.getWindow().getGuiScaledHeight() - 38, 0xffe7f3cd);
		}
		if (schematic == null || ClientBridge.screen(mc) != null || ClientBridge.hudHidden(mc)) return;
		VerificationScreen.navigationHud(graphics);
		int y = 8;
		y = line(graphics, Component.translatable("norlavio.preview.title", filename), y, 0xffe7f3cd);
		if (!bar) {
			lastToolLines = true;
			y = line(graphics, Component.translatable(
					"norlavio.preview.tool",
					Component.translatable("norlavio.tool." + tool.name().toLowerCase(Locale.ROOT)),
					transform.anchor().x(),
					transform.anchor().y(),
					transform.anchor().z()
			), y, 0xffffffff);
			y = line(graphics, Component.translatable(
					"norlavio.preview.keys",
					TOOL.getTranslatedKeyMessage(),
					STEP_UP.getTranslatedKeyMessage(),
					STEP_DOWN.getTranslatedKeyMessage(),
					MENU.getTranslatedKeyMessage()
			), y, 0xffcfd6c6);
		}
		y = line(graphics, Component.translatable(
				"norlavio.preview.orientation",
				transform.quarterTurns() * 90,
				transform.mirrorX(),
				transform.mirrorZ()
		), y, 0xffd8e4f0);
		y = line(graphics, Component.translatable("norlavio.preview.axes"), y, 0xffd8e4f0);
		y = line(graphics, Component.translatable(SendingClient.serverMissing()
				? "norlavio.preview.server_missing"
				: "norlavio.preview.development"
		), y, 0xffffd084);
		if (LayoutMapScreen.previewShowsLayout()) {
			y = line(graphics, Component.translatable(
					"norlavio.layout.preview_hint",
					MENU.getTranslatedKeyMessage()
			), y, 0xff9fd8ff);
			int piece = LayoutPieceTool.selected();
			if (piece >= 0) {
				// The selected index is read straight from the current layout document's placement
				// list.
				Placement placed = LayoutMapScreen.current().document().placements().get(piece);
				y = line(graphics, Component.translatable(
						"norlavio.layout.piece_selected",
						placed.pieceId(),
						placed.x(),
						placed.y(),
						placed.z()
				), y, 0xff7fe8ff);
			} else if (tool == Tool.PIECE) {
				y = line(graphics, Component.translatable("norlavio.layout.piece_none"), y, 0xff7fe8ff);
			}
			Component status = LayoutPieceTool.status();
			if (!status.getString().isEmpty()) y = line(graphics, status, y, 0xffffd084);
		}
		if (CreativeClient.busy()) y = line(graphics, CreativeClient.status, y, 0xffe7f3cd);
		if (PreviewRenderer.invisibleMarkers() > 0) y = line(
				graphics,
				Component.translatable(
						"norlavio.preview.invisible",
						PreviewRenderer.invisibleMarkers()
				),
				y,
				0xff4dd9ff
		);
		if (PreviewRenderer.budgetLimited()) {
			y = line(graphics, Component.translatable("norlavio.preview.detail_limit"), y, 0xffffb880);
		}
		if (PreviewRenderer.limited()) {
			y = line(graphics, Component.translatable("norlavio.preview.limited"), y, 0xffffb880);
		}
		// Warns when the schematic's data version differs from the running game's.
		if (schematic.dataVersion() != SharedConstants.getCurrentVersion().dataVersion().version()) {
			line(graphics, Component.translatable("norlavio.preview.old_version"), y, 0xffffb880);
		}
	}

	/**
	 * Wraps text to the space left of the shopping list HUD minus 16, but never narrower than 80.
	 * Rows are 10 apart with a 2-pixel gap after the block. For example, two rows starting at y 8
	 * return 30.
	 */
	private static int line(GuiGraphicsExtractor graphics, Component text, int y, int color) {
		Minecraft mc = Minecraft.getInstance();
		int width = Math.max(
				80,
				ShoppingListHud.left(mc.getWindow().getGuiScaledWidth()) - 16
		);
		for (FormattedCharSequence row : mc.font.split(text, width)) {
			graphics.text(mc.font, row, 8, y, color);
			y += 10;
		}
		return y + 2;
	}

	/**
	 * The declaration order sets the cycle order used by cycle, and PIECE comes last.
	 */
	enum Tool {
		POSITION,
		MOVE,
		HEIGHT,
		ROTATE,
		MIRROR,
		PIECE
	}
}
