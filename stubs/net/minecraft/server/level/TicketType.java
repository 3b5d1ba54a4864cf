// Stand-in for Minecraft's TicketType: a kind of chunk ticket, with how long its tickets last (0: until removed)
// and what they keep (flags: loaded, simulated).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
}
