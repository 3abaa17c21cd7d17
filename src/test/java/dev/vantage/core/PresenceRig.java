/*
 * Used in try-with-resources. The constructor snapshots every non-final static field of Presence
 * and zeroes those named last. It then starts the service with feedback under the test directory
 * and points Presence.PROPERTY at its url. close restores or clears the property, stops the
 * service, and writes every snapshot back.
 */
package dev.vantage.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_310;

import stub.PresenceService;

/**
 * A presence service on this machine for one test. Presence keeps its minute clocks and last answers in
 * static fields: the clocks start as at a fresh start, and all is put back on close, so no other test's
 * calls are held back, and the service set before is set again.
 */
final class PresenceRig implements AutoCloseable {
    final PresenceService svc;
    private final Map<Field, Object> saved = new HashMap<>();
    /**
     * The property is read before the constructor replaces it; null means it was unset, and close
     * then clears it.
     */
    private final String base = System.getProperty(Presence.PROPERTY);

    PresenceRig(Path dir, Set<UUID> owners) throws Exception {
        for (Field f : Presence.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                saved.put(f, f.get(null));
                // This writes 0 to each field whose name starts with "last".
                if (f.getName().startsWith("last")) f.setLong(null, 0); // as at start: the first calls go out
            }
        svc = new PresenceService(0, dir.resolve("feedback"), owners);
        System.setProperty(Presence.PROPERTY, svc.url());
    }

    /** A client on this server pings the service: another one by HTTP, ours as its minute tick does. */
    void ping(class_310 mc, UUID id) throws Exception {
        String place = Presence.place(mc);
        // Our own player pings through Presence.ping with the session name, and join waits for the
        // reply. Any other id is posted straight to /ping as "Other" with the same place, so the
        // service sees them all on this server.
        if (id.equals(mc.field_1724.method_5667())) { Presence.ping(id, mc.method_1548().method_1676(), place).join(); return; }
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(svc.url() + "/ping"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + id + "\",\"name\":\"Other\",\"server\":\"" + place + "\"}")).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws Exception {
        if (base == null) System.clearProperty(Presence.PROPERTY);
        else System.setProperty(Presence.PROPERTY, base);
        svc.stop();
        // Every saved value is set back, including the clocks that were zeroed.
        for (var e : saved.entrySet()) e.getKey().set(null, e.getValue());
    }
}
