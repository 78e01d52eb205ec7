// Stand-in for Minecraft's MutableComponent (the game isn't served here): a text with its style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?s|%%");
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(ChatFormatting format) { style = style.withColor(format); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> change) { style = change.apply(style); return this; }
    public List<Component> getSiblings() { return siblings; }

    @Override public Style getStyle() { return style; }

    @Override public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style; c.siblings.addAll(siblings);
        return c;
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(key == null ? text : format(Language.getInstance().getOrDefault(key)));
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    private String format(String pattern) {
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            if (m.group().equals("%%")) { m.appendReplacement(sb, "%"); continue; }
            int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            Object a = i < args.length ? args[i] : "";
            m.appendReplacement(sb, Matcher.quoteReplacement(a instanceof Component c ? c.getString() : String.valueOf(a)));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * In the game toString gives a debug form listing contents, style and siblings, while this
     * stub returns the plain text from getString.
     */
    @Override public String toString() { return getString(); }
}
