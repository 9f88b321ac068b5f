/*
 * The kinds of message content, one for each content class, plus unknown.
 */
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text, image, voice, location, file, custom, prompt, eventNotification, unknown
}
