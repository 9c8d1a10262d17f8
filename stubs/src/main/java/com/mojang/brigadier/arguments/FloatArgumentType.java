// Stand-in for Brigadier's FloatArgumentType: a number checked against its bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        float value;
        try {
            // Float.parseFloat also accepts words such as NaN, Infinity or 1e3, which Brigadier's
            // number reader rejects.
            value = Float.parseFloat(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid float '" + word + "'", reader.getString(), start);
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Float must not be less than " + minimum + ", found " + value,
                    reader.getString(), start);
        }
        if (value > maximum) {
            throw new CommandSyntaxException("Float must not be more than " + maximum + ", found " + value,
                    reader.getString(), start);
        }
        return value;
    }
}
