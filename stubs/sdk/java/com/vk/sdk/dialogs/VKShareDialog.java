package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKStandInAccount;
import com.vk.sdk.api.photo.VKUploadImage;

/**
 * Part of the VK SDK stand-in: the share dialog. "Post" puts the text, link and images on the wall
 * of the session's account and reports the post's id; "Cancel", or no session, reports a cancel.
 */
public class VKShareDialog extends DialogFragment {
    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();
    }

    private String text;
    private String linkTitle;
    private String link;
    private VKUploadImage[] images = new VKUploadImage[0];
    private VKShareDialogListener listener;

    public VKShareDialog setText(String text) {
        this.text = text;
        return this;
    }

    public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
        this.images = images;
        return this;
    }

    public VKShareDialog setAttachmentLink(String title, String link) {
        this.linkTitle = title;
        this.link = link;
        return this;
    }

    public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle("VK")
                .setMessage(text + "\n" + linkTitle + " " + link + "\n" + images.length + " image(s)")
                .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VKStandInAccount account = VKSdk.sessionAccount();
                        if (account == null) {
                            listener.onVkShareCancel();
                            return;
                        }
                        // The post goes straight onto the account's wall and its id is the wall's
                        // size, while the real dialog posts through the VK API.
                        account.wall.add(text + " " + link + " [" + images.length + " image(s)]");
                        listener.onVkShareComplete(account.wall.size());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onVkShareCancel();
                    }
                })
                .create();
    }
}
