/*
 * Declares the contract between a chat console's presenter and its view. PresenterListener names
 * the actions the screen can request, such as loading profiles, group settings, media, stickers,
 * timed messages and uploads. View names the matching displays and error states. Many pairs line
 * up by name, for example loadGroupSetting with showGroupSetting and loadUploadVideo with
 * showStartUploadVideo.
 */
package com.pelvonix.android.jottmessenger.fragment.contracts;

import android.app.Dialog;

import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.User;

public class ChatConsoleContract {

    public interface PresenterListener{

        void loadSuggestion(User userSuggestion);

        void loadUserProfile(User user);

        void loadGroupSetting(Chat chat);

        void loadGroupMembers(Chat chat);

        void doHeart(Message message, Chat chat);

        void loadClickedSticker(Message message);

        void loadDeepLinkAction(String url);

        /**
         * Carries a rewind flag that View.showMediaView does not take.
         */
        void loadMediaView(Message message, boolean rewind);

        void updateHomeList(Chat chat);

        void loadUploadImage(Message message);

        void loadUploadVideo(Message message);

        void didClickTakePicture();

        void loadTimedMessage(Message message);

        void loadClassSwiper();

        void updateGroupListOrder(Chat chat);

        /**
         * Overloads loadUserProfile(User), so a caller passing a bare null must cast it to pick
         * one of the two.
         */
        void loadUserProfile(ProfileMedia profileMedia);

        void scrollMessageToBottom();

        void blockUser(String userId, boolean block);

        void verifyUser(Dialog dialog, Message message, int index);

        void addedContact(String userId, boolean response);

        void doStopUploadVideo(String url);
    }

    public interface View{
        void showUserSuggestionView(User user);

        void showUserProfileView(User user);

        void showGroupSetting(Chat chat);

        void showGroupMembers(Chat chat);

        void showClickedSticker(Message message);

        void showDeepLinkAction(String url);

        void showMediaView(Message message);

        /**
         * The int type is the only parameter, and this interface does not fix which values it
         * accepts.
         */
        void scrollListViewToBottom(int type);

        void showStartUploadVideo(Message message);

        void showStartUploadImage(Message message);

        void showTimedMessage(Message message);

        void showCameraCaptureView();

        void manageMessageBoxView(boolean animate, int duration);

        void showClassSwiper();

        void showUserProfile(ProfileMedia profile);

        void showVerifiedUser(Message message);

        /**
         * Errors reach the view here as plain strings, unlike the VolleyError used by other
         * contracts in this package.
         */
        void showAPIError(String error);

        void showRejoinGroup(String message, String adminId);

        void showStopUploadVideo(String string);
    }
}
