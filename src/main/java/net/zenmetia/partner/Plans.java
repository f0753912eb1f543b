/*
 * Lists and fetches the plans a key may sell through the shared client. iterate turns the filter
 * map into a query for the pages call. list drains that iteration into a List, optionally sorting
 * by yourPriceCents and then cutting to a limit.
 */
package net.zenmetia.partner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The plans your API key can sell, with your price already applied. */
public final class Plans {

    private final ZenmeTia client;

    Plans(ZenmeTia client) {
        this.client = client;
    }

    /**
     * Iterate the plans your key can sell. Filters: country (upper-cased),
     * region, minDays, dataMB, unlimited, phoneNumber, tier.
     */
    public Iterable<JsonObject> iterate(Map<String, ?> filters) {
        Map<String, Object> query = new LinkedHashMap<>();
        String country = ZenmeTia.text(filters, "country");
        // An empty country is sent as null; otherwise it goes through ZenmeTia.upper.
        query.put("country", country.isEmpty() ? null : ZenmeTia.upper(country));
        for (String key : new String[] {"region", "minDays", "dataMB", "unlimited", "phoneNumber", "tier"}) {
            query.put(key, filters == null ? null : filters.get(key));
        }
        return client.pages("/plans", "plans", query);
    }

    /**
     * List the plans your key is allowed to sell.
     *
     * <p>Filters: those of {@link #iterate}, plus cheapestFirst (sort by
     * yourPriceCents) and limit (max results; 0 for all).
     */
    public List<JsonObject> list(Map<String, ?> filters) {
        boolean cheapestFirst = Boolean.TRUE.equals(filters.get("cheapestFirst"));
        Object limitValue = filters.get("limit");
        // The default limit here is 0, which means all plans, unlike Orders.list, which defaults
        // to 50.
        int limit = limitValue instanceof Number ? ((Number) limitValue).intValue() : 0;
        List<JsonObject> plans = new ArrayList<>();
        for (JsonObject plan : iterate(filters)) {
            plans.add(plan);
            // Stopping early is skipped when sorting, because the cheapest plans may be on any
            // page. Every plan is collected and sorted first, then cut.
            if (!cheapestFirst && limit > 0 && plans.size() >= limit) {
                break;
            }
        }
        if (cheapestFirst) {
            plans.sort(Comparator.comparingLong(
                p -> p.integer("yourPriceCents") != null ? p.integer("yourPriceCents") : 0L));
        }
        if (limit > 0 && plans.size() > limit) {
            // Copying the subList detaches the result from the full list.
            plans = new ArrayList<>(plans.subList(0, limit));
        }
        return plans;
    }

    /** List the plans your key can sell. Omit filters for everything. */
    public List<JsonObject> list() {
        return list(Map.of());
    }

    /** Return a plan. */
    public JsonObject get(String planId) {
        return client.request("GET", "/plans/" + ZenmeTia.id(planId, "planId"),
            null, null, null, null);
    }
}
