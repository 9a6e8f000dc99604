/*
 * Carries the recovery exchange between a client and SurvivalService. The client sends a Request
 * holding a job, a token and an Action. The server handler forwards it, together with the sending
 * player, to the SurvivalService of that player's field_13995, which decides what happens. Replies
 * arrive as View messages that the client posts as ViewEvents. A View holds at most 64 detail
 * lines, checked both when a View is built and before decode allocates the list.
 */
package com.norlavio.neoforge.network;

import com.norlavio.neoforge.survival.SurvivalService;
import com.norlavio.platform.Event;
import com.norlavio.platform.Events;
import com.norlavio.platform.Message;
import com.norlavio.platform.NetworkBuffer;
import com.norlavio.platform.NetworkRegistry;
import com.norlavio.platform.StreamCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class RecoveryNetwork {
  /**
   * Interpreted by SurvivalService.recovery; this class only transports it.
   */
  public enum Action {
    INSPECT,
    NOT_APPLIED,
    APPLIED,
    CLOSE
  }

  /**
   * Builds the identifier from the single string "norlavio:" plus the path.
   */
  private static <T extends com.norlavio.platform.Message> Message.Type<T> type(String path) {
    return new Message.Type<T>(new class_2960("norlavio:" + path));
  }

  private RecoveryNetwork() {}

  /**
   * job and token pass through unchanged; matching them against server state is left to
   * SurvivalService.
   */
  public record Request(UUID job, UUID token, Action action) implements Message {
    public static final Type<Request> TYPE = RecoveryNetwork.type("recovery_request");
    public static final StreamCodec<NetworkBuffer, Request> CODEC =
        new StreamCodec<NetworkBuffer, Request>() {
          @Override
          public Request decode(NetworkBuffer buffer) {
            return new Request(buffer.method_10790(), buffer.method_10790(), buffer.method_10818(Action.class));
          }

          @Override
          public void encode(NetworkBuffer buffer, Request value) {
            buffer.method_10797(value.job);
            buffer.method_10797(value.token);
            buffer.method_10817(value.action);
          }
        };

    @Override
    public Type<Request> type() {
      return TYPE;
    }
  }

  public record View(UUID job, UUID token, String status, int actions, List<String> details)
      implements Message {
    /**
     * Copies details into an immutable list, then rejects more than 64 lines, so every View,
     * whether built locally or decoded, respects the limit the codec relies on.
     */
    public View {
      details = List.copyOf(details);
      if (details.size() > 64) {
        throw new IllegalArgumentException("Recovery detail limit");
      }
    }

    public static final Type<View> TYPE = RecoveryNetwork.type("recovery_view");
    public static final StreamCodec<NetworkBuffer, View> CODEC =
        new StreamCodec<NetworkBuffer, View>() {
          @Override
          public View decode(NetworkBuffer buffer) {
            UUID job = buffer.method_10790();
            UUID token = buffer.method_10790();
            String status = buffer.method_10800(64);
            // actions is written with writeByte and read back with readUnsignedByte, so it travels
            // as a single byte.
            int actions = buffer.readUnsignedByte();
            int count = buffer.method_10816();
            // Checked before the loop so that a negative or oversized count read from the wire
            // fails at once instead of driving the read of that many strings. Each line then has a
            // 512 limit.
            if (count < 0 || count > 64) {
              throw new IllegalArgumentException("Recovery detail limit");
            }
            ArrayList<String> details = new ArrayList<String>();
            for (int i = 0; i < count; i++) {
              details.add(buffer.method_10800(512));
            }
            return new View(job, token, status, actions, details);
          }

          @Override
          public void encode(NetworkBuffer buffer, View value) {
            buffer.method_10797(value.job);
            buffer.method_10797(value.token);
            buffer.method_10788(value.status, 64);
            buffer.writeByte(value.actions);
            buffer.method_10804(value.details.size());
            for (String line : value.details) {
              buffer.method_10788(line, 512);
            }
          }
        };

    @Override
    public Type<View> type() {
      return TYPE;
    }
  }

  public static final class ViewEvent extends Event {
    public final View view;

    public ViewEvent(View view) {
      this.view = view;
    }
  }

  /**
   * Uses registrar "1". Requests from senders that are not class_3222 are ignored, and everything
   * else is decided by SurvivalService.recovery.
   */
  public static void register(NetworkRegistry registry) {
    NetworkRegistry.Registrar registrar = registry.registrar("1");
    registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> {
      class_1657 player = context.player();
      if (player instanceof class_3222 serverPlayer) {
        SurvivalService.get(serverPlayer.field_13995).recovery(serverPlayer, request);
      }
    });
    registrar.playToClient(View.TYPE, View.CODEC, (message, context) ->
        Events.post(new ViewEvent(message)));
  }
}
