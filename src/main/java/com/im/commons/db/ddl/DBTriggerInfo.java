package com.im.commons.db.ddl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A value object holding the metadata of a database trigger.
 */
@XmlRootElement()
@XmlAccessorType(XmlAccessType.FIELD)
public class DBTriggerInfo implements Serializable {

    /** The enum for the known trigger firing types. */
    public enum TriggerFiringType {A, B, UNKNOWN};
    
    /** The enum for the known trigger event type. Multiple events have combined types: U and I. */
    public enum TriggerEventType {I, U, D, UI, ID, IUD, UD, UNKNOWN};

 
    /**
     * The set of known properties of a database trigger.
     */
    public enum TriggerProperty { TYPE, 
        /**
         * The trigger's time of creation.
         */
        CREATETIME };
    
    @XmlAttribute
    private String calogName;
    @XmlAttribute
    private String qualifiedName;
    @XmlAttribute
    private String schemaName;
    @XmlAttribute
    private String simpleName;
    @XmlAttribute
    private String source;
    @XmlAttribute
    private DBTriggerInfo.TriggerFiringType firingType;
    @XmlAttribute
    private DBTriggerInfo.TriggerEventType event;
    @XmlAttribute
    private String tableName;
    @XmlJavaTypeAdapter(PropertiesXmlAdapter.class)
    private Map<TriggerProperty, String> properties;

    public DBTriggerInfo() {
    }

    /**
     * Creates an instance from the given values.
     */
    public DBTriggerInfo(String calogName, String qualifiedName, String schemaName, String simpleName,
                         String source, TriggerFiringType firingType, TriggerEventType event,
                         String tableName, Map<TriggerProperty, String> properties) {
        this.calogName = calogName;
        this.qualifiedName = qualifiedName;
        this.schemaName = schemaName;
        this.simpleName = simpleName;
        this.source = source;
        this.firingType = firingType;
        this.event = event;
        this.tableName = tableName;
        this.properties = properties;
    }

    /** @return the calogName */
    public String getCalogName() {
        return calogName;
    }

    /** @return the qualifiedName */
    public String getQualifiedName() {
        return qualifiedName;
    }

    /** @return the schemaName */
    public String getSchemaName() {
        return schemaName;
    }

    /** @return the simpleName */
    public String getSimpleName() {
        return simpleName;
    }

    /** @return the source */
    public String getSource() {
        return source;
    }

    /** @return the tableName */
    public String getTableName() {
        return tableName;
    }

    /** @return the properties */
    public Map<TriggerProperty, String> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object obj) {
        if (! (obj instanceof DBTriggerInfo)) {
            return false;
        }
        DBTriggerInfo other = (DBTriggerInfo) obj;
        if (other.getTableName().equalsIgnoreCase(getTableName())    &&  // need to compare lower case!
            other.getQualifiedName().equalsIgnoreCase(getQualifiedName()))  // need to compare lower case!
        {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + (this.getTableName() + "." + getQualifiedName()).toLowerCase(Locale.ROOT).hashCode();
        return hash;
    }

    /**
     * @return the firingType
     */
    public TriggerFiringType getFiringType() {
        return firingType;
    }

    /**
     * @return the event
     */
    public TriggerEventType getEvent() {
        return event;
    }

    /**
     * Adapts the properties to the XML format of {@link MapXmlAdapter}, named by their enum names.
     */
    static final class PropertiesXmlAdapter extends XmlAdapter<MapXmlAdapter.Temp, Map<TriggerProperty, String>> {

        private final MapXmlAdapter byName = new MapXmlAdapter();

        @Override
        public Map<TriggerProperty, String> unmarshal(MapXmlAdapter.Temp v) throws Exception {
            Map<TriggerProperty, String> result = new EnumMap<>(TriggerProperty.class);
            for (Map.Entry<String, String> entry : byName.unmarshal(v).entrySet()) {
                result.put(TriggerProperty.valueOf(entry.getKey()), entry.getValue());
            }
            return result;
        }

        @Override
        public MapXmlAdapter.Temp marshal(Map<TriggerProperty, String> v) throws Exception {
            Map<String, String> result = new HashMap<>();
            for (Map.Entry<TriggerProperty, String> entry : v.entrySet()) {
                result.put(entry.getKey().name(), entry.getValue());
            }
            return byName.marshal(result);
        }
    }

}
