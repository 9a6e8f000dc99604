/*
 * Defines the survival messages that pass between client and server and registers their handlers.
 * Each message is a record that carries its own type id and a codec. Start and Control go to the
 * server, where the handler passes them to the SurvivalService of the sending player's
 * field_13995. Progress and ManualPage go to the client and are posted there as ProgressEvent and
 * ManualEvent. Each codec reads its fields in exactly the order it writes them, so changing one
 * side without the other breaks the stream.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.material.EntityCosts;
import com.norlavio.neoforge.survival.SurvivalService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Message;
import com.norlavio.platform.NetworkBuffer;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.StreamCodec;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class SurvivalNetwork {
  private SurvivalNetwork() {}

  public enum Action { LIST, PAUSE, RESUME, CANCEL, STATUS, MANUAL }
  public record Start(UUID id, UUID source, String name, MaterialNetwork.Draft draft) implements Message {
    /**
     * The 256-character limit matches the cap the codec uses when reading and writing the name, so
     * any Start that can be built can also be encoded. Decoding also goes through this
     * constructor, so an over-long name read from the wire throws.
     */
    public Start { if (name.length() > 256) throw new IllegalArgumentException("Invalid name"); }
    static final Message.Type<Start> TYPE = type("survival_start");
    public static final StreamCodec<NetworkBuffer, Start> CODEC = codec(buf -> new Start(
        buf.method_10790(), buf.method_10790(), buf.method_10800(256), MaterialNetwork.readDraft(buf)),
        (buf, v) -> { buf.method_10797(v.id); buf.method_10797(v.source); buf.method_10788(v.name, 256);
          MaterialNetwork.writeDraft(buf, v.draft); });
    @Override public Message.Type<Start> type() { return TYPE; }
  }
  public record Control(UUID id, Action action) implements Message {
    static final Message.Type<Control> TYPE = type("survival_control");
    /**
     * The action is written as an enum constant and read back against Action.class, so both sides
     * must share the same Action constants.
     */
    public static final StreamCodec<NetworkBuffer, Control> CODEC = codec(buf -> new Control(buf.method_10790(),
        buf.method_10818(Action.class)), (buf, v) -> { buf.method_10797(v.id); buf.method_10817(v.action); });
    @Override public Message.Type<Control> type() { return TYPE; }
  }
  public record Progress(UUID id, String name, String status, String reason, int done, int total, int matched,
      int owed, int manualCount) implements Message {
    /**
     * Callers with no manual entries use this constructor, and manualCount defaults to 0. The
     * codec still writes all nine fields.
     */
    public Progress(UUID id, String name, String status, String reason, int done, int total, int matched,
        int owed) { this(id, name, status, reason, done, total, matched, owed, 0); }
    static final Message.Type<Progress> TYPE = type("survival_progress");
    /**
     * Name and reason are capped at 256 characters and status at 32. The five ints follow in
     * declaration order, with manualCount last.
     */
    public static final StreamCodec<NetworkBuffer, Progress> CODEC = codec(buf -> new Progress(buf.method_10790(),
        buf.method_10800(256), buf.method_10800(32), buf.method_10800(256), buf.method_10816(),
        buf.method_10816(), buf.method_10816(), buf.method_10816(), buf.method_10816()),
        (buf, v) -> { buf.method_10797(v.id); buf.method_10788(v.name, 256);
          buf.method_10788(v.status, 32); buf.method_10788(v.reason, 256); buf.method_10804(v.done);
          buf.method_10804(v.total); buf.method_10804(v.matched); buf.method_10804(v.owed);
          buf.method_10804(v.manualCount); });
    @Override public Message.Type<Progress> type() { return TYPE; }
  }
  public static final class ProgressEvent extends Event { public final Progress progress;
    public ProgressEvent(Progress p) { progress = p; } }
  public record ManualPage(UUID id, int page, int pages, boolean available, List<EntityCosts.Manual> entries)
      implements Message {
    /**
     * The entries are copied before the checks run. A valid page keeps 0 <= page < pages <= 64 and
     * has at most 64 entries; with pages 3, page 0, 1 or 2 is accepted and page 3 is rejected.
     * Decoding goes through this constructor, so a malformed page from the wire throws instead of
     * becoming a record.
     */
    public ManualPage { entries = List.copyOf(entries); if (page < 0 || pages < 1 || pages > 64
        || page >= pages || entries.size() > 64) throw new IllegalArgumentException("Invalid manual page"); }
    static final Message.Type<ManualPage> TYPE = type("survival_manual");
    public static final StreamCodec<NetworkBuffer, ManualPage> CODEC = codec(buf ->
        new ManualPage(buf.method_10790(), buf.method_10816(), buf.method_10816(), buf.readBoolean(), MaterialNetwork.readManual(buf)),
        (buf, v) -> { buf.method_10797(v.id); buf.method_10804(v.page); buf.method_10804(v.pages); buf.writeBoolean(v.available);
          MaterialNetwork.writeManual(buf, v.entries); });
    @Override public Message.Type<ManualPage> type() { return TYPE; }
  }
  public static final class ManualEvent extends Event { public final ManualPage page;
    public ManualEvent(ManualPage page) { this.page = page; } }
  /**
   * Builds each message id in the "norlavio" namespace from the given name.
   */
  private static <T extends Message> Message.Type<T> type(String name) { return new Message.Type<>(new class_2960("norlavio", name)); }
  /**
   * Wraps a read function and a write consumer as a StreamCodec. Decode and encode pass straight
   * through to them, with no extra framing.
   */
  private static <T> StreamCodec<NetworkBuffer, T> codec(Function<NetworkBuffer, T> read,
      BiConsumer<NetworkBuffer, T> write) {
    return new StreamCodec<>() { public T decode(NetworkBuffer buffer) { return read.apply(buffer); }
      public void encode(NetworkBuffer buffer, T value) { write.accept(buffer, value); } };
  }
  public static void register(NetworkRegistry event) {
    // All four messages are registered on the registrar obtained with version "6". RecoveryNetwork
    // registers against the same event.
    NetworkRegistry.Registrar registrar = event.registrar("6");
    RecoveryNetwork.register(event);
    // The server-bound handlers do nothing when the context player is not a class_3222.
    registrar.playToServer(Start.TYPE, Start.CODEC, (payload, context) -> {
      class_1657 player = context.player(); if (player instanceof class_3222 server)
        SurvivalService.get(server.field_13995).start(server, payload); });
    registrar.playToServer(Control.TYPE, Control.CODEC, (payload, context) -> {
      class_1657 player = context.player(); if (player instanceof class_3222 server)
        SurvivalService.get(server.field_13995).control(server, payload); });
    // Client-bound payloads are not handled here. They are only posted as events for listeners.
    registrar.playToClient(Progress.TYPE, Progress.CODEC, (payload, context) -> Events.post(new ProgressEvent(payload)));
    registrar.playToClient(ManualPage.TYPE, ManualPage.CODEC, (payload, context) ->
        Events.post(new ManualEvent(payload)));
  }
}
