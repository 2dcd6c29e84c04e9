// Stand-in for de.maxhenkel.voicechat.api.events.ClientEvent: an event on the voice chat client.
package de.maxhenkel.voicechat.api.events;

public class ClientEvent extends Event {
    public ClientEvent(boolean cancellable) { super(cancellable); }
}
