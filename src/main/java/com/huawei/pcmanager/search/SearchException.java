/*
 * Checked exception that wraps a cause and can also carry a file-parse status. The status is set
 * through the setter after construction and stays null until then.
 */
package com.huawei.pcmanager.search;

import com.huawei.pcmanager.search.model.FileParseStatusEnum;

/**
 * 自定义异常类
 */
public class SearchException extends Exception {
    private static final long serialVersionUID = 8127463652829445L;

    private FileParseStatusEnum fileParseStatus;

    public SearchException(Throwable cause) {
        super(cause);
    }

    /**
     * 获取文件解析状态
     *
     * @return 文件解析状态
     */
    public FileParseStatusEnum getFileParseStatus() {
        return fileParseStatus;
    }

    /**
     * 设置文件解析状态
     *
     * @param fileParseStatus 文件解析状态
     */
    public void setFileParseStatus(FileParseStatusEnum fileParseStatus) {
        this.fileParseStatus = fileParseStatus;
    }
}
