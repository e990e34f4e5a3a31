// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
