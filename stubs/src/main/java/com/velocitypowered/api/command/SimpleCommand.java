// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.command;

public interface SimpleCommand {

    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {

        CommandSource source();

        // The words after the command name.
        String[] arguments();

        // The name or alias the command was typed with.
        String alias();
    }
}
