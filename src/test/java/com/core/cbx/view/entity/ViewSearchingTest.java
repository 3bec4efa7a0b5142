/*
 * Tests how ViewSearching prints itself as criterion text and reads that text back through a
 * ViewDefinition. Helpers build a view from criterion text, build advanced-search fields, and
 * print a search with each quoted 32-digit hex id replaced by ID. roundTrip checks that the parser
 * reprints the text unchanged and that a view built from it prints the same masked text, then
 * returns the read-back search for field checks. Other tests cover malformed text and removing a
 * column from an advanced search definition.
 */
package com.core.cbx.view.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.entity.DynamicEntityImp;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.SearchCriterionParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ViewSearchingTest {

    /**
     * Wraps the criterion in an unsaved View entity; the ViewDefinition constructor reads it,
     * which is where malformed text throws.
     */
    private static ViewDefinition view(String criterion) throws ActionException {
        DynamicEntityImp view = new DynamicEntityImp("View", 1);
        view.put("searchCriterion", criterion);
        return new ViewDefinition(view);
    }

    private static AdvancedSearchField field(String fieldId, int type, int operator, String value) {
        AdvancedSearchField f = new AdvancedSearchField(fieldId, type);
        f.setOperator(operator);
        f.setValue(value);
        return f;
    }

    private static String print(ViewSearching search) throws ActionException {
        // Ids are masked because a read-back search prints different ids from the search it came
        // from, so only the masked forms can be compared.
        return search.toNode().toString().replaceAll("'[0-9a-f]{32}'", "ID");
    }

    /** Prints the search, reads it back through a view and checks the print is unchanged. */
    private static ViewSearching roundTrip(ViewSearching search) throws Exception {
        String text = search.toNode().toString();
        // The parser must reprint the text exactly, quoting included, before a view is built from
        // it.
        assertEquals(text, new SearchCriterionParser().parse(text).toString());
        ViewSearching back = view(text).getViewSearching();
        assertEquals(text.replaceAll("'[0-9a-f]{32}'", "ID"), print(back));
        return back;
    }

    @Test
    public void simpleSearchWithDateRangeIsPrintedQuotedAndReadBack() throws Exception {
        ViewSearching search = view(null).getViewSearching();
        search.setDateRange("LAST_7_DAYS");
        // The spaces around the value are dropped and the single quote is doubled in the printed
        // literal, as the expected text shows; reading back yields one quote again.
        search.setSimpleSearchField(" O'Brien, (x) ");
        assertEquals("OP(1,ID,EXP(11,2,null,null,0:'DateRange',40:'LAST_7_DAYS'),"
                + "EXP(17,2,null,null,0:'SimpleSearchField',40:'O''Brien, (x)'))", print(search));
        ViewSearching back = roundTrip(search);
        assertEquals("LAST_7_DAYS", back.getDateRange());
        assertEquals("O'Brien, (x)", back.getSimpleSearchField());
    }

    @Test
    public void matchAllKeepsFieldsBetweenAndDateEquality() throws Exception {
        ViewSearching search = new ViewSearching(null);
        search.setAdvancedSearch(true);
        // The match type is never set here, yet the read-back search reports 1.
        search.putGeneralField("k1", field("status", 2, 11, "OPEN"));
        // A null value survives the round trip as null.
        search.putGeneralField("k2", field("remark", 2, 28, null));
        // A date field set with operator 11 and one value comes back with operator 19 and that
        // value as both from and to.
        search.putDateField("k3", field("shipDate", 3, 11, "15/03/2024"));
        // qty is given a range through from and to values instead of a single value.
        AdvancedSearchField qty = field("qty", 1, 19, null);
        qty.setFromValue("1");
        qty.setToValue("9");
        search.putNumberField("k4", qty);
        ViewSearching back = roundTrip(search);
        assertEquals(1, back.getAdvSearchMatchType());
        assertEquals("OPEN", back.getGeneralField("k1").getValue());
        assertNull(back.getGeneralField("k2").getValue());
        AdvancedSearchField date = back.getDateField("k3");
        assertEquals(19, date.getOperator());
        assertEquals("15/03/2024", date.getFromValue());
        assertEquals("15/03/2024", date.getToValue());
        assertEquals("9", back.getNumberField("k4").getToValue());
    }

    @Test
    public void matchAnyNestsTheFieldsUnderOneOperator() throws Exception {
        ViewSearching search = new ViewSearching(null);
        search.setAdvancedSearch(true);
        search.setAdvSearchMatchType(2);
        search.putGeneralField("k1", field("status", 2, 11, "OPEN"));
        search.putNumberField("k2", field("qty", 1, 11, "3"));
        // With match type 2, the fields nest under an inner OP(2, ...) inside the outer OP(1,
        // ...); each field prints its key and the DD/MM/YYYY format, even for non-date fields.
        assertEquals("OP(1,ID,OP(2,ID,EXP(11,2,'k1','DD/MM/YYYY',0:'status',40:'OPEN'),"
                + "EXP(11,1,'k2','DD/MM/YYYY',0:'qty',40:'3')))", print(search));
        ViewSearching back = roundTrip(search);
        assertEquals(2, back.getAdvSearchMatchType());
        assertEquals("3", back.getNumberField("k2").getValue());
    }

    @Test
    public void malformedCriterionFailsTheView() throws Exception {
        // Each text breaks in its own way: an unclosed parenthesis, an unclosed quote, trailing
        // text, and a bare word.
        for (String text : new String[] {"OP(1,'a'", "EXP(11,2,null,null,0:'x',40:'y)", "OP(1,'a') x", "AND"}) {
            try {
                view(text);
                fail(text);
            }
            catch (ActionException e) {
                // The view wraps the parser's DataException in an ActionException, and both error
                // ids are fixed.
                assertEquals("010014", e.getId());
                assertEquals("020201", ((DataException)e.getCause()).getId());
            }
        }
    }

    @Test
    public void aColumnIsRemovedFromANewAdvancedSearch() {
        DynamicEntityImp column = new DynamicEntityImp("AdvancedSearchColumn", 1);
        column.put("fieldId", "refNo");
        DynamicEntityImp entity = new DynamicEntityImp("AdvancedSearch", 1);
        entity.put("AdvancedSearchColumn", new ArrayList<DynamicEntity>(Arrays.asList(column)));
        AdvancedSearchDefinition definition = new AdvancedSearchDefinition(entity);
        // Removing the column must empty both the definition's configured columns and the list
        // held by the backing entity, so the change reaches the entity itself.
        definition.removeColumn("refNo");
        assertTrue(definition.getConfigColumns().isEmpty());
        assertTrue(((List<?>) entity.get("AdvancedSearchColumn")).isEmpty());
    }
}
