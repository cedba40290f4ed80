/*
 * Names the nine index fields, pairing each stored field name with a distinct position from 0 to
 * 8.
 */
package com.huawei.pcmanager.search.model;

public enum IndexFormEnum {

    ID("id",0),
    PARENT_ID("pid",1),
    NAME("name",2),
    TYPE("type",3),
    CATEGORY("category",4),
    DISK_NAME("disk_name",5),
    CONTENT("content",6),
    PATH("path",7),
    FULL_NAME("full_name",8);

    private String fieldName;

    /**
     * Given explicitly per constant; each value equals the constant's ordinal in this declared
     * order.
     */
    private int fieldIndex;

    private IndexFormEnum(String fieldName,int fieldIndex) {
        this.fieldName = fieldName;
        this.fieldIndex = fieldIndex;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public String getFieldName() {
        return fieldName;
    }
}
