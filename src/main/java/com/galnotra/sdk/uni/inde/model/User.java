/*
 * Represents a signed-in account with id, token, name and avatar URL. A lazily created shared
 * instance is reached through getInstance and updated by its setters. The Builder and copy produce
 * separate User objects that do not touch it, and toJSONObject serialises whichever fields are
 * non-null.
 */
package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static User user;

    private String id;
    private String token;

    private String userName;
    private String avatarUrl;

    private User(){

    }

    /**
     * The shared instance starts with all fields null, and no setter sets its token.
     */
    public static User getInstance(){

        if(user == null){

            user = new User();
        }

        return user;
    }

    public String getId(){
        return id;
    }

    public String getToken(){
        return token;
    }

    public String getUserName(){
        return userName;
    }

    public String getAvatarUrl(){
        return avatarUrl;
    }

    public void setUserName(String userName){
        this.userName = userName;
    }

    public void setAvatarUrl(String url){
        this.avatarUrl = url;
    }

    public void setUserId(String id) {
        this.id = id;
    }

    /**
     * Makes a detached User with the same field values, including the token, so later setters on
     * either object leave the other unchanged.
     */
    public User copy(){

        User dst = new User();

        dst.id = id;
        dst.token = token;
        dst.userName = userName;
        dst.avatarUrl = avatarUrl;

        return dst;
    }

    /**
     * Keys with null values are left out, so a fresh shared instance serialises to an empty
     * object.
     */
    public JSONObject toJSONObject(){

        JSONObject jsonObject = new JSONObject();
        try {
            if(id != null){
                jsonObject.put("id", id);
            }

            if(token != null){
                jsonObject.put("token", token);
            }
            if(userName != null){
                jsonObject.put("user_name", userName);
            }

            if(avatarUrl != null){
                jsonObject.put("avatar_url", avatarUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public final static class Builder{

        /**
         * Each Builder fills its own new User, never the shared instance. build returns that same
         * object, so setters called after build still change it.
         */
        private User user = null;
        public Builder(){

            user = new User();
        }

        public Builder setId(String id){

            user.id = id;
            return this;
        }

        public Builder setToken(String token){

            user.token = token;
            return this;
        }

        public Builder setUserName(String userName){

            user.userName = userName;
            return this;
        }

        public Builder setAvatarUrl(String url){

            user.avatarUrl = url;
            return this;
        }

        public User build(){

            return user;
        }
    }
}
