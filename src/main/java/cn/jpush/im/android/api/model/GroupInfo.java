/*
 * An abstract group model giving the group's name and its list of members.
 */
package cn.jpush.im.android.api.model;

import java.util.List;

public abstract class GroupInfo {

    public abstract String getGroupName();

    public abstract List<UserInfo> getGroupMembers();
}
