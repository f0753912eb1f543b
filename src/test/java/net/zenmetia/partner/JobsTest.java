/*
 * Runs each client job over HTTP against a local PartnerApi server that is started once for the
 * class and stopped after the last test. All tests share the one default client and the server's
 * in-memory state, including its credit, orders and ledger. Idempotency keys and external refs
 * carry random UUIDs so that tests do not see each other's data. The fulfilled order is placed
 * once, by whichever test first needs it, and reused after that, so the eSIM and invoice tests
 * pass in any order.
 */
package net.zenmetia.partner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import partnerstub.StubServer;

/** One test a job, from the client over real HTTP to the stand-in server in stubs/. */
class JobsTest {
    private static StubServer server;
    private static ZenmeTia client;
    /**
     * Null until fulfilledOrder first runs. After that it is the client-side snapshot of that
     * order, which later server changes do not update.
     */
    private static JsonObject fulfilled;

    @BeforeAll
    static void start() throws Exception {
        var settings = StubServer.settings();
        // Port 0 lets the server bind a free port. Clients read the actual port back through
        // server.port().
        settings.setProperty("port", "0");
        // PartnerApi pages every list by this size. The 8 active plans then span 4 pages and the
        // ledger comes back two entries at a time, so the client's paging and cursor loops are
        // exercised.
        settings.setProperty("pageSize", "2");
        // PartnerApi turns an order FULFILLED once this many seconds have passed since its
        // createdAt. The 10-second waits below leave ample margin.
        settings.setProperty("fulfilSeconds", "1");
        server = StubServer.start(settings);
        // The tests that follow build on this key and secret: its test mode, its credit and its
        // webhook refusal.
        client = client("rk_test_stub0001", "test-secret-change-me");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Plain http is accepted here only because the host is loopback. RulesTest shows apiBase
     * refusing http for any other host.
     */
    private static ZenmeTia client(String keyId, String secret) {
        return new ZenmeTia(keyId, secret, new ZenmeTia.Options().baseUrl("http://127.0.0.1:" + server.port()));
    }

    /** A fulfilled order of two eSIMs, placed once for the invoice and eSIM tests. */
    private static JsonObject fulfilledOrder() {
        // With wait true, create returns the order already final with its eSIMs filled in.
        // Quantity 2 gives two eSIMs, and esimReinstall needs the second one.
        if (fulfilled == null) {
            fulfilled = client.orders.create(Map.of("planId", "pl_fr_5gb_30d", "quantity", 2,
                    "customerEmail", "esim@example.com", "wait", true));
        }
        return fulfilled;
    }

    private static String code(Executable call) {
        // Fails the test unless the call throws an ApiException. Otherwise gives back the error
        // code for comparison.
        return assertThrows(ApiException.class, call).getErrorCode();
    }

    /**
     * Takes an Iterable so both list results and the lazy iterate results can be checked in order.
     */
    private static List<String> ids(Iterable<JsonObject> objects) {
        var ids = new ArrayList<String>();
        objects.forEach(o -> ids.add(o.string("id")));
        return ids;
    }

    @Test
    void setupAndMe() {
        var me = client.me();
        assertEquals("rk_test_stub0001", me.string("keyId"));
        assertFalse(me.bool("livemode") || client.livemode);
        // The rk_live_ prefix gives a live-mode client. Both the client's own flag and the
        // server's answer are checked.
        var live = client("rk_live_stub0001", "live-secret-change-me");
        assertTrue(live.livemode && live.me().bool("livemode"));
    }

    @Test
    void refusedKeys() {
        // Three separate refusals: a known key with the wrong secret, an unknown key ID and a
        // revoked key.
        assertEquals("signature_invalid", code(() -> client("rk_test_stub0001", "wrong").me()));
        assertEquals("unauthorized", code(() -> client("rk_test_nobody", "x").me()));
        assertEquals("key_revoked", code(() -> client("rk_live_stub0000", "revoked-secret").me()));
    }

    @Test
    void browsePlans() {
        // The lowercase country is accepted; RulesTest shows the client sending it uppercased. The
        // limit stops the listing after two plans.
        var cheapest = client.plans.list(Map.of("country", "fr", "cheapestFirst", true, "limit", 2));
        assertEquals(List.of("pl_fr_1gb_7d", "pl_fr_5gb_30d"), ids(cheapest));
        // With no filter, iterate walks all four pages of two plans each.
        assertEquals(8, ids(client.plans.iterate(Map.of())).size());
        assertEquals(List.of("pl_jp_unl_7d"), ids(client.plans.list(Map.of("region", "asia", "unlimited", true))));
        // integer gives a long, hence 1900L.
        assertEquals(1900L, client.plans.get("pl_eu_10gb_30d").integer("yourPriceCents"));
    }

    @Test
    void placeOrder() {
        var params = Map.of("planId", "pl_fr_1gb_7d", "quantity", 2, "customerEmail", "ana@example.com",
                "idempotencyKey", "job-" + UUID.randomUUID());
        // No wait flag, so the order is still PROCESSING when it comes back.
        var order = client.orders.create(params);
        assertEquals("PROCESSING", order.string("status"));
        // Sending the same key and the same body returns the first order again, now marked
        // replayed.
        var again = client.orders.create(params);
        assertTrue(again.bool("replayed") && !order.bool("replayed"));
        assertEquals(order.string("id"), again.string("id"));
        var done = client.orders.wait(order.string("id"), Duration.ofSeconds(10));
        assertEquals("FULFILLED", done.string("status"));
        // Quantity 2 gives two eSIMs, which the client gathers from the order's items into one
        // esims list.
        assertEquals(2, done.objects("esims").size());
    }

    @Test
    void refusedOrders() {
        var key = "job-" + UUID.randomUUID();
        client.orders.create(Map.of("planId", "pl_fr_1gb_7d", "customerEmail", "a@example.com", "idempotencyKey", key));
        // Reusing a key with a different body, here another email, is refused rather than
        // replayed.
        assertEquals("idempotency_conflict", code(() -> client.orders.create(
                Map.of("planId", "pl_fr_1gb_7d", "customerEmail", "b@example.com", "idempotencyKey", key))));
        assertEquals("plan_inactive", code(() -> client.orders.create(
                Map.of("planId", "pl_it_2gb_7d_old", "customerEmail", "a@example.com"))));
        assertEquals("plan_not_in_catalog", code(() -> client.orders.create(
                Map.of("planId", "pl_nowhere", "customerEmail", "a@example.com"))));
        // 50 is the largest quantity allowed. At 1900 cents each, 50 units cost 95000 cents, more
        // than the credit, which is 50000 cents before any purchase.
        var tooMuch = assertThrows(ApiException.class, () -> client.orders.create(
                Map.of("planId", "pl_eu_10gb_30d", "quantity", 50, "customerEmail", "a@example.com")));
        assertEquals(402, tooMuch.getStatus());
        assertEquals("insufficient_credit", tooMuch.getErrorCode());
    }

    @Test
    void listOrders() {
        // A fresh externalRef separates these five orders from those the other tests place on the
        // shared server.
        var ref = "list-" + UUID.randomUUID();
        for (int i = 0; i < 5; i++) {
            client.orders.create(Map.of("planId", "pl_fr_1gb_7d", "customerEmail", "list" + i + "@example.com",
                    "externalRef", ref));
        }
        // Five orders at two per page make three pages, all of which list must follow.
        assertEquals(5, client.orders.list(Map.of("externalRef", ref)).size());
        // A limit of 3 ends the listing partway through the second page.
        assertEquals(3, client.orders.list(Map.of("externalRef", ref, "limit", 3)).size());
        var one = client.orders.list(Map.of("externalRef", ref, "customerEmail", "list2@example.com"));
        assertEquals("list2@example.com", one.get(0).string("customerEmail"));
        assertEquals(1, one.size());
    }

    @Test
    void refundOrder() {
        // Created without waiting, so the order is still PROCESSING. The server refunds only
        // FULFILLED orders and answers 409 otherwise.
        var id = client.orders.create(Map.of("planId", "pl_de_3gb_15d", "customerEmail", "r@example.com")).string("id");
        assertEquals("order_not_refundable", code(() -> client.orders.refund(id)));
        // The balance is read after this order's charge, so the only change left to measure is the
        // refund.
        var before = client.credit.balance().integer("balanceCents");
        client.orders.wait(id, Duration.ofSeconds(10));
        assertEquals("REFUNDED", client.orders.refund(id).object("order").string("status"));
        // One unit of this plan costs 700 cents, and the refund returns the order's whole total.
        assertEquals(before + 700, client.credit.balance().integer("balanceCents"));
    }

    @Test
    void invoicePdf() throws Exception {
        var id = fulfilledOrder().string("id");
        try (var pdf = Loader.loadPDF(client.orders.invoicePdf(id))) {
            // The server writes "Invoice for order <id>" as the first line of the PDF, so the
            // extracted text must contain the id.
            assertTrue(new PDFTextStripper().getText(pdf).contains(id));
        }
    }

    @Test
    void esimQrCode() throws Exception {
        var esim = fulfilledOrder().objects("esims").get(0);
        var image = ImageIO.read(new ByteArrayInputStream(client.esims.qrPng(esim.string("id"))));
        // Decodes the PNG with ZXing. The QR code must carry exactly the activation code held in
        // the cached order.
        var read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))));
        assertEquals(esim.string("activationCode"), read.getText());
    }

    @Test
    void esimReinstall() {
        // Uses the second eSIM because a reinstall changes the code on the server. Doing it on the
        // first would make the QR test fail if that test ran afterwards.
        var esim = fulfilledOrder().objects("esims").get(1);
        var fresh = client.esims.reinstall(esim.string("id")).object("esim").string("activationCode");
        assertTrue(fresh.startsWith("LPA:1$"));
        assertNotEquals(esim.string("activationCode"), fresh);
    }

    @Test
    void esimTopUp() {
        var esimId = fulfilledOrder().objects("esims").get(0).string("id");
        // The options come from the eSIM's plan, pl_fr_5gb_30d, in catalogue order.
        assertEquals(List.of("tu_fr_1gb_7d", "tu_fr_3gb_30d"), client.esims.topUpOptions(esimId).stream()
                .map(o -> o.string("topUpProviderPlanId")).toList());
        var options = Map.of("idempotencyKey", "job-" + UUID.randomUUID());
        var topUp = client.esims.topUp(esimId, "tu_fr_3gb_30d", options);
        var again = client.esims.topUp(esimId, "tu_fr_3gb_30d", options);
        assertTrue(again.bool("replayed") && !topUp.bool("replayed"));
        assertEquals(topUp.string("id"), again.string("id"));
        // A German option is not offered for a French eSIM. This call uses the overload that takes
        // no options map.
        assertEquals("invalid_request", code(() -> client.esims.topUp(esimId, "tu_de_1gb_7d")));
    }

    @Test
    void creditLedger() {
        var ids = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            // Inserting at the front builds the newest-first order that the ledger uses.
            ids.add(0, client.orders.create(Map.of("planId", "pl_fr_1gb_7d", "customerEmail", "c" + i + "@example.com")).string("id"));
        }
        var balance = client.credit.balance().integer("balanceCents");
        var entries = new ArrayList<JsonObject>();
        // A null cursor asks for the first page. Each page's nextCursor is the id of its last
        // entry, and it is null on the final page.
        String cursor = null;
        do {
            var page = client.credit.entries(cursor);
            entries.addAll(page.objects("entries"));
            cursor = page.string("nextCursor");
        } while (cursor != null);
        // The three newest entries must be these orders' charges, so nothing else may charge the
        // credit in between.
        assertEquals(ids, entries.subList(0, 3).stream().map(e -> e.string("reference")).toList());
        // Charges appear as negative amountCents and refunds as positive. So the starting 50000
        // cents plus the sum of all entries must equal the balance.
        assertEquals(balance, 50000 + entries.stream().mapToLong(e -> e.integer("amountCents")).sum());
    }

    @Test
    void webhookSubscriptions() {
        // The test-mode key is refused webhook access; the live key below may use it.
        assertEquals("forbidden", code(() -> client.webhooks.list()));
        var live = client("rk_live_stub0001", "live-secret-change-me");
        var created = live.webhooks.create("https://shop.example.com/hooks", List.of("order.fulfilled"), "shop");
        var id = created.string("id");
        // The signing secret comes back from create.
        assertTrue(created.string("secret").startsWith("whsec_"));
        assertEquals("https://shop.example.com/hooks", live.webhooks.list().stream()
                .filter(e -> e.string("id").equals(id)).findFirst().orElseThrow().string("url"));
        assertTrue(live.webhooks.delete(id).bool("deleted"));
        // Once deleted, the endpoint cannot be read at all.
        assertEquals("not_found", code(() -> live.webhooks.get(id)));
    }

    @Test
    void checkoutSessions() {
        var ref = "cs-" + UUID.randomUUID();
        var id = client.checkoutSessions.create(Map.of("planId", "pl_fr_5gb_30d", "quantity", 2, "externalRef", ref))
                .string("id");
        var session = client.checkoutSessions.get(id);
        assertEquals("OPEN", session.string("status"));
        // Two units at 900 cents each make 1800.
        assertEquals(1800L, session.integer("amountCents"));
        assertEquals("EXPIRED", client.checkoutSessions.expire(id).string("status"));
        // The unique ref plus the EXPIRED status filter leaves exactly this session.
        assertEquals(List.of(id), ids(client.checkoutSessions.iterate(Map.of("externalRef", ref, "status", "EXPIRED"))));
    }

    @Test
    void errorsOverTheWire() {
        var closed = new ZenmeTia("rk_test_stub0001", "x", new ZenmeTia.Options()
                .baseUrl("http://127.0.0.1:1").maxRetries(0));
        var e = assertThrows(ConnectionException.class, closed::me);
        assertTrue(e.getMessage().startsWith("Could not reach ZenmeTia at http://127.0.0.1:1: "));
        var notFound = assertThrows(ApiException.class, () -> client.plans.get("pl_missing"));
        // A missing plan comes back as HTTP 404 with the error code not_found.
        assertEquals(404, notFound.getStatus());
        assertEquals("not_found", notFound.getErrorCode());
    }
}
