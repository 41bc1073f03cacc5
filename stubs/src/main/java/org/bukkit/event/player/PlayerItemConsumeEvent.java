// Stand-in for Paper's API: a player eats or drinks an item.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {

    public PlayerItemConsumeEvent(Player player) {
        super(player);
    }
}
