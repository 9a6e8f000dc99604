/*
 * Defines the printer block's two network messages and the server handling for them. A client
 * sends a Request that names a printer position and an Action. The server handler checks that the
 * position passes the world and reach checks and holds a PrinterBlockEntity. It lets only the
 * owner run actions other than OPEN and REFRESH, forwards BIND, CONFIGURE and the control actions
 * to PrinterService, then answers with a View snapshot of the block entity. On the client each
 * received View is posted as a ViewEvent. Both codecs write and read fields in one fixed order, so
 * a field added to either record must go at the same place in encode and decode.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.printer.PrinterBlockEntity;
import com.norlavio.neoforge.server.PrinterService;
import com.norlavio.neoforge.survival.PaidWorld;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Message;
import com.norlavio.platform.NetworkBuffer;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.ServerPackets;
import com.norlavio.platform.StreamCodec;

import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class PrinterNetwork {
  /**
   * OPEN and REFRESH only produce a View, and every other action needs ownership. START, PAUSE,
   * RESUME and STOP reach PrinterService.control as their enum name, so renaming a constant
   * changes the string the service receives.
   */
  public enum Action {
    OPEN,
    REFRESH,
    BIND,
    CONFIGURE,
    START,
    PAUSE,
    RESUME,
    STOP
  }

  /**
   * Builds a message type whose identifier has namespace "norlavio" and the given path; each
   * record calls it once for its static TYPE.
   */
  private static <T extends com.norlavio.platform.Message> Message.Type<T> type(String path) {
    return new Message.Type<T>(new class_2960("norlavio", path));
  }

  private PrinterNetwork() {}

  /**
   * Carries the fields for every action, and the handler reads only those its action uses. The
   * request id is echoed back in the View so a client can match a reply to the request that caused
   * it.
   */
  public record Request(Action action, class_2338 pos, UUID source, String name, MaterialNetwork.Draft draft,
                        PrinterBlockEntity.Mode mode, class_2338 spacing, int batchLimit,
                        UUID request) implements Message {
    /**
     * Fills batchLimit with 0 and request with EMPTY.
     */
    public Request(Action action, class_2338 pos, UUID source, String name, MaterialNetwork.Draft draft,
                   PrinterBlockEntity.Mode mode, class_2338 spacing) {
      this(action, pos, source, name, draft, mode, spacing, 0, EMPTY);
    }

    /**
     * Keeps the given batchLimit and sets request to EMPTY.
     */
    public Request(Action action, class_2338 pos, UUID source, String name, MaterialNetwork.Draft draft,
                   PrinterBlockEntity.Mode mode, class_2338 spacing, int batchLimit) {
      this(action, pos, source, name, draft, mode, spacing, batchLimit, EMPTY);
    }

    public static final Type<Request> TYPE = PrinterNetwork.type("printer_request");
    public static final StreamCodec<NetworkBuffer, Request> CODEC =
        new StreamCodec<NetworkBuffer, Request>() {
          @Override
          public Request decode(NetworkBuffer buffer) {
            return new Request(buffer.method_10818(Action.class), buffer.method_10811(), buffer.method_10790(),
                               buffer.method_10800(256), MaterialNetwork.readDraft(buffer),
                               buffer.method_10818(PrinterBlockEntity.Mode.class), buffer.method_10811(),
                               buffer.method_10816(), buffer.method_10790());
          }

          @Override
          public void encode(NetworkBuffer buffer, Request value) {
            buffer.method_10817(value.action);
            buffer.method_10807(value.pos);
            buffer.method_10797(value.source);
            buffer.method_10788(value.name, 256);
            MaterialNetwork.writeDraft(buffer, value.draft);
            buffer.method_10817(value.mode);
            buffer.method_10807(value.spacing);
            buffer.method_10804(value.batchLimit);
            buffer.method_10797(value.request);
          }
        };

    @Override
    public Type<Request> type() {
      return TYPE;
    }
  }

  /**
   * Snapshot of one printer for one recipient. canEdit is computed per player, and job carries
   * EMPTY when the block entity has none.
   */
  public record View(class_2338 pos, boolean open, boolean canEdit, String ownerName, String name,
                     String status, PrinterBlockEntity.Mode mode, class_2338 target, class_2338 spacing,
                     boolean running, boolean powered, UUID job, int batchLimit, int completed,
                     UUID request) implements Message {
    /**
     * Leaves batchLimit and completed at 0 and request at EMPTY.
     */
    public View(class_2338 pos, boolean open, boolean canEdit, String ownerName, String name,
                String status, PrinterBlockEntity.Mode mode, class_2338 target, class_2338 spacing,
                boolean running, boolean powered, UUID job) {
      this(pos, open, canEdit, ownerName, name, status, mode, target, spacing, running, powered, job,
           0, 0, EMPTY);
    }

    /**
     * Keeps the batch fields and sets request to EMPTY.
     */
    public View(class_2338 pos, boolean open, boolean canEdit, String ownerName, String name,
                String status, PrinterBlockEntity.Mode mode, class_2338 target, class_2338 spacing,
                boolean running, boolean powered, UUID job, int batchLimit, int completed) {
      this(pos, open, canEdit, ownerName, name, status, mode, target, spacing, running, powered, job,
           batchLimit, completed, EMPTY);
    }

    public static final Type<View> TYPE = PrinterNetwork.type("printer_view");
    public static final StreamCodec<NetworkBuffer, View> CODEC =
        new StreamCodec<NetworkBuffer, View>() {
          @Override
          public View decode(NetworkBuffer buffer) {
            return new View(buffer.method_10811(), buffer.readBoolean(), buffer.readBoolean(),
                            buffer.method_10800(64), buffer.method_10800(256), buffer.method_10800(128),
                            buffer.method_10818(PrinterBlockEntity.Mode.class),
                            buffer.method_10811(), buffer.method_10811(), buffer.readBoolean(),
                            buffer.readBoolean(), buffer.method_10790(), buffer.method_10816(),
                            buffer.method_10816(), buffer.method_10790());
          }

          @Override
          public void encode(NetworkBuffer buffer, View value) {
            buffer.method_10807(value.pos);
            buffer.writeBoolean(value.open);
            buffer.writeBoolean(value.canEdit);
            buffer.method_10788(value.ownerName, 64);
            buffer.method_10788(value.name, 256);
            buffer.method_10788(value.status, 128);
            buffer.method_10817(value.mode);
            buffer.method_10807(value.target);
            buffer.method_10807(value.spacing);
            buffer.writeBoolean(value.running);
            buffer.writeBoolean(value.powered);
            buffer.method_10797(value.job);
            buffer.method_10804(value.batchLimit);
            buffer.method_10804(value.completed);
            buffer.method_10797(value.request);
          }
        };

    @Override
    public Type<View> type() {
      return TYPE;
    }
  }

  /**
   * Posted on the client for each View received; listeners read the view field.
   */
  public static final class ViewEvent extends Event {
    public final View view;

    public ViewEvent(View view) {
      this.view = view;
    }
  }

  /**
   * Shared all-zero UUID used wherever a Request or View has no request id or job, so the codec
   * always has a UUID to write in their place.
   */
  private static final UUID EMPTY = new UUID(0L, 0L);

  /**
   * Registers both messages under registrar "2": requests go to the server handler and views to
   * the client event bus. Requests whose sender is not a class_3222 are dropped.
   */
  public static void register(NetworkRegistry event) {
    NetworkRegistry.Registrar registrar = event.registrar("2");
    registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> {
      class_1657 player = context.player();
      if (player instanceof class_3222 serverPlayer) {
        request(serverPlayer, request);
      }
    });
    registrar.playToClient(View.TYPE, View.CODEC, (message, context) ->
        Events.post(new ViewEvent(message)));
  }

  /**
   * Handles one client Request. Every early return sends nothing back, so the client gets no View
   * for that request id in these cases: the position fails the world check, the method_5649 value
   * to the block centre exceeds 64.0, the block holds no PrinterBlockEntity, the sender lacks
   * ownership for an editing action, or the service throws.
   */
  private static void request(class_3222 player, Request message) {
    if (!player.method_37908().method_22340(message.pos())
        || player.method_5649(message.pos().method_10263() + 0.5, message.pos().method_10264() + 0.5,
                              message.pos().method_10260() + 0.5) > 64.0) {
      return;
    }
    if (!(player.method_37908().method_8321(message.pos()) instanceof PrinterBlockEntity be)) {
      return;
    }
    // Ownership needs method_7325 to be false, a non-null owner, and that owner to equal the
    // player's method_5667.
    boolean owner = !player.method_7325() && be.owner != null && be.owner.equals(player.method_5667());
    if (message.action() != Action.OPEN && message.action() != Action.REFRESH && !owner) {
      return;
    }
    // IllegalArgumentException and PaidWorld.Wait from the service are swallowed, and the return
    // skips the reply, so a refused change produces no fresh View.
    try {
      switch (message.action()) {
        case BIND -> PrinterService.bind(player, message.pos(), message.source(), message.name(), message.draft());
        case CONFIGURE -> PrinterService.configure(player, message.pos(), message.mode(), message.spacing(),
                                                   message.batchLimit());
        // The action's enum name, for example "PAUSE", is the command string passed to control.
        case START, PAUSE, RESUME, STOP ->
            PrinterService.control(player, message.pos(), message.action().name());
        // OPEN and REFRESH change nothing and fall through to the reply.
        default -> {}
      }
    } catch (IllegalArgumentException | PaidWorld.Wait ignored) {
      return;
    }
    // Only OPEN sets open in the reply; REFRESH and the editing actions send open false, each with
    // the client's request id echoed.
    send(player, be, message.action() == Action.OPEN, message.request());
  }

  /**
   * Server-side entry that shows a printer to a player, using the same world and 64.0 reach checks
   * as request. It sends open true with EMPTY as the request id, and sends nothing when the block
   * is not a PrinterBlockEntity.
   */
  public static void open(class_3222 player, class_2338 pos) {
    if (!player.method_37908().method_22340(pos)
        || player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                              pos.method_10260() + 0.5) > 64.0) {
      return;
    }
    if (player.method_37908().method_8321(pos) instanceof PrinterBlockEntity be) {
      send(player, be, true);
    }
  }

  /**
   * Public variant for replies not tied to a client request; it passes EMPTY as the request id.
   */
  public static void send(class_3222 player, PrinterBlockEntity be, boolean open) {
    send(player, be, open, EMPTY);
  }

  /**
   * Builds the View from the block entity's current fields. canEdit compares the owner with the
   * player only, without the method_7325 test used in request. status becomes "restart" when
   * resumeRequired is set and the printer is running or has a job. For example, resumeRequired
   * true, running false and a non-null job give "restart", while resumeRequired true, running
   * false and a null job send be.status.
   */
  private static void send(class_3222 player, PrinterBlockEntity be, boolean open, UUID request) {
    ServerPackets.sendToPlayer(player, new View(be.method_11016(), open,
        be.owner != null && be.owner.equals(player.method_5667()), be.ownerName, be.name,
        be.resumeRequired && (be.running || be.job != null) ? "restart" : be.status, be.mode, be.target,
        be.spacing, be.running, be.powered, be.job == null ? EMPTY : be.job, be.batchLimit,
        be.completed, request));
  }
}
