// Stand-in for Brigadier's CommandDispatcher: walks the registered command tree word by word and runs the matched node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // A root with the same literal is replaced whole, unlike Brigadier, which merges the new
        // node's children into the existing one.
        roots.removeIf(root -> root.getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parseChildren(roots, input, 0, source, arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> parseChildren(List<? extends ArgumentBuilder<S, ?>> children, String input, int start,
            S source, Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        // Children are tried in the order added and the first full parse wins; Brigadier, when the
        // next word matches a literal child, tries that literal alone.
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            StringReader reader = new StringReader(input, start);
            Map<String, Object> parsed = new HashMap<>(arguments);
            try {
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    if (!reader.readUnquotedString().equals(literal.getLiteral())) {
                        continue;
                    }
                } else {
                    RequiredArgumentBuilder<S, ?> argument = (RequiredArgumentBuilder<S, ?>) child;
                    parsed.put(argument.getName(), argument.getType().parse(reader));
                }
                Command<S> command = parseNode(child, input, reader.getCursor(), source, parsed);
                arguments.putAll(parsed);
                return command;
            } catch (CommandSyntaxException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command", input, start);
    }

    private Command<S> parseNode(ArgumentBuilder<S, ?> node, String input, int cursor, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        if (cursor >= input.length()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command", input, cursor);
            }
            return node.getCommand();
        }
        if (input.charAt(cursor) != ' ') {
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                    input, cursor);
        }
        return parseChildren(node.getArguments(), input, cursor + 1, source, arguments);
    }
}
