// Stand-in for Forge's ForgeConfigSpec: a tree of typed values with defaults, ranges and comments, bound to a night-config file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    /**
     * The translation key is stored, but nothing in this stub reads it back, whereas Forge's
     * ValueSpec hands it out through getTranslationKey.
     */
    private record ValueSpec(Object defaultValue, String comment, String translation, Integer min, Integer max) {
        Object correct(Object value) {
            if (min != null) {
                // An Integer, Long, Short or Byte value is clamped into range and turned into an
                // Integer, so a Long 300 with max 255 becomes Integer 255. Forge's Range gives the
                // default instead for any value that is not of its own class, such as a Long read
                // for an int setting.
                if (!(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)) {
                    return defaultValue;
                }
                long raw = ((Number) value).longValue();
                int clamped = (int) Math.max(min, Math.min(max, raw));
                return value instanceof Integer && clamped == raw ? value : Integer.valueOf(clamped);
            }
            return defaultValue.getClass().isInstance(value) ? value : defaultValue;
        }
    }

    private final Map<List<String>, ValueSpec> values;
    private final Map<List<String>, String> levelComments;
    private volatile CommentedConfig config;

    private ForgeConfigSpec(Map<List<String>, ValueSpec> values, Map<List<String>, String> levelComments) {
        this.values = values;
        this.levelComments = levelComments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Binds this spec to a loaded config: missing keys get their defaults and comments, invalid or out-of-range
     * values are corrected, and a file config is saved when anything changed. Values read from it from then on.
     */
    public synchronized void setConfig(CommentedConfig config) {
        if (correct(config) > 0 && config instanceof FileConfig file) {
            file.save();
        }
        this.config = config;
    }

    /** Corrects the config in place and returns how many entries (values or comments) were changed. */
    public synchronized int correct(CommentedConfig config) {
        int changes = 0;
        for (Map.Entry<List<String>, ValueSpec> entry : values.entrySet()) {
            List<String> path = entry.getKey();
            ValueSpec spec = entry.getValue();
            Object value = config.get(path);
            Object fixed = value == null ? spec.defaultValue() : spec.correct(value);
            if (fixed != value) {
                config.set(path, fixed);
                changes++;
            }
            changes += comment(config, path, spec.comment());
        }
        for (Map.Entry<List<String>, String> entry : levelComments.entrySet()) {
            changes += comment(config, entry.getKey(), entry.getValue());
        }
        return changes;
    }

    private static int comment(CommentedConfig config, List<String> path, String comment) {
        if (comment == null || Objects.equals(config.getComment(path), comment)) {
            return 0;
        }
        config.setComment(path, comment);
        return 1;
    }

    public static class Builder {
        private final Map<List<String>, ValueSpec> values = new LinkedHashMap<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> created = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private String comment;
        private String translation;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            if (comment != null) {
                levelComments.put(List.copyOf(currentPath), comment);
            }
            comment = null;
            translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Cannot pop " + count + " levels from " + currentPath);
            }
            currentPath.subList(currentPath.size() - count, currentPath.size()).clear();
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(fullPath(path)), defaultValue, null, null);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path)), defaultValue, null, null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default " + defaultValue + " of " + path + " is outside "
                        + min + " ~ " + max);
            }
            return add(new IntValue(fullPath(path)), defaultValue, min, max);
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value, Object defaultValue, Integer min, Integer max) {
            if (values.containsKey(value.path)) {
                throw new IllegalArgumentException("Config value " + value.path + " is defined twice");
            }
            String text = comment;
            if (min != null) {
                text = (text == null ? "" : text + "\n") + "Range: " + min + " ~ " + max;
            }
            values.put(value.path, new ValueSpec(Objects.requireNonNull(defaultValue), text, translation, min, max));
            created.add(value);
            comment = null;
            translation = null;
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(levelComments));
            for (ConfigValue<?> value : created) {
                value.spec = spec;
            }
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        private volatile ForgeConfigSpec spec;

        ConfigValue(List<String> path) {
            this.path = path;
        }

        /** The current value; throws IllegalStateException until the spec is bound to a loaded config. */
        @Override
        public T get() {
            ForgeConfigSpec owner = spec;
            CommentedConfig loaded = owner == null ? null : owner.config;
            if (loaded == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: "
                        + String.join(".", path));
            }
            return convert(loaded.get(path));
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path) {
            super(path);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path) {
            super(path);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }
}
