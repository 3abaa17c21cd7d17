package dev.vantage.core.store;

import dev.vantage.core.Vantage;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds older files of a store's data by walking the folders under a root and matching each path segment of a
 * pattern, ignoring case.
 */
final class OldFiles {

    private OldFiles() {}

    /**
     * Every old file of {@code pattern} that belongs to {@code place}, sorted. Empty when the place is null or
     * has none. {@code {server}} and {@code {dim}} in the pattern are replaced by each of the place's old server
     * and dimension keys in turn.
     */
    static List<Path> find(Path root, String pattern, Scope.Place place) {
        if (place == null) return List.of();
        // A field the pattern does not use has one value, so a pattern without it costs one listing and not
        // one per name.
        List<String> servers = pattern.contains("{server}") ? place.oldServerKeys() : List.of("");
        List<String> dims = pattern.contains("{dim}") ? place.oldDimensionKeys() : List.of("");
        Set<String> expanded = new LinkedHashSet<>();
        for (String s : servers) {
            for (String d : dims) {
                expanded.add(pattern.replace("{server}", s).replace("{dim}", d));
            }
        }
        // Sorted, so the order does not depend on the file system.
        Set<Path> found = new TreeSet<>();
        // The -1 limit keeps trailing empty segments, so "a/" ends in an empty segment and matches
        // nothing.
        for (String e : expanded) match(root, e.split("/", -1), 0, found);
        return new ArrayList<>(found);
    }

    private static void match(Path dir, String[] segments, int i, Set<Path> out) {
        // An empty segment, from a doubled slash, a leading slash or a blank key, ends that
        // branch.
        if (segments[i].isEmpty() || !Files.isDirectory(dir)) return;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            for (Path entry : entries) {
                // Names are compared ignoring case.
                if (!entry.getFileName().toString().equalsIgnoreCase(segments[i])) continue;
                if (i == segments.length - 1) {
                    // Only a regular file matches the last segment; a folder of that name is
                    // skipped.
                    if (Files.isRegularFile(entry)) out.add(entry);
                } else {
                    // Several folders that differ only by case are all searched.
                    match(entry, segments, i + 1, out);
                }
            }
        } catch (IOException e) {
            // An unreadable folder is logged and skipped, and the other branches go on.
            Vantage.LOG.warn("Could not look for old files in {}", dir, e);
        }
    }
}
