package com.core.cbx.security.session;

import com.core.cbx.common.type.DateTime;

import java.io.Serializable;

/**
 * A login session in the session registry (table CNT_SESSION_INFO): its id, user, domain, time
 * of its last request and whether it has expired.
 */
public class CntSessionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;
	private String user;
	private String domainId;
	private DateTime lastRequest;
	private boolean expired;

	/**
	 * Leaves every field null and expired false.
	 */
	public CntSessionInfo() {
	}

	public CntSessionInfo(String sessionId, String user, String domainId) {
		this.sessionId = sessionId;
		this.user = user;
		this.domainId = domainId;
		// A new session counts its last request from its creation; expired starts false.
		this.lastRequest = DateTime.now();
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUser() {
		return user;
	}

	public String getDomainId() {
		return domainId;
	}

	public DateTime getLastRequest() {
		return lastRequest;
	}

	public boolean isExpired() {
		return expired;
	}
}
