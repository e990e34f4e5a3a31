// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public final class DisconnectEvent {

    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
