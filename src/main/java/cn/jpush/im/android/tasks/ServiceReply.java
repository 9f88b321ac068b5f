package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.UserEntity;
import cn.jpush.im.android.database.MemberHelper;
import cn.jpush.im.android.utils.JsonUtils;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON content of the service's reply to a query.
 */
public final class ServiceReply {

    @Expose
    public UserEntity user;
    @Expose
    public List<UserEntity> users = new ArrayList<UserEntity>();
    @Expose
    public GroupInfoImpl group;
    @Expose
    public List<GroupInfoImpl> groups = new ArrayList<GroupInfoImpl>();
    /** Sync items and events, each the base64 of its protobuf bytes. */
    @Expose
    public List<String> items = new ArrayList<String>();

    /**
     * Never null. Null content or bad JSON gives an empty reply, and a field the JSON leaves out
     * keeps its empty list, so callers can loop without checks.
     */
    public static ServiceReply parse(String content) {
        ServiceReply reply = content == null ? null : JsonUtils.fromJson(content, ServiceReply.class);
        return reply == null ? new ServiceReply() : reply;
    }

    /** Holds the users of the reply in the user cache and gives them back as held. */
    List<UserEntity> saveUsers() {
        List<UserEntity> saved = new ArrayList<UserEntity>();
        if (user != null) {
            saved.add(MemberHelper.saveUser(user));
        }
        for (UserEntity each : users) {
            saved.add(MemberHelper.saveUser(each));
        }
        return saved;
    }

    /**
     * Ids come in the order of the users, with duplicates kept.
     */
    static List<Long> ids(List<UserEntity> users) {
        List<Long> ids = new ArrayList<Long>();
        for (UserEntity user : users) {
            ids.add(user.getUserID());
        }
        return ids;
    }
}
