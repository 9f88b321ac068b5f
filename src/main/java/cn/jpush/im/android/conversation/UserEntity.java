/*
 * Holds one user's profile as fetched (the @Expose fields) along with local state: note name and
 * text, blacklist and no-disturb flags, and friendship. MemberHelper.saveUser copies that local
 * state from the held record onto a freshly fetched one, so it survives each refetch.
 * getDisplayName picks the shown name from note name, nickname and username, and getAvatarFile
 * turns the avatar into an existing local file.
 */
package cn.jpush.im.android.conversation;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.UserInfo;

import com.google.gson.annotations.Expose;

import java.io.File;

public class UserEntity extends UserInfo {

    @Expose
    private long uid;
    @Expose
    private String username;
    @Expose
    private String nickname;
    @Expose
    private String appkey;
    @Expose
    private String signature;
    /**
     * Starts empty rather than null, and getGenderString also maps a later null to "", so callers
     * of that getter never see null.
     */
    @Expose
    private String gender = "";
    @Expose
    private String birthday;
    @Expose
    private String region;
    @Expose
    private String address;
    @Expose
    private String avatar;
    @Expose
    private int star;
    @Expose
    private int mtime;
    private String notename;
    private String noteText;
    private int blacklist;
    private int noDisturb;
    private boolean friend;
    /**
     * Set only through setGender and independent of the gender string; changing one does not
     * change the other.
     */
    private Gender genderValue = Gender.unknown;

    @Override
    public long getUserID() {
        return uid;
    }

    public void setUserID(long uid) {
        this.uid = uid;
    }

    @Override
    public String getUserName() {
        return username;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    @Override
    public String getAppKey() {
        return appkey;
    }

    public void setAppKey(String appKey) {
        this.appkey = appKey;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNotename() {
        return notename;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getGenderString() {
        return gender == null ? "" : gender;
    }

    public void setGenderString(String gender) {
        this.gender = gender;
    }

    public void setGender(Gender gender) {
        this.genderValue = gender;
    }

    public String getBirthdayString() {
        return birthday;
    }

    public void setBirthdayString(String birthday) {
        this.birthday = birthday;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** The avatar as a local file, where the avatar names one that exists. */
    public File getAvatarFile() {
        // Null and empty both give null; otherwise avatar is read as a file path, and the file is
        // given only if it exists at the time of the call.
        if (TextUtils.isEmpty(avatar)) {
            return null;
        }
        File file = new File(avatar);
        return file.exists() ? file : null;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getmTime() {
        return mtime;
    }

    public void setmTime(int mtime) {
        this.mtime = mtime;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(int blacklist) {
        this.blacklist = blacklist;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    /** The note name where it is asked for and set, else the nickname, else the username. */
    public String getDisplayName(boolean withNoteName) {
        // The note name wins only when it is asked for and non-empty; for example, notename ""
        // with nickname "Ann" gives "Ann", and withNoteName false skips even a set note name.
        if (withNoteName && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        if (!TextUtils.isEmpty(nickname)) {
            return nickname;
        }
        // Falls back to the username without a check, so this can give null or empty when all
        // three names are unset.
        return username;
    }

    @Override
    public String toString() {
        return "UserEntity{uid=" + uid + ", username='" + username + "', appKey='" + appkey + "'}";
    }
}
