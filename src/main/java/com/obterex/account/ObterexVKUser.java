/*
 * Carries one VK profile for the VK social calls to hand to the game: uid, name, picture and
 * gender can be set and read, while email can only be read.
 */
package com.obterex.account;

/**
 * A VK user as the social calls hand it to the game.
 */
public class ObterexVKUser {
    private String uid;
    private String name;
    private String email;
    private String pic;
    private String gender;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
