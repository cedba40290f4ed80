/*
 * Builds and caches a SeparatorBin that holds the separators named in the analyzer properties
 * resource. getSeparatorBin returns the cached bin when there is one. Otherwise loadFromProperties
 * reads the resource through FileUtils, and loadSeparators creates an instance of each class
 * listed under a key that starts with "fi.separator.class". If the resource cannot be read, the
 * bin is empty. The first class-loading or instantiation error stops the scan, and the bin keeps
 * the separators added before it. Every result is cached, so a failed load is not tried again.
 */
package com.huawei.searchability.analyzer.separator;

import com.huawei.searchability.analyzer.exception.FiException;
import com.huawei.searchability.analyzer.util.Constant;
import com.huawei.searchability.analyzer.util.FileUtils;
import com.huawei.searchability.utils.logger.LogUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 分隔符仓库工厂类，读取配置文件，根据配置文件加载分隔符。
 */
public final class SeparatorBinFactory {
    private static final String TAG = "SeparatorBinFactory";

    /**
     * Holds the single cached bin under the key Constant.SINGLETON.
     */
    private static Map<String, SeparatorBin> separatorBinFactoryMap = new HashMap<>();

    private SeparatorBinFactory() {
    }

    /**
     * 获得一个分隔符仓管对象，即对象容器。
     *
     * @return 返回一个分隔符仓管对象。
     */
    public static SeparatorBin getSeparatorBin() {
        if (separatorBinFactoryMap.get(Constant.SINGLETON) != null) {
            return separatorBinFactoryMap.get(Constant.SINGLETON);
        }
        SeparatorBin separatorBin = loadFromProperties();
        separatorBinFactoryMap.put(Constant.SINGLETON, separatorBin);
        return separatorBin;
    }

    /**
     * 从属性配置文件中加载分隔符列表并设置为容器对象，返回该容器对象。
     *
     * @return 返回从属性配置文件中加载分隔符列表所在容器对象。
     */
    private static SeparatorBin loadFromProperties() {
        Properties properties = null;
        try {
            properties = FileUtils.getProperties();
        } catch (FiException e) {
            LogUtil.et(TAG, "loadFromProperties error: " + e.getMessage());
            return new SeparatorBin();
        }
        return loadSeparators(properties);
    }

    private static SeparatorBin loadSeparators(Properties properties) {
        SeparatorBin separatorBin = new SeparatorBin();
        // Properties hands out keys in hash-table order, not file order, so the separators in the
        // list need not follow their order in the resource.
        Enumeration<?> names = properties.propertyNames();
        List<Iseparator> separators = new ArrayList<>();
        try {
            while (names.hasMoreElements()) {
                Object nameObj = names.nextElement();
                if (!(nameObj instanceof String)) {
                    continue;
                }
                String name = (String) nameObj;
                // The match is on the prefix only, so keys such as "fi.separator.class.1" and
                // "fi.separator.class2" both load a class.
                if (name.startsWith("fi.separator.class")) {
                    String className = properties.getProperty(name);
                    // The class is resolved by name, and newInstance needs an accessible
                    // no-argument constructor, or it throws one of the exceptions caught below.
                    Class<?> clazz = Class.forName(className);
                    // A class that is not an Iseparator is skipped without a log entry.
                    Object separator = clazz.newInstance();
                    if (separator instanceof Iseparator) {
                        separators.add((Iseparator) separator);
                    }
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            LogUtil.et(TAG, "load separator error " + e.getMessage());
        }
        // The bin is given whatever was collected, which may be an empty list.
        separatorBin.setSeparators(separators);
        return separatorBin;
    }
}
