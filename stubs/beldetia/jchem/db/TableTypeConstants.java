/*
 * Stand-in for the chemistry library's table type constants: the names of the table types by index.
 */
package beldetia.jchem.db;

public final class TableTypeConstants {

    public static final String[] TABLE_TYPE_NAMES = {
        "any structures", "molecules", "reactions", "Markush libraries", "query structures"
    };

    private TableTypeConstants() {
    }
}
