package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKStandInAccount;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKList;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.model.VKUsersArray;
import com.vk.sdk.api.model.VKWallPostResult;
import com.vk.sdk.api.photo.VKUploadImage;

/**
 * Part of the VK SDK stand-in (a sign-in service, not rebuilt): a call answered on the main looper
 * from the session's account, or with an error without a session.
 */
public class VKRequest {
    public boolean secure;
    public boolean useSystemLanguage;
    private final String method;
    private final VKParameters params;

    public VKRequest(String method, VKParameters params) {
        this.method = method;
        this.params = params;
    }

    /**
     * The class is ignored here, and each method's answer has a fixed model type.
     */
    public void setModelClass(Class<?> modelClass) {
    }

    /**
     * Answers on the main looper from the session's account, without the network call to the VK
     * API that the real SDK makes.
     */
    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VKStandInAccount account = VKSdk.sessionAccount();
                if (account == null) {
                    listener.onError(new VKError("User authorization failed: no session"));
                    return;
                }
                VKResponse response = new VKResponse();
                String error = answer(account, response);
                if (error != null) {
                    listener.onError(new VKError(error));
                } else {
                    listener.onComplete(response);
                }
            }
        });
    }

    private String answer(VKStandInAccount account, VKResponse response) {
        if (method.equals("users.get")) {
            VKList<Object> users = new VKList<Object>();
            users.add(account.toUser());
            response.parsedModel = users;
        } else if (method.equals("friends.get")) {
            VKUsersArray friends = new VKUsersArray();
            synchronized (account.friends) {
                for (VKStandInAccount friend : account.friends) {
                    friends.add(friend.toUser());
                }
            }
            response.parsedModel = friends;
        } else if (method.equals("photos.saveWallPhoto")) {
            VKUploadImage image = (VKUploadImage) params.get("photo");
            if (image == null || image.mImageData == null) {
                return "No photo to upload";
            }
            VKPhotoArray photos = new VKPhotoArray();
            photos.add(new VKApiPhoto(account.wall.size() + 1, account.id));
            response.parsedModel = photos;
        } else if (method.equals("wall.post")) {
            if (!String.valueOf(account.id).equals(String.valueOf(params.get("owner_id")))) {
                return "Access to the wall denied";
            }
            account.wall.add(params.get("message") + " " + params.get("attachments"));
            response.parsedModel = new VKWallPostResult(account.wall.size());
        } else if (method.equals("messages.send")) {
            account.messages.add(params.get("user_id") + ": " + params.get("message"));
            response.parsedModel = account.messages.size();
        } else {
            return "Unknown method " + method;
        }
        return null;
    }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
