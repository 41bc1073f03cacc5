// Stand-in for Paper's API: a command with a name and an optional permission.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String permission;

    protected Command(String name, String permission) {
        this.name = name;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
