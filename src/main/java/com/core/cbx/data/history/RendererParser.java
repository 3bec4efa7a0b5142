package com.core.cbx.data.history;

import com.core.cbx.data.exception.DataException;
import java.util.Map;

public class RendererParser {

	public static Map<String,String> parseParam(String arg0) throws DataException {
		throw new UnsupportedOperationException("not yet: Document history");
	}
}
