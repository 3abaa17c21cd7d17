/*
 * Runs the presence feature end to end against a local stub service. The class setup starts the
 * host client and points Presence at the stub through a system property. It then adds a second
 * player to the tab list and posts that player's ping straight over HTTP, so every test finds one
 * other client online at the same place. The tests share the static service, feedback file and
 * client, and the @AfterAll method undoes the property, the tab entry and the service. Service
 * calls finish off the client thread, so results are polled with await.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Presence.FeedbackResult;
import dev.vantage.gui.FeedbackScreen;
import dev.vantage.mixin.PresenceTabMixin;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import stub.PresenceService;

class PresenceTest {
    /**
     * Shared by every test; feedbackScreenSendAnswers briefly points the property elsewhere and
     * restores svc.url() in its finally block.
     */
    static PresenceService svc;
    static Path feedback;
    static class_310 mc;
    /**
     * Random for each run, so it cannot match the local player's id; it is used both for the tab
     * entry and in the ping body.
     */
    static final UUID OTHER = UUID.randomUUID();

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        mc = Host.start();
        feedback = dir.resolve("feedback.jsonl");
        svc = new PresenceService(0, feedback, java.util.Set.of());
        // Presence takes its service address from this property, so every call after this line
        // reaches the stub.
        System.setProperty(Presence.PROPERTY, svc.url());
        // Another Vantage client on the same server: in the tab list, and already pinging.
        mc.method_1562().method_11113(new class_2703(EnumSet.of(class_2703.class_5893.field_29136, class_2703.class_5893.field_29138),
            List.of(new class_2703.class_2705(OTHER, new GameProfile(OTHER, "Other"), true, class_1934.field_9215))));
        // The body names Presence.place(mc) as its server, so the stub records the other client at
        // the same place the local client will report.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(svc.url() + "/ping"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + OTHER + "\",\"name\":\"Other\",\"server\":\"" + Presence.place(mc) + "\"}")).build(),
            HttpResponse.BodyHandlers.ofString());
        // Fails setup at once if the stub refused the ping, instead of letting the tests fail
        // later for no clear reason.
        assertEquals(200, r.statusCode());
    }

    @AfterAll
    static void stop() {
        System.clearProperty(Presence.PROPERTY);
        mc.method_1562().remove(OTHER);
        svc.stop();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), without ticking the client, then
     * asserts once more so a timeout fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void confirmedYesUserIsOnlineAndSeesTheOtherClientOnTheSameServer() throws Exception {
        assertTrue(Presence.enabled());
        // One tick lets Presence ping and fetch; the reply arrives asynchronously, hence the
        // await.
        Host.say(":tick 1");
        await(() -> !Presence.onVantageNear().isEmpty());
        // Two: the local player's own ping plus the one posted in setup.
        assertEquals(2, Presence.total());
        Presence.Near n = Presence.onVantageNear().get(0);
        assertEquals(OTHER, n.id());
        assertEquals("Other", n.name());
        assertTrue(n.far()); // in the tab list, no player loaded
        // The local player counts as a Vantage user once its own ping is in.
        assertTrue(Presence.is(mc.field_1724.method_5667()));
        // The tab list marks the other Vantage user, as the tab-name hook hands its name over.
        var cir = new CallbackInfoReturnable<class_2561>("method_1918", true, class_2561.method_43470("Other"));
        // The mixin handler is called by name with the other player's tab entry; the cancellable
        // callback starts out returning the plain name, and the handler swaps in the badged text.
        Hook.call(new PresenceTabMixin(), "vantage$badge", mc.method_1562().method_2871(OTHER), cir);
        assertEquals("V Other", cir.getReturnValue().getString());
        // The name mixins compare identity: no change is the same text.
        class_2561 name = class_2561.method_43470("Other");
        // assertSame rather than assertEquals: an unknown id must return the very same object,
        // since callers test for a change by identity.
        assertSame(name, Presence.decorate(UUID.randomUUID(), name));
    }

    @Test
    void theTitleScreenPingsMenuAndJoiningPingsTheServerAtOnce(@TempDir Path dir) throws Exception {
        var player = mc.field_1724;
        var world = mc.field_1687;
        UUID id = mc.method_1548().method_44717();
        try (PresenceRig rig = new PresenceRig(dir, java.util.Set.of())) {
            // Reflection on the private static "me", so renaming that field breaks this test.
            Field me = Presence.class.getDeclaredField("me");
            me.setAccessible(true);
            me.set(null, null); // as at a fresh start: no UUID seen yet
            mc.field_1724 = null; // the title screen before the first world
            mc.field_1687 = null;
            Presence.tick(mc); // its client tick alone: other modules would take this for leaving the world
            // The stub's last ping reads name, id and place; with no player and no world, the
            // place is "menu".
            await(() -> ("Player " + id + " menu").equals(rig.svc.lastPing(id)));
            mc.field_1724 = player; // joining a server: pinged at once, not a minute later
            mc.field_1687 = world;
            Presence.tick(mc);
            // This has to land within await's five seconds, so the join ping cannot wait for a
            // regular interval.
            await(() -> ("Player " + id + " " + Presence.place(mc)).equals(rig.svc.lastPing(id)));
        } finally {
            // Restored even when an await fails, because other tests read mc.field_1724.
            mc.field_1724 = player;
            mc.field_1687 = world;
        }
    }

    @Test
    void friendChangeReachesTheService() throws Exception {
        UUID me = mc.field_1724.method_5667();
        // .friend toggles, so the first call adds and the second removes; each change must reach
        // the stub.
        Host.say(".friend Other");
        await(() -> svc.friendsOf(me).contains(OTHER));
        Host.say(".friend Other");
        await(() -> svc.friendsOf(me).isEmpty());
    }

    @Test
    void withoutConsentNothingIsSentOrShown() throws Exception {
        // Overrides the stored consent; null in the finally block hands control back to the stored
        // yes for the other tests.
        PresenceConsent.testAnswer(PresenceConsent.Answer.NO);
        try {
            assertFalse(Presence.enabled());
            // -1 here, not 0, marks the count as unknown rather than nobody online.
            assertEquals(-1, Presence.total());
            assertTrue(Presence.onVantageNear().isEmpty());
            // join waits for the call to finish, so the check below does not race it.
            Presence.sendFriend(OTHER, true).join();
            assertTrue(svc.friendsOf(mc.field_1724.method_5667()).isEmpty());
        } finally {
            PresenceConsent.testAnswer(null);
        }
    }

    @Test
    void feedbackScreenSendAnswers() throws Exception {
        FeedbackScreen s = new FeedbackScreen(null);
        // Empty text is answered at once with EMPTY, so no await is needed here.
        s.send();
        assertEquals(FeedbackResult.EMPTY, s.result());
        s.type("The finder is great");
        s.send();
        await(() -> !s.sending());
        assertEquals(FeedbackResult.SENT, s.result());
        // The stub appends received feedback to the file given at its construction.
        assertTrue(Files.readString(feedback).contains("The finder is great"));

        // Started and stopped at once, it leaves a URL that nothing listens on, so the send below
        // must report OFFLINE.
        PresenceService down = new PresenceService(0, feedback, java.util.Set.of());
        down.stop();
        System.setProperty(Presence.PROPERTY, down.url());
        try {
            s.type("again");
            s.send();
            await(() -> !s.sending());
            assertEquals(FeedbackResult.OFFLINE, s.result());
        } finally {
            System.setProperty(Presence.PROPERTY, svc.url());
        }
        // Sends up to six more times, typing new text after each, until TOO_MANY comes back; the
        // assert after the loop fails if the limit is never reached.
        for (int i = 0; i < 6 && s.result() != FeedbackResult.TOO_MANY; i++) {
            s.send();
            await(() -> !s.sending());
            s.type("more");
        }
        assertEquals(FeedbackResult.TOO_MANY, s.result());
    }
}
