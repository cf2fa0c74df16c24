// Paper API stand-in.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

// Records and prints what he is sent.
public class Player extends HumanEntity implements CommandSender {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<PotionEffectType> effects = ConcurrentHashMap.newKeySet();
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(String name, UUID uniqueId, InetSocketAddress address) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void updateInventory() {
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Only the effect type is kept, so the effect never wears off, unlike a real effect, which
        // has a duration.
        return effects.add(effect.type());
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.contains(type);
    }

    public EntityScheduler getScheduler() {
        return new EntityScheduler();
    }

    public void sendMessage(Component message) {
        receive(message);
    }

    public void showTitle(Title title) {
        receive(Component.text("title ").append(title.title()).append(Component.text(" / ")).append(title.subtitle()));
    }

    /**
     * He leaves the online list at once and no kick or quit event fires, while a real kick fires
     * both.
     */
    public void kick(Component reason) {
        Bukkit.getOnlinePlayers().remove(this);
        receive(Component.text("kick ").append(reason));
    }

    private void receive(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        received.add(text);
        System.out.println(name + ": " + text);
    }
}
