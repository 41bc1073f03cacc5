/*
 * Thin wrapper over the Vault economy: hook looks up a registered Economy provider, and withdraw
 * takes money from a player by UUID, reporting success, no provider, or a failed transaction.
 * Until hook finds a provider, every positive withdraw returns NOT_AVAILABLE.
 */
package com.ixdador.service;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyService {
    private final Plugin plugin;
    private Economy economy;

    public EconomyService(Plugin plugin) {
        this.plugin = plugin;
    }

    public void hook() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return;
        }
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp != null) {
            economy = rsp.getProvider();
        }
    }

    public boolean isAvailable() {
        return economy != null;
    }

    public EconomyWithdrawResult withdraw(UUID uuid, double amount) {
        // Zero or negative amounts succeed without touching the economy, so a zero cost needs no
        // provider.
        if (amount <= 0.0) {
            return EconomyWithdrawResult.SUCCESS;
        }
        if (economy == null) {
            return EconomyWithdrawResult.NOT_AVAILABLE;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        EconomyResponse response = economy.withdrawPlayer(player, amount);
        if (response.transactionSuccess()) {
            return EconomyWithdrawResult.SUCCESS;
        }
        // A refused transaction is logged with the provider's error text and reported as FAILURE,
        // not thrown.
        plugin.getLogger().warning("Economy withdraw failed for " + uuid + ": " + response.errorMessage);
        return EconomyWithdrawResult.FAILURE;
    }

    public enum EconomyWithdrawResult {
        SUCCESS,
        NOT_AVAILABLE,
        FAILURE
    }
}
