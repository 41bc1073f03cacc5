/*
 * Manages guarantees, where one player vouches for another, and the requests players send to
 * obtain one. Requests are created subject to an optional per-requester cooldown kept in player
 * metadata, and expired requests are purged before any create or list. Accepting turns a request
 * into a guarantee and clears the requester's orphaned state, while a permanently banned guarantor
 * loses every guarantee and the affected players are marked orphaned and returned.
 */
package com.ixdador.service;

import com.ixdador.config.ConfigManager;
import com.ixdador.db.GuaranteeDao;
import com.ixdador.db.GuaranteeRequestDao;
import com.ixdador.db.PlayerMetaDao;

import java.util.List;
import java.util.UUID;

public class GuaranteeService {
    private final GuaranteeDao guaranteeDao;
    private final GuaranteeRequestDao requestDao;
    private final OrphanedStateService orphanedStateService;
    private final ConfigManager configManager;
    private final PlayerMetaDao playerMetaDao;

    public GuaranteeService(GuaranteeDao guaranteeDao, GuaranteeRequestDao requestDao,
            OrphanedStateService orphanedStateService, ConfigManager configManager, PlayerMetaDao playerMetaDao) {
        this.guaranteeDao = guaranteeDao;
        this.requestDao = requestDao;
        this.orphanedStateService = orphanedStateService;
        this.configManager = configManager;
        this.playerMetaDao = playerMetaDao;
    }

    public UUID getGuarantor(UUID playerUuid) {
        return guaranteeDao.getGuarantor(playerUuid);
    }

    public boolean hasGuarantor(UUID playerUuid) {
        return getGuarantor(playerUuid) != null;
    }

    public List<UUID> getGuaranteedBy(UUID guarantorUuid) {
        return guaranteeDao.getGuaranteedByGuarantor(guarantorUuid);
    }

    public int countGuaranteedBy(UUID guarantorUuid) {
        return guaranteeDao.countGuaranteedByGuarantor(guarantorUuid);
    }

    public boolean hasRequest(UUID requesterUuid, UUID targetUuid) {
        return requestDao.exists(requesterUuid, targetUuid);
    }

    public RequestCreateResult createRequest(UUID requesterUuid, UUID targetUuid) {
        cleanupExpiredRequests();
        // A cooldown of 0, the default, skips the check and does not record the request time.
        long cooldownSeconds = configManager.getLong("requests.cooldown_seconds", 0L);
        if (cooldownSeconds > 0) {
            long last = playerMetaDao.getLastRequestAt(requesterUuid);
            long now = System.currentTimeMillis();
            // For example a last request 20,000 ms ago with a 60-second cooldown gives delta 20
            // and 40 seconds remaining; the division truncates, so 20,999 ms still counts as 20.
            long deltaSeconds = (now - last) / 1000L;
            if (deltaSeconds < cooldownSeconds) {
                return new RequestCreateResult(false, (int) (cooldownSeconds - deltaSeconds));
            }
            // The time is recorded only when the cooldown has passed, so refused attempts do not
            // restart it.
            playerMetaDao.setLastRequestAt(requesterUuid, now);
        }
        requestDao.create(requesterUuid, targetUuid);
        return new RequestCreateResult(true, 0);
    }

    public void removeRequest(UUID requesterUuid, UUID targetUuid) {
        requestDao.remove(requesterUuid, targetUuid);
    }

    public void cleanupExpiredRequests() {
        long expirySeconds = configManager.getLong("requests.expire_seconds", 0L);
        requestDao.removeExpired(expirySeconds);
    }

    public List<UUID> getIncomingRequests(UUID targetUuid) {
        cleanupExpiredRequests();
        return requestDao.getRequestsForTarget(targetUuid);
    }

    public List<UUID> getOutgoingRequests(UUID requesterUuid) {
        cleanupExpiredRequests();
        return requestDao.getRequestsByRequester(requesterUuid);
    }

    public void acceptRequest(UUID guarantorUuid, UUID requesterUuid) {
        // The requester becomes the guaranteed player and the accepting player the guarantor; the
        // request is removed in the same requester-then-target order, since the guarantor was its
        // target.
        guaranteeDao.createGuarantee(requesterUuid, guarantorUuid);
        requestDao.remove(requesterUuid, guarantorUuid);
        orphanedStateService.setOrphaned(requesterUuid, false);
    }

    public boolean removeGuarantee(UUID playerUuid) {
        UUID guarantor = getGuarantor(playerUuid);
        // False tells callers the player had no guarantor, as opposed to a removal that took
        // place.
        if (guarantor == null) {
            return false;
        }
        guaranteeDao.removeGuarantee(playerUuid);
        return true;
    }

    public List<UUID> handleGuarantorPermaBanned(UUID guarantorUuid) {
        // The list is read before the loop removes rows, so the returned UUIDs are exactly the
        // players who lost this guarantor.
        List<UUID> guaranteed = guaranteeDao.getGuaranteedByGuarantor(guarantorUuid);
        for (UUID playerUuid : guaranteed) {
            guaranteeDao.removeGuarantee(playerUuid);
            orphanedStateService.setOrphaned(playerUuid, true);
        }
        return guaranteed;
    }

    public List<GuaranteeDao.GuaranteeRow> getGuaranteedByList() {
        return guaranteeDao.getAll();
    }

    /**
     * Outcome of createRequest: on refusal remainingSeconds holds the cooldown still left, on
     * success it is 0.
     */
    public static class RequestCreateResult {
        private final boolean success;
        private final int remainingSeconds;

        public RequestCreateResult(boolean success, int remainingSeconds) {
            this.success = success;
            this.remainingSeconds = remainingSeconds;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getRemainingSeconds() {
            return remainingSeconds;
        }
    }
}
