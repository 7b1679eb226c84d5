// Stand-in for NeoForge's ModConfigEvent, written for this project's callers.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;

public class ModConfigEvent extends Event {
    protected ModConfigEvent() {
    }

    public static class Loading extends ModConfigEvent {
    }
}
