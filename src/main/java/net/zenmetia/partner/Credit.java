/*
 * Reads the credit balance, and ledger entries one cursor-addressed page at a time, through the
 * shared client.
 */
package net.zenmetia.partner;

import java.util.Collections;

/** The Partner API's prepaid credit balance. */
public final class Credit {
    private final ZenmeTia client;

    Credit(ZenmeTia client) { this.client = client; }

    /** Return the current credit balance. */
    public JsonObject balance() {
        return client.request("GET", "/credit/balance", null, null, null, null);
    }

    /** List credit ledger entries, starting from {@code cursor}. */
    public JsonObject entries(String cursor) {
        // Collections.singletonMap accepts a null value, so a null cursor can be passed here
        // without failing at this step.
        return client.request("GET", "/credit/entries", Collections.singletonMap("cursor", cursor), null, null, null);
    }
}
