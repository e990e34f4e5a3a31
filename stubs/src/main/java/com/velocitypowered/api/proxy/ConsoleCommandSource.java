// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface ConsoleCommandSource extends CommandSource {
}
