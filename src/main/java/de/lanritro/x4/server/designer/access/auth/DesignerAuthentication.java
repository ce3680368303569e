/*
 * Value holder for a designer login: the login name, the repository, the OS user name and an
 * optional expiry time.
 */
package de.lanritro.x4.server.designer.access.auth;

import java.time.LocalDateTime;

public class DesignerAuthentication {
	private LocalDateTime expires;
	private String loginName;
	private String repository;
	private String userName;

	/**
	 * Leaves expires null; the four-argument constructor delegates here and then sets it.
	 */
	public DesignerAuthentication(String loginName, String repository, String userName) {
		this.loginName = loginName;
		this.repository = repository;
		this.userName = userName;
	}

	public DesignerAuthentication(LocalDateTime expires, String loginName, String repository, String userName) {
		this(loginName, repository, userName);
		this.expires = expires;
	}

	public LocalDateTime getExpires() {
		return expires;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getRepository() {
		return repository;
	}

	public String getUserName() {
		return userName;
	}

}
