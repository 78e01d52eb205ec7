/*
 * Holds the mod's settings as public fields with defaults and keeps them as pretty-printed JSON in
 * bkups.json inside the loader's config folder. load writes a default file when none exists, or
 * else reads it with Gson; on any read or parse error it logs and returns defaults without
 * touching the file. save writes all fields back and logs I/O errors instead of throwing.
 */
package com.bk.bkups;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public class ModConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean autoEnabled = true; public int backupIntervalMinutes = 60;
    public int storageLimit = 5; public String storageType = "gb";
    public boolean reminderEnabled = true; public int reminderHours = 3;
    public boolean hideManual = false; public boolean soundManual = true;
    public boolean hideAuto = false; public boolean soundAuto = true;
    public boolean showProgress = true;
    public boolean exitEnabled = true; public int minExitMinutes = 30;
    public boolean trashEnabled = true; public int trashLimit = 24; public String trashType = "hours";
    public String compression = "fast";
    public String backupPath = "bkups";
    public List<String> admins = new ArrayList<>();

    private static Path file() { return FMLPaths.CONFIGDIR.get().resolve("bkups.json"); }

    public static ModConfig load() {
        Path f = file();
        if (!Files.exists(f)) { ModConfig c = new ModConfig(); c.save(); return c; }
        try {
            // Gson builds the object through the no-argument constructor, so a key missing from
            // the file keeps its default value.
            ModConfig c = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), ModConfig.class);
            // An empty file makes Gson return null, which falls back to all defaults.
            if (c == null) c = new ModConfig();
            // admins set to null in the file becomes an empty list, so callers can add to it.
            c.admins = c.admins == null ? new ArrayList<>() : new ArrayList<>(c.admins);
            return c;
        } catch (Exception e) { BkupsMod.LOGGER.error("[Bkups] Could not read " + f + ", using defaults", e); return new ModConfig(); }
    }

    public void save() {
        try {
            Path f = file(); Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) { BkupsMod.LOGGER.error("[Bkups] Could not save config", e); }
    }
}
