package me.fennoto.justauction.model;

/** How a browse page is ordered; each value carries its ORDER BY clause. */
public enum Sort {
    /**
     * Each ordering ends on id, so rows that tie on the main column still come out in a stable
     * order from page to page.
     */
    NEWEST("created_at DESC, id DESC"),
    ENDING_SOON("expires_at ASC, id ASC"),
    PRICE_ASC("price ASC, id ASC"),
    PRICE_DESC("price DESC, id DESC");

    private final String orderBy;

    Sort(String orderBy) {
        this.orderBy = orderBy;
    }

    public String orderBy() {
        return orderBy;
    }

    /**
     * Steps through the values in order and wraps from the last back to the first: PRICE_DESC goes
     * to NEWEST.
     */
    public Sort next() {
        Sort[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
