/*
 * Converts a String-to-String map to and from an XML shape JAXB can bind: a holder with one prop
 * element per entry, each carrying name and value attributes. DBTriggerInfo's properties adapter
 * reuses it after mapping enum keys to their names.
 */
package com.im.commons.db.ddl;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapts the {@link Map} to the XML format.
 * <p/>
 * This goes into @XmlJavaTypeAdapter(MapXmlAdapter.class) when creating a Map
 */
class MapXmlAdapter extends XmlAdapter<MapXmlAdapter.Temp, Map<String, String>> {

    @Override
    public Map<String, String> unmarshal(Temp v) throws Exception {
        // A name repeated in the XML keeps the last value read, since HashMap.put replaces the
        // earlier one.
        Map<String, String> result = new HashMap<>();
        for (Item item : v.getItems()) {
            result.put(item.getName(), item.getValue());
        }
        return result;
    }

    @Override
    public Temp marshal(Map<String, String> v) throws Exception {
        // Entries are written in the map's iteration order, which a HashMap does not define.
        Temp result = new Temp();
        for (Map.Entry<String, String> mapEntry : v.entrySet()) {
            Item item = new Item(mapEntry.getKey(), mapEntry.getValue());
            result.addItem(item);
        }
        return result;
    }

    public static final class Temp {

        /**
         * The field name gives each entry element its name, prop.
         */
        @XmlElement
        private final List<Item> prop = new ArrayList<Item>();

        public Temp() {
        }

        public void addItem(Item item) {
            prop.add(item);
        }

        public List<? extends Item> getItems() {
            return prop;
        }
    }
    private static final class Item {

        @XmlAttribute
        private String name;
        @XmlAttribute
        private String value;

        /**
         * No-argument constructor that lets JAXB create items while reading.
         */
        private Item() {
        }

        public Item(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
