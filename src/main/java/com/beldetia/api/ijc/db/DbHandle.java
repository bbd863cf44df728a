package com.beldetia.api.ijc.db;

import java.util.Objects;

/**
 * Identifies a kind of database by the sub protocol of its JDBC URL:
 * {@code jdbc:postgresql://host/db} and {@code jdbc:postgresql:} give the same handle.
 */
public final class DbHandle {

    private final String type;

    private DbHandle(String type) {
        this.type = type;
    }

    public static DbHandle forUri(String uri) {
        String[] parts = uri.split(":", 3);
        if (parts.length < 2 || !"jdbc".equalsIgnoreCase(parts[0])) {
            throw new IllegalArgumentException("Not a JDBC URL: " + uri);
        }
        return new DbHandle(parts[1].toLowerCase());
    }

    /**
     * @return the sub protocol, for example "postgresql"
     */
    String getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DbHandle && type.equals(((DbHandle) obj).type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type);
    }

    @Override
    public String toString() {
        return "DbHandle[" + type + "]";
    }
}
