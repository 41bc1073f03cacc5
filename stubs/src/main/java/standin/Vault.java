// Stand-in for the Vault plug-in: registers an in-memory Economy (balances by UUID, starting at 0).
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public final class Vault extends JavaPlugin {
    static final String PLUGIN_YML = "name: Vault\nmain: standin.Vault\n";

    @Override
    public void onEnable() {
        // Real Vault keeps no balances itself and only registers adapters for separately installed
        // economy plugins, whereas this stub serves its own Bank as the provider.
        Bukkit.getServicesManager().register(Economy.class, new Bank(), this);
    }

    static final class Bank implements Economy {
        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        double balance(UUID id) {
            return balances.getOrDefault(id, 0.0);
        }

        void setBalance(UUID id, double amount) {
            balances.put(id, amount);
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            double balance = balance(player.getUniqueId());
            if (balance < amount) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
            }
            setBalance(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }
    }
}
