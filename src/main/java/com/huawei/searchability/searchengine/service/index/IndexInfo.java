package com.huawei.searchability.searchengine.service.index;

import java.io.File;
import java.util.Objects;

/**
 * Names one index: a package's index for one group.
 */
public class IndexInfo {
    /**
     * Indexes are kept under the folder of user 0.
     */
    private static final String USER_ID = "0";

    private final String groupId;

    private final String pkgName;

    public IndexInfo(String groupId, String pkgName) {
        this.groupId = groupId;
        this.pkgName = pkgName;
    }

    public String getPkgName() {
        return pkgName;
    }

    /**
     * Get the index folder relative to the index root: user, package, then group.
     *
     * @return the relative index path
     */
    public String getIndexPath() {
        // For example, package "a.b" and group "g" give "0/a.b/g" where the separator is "/".
        return USER_ID + File.separator + pkgName + File.separator + groupId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IndexInfo)) {
            return false;
        }
        IndexInfo other = (IndexInfo) obj;
        // Both fields take part, and Objects.equals lets either be null; hashCode uses the same
        // pair, so equal instances collapse into one entry in hash sets.
        return Objects.equals(groupId, other.groupId) && Objects.equals(pkgName, other.pkgName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, pkgName);
    }

    @Override
    public String toString() {
        return "IndexInfo[groupId:" + groupId + ",pkgName:" + pkgName + "]";
    }
}
