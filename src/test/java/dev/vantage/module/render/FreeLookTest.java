package dev.vantage.module.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.vantage.Host;
import dev.vantage.core.Modules;

import org.junit.jupiter.api.Test;

class FreeLookTest {
    @Test
    void mouseTurnsTheCameraWrappingYawAndClampingPitch() {
        Host.start();
        FreeLook look = Modules.get(FreeLook.class); // a second FreeLook would take the hooks' instance from the registered one
        look.place(170, 80);
        look.turn(100, 100); // 15 degrees each way
        assertEquals(-175f, look.yaw(), 1e-4);
        assertEquals(90f, look.pitch(), 1e-4);
        look.turn(-100, -1300);
        assertEquals(170f, look.yaw(), 1e-4);
        assertEquals(-90f, look.pitch(), 1e-4);
        look.place(540, 0);
        assertEquals(-180f, look.yaw(), 1e-4);
    }

    @Test
    void orbitPutsTheCameraBehindAndAboveThePivot() {
        // yaw 0 looks toward +z: the camera sits on -z; looking down, it rises
        assertArrayEquals(new double[]{1, 2, -1}, FreeLookMath.orbit(1, 2, 3, 0, 0, 4), 1e-9);
        assertArrayEquals(new double[]{5, 2, 3}, FreeLookMath.orbit(1, 2, 3, 90, 0, 4), 1e-9);
        assertArrayEquals(new double[]{1, 6, 3}, FreeLookMath.orbit(1, 2, 3, 0, 90, 4), 1e-9);
    }
}
