/*
 * Gives empty bodies for the Fuse callback methods that session handling ignores. Subclasses, such
 * as the one in AsuraFuseAPI.startSession, add the session-start, login-error and configuration
 * handlers.
 */
package com.velsatia.asura.fusepowered;

import com.fusepowered.util.ChatMessage;
import com.fusepowered.util.FuseAcceptFriendError;
import com.fusepowered.util.FuseAddFriendError;
import com.fusepowered.util.FuseCallback;
import com.fusepowered.util.FuseChatError;
import com.fusepowered.util.FuseFriendsListError;
import com.fusepowered.util.FuseMailError;
import com.fusepowered.util.FuseRejectFriendError;
import com.fusepowered.util.FuseRemoveFriendError;
import com.fusepowered.util.Mail;
import com.fusepowered.util.Player;

import java.util.ArrayList;

abstract class FuseConnectionCallback extends FuseCallback
{
	/**
	 * The account, friend, chat, mail, reward and time callbacks here are all no-ops; a subclass
	 * overrides any that it needs.
	 */
	public void accountLoginComplete(int iIsAccountLinked, String xToken) {}
	/**
	 * Left empty because AsuraFuseAPI.isAdAvailable checks ad availability through its own
	 * FuseAdCallback.
	 */
	public void adAvailabilityResponse(int iAdAvailability, int iNumberOfAdsToShow) {}
	public void callback() {}
	public void chatListError(FuseChatError xFuseChatError) {}
	public void chatListReceived(ArrayList<ChatMessage> xListOfChatMessages, String xPlayerId) {}
	public void friendAccepted(String xPlayerId, FuseAcceptFriendError xError) {}
	public void friendAdded(String xPlayerId, FuseAddFriendError xError) {}
	public void friendRejected(String xPlayerId, FuseRejectFriendError xError) {}
	public void friendRemoved(String xPlayerId, FuseRemoveFriendError xError) {}
	public void friendsListError(FuseFriendsListError xError) {}
	public void friendsListUpdated(ArrayList<Player> xListOfFriends) {}
	public void incentiveActionCompletedStatus(String xStatus) {}
	public void mailAcknowledged(int iStatusCode, String xPlayerId, int iMessageIndex) {}
	public void mailError(FuseMailError xMailError, int iRequestedPageNumber) {}
	public void mailListError(FuseMailError xMailError) {}
	public void mailListReceived(ArrayList<Mail> xListOfMail, String xPlayerId) {}
	public void notificationAction(String xAction) {}
	public void rewardRedeemed(int iStatusCode, int iRewardId, String xImageUrl, String xRewardName) {}
	public void timeUpdated(int iUnixTimeInSeconds) {}
}
