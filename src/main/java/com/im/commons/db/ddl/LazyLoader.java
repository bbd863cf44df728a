package com.im.commons.db.ddl;

import com.im.commons.progress.DFFeedback;

/**
 * Describes a lazy loader for {@link DBTableInfo} instances.
 *
 * @see DBTableInfoProxy
 */
public interface LazyLoader {

    DBTableInfo loadDBTableInfo(String schema, String tableName, DFFeedback feedback);

}
