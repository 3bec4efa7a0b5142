/*
 * A plain serializable holder for one stored revision. It keeps the bytes that
 * SerializationManager.deserialize reads back, along with its own id, a domain id, the target
 * entity name, id and revision that identify what the bytes are of, and a fullEntity flag.
 */
package com.core.cbx.data.serializer.entity;

import java.io.Serializable;

/**
 * A serialized revision of an entity: the target entity name, id and revision and the bytes.
 */
public class SerializedEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String domainId;
	private String targetEntity;
	private String targetId;
	/**
	 * Boxed, so it stays null until a revision is set.
	 */
	private Long targetRevision;
	private boolean fullEntity;
	/**
	 * The getter and setter pass the array by reference without copying it, so changes made to the
	 * array after setting it show through this object.
	 */
	private byte[] serializedContent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getTargetEntity() {
		return targetEntity;
	}

	public void setTargetEntity(String targetEntity) {
		this.targetEntity = targetEntity;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public Long getTargetRevision() {
		return targetRevision;
	}

	public void setTargetRevision(Long targetRevision) {
		this.targetRevision = targetRevision;
	}

	public boolean isFullEntity() {
		return fullEntity;
	}

	public void setFullEntity(boolean fullEntity) {
		this.fullEntity = fullEntity;
	}

	public byte[] getSerializedContent() {
		return serializedContent;
	}

	public void setSerializedContent(byte[] serializedContent) {
		this.serializedContent = serializedContent;
	}
}
