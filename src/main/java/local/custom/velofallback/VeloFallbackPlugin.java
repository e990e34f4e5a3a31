/*
 * Routes players for a Velocity proxy: the first backend a player joins is set to a configured
 * initial server, and when a backend kicks a player the kick is turned into a redirect to the
 * first registered fallback server. The init handler loads the config and registers one command
 * object under the names velofallback, vfb and vfbr, which either shows info or reloads. Config is
 * a snapshot of final fields parsed from config.toml in the data directory, which is copied from
 * an embedded resource if absent, with built-in defaults when reading fails. The snapshot sits in
 * a volatile field that a reload replaces whole. A synchronized UUID set links the join and
 * disconnect handlers so that only the first initial-server choice per connection is overridden.
 */
package local.custom.velofallback;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

public final class VeloFallbackPlugin {

    private static final String VERSION = "1.0.3";
    private static final String AUTHOR = "sample-author";
    private static final String GITHUB = "https://profile.example/sample-author";

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDir;

    /**
     * Null until the first ensureConfigLoaded call; volatile so the unlocked null check in
     * ensureConfigLoaded sees a fully built Config published by another thread.
     */
    private volatile Config config;

    // players whose initial server was already chosen this session
    private final Set<UUID> seenThisSession = Collections.synchronizedSet(new HashSet<>());

    /**
     * The proxy supplies all three arguments through injection; dataDirectory is where config.toml
     * is created and read.
     */
    @Inject
    public VeloFallbackPlugin(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDir = dataDirectory;
    }

    /**
     * Config is loaded before the commands are registered, so command code can read config without
     * a null check.
     */
    @Subscribe
    public void onProxyInit(ProxyInitializeEvent event) {
        // Load config early
        ensureConfigLoaded();

        // Commands:
        // - /velofallback | /vfb
        // - /vfbr (single-word reload command)
        registerCommands();
    }

    /**
     * Event handlers can run before proxy init has finished, so each one calls ensureConfigLoaded
     * before reading config.
     */
    @Subscribe
    public void onInitial(PlayerChooseInitialServerEvent event) {
        ensureConfigLoaded();

        Player player = event.getPlayer();
        // An entry stays until onDisconnect removes it, so a later initial-server choice on the
        // same connection keeps the proxy's own pick.
        if (seenThisSession.contains(player.getUniqueId())) {
            return;
        }
        seenThisSession.add(player.getUniqueId());

        // If no server is registered under initial_server, the event is left untouched and the
        // proxy's default choice stands.
        Optional<RegisteredServer> initial = proxy.getServer(config.initialServer);
        initial.ifPresent(event::setInitialServer);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Forget the player so the next login re-applies initial routing.
        seenThisSession.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Turns a kick into a redirect unless one of three early exits applies: the kick came from the
     * initial server and ignore_kicks_from_initial is on, another result already redirects and
     * override_existing_redirect is off, or no fallback candidate is registered.
     */
    @Subscribe
    public void onKicked(KickedFromServerEvent event) {
        ensureConfigLoaded();

        // from stays null when the event has no server; the initial-server check is then skipped,
        // and pickFallbackTarget excludes nothing, because equalsIgnoreCase(null) is false.
        String from = event.getServer() != null
                ? event.getServer().getServerInfo().getName()
                : null;

        if (from != null) {
            if (config.ignoreKicksFromInitial && from.equalsIgnoreCase(config.initialServer)) {
                return;
            }
        }

        // With override_existing_redirect on, a redirect already set by the proxy or another
        // plugin is replaced by this plugin's choice.
        if (!config.overrideExistingRedirect && event.getResult() instanceof KickedFromServerEvent.RedirectPlayer) {
            return;
        }

        // Pick fallback: try "fallback_server" first, then "fallback_try".
        Optional<RegisteredServer> target = pickFallbackTarget(from);
        // Returning here leaves the event's current result as it was.
        if (target.isEmpty()) {
            return;
        }

        if (config.debug) {
            logger.info("Redirecting {} from {} to {}",
                    event.getPlayer().getUsername(),
                    from,
                    target.get().getServerInfo().getName());
        }

        // The target is never the server the player was kicked from (see pickFallbackTarget).
        event.setResult(KickedFromServerEvent.RedirectPlayer.create(target.get()));
    }

    /**
     * Order is fallback_server first, then fallback_try in file order; a name listed in both is
     * simply looked up twice, and the server kicked from (ignoring case) is passed over. Only
     * registration is checked, not whether the server is reachable.
     */
    private Optional<RegisteredServer> pickFallbackTarget(String from) {
        // Example: fallback_server "hub", fallback_try ["hub", "lobby"], kicked from "HUB": "hub"
        // is skipped at both positions and "lobby" is returned if it is registered.
        List<String> candidates = new ArrayList<>();
        // A blank fallback_server, such as fallback_server = "", adds nothing, and the list then
        // comes from fallback_try alone.
        if (config.fallbackServer != null && !config.fallbackServer.isBlank()) {
            candidates.add(config.fallbackServer);
        }
        candidates.addAll(config.fallbackTry);

        for (String name : candidates) {
            if (name.equalsIgnoreCase(from)) {
                continue;
            }
            // The first candidate that is registered wins; names that are not registered are
            // passed over without any message.
            Optional<RegisteredServer> s = proxy.getServer(name);
            if (s.isPresent()) {
                return s;
            }
        }
        return Optional.empty();
    }

    /**
     * Double-checked locking: the fast path reads the volatile field without a lock, and the
     * second check inside the lock keeps two threads from both loading and logging.
     */
    private void ensureConfigLoaded() {
        if (config != null) {
            return;
        }
        synchronized (this) {
            if (config != null) {
                return;
            }
            config = loadConfig();
            logger.info("VeloFallback loaded. initial_server={} fallback_server={} fallback_try={}",
                    config.initialServer,
                    config.fallbackServer,
                    config.fallbackTry
            );
        }
    }

    /**
     * Builds the new Config first and then replaces the reference, so readers see either the old
     * snapshot or the new one and never a half-built one; a load that fails installs the defaults.
     */
    private void reloadConfig() {
        synchronized (this) {
            this.config = loadConfig();
            logger.info("VeloFallback reloaded. initial_server={} fallback_server={} fallback_try={}",
                    config.initialServer,
                    config.fallbackServer,
                    config.fallbackTry
            );
        }
    }

    /**
     * The same SimpleCommand instance serves every name, so execute tells the names apart only
     * through invocation.alias().
     */
    private void registerCommands() {
        final CommandManager cm = proxy.getCommandManager();

        // Velocity permissions are NOT inherited from Paper/Spigot.
        // To allow reloading, grant it on Velocity:
        //   /lpv user <nick> permission set velofallback.admin true
        // or grant a LuckPerms-on-Velocity admin node (if allow_luckperms_admins_reload=true),
        // e.g.:
        //   /lpv user <nick> permission set velofallback.reload.lpadmin true
        //   /lpv user <nick> permission set luckperms.synceditor true

        final SimpleCommand cmd = new SimpleCommand() {
            // Examples: "/vfbr" reloads; "/vfbr reload" has one argument and so shows info; "/vfb
            // reload" and "/velofallback RELOAD" reload; any other argument count shows info.
            @Override
            public void execute(Invocation invocation) {
                CommandSource src = invocation.source();

                String[] args = invocation.arguments();
                String alias = invocation.alias();

                // Reload is:
                // - "/vfbr" (no args)
                // - "/velofallback reload" (exactly one arg: "reload")
                boolean wantsReload = alias.equalsIgnoreCase("vfbr")
                        ? (args.length == 0)
                        : (args.length == 1 && args[0].equalsIgnoreCase("reload"));

                // A denied reload returns after the message, so the current config stays in place.
                if (wantsReload) {
                    if (!canReload(src)) {
                        src.sendMessage(Component.text("Reload denied. Paper/Spigot OP does NOT grant Velocity permissions. On Velocity LuckPerms, grant: ", NamedTextColor.RED)
                                .append(Component.text("/lpv user ", NamedTextColor.GRAY))
                                .append(Component.text("<nick>", NamedTextColor.YELLOW))
                                .append(Component.text(" permission set velofallback.admin true", NamedTextColor.GRAY))
                                .append(Component.newline())
                                .append(Component.text("Or LuckPerms admin node: velofallback.reload.lpadmin", NamedTextColor.GRAY))
                        );
                        return;
                    }
                    reloadConfig();
                    src.sendMessage(Component.text("VeloFallback reloaded.", NamedTextColor.GREEN));
                    return;
                }

                // The info view reads config directly; a blank fallback_server prints as empty
                // text after "Fallback: ".
                src.sendMessage(Component.text("VeloFallback v" + VERSION, NamedTextColor.AQUA));
                Component githubLink = Component.text(GITHUB, NamedTextColor.BLUE)
                        .clickEvent(ClickEvent.openUrl(GITHUB))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to open GitHub", NamedTextColor.GRAY)));
                src.sendMessage(Component.text("Author: " + AUTHOR + " • ", NamedTextColor.GRAY)
                        .append(githubLink)
                );
                src.sendMessage(Component.text("Initial: " + config.initialServer + " • Fallback: " + config.fallbackServer, NamedTextColor.GRAY));
                src.sendMessage(Component.text("Reload: ", NamedTextColor.YELLOW)
                        .append(Component.text("/velofallback reload ", NamedTextColor.GOLD))
                        .append(Component.text("or ", NamedTextColor.YELLOW))
                        .append(Component.text("/vfbr", NamedTextColor.GOLD))
                );
            }

            // Returning true lets every source see and run the command; only the reload branch
            // checks permissions, through canReload.
            @Override
            public boolean hasPermission(Invocation invocation) {
                // Keep visibility open. Enforce permission during execution with friendly errors.
                return true;
            }
        };

        // Register the long name with its short alias.
        CommandMeta meta = cm.metaBuilder("velofallback")
                .aliases("vfb")
                .build();
        // Registers "velofallback" with alias "vfb"; both reach execute with an alias other than
        // vfbr, so reload needs the "reload" argument.
        cm.register(meta, cmd);

        // Register the standalone reload command.
        CommandMeta reloadMeta = cm.metaBuilder("vfbr")
                .build();
        // Registered as a separate command rather than a third alias, so a bare "/vfbr" can be
        // detected through its alias.
        cm.register(reloadMeta, cmd);

    }

    /**
     * Checks run from broadest to narrowest, and the first grant returns true; the console is
     * accepted without any permission lookup.
     */
    private boolean canReload(CommandSource src) {
        // Console is allowed.
        if (src instanceof ConsoleCommandSource) {
            return true;
        }

        // Root/wildcard always allowed.
        if (src.hasPermission("*")) {
            return true;
        }

        // Plugin wildcard and admin permissions.
        if (src.hasPermission("velofallback.*")) {
            return true;
        }

        if (src.hasPermission("velofallback.admin")) {
            return true;
        }

        // Optional: accept LuckPerms "admin" permissions if allow_luckperms_admins_reload is on.
        boolean lpAdmin =
                src.hasPermission("velofallback.reload.lpadmin")
                        || src.hasPermission("luckperms.synceditor")
                        || src.hasPermission("luckperms.reloadconfig")
                        || src.hasPermission("luckperms.verbose")
                        || src.hasPermission("luckperms.applyedits");

        // Nodes from the lpAdmin and lpWildcard groups count only when
        // allow_luckperms_admins_reload is true; with it false, only "*", "velofallback.*",
        // "velofallback.admin" or the console can reload.
        boolean lpWildcard =
                src.hasPermission("luckperms.*")
                        || src.hasPermission("luckperms.*.*");

        if (config.allowLuckpermsAdminsReload && (lpAdmin || lpWildcard)) {
            return true;
        }

        // The denial is logged only when debug is on, and the log repeats the permission checks so
        // the values show what the source actually holds.
        if (config.debug) {
            String who = (src instanceof Player p) ? p.getUsername() : src.getClass().getSimpleName();
            logger.info("Reload denied for {} perms: velofallback.admin={} velofallback.*={} *={} lpAdmin={} lpWildcard={} allowLPAdmins={}",
                    who,
                    src.hasPermission("velofallback.admin"),
                    src.hasPermission("velofallback.*"),
                    src.hasPermission("*"),
                    lpAdmin,
                    lpWildcard,
                    config.allowLuckpermsAdminsReload
            );
        }

        return false;
    }

    /**
     * Any IOException here, including a failed copy, an unreadable file or invalid UTF-8, is
     * logged and replaced by Config.defaults(), so a broken file never leaves config null.
     */
    private Config loadConfig() {
        try {
            Files.createDirectories(dataDir);
            Path p = dataDir.resolve("config.toml");
            // On first run the bundled config.toml is copied out; CREATE_NEW fails if the file
            // appears between this check and the write, and that failure falls through to the
            // defaults.
            if (!Files.exists(p)) {
                try (InputStream in = VeloFallbackPlugin.class.getClassLoader().getResourceAsStream("config.toml")) {
                    if (in == null) {
                        throw new IOException("Missing embedded resource: config.toml");
                    }
                    Files.write(p, in.readAllBytes(), StandardOpenOption.CREATE_NEW);
                }
            }
            // Covers a directory or other non-file that happens to be named config.toml.
            if (!Files.isRegularFile(p)) {
                throw new IOException("Expected a file at " + p);
            }
            String raw = Files.readString(p, StandardCharsets.UTF_8);
            return Config.parseTomlLike(raw);
        } catch (IOException e) {
            logger.warn("Failed to load config.toml, using defaults.", e);
            return Config.defaults();
        }
    }

    /**
     * A read-only snapshot: no field is reassigned after construction, and a reload swaps in a
     * whole new instance.
     */
    private static final class Config {
        final String initialServer;
        final String fallbackServer;
        final List<String> fallbackTry;
        final boolean ignoreKicksFromInitial;
        final boolean overrideExistingRedirect;
        final boolean debug;
        final boolean allowLuckpermsAdminsReload;

        Config(String initialServer, String fallbackServer, List<String> fallbackTry,
               boolean ignoreKicksFromInitial, boolean overrideExistingRedirect, boolean debug,
               boolean allowLuckpermsAdminsReload) {
            this.initialServer = initialServer;
            this.fallbackServer = fallbackServer;
            this.fallbackTry = fallbackTry;
            this.ignoreKicksFromInitial = ignoreKicksFromInitial;
            this.overrideExistingRedirect = overrideExistingRedirect;
            this.debug = debug;
            this.allowLuckpermsAdminsReload = allowLuckpermsAdminsReload;
        }

        /**
         * Holds the same values that parseTomlLike uses for missing keys, so an empty file and a
         * failed load give equal settings.
         */
        static Config defaults() {
            return new Config("fakehub", "hub", List.of("hub", "fakehub"), true, true, false, true);
        }

        // Minimal parser for a TOML subset:
        // - key = "string"
        // - key = true/false
        // - key = ["a", "b"]
        static Config parseTomlLike(String raw) {
            Map<String, String> kv = new HashMap<>();
            // A "\r" left by CRLF line endings is removed by trim(); lines with no '=' are
            // skipped, so section headers such as [x] are ignored and keys are read as flat names.
            for (String line : raw.split("\n")) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) {
                    continue;
                }
                // eq <= 0 skips lines with no key, such as "= x"; the split is at the first '=',
                // so a value may contain '=' characters.
                int eq = t.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String k = t.substring(0, eq).trim();
                String v = t.substring(eq + 1).trim();
                // A key that appears again overwrites the earlier value, so the last occurrence
                // wins.
                kv.put(k, v);
            }
            // Missing keys get quoted defaults so they pass through the same unquote, parseBool
            // and parseStringArray path as values read from the file.
            String initial = unquote(kv.getOrDefault("initial_server", "\"fakehub\""));
            String fallback = unquote(kv.getOrDefault("fallback_server", "\"hub\""));
            boolean ignore = parseBool(kv.getOrDefault("ignore_kicks_from_initial", "true"));
            boolean overrideRedirect = parseBool(kv.getOrDefault("override_existing_redirect", "true"));
            boolean debug = parseBool(kv.getOrDefault("debug", "false"));
            boolean allowLuckPermsReload = parseBool(kv.getOrDefault("allow_luckperms_admins_reload", "true"));
            List<String> list = parseStringArray(kv.getOrDefault("fallback_try", "[\"hub\", \"fakehub\"]"));
            return new Config(initial, fallback, list, ignore, overrideRedirect, debug, allowLuckPermsReload);
        }

        /**
         * Case-insensitive: "TRUE", "1", "yes" and "Y" give true, while any other text, such as
         * "on" or a quoted "\"true\"", gives false.
         */
        private static boolean parseBool(String v) {
            String t = v.trim().toLowerCase(Locale.ROOT);
            return t.equals("true") || t.equals("1") || t.equals("yes") || t.equals("y");
        }

        /**
         * Strips one pair of matching outer quotes, either double or single; "\"\"" becomes an
         * empty string, and mismatched quotes such as "\"hub'" are left unchanged.
         */
        private static String unquote(String v) {
            String t = v.trim();
            // A lone quote character, such as the tail of a quoted name split at its comma, is
            // kept as it is.
            if (t.length() > 1 && ((t.startsWith("\"") && t.endsWith("\"")) || (t.startsWith("'") && t.endsWith("'")))) {
                return t.substring(1, t.length() - 1);
            }
            return t;
        }

        /**
         * Example: ["hub", 'lobby'] becomes "\"hub\", 'lobby'" without its brackets, is split into
         * two parts and unquoted to [hub, lobby].
         */
        private static List<String> parseStringArray(String v) {
            String t = v.trim();
            // A value not wrapped in brackets, such as a bare "hub", gives an empty list, so only
            // fallback_server remains as a candidate.
            if (!t.startsWith("[") || !t.endsWith("]")) {
                return List.of();
            }
            t = t.substring(1, t.length() - 1).trim();
            if (t.isEmpty()) {
                return List.of();
            }
            List<String> out = new ArrayList<>();
            for (String part : t.split(",")) {
                String s = unquote(part.trim());
                // Empty parts, as from a trailing comma in ["hub",] or from "", are dropped.
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
            return out;
        }
    }
}
