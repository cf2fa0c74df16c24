/*
 * Each test enables a newly built plugin instance whose table name comes from the clock, drives it
 * through StandInServer's join, say and quit helpers and hand-made events, then checks player
 * state, received text, the YAML inventory backup and the database row. start() runs once: it
 * enables a plugin given as a lambda returning floodgate, then opens the shared connection. Every
 * test calls enable() first, since msg(), backups() and tearDown() read the field plugin that it
 * sets. tearDown() disables every instance made, empties the online list, deletes the backup file
 * and drops the table, so no state reaches the next test.
 */
import static org.bukkit.Material.*;
import static org.bukkit.potion.PotionEffectType.BLINDNESS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.sql.*;
import java.util.*;
import java.util.stream.Stream;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.*;
import org.bukkit.event.Event;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.*;
import org.mindrot.jbcrypt.BCrypt;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

// The jobs of JOBS.md through the stand-in server, on MariaDB, each test on its own table.
class MainTest {
    /**
     * Both are compared with ItemStack.equals on type and amount, so stacks rebuilt from YAML or
     * handed back by the plugin count as equal.
     */
    static final ItemStack GEMS = new ItemStack(DIAMOND, 3), HELMET = new ItemStack(IRON_HELMET, 1);
    /**
     * The spawn expected under the default auth-spawn settings is the centre of block 0,64,0 in
     * world, while the world's own spawn is that block's corner.
     */
    static final Location HERE = new Location(Bukkit.getWorld("world"), 0.5, 64, 0.5, 0, 0);
    /**
     * JUnit makes a new instance for each test method, so each test gets a new name, and tearDown
     * drops that table.
     */
    final String table = "test_" + System.nanoTime();
    /**
     * Holds every instance enable() made, second ones included, so tearDown can disable them all.
     */
    final List<JavaPlugin> plugins = new ArrayList<>();
    JavaPlugin plugin;
    /**
     * Opened once in start() and used by column() and tearDown() in all tests.
     */
    static Connection db;

    @BeforeAll
    static void start() throws Exception {
        Bukkit.getPluginManager().enablePlugin(() -> "floodgate");
        db = DriverManager.getConnection("jdbc:mysql://localhost/emma", "emma", "emma");
    }

    /**
     * The settings go into the in-memory config after saveDefaultConfig, with mysql.table first so
     * key can still override it, as databaseErrorOnJoinKicks does with a bad name; create() also
     * makes this instance the one StandInServer sends commands to.
     */
    void enable(String key, Object value) throws Exception {
        plugins.add(plugin = StandInServer.create());
        plugin.saveDefaultConfig();
        plugin.getConfig().set("mysql.table", table);
        plugin.getConfig().set(key, value);
        // Removing config.yml from disk means the file check in
        // enableWritesFilesCreatesTableAndReadsAuthSpawn passes only if enabling writes it again.
        new File(plugin.getDataFolder(), "config.yml").delete();
        Bukkit.getPluginManager().enablePlugin(plugin);
    }

    void enable() throws Exception {
        // Setting mysql.table again to the same value adds no setting beyond the table.
        enable("mysql.table", table);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Disabling comes first, so the plugin still finds its players online when it hands items
        // back or kicks.
        plugins.forEach(Bukkit.getPluginManager()::disablePlugin);
        Bukkit.getOnlinePlayers().clear();
        // Uses the last instance's data folder; removing the file keeps one test's backups from
        // being handed back in another.
        backups().delete();
        // IF EXISTS covers a test where this table was never made, such as the one that sets a bad
        // table name.
        db.createStatement().execute("DROP TABLE IF EXISTS " + table);
    }

    /**
     * Returns the first selected value of the row whose last_name is name, or null when there is
     * no such row; expression and name go into the SQL text as written, so expression may combine
     * columns, as the CONCAT_WS calls do.
     */
    String column(String name, String expression) throws Exception {
        try (ResultSet rs = db.createStatement().executeQuery("SELECT " + expression + " FROM " + table + " WHERE last_name='" + name + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Builds the plain text a player records for a configured message: the prefix and message are
     * parsed together as MiniMessage and serialized as plain text, as Player.receive does; prefix
     * "<b>P</b> " with "<red>Hello <bold>there" gives "P Hello there".
     */
    String msg(String key) {
        return PlainTextComponentSerializer.plainText().serialize(MiniMessage.miniMessage().deserialize(
                plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages." + key)));
    }

    File backups() {
        return new File(plugin.getDataFolder(), "inventory_backups.yml");
    }

    static Player join(String name) {
        return StandInServer.join(StandInServer.player(name, "127.0.0.1", null));
    }

    /**
     * The items are placed before the join events, so the plugin's join handling finds them; armor
     * index 3 is the helmet in Bukkit's boots-to-helmet order.
     */
    static Player joinWithItems() {
        Player p = StandInServer.player("Alex", "127.0.0.1", null);
        p.getInventory().setContents(new ItemStack[] {GEMS});
        p.getInventory().setArmorContents(new ItemStack[] {null, null, null, HELMET});
        return StandInServer.join(p);
    }

    /**
     * Checks storage slot 0 and the helmet slot against the originals, as they must be after the
     * plugin hands the items back.
     */
    static void assertItems(Player p) {
        assertEquals(List.of(GEMS, HELMET), List.of(p.getInventory().getContents()[0], p.getInventory().getArmorContents()[3]));
    }

    /**
     * Clears received first, so the returned list holds only what this text caused; it is the
     * player's live list, so later messages also appear in it.
     */
    static List<String> run(Player p, String text) {
        p.received.clear();
        StandInServer.say(p, text);
        return p.received;
    }

    /**
     * call() waits for pending scheduled tasks before the flag is read.
     */
    static boolean cancelled(Event e) {
        return StandInServer.call(e).isCancelled();
    }

    @Test
    void enableWritesFilesCreatesTableAndReadsAuthSpawn() throws Exception {
        enable();
        assertTrue(new File(plugin.getDataFolder(), "config.yml").exists() && backups().exists());
        Player p = join("Alex");
        // The event starts with a null location, so the location found after the call comes from
        // the plugin; the default settings give HERE.
        assertEquals(HERE, StandInServer.call(new PlayerSpawnLocationEvent(p, null)).getSpawnLocation());
        Bukkit.getPluginManager().disablePlugin(plugin);
        // With a world name that does not exist, the plugin falls back to the world's own spawn,
        // 0, 64, 0.
        enable("auth-spawn.world", "nowhere");
        assertEquals(HERE.world().getSpawnLocation(), StandInServer.call(new PlayerSpawnLocationEvent(p, null)).getSpawnLocation());
    }

    @Test
    void joinHidesInventoryAndLogsInFromLastIp() throws Exception {
        enable();
        Player alex = joinWithItems();
        assertEquals(GameMode.ADVENTURE, alex.getGameMode());
        assertTrue(alex.hasPotionEffect(BLINDNESS));
        // While not logged in, storage slot 0 and the helmet slot are empty, and the stack from
        // slot 0 is in the backup file under the UUID's inv list.
        assertEquals(Arrays.asList(null, null), Arrays.asList(alex.getInventory().getContents()[0], alex.getInventory().getArmorContents()[3]));
        assertEquals(GEMS, YamlConfiguration.loadConfiguration(backups()).getList(alex.getUniqueId() + ".inv").get(0));
        assertTrue(alex.received.contains(msg("register-prompt")));
        // StandInServer broadcasts this default join text unless a handler clears or changes it,
        // so its absence shows that the plugin did one of the two.
        assertFalse(alex.received.contains("Alex joined the game"));
        run(alex, "/register secret");
        StandInServer.quit(alex);
        // The rejoin comes from the IP stored at register, which is enough to log in without a
        // password.
        assertTrue(join("Alex").received.contains(msg("ip-auto-login")));
    }

    @Test
    void registerWritesRowAndLogsIn() throws Exception {
        enable();
        Player alex = joinWithItems();
        assertTrue(run(alex, "/register secret").contains(msg("register-success")));
        // The UUID without dashes, the form the test expects in unique_id and mojang_id.
        String id = alex.getUniqueId().toString().replace("-", "");
        assertEquals(id + " " + id + " 1 127.0.0.1 1", column("Alex",
                "CONCAT_WS(' ', unique_id, mojang_id, bedrock_id IS NULL, last_ip, last_seen IS NOT NULL AND creation_date IS NOT NULL)"));
        // The password column holds a BCrypt hash of secret, not the text itself.
        assertTrue(BCrypt.checkpw("secret", column("Alex", "password")));
        assertFalse(alex.hasPotionEffect(BLINDNESS));
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertItems(alex);
    }

    @Test
    void loginAnswersEachCaseAndUpdatesRow() throws Exception {
        enable();
        Player alex = join("Alex");
        // The usage lines are fixed text, not config messages, and /login with two words also
        // counts as wrong usage.
        assertTrue(run(alex, "/register").contains("Usage: /register <password>"));
        assertTrue(run(alex, "/login a b").contains("Usage: /login <password>"));
        assertTrue(run(alex, "/login secret").contains(msg("not-registered")));
        run(alex, "/register secret");
        assertTrue(run(alex, "/login secret").contains("You are already logged in."));
        StandInServer.quit(alex);
        Player back = StandInServer.join(new Player("Alexa", alex.getUniqueId(), new InetSocketAddress("127.0.0.2", 1)));
        assertTrue(back.received.contains(msg("login-prompt")));
        assertTrue(run(back, "/register secret").contains(msg("already-registered")));
        assertTrue(run(back, "/login wrong").contains(msg("wrong-password")));
        assertTrue(run(back, "/login secret").contains(msg("login-success")));
        // The row is found under last_name Alexa, so login stored the new name as well as the new
        // IP.
        assertEquals("127.0.0.2", column("Alexa", "last_ip"));
    }

    /**
     * Fires eleven events in this order and returns each cancel flag: chat, a step from x 0.5 to
     * 1.5 (block 0 to block 1), a turn from yaw 0 to 90 in the same block, the /spawn command,
     * interact, inventory click, drop, damage to the player, damage the player deals (the first
     * constructor argument is the damager), block break and block place.
     */
    static List<Boolean> lockable(Player p) {
        return Stream.of(new AsyncChatEvent(p), new PlayerMoveEvent(p, HERE, new Location(null, 1.5, 64, 0.5, 0, 0)),
                new PlayerMoveEvent(p, HERE, new Location(null, 0.5, 64, 0.5, 90, 0)), new PlayerCommandPreprocessEvent(p, "/spawn"),
                new PlayerInteractEvent(p), new InventoryClickEvent(p), new PlayerDropItemEvent(p), new EntityDamageEvent(p),
                new EntityDamageByEntityEvent(p, new Entity()), new BlockBreakEvent(p), new BlockPlaceEvent(p)).map(MainTest::cancelled).toList();
    }

    @Test
    void lockDownUntilLogin() throws Exception {
        enable();
        Player alex = join("Alex");
        alex.received.clear();
        assertEquals(Collections.nCopies(11, true), lockable(alex));
        // Of the eleven blocked actions, exactly two send the login prompt.
        assertEquals(2, Collections.frequency(alex.received, msg("login-prompt")));
        run(alex, "/register secret");
        assertEquals(Collections.nCopies(11, false), lockable(alex));
    }

    @Test
    void titleRemindsOnlyPlayersNotLoggedIn() throws Exception {
        enable();
        Player alex = join("Alex");
        Player bob = join("Bob");
        run(bob, "/register secret");
        bob.received.clear();
        // Waiting just over a second lets a timer of the plugin fire; the expected text follows
        // Player.showTitle, title then " / " then subtitle.
        Thread.sleep(1100);
        assertTrue(alex.received.contains("title Authentication Required / Please /login or /register"));
        // Bob, already logged in, must get nothing in that time.
        assertEquals(List.of(), bob.received);
    }

    @Test
    void quitBeforeLoginGivesItemsBackAndLoginIsForgotten() throws Exception {
        enable();
        Player alex = joinWithItems();
        // Quitting before login puts the items back on the same Player object.
        StandInServer.quit(alex);
        assertItems(alex);
        Player bob = join("Bob");
        run(bob, "/register secret");
        StandInServer.quit(bob);
        assertTrue(cancelled(new AsyncChatEvent(StandInServer.join(StandInServer.player("Bob", "127.0.0.2", null)))));
    }

    @Test
    void disableGivesItemsBackAndKicksThoseNotLoggedIn() throws Exception {
        enable();
        Player alex = joinWithItems();
        Player bob = join("Bob");
        run(bob, "/register secret");
        Bukkit.getPluginManager().disablePlugin(plugin);
        assertItems(alex);
        assertTrue(alex.received.contains("kick Server reloading, please rejoin."));
        // kick() takes Alex off the online list, so only Bob, who was logged in, remains.
        assertEquals(List.of(bob), Bukkit.getOnlinePlayers());
    }

    @Test
    void newInstanceGivesItemsBackFromDisk() throws Exception {
        enable();
        Player alex = joinWithItems();
        // A second instance is enabled without disabling the first.
        enable();
        // The new Alex has the same UUID, derived from the name, but an empty inventory, so the
        // items he holds after register can only come from the backup file, and his entry is then
        // removed.
        alex = join("Alex");
        run(alex, "/register secret");
        assertItems(alex);
        assertFalse(YamlConfiguration.loadConfiguration(backups()).contains(alex.getUniqueId().toString()));
    }

    @Test
    void bedrockPlayerRegistersByXuidAndLogsInOnJoin() throws Exception {
        enable();
        // With a XUID the UUID is built from it, which makes this a Bedrock player.
        Player steve = StandInServer.join(StandInServer.player("Steve", "127.0.0.1", "2535400000000001"));
        run(steve, "/register secret");
        // Bedrock rows hold the XUID in bedrock_id and leave mojang_id null.
        assertEquals("2535400000000001 1", column("Steve", "CONCAT_WS(' ', bedrock_id, mojang_id IS NULL)"));
        StandInServer.quit(steve);
        // Rejoining from another IP still arrives in survival mode, so the Bedrock player is
        // logged in on join without a password.
        assertEquals(GameMode.SURVIVAL, StandInServer.join(StandInServer.player("Steve", "127.0.0.2", "2535400000000001")).getGameMode());
    }

    @Test
    void databaseErrorOnJoinKicks() throws Exception {
        // A table name with a space makes the plugin's SQL fail when a player joins.
        enable("mysql.table", "bad table");
        assertTrue(join("Alex").received.contains("kick Database error."));
    }

    @Test
    void messagesComeFromConfigAsMiniMessage() throws Exception {
        enable("messages.register-prompt", "<red>Hello <bold>there");
        // Set after enabling, so the plugin must read the prefix when each message is sent.
        plugin.getConfig().set("messages.prefix", "<b>P</b> ");
        assertTrue(join("Alex").received.contains("P Hello there"));
    }

    @Test
    void tabCompletionSuggestsNothing() throws Exception {
        enable();
        for (String name : List.of("login", "register")) {
            // Both commands suggest nothing even for a partial argument; each pass joins another
            // player named Alex.
            assertEquals(List.of(), plugin.getCommand(name).tabComplete(join("Alex"), name, new String[] {"se"}));
        }
    }
}
