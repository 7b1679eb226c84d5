// Stand-in for NeoForge's ModConfigSpec, written for this project's callers: integer values in a
// range, each with its comment.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;

public final class ModConfigSpec {
    private final List<IntValue> values;

    private ModConfigSpec(List<IntValue> values) {
        this.values = values;
    }

    /**
     * Takes each value from the file, putting the default in its place where it is absent or out
     * of range. True when the file needs writing.
     */
    public boolean correct(CommentedConfig config) {
        boolean corrected = false;
        for (IntValue value : values) {
            if (config.get(value.path) instanceof Integer number && number >= value.min && number <= value.max) {
                value.value = number;
            } else {
                value.value = value.defaultValue;
                config.set(value.path, value.defaultValue);
                corrected = true;
            }
            config.setComment(value.path, value.comment + "\nRange: " + value.min + " ~ " + value.max);
        }
        return corrected;
    }

    /**
     * Only integer ranges can be defined here, unlike NeoForge's builder, which also defines
     * booleans, doubles, enums and lists; the pending comment is cleared after each definition, so
     * it applies only to the next value.
     */
    public static final class Builder {
        private final List<IntValue> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            IntValue value = new IntValue(path, comment, defaultValue, min, max);
            values.add(value);
            comment = "";
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static final class IntValue {
        private final String path;
        private final String comment;
        private final int defaultValue;
        private final int min;
        private final int max;
        private Integer value;

        private IntValue(String path, String comment, int defaultValue, int min, int max) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        public Integer get() {
            if (value == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return value;
        }
    }
}
