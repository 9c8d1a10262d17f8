// Stand-in for Forge's ForgeConfigSpec: values defined in sections, read from a TOML file with night-config,
// written back with their defaults and comments when missing, and saved again when a value is set.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    /** Reads the file (a missing value, a value of another type or out of range takes its default), then writes it. */
    public synchronized void load(Path file) throws IOException {
        this.file = file;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                CommentedConfig config = TomlFormat.instance().createParser().parse(reader);
                for (ConfigValue<?> value : values) {
                    value.read(config.get(value.path));
                }
            }
        }
        save();
    }

    synchronized void save() {
        if (file == null) {
            return;
        }
        CommentedConfig config = CommentedConfig.of(java.util.LinkedHashMap::new, TomlFormat.instance());
        for (ConfigValue<?> value : values) {
            config.set(value.path, value.get());
            if (value.comment != null) {
                config.setComment(value.path, " " + value.comment);
            }
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
        } catch (RuntimeException | IOException e) {
            System.err.println("Failed to save config " + file + ": " + e.getMessage());
        }
    }

    public static class Builder {
        private final List<String> section = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String name) {
            section.add(name);
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), defaultValue, null, null));
        }

        public ConfigValue<Integer> defineInRange(String name, int defaultValue, int min, int max) {
            return add(new ConfigValue<>(path(name), defaultValue, min, max));
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }

        private <T> ConfigValue<T> add(ConfigValue<T> value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Integer min;
        private final Integer max;
        private String comment;
        private ForgeConfigSpec spec;
        private volatile T value;

        ConfigValue(List<String> path, T defaultValue, Integer min, Integer max) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
            if (spec != null) {
                // Every set writes the file here; Forge's set only changes the value in memory
                // until save is called.
                spec.save();
            }
        }

        @SuppressWarnings("unchecked")
        void read(Object raw) {
            // An out-of-range number falls back to the default here; Forge's range correction
            // clamps it to the nearest bound.
            if (defaultValue instanceof Integer && raw instanceof Number number
                    && number.longValue() == number.intValue()
                    && (min == null || (number.intValue() >= min && number.intValue() <= max))) {
                value = (T) Integer.valueOf(number.intValue());
            } else if (!(defaultValue instanceof Integer) && defaultValue.getClass().isInstance(raw)) {
                value = (T) raw;
            } else {
                if (raw != null) {
                    System.out.println("Config value " + String.join(".", path) + " is invalid, using default "
                            + defaultValue);
                }
                value = defaultValue;
            }
        }
    }
}
