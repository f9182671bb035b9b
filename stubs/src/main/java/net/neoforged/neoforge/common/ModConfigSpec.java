// Stand-in for NeoForge's ModConfigSpec: the builder calls that a mod's config makes; the values are read from the
// config's TOML file with night-config, and a missing, mistyped or out-of-range value takes its default.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

import org.slf4j.Logger;

public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    @Override
    public void load(Path file) {
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build()) {
            boolean created = !Files.exists(file);
            config.load();
            boolean changed = false;
            for (ConfigValue<?> value : values) {
                if (!value.load(config)) {
                    changed = true;
                    if (!created) LOGGER.warn("Config {}: {} was missing or invalid, set to its default", file, value.path);
                }
            }
            if (changed) config.save();
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path, defaultValue, comment, defaultValue.getClass()::isInstance));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, comment));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, comment + "\nRange: " + min + " ~ " + max,
                    o -> o instanceof Integer i && i >= min && i <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // newElementSupplier is ignored, unlike NeoForge, whose configuration screen uses it
            // to create new list elements.
            return add(new ConfigValue<>(path, defaultValue, comment,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private volatile T value;

        ConfigValue(String path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        /** Takes the value from the config, or puts the default there; false when it had to. */
        boolean load(CommentedConfig config) {
            boolean valid = validator.test(config.get(path));
            // An int outside its range gets the default here, unlike NeoForge, which corrects it
            // to the nearer bound.
            if (!valid) config.set(path, defaultValue);
            config.setComment(path, comment);
            value = config.get(path);
            return valid;
        }

        public List<String> getPath() {
            return Arrays.asList(path.split("\\."));
        }

        @Override
        public T get() {
            if (value == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(String path, int defaultValue, String comment, Predicate<Object> validator) {
            super(path, defaultValue, comment, validator);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, Boolean.class::isInstance);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }
}
