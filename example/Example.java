/*
 * A short tour of the client: who am I, the three cheapest plans for a country, an order that
 * waits for its eSIMs, the first eSIM's QR code and the order's invoice saved to files, and the
 * credit left. Settings come from arguments (base URL, key ID, secret, country) or from the
 * ZENMETIA_BASE_URL, ZENMETIA_KEY_ID and ZENMETIA_SECRET environment variables.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.zenmetia.partner.ApiException;
import net.zenmetia.partner.JsonObject;
import net.zenmetia.partner.ZenmeTia;

public final class Example {
    public static void main(String[] args) throws IOException {
        var baseUrl = args.length > 0 ? args[0] : System.getenv("ZENMETIA_BASE_URL");
        var keyId = args.length > 1 ? args[1] : System.getenv("ZENMETIA_KEY_ID");
        var secret = args.length > 2 ? args[2] : System.getenv("ZENMETIA_SECRET");
        var country = args.length > 3 ? args[3] : "FR";
        var zenmetia = new ZenmeTia(keyId, secret, new ZenmeTia.Options().baseUrl(baseUrl));
        try {
            System.out.println("me: " + zenmetia.me().toJson());

            var plans = zenmetia.plans.list(Map.of("country", country, "cheapestFirst", true, "limit", 3));
            for (JsonObject plan : plans) {
                System.out.println("plan " + plan.string("id") + ": " + plan.string("name")
                        + ", " + plan.integer("yourPriceCents") + " cents");
            }
            if (plans.isEmpty()) {
                System.out.println("no plan sold for " + country);
                return;
            }

            var order = zenmetia.orders.create(Map.of("planId", plans.get(0).string("id"),
                    "customerEmail", "traveller@example.com", "wait", true));
            System.out.println("order " + order.string("id") + ": " + order.string("status"));
            var esims = order.objects("esims");
            for (JsonObject esim : esims) {
                System.out.println("  esim " + esim.string("id") + " " + esim.string("iccid")
                        + " " + esim.string("activationCode"));
            }
            if (!esims.isEmpty()) {
                Files.write(Path.of("esim-qr.png"), zenmetia.esims.qrPng(esims.get(0).string("id")));
                System.out.println("saved esim-qr.png");
            }
            Files.write(Path.of("invoice.pdf"), zenmetia.orders.invoicePdf(order.string("id")));
            System.out.println("saved invoice.pdf");

            System.out.println("credit: " + zenmetia.credit.balance().toJson());
        } catch (ApiException e) {
            System.out.println("ZenmeTia refused: " + e.getErrorCode() + ": " + e.getMessage());
        }
    }
}
