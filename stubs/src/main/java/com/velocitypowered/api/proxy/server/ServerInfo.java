// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {

    private final String name;

    public ServerInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
