// Stand-in for Minecraft's TicketType: a kind of chunk ticket, with how long its tickets last (0: until removed).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}
