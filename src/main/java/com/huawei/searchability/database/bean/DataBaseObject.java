/*
 * An empty type with no fields or methods, so it carries no state.
 */
package com.huawei.searchability.database.bean;

public class DataBaseObject {
}
