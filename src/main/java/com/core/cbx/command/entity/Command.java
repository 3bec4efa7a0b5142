/*
 * A serializable value object that is sent as a JMS object message on the command queue and read
 * back by the listener. Handlers read its type, domain, references and payloads.
 */
package com.core.cbx.command.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A command put on the command queue: its type, the user and domain it runs for, the references
 * it works on, its payloads and properties.
 */
public class Command implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String commandType;
	private String domainId;
	private String loginId;
	private String reference;
	private String reference1;
	/**
	 * Starts as an empty list, so callers can add payloads without setting one;
	 * DocVersionAndHistoryHandler reads the first entry as Base64 text.
	 */
	private List<String> payloads = new ArrayList<String>();
	/**
	 * There is no setter; callers fill the properties through getProperties, which returns this
	 * same object.
	 */
	private Properties properties = new Properties();

	public void setId(String id) {
		this.id = id;
	}

	public String getCommandType() {
		return commandType;
	}

	public void setCommandType(String commandType) {
		this.commandType = commandType;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * DocVersionAndHistoryHandler branches on this value: "Version" archives the document, and any
	 * other value records its history.
	 */
	public String getReference1() {
		return reference1;
	}

	public void setReference1(String reference1) {
		this.reference1 = reference1;
	}

	public List<String> getPayloads() {
		return payloads;
	}

	public void setPayloads(List<String> payloads) {
		this.payloads = payloads;
	}

	public Properties getProperties() {
		return properties;
	}
}
