/*
 * Fabric client entry point: it hands Fabric-backed hooks to the shared preview client, registers
 * client packet receivers and the login fingerprint check, and adds the issue-report client
 * command.
 */
package com.norlavio.platform.client;

import com.norlavio.neoforge.NorlaVio;
import com.norlavio.neoforge.client.IssueReport;
import com.norlavio.neoforge.client.PreviewClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;

public final class FabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        PreviewClient.initialize(new FabricClientRegistration());
        FabricClientNetworking.register(NorlaVio.NETWORK);
        // The command is added each time Fabric fires the client command callback, so every
        // dispatcher it builds gets it.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) ->
                dispatcher.register(IssueReport.command()));
    }
}
