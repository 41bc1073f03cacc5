/*
 * Runs each plug-in job end to end on a TestServer built in a temporary folder, feeding it script
 * lines such as joins, commands, clicks and ticks, then checking both the printed output and the
 * SQLite rows. TestServer.start takes a second string that is empty unless a test needs Vault or
 * Essentials, followed by config key and value pairs. Many tests seed a guarantee with
 * server.guarantee before acting. Most close the server through try-with-resources.
 */
package com.ixdador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job in shared/JOBS.md, driven through the stand-in console's lines.
 */
class JobsTest {
    /**
     * JUnit gives each test a new directory, so no database or config file carries over between
     * tests.
     */
    @TempDir
    Path root;

    @Test
    void enableWritesConfigCreatesTablesAnswersCommandsAndSetsUpOnlinePlayers() throws Exception {
        // Unlike TestServer.start, the constructor leaves the plug-in disabled, so Alex joins
        // first and enable must set up a player who is already online.
        try (TestServer server = new TestServer(root, "")) {
            server.run("join Alex");
            server.enable();
            assertTrue(Files.exists(server.dataFolder.resolve("config.yml")));
            // Four tables are expected, the ones the DAOs use: bans, guarantees,
            // guarantee_requests and player_meta.
            assertEquals("4", server.sql("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'"));
            assertEquals("Alex", server.sql("SELECT name FROM player_meta WHERE uuid = ?", TestServer.uuid("Alex")));
            assertTrue(server.run("Alex: /guarantee").contains("[Alex] /guarantee <request|accept|deny|remove|list|info|punish|gui>"));
            // Console lines carry no player prefix; gf without arguments is answered with the
            // /gfine usage.
            assertTrue(server.run("gpunish").contains("[console] [Kefil] /guarantee punish <oyuncu>"));
            assertTrue(server.run("gf").contains("[console] [Kefil] /gfine <oyuncu>"));
        }
    }

    @Test
    void requestIsStoredAndBothPlayersAreTold() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            // run takes several lines and returns all their output as one string, so messages to
            // both players are checked together.
            String out = server.run("join Alex", "join Steve", "Steve: /guarantee request Alex");
            assertTrue(out.contains("[Steve] [Kefil] Alex oyuncusuna kefil istegi gonderildi."), out);
            assertTrue(out.contains("[Alex] [Kefil] Steve senden kefil olmani istiyor."), out);
            assertEquals(TestServer.uuid("Alex"), server.sql("SELECT target_uuid FROM guarantee_requests WHERE requester_uuid = ?",
                    TestServer.uuid("Steve")));
        }
    }

    @Test
    void acceptStoresGuaranteeClearsOrphanAndReleasesFromLobby() throws Exception {
        // force_adventure is on, so accepting has to put Steve back in survival mode.
        try (TestServer server = TestServer.start(root, "", "restrictions.force_adventure", true)) {
            server.run("join Alex", "join Steve");
            server.sql("UPDATE player_meta SET orphaned = 1 WHERE uuid = ?", TestServer.uuid("Steve"));
            // Steve rejoins so the orphaned flag written straight to the database is picked up
            // through a fresh join.
            server.run("quit Steve", "join Steve", "Steve: /guarantee request Alex");
            String out = server.run("Alex: /guarantee accept Steve");
            assertTrue(out.contains("[Alex] [Kefil] Kefil istegi kabul edildi."), out);
            assertTrue(out.contains("[Steve] [Kefil] Kefil istegi kabul edildi."), out);
            assertTrue(out.contains("Steve gamemode SURVIVAL"), out);
            assertEquals(TestServer.uuid("Alex"), server.sql("SELECT guarantor_uuid FROM guarantees WHERE player_uuid = ?",
                    TestServer.uuid("Steve")));
            // Accepting also consumes the request, leaving the table empty.
            assertEquals("0", server.sql("SELECT COUNT(*) FROM guarantee_requests"));
            assertEquals("0", server.sql("SELECT orphaned FROM player_meta WHERE uuid = ?", TestServer.uuid("Steve")));
        }
    }

    @Test
    void denyRemovesRequestAndRefusesUnknownOne() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            server.run("join Alex", "join Steve", "Steve: /guarantee request Alex");
            String out = server.run("Alex: /guarantee deny Steve");
            assertTrue(out.contains("[Alex] [Kefil] Kefil istegi reddedildi."), out);
            assertTrue(out.contains("[Steve] [Kefil] Kefil istegi reddedildi."), out);
            assertEquals("0", server.sql("SELECT COUNT(*) FROM guarantee_requests"));
            // The first deny deleted the row, so a second deny finds nothing.
            assertTrue(server.run("Alex: /guarantee deny Steve").contains("[Alex] [Kefil] Istek bulunamadi."));
        }
    }

    @Test
    void removeEndsRelationOrphansAndLobbiesTheOneWhoLostAGuarantor() throws Exception {
        // Both the orphan flag and the lobby are on, so losing the guarantor must flag Steve and
        // move him to the lobby world's point at 0, 64, 0.
        try (TestServer server = TestServer.start(root, "", "restrictions.mark_orphaned_on_remove", true,
                "lobby.enabled", true, "lobby.world", "world")) {
            server.guarantee("Alex", "Steve");
            // The guaranteed player ends the relation here, from his own side.
            String out = server.run("Steve: /guarantee remove Alex");
            assertTrue(out.contains("[Steve] [Kefil] Kefil bagi kaldirildi."), out);
            assertTrue(out.contains("[Alex] [Kefil] Kefil bagi kaldirildi."), out);
            assertTrue(out.contains("Steve teleported to world 0.0 64.0 0.0"), out);
            assertEquals("0", server.sql("SELECT COUNT(*) FROM guarantees"));
            assertEquals("1", server.sql("SELECT orphaned FROM player_meta WHERE uuid = ?", TestServer.uuid("Steve")));
            // With the relation gone, removing it from the guarantor's side is refused.
            assertTrue(server.run("Alex: /guarantee remove Steve").contains("[Alex] [Kefil] Aranizda kefil bagi yok."));
        }
    }

    @Test
    void listShowsEveryRelationToAdminsOnly() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            server.guarantee("Alex", "Steve");
            // A player without admin permission is refused, while the console line runs with full
            // rights.
            assertTrue(server.run("Steve: /guarantee list").contains("[Steve] [Kefil] Yetkin yok."));
            String out = server.run("guarantee list");
            assertTrue(out.contains("[console] [Kefil] Kefil listesi:"), out);
            assertTrue(out.contains("[console] [Kefil] Alex -> Steve"), out);
        }
    }

    @Test
    void infoShowsGuarantorAndGuaranteedOfSelfOrNamedPlayer() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            server.guarantee("Alex", "Steve");
            // With no name, info describes the caller; Steve has a guarantor but guarantees no
            // one, hence the '-'.
            String self = server.run("Steve: /guarantee info");
            assertTrue(self.contains("[Steve] [Kefil] Kefil: Alex"), self);
            assertTrue(self.contains("[Steve] [Kefil] Kefil oldugu: -"), self);
            // With a name, the same two lines describe that player instead.
            String named = server.run("Steve: /guarantee info Alex");
            assertTrue(named.contains("[Steve] [Kefil] Kefil: yok"), named);
            assertTrue(named.contains("[Steve] [Kefil] Kefil oldugu: Steve"), named);
            assertTrue(server.run("Steve: /guarantee info Nobody").contains("[Steve] [Kefil] Oyuncu bulunamadi."));
        }
    }

    @Test
    void punishBansOffenderAndGuarantorShareWithOwnBans() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            server.guarantee("Alex", "Steve");
            // griefing is an alias of the crime shown by its display name, and the remaining words
            // become the kick reason.
            String out = server.run("guarantee punish Steve griefing kotu davranis");
            assertTrue(out.contains("Steve kicked: Yasaklandin: kotu davranis"), out);
            assertTrue(out.contains("Alex kicked: Yasaklandin: kotu davranis"), out);
            assertTrue(out.contains("[console] [Kefil] Steve cezalandirildi: Yikim"), out);
            // The offender's ban lasts 86,400,000 ms, one day, and the guarantor's 43,200,000 ms,
            // half of it.
            assertEquals("86400000", server.sql("SELECT expires_at - created_at FROM bans WHERE uuid = ?", TestServer.uuid("Steve")));
            assertEquals("43200000", server.sql("SELECT expires_at - created_at FROM bans WHERE uuid = ?", TestServer.uuid("Alex")));
            // An unknown crime id is refused.
            assertTrue(server.run("gpunish Steve MURDER").contains("[console] [Kefil] Suc bulunamadi."));
        }
    }

    @Test
    void fineWithdrawsAmountAndGuarantorShareWithoutBan() throws Exception {
        try (TestServer server = TestServer.start(root, "Vault")) {
            server.guarantee("Alex", "Steve");
            server.run("money Steve 500", "money Alex 500");
            // With both balances at 500, GRIEF fines the offender 100 down to 400.00 and the
            // guarantor half of that, 50, down to 450.00.
            String out = server.run("gfine Steve GRIEF");
            assertTrue(out.contains("[console] [Kefil] Steve para cezasi aldi: Yikim"), out);
            assertFalse(out.contains("kicked"), out);
            assertTrue(server.run("money Steve").contains("Steve balance 400.00"));
            assertTrue(server.run("money Alex").contains("Alex balance 450.00"));
            // SPAM has no fine amount, so gfine refuses it.
            assertTrue(server.run("gfine Steve SPAM").contains("[console] [Kefil] Bu sucun para cezasi yok."));
            // A fine writes no ban row.
            assertNull(server.sql("SELECT uuid FROM bans"));
        }
    }

    @Test
    void guiOpensMainMenuAndAcceptsIncomingRequestOnLeftClick() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            server.run("join Alex", "join Steve", "Steve: /guarantee request Alex");
            String main = server.run("Alex: /guarantee gui");
            assertTrue(main.contains("Alex opened 'Kefil Menusu'"), main);
            // Slot 4 of the main menu holds the caller's status; 0/1 is the number of players
            // guaranteed against the allowed count.
            assertTrue(main.contains("  4: Durumun | Kefil: yok | Kefil oldugun: 0/1 | Oyun suresi: 0.0 saat | Kefil olabilir: evet"), main);
            // A shift-click in the player's own inventory must not move the item into the menu.
            assertFalse(server.run("do Alex pickup", "click Alex 27 shift").contains("moved"));
            // Slot 11 opens the incoming requests page, which lists Steve in slot 0 with his
            // group.
            String incoming = server.run("click Alex 11");
            assertTrue(incoming.contains("Alex opened 'Gelen Istekler'"), incoming);
            assertTrue(incoming.contains("  0: Steve | Rutbe: default"), incoming);
            // A left click on a request accepts it, and the page is reopened to show the updated
            // list.
            String accepted = server.run("click Alex 0");
            assertTrue(accepted.contains("[Alex] [Kefil] Kefil istegi kabul edildi."), accepted);
            assertTrue(accepted.contains("Alex opened 'Gelen Istekler'"), accepted);
            // Clicking slot 49 and then slot 13 reaches a page that lists Steve in slot 0.
            assertTrue(server.run("click Alex 49", "click Alex 13").contains("  0: Steve"));
        }
    }

    @Test
    void tabCompletesSubcommandsNamesAndCrimes() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            server.run("join Alex", "join Steve");
            // Completions match by prefix.
            assertTrue(server.run("tab Alex guarantee re").contains("completions: request remove"));
            assertTrue(server.run("tab Alex guarantee request St").contains("completions: Steve"));
            // 'gr' matches both the crime id GRIEF and its alias griefing, so case is ignored.
            assertTrue(server.run("tab Alex gpunish Steve gr").contains("completions: GRIEF griefing"));
            // An empty last word lists every crime and alias.
            assertTrue(server.run("tab Alex gfine Steve ").contains("completions: GRIEF griefing HACK SPAM"));
        }
    }

    @Test
    void bannedPlayerIsRefusedUntilTheBanExpires() throws Exception {
        try (TestServer server = TestServer.start(root, "")) {
            server.run("join Steve", "gpunish Steve GRIEF");
            // The GRIEF ban from the line above refuses Steve's next join, showing the crime's
            // display name.
            assertTrue(server.run("join Steve").contains("Steve refused: Yasaklandin: Yikim"));
            // Setting expires_at to 1 ms after the epoch makes the ban already expired.
            server.sql("UPDATE bans SET expires_at = 1");
            assertFalse(server.run("join Steve").contains("refused"));
            // The join that finds the expired ban lets the player in and deletes the row.
            assertNull(server.sql("SELECT uuid FROM bans"));
        }
    }

    @Test
    void playtimeIsSavedPeriodicallyAndOnDisable() throws Exception {
        // No try-with-resources here, because close is called mid-test to check that disabling
        // saves playtime.
        TestServer server = TestServer.start(root, "");
        server.run("join Alex");
        Thread.sleep(1100);
        // After more than one second online, tick 6000 runs the periodic save, which stores 1
        // second.
        server.run("tick 6000");
        assertEquals("1", server.sql("SELECT total_playtime_seconds FROM player_meta"));
        Thread.sleep(1100);
        // Another second passes, and close saves it, bringing the total to 2.
        server.close();
        assertEquals("2", server.sql("SELECT total_playtime_seconds FROM player_meta"));
    }

    @Test
    void orphanedPlayerIsRestrictedPerToggle() throws Exception {
        // item_drop is off, so dropping stays allowed while every other listed action is
        // cancelled.
        try (TestServer server = TestServer.start(root, "", "restrictions.item_drop", false)) {
            server.run("join Steve", "join Alex");
            server.sql("UPDATE player_meta SET orphaned = 1 WHERE uuid = ?", TestServer.uuid("Steve"));
            server.run("quit Steve", "join Steve");
            for (String action : new String[] {"break", "place", "interact", "interact-entity", "pickup", "consume", "swap", "open"}) {
                String out = server.run("do Steve " + action);
                assertTrue(out.contains("cancelled"), action + ": " + out);
                assertTrue(out.contains("[Steve] [Kefil] Kefilin olmadan bunu yapamazsin."), action);
            }
            assertTrue(server.run("do Steve drop").contains("allowed"));
            // An arrow attack between the two players is cancelled as well.
            assertTrue(server.run("attack Alex Steve arrow").contains("cancelled"));
            // Alex has no orphaned flag, so his actions are allowed.
            assertTrue(server.run("do Alex break").contains("allowed"));
        }
    }

    @Test
    void lobbyHoldsPlayersWithoutGuarantor() throws Exception {
        try (TestServer server = TestServer.start(root, "", "lobby.enabled", true, "lobby.world", "lobby",
                "lobby.enforce_radius", true, "restrictions.force_adventure", true)) {
            // The lobby world is created before Steve joins; with no guarantor he is sent to its
            // point and put in adventure mode.
            String join = server.run("world lobby", "join Steve");
            assertTrue(join.contains("Steve teleported to lobby 0.0 64.0 0.0"), join);
            assertTrue(join.contains("Steve gamemode ADVENTURE"), join);
            // A move 20 blocks out along x leaves the radius, so Steve is sent back to the lobby
            // point.
            assertTrue(server.run("move Steve 20 64 0").contains("Steve teleported to lobby 0.0 64.0 0.0"));
            // A teleport to another world is cancelled, and the player only gets the restriction
            // message.
            String tp = server.run("tp Steve world 0 64 0");
            assertFalse(tp.contains("teleported"), tp);
            assertTrue(tp.contains("[Steve] [Kefil] Kefilin olmadan bunu yapamazsin."), tp);
            // After a respawn the lobby teleport runs on the next tick.
            assertTrue(server.run("respawn Steve").contains("Steve teleported to lobby"));
        }
    }

    @Test
    void essentialsBanWithCrimeReasonPunishesGuarantor() throws Exception {
        try (TestServer server = TestServer.start(root, "Essentials")) {
            server.guarantee("Alex", "Steve");
            server.run("join Mod", "perm Mod essentials.kick");
            // The kick reason spam is read as a crime, so the guarantor is kicked along with
            // Steve.
            String out = server.run("Mod: /kick Steve spam");
            assertTrue(out.contains("Alex kicked: spam"), out);
            assertTrue(out.contains("Steve kicked: spam"), out);
            // The audit entry records moderator, target, parsed reason and the raw text.
            assertTrue(server.auditLog().contains("ESSENTIALS_HOOK Mod -> Steve reason=spam raw=\"spam\""));
        }
    }

    @Test
    void auditLogRecordsActions() throws Exception {
        TestServer server = TestServer.start(root, "");
        // The REQUEST and ACCEPT entries below show that guarantee runs through the real commands
        // rather than direct inserts.
        server.guarantee("Alex", "Steve");
        server.run("Alex: /guarantee remove Steve");
        String log = server.auditLog();
        assertTrue(log.contains("REQUEST Steve -> Alex"), log);
        assertTrue(log.contains("ACCEPT Alex -> Steve"), log);
        assertTrue(log.contains("REMOVE Alex relation with Steve"), log);
    }

    @Test
    void expiredRequestsAreDeletedPeriodicallyAndBeforeANewRequest() throws Exception {
        // expire_seconds is 60, so rows backdated by 61 seconds count as expired.
        try (TestServer server = TestServer.start(root, "", "requests.expire_seconds", 60)) {
            server.run("join Alex", "join Steve", "join Bob");
            // Values go in column order: requester, target, created_at.
            String old = "INSERT INTO guarantee_requests VALUES (?, ?, ?)";
            server.sql(old, TestServer.uuid("Steve"), TestServer.uuid("Alex"), System.currentTimeMillis() - 61000);
            // The periodic task on tick 6000 deletes the first stale row.
            server.run("tick 6000");
            assertEquals("0", server.sql("SELECT COUNT(*) FROM guarantee_requests"));
            server.sql(old, TestServer.uuid("Steve"), TestServer.uuid("Alex"), System.currentTimeMillis() - 61000);
            // The cleanup that runs before a new request deletes the second stale row, so only Bob
            // remains as a target.
            server.run("Steve: /guarantee request Bob");
            assertEquals(TestServer.uuid("Bob"), server.sql("SELECT group_concat(target_uuid) FROM guarantee_requests"));
        }
    }
}
