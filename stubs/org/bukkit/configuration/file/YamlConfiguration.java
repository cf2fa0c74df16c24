// Paper API stand-in.
package org.bukkit.configuration.file;

import java.io.*;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

// An ItemStack is saved as a tagged bean.
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        LoaderOptions options = new LoaderOptions();
        options.setTagInspector(tag -> true);
        return new Yaml(new Constructor(options));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new FileReader(file)) {
            // Malformed YAML throws here, while Bukkit logs the error and returns an empty
            // configuration.
            Map<String, Object> map = yaml().load(reader);
            if (map != null) config.root = map;
        } catch (IOException ignored) {}
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            yaml().dump(root, writer);
        }
    }
}
