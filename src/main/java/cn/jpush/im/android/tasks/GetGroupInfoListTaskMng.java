package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.GroupInfoImpl;

/**
 * The groups asked for in a batch.
 */
public final class GetGroupInfoListTaskMng {

    private GetGroupInfoListTaskMng() {
    }

    /** A group asked for, and its info once fetched. */
    public static final class GroupEntity {
        public final long gid;
        /**
         * Filled in by GetGroupInfoListTask when the service returns this group; otherwise it
         * stays as given.
         */
        public GroupInfoImpl info;

        public GroupEntity(long gid, GroupInfoImpl info) {
            this.gid = gid;
            this.info = info;
        }
    }
}
