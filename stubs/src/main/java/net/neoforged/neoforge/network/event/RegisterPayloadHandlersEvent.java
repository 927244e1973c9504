// Stand-in for NeoForge's RegisterPayloadHandlersEvent: hands out payload registrars.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /** The stand-in does not negotiate versions, so the version is not kept. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
