// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.command;

public interface CommandManager {

    default CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    void register(CommandMeta meta, SimpleCommand command);
}
