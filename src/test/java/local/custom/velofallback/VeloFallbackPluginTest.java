/*
 * Drives the plugin end to end through StubProxy: start builds a fresh proxy with the named
 * servers, loads the plugin from the test class path and fires ProxyInitializeEvent, and each test
 * then fires join, kick or disconnect events or runs command lines and checks the server chosen or
 * the text sent back. Config written before start is read at load. Config written after start is
 * expected to apply only once a reload command succeeds. Replies reach a TestPlayer as plain text,
 * one line per message.
 */
package local.custom.velofallback;

import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent.DisconnectPlayer;
import com.velocitypowered.api.event.player.KickedFromServerEvent.RedirectPlayer;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import local.custom.stubproxy.StubProxy;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

final class VeloFallbackPluginTest {

    /**
     * Its only abstract method is hasPermission, so it holds every permission, and its replies
     * fall to Audience's default sendMessage, which drops them.
     */
    private static final ConsoleCommandSource CONSOLE = permission -> true;

    @TempDir
    Path root;

    private StubProxy proxy;

    // Starts the plugin as the proxy does, with data folder root/velofallback.
    private void start(String... servers) throws Exception {
        // Each call makes a new proxy, so a second start in one test drops the old listeners and
        // servers while the config on disk stays.
        proxy = new StubProxy(servers);
        proxy.load(getClass().getClassLoader(), root);
        proxy.fire(new ProxyInitializeEvent());
    }

    private void writeConfig(String text) throws IOException {
        Files.createDirectories(root.resolve("velofallback"));
        Files.writeString(root.resolve("velofallback/config.toml"), text);
    }

    private String run(TestPlayer player, String line) {
        player.said.setLength(0);
        proxy.run(player, line);
        return player.said.toString();
    }

    private String info() {
        return run(new TestPlayer("viewer"), "vfb");
    }

    private RegisteredServer server(String name) {
        return proxy.getServer(name).orElseThrow();
    }

    private String join(Player player) throws Exception {
        PlayerChooseInitialServerEvent event = new PlayerChooseInitialServerEvent(player, server("lobby"));
        proxy.fire(event);
        return event.getInitialServer().orElseThrow().getServerInfo().getName();
    }

    // The server a kick from "from" ends up redirecting to, or "kept" when the result is untouched.
    private String kick(String from, KickedFromServerEvent.ServerKickResult result) throws Exception {
        KickedFromServerEvent event = new KickedFromServerEvent(new TestPlayer("kicked"), server(from), result);
        proxy.fire(event);
        // This compares identity, not equality, so kept means the listener left this very object
        // in place. A result swapped for anything but a RedirectPlayer makes the cast throw and
        // the test error.
        return event.getResult() == result
                ? "kept"
                : ((RedirectPlayer) event.getResult()).getServer().getServerInfo().getName();
    }

    @Test
    void startWritesBundledConfigAndRegistersCommands() throws Exception {
        start("lobby", "hub", "fakehub");
        try (InputStream bundled = getClass().getResourceAsStream("/config.toml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(root.resolve("velofallback/config.toml")));
        }
        for (String command : List.of("velofallback", "vfb", "vfbr")) {
            String said = run(new TestPlayer("p"), command);
            // StubProxy answers an unregistered name with Unknown command, so a refusal such as
            // You may not run still passes, since it shows the alias is registered.
            assertTrue(!said.isEmpty() && !said.startsWith("Unknown command"), command);
        }
    }

    @Test
    void firstLoginOfSessionGoesToInitialServer() throws Exception {
        start("lobby", "hub", "fakehub");
        TestPlayer alice = new TestPlayer("alice");
        // The first join of the session goes to the configured initial server and the second keeps
        // the proxy's pick. After DisconnectEvent the same player counts as new again.
        assertEquals("fakehub", join(alice));
        assertEquals("lobby", join(alice));
        proxy.fire(new DisconnectEvent(alice));
        assertEquals("fakehub", join(alice));
    }

    @Test
    void kickRedirectsToFallbackServer() throws Exception {
        start("lobby", "hub", "fakehub");
        assertEquals("hub", kick("lobby", DisconnectPlayer.create()));
    }

    @Test
    void infoShowsVersionServersAndReloadHint() throws Exception {
        start("lobby", "hub", "fakehub");
        String info = info();
        assertTrue(info.contains("VeloFallback v1.0.3"), info);
        assertTrue(info.contains("Initial: fakehub • Fallback: hub"), info);
        assertTrue(info.contains("Reload: /velofallback reload or /vfbr"), info);
        assertEquals(info, run(new TestPlayer("viewer"), "velofallback"));
    }

    @Test
    void reloadTakesEditedConfig() throws Exception {
        start("lobby", "hub", "fakehub");
        writeConfig("fallback_server = \"lobby\"\n");
        proxy.run(CONSOLE, "vfbr");
        assertEquals("lobby", kick("hub", DisconnectPlayer.create()));
        writeConfig("fallback_server = \"fakehub\"\n");
        TestPlayer admin = new TestPlayer("admin", "velofallback.admin");
        // Typing velofallback with the argument reload is the long form of vfbr. The single
        // expected line shows that exactly one message was sent.
        assertEquals("VeloFallback reloaded.\n", run(admin, "velofallback reload"));
        assertEquals("fakehub", kick("hub", DisconnectPlayer.create()));
    }

    @Test
    void configFileFollowsParserRules() throws Exception {
        // Exercises the reader with a comment, CRLF endings, single quotes, a blank line, an empty
        // value, a list with a stray comma and an empty entry, and yes and 1 as booleans.
        writeConfig("# routing\r\ninitial_server = 'lobby'\r\n\r\nfallback_server = \"\"\r\n"
                + "fallback_try = [\"hub,\", \"fakehub\", \"\", 'hub']\r\nignore_kicks_from_initial = yes\r\n"
                + "override_existing_redirect = 1\r\n");
        start("lobby", "hub", "fakehub");
        assertTrue(info().contains("Initial: lobby • Fallback: \n"), info());
        // ignore_kicks_from_initial = yes must read as true, so a kick from the initial server
        // lobby is left alone.
        assertEquals("kept", kick("lobby", DisconnectPlayer.create()));
        // override_existing_redirect = 1 must read as true, so the proxy's redirect to lobby is
        // replaced. "hub," must not count as hub, so fakehub is expected.
        assertEquals("fakehub", kick("hub", RedirectPlayer.create(server("lobby"))));
        // allow_luckperms_admins_reload is absent, so its default (true) lets this node reload.
        assertEquals("VeloFallback reloaded.\n", run(new TestPlayer("lp", "luckperms.synceditor"), "vfbr"));
    }

    @Test
    void kickLeavesResultAloneOrPassesOverKickedServer() throws Exception {
        start("lobby", "hub", "fakehub");
        // Under the default config fakehub is the initial server, so its kick is ignored. From
        // hub, the fallback hub is the kicked server itself, so fakehub is expected instead.
        assertEquals("kept", kick("fakehub", DisconnectPlayer.create()));
        assertEquals("fakehub", kick("hub", DisconnectPlayer.create()));
        writeConfig("override_existing_redirect = false\nignore_kicks_from_initial = false\n");
        proxy.run(CONSOLE, "vfbr");
        // With override off, the proxy's redirect to lobby stays. With ignore off, a kick from the
        // initial fakehub now goes to the fallback hub.
        assertEquals("kept", kick("hub", RedirectPlayer.create(server("lobby"))));
        assertEquals("hub", kick("fakehub", DisconnectPlayer.create()));
        // The new proxy knows only hub, so no server is left to send the player to and the
        // disconnect stays.
        start("hub");
        assertEquals("kept", kick("hub", DisconnectPlayer.create()));
    }

    @Test
    void unregisteredInitialServerLeavesProxyChoice() throws Exception {
        writeConfig("initial_server = \"nowhere\"\n");
        start("lobby", "hub", "fakehub");
        // The plugin is expected to keep the proxy's pick when the named initial server is not
        // registered.
        assertEquals("lobby", join(new TestPlayer("alice")));
    }

    @Test
    void reloadNeedsPermission() throws Exception {
        start("lobby", "hub", "fakehub");
        writeConfig("initial_server = \"lobby\"\nallow_luckperms_admins_reload = false\n");
        assertTrue(run(new TestPlayer("nobody"), "vfbr").startsWith("Reload denied"));
        assertTrue(info().contains("Initial: fakehub"), info());
        TestPlayer lp = new TestPlayer("lp", "luckperms.synceditor");
        // Until a reload, the file's allow_luckperms_admins_reload = false is not in force, so lp
        // reloads under the bundled setting. Once loaded, the new value denies lp's second try.
        assertEquals("VeloFallback reloaded.\n", run(lp, "vfbr"));
        assertTrue(info().contains("Initial: lobby"), info());
        assertTrue(run(lp, "vfbr").startsWith("Reload denied"));
    }

    @Test
    void configFolderGivesDefaults() throws Exception {
        Files.createDirectories(root.resolve("velofallback/config.toml"));
        start("lobby", "hub", "fakehub");
        assertTrue(info().contains("Initial: fakehub • Fallback: hub"), info());
    }

    private static final class TestPlayer implements Player {

        private final String name;
        private final List<String> permissions;
        private final StringBuilder said = new StringBuilder();

        TestPlayer(String name, String... permissions) {
            this.name = name;
            this.permissions = List.of(permissions);
        }

        @Override
        public UUID getUniqueId() {
            // The same name gives the same UUID, so two TestPlayer objects with one name count as
            // one player.
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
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
            // Each message becomes one plain-text line ending in a newline, which is why expected
            // replies end in \n.
            said.append(PlainTextComponentSerializer.plainText().serialize(message)).append('\n');
        }
    }
}
