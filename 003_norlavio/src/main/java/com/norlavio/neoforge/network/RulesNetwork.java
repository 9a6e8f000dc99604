/*
 * Carries the schematic rule editor traffic between client and server. A client Request names an
 * Action, a rule name, its JSON text and a request id, and the server handler hands it to the
 * RulesService of the sender's field_13995. Replies are Views listing SchematicRules entries.
 * boundedView clips every string to the limits the View codec uses and stops adding rows once a
 * running size estimate or MAX_ROWS would be exceeded, marking the View truncated. On the client
 * each View is posted as a ViewEvent.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.schematic.SchematicRules;
import com.norlavio.neoforge.server.RulesService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Message;
import com.norlavio.platform.NetworkBuffer;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.StreamCodec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class RulesNetwork {
  /**
   * MAX_JSON bounds a rule's JSON text in both messages, MAX_ROWS bounds the rows per View, and
   * MAX_IDS bounds both the ids and the targets of one row.
   */
  public static final int MAX_JSON = 16 * 1024;
  public static final int MAX_ROWS = 1024;
  public static final int MAX_IDS = 64;

  public enum Action {
    OPEN,
    CLOSE,
    SAVE,
    DELETE
  }

  private static <T extends com.norlavio.platform.Message> Message.Type<T> type(String path) {
    return new Message.Type<T>(new class_2960("norlavio:" + path));
  }

  private RulesNetwork() {}

  public record Request(Action action,
                        String name,
                        String json,
                        UUID request)
      implements Message {
    /**
     * Sets request to NIL.
     */
    public Request(Action action, String name, String json) {
      this(action, name, json, NIL);
    }

    public static final Type<Request> TYPE = RulesNetwork.type("rules_request");
    public static final StreamCodec<NetworkBuffer, Request> CODEC =
        new StreamCodec<NetworkBuffer, Request>() {
          @Override
          public Request decode(NetworkBuffer buffer) {
            // Limits 64 and MAX_JSON match encode, and the request id is read last.
            return new Request(buffer.method_10818(Action.class), buffer.method_10800(64),
                               buffer.method_10800(MAX_JSON), buffer.method_10790());
          }

          @Override
          public void encode(NetworkBuffer buffer, Request value) {
            buffer.method_10817(value.action);
            buffer.method_10788(value.name, 64);
            buffer.method_10788(value.json, MAX_JSON);
            buffer.method_10797(value.request);
          }
        };

    @Override
    public Type<Request> type() {
      return TYPE;
    }
  }

  public record View(boolean canEdit,
                     String result,
                     String detail,
                     boolean truncated,
                     List<SchematicRules.Entry> rows,
                     UUID request)
      implements Message {
    /**
     * Sets request to NIL; rows still pass through the compact constructor below.
     */
    public View(boolean canEdit, String result, String detail, boolean truncated,
                List<SchematicRules.Entry> rows) {
      this(canEdit, result, detail, truncated, rows, NIL);
    }

    /**
     * Copying before the check means later changes to the caller's list cannot push this View past
     * MAX_ROWS.
     */
    public View {
      rows = List.copyOf(rows);
      if (rows.size() > MAX_ROWS) {
        throw new IllegalArgumentException("Rule list limit");
      }
    }

    public static final Type<View> TYPE = RulesNetwork.type("rules_view");
    public static final StreamCodec<NetworkBuffer, View> CODEC =
        new StreamCodec<NetworkBuffer, View>() {
          @Override
          public View decode(NetworkBuffer buffer) {
            boolean edit = buffer.readBoolean();
            String result = buffer.method_10800(64);
            String detail = buffer.method_10800(512);
            boolean truncated = buffer.readBoolean();
            int count = buffer.method_10816();
            if (count < 0 || count > MAX_ROWS) {
              throw new IllegalArgumentException("Rule list limit");
            }
            ArrayList<SchematicRules.Entry> rows = new ArrayList<>();
            for (int i = 0; i < count; i++) {
              SchematicRules.Source source = buffer.method_10818(SchematicRules.Source.class);
              String name = buffer.method_10800(256);
              String json = buffer.method_10800(MAX_JSON);
              String kind = buffer.method_10800(16);
              int ids = buffer.method_10816();
              if (ids < 0 || ids > MAX_IDS)
                throw new IllegalArgumentException("Rule id limit");
              ArrayList<String> values = new ArrayList<>();
              for (int id = 0; id < ids; id++)
                values.add(buffer.method_10800(256));
              SchematicRules.Status status = buffer.method_10818(SchematicRules.Status.class);
              String message = buffer.method_10800(512);
              int result_targets = buffer.method_10816();
              if (result_targets < 0 || result_targets > MAX_IDS)
                throw new IllegalArgumentException("Target limit");
              ArrayList<SchematicRules.Target> targets = new ArrayList<>();
              for (int target = 0; target < result_targets; target++)
                targets.add(new SchematicRules.Target(buffer.method_10800(256),
                    buffer.method_10818(SchematicRules.Status.class)));
              rows.add(new SchematicRules.Entry(source, name, json, kind, List.copyOf(values), status,
                  message, targets));
            }
            // The request id follows all rows, matching its place at the end of encode.
            return new View(edit, result, detail, truncated, rows, buffer.method_10790());
          }

          @Override
          public void encode(NetworkBuffer buffer, View value) {
            buffer.writeBoolean(value.canEdit);
            buffer.method_10788(value.result, 64);
            buffer.method_10788(value.detail, 512);
            buffer.writeBoolean(value.truncated);
            buffer.method_10804(value.rows.size());
            for (SchematicRules.Entry row : value.rows) {
              buffer.method_10817(row.source());
              buffer.method_10788(row.name(), 256);
              buffer.method_10788(row.json(), MAX_JSON);
              buffer.method_10788(row.kind(), 16);
              buffer.method_10804(row.ids().size());
              for (String id : row.ids())
                buffer.method_10788(id, 256);
              buffer.method_10817(row.status());
              buffer.method_10788(row.message(), 512);
              buffer.method_10804(row.targets().size());
              for (SchematicRules.Target target : row.targets()) {
                buffer.method_10788(target.id(), 256);
                buffer.method_10817(target.status());
              }
            }
            buffer.method_10797(value.request);
          }
        };

    @Override
    public Type<View> type() {
      return TYPE;
    }
  }

  /**
   * Builds a View that fits the codec limits. Each row is clipped: the name, ids and target ids to
   * 256, kind to 16, message to 512, and the ids and targets lists to their first MAX_IDS entries.
   * JSON longer than MAX_JSON is replaced by an empty string rather than cut, so no partial JSON
   * is sent.
   */
  public static View boundedView(boolean canEdit, String result, String detail,
                                 List<SchematicRules.Entry> rows, UUID request) {
    ArrayList<SchematicRules.Entry> bounded = new ArrayList<>();
    // Byte budget shared by all rows, reduced by each accepted row's estimate.
    long remaining = 895904L;
    boolean truncated = false;
    for (SchematicRules.Entry row : rows) {
      String json = row.json().length() > MAX_JSON ? "" : row.json();
      SchematicRules.Entry clipped =
          new SchematicRules.Entry(row.source(), clip(row.name(), 256), json, clip(row.kind(), 16),
                                   row.ids().stream().limit(MAX_IDS).map(id -> clip(id, 256)).toList(),
                                   row.status(), clip(row.message(), 512),
                                   row.targets().stream().limit(MAX_IDS)
                                       .map(target -> new SchematicRules.Target(clip(target.id(), 256), target.status()))
                                       .toList());
      // Estimates the row's encoded size as 20 fixed bytes, plus wire() for every string, plus 5
      // more per target. Example: name "a", json "", kind "k", message "" and no ids or targets
      // gives 20 + 6 + 5 + 6 + 5 = 42.
      long size = 20L + wire(clipped.name()) + wire(clipped.json()) + wire(clipped.kind()) +
          wire(clipped.message()) + clipped.ids().stream().mapToLong(RulesNetwork::wire).sum() +
          clipped.targets().stream().mapToLong(target -> wire(target.id()) + 5L).sum();
      // The loop stops at the first row that would overflow the budget or the row count, even if
      // later rows are smaller. truncated tells the client that rows are missing.
      if (bounded.size() >= MAX_ROWS || size > remaining) {
        truncated = true;
        break;
      }
      remaining -= size;
      bounded.add(clipped);
    }
    // result and detail are clipped to the codec's 64 and 512 limits.
    return new View(canEdit, clip(result, 64), clip(detail, 512), truncated, bounded, request);
  }

  /**
   * Counts the UTF-8 bytes of value plus 5, so the estimate follows byte length, not char count;
   * for example, "é" gives 5 + 2 = 7.
   */
  private static long wire(String value) {
    return 5L + value.getBytes(StandardCharsets.UTF_8).length;
  }

  /**
   * Cuts to at most maximum chars without splitting a surrogate pair. With maximum 3 and a high
   * surrogate at index 2, end becomes 2 and the whole pair is dropped.
   */
  private static String clip(String value, int maximum) {
    if (value.length() <= maximum)
      return value;
    int end = Character.isHighSurrogate(value.charAt(maximum - 1)) ? maximum - 1 : maximum;
    return value.substring(0, end);
  }

  public static final class ViewEvent extends Event {
    public final View view;

    public ViewEvent(View view) {
      this.view = view;
    }
  }

  /**
   * Request id used when a caller supplies none.
   */
  private static final UUID NIL = new UUID(0L, 0L);

  /**
   * Uses registrar "3", and only class_3222 senders are passed to RulesService.
   */
  public static void register(NetworkRegistry event) {
    var registrar = event.registrar("3");
    registrar.playToServer(Request.TYPE, Request.CODEC, (message, context) -> {
      class_1657 player = context.player();
      if (player instanceof class_3222 serverPlayer)
        RulesService.get(serverPlayer.field_13995).request(serverPlayer, message);
    });
    registrar.playToClient(View.TYPE, View.CODEC, (message, context) -> Events.post(new ViewEvent(message)));
  }
}
