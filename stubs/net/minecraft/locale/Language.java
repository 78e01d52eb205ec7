// Stand-in for Minecraft's Language (the game isn't served here): English texts from every mod's assets/<modid>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads en_us.json for each modId named in any neoforge.mods.toml on the classpath, and later
 * files override the same keys; the game's Language loads only its own text.
 */
public class Language {
    private static Language instance;
    private final Map<String, String> texts = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        ClassLoader cl = Language.class.getClassLoader();
        try {
            Enumeration<URL> tomls = cl.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                try (InputStream in = tomls.nextElement().openStream()) {
                    Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) load(cl, m.group(1));
                }
            }
        } catch (Exception e) { throw new IllegalStateException("Cannot read the language files", e); }
    }

    private void load(ClassLoader cl, String modId) throws Exception {
        try (InputStream in = cl.getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
            if (in != null) texts.putAll(new Gson().<Map<String, String>>fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() {}.getType()));
        }
    }

    public String getOrDefault(String key) { return texts.getOrDefault(key, key); }
}
