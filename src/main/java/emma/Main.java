/*
 * Holds every joining player behind a password check stored in a MySQL table, and keeps their
 * items off them until they pass it. On join the player is placed at the auth spawn. Their
 * inventory and armor are copied to memory and to a YAML file, then cleared. An async lookup by
 * hyphen-free UUID or Bedrock XUID then logs them in automatically (Floodgate auto-login or a
 * matching last IP), or asks them to /login or /register. Until their UUID enters
 * authenticatedUsers, LOWEST-priority handlers cancel their actions and a repeating title nags
 * them. completeLogin marks them authenticated on the player's scheduler, restores the saved items
 * and records name, IP and time asynchronously.
 */
package emma;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.geysermc.floodgate.api.FloodgateApi;
import org.jetbrains.annotations.NotNull;
import org.mindrot.jbcrypt.BCrypt;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

public class Main extends JavaPlugin implements Listener, TabExecutor {

    /**
     * One JDBC connection shared by every async task; join, register and login call connect()
     * again when it is null or closed, but the update in completeLogin does not.
     */
    private Connection connection;
    /**
     * Concurrent because it is read from the async chat handler and async tasks, and written from
     * player-scheduler tasks; membership is the single test every guard handler uses.
     */
    private final Set<UUID> authenticatedUsers = ConcurrentHashMap.newKeySet();

    // Inventory Backups
    private final Map<UUID, ItemStack[]> inventoryCache = new ConcurrentHashMap<>();
    /**
     * Filled and emptied together with inventoryCache: both are put in captureAndHideInventory and
     * removed in restoreInventory and onQuit.
     */
    private final Map<UUID, ItemStack[]> armorCache = new ConcurrentHashMap<>();

    /**
     * True only when the config flag is set and a plugin named floodgate is loaded; isBedrock
     * checks it first, so FloodgateApi is never touched otherwise.
     */
    private boolean floodgateEnabled;
    /**
     * Only consulted after isBedrock is true, so it has no effect unless floodgateEnabled is also
     * true.
     */
    private boolean floodgateAutoLogin;
    /**
     * Read from config with default users and concatenated into every SQL string below.
     */
    private String table;
    /**
     * Spawn point forced on every joining player by onSpawnLocation, whether or not they will be
     * auto-logged in.
     */
    private Location authLocation;

    // File for inventory backups
    private File backupFile;
    /**
     * In-memory copy of inventory_backups.yml, whose top-level keys are UUID strings each holding
     * inv and armor lists; it is written back to disk after every change.
     */
    private FileConfiguration backupConfig;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Initialize Inventory Backup File
        backupFile = new File(getDataFolder(), "inventory_backups.yml");
        // A failed create is only logged, and loading below goes ahead regardless.
        if (!backupFile.exists()) {
            try {
                if (backupFile.createNewFile()) {
                    getLogger().info("Created inventory_backups.yml");
                }
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Could not create backup file", e);
            }
        }
        // Loaded once at enable, so entries left by a crash stay here until that player's next
        // join or restore.
        backupConfig = YamlConfiguration.loadConfiguration(backupFile);

        table = getConfig().getString("mysql.table", "users");

        String worldName = getConfig().getString("auth-spawn.world");
        // A missing world name, or a name with no loaded world, falls back to the spawn of the
        // first loaded world.
        World world = (worldName != null) ? Bukkit.getWorld(worldName) : null;

        if (world != null) {
            authLocation = new Location(world,
                    getConfig().getDouble("auth-spawn.x"),
                    getConfig().getDouble("auth-spawn.y"),
                    getConfig().getDouble("auth-spawn.z"),
                    (float) getConfig().getDouble("auth-spawn.yaw"),
                    (float) getConfig().getDouble("auth-spawn.pitch")
            );
        } else {
            authLocation = Bukkit.getWorlds().getFirst().getSpawnLocation();
            getLogger().warning("Auth spawn location invalid! Using world spawn.");
        }

        // Runs before the listeners are registered, so the first join normally finds an open
        // connection; an SQL failure is only logged, and the join, register and login paths retry.
        connect();

        floodgateEnabled = getConfig().getBoolean("floodgate.enabled") && Bukkit.getPluginManager().getPlugin("floodgate") != null;
        floodgateAutoLogin = getConfig().getBoolean("floodgate.auto-login");

        if (floodgateEnabled) {
            getLogger().info("Floodgate detected, Bedrock support enabled.");
        }

        // The plugin itself serves as both the event listener and the executor for both commands.
        Bukkit.getPluginManager().registerEvents(this, this);
        Objects.requireNonNull(getCommand("login")).setExecutor(this);
        Objects.requireNonNull(getCommand("register")).setExecutor(this);

        // Global scheduler, running every second (20 ticks)
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, (task) -> sendTitleTask(), 1L, 20L);
    }

    @Override
    public void onDisable() {
        // Errors while closing are swallowed so the restore loop below still runs.
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (Exception ignored) {}

        // Restore logic for online players
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players who never authenticated still have their items hidden, so they get them back
            // from the cache or from disk before being kicked.
            if (!isAuthenticated(p)) {
                restoreInventory(p);
                p.kick(Component.text("Server reloading, please rejoin.", NamedTextColor.RED));
            }
        }
    }

    private void connect() {
        try {
            // A missing host or database throws NullPointerException, which the SQLException catch
            // does not cover, so it propagates to the caller.
            String host = Objects.requireNonNull(getConfig().getString("mysql.host"), "MySQL host not set!");
            int port = getConfig().getInt("mysql.port");
            String database = Objects.requireNonNull(getConfig().getString("mysql.database"), "MySQL database not set!");
            String user = getConfig().getString("mysql.user");
            String pass = getConfig().getString("mysql.pass");

            String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=false&autoReconnect=true";
            connection = DriverManager.getConnection(url, user, pass);
            getLogger().info("Connected to MySQL.");

            try (Statement s = connection.createStatement()) {
                // Table Schema
                String sql = "CREATE TABLE IF NOT EXISTS " + table + " (" +
                        "ai INT AUTO_INCREMENT PRIMARY KEY, " +
                        "last_name VARCHAR(16), " +
                        "unique_id VARCHAR(32), " +
                        "mojang_id VARCHAR(32), " +
                        "bedrock_id VARCHAR(64), " +
                        "password VARCHAR(255), " +
                        "last_ip VARCHAR(45), " +
                        "last_seen TIMESTAMP, " +
                        "creation_date TIMESTAMP, " +
                        "email_verified INT DEFAULT 0" +
                        ")";
                s.executeUpdate(sql);
            }
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Could not connect to MySQL!", e);
        }
    }

    private boolean isBedrock(Player p) {
        return floodgateEnabled && FloodgateApi.getInstance().isFloodgatePlayer(p.getUniqueId());
    }

    private String getBedrockId(Player p) {
        if (!isBedrock(p)) return null;
        // Returns the Xbox user id that register stores in bedrock_id and that the lookups match
        // on.
        return FloodgateApi.getInstance().getPlayer(p.getUniqueId()).getXuid();
    }

    private String getPlayerIp(Player p) {
        InetSocketAddress address = p.getAddress();
        // Returns null when no address is known; callers store an empty string instead, and
        // onJoin's equals check cannot match a null current address.
        if (address == null || address.getAddress() == null) {
            return null;
        }
        return address.getAddress().getHostAddress();
    }

    private boolean isAuthenticated(Player p) {
        return authenticatedUsers.contains(p.getUniqueId());
    }

    // --- Inventory logic (Memory + Disk) ---

    private void captureAndHideInventory(Player p) {
        // Only onJoin calls this. Both copies are written before the inventory is cleared, so a
        // stop before login leaves the items recoverable from disk.
        UUID uuid = p.getUniqueId();
        // Give back a backup left on disk by a crash before taking a new one
        if (backupConfig.contains(uuid.toString())) restoreInventory(p);

        // Get Items
        ItemStack[] contents = p.getInventory().getContents();
        ItemStack[] armor = p.getInventory().getArmorContents();

        // Cache in Memory (Fast access)
        inventoryCache.put(uuid, contents);
        armorCache.put(uuid, armor);

        // Save to Disk (Safety against crash)
        String path = uuid.toString();
        // The arrays are serialized as YAML lists, which restoreInventory reads back with getList.
        backupConfig.set(path + ".inv", contents);
        backupConfig.set(path + ".armor", armor);
        try {
            // Saves the whole file synchronously on each call.
            backupConfig.save(backupFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Failed to save backup inventory to disk", e);
        }

        // Clear Player Inventory
        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
        p.updateInventory(); // Sync to client immediately
    }

    private void restoreInventory(Player p) {
        // Prefers the memory copy, uses disk only when memory has none, and deletes the disk entry
        // in either case; callers are completeLogin, onQuit, onDisable and
        // captureAndHideInventory.
        UUID uuid = p.getUniqueId();
        String path = uuid.toString();

        ItemStack[] contentToRestore = null;
        ItemStack[] armorToRestore = null;

        // Try Memory first
        if (inventoryCache.containsKey(uuid)) {
            // Removing rather than reading means a second call finds nothing and leaves the
            // current inventory alone.
            contentToRestore = inventoryCache.remove(uuid);
            armorToRestore = armorCache.remove(uuid);
        }
        // If not memory (e.g. server restart), try Disk
        else if (backupConfig.contains(path)) {
            List<?> invList = backupConfig.getList(path + ".inv");
            if (invList != null) contentToRestore = invList.toArray(new ItemStack[0]);

            List<?> armorList = backupConfig.getList(path + ".armor");
            if (armorList != null) armorToRestore = armorList.toArray(new ItemStack[0]);
        }

        // Clean up disk entry
        if (backupConfig.contains(path)) {
            // Setting the UUID path to null drops both its inv and armor children at once.
            backupConfig.set(path, null);
            try {
                backupConfig.save(backupFile);
            } catch (IOException e) {
                getLogger().log(Level.SEVERE, "Failed to clear backup from disk", e);
            }
        }

        // Apply Items
        if (contentToRestore != null) {
            p.getInventory().setContents(contentToRestore);
        }
        if (armorToRestore != null) {
            p.getInventory().setArmorContents(armorToRestore);
        }
        p.updateInventory();
    }

    // --- Events ---

    @EventHandler(priority = EventPriority.LOWEST)
    public void onSpawnLocation(PlayerSpawnLocationEvent e) {
        // LOWEST runs first, so listeners at higher priorities can still replace this location.
        e.setSpawnLocation(authLocation);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        UUID uuid = p.getUniqueId();

        // Safety: Hide inventory immediately
        captureAndHideInventory(p);

        // Blindness lasts 999999 ticks, about 13.9 hours at 20 ticks per second, with amplifier 1
        // and no particles; completeLogin removes it.
        p.setGameMode(GameMode.ADVENTURE);
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 999999, 1, false, false));

        e.joinMessage(null);

        // The query runs off the main thread; player changes from here go through completeLogin or
        // the player's own scheduler.
        Bukkit.getAsyncScheduler().runNow(this, (task) -> {
            try {
                if (connection == null || connection.isClosed()) connect();

                String sql = "SELECT * FROM " + table + " WHERE unique_id=? OR bedrock_id=?";
                PreparedStatement ps = connection.prepareStatement(sql);
                // The hyphen-free form matches what register stores in unique_id.
                ps.setString(1, uuid.toString().replace("-", ""));
                // For Java players this binds SQL NULL, and bedrock_id=NULL never matches in SQL,
                // so only the UUID clause can find their row.
                ps.setString(2, (isBedrock(p)) ? getBedrockId(p) : null);

                ResultSet rs = ps.executeQuery();

                if (rs.next()) {
                    String lastIp = rs.getString("last_ip");
                    String currentIpStr = getPlayerIp(p);

                    // Bedrock auto-login skips the IP comparison and sends no message.
                    if (isBedrock(p) && floodgateAutoLogin) {
                        completeLogin(p, rs.getInt("ai"));
                        return;
                    }

                    // Auto-login only when the stored last IP equals the current one; an empty
                    // stored value never matches, because getPlayerIp returns either null or a
                    // non-empty address.
                    if (lastIp != null && lastIp.equals(currentIpStr)) {
                        completeLogin(p, rs.getInt("ai"));
                        sendMessage(p, "ip-auto-login");
                    } else {
                        sendMessage(p, "login-prompt");
                    }
                } else {
                    sendMessage(p, "register-prompt");
                }
            } catch (SQLException ex) {
                getLogger().log(Level.SEVERE, "Database error on join", ex);

                // The kick runs on the player's scheduler because this code is on an async thread.
                p.getScheduler().run(this, t -> {
                    p.kick(Component.text("Database error.", NamedTextColor.RED));
                }, null);
            }
        });
    }

    @EventHandler
    public void onQuit(@NotNull PlayerQuitEvent e) {
        // If they log out without logging in, restore their inventory immediately
        if (!isAuthenticated(e.getPlayer())) {
            // Must run before the cache removals below, because restoreInventory reads
            // inventoryCache first.
            restoreInventory(e.getPlayer());
        }
        // Dropping the UUID means a rejoin goes through the lookup again; authenticated players'
        // cache entries were already consumed by completeLogin.
        authenticatedUsers.remove(e.getPlayer().getUniqueId());
        inventoryCache.remove(e.getPlayer().getUniqueId());
        armorCache.remove(e.getPlayer().getUniqueId());
    }

    private void sendTitleTask() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Sent each second by the repeating task from onEnable to anyone not yet
            // authenticated.
            if (!isAuthenticated(p)) {
                Title title = Title.title(
                        Component.text("Authentication Required", NamedTextColor.RED),
                        Component.text("Please /login or /register", NamedTextColor.YELLOW),
                        Title.Times.times(Duration.ZERO, Duration.ofMillis(1500), Duration.ofMillis(500))
                );
                p.showTitle(title);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(@NotNull AsyncChatEvent e) {
        // AsyncChatEvent fires off the main thread, which the concurrent set allows.
        if (!isAuthenticated(e.getPlayer())) {
            e.setCancelled(true);
            sendMessage(e.getPlayer(), "login-prompt");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMove(@NotNull PlayerMoveEvent e) {
        if (!isAuthenticated(e.getPlayer())) {
            // Position changes inside the same block pass; leaving the block or turning the head
            // is cancelled.
            if (e.hasChangedBlock() || e.hasChangedOrientation()) {
                e.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandPreprocess(@NotNull PlayerCommandPreprocessEvent e) {
        if (isAuthenticated(e.getPlayer())) return;
        // Lower-casing lets /LOGIN or /Register through; any command starting with those prefixes
        // is allowed.
        String msg = e.getMessage().toLowerCase();
        if (!msg.startsWith("/login") && !msg.startsWith("/register")) {
            e.setCancelled(true);
            sendMessage(e.getPlayer(), "login-prompt");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(@NotNull PlayerInteractEvent e) {
        if (!isAuthenticated(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(@NotNull InventoryClickEvent e) {
        // Only Player clickers are checked; other clicker types pass.
        if (e.getWhoClicked() instanceof Player p) {
            if (!isAuthenticated(p)) e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onItemDrop(@NotNull PlayerDropItemEvent e) {
        if (!isAuthenticated(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(@NotNull EntityDamageEvent e) {
        // Protects unauthenticated players from any damage; EntityDamageByEntityEvent is a
        // subclass, so this handler also sees those events.
        if (e.getEntity() instanceof Player p) {
            if (!isAuthenticated(p)) e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAttack(@NotNull EntityDamageByEntityEvent e) {
        // Stops unauthenticated players from damaging others, whatever the victim is.
        if (e.getDamager() instanceof Player p) {
            if (!isAuthenticated(p)) e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(@NotNull BlockBreakEvent e) {
        if (!isAuthenticated(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(@NotNull BlockPlaceEvent e) {
        if (!isAuthenticated(e.getPlayer())) e.setCancelled(true);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // Non-player senders fall through to return true with no output.
        if (sender instanceof Player p) {
            if (isAuthenticated(p)) {
                p.sendMessage(Component.text("You are already logged in.", NamedTextColor.GREEN));
                return true;
            }

            // getName is the registered command name, so aliases of the command still match.
            if (cmd.getName().equalsIgnoreCase("register")) {
                // Exactly one argument is required, so a password containing spaces gets the usage
                // message.
                if (args.length != 1) {
                    p.sendMessage(Component.text("Usage: /register <password>", NamedTextColor.RED));
                    return true;
                }
                // Database work and BCrypt hashing run on the async scheduler, not the calling
                // thread.
                Bukkit.getAsyncScheduler().runNow(this, (task) -> register(p, args[0]));
                return true;
            }

            if (cmd.getName().equalsIgnoreCase("login")) {
                if (args.length != 1) {
                    p.sendMessage(Component.text("Usage: /login <password>", NamedTextColor.RED));
                    return true;
                }
                Bukkit.getAsyncScheduler().runNow(this, (task) -> login(p, args[0]));
                return true;
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        return List.of();
    }

    private void register(@NotNull Player p, String password) {
        try {
            if (connection == null || connection.isClosed()) connect();
            String uuidStr = p.getUniqueId().toString().replace("-", "");
            String bedrockId = (isBedrock(p)) ? getBedrockId(p) : null;

            // Refuses to insert a second row when one already matches this UUID or XUID.
            PreparedStatement check = connection.prepareStatement("SELECT * FROM " + table + " WHERE unique_id=? OR bedrock_id=?");
            check.setString(1, uuidStr);
            check.setString(2, bedrockId);
            ResultSet rs = check.executeQuery();

            if (rs.next()) {
                sendMessage(p, "already-registered");
                return;
            }

            // Cost 10 means 2^10 = 1024 rounds of key setup per hash, and checkpw repeats that
            // work at login.
            String hash = BCrypt.hashpw(password, BCrypt.gensalt(10));

            PreparedStatement ps = connection.prepareStatement("INSERT INTO " + table + " (last_name, unique_id, mojang_id, bedrock_id, password, last_ip, last_seen, creation_date, email_verified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, p.getName());
            ps.setString(2, uuidStr);
            // mojang_id is filled only for Java players, while unique_id holds the UUID for both
            // kinds.
            ps.setString(3, (isBedrock(p) ? null : uuidStr));
            ps.setString(4, bedrockId);
            ps.setString(5, hash);

            String ip = getPlayerIp(p);
            ps.setString(6, ip != null ? ip : "");

            ps.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
            ps.setTimestamp(8, Timestamp.valueOf(LocalDateTime.now()));
            ps.executeUpdate();

            // ai stays 0 when the driver returns no generated key, and completeLogin's UPDATE then
            // uses that 0.
            ResultSet keys = ps.getGeneratedKeys();
            int ai = 0;
            if (keys.next()) ai = keys.getInt(1);

            // The success message is sent right away, possibly before the scheduled login steps
            // have run.
            completeLogin(p, ai);
            sendMessage(p, "register-success");

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Registration failed", e);
            p.sendMessage(Component.text("Registration failed.", NamedTextColor.RED));
        }
    }

    private void login(@NotNull Player p, String password) {
        try {
            if (connection == null || connection.isClosed()) connect();
            String uuidStr = p.getUniqueId().toString().replace("-", "");
            String bedrockId = (isBedrock(p)) ? getBedrockId(p) : null;

            PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + table + " WHERE unique_id=? OR bedrock_id=?");
            ps.setString(1, uuidStr);
            ps.setString(2, bedrockId);
            ResultSet rs = ps.executeQuery();

            if (!rs.next()) {
                sendMessage(p, "not-registered");
                return;
            }

            // checkpw hashes the entered password with the salt stored in the hash and compares
            // the result.
            if (BCrypt.checkpw(password, rs.getString("password"))) {
                completeLogin(p, rs.getInt("ai"));
                sendMessage(p, "login-success");
            } else {
                sendMessage(p, "wrong-password");
            }

        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Login failed", e);
            p.sendMessage(Component.text("Login failed.", NamedTextColor.RED));
        }
    }

    private void completeLogin(Player p, int dbId) {
        // May be called from async threads; state changes run on the player's scheduler, and the
        // null retired callback means nothing runs if the player is already gone.
        p.getScheduler().run(this, (task) -> {
            authenticatedUsers.add(p.getUniqueId());
            p.removePotionEffect(PotionEffectType.BLINDNESS);
            p.setGameMode(GameMode.SURVIVAL);

            // Consumes the memory cache entry, so a later onQuit finds nothing to restore and
            // leaves the inventory untouched.
            restoreInventory(p);

            // The UPDATE returns to the async scheduler to keep SQL off the player's thread; it
            // matches the row by the ai passed in.
            Bukkit.getAsyncScheduler().runNow(this, (t) -> {
                try {
                    PreparedStatement ps = connection.prepareStatement("UPDATE " + table + " SET last_name=?, last_ip=?, last_seen=? WHERE ai=?");
                    ps.setString(1, p.getName());

                    String ip = getPlayerIp(p);
                    ps.setString(2, ip != null ? ip : "");

                    ps.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                    ps.setInt(4, dbId);
                    ps.executeUpdate();
                } catch (SQLException e) {
                    getLogger().log(Level.SEVERE, "Failed to update user login in DB", e);
                }
            });
        }, null);
    }

    private void sendMessage(@NotNull Player p, String key) {
        String prefix = getConfig().getString("messages.prefix", "");
        // A missing key reads as an empty string; the prefix and message are joined and parsed as
        // MiniMessage, so <gray>[Auth] followed by <red>Wrong password shows a gray prefix and red
        // text.
        String msg = getConfig().getString("messages." + key, "");
        p.sendMessage(MiniMessage.miniMessage().deserialize(prefix + msg));
    }
}
