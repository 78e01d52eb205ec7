/*
 * Makes zip backups of the running world into Manual, Auto and Exit subfolders of a configurable
 * backup root, triggered by server tick counters, a server-stopping hook and the /bk and /bkup
 * command trees. runBackup saves the world and turns off level saving on the server thread, zips
 * the world folder on a worker thread through ZipUtils, then queues storage cleanup, player
 * notifications and the re-enabling of saving back onto the server thread. Deleted or evicted zips
 * are moved into a trash folder, which checkAndCleanTrash prunes by age or by count. Settings live
 * in the static config, which every command edits and saves at once. Per-session tick counters are
 * reset on each server start, and a restore runs only in onServerStopped, when both static restore
 * fields are set.
 */
package com.bk.bkups;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("bkups")
public class BkupsMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("bkups");
    
    /**
     * Zip to unpack once the server has stopped. In this class it is only read and cleared in
     * onServerStopped, and a restore runs only when this field and targetLocation are both
     * non-null.
     */
    public static File fileToRestore = null;
    /**
     * Directory the zip is extracted into. Any session.lock inside it is deleted after extraction.
     */
    public static File targetLocation = null;

    /**
     * Loaded once in the constructor. Command handlers change its fields and call save() straight
     * away, and the async cleanup tasks read it from worker threads.
     */
    public static ModConfig config;
    
    /**
     * Server ticks since the last automatic backup. It only advances while autoEnabled is set and
     * goes back to 0 when an auto backup is triggered. For example, a 60 minute interval fires at
     * 60*60*20 = 72000 ticks.
     */
    private int ticks = 0;
    /**
     * Counts toward a trash sweep every 6000 ticks, which is five minutes at 20 ticks per second.
     */
    private int trashCheckTicks = 0;
    /**
     * Ticks since this server started. It is used both for the reminder timing and for the minimum
     * session length of the exit backup.
     */
    private int sessionTicks = 0; 
    /**
     * Set by runBackup as soon as a backup starts, whether or not the zip later succeeds. Once
     * set, no reminders are sent for the rest of the session.
     */
    private boolean backupMadeThisSession = false; 
    /**
     * Value of sessionTicks when the last reminder went out. Each further reminder waits another
     * full reminder interval after it.
     */
    private int lastReminderTick = 0;
    /**
     * Stops backups from overlapping. runBackup claims it with compareAndSet and releases it only
     * on the server thread after the worker finishes. runBackupSync does not look at it.
     */
    private final AtomicBoolean backupRunning = new AtomicBoolean(false);

    /**
     * Game events are registered on NeoForge.EVENT_BUS. The key mapping and client setup handlers
     * are only attached on a physical client, so a dedicated server never touches BkupsModClient.
     */
    public BkupsMod(IEventBus modEventBus) {
        // Loaded before any listener is registered, because every handler below dereferences
        // config.
        config = ModConfig.load();
        
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        
        if (FMLEnvironment.dist.isClient()) {
            // Client events (keybindings/ClientSetup) dispatch on the MOD bus in NeoForge.
            modEventBus.addListener(BkupsModClient::onRegisterKeyMappings);
            modEventBus.addListener(BkupsModClient::onClientSetup);
        }
    }

    // --- Server events ---

    private void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent event) {
        // An integrated server can start several times in one game session while this mod instance
        // stays alive. Resetting everything here keeps counters and flags from a previous world
        // out of this one.
        sessionTicks = 0;
        ticks = 0;
        trashCheckTicks = 0;
        lastReminderTick = 0;
        // Clearing these means a restore set up for an earlier server is not applied when this one
        // stops.
        fileToRestore = null;
        targetLocation = null;
        backupMadeThisSession = false;
        // Clears a flag that a backup from an earlier server may have left set, so it cannot block
        // backups here.
        backupRunning.set(false);
    }

    /**
     * Runs after the server has saved and shut down its worlds, so the extraction replaces files
     * the server no longer writes to.
     */
    private void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        if (fileToRestore != null && targetLocation != null) {
            // Any exception is logged, and the finally block clears both fields whatever happens,
            // so a failed restore is not tried again at the next stop.
            try {
                LOGGER.info("[Bkups] Restoring backup...");
                // Extraction must come first, because the folder fix pass then works on the
                // extracted tree in the target.
                ZipUtils.unzip(fileToRestore.toPath(), targetLocation.toPath());
                ZipUtils.fixWorldFolderStructure(targetLocation.toPath());
                File lock = new File(targetLocation, "session.lock");
                // Removes a session.lock left in the restored folder, for example one unpacked
                // from the archive.
                if (lock.exists()) lock.delete();
                LOGGER.info("[Bkups] Restored to: " + targetLocation.getName());
            } catch (Exception e) { LOGGER.error("[Bkups] Critical error during restore", e); }
            finally { fileToRestore = null; targetLocation = null; }
        }
    }

    /**
     * The exit backup runs synchronously on the stopping thread instead of through runBackup, so
     * the zip is finished before shutdown goes on.
     */
    private void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // With minExitMinutes 0 the check always passes. With 30 it needs at least 30*20*60 =
        // 36000 session ticks.
        if (config.exitEnabled && sessionTicks >= config.minExitMinutes * 20 * 60) runBackupSync(server);
    }

    /**
     * Runs once per server tick, after the tick's world update. It drives the trash sweep, the
     * long-session reminder and automatic backups.
     */
    private void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) return;
        
        trashCheckTicks++;
        // The counter advances even while trash is off; only the sweep itself depends on
        // trashEnabled.
        if (trashCheckTicks >= 6000) { 
            trashCheckTicks = 0;
            if (config.trashEnabled) checkAndCleanTrash(server);
        }

        // Reminder Logic:
        // Only run if Reminder is ON AND no backup has been made yet this session.
        sessionTicks++;

        // The reminderHours > 0 guard matters. With 0, targetTicks would be 0 and a reminder would
        // fire on every tick.
        if (config.reminderEnabled && !backupMadeThisSession && config.reminderHours > 0) {
            // Casting to long before multiplying keeps large hour values from overflowing int. For
            // example, 3 hours gives 3*60*60*20 = 216000 ticks.
            long targetTicks = (long) config.reminderHours * 60 * 60 * 20;
            
            // Trace for 3 hours: at sessionTicks 216000, with lastReminderTick 0, the first
            // reminder fires and lastReminderTick becomes 216000. The next one fires at 432000,
            // and so on until a backup is made.
            if (sessionTicks >= targetTicks) {
                if (sessionTicks - lastReminderTick >= targetTicks) {
                    lastReminderTick = sessionTicks;
                    // Gold, underlined text that runs /bk when clicked and shows "/bk" on hover.
                    MutableComponent clickHere = Component.translatable("text.bkups.warn_click")
                            .withStyle(s -> s.withColor(ChatFormatting.GOLD).withUnderlined(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/bk"))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("/bk"))));
                    
                    Component warnMsg = getPrefix()
                            .append(Component.translatable("text.bkups.warn_long_session", config.reminderHours).withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal(" ")).append(clickHere);

                    // Every online player gets the message and a low-pitched ping, whether or not
                    // they are an admin.
                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                        p.sendSystemMessage(warnMsg);
                        p.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 1.0f, 0.5f);
                    }
                }
            }
        }

        // ticks only counts while auto is enabled, so turning auto off and on again carries on
        // from the count reached.
        if (config.autoEnabled) {
            ticks++;
            // The counter is reset before runBackup is called. If a backup is already running,
            // this trigger is dropped and the next one waits a full interval.
            if (ticks >= (config.backupIntervalMinutes * 20 * 60)) {
                ticks = 0;
                runBackup(server, "Auto", null);
            }
        }
    }
    
    private void onPlayerLoggedIn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            hasAdminPermission(player.createCommandSourceStack());
        }
    }

    // --- Commands ---
    private void onRegisterCommands(RegisterCommandsEvent event) {
        // /bkup and /bk both require hasAdminPermission at their root, so the whole tree is hidden
        // from other players. The advanced node repeats the same check.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // /bkup help
        dispatcher.register(
        Commands.literal("bkup")
                .requires(this::hasAdminPermission)
                .then(Commands.literal("help")
                        .executes(context -> { showHelp(context.getSource(), null); return 1; })
                        .then(Commands.argument("command", StringArgumentType.word())
                             .suggests(SUGGEST_HELP) 
                             .executes(context -> { showHelp(context.getSource(), StringArgumentType.getString(context, "command")); return 1; })))
                .then(Commands.literal("advanced")
                .requires(this::hasAdminPermission)
                .then(Commands.literal("admin")
                        .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(c.getSource().getOnlinePlayerNames(), b))
                        .executes(context -> {
                            // Player names are taken as plain words, so offline players can be
                            // added as well.
                            String targetName = StringArgumentType.getString(context, "player");
                            MinecraftServer server = context.getSource().getServer();
                            // Protect singleplayer owner from being added (should always be admin already, but safety first)
                            if (server.isSingleplayer()) {
                                // The owner check is case-insensitive and is skipped when no
                                // singleplayer profile is available.
                                com.mojang.authlib.GameProfile profile = server.getSingleplayerProfile();
                                if (profile != null && targetName.equalsIgnoreCase(profile.getName())) {
                                    context.getSource().sendFailure(getPrefix().append(Component.translatable("text.bkups.error.owner_protected").withStyle(ChatFormatting.RED)));
                                    return 0;
                                }
                            }
                            if (config.admins.contains(targetName)) {
                                context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.admin.already", targetName)), false);
                            } else {
                                // The list is saved right after the change so it survives a
                                // restart.
                                config.admins.add(targetName); config.save(); 
                                // The true flag also broadcasts the success message to other
                                // operators.
                                context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.admin.added", targetName)), true);
                                ServerPlayer target = server.getPlayerList().getPlayerByName(targetName);
                                if (target != null) {
                                    target.sendSystemMessage(getPrefix().append(Component.translatable("text.bkups.notify.granted")));
                                    // Resends the command tree to the target, so the client's view
                                    // of /bk and /bkup matches the new permission without a relog.
                                    server.getCommands().sendCommands(target);
                                }
                            }
                            return 1;
                        })))
        .then(Commands.literal("unadmin")
                .then(Commands.argument("player", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(config.admins, b))
                .executes(context -> {
                    // Uses the same owner protection as admin, so a singleplayer host cannot
                    // remove themselves.
                    String targetName = StringArgumentType.getString(context, "player");
                    MinecraftServer server = context.getSource().getServer();
                    // Protect singleplayer owner from being removed
                    if (server.isSingleplayer()) {
                        com.mojang.authlib.GameProfile profile = server.getSingleplayerProfile();
                        if (profile != null && targetName.equalsIgnoreCase(profile.getName())) {
                            context.getSource().sendFailure(getPrefix().append(Component.translatable("text.bkups.error.owner_protected").withStyle(ChatFormatting.RED)));
                            return 0;
                        }
                    }
                    if (config.admins.contains(targetName)) {
                        // On removal the target's command tree is refreshed in the same way, so
                        // the commands disappear from their client.
                        config.admins.remove(targetName); config.save();
                        context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.admin.removed", targetName)), true);
                        ServerPlayer target = server.getPlayerList().getPlayerByName(targetName);
                        if (target != null) { target.sendSystemMessage(getPrefix().append(Component.translatable("text.bkups.notify.revoked"))); server.getCommands().sendCommands(target); }
                    } else context.getSource().sendFailure(getPrefix().append(Component.translatable("text.bkups.admin.not_found", targetName).withStyle(ChatFormatting.RED)));
                    return 1;
                })))
        .then(Commands.literal("exit")
                .then(Commands.literal("on").executes(context -> {
                    // Setting minExitMinutes to 0 makes every stop qualify, because sessionTicks
                    // is never negative.
                    config.exitEnabled = true; config.minExitMinutes = 0; config.save(); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.exit_on_always")), false); return 1;
                })
                .then(Commands.argument("minutes", IntegerArgumentType.integer(1)).executes(context -> {
                    // The argument type enforces at least 1 minute, so this branch never produces
                    // the "always" case.
                    config.minExitMinutes = IntegerArgumentType.getInteger(context, "minutes"); config.exitEnabled = true; config.save(); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.exit_on_min", config.minExitMinutes)), false); return 1;
                })))
                .then(Commands.literal("off").executes(context -> { config.exitEnabled = false; config.save(); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.exit_off")), false); return 1; })))
                .then(Commands.literal("trash")
                .then(Commands.literal("on").executes(context -> {
                    // The plain on form keeps whatever trashLimit and trashType were stored
                    // before.
                    config.trashEnabled = true; config.save(); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.trash.on_default")), false); return 1;
                }).then(Commands.argument("amount", IntegerArgumentType.integer(1))
                    .then(Commands.literal("hours").executes(context -> {
                        // Hours mode measures age from lastModified. Files moved into trash get
                        // lastModified set to the move time, so a file's age is counted from when
                        // it was trashed.
                        int val = IntegerArgumentType.getInteger(context, "amount"); config.trashEnabled = true; config.trashLimit = val; config.trashType = "hours"; config.save();
                        // The sweep runs at once on a worker thread, so the new limit applies
                        // without waiting for the 6000-tick timer.
                        context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.trash.set_hours", val)), false); checkAndCleanTrash(context.getSource().getServer()); return 1;
                    }))
                    .then(Commands.literal("backups").executes(context -> {
                        // Both "backups" and "backups_accumulated" fall into the count branch of
                        // checkAndCleanTrash. The cleanup treats them the same, and they differ
                        // only in messages and status text.
                        int val = IntegerArgumentType.getInteger(context, "amount"); config.trashEnabled = true; config.trashLimit = val; config.trashType = "backups"; config.save();
                        context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.trash.set_backups_batch", val)), false); checkAndCleanTrash(context.getSource().getServer()); return 1;
                    })
                    .then(Commands.literal("accumulated").executes(context -> {
                        int val = IntegerArgumentType.getInteger(context, "amount"); config.trashEnabled = true; config.trashLimit = val; config.trashType = "backups_accumulated"; config.save();
                        context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.trash.set_backups_accumulated", val)), false); checkAndCleanTrash(context.getSource().getServer()); return 1;
                    })))))
                .then(Commands.literal("off").executes(context -> { config.trashEnabled = false; config.save(); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.trash.off")), false); return 1; }))
                .then(Commands.literal("clear").executes(context -> {
                    // Deletes every entry in the trash folder, not only .zip files, on the server
                    // thread. Only successful deletes are counted, and fc is an effectively final
                    // copy the lambda can capture.
                    File trash = getTrashFolder(context.getSource().getServer()); File[] files = trash.listFiles(); int count = 0; if (files != null) for (File f : files) if (f.delete()) count++; int fc = count;
                    context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.trash.cleared", fc)), false); return 1;
                }))
                .then(Commands.literal("recover")
                        .then(Commands.argument("file", StringArgumentType.greedyString()).suggests(SUGGEST_TRASH)
                        .executes(context -> { executeRecover(context.getSource(), StringArgumentType.getString(context, "file")); return 1; }))))
                .then(Commands.literal("compression")
                .then(Commands.literal("fast").executes(context -> {
                    // The stored word is mapped to a Deflater level in runBackup and
                    // runBackupSync. Any value other than "heavy" means fastest.
                    config.compression = "fast"; config.save(); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.compression.set_fast")), false); return 1;
                }))
                .then(Commands.literal("heavy").executes(context -> {
                    config.compression = "heavy"; config.save(); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.compression.set_heavy")), false); return 1;
                })))
                .then(Commands.literal("path")
                .then(Commands.argument("path_or_reset", StringArgumentType.greedyString())
                .executes(context -> {
                    // Quotes are removed so a quoted path with spaces works. The word reset is
                    // matched case-insensitively.
                    String inputPath = StringArgumentType.getString(context, "path_or_reset").replace("\"", "");
                    File rootDir = context.getSource().getServer().getServerDirectory();
                    // Reset stores the relative path "bkups", which resolvePath places under the
                    // server directory, and creates the folder layout there.
                    if (inputPath.equalsIgnoreCase("reset")) { config.backupPath = "bkups"; config.save(); createStructure(resolvePath(rootDir, "bkups")); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.path_reset")), true); return 1; }
                    File targetDir = resolvePath(rootDir, inputPath);
                    // The target must already exist and is not created. The error is styled red
                    // but goes through sendSuccess, and the command returns 0.
                    if (!targetDir.exists()) { context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.error.path_not_found").withStyle(ChatFormatting.RED)), false); return 0; }
                    // The path is stored as typed, relative or absolute, and resolved again on
                    // every use by resolvePath.
                    config.backupPath = inputPath; config.save(); createStructure(targetDir); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.path_set", config.backupPath)), true); return 1; 
                })))
                .then(Commands.literal("config")
                .then(Commands.literal("noti")
                        .then(Commands.literal("on").executes(context -> {
                            // The plain on form always resets the interval to 3 hours.
                            config.reminderEnabled = true; config.reminderHours = 3; config.save();
                            context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.config.noti_on", 3)), false); return 1;
                        }).then(Commands.argument("hours", IntegerArgumentType.integer(1)).executes(context -> {
                            int h = IntegerArgumentType.getInteger(context, "hours"); config.reminderEnabled = true; config.reminderHours = h; config.save();
                            context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.config.noti_on", h)), false); return 1;
                        })))
                        .then(Commands.literal("off").executes(context -> {
                            config.reminderEnabled = false; config.save();
                            context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.config.noti_off")), false); return 1;
                        })))
                // config progress (shows/hides progress bar for backup runtime)
                .then(Commands.literal("progress")
                        .then(Commands.argument("visibility", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"hide", "show"}, b))
                        .executes(context -> {
                            String vis = StringArgumentType.getString(context, "visibility").toLowerCase();
                            // Only the exact word hide hides the bar; any other word shows it.
                            config.showProgress = !vis.equals("hide"); config.save();
                            context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.config_set", "progress", vis, "-")), false); return 1;
                        })))
                // config <category> <visibility> <sound>
                .then(Commands.argument("category", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"all", "manual", "auto"}, b))
                .then(Commands.argument("visibility", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"hide", "show"}, b))
                .then(Commands.argument("sound", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"sound", "mute"}, b))
                .executes(context -> {
                    // Category, visibility and sound are lowercased. An unknown category changes
                    // no flags but is still saved and reported.
                    String cat = StringArgumentType.getString(context, "category").toLowerCase(); String vis = StringArgumentType.getString(context, "visibility").toLowerCase(); String snd = StringArgumentType.getString(context, "sound").toLowerCase();
                    // Only the exact words hide and sound count. For example, "config auto show
                    // mute" sets hideAuto false and soundAuto false.
                    boolean hide = vis.equals("hide"); boolean sound = snd.equals("sound");
                    if (cat.equals("all") || cat.equals("manual")) { config.hideManual = hide; config.soundManual = sound; }
                    if (cat.equals("all") || cat.equals("auto")) { config.hideAuto = hide; config.soundAuto = sound; }
                    // Allow `config all` to also control the progress bar (Manual/Auto combined)
                    if (cat.equals("all")) { config.showProgress = !hide; }
                    config.save(); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.config_set", cat, vis, snd)), false); return 1;
                }))))))
                .then(Commands.literal("auto")
                .then(Commands.literal("on").executes(context -> {
                    // The plain on form resets the interval to 60 minutes.
                    config.autoEnabled = true; config.backupIntervalMinutes = 60; config.save();
                    context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.enabled", 60)), false); return 1;
                }).then(Commands.argument("minutes", IntegerArgumentType.integer(1)).executes(context -> {
                    // ticks is not reset here, so the new interval is compared against ticks
                    // already counted. If 50 minutes had passed and the interval becomes 30, the
                    // next tick starts a backup.
                    config.backupIntervalMinutes = IntegerArgumentType.getInteger(context, "minutes"); config.autoEnabled = true; config.save();
                    context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.enabled", config.backupIntervalMinutes)), false); return 1;
                })))
                .then(Commands.literal("off").executes(context -> { config.autoEnabled = false; config.save(); context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.disabled")), false); return 1; }))) 
                .then(Commands.literal("storage")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                        .then(Commands.argument("type", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(new String[]{"gb", "backups"}, b))
                        .executes(context -> {
                            int val = IntegerArgumentType.getInteger(context, "amount"); String type = StringArgumentType.getString(context, "type").toLowerCase();
                            // Suggestions do not restrict the word, so the type is checked here
                            // before anything is stored.
                            if (!type.equals("gb") && !type.equals("backups")) { context.getSource().sendFailure(Component.translatable("text.bkups.error.invalid_type")); return 0; }
                            config.storageLimit = val; config.storageType = type; config.save();
                            if(type.equals("gb")) context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.storage_set_gb", val)), false);
                            else context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.storage_set_count", val)), false);
                            // Applies the new limit at once on a worker thread, which may move or
                            // delete the oldest backups.
                            checkAndCleanStorage(context.getSource().getServer()); return 1;
                        }))))
                .then(Commands.literal("status").executes(context -> { showStatus(context.getSource()); return 1; }))
               .then(Commands.literal("delete")
                        .then(Commands.argument("file_path", StringArgumentType.greedyString()).suggests(SUGGEST_BACKUPS)
                        .executes(context -> { executeDelete(context.getSource(), StringArgumentType.getString(context, "file_path")); return 1; })))
        );

        // /bk starts a manual backup, optionally with a custom name. runBackup returns at once and
        // the zip is written in the background.
        dispatcher.register(Commands.literal("bk")
                        .requires(this::hasAdminPermission)
                        .executes(context -> { 
                            context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.manual_start")), false); 
                            runBackup(context.getSource().getServer(), "Manual", null); return 1; 
                        })
                        .then(Commands.argument("custom_name", StringArgumentType.greedyString())
                        .executes(context -> { 
                            // The custom name is trimmed and has characters that are illegal in
                            // file names replaced inside runBackup.
                            String customName = StringArgumentType.getString(context, "custom_name");
                            context.getSource().sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.manual_start")), false); 
                            runBackup(context.getSource().getServer(), "Manual", customName); return 1; 
                        }))
                );
    }
    
    /**
     * Suggests quoted "Folder/name.zip" paths, including trash entries. executeDelete strips the
     * quotes. A path under trash/ is deleted outright instead of being moved again.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_BACKUPS = (context, builder) -> {
        File bkupsRoot = getBackupsFolder(context.getSource().getServer());
        for (String folder : new String[]{"Manual", "Auto", "Exit", "trash"}) {
            File dir = new File(bkupsRoot, folder);
            if (dir.exists()) {
                String[] files = dir.list((d, n) -> n.endsWith(".zip"));
                if(files != null) for(String f : files) builder.suggest("\"" + folder + "/" + f + "\"");
            }
        }
        return builder.buildFuture();
    };
    /**
     * Suggests trash zips as quoted "trash/name.zip". executeRecover strips the quotes and the
     * prefix.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_TRASH = (context, builder) -> {
        File trashRoot = getTrashFolder(context.getSource().getServer());
        if (trashRoot.exists()) {
            String[] files = trashRoot.list((d, n) -> n.endsWith(".zip"));
            if(files != null) for(String f : files) builder.suggest("\"trash/" + f + "\"");
        }
        return builder.buildFuture();
    };
    
    /**
     * These words are help topics. Any word other than advanced becomes a detail translation key
     * in showHelp.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_HELP = (context, builder) -> 
        SharedSuggestionProvider.suggest(new String[]{"bk", "auto", "storage", "status", "delete", "advanced"}, builder);

    /**
     * Resolved from config on every call, so a changed path takes effect at once. The folder is
     * not created here.
     */
    public static File getBackupsFolder(MinecraftServer server) {
        File rootDir = server.getServerDirectory();
        return resolvePath(rootDir, config.backupPath);
    }
    
    /**
     * As a side effect it creates the trash folder, and through mkdirs the backup root, if
     * missing.
     */
    public static File getTrashFolder(MinecraftServer server) {
        File bkup = getBackupsFolder(server);
        File trash = new File(bkup, "trash");
        if (!trash.exists()) trash.mkdirs();
        return trash;
    }
    
    /**
     * Absolute paths are used as they are. Relative ones go under the server directory, so "bkups"
     * becomes <serverDir>/bkups.
     */
    public static File resolvePath(File rootGameDir, String pathStr) {
        File f = new File(pathStr);
        if (f.isAbsolute()) return f;
        return new File(rootGameDir, pathStr);
    }
    
    /**
     * Makes the root and its four fixed subfolders. mkdirs results are ignored, so a failure shows
     * up only later, when files are written.
     */
    private void createStructure(File root) {
        if (!root.exists()) root.mkdirs();
        new File(root, "Manual").mkdirs(); new File(root, "Auto").mkdirs(); new File(root, "Exit").mkdirs(); new File(root, "trash").mkdirs();
    }
    
    /**
     * Checks in order: any source that is not a player, such as the console or a command block,
     * passes. Then a player passes by being named in the admin list, by holding permission level
     * 4, or by being the singleplayer owner.
     */
    private boolean hasAdminPermission(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) return true;
        if (config.admins.contains(player.getGameProfile().getName())) return true;
        if (source.hasPermission(4)) return true;
        if (source.getServer().isSingleplayer() && source.getServer().isSingleplayerOwner(player.getGameProfile())) return true;
        return false;
    }

    /**
     * A null command prints the main list, advanced prints the advanced list, and any other word
     * prints a detail entry. For example, "Storage" shows "/bkup STORAGE:" and the key
     * text.bkups.help.detail.storage.
     */
    private void showHelp(CommandSourceStack source, String command) {
        // Header
        source.sendSuccess(() -> Component.literal("")
                .append(Component.literal("---------------- ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("[Bkup Help] ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal("----------------").withStyle(ChatFormatting.DARK_GRAY)), false);
        // An empty component acts as a blank spacer line in chat.
        source.sendSuccess(() -> Component.empty(), false);

        if (command == null) {
            source.sendSuccess(() -> Component.literal(" ").append(Component.literal("/bk [name] ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.bk").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal(" ").append(Component.literal("/bkup auto <on/off> [min] ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.auto").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal(" ").append(Component.literal("/bkup storage <num> <gb/backups> ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.storage").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal(" ").append(Component.literal("/bkup delete < file> ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.delete").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal(" ").append(Component.literal("/bkup status ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.status").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.empty(), false);
            source.sendSuccess(() -> Component.literal(" ").append(Component.literal("/bkup advanced ").withStyle(ChatFormatting.AQUA)).append(Component.translatable("text.bkups.help.advanced").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.empty(), false);
            source.sendSuccess(() -> Component.translatable("text.bkups.help.footer_hint").withStyle(ChatFormatting.YELLOW), false);
        } 
        else if (command.equalsIgnoreCase("advanced")) {
            source.sendSuccess(() -> Component.literal(" ").append(Component.literal("/bkup advanced:").withStyle(ChatFormatting.AQUA)), false);
            source.sendSuccess(() -> Component.empty(), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced exit <on/off> [min] ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.exit").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced trash on/off ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.trash_toggle").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced trash on <X> hours/backups [accumulated] ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.trash_desc").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced trash clear ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.trash_clear").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced trash recover < file> ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.trash_recover").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced admin/unadmin <player> ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.admin").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced compression <fast/heavy> ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.compression").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced path <path_or_reset> ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.path").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced config <category> <show/hide> <sound/mute> ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.config").withStyle(ChatFormatting.WHITE)), false);
            source.sendSuccess(() -> Component.literal("  ").append(Component.literal("/bkup advanced config noti <on/off> [hours] ").withStyle(ChatFormatting.YELLOW)).append(Component.translatable("text.bkups.help.config_noti").withStyle(ChatFormatting.WHITE)), false);
        } 
        else {
            String lowerCmd = command.toLowerCase();
            source.sendSuccess(() -> Component.literal(" ").append(Component.literal("/bkup " + lowerCmd.toUpperCase() + ":").withStyle(ChatFormatting.YELLOW)), false);
            source.sendSuccess(() -> Component.translatable("text.bkups.help.detail." + lowerCmd).withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Component.literal("---------------------------------------------").withStyle(ChatFormatting.DARK_GRAY), false);
    }


    /**
     * Paths are unquoted and checked by resolveFile so they cannot leave the backup root. With
     * trash on and the file not already in trash, it is moved there. Otherwise it is deleted
     * outright. For example, "Auto/x.zip" ends up as trash/x.zip.
     */
    private void executeDelete(CommandSourceStack source, String path) {
        String clean = path.replace("\"", "");
        File file = resolveFile(source.getServer(), clean);
        if (file != null && file.exists()) {
            if (config.trashEnabled && !clean.startsWith("trash/")) {
                File trashRoot = getTrashFolder(source.getServer());
                File dest = new File(trashRoot, file.getName());
                // An existing file of the same name in trash is replaced, because File.renameTo
                // can fail when the target exists on some platforms.
                if (dest.exists()) dest.delete();
                // Setting lastModified to now starts the hours-based trash aging at deletion time.
                // Cleanup of both trash and storage follows.
                if (file.renameTo(dest)) { dest.setLastModified(System.currentTimeMillis()); source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.trash.moved", file.getName())), false); checkAndCleanTrash(source.getServer()); checkAndCleanStorage(source.getServer()); }
                else source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.delete_error").withStyle(ChatFormatting.RED)), false);
                return;
            }
            if (file.delete()) source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.delete_success", file.getName())), false);
            else source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.delete_error").withStyle(ChatFormatting.RED)), false);
        } else source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.error.file_not_found").withStyle(ChatFormatting.RED)), false);
    }

    /**
     * The leading "trash/" (6 characters) is dropped, and the zip is moved back into a folder
     * chosen from its name. A name containing "_Auto_" goes to Auto, "_Exit_" goes to Exit, and
     * anything else goes to Manual.
     */
    private void executeRecover(CommandSourceStack source, String path) {
        String clean = path.replace("\"", "");
        File trashRoot = getTrashFolder(source.getServer());
        String fileName = clean.startsWith("trash/") ? clean.substring(6) : clean;
        File file = new File(trashRoot, fileName);
        // isWithin rejects names such as "../x" that resolve outside trash, as well as the trash
        // folder itself.
        if (!isWithin(trashRoot, file) || !file.exists()) { source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.error.file_not_found").withStyle(ChatFormatting.RED)), false); return; }
        String destFolder = fileName.contains("_Auto_") ? "Auto" : fileName.contains("_Exit_") ? "Exit" : "Manual";
        File targetDir = new File(getBackupsFolder(source.getServer()), destFolder);
        if (!targetDir.exists()) targetDir.mkdirs();
        File dest = new File(targetDir, fileName);
        if (!isWithin(targetDir, dest)) { source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.error.move_failed").withStyle(ChatFormatting.RED)), false); return; }
        // An existing file in the destination is never overwritten; the recovery is refused.
        if (dest.exists()) { source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.error.recover_already_exists", fileName, destFolder).withStyle(ChatFormatting.RED)), false); return; }
        // Storage limits are applied again afterwards, which can evict the recovered file once
        // more if it is among the oldest.
        if (file.renameTo(dest)) { source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.trash.recovered", fileName, destFolder)), false); checkAndCleanStorage(source.getServer()); }
        else source.sendSuccess(() -> getPrefix().append(Component.translatable("text.bkups.error.move_failed").withStyle(ChatFormatting.RED)), false);
    }

    /**
     * Runs on the common fork-join pool and considers only .zip files, sorted oldest first by
     * lastModified.
     */
    private void checkAndCleanTrash(MinecraftServer server) {
        CompletableFuture.runAsync(() -> {
            try {
                File trashRoot = getTrashFolder(server); File[] files = trashRoot.listFiles(f -> f.getName().endsWith(".zip")); if (files == null || files.length == 0) return;
                List<File> trashFiles = new ArrayList<>(Arrays.asList(files)); trashFiles.sort(Comparator.comparingLong(File::lastModified));
                if (config.trashType.equals("hours")) {
                    // Multiplying in long avoids int overflow. For example, 24 hours is 86400000
                    // ms, and any file older than that is deleted.
                    long now = System.currentTimeMillis(); long limit = config.trashLimit * 3600000L;
                    for (File f : trashFiles) if (now - f.lastModified() > limit) f.delete();
                } else {
                    // Count mode keeps the newest trashLimit files. With 7 zips and a limit of 5,
                    // the 2 oldest are removed from the list and deleted, even if a delete fails.
                    while (trashFiles.size() > config.trashLimit) { File oldest = trashFiles.remove(0); oldest.delete(); }
                }
            } catch (Exception e) { LOGGER.error("[Bkups] Error cleaning trash", e); }
        });
    }
    
    /**
     * A "Legacy/" prefix maps to <serverDir>/backups, so "Legacy/old.zip" becomes
     * <serverDir>/backups/old.zip. Any other path is taken relative to the backup root. The result
     * is null when the path resolves outside its base.
     */
    private File resolveFile(MinecraftServer server, String path) {
        if (path.startsWith("Legacy/")) {
            File legacyRoot = new File(server.getServerDirectory(), "backups");
            File legacy = new File(server.getServerDirectory(), "backups/" + path.replace("Legacy/", ""));
            return isWithin(legacyRoot, legacy) ? legacy : null;
        }
        File base = getBackupsFolder(server);
        File file = new File(base, path);
        return isWithin(base, file) ? file : null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith compares
     * whole name components, so /bkups2 is not inside /bkups. The base itself is excluded, and an
     * IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            java.nio.file.Path basePath = base.getCanonicalFile().toPath();
            java.nio.file.Path filePath = file.getCanonicalFile().toPath();
            return !filePath.equals(basePath) && filePath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * A new component is built on each call, because append changes a MutableComponent and a
     * shared prefix would build up appended text.
     */
    private MutableComponent getPrefix() { return Component.translatable("text.bkups.prefix"); }
    
    /**
     * Runs on the server thread through execute, directory scans included. The size is shown in
     * GiB, so 1610612736 bytes prints as 1.50.
     */
    private void showStatus(CommandSourceStack source) {
        source.getServer().execute(() -> {
            boolean isGB = config.storageType.equals("gb");
            long currentBytes = calculateTotalSize(source.getServer()); int currentCount = calculateTotalCount(source.getServer()); double currentGB = currentBytes / (1024.0 * 1024.0 * 1024.0);
            Component on = Component.translatable("text.bkups.on");
            Component off = Component.translatable("text.bkups.off");
            Component visible = Component.translatable("text.bkups.visible");
            Component hidden = Component.translatable("text.bkups.hidden");
            Component sound = Component.translatable("text.bkups.sound");
            Component mute = Component.translatable("text.bkups.mute");
            // Uses inline section-sign colour codes instead of styles for the gray header text.
            source.sendSuccess(() -> Component.literal("§7--- ").append(getPrefix()).append("§7---"), false);
            source.sendSuccess(() -> Component.translatable("text.bkups.status.auto", config.autoEnabled ? on : off, config.backupIntervalMinutes), false);
            // Exit on with a minimum of 0 is shown as "always". Any other case shows the state and
            // the minutes.
            if (config.exitEnabled && config.minExitMinutes == 0) source.sendSuccess(() -> Component.translatable("text.bkups.status.exit_always", on), false);
            else source.sendSuccess(() -> Component.translatable("text.bkups.status.exit", config.exitEnabled ? on : off, config.minExitMinutes), false);
            if (isGB) source.sendSuccess(() -> Component.translatable("text.bkups.status.storage_gb", String.format("%.2f", currentGB), config.storageLimit), false);
            else source.sendSuccess(() -> Component.translatable("text.bkups.status.storage_count", currentCount, config.storageLimit), false);
            source.sendSuccess(() -> Component.translatable("text.bkups.status.notif_manual", config.hideManual ? hidden : visible, config.soundManual ? sound : mute), false);
            source.sendSuccess(() -> Component.translatable("text.bkups.status.notif_auto", config.hideAuto ? hidden : visible, config.soundAuto ? sound : mute), false);
            source.sendSuccess(() -> Component.translatable("text.bkups.status.notif_progress", config.showProgress ? visible : hidden), false);
            if (config.reminderEnabled) source.sendSuccess(() -> Component.translatable("text.bkups.status.noti", on, config.reminderHours), false);
            else source.sendSuccess(() -> Component.translatable("text.bkups.status.noti", off, config.reminderHours), false);

            // Any trash type other than hours or backups is shown as accumulated.
            if (!config.trashEnabled) source.sendSuccess(() -> Component.translatable("text.bkups.status.trash_off", off), false);
            else if (config.trashType.equals("hours")) source.sendSuccess(() -> Component.translatable("text.bkups.status.trash_hours", on, config.trashLimit), false);
            else if (config.trashType.equals("backups")) source.sendSuccess(() -> Component.translatable("text.bkups.status.trash_backups_batch", on, config.trashLimit), false);
            else source.sendSuccess(() -> Component.translatable("text.bkups.status.trash_backups_acc", on, config.trashLimit), false);
            source.sendSuccess(() -> Component.literal("--------------------").withStyle(ChatFormatting.WHITE), false);
        });
    }

    /**
     * Sums only .zip files in Manual, Auto and Exit. Trash is left out, while [Fav] files are
     * counted here even though cleanup skips them.
     */
    private long calculateTotalSize(MinecraftServer server) {
        File root = getBackupsFolder(server); if (!root.exists()) return 0; long total = 0;
        for (String t : new String[]{"Manual", "Auto", "Exit"}) {
            File f = new File(root, t); File[] files = f.listFiles(file -> file.getName().endsWith(".zip"));
            if (files != null) for (File file : files) total += file.length();
        }
        return total;
    }
    
    /**
     * Counts the same set of zips that calculateTotalSize measures.
     */
    private int calculateTotalCount(MinecraftServer server) {
        File root = getBackupsFolder(server); if (!root.exists()) return 0; int total = 0;
        for (String t : new String[]{"Manual", "Auto", "Exit"}) {
            File f = new File(root, t); File[] files = f.listFiles(file -> file.getName().endsWith(".zip"));
            if (files != null) total += files.length;
        }
        return total;
    }

    /**
     * Runs on a worker thread. It collects zips from the three folders except names starting with
     * "[Fav]", which neither count toward the limit nor get evicted. It then evicts the oldest
     * first, moving them to trash when trash is on and deleting them otherwise.
     */
    private void checkAndCleanStorage(MinecraftServer server) {
        CompletableFuture.runAsync(() -> {
            try {
                File root = getBackupsFolder(server); if (!root.exists()) return;
                List<File> all = new ArrayList<>(); long currentSize = 0;
                for (String t : new String[]{"Manual", "Auto", "Exit"}) {
                    File f = new File(root, t); File[] files = f.listFiles(file -> file.getName().endsWith(".zip"));
                    if (files != null) for (File file : files) {
                        if (file.getName().startsWith("[Fav]")) continue;
                        all.add(file); currentSize += file.length();
                    }
                }
                // Sorting by lastModified puts the oldest first, so remove(0) always takes the
                // next eviction candidate.
                all.sort(Comparator.comparingLong(File::lastModified));
                if (config.storageType.equals("gb")) {
                    // A 2 GB limit gives 2*1024^3 = 2147483648 bytes, computed in long.
                    long limitBytes = config.storageLimit * 1024L * 1024L * 1024L;
                    while (currentSize > limitBytes && !all.isEmpty()) {
                        File oldest = all.remove(0); long size = oldest.length();
                        if (config.trashEnabled) {
                            File trashRoot = getTrashFolder(server); File dest = new File(trashRoot, oldest.getName());
                            // A moved file is stamped with the current time so its trash age
                            // starts now. Only a successful move lowers the size.
                            if (dest.exists()) dest.delete(); if (oldest.renameTo(dest)) { dest.setLastModified(System.currentTimeMillis()); currentSize -= size; continue; }
                        }
                        // If both the move and the delete fail, the size stays the same and the
                        // loop moves to the next oldest file. The isEmpty check ends the loop.
                        if (oldest.delete()) currentSize -= size;
                    }
                } else {
                    int limitCount = config.storageLimit;
                    // Keeps the newest storageLimit files. With 12 zips and a limit of 10, the 2
                    // oldest are evicted.
                    while (all.size() > limitCount) {
                        File oldest = all.remove(0);
                        if (config.trashEnabled) {
                            File trashRoot = getTrashFolder(server); File dest = new File(trashRoot, oldest.getName());
                            if (dest.exists()) dest.delete(); if (oldest.renameTo(dest)) { dest.setLastModified(System.currentTimeMillis()); continue; }
                        }
                        oldest.delete();
                    }
                }
                // Evictions may push trash over its own limit, so a trash sweep is queued last.
                checkAndCleanTrash(server);
            } catch (Exception e) { LOGGER.error("[Bkups] Storage cleanup error", e); }
        });
    }
    
    /**
     * Strips a base world name out of a backup-style name. For example, "[R2]_MyWorld_Restored"
     * loses "_Restored" and then "[R2]_", giving "MyWorld", and "bk_Base_Auto_2" gives "Base". An
     * empty or "." result becomes "World".
     */
    public static String getCleanName(String rawName) {
        String name = rawName;
        name = name.replace("[Fav]", "");
        // Removes a trailing "_yyyy-MM-dd_HH-mm-ss" stamp, matching the format runBackup writes.
        name = name.replaceAll("_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}$", "");
        name = name.replaceAll("_(Manual|Auto|Exit|Restored)(_\\d+)?$", ""); 
        name = name.replaceAll("^\\[R\\d+\\]_", "");
        if (name.startsWith("bk_")) name = name.substring(3);
        if (name.equals(".") || name.isEmpty()) return "World";
        return name;
    }
    /**
     * Only one backup runs at a time; a second call while the flag is set is logged and dropped.
     */
    private void runBackup(MinecraftServer server, String type, String customName) {
        if (!backupRunning.compareAndSet(false, true)) {
            LOGGER.warn("[Bkups] A backup is already running, skipping.");
            return;
        }
        // Saves the world on the server thread so the files on disk are complete before they are
        // copied.
        server.saveEverything(true, true, true);
        for (ServerLevel level : server.getAllLevels()) {
            // Level saving is turned off for every level so the server does not rewrite files
            // while the worker reads them.
            level.noSave = true;
        }
        backupMadeThisSession = true;
        CompletableFuture.runAsync(() -> {
            try {
                File bkupsRoot = getBackupsFolder(server);
                File typeFolder = new File(bkupsRoot, type);
                if (!typeFolder.exists()) typeFolder.mkdirs();

                // The world folder name can come out as "." when the world path is the server
                // directory, so the level name is used instead.
                String actualFolderName = server.getWorldPath(LevelResource.ROOT).getFileName().toString();

                if (actualFolderName.equals(".") || actualFolderName.isEmpty()) {
                    actualFolderName = server.getWorldData().getLevelName();
                }

                String baseName;
                if (customName != null && !customName.trim().isEmpty()) {
                    // Characters that are illegal in Windows file names become "_", so "base: v2?"
                    // becomes "base_ v2_".
                    baseName = customName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
                } else {
                    baseName = getCleanName(actualFolderName);
                }

                int currentR = 0;
                // A world folder starting "[R3]_" gives backups the prefix "[R4]_". Folders with
                // no prefix, or with [R0]_, get none.
                Matcher m = Pattern.compile("^\\[R(\\d+)\\]_").matcher(actualFolderName);
                if (m.find()) {
                    currentR = Integer.parseInt(m.group(1));
                }

                String rPrefix = (currentR > 0) ? String.format("[R%d]_", currentR + 1) : "";

                String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                // Gives names such as "MyWorld_Auto_<stamp>.zip" or
                // "[R4]_MyWorld_Manual_<stamp>.zip". The stamp uses dashes, so it is safe in file
                // names.
                String zipName = String.format("%s%s_%s_%s.zip", rPrefix, baseName, type, time);
                File dest = new File(typeFolder, zipName);
                File sourceWorldDir = server.getWorldPath(LevelResource.ROOT).toFile();

                // "heavy" gives Deflater.BEST_COMPRESSION; every other value gives BEST_SPEED.
                int compressionLevel = config.compression.equals("heavy") ? Deflater.BEST_COMPRESSION : Deflater.BEST_SPEED;

                // The progress callback is called on the worker thread, so it hops to the server
                // thread before sending action-bar text to players.
                ZipUtils.zipFolder(sourceWorldDir.toPath(), dest.toPath(), compressionLevel, (percent) -> {
                    if (!config.showProgress) return;
                    server.execute(() -> {
                        Component barMsg = Component.translatable("text.bkups.progress", percent);
                        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                            player.displayClientMessage(barMsg, true);
                        }
                    });
                });

                // Runs after the zip is written, so the new file counts. Being the newest, it is
                // evicted last.
                checkAndCleanStorage(server);
                // Notifications are queued onto the server thread, because player lists and
                // messaging belong there.
                server.execute(() -> {
                    boolean isManual = type.equals("Manual");
                    boolean hide = isManual ? config.hideManual : config.hideAuto;
                    boolean sound = isManual ? config.soundManual : config.soundAuto;

                    if (!hide) {
                        // Backslashes become slashes for the shown and copied path.
                        String cleanPath = dest.getAbsolutePath().replace("\\", "/");

                        // Non-admins see only the relative name; the absolute path is kept out of
                        // their message.
                        MutableComponent safeFileComp = Component.literal(type + "/" + dest.getName())
                                .withStyle(s -> s.withColor(0x55FF55));

                        // Admins get the absolute path on hover and can click to copy it.
                        MutableComponent adminFileComp = Component.literal(type + "/" + dest.getName())
                                .withStyle(s -> s.withColor(0x55FF55).withUnderlined(true)
                                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable("text.bkups.hover_path").append(Component.literal("\n" + cleanPath).withStyle(ChatFormatting.YELLOW))))
                                        .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, cleanPath)));

                        Component safeMsg = Component.empty().append(getPrefix()).append(Component.translatable("text.bkups.success")).append(safeFileComp);
                        Component adminMsg = Component.empty().append(getPrefix()).append(Component.translatable("text.bkups.success")).append(adminFileComp);

                        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                            // Permission is checked per player, so each player gets only one of
                            // the two messages.
                            if (hasAdminPermission(p.createCommandSourceStack())) p.sendSystemMessage(adminMsg);
                            else p.sendSystemMessage(safeMsg);
                        }
                    }

                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                        // An empty action-bar message clears any leftover progress text, even when
                        // the success message is hidden.
                        p.displayClientMessage(Component.empty(), true);
                    }

                    if (sound) {
                        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                            player.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.MASTER, 1.0f, 1.0f);
                        }
                    }
                });
            } catch (Exception e) {
                LOGGER.error("[Bkups] Backup error", e);
            } finally {
                // Runs on both success and failure, queued after the notification task. Saving
                // comes back on and the running flag is released only on the server thread.
                server.execute(() -> {
                    for (ServerLevel level : server.getAllLevels()) {
                        level.noSave = false;
                    }
                    backupRunning.set(false);
                });
            }
        });
    }

    /**
     * Builds the exit zip on the calling thread, using the same naming as runBackup but always
     * with the Exit tag and never a custom name. It neither sets backupRunning nor turns off level
     * saving, and it passes no progress callback.
     */
    private void runBackupSync(MinecraftServer server) {
        try {
            server.saveEverything(true, true, true);
            File bkupsRoot = getBackupsFolder(server); File f = new File(bkupsRoot, "Exit"); if (!f.exists()) f.mkdirs();
            
            String folderName = server.getWorldPath(LevelResource.ROOT).getFileName().toString();
            if (folderName.equals(".") || folderName.isEmpty()) folderName = server.getWorldData().getLevelName();
            String baseName = getCleanName(folderName);

            int currentR = 0;
            Matcher m = Pattern.compile("^\\[R(\\d+)\\]_").matcher(folderName);
            if (m.find()) currentR = Integer.parseInt(m.group(1));

            String rPrefix = (currentR > 0) ? String.format("[R%d]_", currentR + 1) : "";

            String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            String zipName = String.format("%s%s_Exit_%s.zip", rPrefix, baseName, time);
            
            File dest = new File(f, zipName);
            File sourceWorldDir = server.getWorldPath(LevelResource.ROOT).toFile(); 
            
            int compressionLevel = config.compression.equals("heavy") ? Deflater.BEST_COMPRESSION : Deflater.BEST_SPEED;
            ZipUtils.zipFolder(sourceWorldDir.toPath(), dest.toPath(), compressionLevel, null);
            
            LOGGER.info("[Bkups] Exit backup created: " + dest.getName());
            // Cleanup is queued on a worker thread after the exit zip is logged.
            checkAndCleanStorage(server);
        } catch (Exception e) {
            LOGGER.error("[Bkups] Exit backup error", e);
        }
    }
}
