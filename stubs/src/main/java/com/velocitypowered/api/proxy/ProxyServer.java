// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public interface ProxyServer {

    // Looks a registered server up by name, ignoring case.
    Optional<RegisteredServer> getServer(String name);

    CommandManager getCommandManager();
}
