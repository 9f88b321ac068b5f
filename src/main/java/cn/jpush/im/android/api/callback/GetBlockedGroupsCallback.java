/*
 * An abstract receiver for the list of blocked groups, with the service's code and message.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

import java.util.List;

public abstract class GetBlockedGroupsCallback {

    public abstract void gotResult(int responseCode, String responseMessage, List<GroupInfo> groupInfos);
}
