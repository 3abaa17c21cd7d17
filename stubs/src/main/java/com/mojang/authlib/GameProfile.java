// Stand-in for the host's account library (authlib), not the real thing: only what the mod calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
