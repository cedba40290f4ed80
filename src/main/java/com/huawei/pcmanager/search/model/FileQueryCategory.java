/*
 * Search categories for files, each mapped to a fixed integer from 1 to 7 through getCategory.
 */
package com.huawei.pcmanager.search.model;

public enum FileQueryCategory {
    DOCUMENT(1),
    IMAGE(2),
    VIDEO(3),
    AUDIO(4),
    ZIP(5),FOLDER(6),
    OTHER(7);

    private int category;

    FileQueryCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }
}
