// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.UUID;

public interface Player extends CommandSource {

    UUID getUniqueId();

    String getUsername();
}
