/*
 * Numeric status codes, 0 through 4, for the outcome of parsing a file; getCode returns the
 * number.
 */
package com.huawei.pcmanager.search.model;

public enum FileParseStatusEnum {

    FILE_PARSE_SUCCESS(0), // 解析文件成功

    FILE_NOT_EXISTS(1),// 文件不存在

    FILE_EMPTY(2),// 文件大小为0

    FILE_TYPE_INVALID(3),// 暂不支持

    FILE_PARSE_FAILED(4);// 内部报错

    private int code;


    FileParseStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


}
