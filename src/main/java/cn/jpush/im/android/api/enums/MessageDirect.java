/*
 * Sent or received; ChatMessage.prepare picks a message's first status from this value.
 */
package cn.jpush.im.android.api.enums;

public enum MessageDirect {
    send, receive
}
