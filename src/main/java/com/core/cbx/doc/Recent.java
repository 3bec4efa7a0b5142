/*
 * Holds one entry of a document access record: module id, document id, version, reference number,
 * description and the time of access, which both constructors stamp with the current time. equals,
 * hashCode and toString all cover the same six fields, so two entries for the same document made
 * at different moments compare unequal unless the access time is set to match.
 */
package com.core.cbx.doc;

import com.core.cbx.common.type.DateTime;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Recent implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2806933357271381040L;

    private String moduleId;
    private String docId;
    private Integer docVersion;
    private String refNo;
    private String desc;
    /**
     * Never null straight after construction; only setAccessTime can replace it, including with
     * null.
     */
    private DateTime accessTime;

    /**
     * Leaves the five document fields null for the setters to fill.
     */
    public Recent() {
        this.accessTime = DateTime.now();
    }

    public Recent(String moduleId, String docId, Integer docVersion, String refNo, String desc) {
        this.moduleId = moduleId;
        this.docId = docId;
        this.docVersion = docVersion;
        this.refNo = refNo;
        this.desc = desc;
        this.accessTime = DateTime.now();
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public DateTime getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(DateTime accessTime) {
        this.accessTime = accessTime;
    }

    public Integer getDocVersion() {
        return docVersion;
    }

    public void setDocVersion(Integer docVersion) {
        this.docVersion = docVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false here; subclasses of
        // Recent pass the check.
        if ((obj instanceof Recent) == false) {
            return false;
        }
        Recent other = (Recent) obj;
        // Every field takes part; two null fields are equal, so the default constructor's entries
        // compare too.
        if (ObjectUtils.equals(this.getAccessTime(), other.getAccessTime()) && ObjectUtils.equals(this.getDesc(), other.getDesc())
                && ObjectUtils.equals(this.getDocId(), other.getDocId()) && ObjectUtils.equals(this.getDocVersion(), other.getDocVersion())
                && ObjectUtils.equals(this.getModuleId(), other.getModuleId()) && ObjectUtils.equals(this.getRefNo(), other.getRefNo())) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Recent [accessTime=" + accessTime + ", desc=" + desc + ", docId=" + docId + ", docVersion=" + docVersion + ", moduleId=" + moduleId + ", refNo=" + refNo + "]";
    }

    /**
     * Appends the same six fields that equals compares, so equal entries give equal hashes;
     * HashCodeBuilder accepts null fields, and 17 and 37 are its odd start value and multiplier.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(this.getAccessTime()).append(this.getDesc()).append(this.getDocId())
                .append(this.getDocVersion()).append(this.getModuleId()).append(this.getRefNo()).toHashCode();
    }
}
