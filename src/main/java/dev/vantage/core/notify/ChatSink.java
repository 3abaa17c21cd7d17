/*
 * Puts a notification into chat: show styles the text with the formatting that colour picks for
 * its level, then sends it through Chat, as an alert with the sound's pitch when a sound is given.
 */
package dev.vantage.core.notify;

import dev.vantage.core.Chat;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ChatSink implements Sink {

    @Override
    public boolean ready() {
        return class_310.method_1551().field_1724 != null;
    }

    @Override
    public void show(Level level, String text, Sound sound) {
        class_2561 body = class_2561.method_43470(text).method_27692(colour(level));
        if (sound != null) {
            Chat.alert(body, sound.pitch());
        } else {
            Chat.send(body);
        }
    }

    static class_124 colour(Level level) {
        // The switch has no default and covers every Level constant, so a new constant will not
        // compile until it gets a formatting here.
        return switch (level) {
            case INFO -> class_124.field_1080;
            case SUCCESS -> class_124.field_1060;
            case WARNING -> class_124.field_1054;
            case ERROR -> class_124.field_1061;
        };
    }
}
