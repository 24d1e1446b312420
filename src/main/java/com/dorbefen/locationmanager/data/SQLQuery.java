package com.dorbefen.locationmanager.data;

/**
 * A query of the log.
 */
public class SQLQuery {
    /**
     * Inserted as written into the log query's ORDER BY clause.
     */
    public final String orderBy;

    private SQLQuery(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * The whole log, oldest first.
     */
    public static SQLQuery create() {
        return new SQLQuery("id ASC");
    }
}
