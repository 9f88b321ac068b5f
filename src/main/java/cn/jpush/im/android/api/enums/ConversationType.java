/*
 * Tells a conversation with one user apart from a group conversation.
 */
package cn.jpush.im.android.api.enums;

public enum ConversationType {
    single, group
}
