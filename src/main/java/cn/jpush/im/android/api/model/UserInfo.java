/*
 * An abstract user model giving the numeric user id, the user name and the app key, plus an enum
 * for gender.
 */
package cn.jpush.im.android.api.model;

public abstract class UserInfo {

    public enum Gender {
        unknown, male, female
    }

    public abstract long getUserID();

    public abstract String getUserName();

    public abstract String getAppKey();
}
