package com.im.commons.db.ddl;

import org.openide.util.NbBundle;

/**
 * Describes such column types that are manually related to the native types
 * in order to provide a kind of unified handling of the column type in
 * additional db support.
 */
public enum GenericColumnType {

    INTEGER("INTEGER", "LBL_Integer"),
    FLOAT("FLOAT", "LBL_Float"),
    TEXT("TEXT", "LBL_Text"),
    BOOLEAN("BOOLEAN", "LBL_Boolean"),
    DATE("DATE", "LBL_Date"),
    BINARY("BINARY","LBL_Binary"),
    URL("URL", "LBL_Url"),
    CALCULATED("CALCULATED", "LBL_Calculated");

    private String id;
    private String displayName;

    private GenericColumnType(String id, String displayNameKey) {
        this.id = id;
        this.displayName = NbBundle.getMessage(GenericColumnType.class, displayNameKey);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
