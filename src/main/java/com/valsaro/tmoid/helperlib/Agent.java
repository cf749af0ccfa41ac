/*
 * Abstract base for an authorization client: subclasses supply the operations to get an
 * authorization code, exchange it for an access token, refresh that token, fetch a
 * ConsumerProfile, check authentication status, read a user identifier and log out. The string
 * constants are the accepted values for the text parameters of these methods. No state is held
 * here, so any call order is up to the subclass.
 */
package com.valsaro.tmoid.helperlib;

public abstract class Agent {
	/**
	 * Values for the reauth parameter of requestAuthorizationCode.
	 */
	public static final String REAUTH_AUTO = "auto";
	public static final String REAUTH_FORCE = "force";
	
	public static final String ACCESS_TYPE_OFFLINE = "OFFLINE";
	public static final String ACCESS_TYPE_ONLINE = "ONLINE";
	
	/**
	 * Values for approvalPrompt, taken by both requestAuthorizationCode and requestAccessToken.
	 */
	public static final String APPROVAL_PROMPT_AUTO = "auto";
	public static final String APPROVAL_PROMPT_FORCE = "force";
			
	public static final String DISPLAY_NONE = "NONE";
	/**
	 * Combines the NONE and PAGE values, separated by a pipe.
	 */
	public static final String DISPLAY_NONE_OR_PAGE = "NONE|PAGE";
	public static final String DISPLAY_PAGE = "PAGE";
	
	/**
	 * Values for the scope parameter of requestAuthorizationCode.
	 */
	public static final String SCOPE_TMO_ID_PROFILE = "TMO_ID_profile";
	public static final String SCOPE_BILLING_INFORMATION = "billing_information";
	public static final String SCOPE_ASSOCIATED_LINES = "associated_lines";
	public static final String SCOPE_ENTITLEMENTS = "entitlements";
	
	/**
	 * Protected, so only subclasses can create an Agent.
	 */
	protected Agent() {
		
	}
	
	public abstract ConsumerProfile getProfile(String tmoIdProfile, String mdn) throws ServerErrorException,
			CommunicationException, RequestCanceledException,
			InvalidStateException, AccessTokenExpiredException;

	public abstract void logout() throws InvalidAgentModeException;

	/**
	 * Protected, so token refresh is reachable only from subclasses and this package.
	 */
	protected abstract AccessToken refreshAccessToken(
			String oldRefreshToken);

	protected abstract AccessToken refreshAccessToken(
			String oldRefreshToken, String newRedirectUri);

	public abstract AccessToken requestAccessToken(
			String authorizationCode, String approvalPrompt,
			String newRedirectUri) throws CommunicationException, RequestCanceledException, ServerErrorException;

	public abstract boolean requestAuthenticationStatus() throws CommunicationException;

	public abstract String requestAuthorizationCode(
			String reauth, String accessType,
			String approvalPrompt, String display, String redirectUri,
			String scope) throws RequestCanceledException, CommunicationException, ServerErrorException, InvalidStateException;

	public abstract ConsumerProfile requestConsumerProfile(
			AccessToken accessToken) throws CommunicationException, ServerErrorException, AccessTokenExpiredException;

	public abstract String requestUserIdentifier() throws CommunicationException;
	
}
