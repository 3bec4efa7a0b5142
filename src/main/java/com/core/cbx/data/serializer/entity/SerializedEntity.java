package com.core.cbx.data.serializer.entity;

import com.core.cbx.data.exception.DataException;
import java.io.Serializable;

public class SerializedEntity implements Serializable {

	public SerializedEntity() {
	}

	public String getId() throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public String getTargetId() throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public byte[] getSerializedContent() throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public void setDomainId(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public void setFullEntity(boolean arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public void setId(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public void setSerializedContent(byte[] arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public void setTargetEntity(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public void setTargetId(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}

	public void setTargetRevision(Long arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Broker, JMS sending, commands, revisions and the entity cache");
	}
}
