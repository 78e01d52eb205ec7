// Stand-in for the game's SharedSuggestionProvider interface (Minecraft isn't served here): its static suggestion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /** Suggests the values that start with the builder's remaining text, ignoring case. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        for (String value : values) if (value.toLowerCase(Locale.ROOT).startsWith(remaining)) builder.suggest(value);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) { return suggest(Arrays.asList(values), builder); }
}
