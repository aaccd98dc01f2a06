package com.vk.sdk.api;

import com.vk.sdk.api.photo.VKUploadImage;

/** Part of the VK SDK stand-in: the API methods the SDK's app calls. */
public class VKApi {
    public static Users users() {
        return new Users();
    }

    public static Friends friends() {
        return new Friends();
    }

    public static Wall wall() {
        return new Wall();
    }

    /**
     * One local request here, where the real SDK first uploads the image to a server and then
     * saves it.
     */
    public static VKRequest uploadWallPhotoRequest(VKUploadImage image, long userId, int groupId) {
        return new VKRequest("photos.saveWallPhoto", VKParameters.from("photo", image, "user_id", userId, "group_id", groupId));
    }

    public static class Users {
        public VKRequest get(VKParameters params) {
            return new VKRequest("users.get", params);
        }
    }

    public static class Friends {
        public VKRequest get(VKParameters params) {
            return new VKRequest("friends.get", params);
        }
    }

    public static class Wall {
        public VKRequest post(VKParameters params) {
            return new VKRequest("wall.post", params);
        }
    }
}
