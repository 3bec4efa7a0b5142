/*
 * Declares the MyBatis mapper for session records: lookups by session, user or domain,
 * registration, expiry, removal and refresh of the last request time. Each @Param name is the key
 * the mapped SQL statement uses to reach that argument.
 */
package com.core.cbx.security.session.mapper;

import com.core.cbx.common.type.DateTime;
import com.core.cbx.security.session.CntSessionInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SessionInfoMapper
{
	public List<CntSessionInfo> getAllCntSessionsByDomainId(@Param("domainId") String domainId, @Param("includeExpiredSessions") boolean includeExpiredSessions);
	public CntSessionInfo getCntSessionInfo(@Param("sessionId") String sessionId);
	public void registerNewSession(CntSessionInfo cntSessionInfo);
	public List<CntSessionInfo> getAllCntSessions(@Param("user") String user, @Param("includeExpiredSessions") boolean includeExpiredSessions);
	public List<String> getAllUsers();
	public void expireCntSessionInfo(@Param("sessionId") String sessionId);
	public void removeCntSessionInfo(@Param("sessionId") String sessionId);
	public void refreshLastRequest(@Param("sessionId") String sessionId, @Param("lastRequest") DateTime lastRequest);
}
