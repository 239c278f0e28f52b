/*
 * Steps one sender's toggles through time and checks each create, cancel or ignore choice.
 */
package com.calmevia.mvce.ping;

import static com.calmevia.mvce.ping.PingLifecycle.Kind.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class PingLifecycleTest {
    final PingLifecycle<String> lifecycle = new PingLifecycle<>();
    final UUID sender = UUID.randomUUID();

    // A toggle with a 100 ms cooldown and a 1000 ms duration.
    PingLifecycle.Kind toggle(long now, String dimension) {
        return lifecycle.request(sender, dimension, now, 100, 1000, true, () -> "ping").kind();
    }

    @Test
    void toggleCancelsOnlyALivePingInItsDimension() {
        assertEquals(CREATED, toggle(0, "overworld"));
        assertEquals(CREATED, toggle(100, "the_nether"));
        assertFalse(lifecycle.isCurrent(sender, 1));
        // The nether ping from 100 lives until 1100, so at 200 it cancels; cancelling sets its
        // expiry to 0, so 300 creates again, and 1400 is past that ping's 1300 expiry.
        assertEquals(CANCELLED, toggle(200, "the_nether"));
        assertEquals(CREATED, toggle(300, "the_nether"));
        assertEquals(CREATED, toggle(1400, "the_nether"));
    }
}
