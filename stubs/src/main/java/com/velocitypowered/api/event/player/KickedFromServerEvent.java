// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class KickedFromServerEvent {

    private final Player player;
    private final RegisteredServer server;
    private ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server, ServerKickResult result) {
        this.player = player;
        this.server = server;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    // The server that kicked the player.
    public RegisteredServer getServer() {
        return server;
    }

    public ServerKickResult getResult() {
        return result;
    }

    /**
     * This stub accepts null here, unlike the API's event, which rejects a null result.
     */
    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    public interface ServerKickResult {
    }

    public static final class RedirectPlayer implements ServerKickResult {

        private final RegisteredServer server;

        private RedirectPlayer(RegisteredServer server) {
            this.server = server;
        }

        public static RedirectPlayer create(RegisteredServer server) {
            return new RedirectPlayer(server);
        }

        public RegisteredServer getServer() {
            return server;
        }
    }

    // The player leaves the proxy.
    public static final class DisconnectPlayer implements ServerKickResult {

        /**
         * This stub takes no reason, unlike the API, whose DisconnectPlayer.create needs a kick
         * reason component.
         */
        public static DisconnectPlayer create() {
            return new DisconnectPlayer();
        }
    }
}
