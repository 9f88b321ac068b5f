/*
 * An abstract message model: a local int id, the content, the server id as a boxed Long, and the
 * creation time.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;

public abstract class Message {

    public abstract int getId();

    public abstract MessageContent getContent();

    public abstract Long getServerMessageId();

    public abstract long getCreateTime();
}
