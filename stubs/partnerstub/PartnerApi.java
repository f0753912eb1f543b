/*
 * Stand-in of the ZenmeTia Partner API server, for local runs and tests only; it is not the real
 * service. This class holds its in-memory state (credit and its ledger, orders and their eSIMs,
 * top-ups, webhook endpoints, checkout sessions) and answers each endpoint from it. Orders stay
 * PROCESSING for the fulfilSeconds setting, then turn FULFILLED with one eSIM a unit. The invoice
 * is a PDF made with Apache PDFBox and the QR code a PNG made with ZXing.
 */
package partnerstub;

import static partnerstub.StubServer.invalid;
import static partnerstub.StubServer.notFound;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import net.zenmetia.partner.JsonObject;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/** The stand-in's state and endpoints; {@link StubServer} calls one method a route. */
final class PartnerApi {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern URL = Pattern.compile("^https?://\\S+$");

    private final Properties settings;
    private final Map<String, JsonObject> catalogue = new LinkedHashMap<>();
    private final int pageSize;
    private final long fulfilMillis;
    private long balanceCents;
    /** Newest first. */
    private final List<JsonObject> ledger = new ArrayList<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** Each eSIM, and the order it belongs to. */
    private final Map<String, JsonObject> esims = new LinkedHashMap<>();
    private final Map<String, JsonObject> esimOrders = new LinkedHashMap<>();
    private final Map<String, JsonObject> webhooks = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();

    PartnerApi(Properties settings, List<JsonObject> plans) {
        this.settings = settings;
        plans.forEach(p -> catalogue.put(p.string("id"), p));
        pageSize = Integer.parseInt(settings.getProperty("pageSize", "5").trim());
        fulfilMillis = Math.round(Double.parseDouble(settings.getProperty("fulfilSeconds", "3").trim()) * 1000);
        balanceCents = Long.parseLong(settings.getProperty("creditCents", "0").trim());
    }

    /** Turns each order that has been PROCESSING long enough FULFILLED, issuing its eSIMs. */
    void tick() {
        var now = Instant.now();
        for (var order : orders.values()) {
            if (!order.string("status").equals("PROCESSING")
                    || now.isBefore(Instant.parse(order.string("createdAt")).plusMillis(fulfilMillis))) continue;
            order.put("status", "FULFILLED");
            for (var item : order.objects("items")) {
                List<JsonObject> issued = new ArrayList<>();
                for (long i = 0; i < item.integer("quantity"); i++) {
                    var esim = new JsonObject();
                    esim.put("id", newId("esim_"));
                    esim.put("iccid", "8988247" + ThreadLocalRandom.current().nextLong(1_000_000_000_000L, 9_999_999_999_999L));
                    esim.put("status", "RELEASED");
                    esim.put("activationCode", activationCode());
                    esims.put(esim.string("id"), esim);
                    esimOrders.put(esim.string("id"), order);
                    issued.add(esim);
                }
                item.put("esims", issued);
            }
        }
    }

    JsonObject me(String keyId, boolean livemode) {
        var out = new JsonObject();
        out.put("keyId", keyId);
        out.put("livemode", livemode);
        out.put("organization", Map.of("name", settings.getProperty("organization", "")));
        return out;
    }

    /* ───────────── Plans ───────────── */

    JsonObject plans(Map<String, String> query) {
        Predicate<JsonObject> match = p -> p.bool("active");
        var country = query.get("country");
        if (country != null) match = match.and(p -> ((List<?>) p.get("countries")).contains(country));
        var region = query.get("region");
        if (region != null) match = match.and(p -> region.equalsIgnoreCase(p.string("region")));
        var tier = query.get("tier");
        if (tier != null) match = match.and(p -> tier.equalsIgnoreCase(p.string("tier")));
        if (query.containsKey("minDays")) {
            var minDays = number(query, "minDays");
            match = match.and(p -> p.integer("days") >= minDays);
        }
        if (query.containsKey("dataMB")) {
            var dataMB = number(query, "dataMB");
            match = match.and(p -> p.bool("unlimited") || p.integer("dataMB") >= dataMB);
        }
        for (var flag : new String[] {"unlimited", "phoneNumber"}) {
            if (query.containsKey(flag)) {
                var wanted = flag(query, flag);
                match = match.and(p -> p.bool(flag) == wanted);
            }
        }
        return page("plans", catalogue.values().stream().filter(match).map(PartnerApi::planView).toList(), query);
    }

    JsonObject plan(String id) {
        var plan = catalogue.get(id);
        if (plan == null) throw notFound();
        return planView(plan);
    }

    /** A plan as answered: its catalogue entry without the top-up options. */
    private static JsonObject planView(JsonObject plan) {
        var out = new JsonObject(plan);
        out.remove("topUps");
        return out;
    }

    /** The plan behind planId, if it may be sold. */
    private JsonObject sellable(JsonObject body) {
        var planId = text(body, "planId");
        if (planId.isEmpty()) throw invalid("planId is required.");
        var plan = catalogue.get(planId);
        if (plan == null) {
            throw new StubServer.Failure(422, "plan_not_in_catalog", "No plan " + planId + " in your catalogue.");
        }
        if (!plan.bool("active")) {
            throw new StubServer.Failure(422, "plan_inactive", "Plan " + planId + " is no longer sold.");
        }
        return plan;
    }

    /* ───────────── Orders ───────────── */

    JsonObject createOrder(JsonObject body) {
        var email = text(body, "customerEmail");
        if (!EMAIL.matcher(email).matches()) throw invalid("customerEmail must be an email address.");
        var quantity = quantity(body);
        var plan = sellable(body);
        var total = plan.integer("yourPriceCents") * quantity;
        var order = new JsonObject();
        order.put("id", newId("ord_"));
        charge(total, "order", order.string("id"));
        order.put("status", "PROCESSING");
        order.put("customerEmail", email);
        for (var key : new String[] {"customerName", "externalRef"}) {
            if (!text(body, key).isEmpty()) order.put(key, text(body, key));
        }
        order.put("metadata", body.object("metadata"));
        order.put("totalCents", total);
        order.put("currency", "USD");
        order.put("createdAt", Instant.now().toString());
        var item = new JsonObject();
        item.put("planId", plan.string("id"));
        item.put("planName", plan.string("name"));
        item.put("quantity", quantity);
        item.put("unitPriceCents", plan.integer("yourPriceCents"));
        item.put("esims", List.of());
        order.put("items", List.of(item));
        orders.put(order.string("id"), order);
        return order;
    }

    JsonObject order(String id) {
        var order = orders.get(id);
        if (order == null) throw notFound();
        return order;
    }

    JsonObject orders(Map<String, String> query) {
        Predicate<JsonObject> match = o -> true;
        var status = query.get("status");
        if (status != null) match = match.and(o -> status.equalsIgnoreCase(o.string("status")));
        var externalRef = query.get("externalRef");
        if (externalRef != null) match = match.and(o -> externalRef.equals(o.string("externalRef")));
        var email = query.get("customerEmail");
        if (email != null) match = match.and(o -> email.equalsIgnoreCase(o.string("customerEmail")));
        if (query.containsKey("createdAfter")) {
            Instant after;
            try {
                after = Instant.parse(query.get("createdAfter"));
            } catch (DateTimeParseException e) {
                throw invalid("createdAfter must be an ISO-8601 instant.");
            }
            match = match.and(o -> Instant.parse(o.string("createdAt")).isAfter(after));
        }
        var all = new ArrayList<>(orders.values().stream().filter(match).toList());
        Collections.reverse(all);
        return page("orders", all, query);
    }

    JsonObject refund(String id) {
        var order = order(id);
        var installed = order.objects("items").stream().flatMap(i -> i.objects("esims").stream())
                .anyMatch(e -> !e.string("status").equals("RELEASED"));
        if (!order.string("status").equals("FULFILLED") || installed) {
            throw new StubServer.Failure(409, "order_not_refundable",
                    "Order " + id + " is " + order.string("status") + ".");
        }
        order.put("status", "REFUNDED");
        charge(-order.integer("totalCents"), "refund", id);
        return order;
    }

    byte[] invoicePdf(String id) {
        var order = order(id);
        var lines = new ArrayList<String>();
        lines.add("Invoice for order " + id);
        lines.add("Date: " + order.string("createdAt"));
        lines.add("Customer: " + order.string("customerEmail"));
        lines.add("");
        for (var item : order.objects("items")) {
            lines.add(item.string("planName") + "  x" + item.integer("quantity") + "  at "
                    + money(item.integer("unitPriceCents")) + "  = "
                    + money(item.integer("unitPriceCents") * item.integer("quantity")));
        }
        lines.add("");
        lines.add("Total: " + money(order.integer("totalCents")) + " " + order.string("currency"));
        try (var document = new PDDocument(); var out = new ByteArrayOutputStream()) {
            var page = new PDPage();
            document.addPage(page);
            try (var text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.setLeading(18);
                text.newLineAtOffset(72, 720);
                for (var line : lines) {
                    text.showText(line.replaceAll("[^\\x20-\\x7E]", "?"));
                    text.newLine();
                }
                text.endText();
            }
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /* ───────────── eSIMs ───────────── */

    private JsonObject esim(String id) {
        var esim = esims.get(id);
        if (esim == null) throw notFound();
        return esim;
    }

    byte[] qrPng(String id) {
        try (var out = new ByteArrayOutputStream()) {
            var matrix = new QRCodeWriter().encode(esim(id).string("activationCode"), BarcodeFormat.QR_CODE, 300, 300);
            MatrixToImageWriter.writeToStream(matrix, "PNG", out);
            return out.toByteArray();
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    JsonObject reinstall(String id) {
        var esim = esim(id);
        esim.put("activationCode", activationCode());
        return esim;
    }

    List<JsonObject> topUpOptions(String id) {
        esim(id);
        return catalogue.get(esimOrders.get(id).objects("items").get(0).string("planId")).objects("topUps");
    }

    JsonObject topUp(String id, JsonObject body) {
        var wanted = text(body, "topUpProviderPlanId");
        var option = topUpOptions(id).stream().filter(o -> wanted.equals(o.string("topUpProviderPlanId")))
                .findFirst().orElseThrow(() -> invalid("topUpProviderPlanId is not a top-up of this eSIM."));
        var topUp = new JsonObject(option);
        topUp.put("id", newId("tu_"));
        charge(option.integer("yourPriceCents"), "topup", topUp.string("id"));
        topUp.put("esimId", id);
        topUp.put("status", "COMPLETED");
        if (!text(body, "externalRef").isEmpty()) topUp.put("externalRef", text(body, "externalRef"));
        topUp.put("metadata", body.object("metadata"));
        topUp.put("createdAt", Instant.now().toString());
        return topUp;
    }

    /* ───────────── Credit ───────────── */

    JsonObject balance() {
        var out = new JsonObject();
        out.put("balanceCents", balanceCents);
        out.put("currency", "USD");
        return out;
    }

    /** One page of the ledger, newest first, after the entry named by cursor. */
    JsonObject entries(String cursor) {
        var from = 0;
        if (cursor != null) {
            from = 1 + ledger.indexOf(ledger.stream().filter(e -> cursor.equals(e.string("id")))
                    .findFirst().orElseThrow(() -> invalid("Unknown cursor.")));
        }
        var to = Math.min(ledger.size(), from + pageSize);
        var out = new JsonObject();
        out.put("entries", ledger.subList(from, to));
        out.put("nextCursor", to < ledger.size() ? ledger.get(to - 1).string("id") : null);
        return out;
    }

    /** Takes amountCents from the credit (a negative amount gives it back) and records it. */
    private void charge(long amountCents, String type, String reference) {
        if (amountCents > balanceCents) {
            throw new StubServer.Failure(402, "insufficient_credit", "This costs " + money(amountCents)
                    + " and your credit is " + money(balanceCents) + ".");
        }
        balanceCents -= amountCents;
        var entry = new JsonObject();
        entry.put("id", newId("le_"));
        entry.put("type", type);
        entry.put("amountCents", -amountCents);
        entry.put("balanceAfterCents", balanceCents);
        entry.put("reference", reference);
        entry.put("createdAt", Instant.now().toString());
        ledger.add(0, entry);
    }

    /* ───────────── Webhooks ───────────── */

    JsonObject createWebhook(JsonObject body) {
        var url = text(body, "url");
        if (!URL.matcher(url).matches()) throw invalid("url must be an http or https URL.");
        if (!(body.get("events") instanceof List<?> events) || events.isEmpty()
                || !events.stream().allMatch(e -> e instanceof String s && !s.isBlank())) {
            throw invalid("events must list at least one event.");
        }
        var endpoint = new JsonObject();
        endpoint.put("id", newId("we_"));
        endpoint.put("url", url);
        endpoint.put("events", events);
        if (!text(body, "label").isEmpty()) endpoint.put("label", text(body, "label"));
        endpoint.put("createdAt", Instant.now().toString());
        webhooks.put(endpoint.string("id"), endpoint);
        var created = new JsonObject(endpoint);
        created.put("secret", "whsec_" + HexFormat.of().formatHex(randomBytes(24)));
        return created;
    }

    List<JsonObject> webhooks() {
        return new ArrayList<>(webhooks.values());
    }

    JsonObject webhook(String id) {
        var endpoint = webhooks.get(id);
        if (endpoint == null) throw notFound();
        return endpoint;
    }

    JsonObject deleteWebhook(String id) {
        webhook(id);
        webhooks.remove(id);
        var out = new JsonObject();
        out.put("id", id);
        out.put("deleted", true);
        return out;
    }

    /* ───────────── Checkout sessions ───────────── */

    JsonObject createSession(JsonObject body) {
        var quantity = quantity(body);
        var plan = sellable(body);
        var email = text(body, "customerEmail");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) {
            throw invalid("customerEmail must be an email address.");
        }
        var session = new JsonObject();
        session.put("id", newId("cs_"));
        session.put("status", "OPEN");
        session.put("planId", plan.string("id"));
        session.put("quantity", quantity);
        session.put("amountCents", plan.integer("yourPriceCents") * quantity);
        if (!email.isEmpty()) session.put("customerEmail", email);
        if (!text(body, "externalRef").isEmpty()) session.put("externalRef", text(body, "externalRef"));
        session.put("createdAt", Instant.now().toString());
        sessions.put(session.string("id"), session);
        return session;
    }

    JsonObject session(String id) {
        var session = sessions.get(id);
        if (session == null) throw notFound();
        return session;
    }

    JsonObject sessions(Map<String, String> query) {
        var status = query.get("status");
        var externalRef = query.get("externalRef");
        var all = new ArrayList<>(sessions.values().stream()
                .filter(s -> status == null || status.equalsIgnoreCase(s.string("status")))
                .filter(s -> externalRef == null || externalRef.equals(s.string("externalRef")))
                .toList());
        Collections.reverse(all);
        return page("checkoutSessions", all, query);
    }

    JsonObject expireSession(String id) {
        var session = session(id);
        if (!session.string("status").equals("OPEN")) {
            throw invalid("Only an open checkout session can be expired.");
        }
        session.put("status", "EXPIRED");
        return session;
    }

    /* ───────────── Helpers ───────────── */

    /** One page of a list, by the page parameter (1 when absent). */
    private JsonObject page(String key, List<JsonObject> all, Map<String, String> query) {
        var page = query.containsKey("page") ? number(query, "page") : 1;
        if (page < 1) throw invalid("page must be 1 or more.");
        var from = (int) Math.min(all.size(), (page - 1) * pageSize);
        var out = new JsonObject();
        out.put(key, all.subList(from, Math.min(all.size(), from + pageSize)));
        out.put("page", page);
        out.put("totalPages", Math.max(1, (all.size() + pageSize - 1) / pageSize));
        return out;
    }

    private static long quantity(JsonObject body) {
        var value = body.containsKey("quantity") ? body.get("quantity") : 1L;
        if (!(value instanceof Long q) || q < 1 || q > 50) throw invalid("quantity must be 1 to 50.");
        return q;
    }

    private static long number(Map<String, String> query, String key) {
        try {
            return Long.parseLong(query.get(key));
        } catch (NumberFormatException e) {
            throw invalid(key + " must be a whole number.");
        }
    }

    private static boolean flag(Map<String, String> query, String key) {
        var value = query.get(key);
        if (!value.equals("true") && !value.equals("false")) throw invalid(key + " must be true or false.");
        return value.equals("true");
    }

    private static String text(JsonObject body, String key) {
        var value = body.get(key);
        return value instanceof String s ? s.trim() : "";
    }

    private static String money(long cents) {
        return cents / 100 + "." + String.format("%02d", cents % 100);
    }

    private static String activationCode() {
        return "LPA:1$rsp.stand-in.invalid$" + HexFormat.of().withUpperCase().formatHex(randomBytes(10));
    }

    private static String newId(String prefix) {
        return prefix + HexFormat.of().formatHex(randomBytes(6));
    }

    private static byte[] randomBytes(int n) {
        var bytes = new byte[n];
        ThreadLocalRandom.current().nextBytes(bytes);
        return bytes;
    }
}
