// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.proxy.server;

public interface RegisteredServer {

    ServerInfo getServerInfo();
}
