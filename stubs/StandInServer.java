// Stand-in for the server's part. Reads "join NAME IP [XUID]", "NAME TEXT" (chat or /command), "quit NAME", "stop".

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    public static JavaPlugin plugin;

    public static JavaPlugin create() throws ReflectiveOperationException {
        Map<String, String> description = new Yaml().load(StandInServer.class.getResourceAsStream("/plugin.yml"));
        return plugin = (JavaPlugin) Class.forName(description.get("main")).getConstructor().newInstance();
    }

    public static <E extends Event> E call(E event) {
        Bukkit.getPluginManager().callEvent(event);
        ScheduledTask.settle();
        return event;
    }

    // An offline-mode Java player, or a Bedrock player when xuid is given.
    public static Player player(String name, String ip, String xuid) {
        UUID uuid = xuid != null ? new UUID(0, Long.parseLong(xuid))
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new Player(name, uuid, new InetSocketAddress(ip, 25565));
    }

    public static Player join(Player player) {
        Bukkit.getOnlinePlayers().add(player);
        // The location the handlers set is never applied to the player, while a real server spawns
        // him there.
        call(new PlayerSpawnLocationEvent(player, Bukkit.getWorlds().getFirst().getSpawnLocation()));
        Component message = call(new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game"))).joinMessage();
        if (message != null) Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(message));
        return player;
    }

    public static void say(Player player, String text) {
        if (!text.startsWith("/")) {
            if (!call(new AsyncChatEvent(player)).isCancelled()) System.out.println("<" + player.getName() + "> " + text);
        } else if (!call(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
            String[] words = text.substring(1).split(" ");
            PluginCommand command = plugin.getCommand(words[0]);
            // An unknown command is dropped without a word, while a real server answers it with an
            // unknown-command message.
            if (command != null) command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length));
            ScheduledTask.settle();
        }
    }

    public static void quit(Player player) {
        call(new PlayerQuitEvent(player));
        Bukkit.getOnlinePlayers().remove(player);
    }

    public static void main(String[] args) throws Exception {
        Bukkit.getPluginManager().enablePlugin(() -> "floodgate");
        Bukkit.getPluginManager().enablePlugin(create());
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            String[] w = in.nextLine().split(" ", 2);
            if (w[0].equals("stop")) break;
            if (w.length < 2) continue;
            String[] a = w[1].split(" ");
            if (w[0].equals("join")) join(player(a[0], a[1], a.length > 2 ? a[2] : null));
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (w[0].equals("quit") && p.getName().equals(w[1])) quit(p);
                else if (p.getName().equals(w[0])) say(p, w[1]);
            }
        }
        Bukkit.getPluginManager().disablePlugin(plugin);
        System.exit(0);
    }
}
