package com.core.cbx.xstream.converters;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class DynamicEntityConverter implements Converter {

	public DynamicEntityConverter() {
	}

	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		throw new UnsupportedOperationException("not yet: Entities as XML");
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		throw new UnsupportedOperationException("not yet: Entities as XML");
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		throw new UnsupportedOperationException("not yet: Entities as XML");
	}
}
