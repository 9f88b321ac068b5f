/*
 * The states of a message; prepare starts a sent message at created and a received one at
 * receive_success.
 */
package cn.jpush.im.android.api.enums;

public enum MessageStatus {
    created, send_going, send_success, send_fail, receive_going, receive_success, receive_fail
}
