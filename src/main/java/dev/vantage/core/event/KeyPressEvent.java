package dev.vantage.core.event;

/**
 * A key event. {@code action} is the GLFW action: press, repeat, release.
 */
public final class KeyPressEvent {
    public static final KeyPressEvent INSTANCE = new KeyPressEvent();
    public static final Events.Channel<KeyPressEvent> CHANNEL = Events.channel(KeyPressEvent.class);

    public int key;
    public int scancode;
    public int action;
    public int modifiers;

    private KeyPressEvent() {}

    public static void fire(int key, int scancode, int action, int modifiers) {
        // Returns before writing any field, so with no listeners INSTANCE keeps the previous key's
        // values.
        if (CHANNEL.size() == 0) return; // nobody listens
        INSTANCE.key = key;
        INSTANCE.scancode = scancode;
        INSTANCE.action = action;
        INSTANCE.modifiers = modifiers;
        CHANNEL.fire(INSTANCE);
    }
}
