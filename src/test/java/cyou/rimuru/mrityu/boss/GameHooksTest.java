package cyou.rimuru.mrityu.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.TicketType;
import org.junit.jupiter.api.Test;

/** What the game hooks of the mixin packages hand on, and the configs that name them. */
class GameHooksTest {

    @Test
    void theSequenceTicketIsRegisteredAndKeepsItsChunksLoadedAndTickingForAWhile() {
        TicketType ticket = IIII1.do__2;
        assertNotNull(BuiltInRegistries.TICKET_TYPE.getKey(ticket));
        assertEquals(TicketType.FLAG_LOADING, ticket.flags() & TicketType.FLAG_LOADING);
        assertEquals(TicketType.FLAG_SIMULATION, ticket.flags() & TicketType.FLAG_SIMULATION);
        assertTrue(ticket.timeout() > 20L);
    }
}
