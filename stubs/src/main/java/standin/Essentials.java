// Stand-in for the Essentials plug-in: ban, tempban and kick commands that kick the named player.
package standin;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Essentials extends JavaPlugin implements CommandExecutor {
    static final String PLUGIN_YML = """
            name: Essentials
            main: standin.Essentials
            commands:
              ban: {permission: essentials.ban}
              tempban: {permission: essentials.tempban}
              kick: {permission: essentials.kick}
            """;

    @Override
    public void onEnable() {
        getCommand("ban").setExecutor(this);
        getCommand("tempban").setExecutor(this);
        getCommand("kick").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean temp = command.getName().equals("tempban");
        int reasonStart = temp ? 2 : 1;
        if (args.length < reasonStart) {
            sender.sendMessage("Usage: /" + label + " <player>" + (temp ? " <time>" : "") + " [reason...]");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage("Player not found: " + args[0]);
            return true;
        }
        String reason = args.length > reasonStart ? String.join(" ", Arrays.copyOfRange(args, reasonStart, args.length)) : "no reason";
        String done = switch (command.getName()) {
            case "ban" -> "Banned " + target.getName();
            // args[1] is only echoed, not parsed as a duration.
            case "tempban" -> "Temp-banned " + target.getName() + " for " + args[1];
            default -> "Kicked " + target.getName();
        };
        // Unlike Essentials, ban and tempban only kick; no ban is kept, so the player may rejoin.
        target.kickPlayer(reason);
        sender.sendMessage(done + ": " + reason);
        return true;
    }
}
