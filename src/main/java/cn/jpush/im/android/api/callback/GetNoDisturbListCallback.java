/*
 * An abstract receiver for the no-disturb list, which arrives as separate user and group lists
 * with the response code and message.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

public abstract class GetNoDisturbListCallback {

    public abstract void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList,
                                   List<GroupInfo> groupInfoList);
}
