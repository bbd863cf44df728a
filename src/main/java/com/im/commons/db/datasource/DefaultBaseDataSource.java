package com.im.commons.db.datasource;

/**
 * The plain pooled data source: driver, URL, user, password, schema and
 * connection properties are set through the setters of {@link BaseDataSource}.
 */
public class DefaultBaseDataSource extends BaseDataSource {
}
