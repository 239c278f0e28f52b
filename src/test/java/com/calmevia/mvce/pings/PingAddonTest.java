/*
 * Each test writes a config, enables the plug-in on the stub server, joins players with the
 * channels their client listens on, sends raw request bytes and runs the queued tasks, then reads
 * each player's inbox as hex. The expected strings pin down the wire layout: an 8-byte revision, a
 * cancel flag byte, then, for the target channel, a writeUTF item id ahead of the shared payload.
 */
package com.calmevia.mvce.pings;

import static com.calmevia.mvce.pings.PingAddon.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PingAddonTest {
    @TempDir
    Path plugins;
    final Server server = new Server();

    // Enables with this config.yml (the default when null); alice joins.
    Player enable(String config, String... channels) throws Exception {
        // Server.load uses plugins resolved by the name in plugin.yml as the data folder, so the
        // config written here is read only if that name is MVCEPings.
        var folder = Files.createDirectories(plugins.resolve("MVCEPings"));
        if (config != null) Files.writeString(folder.resolve("config.yml"), config);
        server.load(plugins);
        return join("alice", channels);
    }

    Player join(String name, String... channels) {
        return server.join(name, "overworld", 0, 64, 0, channels);
    }

    void send(Player sender, String channel, byte[] message) {
        server.send(sender, channel, message);
        server.tick();
    }

    // A request at (x, 64, 0), with an ASCII item id unless it is null.
    static byte[] request(double x, String itemId) {
        // The 28 bytes are the version int 2 and three doubles; an id adds a 2-byte length and its
        // bytes, which matches writeUTF only while each character takes one byte.
        var buffer = ByteBuffer.allocate(itemId == null ? 28 : 30 + itemId.length()).putInt(2).putDouble(x).putDouble(64).putDouble(0);
        if (itemId != null) buffer.putShort((short) itemId.length()).put(itemId.getBytes());
        return buffer.array();
    }

    @Test
    void enablingClampsTheConfig() throws Exception {
        // The refused pings start no cooldown.
        var alice = enable("ping-duration-millis: 99999\nmax-distance: 9999", CHANNEL);
        // Alice stands at x 0: 600 is refused even though max-distance asks for 9999, so the limit
        // lies between 502 and 600, and NaN is refused too. A single inbox entry also shows that
        // no chat reply came for these refusals.
        for (var x : new double[] {600, Double.NaN, 502}) send(alice, CHANNEL, request(x, null));
        // Only x = 502.0 (0x407f6...) passes, lasting 30000 ms (0x7530).
        assertEquals(1, alice.inbox.size());
        assertTrue(alice.inbox.getFirst().matches(".*407f6.*00007530"));
    }

    @Test
    void pingReachesThePlayersInItsWorldOnTheRichestChannel() throws Exception {
        var alice = enable(null, UPDATE_CHANNEL);
        var bob = join("bob", CHANNEL, UPDATE_CHANNEL, TARGET_UPDATE_CHANNEL);
        var carol = join("carol", CHANNEL);
        var dave = server.join("dave", "the_nether", 0, 64, 0, CHANNEL);
        send(alice, CHANNEL, request(10, null));
        // Dropping the first 10 characters, the channel name and its space, leaves carol's bare
        // payload hex, which the other channels must end with.
        var payload = carol.inbox.getFirst().substring(10);
        // These are 16 hex digits of revision 1, then 00 for not cancelled, then the payload; bob
        // gets four more zeros, the empty id's writeUTF length, and nothing on his two other
        // channels.
        assertEquals(List.of("mvce:ping_update 000000000000000100" + payload), alice.inbox);
        assertEquals(List.of("mvce:ping_target_update 0000000000000001000000" + payload), bob.inbox);
        assertEquals(List.of(), dave.inbox);
    }

    @Test
    void toggleCreatesThenCancelsAndOutOfRangeIsRejected() throws Exception {
        var alice = enable("cooldown-millis: 0", UPDATE_CHANNEL);
        var bob = join("bob", CHANNEL);
        for (var x : new int[] {10, 10, 600}) send(alice, ACTION_CHANNEL, request(x, null));
        assertEquals(1, bob.inbox.size());
        assertTrue(alice.inbox.get(0).startsWith("mvce:ping_update 000000000000000100"));
        assertTrue(alice.inbox.get(1).startsWith("mvce:ping_update 000000000000000201"));
        assertEquals("chat message.mvce.ping_rejected_range", alice.inbox.get(2));
    }

    @Test
    void targetedPingCarriesOnlyKnownItems() throws Exception {
        var alice = enable(null, TARGET_UPDATE_CHANNEL);
        send(alice, TARGET_ACTION_CHANNEL, request(10, "minecraft:diamond"));
        send(join("bob", TARGET_UPDATE_CHANNEL), TARGET_ACTION_CHANNEL, request(10, "water"));
        // 0011 is the id's length, 17, followed by the ASCII of minecraft:diamond; bob's water is
        // no item in the stub Material, so his ping, revision 2, carries the empty id 0000.
        assertTrue(alice.inbox.get(0).startsWith("mvce:ping_target_update 00000000000000010000116d696e6563726166743a6469616d6f6e64"));
        assertTrue(alice.inbox.get(1).startsWith("mvce:ping_target_update 0000000000000002000000"));
    }

    @Test
    void cooldownIgnoresARepeatAndTellsTheTimeLeft() throws Exception {
        var alice = enable(null, UPDATE_CHANNEL, COOLDOWN_CHANNEL);
        send(alice, CHANNEL, request(10, null));
        send(alice, CHANNEL, request(10, null));
        assertEquals(3, alice.inbox.size());
        var left = Long.parseLong(alice.inbox.get(2).substring(19), 16);
        assertTrue(left > 0 && left <= 1000);
    }

    @Test
    void colorComesFromWaypointThenTeamThenIdentity() throws Exception {
        var alice = enable(null, CHANNEL);
        // The stub returns 0x7F123456 unchanged, so only its low 24 bits are expected in the ping.
        alice.waypointColor = new Player.Color(0x7F123456);
        server.teams.put("alice", new Team(NamedTextColor.RED));
        server.teams.put("bob", new Team(NamedTextColor.BLACK));
        for (var sender : List.of(alice, join("bob"), join("carol"))) send(sender, CHANNEL, request(10, null));
        // RGB precedes the 4-byte duration; the identity color has brightness 0.9.
        var colors = alice.inbox.stream().map(line -> Integer.parseInt(line, line.length() - 14, line.length() - 8, 16)).toList();
        assertEquals(List.of(0x123456, 0x303030), colors.subList(0, 2));
        // 0.9 of 255 is 229.5, so the brightest channel of carol's color comes out as 230.
        assertEquals(230, Math.max(colors.get(2) >> 16, Math.max(colors.get(2) >> 8 & 0xFF, colors.get(2) & 0xFF)));
    }

    @Test
    void quitAndDisableForgetPingsInFlight() throws Exception {
        var alice = enable(null);
        var bob = join("bob", CHANNEL);
        // Each leaves after its ping is accepted and before the broadcast.
        server.send(alice, CHANNEL, request(10, null));
        // Server.quit throws a checked reflective exception, which a Runnable may not, so
        // assertDoesNotThrow wraps it and fails the test if a quit handler throws.
        server.getGlobalRegionScheduler().execute(null, () -> assertDoesNotThrow(() -> server.quit(alice)));
        server.tick();
        server.send(join("carol"), CHANNEL, request(10, null));
        server.getGlobalRegionScheduler().execute(null, server::disable);
        server.tick();
        assertEquals(List.of(), bob.inbox);
    }

    @Test
    void malformedOrUnpermittedRequestsAreDropped() throws Exception {
        var alice = enable(null, CHANNEL, TARGET_UPDATE_CHANNEL);
        var otherVersion = request(10, "");
        otherVersion[3] = 3;
        var truncated = request(10, "x");
        // Byte 29 is the low byte of the id length, now 2 while only one byte follows. The 31-byte
        // copy below leaves a zero byte after the id.
        truncated[29] = 2;
        for (var bad : List.of(otherVersion, truncated, Arrays.copyOf(request(10, ""), 31))) send(alice, TARGET_ACTION_CHANNEL, bad);
        // On the plain channel, 28 bytes of version 3 come first, then a version 2 request still
        // carrying an empty id, then a well-formed request once alice has lost every permission.
        send(alice, CHANNEL, Arrays.copyOf(otherVersion, 28));
        send(alice, CHANNEL, request(10, ""));
        alice.permissions.clear();
        send(alice, CHANNEL, request(10, null));
        assertEquals(List.of(), alice.inbox);
    }
}
