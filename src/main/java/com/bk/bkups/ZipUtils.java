/*
 * Packs a world folder into a zip, unpacks a zip into a folder while refusing entries that would
 * land outside it, and lifts a world out of a single wrapping folder. zipFolder and unzip first
 * list every file or entry and sum their byte counts, then copy through a 64 KiB buffer while a
 * shared Progress turns bytes copied into whole percents. Progress reports 0 when built, at most
 * 99 while copying and 100 only from done(), and never repeats or lowers a percent; with a null
 * callback nothing is reported.
 */
package com.bk.bkups;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void zipFolder(Path world, Path zip, int level, IntConsumer progress) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(world)) {
            // session.lock is left out and every other regular file is taken; folders appear only
            // as prefixes of entry names, so an empty folder is not kept.
            files = s.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().equals("session.lock")).toList();
        }
        long total = 0; for (Path p : files) total += Files.size(p);
        Path parent = zip.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Progress prog = new Progress(progress, total);
        byte[] buf = new byte[65536];
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.setLevel(level);
            for (Path p : files) {
                StringBuilder name = new StringBuilder();
                // Joins the relative path parts with / whatever the platform separator is, so a
                // backslash-separated region\r.0.0.mca becomes region/r.0.0.mca.
                for (Path part : world.relativize(p)) name.append(name.length() == 0 ? "" : "/").append(part);
                try (InputStream in = Files.newInputStream(p)) { out.putNextEntry(new ZipEntry(name.toString())); int n; while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); prog.add(n); } }
                out.closeEntry();
            }
        }
        prog.done();
    }

    public static void unzip(Path zip, Path dir) throws IOException { unzip(zip, dir, null); }

    public static void unzip(Path zip, Path dir, IntConsumer progress) throws IOException {
        Path root = dir.toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            List<? extends ZipEntry> entries = zf.stream().toList();
            // getSize() is -1 when the size is unknown, so it is clamped to 0 rather than lowering
            // the total.
            long total = 0; for (ZipEntry e : entries) total += Math.max(0, e.getSize());
            Progress prog = new Progress(progress, total);
            byte[] buf = new byte[65536];
            for (ZipEntry e : entries) {
                Path target = root.resolve(e.getName()).normalize();
                // An entry such as ../x normalizes to a path beyond root and stops the unzip with
                // an IOException.
                if (!target.startsWith(root)) throw new IOException("Entry outside the world folder: " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                try (InputStream in = zf.getInputStream(e); OutputStream out = Files.newOutputStream(target)) {
                    int n; while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); prog.add(n); }
                }
            }
            prog.done();
        }
    }

    public static void fixWorldFolderStructure(Path dir) throws IOException {
        // Nothing to do when level.dat is already at the top, or when there is not exactly one
        // subfolder holding level.dat; plain files at the top do not count as folders.
        if (Files.exists(dir.resolve("level.dat"))) return;
        List<Path> children;
        try (Stream<Path> s = Files.list(dir)) { children = s.toList(); }
        List<Path> dirs = children.stream().filter(Files::isDirectory).toList();
        if (dirs.size() != 1 || !Files.exists(dirs.get(0).resolve("level.dat"))) return;
        // The wrapper is first renamed inside dir, so that a child sharing its name can be moved
        // up without colliding with it; once emptied, it is deleted.
        Path inner = Files.move(dirs.get(0), dir.resolve(".bkups_unwrap_" + System.nanoTime()));
        List<Path> contents;
        try (Stream<Path> s = Files.list(inner)) { contents = s.toList(); }
        for (Path p : contents) Files.move(p, dir.resolve(p.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        Files.delete(inner);
        BkupsMod.LOGGER.info("[Bkups] Moved world out of nested folder: " + dirs.get(0).getFileName());
    }

    private static class Progress {
        private final IntConsumer cb; private final long total; private long done; private int last = -1;
        Progress(IntConsumer cb, long total) { this.cb = cb; this.total = total; report(0); }
        /**
         * Capped at 99 so only done() reports 100: 150 of 200 bytes gives 75, and a total of 0
         * gives 0.
         */
        void add(long n) { done += n; report(total <= 0 ? 0 : (int) Math.min(99, done * 100 / total)); }
        void done() { report(100); }
        private void report(int pct) { if (cb != null && pct > last) { last = pct; cb.accept(pct); } }
    }
}
