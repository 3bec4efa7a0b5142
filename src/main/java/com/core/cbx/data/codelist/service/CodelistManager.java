package com.core.cbx.data.codelist.service;

import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.Criterion;
import com.core.cbx.data.search.Restriction;

/**
 * Codelist books (CodelistBook) and their codelists (Codelist, parentId the book).
 */
public class CodelistManager {

	/**
	 * @return the codelist book of that id, or null
	 */
	public static DynamicEntity loadCodelistById(String bookId) throws DataException {
		// Looks up the CodelistBook entity by its id field.
		return DynamicEntityModel.findUniqueEntityBy("CodelistBook", "id", bookId, false);
	}

	/**
	 * @return the codelist of that code in the domain's book of that name and version, or null
	 */
	public static DynamicEntity loadCodelistItem(String bookName, String domainId, int bookVersion, String code)
			throws DataException {
		Criterion books = new Criterion("CodelistBook");
		books.addRestriction(Restriction.eq("name", bookName));
		books.addRestriction(Restriction.eq("domainId", domainId));
		// The version is passed as a Long, the type DynamicEntity.getVersion returns for version.
		books.addRestriction(Restriction.eq("version", Long.valueOf(bookVersion)));
		DynamicEntity book = DynamicEntityModel.findUniqueBy(books, false);
		// With no matching book, the codelist query is not run.
		if (book == null) {
			return null;
		}
		Criterion items = new Criterion("Codelist");
		// Codelists are tied to their book by parentId, so the same code in another book or
		// version is not matched.
		items.addRestriction(Restriction.eq("parentId", book.getId()));
		items.addRestriction(Restriction.eq("code", code));
		return DynamicEntityModel.findUniqueBy(items, false);
	}
}
