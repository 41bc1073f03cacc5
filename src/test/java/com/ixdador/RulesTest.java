/*
 * Drives an in-process TestServer with console lines and checks each rule through what the server
 * prints and what its SQLite tables hold afterwards. Each test starts a server whose config
 * overrides are written before enable. It sets players up with join, quit, perm and guarantee
 * lines. Where play would be slow, it edits player_meta, guarantees or bans directly with SQL.
 * Because run returns only what was printed since the previous call, each assertion sees just the
 * output of its own lines.
 */
package com.ixdador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: config parsing, rank resolution, punishment scaling, economy
 * branches, request rules, the Essentials hook, GUI paging, lobbies and adventure mode.
 */
class RulesTest {
    /**
     * JUnit gives each test method its own directory, so no test sees another's database, config
     * or audit log.
     */
    @TempDir
    Path root;

    @Test
    void offlineNamesResolveIgnoringCaseToTheNewestPlayer() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            server.run("join Alex", "join Steve", "Steve: /guarantee request Alex", "quit Steve", "join steve", "quit steve");
            // With Steve's updated_at at 1, the lowercase steve row is newest, so STEVE resolves
            // to a player who sent no request; after Steve's row gets Long.MAX_VALUE, the same
            // command finds Steve's pending request.
            server.sql("UPDATE player_meta SET updated_at = ? WHERE name = ?", 1, "Steve");
            assertTrue(server.run("Alex: /guarantee accept STEVE").contains("[Alex] [Kefil] Istek bulunamadi."));
            server.sql("UPDATE player_meta SET updated_at = ? WHERE name = ?", Long.MAX_VALUE, "Steve");
            assertTrue(server.run("Alex: /guarantee accept STEVE").contains("[Alex] [Kefil] Kefil istegi kabul edildi."));
        }
    }

    @Test
    void crimeKeysWinOverAliasesAndUnknownTypesKick() throws Exception {
        try (TestServer server = TestServer.start(root, "",
                "crimes.SPIT", Map.of("aliases", List.of("grief"), "punishment", Map.of("type", "SLAP")))) {
            server.run("join Steve", "join Bob");
            // GRIEF's own key takes the word grief ahead of SPIT's alias, so Steve gets GRIEF's
            // temp ban, seen as a ban row whose expires_at is not null.
            assertTrue(server.run("gpunish Steve grief").contains("Steve cezalandirildi: Yikim"));
            assertTrue(server.sql("SELECT expires_at FROM bans WHERE uuid = ?", TestServer.uuid("Steve")) != null);
            // spit matches the SPIT key in another case; its punishment type SLAP is unknown, so
            // Bob is only kicked and no ban row is written.
            assertTrue(server.run("gpunish Bob spit").contains("Bob kicked: Yasaklandin:"));
            assertNull(server.sql("SELECT uuid FROM bans WHERE uuid = ?", TestServer.uuid("Bob")));
        }
    }

    @Test
    void firstRankInOrderWhosePermissionIsHeldDecidesEligibilityAndLimit() throws Exception {
        try (TestServer server = TestServer.start(root, "", "ranks.vip.max_guarantees", 2,
                "ranks.vip.min_playtime_hours", 1, "ranks.default.can_be_guarantor", false)) {
            // Alex holds no rank permission and falls to default, which this config bars from
            // guaranteeing; Vip matches vip but has no playtime yet.
            server.run("join Alex", "join Vip", "perm Vip guarantee.rank.vip", "join Steve", "join Bob");
            assertTrue(server.run("Steve: /guarantee request Alex").contains("[Steve] [Kefil] Bu oyuncu kefil olamaz."));
            assertTrue(server.run("Steve: /guarantee request Vip").contains("[Steve] [Kefil] Kefilin oyun suresi yetersiz."));
            // 3600 seconds meets min_playtime_hours 1 (1 × 3600); Vip rejoins after the direct
            // write and before the requests.
            server.sql("UPDATE player_meta SET total_playtime_seconds = 3600 WHERE uuid = ?", TestServer.uuid("Vip"));
            server.run("quit Vip", "join Vip");
            server.guarantee("Vip", "Steve");
            server.guarantee("Vip", "Bob");
            assertEquals("2", server.sql("SELECT COUNT(*) FROM guarantees"));
            server.run("join Carl");
            // vip's max_guarantees of 2 is already used by Steve and Bob, so Carl is refused.
            assertTrue(server.run("Carl: /guarantee request Vip").contains("[Carl] [Kefil] Kefil siniri doldu."));
        }
    }

    @Test
    void requestRefusalsAndCooldown() throws Exception {
        try (TestServer server = TestServer.start(root, "", "requests.cooldown_seconds", 60)) {
            server.guarantee("Alex", "Steve");
            server.run("join Bob", "join Carl");
            // None of these refusals starts the cooldown, since Bob's request to Carl right after
            // them still goes through.
            assertTrue(server.run("guarantee request Alex").contains("[console] [Kefil] Bu komut sadece oyuncular icin."));
            assertTrue(server.run("Bob: /guarantee request").contains("[Bob] /guarantee request <oyuncu>"));
            assertTrue(server.run("Bob: /guarantee request Nobody").contains("[Bob] [Kefil] Oyuncu cevrimici degil."));
            assertTrue(server.run("Bob: /guarantee request Bob").contains("[Bob] [Kefil] Kendine kefil olamazsin."));
            assertTrue(server.run("Steve: /guarantee request Bob").contains("[Steve] [Kefil] Zaten bir kefili var."));
            // One guarantee already fills Alex's limit under the bundled default rank.
            assertTrue(server.run("Bob: /guarantee request Alex").contains("[Bob] [Kefil] Kefil siniri doldu."));
            assertTrue(server.run("Bob: /guarantee request Carl").contains("kefil istegi gonderildi"));
            // The duplicate is reported ahead of the cooldown that the previous request started.
            assertTrue(server.run("Bob: /guarantee request Carl").contains("[Bob] [Kefil] Bu istek zaten gonderildi."));
            String cooldown = server.run("Bob: /guarantee request Steve");
            // Either 60 or 59 is accepted because a second may pass between the request and the
            // check.
            assertTrue(cooldown.contains("Yeni istek icin 60 saniye") || cooldown.contains("Yeni istek icin 59 saniye"), cooldown);
        }
    }

    @Test
    void guarantorShareScalesTempBansAndKicksUnscaled() throws Exception {
        try (TestServer server = TestServer.start(root, "", "crimes.GRIEF.guarantor_share", 0.25,
                "crimes.SPAM.guarantor_share", 0.5)) {
            server.guarantee("Alex", "Steve");
            server.run("gpunish Steve GRIEF");
            // 21600000 ms is 6 hours, which is 86400000 ms (24 hours) times the 0.25 share;
            // Steve's own ban is not checked here.
            assertEquals("21600000", server.sql("SELECT expires_at - created_at FROM bans WHERE uuid = ?", TestServer.uuid("Alex")));
            server.sql("DELETE FROM bans");
            // Both rejoin so the SPAM kick has online players to reach; Alex is kicked rather than
            // given a scaled ban, and no ban row appears at all.
            String out = server.run("join Alex", "join Steve", "gpunish Steve SPAM");
            assertTrue(out.contains("Alex kicked: Yasaklandin: Spam"), out);
            assertNull(server.sql("SELECT uuid FROM bans"));
        }
    }

    @Test
    void permaBanOfGuarantorFallsBackToScaledTempBanWhenConfigured() throws Exception {
        try (TestServer server = TestServer.start(root, "", "punishments.guarantor_perma_fallback_seconds", 1000)) {
            server.guarantee("Alex", "Steve");
            server.run("gpunish Steve HACK");
            // HACK is permanent for Steve (null expires_at), while Alex gets 250000 ms: the 1000 s
            // fallback × 1000 ms × a 0.25 share.
            assertNull(server.sql("SELECT expires_at FROM bans WHERE uuid = ?", TestServer.uuid("Steve")));
            assertEquals("250000", server.sql("SELECT expires_at - created_at FROM bans WHERE uuid = ?", TestServer.uuid("Alex")));
        }
    }

    @Test
    void permaBanWithoutFallbackBansGuarantorAndOrphansWhomTheBannedGuaranteed() throws Exception {
        try (TestServer server = TestServer.start(root, "", "restrictions.force_adventure", true)) {
            server.guarantee("Alex", "Steve");
            server.guarantee("Steve", "Bob");
            // Without a fallback, Alex is banned permanently too; Bob, whom Steve guaranteed,
            // loses his guarantor, is marked orphaned and, with force_adventure on, is switched to
            // adventure mode and blocked from breaking blocks.
            String out = server.run("gpunish Steve HACK");
            assertTrue(out.contains("Bob gamemode ADVENTURE"), out);
            assertNull(server.sql("SELECT expires_at FROM bans WHERE uuid = ?", TestServer.uuid("Alex")));
            // Two rows, Steve's and Alex's; Bob is not banned.
            assertEquals("2", server.sql("SELECT COUNT(*) FROM bans"));
            assertEquals("1", server.sql("SELECT orphaned FROM player_meta WHERE uuid = ?", TestServer.uuid("Bob")));
            assertNull(server.sql("SELECT guarantor_uuid FROM guarantees WHERE player_uuid = ?", TestServer.uuid("Bob")));
            assertTrue(server.run("do Bob break").contains("cancelled"));
        }
    }

    @Test
    void economyMissingShortBalanceAndPunishFineFlag() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            server.run("join Steve");
            String out = server.run("gfine Steve GRIEF");
            assertTrue(out.contains("[console] [Kefil] Ekonomi kullanilamiyor."), out);
        }
        // A separate root gives this second server its own database and config, apart from the
        // first server's under root.
        try (TestServer server = TestServer.start(root.resolve("vault"), "Vault")) {
            server.guarantee("Alex", "Steve");
            server.run("money Steve 50", "money Alex 500");
            // Steve's 50 can't cover the fine and stays untouched, while 50 is still taken from
            // Alex (500 to 450), so his failure does not stop the guarantor's charge.
            String out = server.run("gfine Steve GRIEF");
            assertTrue(out.contains("[console] [Kefil] Steve icin para cekilemedi."), out);
            assertTrue(server.run("money Steve").contains("Steve balance 50.00"));
            assertTrue(server.run("money Alex").contains("Alex balance 450.00"));
            // With --fine on punish, Steve's 100 goes to 0 and Alex loses another 50, down to 400.
            server.run("money Steve 100", "guarantee punish Steve GRIEF --fine");
            assertTrue(server.run("money Steve").contains("Steve balance 0.00"));
            assertTrue(server.run("money Alex").contains("Alex balance 400.00"));
        }
    }

    @Test
    void essentialsHookMatchesFirstTokenOnlyForPermittedSenders() throws Exception {
        try (TestServer server = TestServer.start(root, "Essentials")) {
            server.guarantee("Alex", "Steve");
            server.run("join Mod", "perm Mod essentials.tempban");
            // Mod's only permission is essentials.tempban, and this /kick must not reach Alex.
            assertFalse(server.run("Mod: /kick Steve spam").contains("Alex kicked"));
            server.run("join Steve");
            // SPAM is only the second token of the console's reason, so no crime matches and Alex
            // is left alone.
            assertFalse(server.run("tempban Steve 1h kotu SPAM").contains("Alex kicked"));
            server.run("join Steve");
            // Steve rejoins after each kick; here GRIEF is the first reason token, so Alex gets a
            // 12h temp ban and Steve is kicked.
            String out = server.run("Mod: /tempban Steve 1h GRIEF");
            assertTrue(out.contains("[console] Temp-banned Alex for 12h: GRIEF"), out);
            assertTrue(out.contains("Steve kicked"), out);
        }
    }

    @Test
    void essentialsHookContainsModeFindsLongestCrimeInReason() throws Exception {
        try (TestServer server = TestServer.start(root, "Essentials", "punishments.essentials.reason_match", "CONTAINS")) {
            server.guarantee("Alex", "Steve");
            // Even an Essentials ban, not a tempban, gives Alex a 12h temp ban once a crime word
            // is found inside the reason.
            String out = server.run("ban Steve cok fazla griefing yapti");
            assertTrue(out.contains("[console] Temp-banned Alex for 12h: cok fazla griefing yapti"), out);
            // auditLog stops the server first, so the asynchronous audit write has landed; the
            // logged reason is the matched word griefing, not the whole text.
            assertTrue(server.auditLog().contains("reason=griefing"));
        }
    }

    @Test
    void guiPagesPastFortyFiveEntries() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            for (int i = 0; i < 46; i++) {
                // The P players never join, so the list shows them by UUID; created_at = i puts
                // them in the order P0 to P45.
                server.sql("INSERT INTO guarantees VALUES (?, ?, ?)", TestServer.uuid("P" + i), TestServer.uuid("Alex"), i);
            }
            server.run("join Alex", "perm Alex guarantee.admin", "Alex: /guarantee gui");
            // 46 entries at 45 per page give 2 pages: slots 0 to 44 hold P0 to P44, slot 45 stays
            // empty with no previous page, slot 48 shows the page number and slot 53 goes forward.
            String first = server.run("click Alex 15");
            assertTrue(first.contains("  48: Sayfa 1/2"), first);
            assertTrue(first.contains("  53: Sonraki sayfa"), first);
            assertFalse(first.contains("  45: "), first);
            // Page 2 holds only P45 in slot 0 and offers the way back in slot 45, which returns to
            // P44 in slot 44.
            String second = server.run("click Alex 53");
            assertTrue(second.contains("  0: Alex -> " + TestServer.uuid("P45")), second);
            assertFalse(second.contains("  1: "), second);
            assertTrue(second.contains("  45: Onceki sayfa"), second);
            assertTrue(server.run("click Alex 45").contains("  44: Alex -> " + TestServer.uuid("P44")));
        }
    }

    @Test
    void lobbyIsChosenByPermissionInOrderAndMovesInsideRadiusStay() throws Exception {
        try (TestServer server = TestServer.start(root, "", "lobby.enabled", true,
                "lobbies.order", List.of("vip", "main"),
                "lobbies.main", Map.of("world", "world", "enforce_radius", true),
                "lobbies.vip", Map.of("permission", "lobby.vip", "world", "vipworld", "use_world_spawn", false,
                        "x", 10, "y", 70, "z", 10, "radius", 3, "enforce_radius", true))) {
            // The world must exist before Vip joins; vip comes first in lobbies.order, so holding
            // its permission wins over main.
            server.run("world vipworld", "perm Vip lobby.vip");
            assertTrue(server.run("join Vip").contains("Vip teleported to vipworld 10.0 70.0 10.0"));
            assertTrue(server.run("join Steve").contains("Steve teleported to world 0.0 64.0 0.0"));
            // The squared distance from (10, 70, 10) to (12, 70, 11) is 4 + 0 + 1 = 5, within
            // radius 3 squared (9), so Vip stays; to (14, 70, 10) it is 16 > 9, so Vip is sent
            // back.
            assertFalse(server.run("move Vip 12 70 11").contains("teleported"));
            assertTrue(server.run("move Vip 14 70 10").contains("Vip teleported to vipworld 10.0 70.0 10.0"));
        }
    }

    @Test
    void adventureModeRestoresStoredModeAndSparesBypass() throws Exception {
        try (TestServer server = TestServer.start(root, "", "restrictions.force_adventure", true,
                "restrictions.adventure_bypass_permission", "ixda.bypass")) {
            server.run("perm Alex ixda.bypass");
            // Alex holds the bypass permission, so joining changes no game mode.
            assertFalse(server.run("join Alex").contains("gamemode"));
            server.run("join Steve", "Steve: /guarantee request Alex");
            // Steve, without a guarantor, has SURVIVAL stored; overwriting it with CREATIVE shows
            // that acceptance restores the stored mode, not a fixed one, and then clears the
            // column.
            assertEquals("SURVIVAL", server.sql("SELECT last_gamemode FROM player_meta WHERE uuid = ?", TestServer.uuid("Steve")));
            server.sql("UPDATE player_meta SET last_gamemode = 'CREATIVE' WHERE uuid = ?", TestServer.uuid("Steve"));
            assertTrue(server.run("Alex: /guarantee accept Steve").contains("Steve gamemode CREATIVE"));
            assertNull(server.sql("SELECT last_gamemode FROM player_meta WHERE uuid = ?", TestServer.uuid("Steve")));
        }
    }

    @Test
    void playersWithoutGuarantorAreRestrictedOnlyWhenConfigured() throws Exception {
        try (TestServer server = TestServer.start(root, "", "restrictions.apply_when_no_guarantor", true)) {
            server.run("join Alex", "join Steve");
            // Steve has no guarantor yet, so with apply_when_no_guarantor on, his attack is
            // cancelled; once Alex accepts, his block break is allowed.
            assertTrue(server.run("attack Steve Alex").contains("cancelled"));
            server.run("Steve: /guarantee request Alex", "Alex: /guarantee accept Steve");
            assertTrue(server.run("do Steve break").contains("allowed"));
        }
    }
}
