package dev.vantage.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Updates BEFORE the game starts: as a PreLaunchEntrypoint this runs before the
 * game is loaded, so a newer build can replace the jar and be relaunched, or a
 * failed update can be rolled back.
 */
public final class PreLaunch implements PreLaunchEntrypoint {

    @Override
    public void onPreLaunch() {
        // Throwable, not Exception, so even an Error here cannot stop the game from loading.
        try {
            run();
        } catch (Throwable t) {
            // Loading is more important than the update. Whatever went wrong here, the
            // game continues, it is just on the version it was already on.
            Vantage.LOG.warn("Auto update skipped", t);
        }
    }

    private static void run() throws Exception {
        Path jar = Updater.jar();
        if (jar == null) return; // no jar of our own: nothing to replace

        Updater.loadNote();
        Updater.Guard guard = Updater.launchGuard();
        if (guard == Updater.Guard.WATCHING)
            Vantage.LOG.info("First launch after an update: rolls back automatically if the title screen is not reached");
        // A rollback launch always returns here, whether or not it handed over, so no update is
        // tried in the same launch.
        if (guard == Updater.Guard.ROLLBACK) {
            Path prev = Updater.prepareRollback(jar);
            if (prev != null) handOver(prev, jar, false);
            return;
        }

        // Env first: a failed hand-over must never become a relaunch loop.
        if (System.getenv("VANTAGE_RELAUNCHED") != null) {
            // A relaunched child only tidies leftovers; it never fetches again.
            Updater.cleanStale(jar);
            return;
        }
        // Without Terms accepted on disk NOTHING may be fetched or replaced.
        if (!Terms.confirmedOnDisk(FabricLoader.getInstance().getConfigDir().resolve("vantage"))) return;
        // Both switches must be on; a missing or unreadable config counts as on.
        if (!setting("Check for updates", true) || !setting("Auto update", true)) return;

        // A build downloaded last session needs no new request.
        Path fresh = Updater.leftover(jar);
        if (fresh != null) {
            Vantage.LOG.info("Finishing the update downloaded last session (checksum already verified)");
        } else {
            Updater.cleanStale(jar);
            Updater.Release r = Updater.fetch(jar, 3);
            if (r == null) return;
            // Never install code whose checksum cannot be verified.
            if (!r.verifiable()) {
                Vantage.LOG.warn("Newer build on GitHub but it carries no SHA-256: not installing it automatically ({})", Updater.state());
                return;
            }
            Vantage.LOG.info("Newer build on GitHub ({}), fetching it before the game starts", Updater.state());
            fresh = Updater.download(r, jar);
            if (fresh == null) { Vantage.LOG.warn("Update not installed: {}", Updater.state()); return; }
        }
        // Reached only with a download verified this session or a leftover from last session.
        handOver(fresh, jar, true);
    }

    /** Replace the jar with {@code fresh}, start the new build, leave. Returns only if it cannot. */
    private static void handOver(Path fresh, Path jar, boolean update) throws Exception {
        List<String> cmd = Updater.ownCommand();
        Vantage.LOG.info("Own command line: {} parts, {} bytes", cmd.size(), cmd.stream().mapToInt(String::length).sum());
        // A rollback passes update=false and writes no swap marker.
        if (update) Updater.prepareSwap(fresh, jar); // marker before jar: a crash between them must be caught too
        if (Updater.windows()) {
            // On Windows the running jar cannot be replaced in place: a helper started
            // from the new jar (Relaunch) swaps the file once this process is gone and
            // starts the game again.
            if (cmd.isEmpty()) { Updater.swapRaw(fresh, jar); return; } // no argv to hand over
            // The helper is started with the first part of our own command line, the new jar as
            // classpath, and our pid, the jar path, the new build and the working directory as
            // arguments.
            var pb = new ProcessBuilder(cmd.get(0), "-cp", fresh.toString(),
                    Relaunch.class.getName(), String.valueOf(ProcessHandle.current().pid()),
                    jar.toString(), fresh.toString(), System.getProperty("user.dir"));
            // Marks the child so its own PreLaunch takes the early return and cannot start another
            // hand-over.
            pb.environment().put("VANTAGE_RELAUNCHED", "1");
            pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process helper = pb.start();
            // The whole game command line goes in on stdin, one part per line.
            try (var w = new OutputStreamWriter(helper.getOutputStream(), StandardCharsets.UTF_8)) {
                // A newline separates parts, so newlines inside a part become spaces.
                for (String part : cmd) w.write(part.replace("\n", " ") + "\n");
            }
            Vantage.LOG.info("Handing over to the new build, this process is done");
            // Exits only after the writer is closed, so the helper already holds the full command
            // line.
            System.exit(0);
        }
        Updater.swapRaw(fresh, jar);
        Files.deleteIfExists(Updater.sidecar(fresh));
        // If the relaunch fails, this method returns and this process keeps starting, with the jar
        // already swapped on disk.
        if (Updater.relaunch(cmd, 25)) {
            Vantage.LOG.info("New build is running, this process is done");
            System.exit(0);
        }
    }

    /**
     * Reads ONE boolean setting of the ClickGUI module straight from config.json.
     * Default when the file or the setting is missing or unreadable.
     */
    static boolean setting(String name, boolean def) {
        try {
            Path f = FabricLoader.getInstance().getConfigDir().resolve("vantage").resolve("config.json");
            if (!Files.exists(f)) return def;
            JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            // If "modules" is absent, getAsJsonObject returns null and the chained call throws,
            // which falls through to the default.
            JsonObject gui = root.getAsJsonObject("modules").getAsJsonObject("ClickGUI");
            JsonObject s = gui == null ? null : gui.getAsJsonObject("settings");
            // A value that is not a boolean throws and also yields the default.
            return s != null && s.has(name) ? s.get(name).getAsBoolean() : def;
        } catch (Exception e) {
            return def;
        }
    }
}
