// Stand-in for Paper's API: base class of all events.
package org.bukkit.event;

public abstract class Event {
}
