// Stand-in for the proxy, which no registry here serves: it loads plugin jars from plugins/ the
// way the proxy does, then fires their events and runs their commands from console lines. It
// connects no real players or servers.
package local.custom.stubproxy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent.DisconnectPlayer;
import com.velocitypowered.api.event.player.KickedFromServerEvent.RedirectPlayer;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubProxy implements ProxyServer, CommandManager {

    // Keyed by lower-case name; insertion order is the proxy's own try order.
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final Map<String, StubPlayer> players = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();

    private final ConsoleCommandSource console = new ConsoleCommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(plain(message));
        }
    };

    public StubProxy(String... serverNames) {
        for (String name : serverNames) {
            ServerInfo info = new ServerInfo(name);
            servers.put(name.toLowerCase(Locale.ROOT), () -> info);
        }
    }

    // java -jar proxy-stub.jar SERVER... from a folder that holds plugins/
    public static void main(String[] args) throws Exception {
        StubProxy proxy = new StubProxy(args);
        Path root = Path.of("plugins");
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(root, "*.jar")) {
            for (Path jar : jars) {
                URL[] urls = {jar.toUri().toURL()};
                proxy.load(new URLClassLoader(urls, StubProxy.class.getClassLoader()), root);
            }
        }
        proxy.fire(new ProxyInitializeEvent());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                try {
                    proxy.console(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("Error: " + e);
                }
            }
        }
    }

    /**
     * Does the proxy's part for the plugin whose velocity-plugin.json the loader holds: creates its
     * main class with Guice, its data folder being dataRoot/id, and subscribes it to events.
     */
    public Object load(ClassLoader loader, Path dataRoot) throws Exception {
        JsonObject descriptor;
        try (Reader r = new InputStreamReader(loader.getResourceAsStream("velocity-plugin.json"), UTF_8)) {
            descriptor = JsonParser.parseReader(r).getAsJsonObject();
        }
        String id = descriptor.get("id").getAsString();
        Class<?> main = loader.loadClass(descriptor.get("main").getAsString());
        // Binds only the proxy, a logger and the data folder. The proxy's injector also offers its
        // managers and the plugin's container.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataRoot.resolve(id));
        }).getInstance(main);
        listeners.add(plugin);
        return plugin;
    }

    // Calls every subscribed method whose parameter takes this event.
    public void fire(Object event) throws Exception {
        for (Object listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                // Handlers run at once, in listener order and then in the unspecified order of
                // getMethods. The proxy's event manager instead sorts handlers by post order.
                if (m.isAnnotationPresent(Subscribe.class) && m.getParameterTypes()[0].isInstance(event)) {
                    m.invoke(listener, event);
                }
            }
        }
    }

    // Runs a typed command line, without its slash, as the source.
    public void run(CommandSource source, String line) {
        String[] words = line.trim().split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        Invocation invocation = new Invocation(source, Arrays.copyOfRange(words, 1, words.length), words[0]);
        // Answers an unknown name with a message, whereas the proxy passes a player's unknown
        // command on to that player's server.
        if (command == null) {
            source.sendMessage(Component.text("Unknown command: " + words[0]));
        } else if (!command.hasPermission(invocation)) {
            source.sendMessage(Component.text("You may not run " + words[0]));
        } else {
            command.execute(invocation);
        }
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    private void console(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1], List.of(Arrays.copyOfRange(words, 2, words.length)));
            case "kick" -> kick(player(words[1]));
            case "quit" -> quit(player(words[1]));
            case "as" -> run(player(words[1]), line.split("\\s+", 3)[2]);
            default -> run(console, line);
        }
    }

    private void join(String name, List<String> permissions) throws Exception {
        StubPlayer player = new StubPlayer(name, permissions);
        PlayerChooseInitialServerEvent event =
                new PlayerChooseInitialServerEvent(player, servers.values().iterator().next());
        fire(event);
        players.put(name.toLowerCase(Locale.ROOT), player);
        moveTo(player, event.getInitialServer().orElseThrow());
    }

    // The proxy's own choice is the first other server; the plugin may change it.
    private void kick(StubPlayer player) throws Exception {
        Optional<RegisteredServer> other = servers.values().stream().filter(s -> s != player.server).findFirst();
        KickedFromServerEvent event = new KickedFromServerEvent(player, player.server,
                other.isPresent() ? RedirectPlayer.create(other.get()) : DisconnectPlayer.create());
        fire(event);
        if (event.getResult() instanceof RedirectPlayer redirect) {
            moveTo(player, redirect.getServer());
        } else {
            quit(player);
        }
    }

    private void quit(StubPlayer player) throws Exception {
        fire(new DisconnectEvent(player));
        players.remove(player.name.toLowerCase(Locale.ROOT));
        System.out.println(player.name + " left the proxy");
    }

    private void moveTo(StubPlayer player, RegisteredServer server) {
        player.server = server;
        System.out.println(player.name + " is on " + server.getServerInfo().getName());
    }

    private StubPlayer player(String name) {
        StubPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        return player;
    }

    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    private record Invocation(CommandSource source, String[] arguments, String alias)
            implements SimpleCommand.Invocation {
    }

    private static final class StubPlayer implements Player {

        private final String name;
        private final List<String> permissions;
        private RegisteredServer server;

        StubPlayer(String name, List<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public UUID getUniqueId() {
            // This UUID is derived from the lower-cased name alone. The proxy takes a player's
            // UUID from the account, or in offline mode hashes "OfflinePlayer:" plus the name as
            // typed.
            return UUID.nameUUIDFromBytes(name.toLowerCase(Locale.ROOT).getBytes(UTF_8));
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println("[" + name + "] " + plain(message));
        }
    }
}
