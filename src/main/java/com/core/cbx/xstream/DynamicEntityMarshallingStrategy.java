package com.core.cbx.xstream;

import com.core.cbx.data.entity.DynamicEntity;
import com.thoughtworks.xstream.MarshallingStrategy;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.core.TreeMarshaller;
import com.thoughtworks.xstream.core.TreeUnmarshaller;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Names the root element by the entity name instead of a Java class, and reads any root element
 * as a dynamic entity; the registered entity converter does the rest.
 */
public class DynamicEntityMarshallingStrategy implements MarshallingStrategy {

	public Object unmarshal(Object root, HierarchicalStreamReader reader, DataHolder dataHolder,
			ConverterLookup converterLookup, Mapper mapper) {
		// Ignores the root element's name for the type. It always asks for DynamicEntity, so the
		// entity converter reads it and takes the entity name from the node.
		return new TreeUnmarshaller(root, reader, converterLookup, mapper).convertAnother(root, DynamicEntity.class);
	}

	public void marshal(HierarchicalStreamWriter writer, Object obj, ConverterLookup converterLookup, Mapper mapper,
			DataHolder dataHolder) {
		// obj must be a DynamicEntity, or this throws ClassCastException.
		writer.startNode(((DynamicEntity) obj).getEntityName());
		// The converter writes the attributes and fields inside the node opened here.
		new TreeMarshaller(writer, converterLookup, mapper).convertAnother(obj);
		writer.endNode();
	}
}
