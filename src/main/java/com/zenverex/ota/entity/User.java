/*
 * Holds one account as Gson reads it from the login, register or userinfo reply JSON; UserUtils
 * also stores it back as JSON, so each field name doubles as its JSON key, and renaming one breaks
 * both reply parsing and the stored user.
 */
package com.zenverex.ota.entity;

/**
 * The signed-in user as the login, register and userinfo replies give it; status 1 is success
 * and msg the server's message. The need_set_* flags are "1" while that item is still unset.
 */
public class User {
    /**
     * Compared with 1 for success; the server tests also see -1 for a wrong password and -9 for a
     * wrong code or a refused session.
     */
    private int status;
    private String msg;
    private String uid;
    /**
     * Md5Utils.sign appends this to the sorted fields. Once a password change issues a new
     * session, the server refuses the old one with -9.
     */
    private String session;
    private String token;
    private String username;
    private String nick_name;
    private String mobile;
    private String email;
    private String need_set_username;
    private String need_set_mobile;
    private String need_set_password;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getUid() {
        return uid;
    }

    public String getSession() {
        return session;
    }

    public String getUsername() {
        return username;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getNeed_set_username() {
        return need_set_username;
    }

    public String getNeed_set_mobile() {
        return need_set_mobile;
    }

    public String getNeed_set_password() {
        return need_set_password;
    }

    /**
     * Replaces the session, for example with the one a password change returns; UserUtils.saveUser
     * must follow for the change to outlast currentUser.
     */
    public void setSession(String session) {
        this.session = session;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNeed_set_username(String need_set_username) {
        this.need_set_username = need_set_username;
    }

    public void setNeed_set_mobile(String need_set_mobile) {
        this.need_set_mobile = need_set_mobile;
    }

    public void setNeed_set_password(String need_set_password) {
        this.need_set_password = need_set_password;
    }
}
