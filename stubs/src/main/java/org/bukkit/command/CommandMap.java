// Stand-in for Paper's API: commands by label (name, alias or plugin:label), ignoring case.
package org.bukkit.command;

import java.util.*;

public class CommandMap {
    private final Map<String, Command> commands = new HashMap<>();

    public void register(String label, Command command) {
        commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }
}
