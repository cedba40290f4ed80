package com.huawei.searchability.searchengine.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One indexed item: its field values by field name.
 */
public class IndexData {
    /**
     * Starts as an empty HashMap. setValues swaps in the caller's map itself, so later put calls
     * write into that map.
     */
    private Map<String, Object> values = new HashMap<>();

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(Map<String, Object> values) {
        this.values = values;
    }

    /**
     * Put a field value.
     *
     * @param name field name
     * @param value field value
     */
    public void put(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Get a field value as a string.
     *
     * @param name field name
     * @return the value as a string, or null when absent
     */
    public String getAsString(String name) {
        Object value = values.get(name);
        // Any non-null value is turned to text with toString, so a number 3 comes back as "3".
        return value == null ? null : value.toString();
    }

    /**
     * Get a field value as a long.
     *
     * @param name field name
     * @return the value, or null when absent or not a number
     */
    public Long getAsLong(String name) {
        Number number = getAsNumber(name);
        // A fraction is dropped, so a stored "7.5" gives 7.
        return number == null ? null : number.longValue();
    }

    /**
     * Get a field value as an integer.
     *
     * @param name field name
     * @return the value, or null when absent or not a number
     */
    public Integer getAsInteger(String name) {
        Number number = getAsNumber(name);
        // intValue drops a fraction and keeps only the low 32 bits of a larger value; for example
        // "2.9" gives 2.
        return number == null ? null : number.intValue();
    }

    /**
     * Get a field value as a float.
     *
     * @param name field name
     * @return the value, or null when absent or not a number
     */
    public Float getAsFloat(String name) {
        Number number = getAsNumber(name);
        return number == null ? null : number.floatValue();
    }

    /**
     * Get a field value as a double.
     *
     * @param name field name
     * @return the value, or null when absent or not a number
     */
    public Double getAsDouble(String name) {
        Number number = getAsNumber(name);
        return number == null ? null : number.doubleValue();
    }

    private Number getAsNumber(String name) {
        Object value = values.get(name);
        // A stored Number is passed on as is, with no parsing.
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value == null) {
            return null;
        }
        try {
            // A string such as "1024" is read as a number, exactly.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not a number gives null rather than an exception.
            return null;
        }
    }
}
