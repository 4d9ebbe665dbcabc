/*
 * Holds a user's name, node id, group id and optional school, with setupData applying the rule
 * that schoolId -1 means no school.
 */
package com.pelvonix.airchat.routing.model;

public class UserData {

    private String mName;
    private String mNodeId;
    private String mGroupId;

    private int mSchoolId;
    private String mSchoolName;

    /**
     * Delegates to setupData so construction and later resets apply the same school rule.
     */
    public UserData(String name, String nodeId, String groupId, int schoolId, String schoolName) {
        setupData(name, nodeId, groupId, schoolId, schoolName);
    }

    /**
     * The second argument is stored as the node id. It can be called again on an existing instance
     * to overwrite all five fields at once.
     */
    public void setupData(String name, String user, String groupId, int schoolId, String schoolName) {
        mName = name;
        mNodeId = user;
        mGroupId = groupId;

        // a schoolId of -1 means no school is set
        if (schoolId != -1) {
            mSchoolId = schoolId;
            mSchoolName = schoolName;
        } else {
            mSchoolId = -1;
            mSchoolName = "";
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getNodeId() {
        return mNodeId;
    }

    public void setNodeId(String nodeId) {
        mNodeId = nodeId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public int getSchoolId() {
        return mSchoolId;
    }

    /**
     * Unlike setupData, this setter does not clear the school name when given -1.
     */
    public void setSchoolId(int schoolId) {
        mSchoolId = schoolId;
    }

    public String getSchoolName() {
        return mSchoolName;
    }

    public void setSchoolName(String schoolName) {
        mSchoolName = schoolName;
    }

    @Override
    public String toString() {
        return "UserData{" +
                "mName='" + mName + '\'' +
                ", mNodeId='" + mNodeId + '\'' +
                ", mGroupId='" + mGroupId + '\'' +
                ", mSchoolId=" + mSchoolId +
                ", mSchoolName='" + mSchoolName + '\'' +
                '}';
    }
}
