package com.core.cbx.xstream;

import com.thoughtworks.xstream.MarshallingStrategy;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

public class DynamicEntityMarshallingStrategy implements MarshallingStrategy {

	public Object unmarshal(Object root, HierarchicalStreamReader reader, DataHolder dataHolder,
			ConverterLookup converterLookup, Mapper mapper) {
		throw new UnsupportedOperationException("not yet: Entities as XML");
	}

	public void marshal(HierarchicalStreamWriter writer, Object obj, ConverterLookup converterLookup, Mapper mapper,
			DataHolder dataHolder) {
		throw new UnsupportedOperationException("not yet: Entities as XML");
	}
}
