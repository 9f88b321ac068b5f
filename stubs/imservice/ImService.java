/*
 * Stand-in for the IM service (the vendor's server, which cannot be had): a small in-process replacement that
 * keeps its own users, groups, contact lists and the messages it was told were sent, answers the SDK's
 * packets from that data, and derives the sync events and contact items from the operations called on it,
 * pushing a notice to the user concerned while that user is logged in. Tests and the example create it and
 * give it its data through the public methods below.
 */
package imservice;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.core.protocol.auth.Login;
import cn.jpush.im.android.core.protocol.packet.PacketBody;
import cn.jpush.im.android.core.protocol.packet.PacketHead;
import cn.jpush.im.android.core.protocol.packet.ProtocolPacket;
import cn.jpush.im.android.core.protocol.packet.ResponseHeader;
import cn.jpush.im.android.proto.sync.SyncProto;
import cn.jpush.im.android.protocol.sync.SyncProtos;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImService implements JCoreInterface.Server {

    public static final int USER_NOT_EXIST = 898002;
    public static final int GROUP_NOT_EXIST = 898003;
    public static final int NOT_LOGGED_IN = 898004;
    public static final int RETRACT_REFUSED = 855001;
    public static final int UNKNOWN_QUERY = 898000;

    /** Event types, as the SDK's event helper reads them. */
    static final int LOGGED_OUT = 1, PASSWORD_CHANGED = 2, USER_UPDATED = 5, FRIENDS_CHANGED = 7, GROUP_CREATED = 8,
            MEMBER_EXIT = 9, MEMBERS_ADDED = 10, MEMBERS_REMOVED = 11, GROUP_UPDATED = 12, NO_DISTURB_CHANGED = 37,
            BLACKLIST_CHANGED = 38, BLOCKED_CHANGED = 39, OWN_INFO_CHANGED = 40, RETRACTED = 55;
    /** Contact operations and their item types, as the SDK's contact helper reads them. */
    static final int FRIENDS = 100, BLACKLIST = 101, NO_DISTURB = 102, BLOCKED_GROUPS = 103, FLAG_SET = 1,
            FLAG_UNSET = 2, FRIEND_ADDED = 5, USER_NO_DISTURB = 31, GROUP_NO_DISTURB = 33;

    /** What the SDK asked, in order: the query of each GeneralRequest, else "type " and the packet type. */
    public final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    private final String appKey;
    private final Map<Long, JsonObject> users = new LinkedHashMap<Long, JsonObject>();
    private final Map<Long, JsonObject> groups = new LinkedHashMap<Long, JsonObject>();
    private final Map<String, Set<Long>> lists = new HashMap<String, Set<Long>>();
    private final Map<Long, long[]> sent = new HashMap<Long, long[]>();
    private final Map<Long, List<SyncProto.Event>> events = new HashMap<Long, List<SyncProto.Event>>();
    private final Map<Long, Integer> delivered = new HashMap<Long, Integer>();
    private final Map<Long, List<SyncProtos.SyncEventItem>> items = new HashMap<Long, List<SyncProtos.SyncEventItem>>();
    private long lastId = 10000L;
    private volatile long online;
    private volatile boolean answering = true;

    /** A service for the users of {@code appKey}, connected to the push connection. */
    public ImService(String appKey) {
        this.appKey = appKey;
        JCoreInterface.connect(this);
    }

    /** While false, the service takes requests and answers none. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    // ---- data given by tests and the example, and the operations that change it

    public synchronized long register(String username, String nickname) {
        JsonObject user = new JsonObject();
        long uid = ++lastId;
        user.addProperty("uid", uid);
        user.addProperty("username", username);
        user.addProperty("nickname", nickname);
        user.addProperty("appkey", appKey);
        users.put(uid, user);
        return uid;
    }

    public synchronized void updateNickname(long uid, String nickname) {
        users.get(uid).addProperty("nickname", nickname);
        event(uid, OWN_INFO_CHANGED, uid, 0, null);
        for (long friend : list("friends", uid)) {
            event(friend, USER_UPDATED, uid, 0, null);
        }
    }

    public synchronized void changePassword(long uid) {
        event(uid, PASSWORD_CHANGED, uid, 0, null);
    }

    /** The service ends the user's session: a logout event from the user's own uid. */
    public synchronized void forceLogout(long uid) {
        event(uid, LOGGED_OUT, uid, 0, null);
    }

    /** The user can log in no more; the session still open gets the event. */
    public synchronized void deleteUser(long uid) {
        users.get(uid).addProperty("deleted", true);
        event(uid, LOGGED_OUT, 0, 0, null);
    }

    public synchronized long createGroup(String name, long owner, Long... members) {
        JsonObject group = new JsonObject();
        long gid = ++lastId;
        group.addProperty("gid", gid);
        group.addProperty("name", name);
        group.addProperty("ownerId", owner);
        group.add("memberUids", new JsonArray());
        groups.put(gid, group);
        List<Long> uids = new ArrayList<Long>(Arrays.asList(members));
        uids.add(0, owner);
        setMembers(group, uids);
        groupEvent(gid, GROUP_CREATED, owner, uids, null);
        return gid;
    }

    public synchronized void addMembers(long gid, long operator, Long... uids) {
        Set<Long> members = members(gid);
        members.addAll(Arrays.asList(uids));
        setMembers(groups.get(gid), members);
        groupEvent(gid, MEMBERS_ADDED, operator, Arrays.asList(uids), null);
    }

    public synchronized void removeMembers(long gid, long operator, Long... uids) {
        groupEvent(gid, MEMBERS_REMOVED, operator, Arrays.asList(uids), null);
        Set<Long> members = members(gid);
        members.removeAll(Arrays.asList(uids));
        setMembers(groups.get(gid), members);
    }

    /** A member leaves; an owner who leaves hands the group to the next member. */
    public synchronized void exitGroup(long gid, long uid) {
        JsonObject group = groups.get(gid);
        Set<Long> members = members(gid);
        members.remove(uid);
        String owner = null;
        if (group.get("ownerId").getAsLong() == uid && !members.isEmpty()) {
            owner = String.valueOf(members.iterator().next());
            group.addProperty("ownerId", Long.parseLong(owner));
        }
        groupEvent(gid, MEMBER_EXIT, uid, Arrays.asList(uid), owner);
        setMembers(group, members);
    }

    public synchronized void renameGroup(long gid, long operator, String name) {
        groups.get(gid).addProperty("name", name);
        groupEvent(gid, GROUP_UPDATED, operator, new ArrayList<Long>(), null);
    }

    public synchronized void addFriend(long uid, long friend, String alias, String remark) {
        list("friends", uid).add(friend);
        list("friends", friend).add(uid);
        JsonObject note = new JsonObject();
        note.addProperty("alias", alias);
        note.addProperty("remark", remark);
        item(uid, FRIENDS, FRIEND_ADDED, friend, note.toString());
        event(friend, FRIENDS_CHANGED, uid, 0, null);
    }

    public synchronized void setBlacklisted(long uid, long target, boolean on) {
        change(list("blacklist", uid), target, on);
        item(uid, BLACKLIST, on ? FLAG_SET : FLAG_UNSET, target, "");
    }

    public synchronized void setNoDisturbUser(long uid, long target, boolean on) {
        change(list("noDisturbUsers", uid), target, on);
        item(uid, NO_DISTURB, on ? USER_NO_DISTURB : USER_NO_DISTURB + 1, target, "");
    }

    public synchronized void setNoDisturbGroup(long uid, long gid, boolean on) {
        change(list("noDisturbGroups", uid), gid, on);
        item(uid, NO_DISTURB, on ? GROUP_NO_DISTURB : GROUP_NO_DISTURB + 1, gid, "");
    }

    public synchronized void setBlockedGroup(long uid, long gid, boolean on) {
        change(list("blockedGroups", uid), gid, on);
        item(uid, BLOCKED_GROUPS, on ? FLAG_SET : FLAG_UNSET, gid, "");
    }

    /** The service empties one of the user's lists ("noDisturb", "blacklist" or "blocked") and says so. */
    public synchronized void clearList(long uid, String name) {
        if ("noDisturb".equals(name)) {
            list("noDisturbUsers", uid).clear();
            list("noDisturbGroups", uid).clear();
            event(uid, NO_DISTURB_CHANGED, 0, 0, null);
        } else {
            list("blacklist".equals(name) ? name : "blockedGroups", uid).clear();
            event(uid, "blacklist".equals(name) ? BLACKLIST_CHANGED : BLOCKED_CHANGED, 0, 0, null);
        }
    }

    /** A message user {@code from} sent to a user or (gid != 0) a group; gives its server id. */
    public synchronized long send(long from, long toUid, long gid) {
        long serverId = ++lastId;
        sent.put(serverId, new long[]{from, toUid, gid});
        return serverId;
    }

    /** The sender retracts a message: each peer gets a retract event. */
    public synchronized boolean retract(long uid, long serverId) {
        long[] message = sent.get(serverId);
        if (message == null || message[0] != uid) {
            return false;
        }
        sent.remove(serverId);
        Set<Long> peers = message[2] != 0 ? members(message[2]) : new LinkedHashSet<Long>(Arrays.asList(message[1]));
        peers.remove(uid);
        for (long peer : peers) {
            SyncProto.Event.Builder event = eventBuilder(RETRACTED, uid, 0).setMsgId(serverId)
                    .setTargetGid(message[2]).addTargetUids(message[2] != 0 ? message[2] : message[1]);
            store(peer, event.build());
        }
        return true;
    }

    // ---- the data's shapes

    private Set<Long> list(String name, long uid) {
        Set<Long> ids = lists.get(name + uid);
        if (ids == null) {
            ids = new LinkedHashSet<Long>();
            lists.put(name + uid, ids);
        }
        return ids;
    }

    private static void change(Set<Long> ids, long id, boolean on) {
        if (on) {
            ids.add(id);
        } else {
            ids.remove(id);
        }
    }

    private Set<Long> members(long gid) {
        Set<Long> members = new LinkedHashSet<Long>();
        for (JsonElement uid : groups.get(gid).getAsJsonArray("memberUids")) {
            members.add(uid.getAsLong());
        }
        return members;
    }

    private static void setMembers(JsonObject group, Iterable<Long> uids) {
        JsonArray array = new JsonArray();
        for (Long uid : uids) {
            array.add(uid);
        }
        group.add("memberUids", array);
    }

    private SyncProto.Event.Builder eventBuilder(int type, long from, long gid) {
        long id = ++lastId;
        return SyncProto.Event.newBuilder().setEventId(id).setSequence(id).setEventType(type).setFromUid(from)
                .setGid(gid).setCreateTime(System.currentTimeMillis());
    }

    private void event(long uid, int type, long from, long gid, String extra) {
        SyncProto.Event.Builder event = eventBuilder(type, from, gid);
        if (extra != null) {
            event.setExtra(extra);
        }
        store(uid, event.build());
    }

    private void groupEvent(long gid, int type, long from, List<Long> targets, String owner) {
        Set<Long> concerned = members(gid);
        concerned.addAll(targets);
        for (long uid : concerned) {
            SyncProto.Event.Builder event = eventBuilder(type, from, gid).addAllTargetUids(targets);
            if (owner != null) {
                event.setExtra(owner);
            }
            store(uid, event.build());
        }
    }

    private void store(long uid, SyncProto.Event event) {
        list(uid, events).add(event);
        notice(uid, "event", event.getEventId());
    }

    private void item(long uid, int operation, int type, long target, String extra) {
        long id = ++lastId;
        SyncProtos.SyncEventItem item = SyncProtos.SyncEventItem.newBuilder().setEventId(id).setEventType(type)
                .setFromUid(uid).setOperation(operation).addTarget(target).setExtra(ByteString.copyFromUtf8(extra))
                .setSortKey(String.format("%015d", id)).build();
        list(uid, items).add(item);
        notice(uid, "contact", id);
    }

    private static <T> List<T> list(long uid, Map<Long, List<T>> all) {
        List<T> list = all.get(uid);
        if (list == null) {
            list = new ArrayList<T>();
            all.put(uid, list);
        }
        return list;
    }

    private void notice(long uid, String sync, long id) {
        if (online == uid && uid != 0) {
            JCoreInterface.push(packet(23, uid, "{\"sync\":\"" + sync + "\",\"id\":\"" + sync + '-' + id + "\"}", 0, "")
                    .toByteArray());
        }
    }

    // ---- answering the SDK's packets

    @Override
    public synchronized void onData(long requestId, byte[] data) {
        try {
            ProtocolPacket request = ProtocolPacket.parseFrom(data);
            PacketHead head = request.getHead();
            JsonObject json = head.getType() == 23
                    ? JsonParser.parseString(head.getContent().toStringUtf8()).getAsJsonObject() : null;
            asked.add(json != null ? json.get("cmd").getAsString() : "type " + head.getType());
            if (!answering) {
                return;
            }
            ProtocolPacket reply;
            if (head.getType() == 1) {
                reply = login(request.getBody().getLogin());
            } else if (!users.containsKey(head.getUid())) {
                reply = packet(head.getType(), 0, null, NOT_LOGGED_IN, "not logged in");
            } else if (head.getType() == 36) {
                reply = packet(36, head.getUid(), null, 0, "");
            } else {
                reply = query(head.getUid(), json);
            }
            JCoreInterface.reply(requestId, reply.toByteArray());
            if (head.getType() == 36) {
                handOver(head.getUid());
            }
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private ProtocolPacket login(Login login) {
        for (JsonObject user : users.values()) {
            if (user.get("username").getAsString().equals(login.getUsername().toStringUtf8()) && !user.has("deleted")) {
                online = user.get("uid").getAsLong();
                // a new login acknowledges the events delivered to the user's earlier sessions
                Integer count = delivered.remove(online);
                list(online, events).subList(0, count == null ? 0 : count).clear();
                return packet(1, online, null, 0, "");
            }
        }
        return packet(1, 0, null, USER_NOT_EXIST, "user not exist");
    }

    /** After the session request: a notice for the waiting events, and one for each waiting contact item. */
    private void handOver(long uid) {
        if (!list(uid, events).isEmpty()) {
            notice(uid, "event", 0);
        }
        for (SyncProtos.SyncEventItem item : list(uid, items)) {
            notice(uid, "contact", item.getEventId());
        }
    }

    private ProtocolPacket query(long uid, JsonObject json) {
        String cmd = json.get("cmd").getAsString();
        JsonObject args = json.getAsJsonObject("args");
        JsonObject reply = new JsonObject();
        if ("user_info".equals(cmd)) {
            JsonObject user = args.has("uid") ? users.get(args.get("uid").getAsLong())
                    : findUser(args.get("username").getAsString());
            if (user == null) {
                return packet(23, uid, null, USER_NOT_EXIST, "user not exist");
            }
            reply.add("user", user);
        } else if ("group_info".equals(cmd)) {
            JsonObject group = groups.get(args.get("gid").getAsLong());
            if (group == null) {
                return packet(23, uid, null, GROUP_NOT_EXIST, "group not exist");
            }
            reply.add("group", group);
            reply.add("users", usersOf(members(group.get("gid").getAsLong())));
        } else if ("users_info".equals(cmd)) {
            reply.add("users", usersOf(ids(args.getAsJsonArray("uids"))));
        } else if ("groups_info".equals(cmd)) {
            reply.add("groups", groupsOf(ids(args.getAsJsonArray("gids"))));
        } else if ("friend_list".equals(cmd)) {
            reply.add("users", usersOf(list("friends", uid)));
        } else if ("black_list".equals(cmd)) {
            reply.add("users", usersOf(list("blacklist", uid)));
        } else if ("no_disturb_list".equals(cmd)) {
            reply.add("users", usersOf(list("noDisturbUsers", uid)));
            reply.add("groups", groupsOf(list("noDisturbGroups", uid)));
        } else if ("blocked_groups".equals(cmd)) {
            reply.add("groups", groupsOf(list("blockedGroups", uid)));
        } else if ("retract".equals(cmd)) {
            if (!retract(uid, args.get("serverId").getAsLong())) {
                return packet(23, uid, null, RETRACT_REFUSED, "message can not be retracted");
            }
        } else if ("sync_events".equals(cmd)) {
            reply.add("items", encoded(list(uid, events)));
            delivered.put(uid, list(uid, events).size());
        } else if ("sync_contacts".equals(cmd)) {
            // a contact notice is answered with its own item alone
            List<SyncProtos.SyncEventItem> noticed = new ArrayList<SyncProtos.SyncEventItem>();
            for (Iterator<SyncProtos.SyncEventItem> it = list(uid, items).iterator(); it.hasNext(); ) {
                SyncProtos.SyncEventItem item = it.next();
                if (args.get("id").getAsString().equals("contact-" + item.getEventId())) {
                    noticed.add(item);
                    it.remove();
                }
            }
            reply.add("items", encoded(noticed));
        } else {
            return packet(23, uid, null, UNKNOWN_QUERY, "unknown query " + cmd);
        }
        return packet(23, uid, reply.toString(), 0, "");
    }

    private JsonObject findUser(String username) {
        for (JsonObject user : users.values()) {
            if (user.get("username").getAsString().equals(username)) {
                return user;
            }
        }
        return null;
    }

    private static List<Long> ids(JsonArray array) {
        List<Long> ids = new ArrayList<Long>();
        for (JsonElement id : array) {
            ids.add(id.getAsLong());
        }
        return ids;
    }

    private JsonArray usersOf(Iterable<Long> uids) {
        JsonArray array = new JsonArray();
        for (Long uid : uids) {
            if (users.containsKey(uid)) {
                array.add(users.get(uid));
            }
        }
        return array;
    }

    private JsonArray groupsOf(Iterable<Long> gids) {
        JsonArray array = new JsonArray();
        for (Long gid : gids) {
            if (groups.containsKey(gid)) {
                array.add(groups.get(gid));
            }
        }
        return array;
    }

    private static JsonArray encoded(List<? extends MessageLite> messages) {
        JsonArray array = new JsonArray();
        for (MessageLite message : messages) {
            array.add(Base64.getEncoder().encodeToString(message.toByteArray()));
        }
        return array;
    }

    private static ProtocolPacket packet(int type, long uid, String content, int code, String message) {
        PacketHead.Builder head = PacketHead.newBuilder().setType(type).setVersion(1).setUid(uid);
        if (content != null) {
            head.setContent(ByteString.copyFromUtf8(content));
        }
        PacketBody body = PacketBody.newBuilder().setHeader(ResponseHeader.newBuilder().setCode(code)
                .setMessage(ByteString.copyFromUtf8(message))).build();
        return ProtocolPacket.newBuilder().setHead(head).setBody(body).build();
    }
}
