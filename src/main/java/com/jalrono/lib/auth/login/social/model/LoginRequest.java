/*
 * Serializable value object that carries one login attempt through a Bundle to LoginRequestLoader.
 * Each factory fills only the fields its kind of login needs and leaves the rest null: a username
 * and password, a grant type alone, or a social token with an optional social id.
 */
package com.jalrono.lib.auth.login.social.model;

import com.jalrono.lib.auth.IxiAuth;

import java.io.Serializable;

public class LoginRequest implements Serializable{
	
	private String userName;
	
	private String password;
	
	private IxiAuth.GrantType grantType;
	
	private String token;
	
	private String socialId;
		
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	
	public void setSocialId(String socialId) {
		this.socialId = socialId;
	}
	
	public IxiAuth.GrantType getGrantType() {
		return grantType;
	}
	public void setGrantType(IxiAuth.GrantType grantType) {
		this.grantType = grantType;
	}
	
	public static LoginRequest createPasswordRequest(String userName, String password, IxiAuth.GrantType grantType) {
		LoginRequest request = new LoginRequest();
		
		request.setUserName(userName);
		request.setPassword(password);
		request.setGrantType(grantType);
		
		return request;
	}
	
	public static LoginRequest createGrantOnlyRequest(IxiAuth.GrantType grantType) {
		LoginRequest request = new LoginRequest();
		request.setGrantType(grantType);
		return request;
	}
	
	/**
	 * The Google flow passes its server auth code as the token and the Truecaller flow passes
	 * "payload~signature"; both pass a null social id.
	 */
	public static LoginRequest createSocialRequest(String token, String socialId, IxiAuth.GrantType grantType) {
		LoginRequest request = new LoginRequest();
		
		request.setToken(token);
		request.setSocialId(socialId);
		request.setGrantType(grantType);
		
		return request;
	}

}
