/*
 * Holds one group's details and its member ids, and looks up the members' user records on demand
 * through MemberHelper's cache. rowId, noDisturb and blocked lack @Expose, unlike the group
 * details, and hold local state. Member ids keep their insertion order, so getGroupMembers lists
 * users in that order.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.database.MemberHelper;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupInfoImpl extends GroupInfo {

    private int rowId;
    @Expose
    private long gid;
    @Expose
    private String name;
    @Expose
    private String desc;
    @Expose
    private long ownerId;
    @Expose
    private String ownerAppKey;
    @Expose
    private int level;
    @Expose
    private int flag;
    @Expose
    private int maxMemberCount;
    /**
     * Insertion-ordered, so member lists come back in the order the ids were added; after
     * setGroupMemberIds replaces it with some other Set, that set's order applies.
     */
    @Expose
    private Set<Long> memberUids = new LinkedHashSet<Long>();
    private int noDisturb;
    private int blocked;

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public long getGroupID() {
        return gid;
    }

    public void setGroupID(long gid) {
        this.gid = gid;
    }

    @Override
    public String getGroupName() {
        return name;
    }

    public void setGroupName(String name) {
        this.name = name;
    }

    public String getGroupDescription() {
        return desc;
    }

    public void setGroupDescription(String desc) {
        this.desc = desc;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerAppKey(String ownerAppKey) {
        this.ownerAppKey = ownerAppKey;
    }

    public int getGroupLevel() {
        return level;
    }

    public void setGroupLevel(int level) {
        this.level = level;
    }

    public int getGroupFlag() {
        return flag;
    }

    public void setGroupFlag(int flag) {
        this.flag = flag;
    }

    public int getMaxMemberCount() {
        return maxMemberCount;
    }

    public void setMaxMemberCount(int maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public int isGroupBlocked() {
        return blocked;
    }

    public void setGroupBlocked(int blocked) {
        this.blocked = blocked;
    }

    /**
     * Gives the live set, not a copy, so adding to it or removing from it changes this group's
     * members.
     */
    public Set<Long> getMemberUids() {
        return memberUids;
    }

    /**
     * Stores the caller's set itself; it must not be null, since getGroupMembers copies it into a
     * list.
     */
    public void setGroupMemberIds(Set<Long> memberUids) {
        this.memberUids = memberUids;
    }

    /** The members held in the local user cache. */
    @Override
    public List<UserInfo> getGroupMembers() {
        // queryUsers loads from UserTable any id not yet held and gives one entry per id, in
        // memberUids order.
        List<UserEntity> users = MemberHelper.queryUsers(new ArrayList<Long>(memberUids));
        List<UserInfo> members = new ArrayList<UserInfo>();
        // queryUsers gives null only when it is handed a null list.
        if (users != null) {
            members.addAll(users);
        }
        return members;
    }

    @Override
    public String toString() {
        return "GroupInfoImpl{gid=" + gid + ", name='" + name + "', members=" + memberUids + '}';
    }
}
