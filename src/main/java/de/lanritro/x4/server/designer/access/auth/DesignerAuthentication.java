package de.lanritro.x4.server.designer.access.auth;

public class DesignerAuthentication {
	private String loginName;
	private String repository;
	private String userName;

	public DesignerAuthentication(String loginName, String repository, String userName) {
		this.loginName = loginName;
		this.repository = repository;
		this.userName = userName;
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
