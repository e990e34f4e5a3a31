// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.List;

public final class CommandMeta {

    private final List<String> aliases;

    private CommandMeta(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
    }

    public List<String> getAliases() {
        return aliases;
    }

    public static final class Builder {

        /**
         * Unlike the proxy's builder, this one neither lowercases aliases nor drops duplicates.
         */
        private final List<String> aliases = new ArrayList<>();

        Builder(String alias) {
            aliases.add(alias);
        }

        public Builder aliases(String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(aliases);
        }
    }
}
