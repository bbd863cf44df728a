package com.im.commons.db.ddl;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFFeedback;

import java.util.List;

/**
 * A proxy for a {@link DBTableInfo} DTO that supports lazy loading of complete
 * table definitions.
 * <p/>
 * The loading is done on the first call which requires a complete {@link DBTableInfo}.
 */
public final class DBTableInfoProxy implements DBTableInfo {

    private DBTableInfoImpl impl;
    private final LazyLoader lazyLoader;
    
    /** 
    * Creates a new instance of the proxy for the the given impl, lazyloading on demand.
    */
    public DBTableInfoProxy(DBTableInfoImpl impl, LazyLoader lazyLoader) {
        Preconditions.checkNotNull(impl, "impl");
        Preconditions.checkNotNull(lazyLoader, "lazyLoader");
        this.impl = impl;
        this.lazyLoader = lazyLoader;
    }
    
    /**
     * Returns the DTO serving as an implementation for all {@link DBTableInfo} methods.
     */
    public DBTableInfoImpl getImpl() {
        loadIfLazy();
        return impl;
    }
    
    /**
     * Returns true if current impl is lazy.
     */
    public boolean isLazy() {
        return impl == null || impl.getColumns().isEmpty();
    }
    
    /**
     * Loads the table's definition in case of lazy loading.
     */
    public void loadIfLazy() {
        if (isLazy()) {
            impl = (DBTableInfoImpl)lazyLoader.loadDBTableInfo(impl.getSchema(), impl.getName(), DFFeedback.DEV_NULL);
        }
    }
    
    @Override
    public Type getType() {
        return impl.getType();
    }

    @Override
    public String getName() {
        return impl.getName();
    }

    @Override
    public String getSchema() {
        return impl.getSchema();
    }

    @Override
    public String schemaPlusTable() {
        return impl.schemaPlusTable();
    }

    /**
     * Returns a new instance of the proxy, mirroring the default behaviour of copy-methods in DTO.
     */
    @Override
    public DBTableInfo copy() {
        return new DBTableInfoProxy(impl.copy(), lazyLoader);
    }
    
    @Override
    public boolean isReadOnly() {
        return impl.isReadOnly();
    }

    @Override
    public String getSQL() {
        String sql = impl.getSQL();
        return sql != null ? sql : getImpl().getSQL();
    }

    @Override
    public DBConstraintInfo findUniqueConstraintNameForColumns(String[] columns) {
        return getImpl().findUniqueConstraintNameForColumns(columns);
    }

    @Override
    public DBColInfo getColumn(String name) {
        return getImpl().getColumn(name);
    }

    @Override
    public List<DBColInfo> getColumns() {
        return getImpl().getColumns();
    }

    @Override
    public List<DBForeignKeyInfo> getExportedFKInfo() {
        return getImpl().getExportedFKInfo();
    }

    @Override
    public List<DBForeignKeyInfo> getImportedFKInfo() {
        return getImpl().getImportedFKInfo();
    }

    @Override
    public List<DBIndexInfo> getIndexInfo() {
        return getImpl().getIndexInfo();
    }

    @Override
    public List<String> getPrimaryKeyColumns() {
        return getImpl().getPrimaryKeyColumns();
    }

    @Override
    public List<DBTriggerInfo> getTriggerInfo() {
        return getImpl().getTriggerInfo();
    }

    @Override
    public List<DBConstraintInfo> getUniqueConstraints() {
        return getImpl().getUniqueConstraints();
    }

    @Override
    public DBTableInfo updateColumns(List<DBColInfo> cols) {
        return getImpl().updateColumns(cols);
    }

    @Override
    public DBTableInfo updateImportedForeignKeys(List<DBForeignKeyInfo> pkKeys) {
        return getImpl().updateImportedForeignKeys(pkKeys);
    }

    @Override
    public DBTableInfo updateExportedForeignKeys(List<DBForeignKeyInfo> fkKeys) {
        return getImpl().updateExportedForeignKeys(fkKeys);
    }

    @Override
    public DBTableInfo updateIndexInfos(List<DBIndexInfo> indexes) {
        return getImpl().updateIndexInfos(indexes);
    }

    @Override
    public DBTableInfo updateUniqueConstraintInfos(List<DBConstraintInfo> constraints) {
        return getImpl().updateUniqueConstraintInfos(constraints);
    }

    /**
     * Saves always the fully loaded impl, deloading the proxy.
     */
    public Object writeReplace() {
        return getImpl();
    }

    @Override
    public boolean equals(Object obj) {
        return getImpl().equals(obj);
    }

    @Override
    public int hashCode() {
        return getImpl().hashCode();
    }

    @Override
    public String toString() {
        return "DBTableInfoProxy{" + schemaPlusTable() + "," + (isLazy() ? "LAZY" : "FULL") + "}";  //NOI18N
    }
    
}
