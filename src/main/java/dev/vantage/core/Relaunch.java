package dev.vantage.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Separate relauncher process. Waits for the parent process to exit, replaces
 * the mod jar with the new version, then starts the launcher command again.
 * Reads that command from stdin (one arg per line) so no quoting rules apply.
 */
public final class Relaunch {
    public static void main(String[] args) throws Exception {
        // Arguments: parent pid, jar to replace, new jar, and the working directory for the
        // relaunch.
        long pid = Long.parseLong(args[0]);
        Path jar = Path.of(args[1]);
        Path fresh = Path.of(args[2]);

        List<String> cmd = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            // Reads until end of input, so the parent must close this process's stdin.
            String line;
            while ((line = in.readLine()) != null) cmd.add(line);
        }

        // wait up to 10 minutes for the parent process to exit
        ProcessHandle.of(pid).ifPresent(p -> {
            // A parent already gone has no handle and is not waited for; a timeout is ignored and
            // the swap goes ahead.
            try { p.onExit().get(10, TimeUnit.MINUTES); } catch (Exception ignored) {}
        });

        // swap the jar, retrying every 500 ms up to 60 times
        for (int i = 0; i < 60; i++) {
            try {
                Files.copy(fresh, jar, StandardCopyOption.REPLACE_EXISTING);
                break;
            } catch (Exception e) {
                Thread.sleep(500);
            }
        }

        if (cmd.isEmpty()) return; // no command to relaunch; the jar is still updated

        ProcessBuilder pb = new ProcessBuilder(cmd).directory(Path.of(args[3]).toFile()).inheritIO();
        // Lets the started process tell it was launched by this relauncher.
        pb.environment().put("VANTAGE_RELAUNCHED", "1");
        pb.start();
    }
}
