/*
 * Describes one index on a table: its schema and name, its ordered columns with an optional sort
 * direction, whether it is unique, and two type strings, all bound to XML through fields. Equality
 * and hashing use uniqueness, the index name ignoring case, and the ordered columns. addToModel
 * and removeFromModel edit the index list of one table inside a cached TableSetInfo and store the
 * rebuilt set back in the DBItemsCache. The two methods read parentID differently: one takes a
 * schema-qualified table name, the other a bare table name.
 */
package com.im.commons.db.ddl;

import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DBIndexInfo implements AbstractInfo,Serializable{
    
    @XmlAttribute
    private String indexSchema;
    
    @XmlAttribute
    private String indexName;
    
    /**
     * Column is an interface, so type=IndexColumn.class tells JAXB which class to create for each
     * column element it reads.
     */
    @XmlElement(name="column",type=IndexColumn.class)
    private Column[] columns;
    
    @XmlAttribute
    private boolean unique;
    
    @XmlAttribute
    private String tableSchema;
    
    @XmlAttribute
    private String tableName;

    @XmlAttribute
    private String type;
    @XmlAttribute
    private String indexTypeName;
    
    

    /**
     * JAXB uses this no-argument constructor when unmarshalling, then fills the fields from the
     * XML.
     */
    public DBIndexInfo() {
        
    }

    /**
     * The columns array is stored as passed, without being copied.
     */
    public DBIndexInfo(String indexSchema, String indexName, String tableSchema, String tableName, boolean unique, Column[] cols, String type, String indexTypeName) {
        this.indexSchema = indexSchema;
        this.indexName = indexName;
        this.unique = unique;
        this.columns = cols;
        this.tableSchema = tableSchema;
        this.tableName = tableName;
        this.type = type;  
        this.indexTypeName = indexTypeName;
    }

    public String getTableSchema() {
        return tableSchema;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * This returns the table's schema, not indexSchema. removeFromModel uses it to find the table
     * set.
     */
    public String getSchemaName() {
        return tableSchema;
    }
            
    public Column[] getColumns() {
        return columns;
    }

    public void setColumns(Column[] columns) {
        this.columns = columns;
    }

    public String getIndexSchema() {
        return indexSchema;
    }

    public String getIndexName() {
        return indexName;
    }

    /**
     * This qualifies the index name with indexSchema, using the same helper that qualifies table
     * names.
     */
    public String getSchemaPlusIndex() {
        return SchemaQualifiedName.schemaPlusTable(indexSchema, indexName);
    }    
    
    public boolean isUnique() {
        return unique;
    }

    public String getIndexType() {
        return type;
    }

    public String getIndexTypeName() {
        return indexTypeName;
    }

    
    /**
     * Here parentID is the schema-qualified table name, used both to look up the set and to match
     * tables ignoring case. The index is appended without a presence check, so adding an equal
     * index twice lists it twice.
     */
    @Override
    public void addToModel(String parentID, DBItemsCache dbItemsCache) {
        TableSetInfo tsi = dbItemsCache.getTableSetInfo(parentID);
        DBTableInfo[] old = tsi.getTableInfos();
        DBTableInfo[] nue = new DBTableInfo[old.length];
        int i = 0;
        for (DBTableInfo ti : old) {
            if (ti.schemaPlusTable().equalsIgnoreCase(parentID)) {
                DBTableInfo nueTInfo;
                List<DBIndexInfo> indexes = new ArrayList<DBIndexInfo>();
                indexes.addAll(ti.getIndexInfo());
                indexes.add(this);
                nueTInfo=ti.updateIndexInfos(indexes);
                nue[i] = nueTInfo;
            } else {
                nue[i] = ti;
            }
            i++;
        }
        TableSetInfo updated = tsi.updateTableInfos(nue);

        dbItemsCache.addTableSetInfo(updated);
    
    }

    /**
     * Here parentID is the bare table name, paired with getSchemaName for the lookup and compared
     * with getName. Every index with the same name, ignoring case, is removed, whatever its
     * columns or uniqueness.
     */
    @Override
    public void removeFromModel(String parentID, DBItemsCache dbItemsCache) {
        TableSetInfo tsi = dbItemsCache.getTableSetInfo(this.getSchemaName(), parentID);
        DBTableInfo[] old = tsi.getTableInfos();
        DBTableInfo[] nue = new DBTableInfo[old.length];
        int i = 0;
        for (DBTableInfo ti : old) {
            if (ti.getName().equalsIgnoreCase(parentID)) {
                DBTableInfo nueTInfo;
                List<DBIndexInfo> indexes = new ArrayList<DBIndexInfo>();
                for(DBIndexInfo idx : ti.getIndexInfo()){
                    if(!idx.getIndexName().equalsIgnoreCase(this.getIndexName())){
                        indexes.add(idx);
                    }
                }
                
                nueTInfo=ti.updateIndexInfos(indexes);
                nue[i] = nueTInfo;
            } else {
                nue[i] = ti;
            }
            i++;
        }
        TableSetInfo updated = tsi.updateTableInfos(nue);

        dbItemsCache.addTableSetInfo(updated);
    }
    
    /**
     * This produces output such as "Index: name=IX1 columns=A,B unique=true type=…", with the
     * columns joined by commas.
     */
    @Override
    public String toString(){
        StringBuilder buf=new StringBuilder();
        buf.append("Index: name=");
        buf.append(indexName);
        buf.append(" columns=");
        for(int i=0;i<columns.length;i++){
            if(i>0){buf.append(",");}
            buf.append(columns[i].getColumnName());
        }
        buf.append(" unique=");
        buf.append(unique);
        buf.append(" type=");
        buf.append(type);
        return buf.toString();
    }
    
    /**
     * The schemas, table name and both type strings are ignored. The columns must match one for
     * one, in the same order.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBIndexInfo)) {
            return false;
        }
        DBIndexInfo other = (DBIndexInfo) obj;
        if (other.isUnique() != unique || !other.getIndexName().equalsIgnoreCase(indexName)
                || other.getColumns().length != columns.length) {
            return false;
        }
        Column[] otherCols = other.getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (!columns[i].equals(otherCols[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The unique flag XORs in a constant, so unique and non-unique indexes with the same name
        // and columns usually hash differently. Each column shifts the value 3 bits first, so
        // reordered columns usually change the hash.
        int v = (indexName.toLowerCase().hashCode() << 5) ^ (unique ? 0x3345 : 0);

        for (int i = 0; i < columns.length; i++) {
            v <<= 3;
            v = v ^ columns[i].hashCode();
        }

        return v;
    }

    /**
     * isAscending returns a Boolean, so it can be null when no sort direction is known.
     */
    public static interface Column {

        public String getColumnName();
        
        public Boolean isAscending();
    }

    @XmlRootElement
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class IndexColumn implements Column,Serializable {

        @XmlTransient
        private static final long serialVersionUID = 1L;
        @XmlAttribute
        private String columnName;
        
        @XmlAttribute
        private Boolean ascending;
        
        public IndexColumn() {
        }

        public IndexColumn(String columnName, Boolean ascending) {
            this.columnName = columnName;
            this.ascending = ascending;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public Boolean isAscending() {
            return ascending;
        }

        
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Because of the exact class check, an IndexColumn never equals some other Column
            // implementation, even one with the same name and direction.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final IndexColumn other = (IndexColumn) obj;
            if ((this.columnName == null) ? (other.columnName != null) : !this.columnName.equalsIgnoreCase(other.columnName)) {
                return false;
            }
            // The check passes when both values are the same reference, including both null.
            // Otherwise it needs Boolean.equals, so null against FALSE is unequal.
            if (this.ascending != other.ascending && (this.ascending == null || !this.ascending.equals(other.ascending))) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // The column name is lowercased before hashing, which keeps this consistent with the
            // equalsIgnoreCase name check in equals.
            hash = 59 * hash + (this.columnName != null ? this.columnName.toLowerCase().hashCode() : 0);
            hash = 59 * hash + (this.ascending != null ? this.ascending.hashCode() : 0);
            return hash;
        }
        
    }
}
