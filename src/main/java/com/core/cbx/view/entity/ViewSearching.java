/*
 * Holds a view's search criteria in editable form and converts them to and from a criterion node
 * tree. The constructor walks the top-level children of a parsed node. It reads the date range,
 * unread flag and simple search text from marker field values, and stores every other expression
 * as an AdvancedSearchField in one of three insertion-ordered maps chosen by data type. toNode
 * builds a new tree under a fresh root RelationalOperator: first the date range, then either the
 * simple search expression or the advanced field expressions (added directly or merged, depending
 * on the match type), then any extra criteria. storeExpressionInfo and createExpressionForField
 * map fields in opposite directions and must agree on the operator codes they handle.
 */
package com.core.cbx.view.entity;

import com.core.cbx.action.exception.ActionException;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.common.util.UUIDGenerator;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.data.search.SearchCriterionProcessor;
import com.core.cbx.data.search.entity.Expression;
import com.core.cbx.data.search.entity.NonTerminatingNode;
import com.core.cbx.data.search.entity.Operand;
import com.core.cbx.data.search.entity.RelationalOperator;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A class that stores the search criteria of the view.
 * 
 * An embedded field for a {@link ViewDefinition}.
 */
public class ViewSearching implements Serializable {

    /**
     * Marker field ids. The constructor looks for these keys in each subnode's field values, and
     * toNode builds its DateRange and SimpleSearchField expressions from them.
     */
    public static final String FID_SIMPLE_SEARCH_FIELD = "SimpleSearchField";
    public static final String FID_DATE_RANGE = "DateRange";
    public static final String FID_DATE_RANGE_DEFAULT_MAP_PARSER = "com.core.cbx.view.parser.DateRangeParser";
    public static final String FID_DATE_RANGE_DEFAULT_MAP_FIELD = "updatedOn";
    public static final String FID_SHOW_UNREAD_ONLY = "ShowUnreadOnly";

    private static final long serialVersionUID = -7701659999094293164L;
    /**
     * DATE_FORMAT_DATE4J is set as the data format of every advanced field expression that toNode
     * builds.
     */
    private static final String DATE_FORMAT_DATE4J = "DD/MM/YYYY";
    private static final String DATE_FORMAT_JAVA = "dd/MM/yyyy";
    /**
     * Defaults to 1. toNode emits advanced field expressions only for 1 (each placed under the
     * root) or 2 (merged into one child); any other value yields none.
     */
    private int advSearchMatchType = 1;
    /**
     * LinkedHashMaps keyed by node id, so toNode emits expressions in insertion order, taking
     * general, then date, then number fields.
     */
    private Map<String, AdvancedSearchField> generalFieldMap;
    private Map<String, AdvancedSearchField> dateFieldMap;
    private Map<String, AdvancedSearchField> numberFieldMap;
    /**
     * Both are empty by default. toNode skips either one when it is empty, and also skips the date
     * range when it equals ANYTIME.
     */
    private String dateRange = "";
    private String simpleSearchField = "";
    private boolean showUnreadOnly = false;
    /**
     * The constructor sets this to true at the first subnode that is not a marker, and back to
     * false when it finds a SimpleSearchField. The flag decides which branch toNode takes.
     */
    private boolean isAdvancedSearch = false;

    /**
     * Contains search expressions that do not show in the view explicitly. Their values are appended as they are to
     * the node built by {@link #toNode()}.
     */
    private Map<String, Expression> otherCriteriaMap = null;

    /**
     * Only the top level is walked. A single Expression is treated as a one-item list, and a
     * RelationalOperator contributes its direct children. A null node, or any other node type,
     * leaves every field at its default. The maps are created first so their getters work even
     * then.
     */
    public ViewSearching(NonTerminatingNode node) {
        this.generalFieldMap = new LinkedHashMap<String, AdvancedSearchField>();
        this.dateFieldMap = new LinkedHashMap<String, AdvancedSearchField>();
        this.numberFieldMap = new LinkedHashMap<String, AdvancedSearchField>();

        if (node != null) {
            LinkedList<NonTerminatingNode> nodeList = new LinkedList<NonTerminatingNode>();
            if (node instanceof Expression) {
                nodeList.add(node);
            }
            else if (node instanceof RelationalOperator) {
                nodeList = node.getList();
            }

            // Markers are checked in the order DateRange, ShowUnreadOnly, SimpleSearchField, so a
            // subnode carrying more than one marker is read for the first only.
            for (NonTerminatingNode subnode : nodeList) {
                if (subnode.getFieldValues().containsKey(ViewSearching.FID_DATE_RANGE)) {
                    this.setDateRange(ObjectUtils.toString(subnode.getFieldValues().get(ViewSearching.FID_DATE_RANGE)));
                }
                else if (subnode.getFieldValues().containsKey(ViewSearching.FID_SHOW_UNREAD_ONLY)) {
                    // Boolean.valueOf gives true only for "true" in any letter case. Any other
                    // text, including an empty value, gives false.
                    this.setShowUnreadOnly(Boolean.valueOf(ObjectUtils.toString(subnode.getFieldValues().get(
                            ViewSearching.FID_SHOW_UNREAD_ONLY))));
                }
                else if (subnode.getFieldValues().containsKey(ViewSearching.FID_SIMPLE_SEARCH_FIELD)) {
                    this.setSimpleSearchField(ObjectUtils.toString(subnode.getFieldValues().get(
                            ViewSearching.FID_SIMPLE_SEARCH_FIELD)));
                    this.setAdvancedSearch(false);
                    // Finding the simple search text ends the walk. Later subnodes are ignored,
                    // and the view counts as a simple search even if earlier subnodes were
                    // advanced expressions, whose stored fields remain in the maps.
                    break;
                }
                else {
                    if (!this.isAdvancedSearch) {
                        this.setAdvancedSearch(true);
                    }
                    if (subnode instanceof Expression) {
                        // The match type comes from the enclosing node. For example, a root
                        // RelationalOperator of type 2 with expression children sets 2. When node
                        // is itself a lone Expression, its own operator type is read instead; for
                        // 11, which is neither 1 nor 2, the type falls back to 1.
                        int nodeType = node.getType();
                        if ((nodeType == 1) || (nodeType == 2)) {
                            this.setAdvSearchMatchType(node.getType());
                        }
                        else {
                            this.setAdvSearchMatchType(1);
                        }
                        Expression exp = (Expression)subnode;
                        storeExpressionInfo(exp);
                    }
                    else if (subnode instanceof RelationalOperator) {
                        // A nested operator's own type becomes the match type and overrides any
                        // value set by an earlier subnode. Only its direct children are stored.
                        this.setAdvSearchMatchType(subnode.getType());
                        for (Expression exp : ((LinkedList<Expression>)subnode.getList())) {
                            storeExpressionInfo(exp);
                        }
                    }
                }

            }
        }

    }

    /**
     * Construct a node structure that describes the search criteria.
     * 
     * @return value node
     */
    public NonTerminatingNode toNode() throws ActionException {

        SearchCriterionProcessor processor = new SearchCriterionProcessor();
        // The root is always a RelationalOperator of type 1 with a fresh UUID, so each call yields
        // a node with a new id.
        RelationalOperator returnNode = new RelationalOperator(UUIDGenerator.getUUID(), 1);

        // This node is common for both simple and advanced search
        if (!StringUtils.isEmpty(this.dateRange) && !"ANYTIME".equals(this.dateRange)) {
            returnNode.addChildNode(new Expression(ViewSearching.FID_DATE_RANGE,
                    Expression.toStaticOperandStr(this.dateRange), 11, 2));
        }

        // construct node for simple search
        if (!this.isAdvancedSearch) {
            if (!StringUtils.isEmpty(this.simpleSearchField)) {
                returnNode.addChildNode(new Expression(ViewSearching.FID_SIMPLE_SEARCH_FIELD,
                        Expression.toStaticOperandStr(this.simpleSearchField), 17, 2));
            }
        }
        // construct node for advanced search
        else {
            // For type 1 the field expressions sit beside the date range under the type-1 root.
            // For type 2, processor.merge is given the match type and builds one child node from
            // them.
            if (this.advSearchMatchType == 1) {
                // each field expression is added directly to the returned node
                for (Map.Entry<String, AdvancedSearchField> general : this.generalFieldMap.entrySet()) {
                    returnNode.addChildNode(this.createExpressionForField(general.getKey(), general.getValue()));
                }

                for (Map.Entry<String, AdvancedSearchField> date : this.dateFieldMap.entrySet()) {
                    returnNode.addChildNode(this.createExpressionForField(date.getKey(), date.getValue()));
                }

                for (Map.Entry<String, AdvancedSearchField> number : this.numberFieldMap.entrySet()) {
                    returnNode.addChildNode(this.createExpressionForField(number.getKey(), number.getValue()));
                }
            }
            else if (this.advSearchMatchType == 2) {
                // the field expressions are merged into a single child node
                List<Expression> advNodes = new LinkedList<Expression>();
                for (Map.Entry<String, AdvancedSearchField> general : this.generalFieldMap.entrySet()) {
                    advNodes.add(this.createExpressionForField(general.getKey(), general.getValue()));
                }
                for (Map.Entry<String, AdvancedSearchField> date : this.dateFieldMap.entrySet()) {
                    advNodes.add(this.createExpressionForField(date.getKey(), date.getValue()));
                }
                for (Map.Entry<String, AdvancedSearchField> number : this.numberFieldMap.entrySet()) {
                    advNodes.add(this.createExpressionForField(number.getKey(), number.getValue()));
                }
                try {
                    // A merge DataException becomes ActionException code 010012 and aborts the
                    // whole conversion.
                    returnNode.addChildNode(processor.merge(advNodes, this.advSearchMatchType));
                }
                catch (DataException e) {
                    throw new ActionException("010012", "Failed to merge node.", e);
                }
            }
        }

        // These nodes do not show in the actual view
        if (MapUtils.isNotEmpty(this.otherCriteriaMap)) {
            // Extra criteria are appended last, in the map's iteration order.
            for (Map.Entry<String, Expression> other : this.otherCriteriaMap.entrySet()) {
                returnNode.addChildNode(other.getValue());
            }
        }

        return returnNode;
    }

    /**
     * Store each part of the expression into the respective field map.
     * 
     * @param exp the expression retrieved from search criterion node
     */
    private void storeExpressionInfo(Expression exp) {
        // The field id comes from the left operand and the type from the expression's data type,
        // read before the change below. So for operators 28 and 29 the field keeps its original
        // type while the map choice uses the forced 2.
        AdvancedSearchField advancedSearchField = new AdvancedSearchField(exp.getLeftOperand().getValue(),
                exp.getDataType());
        if ((exp.getType() == 19)
                || (exp.getType() == 20)) {
            // Range operators 19 and 20 take the first and last right operands. With a single
            // right operand, both bounds get the same value.
            advancedSearchField.setFromValue(exp.getRightOperands().getFirst().getValue());
            advancedSearchField.setToValue(exp.getRightOperands().getLast().getValue());
        }
        else if ((exp.getType() == 28)
                || (exp.getType() == 29)) {
            exp.setDataType(2);
            advancedSearchField.setValue(null);
        }
        else {
            advancedSearchField.setValue(exp.getRightOperand().getValue());
        }
        advancedSearchField.setOperator(exp.getType());

        // Map choice follows the data type: 2 is general, 3 and 4 are date, 1 is number. An
        // expression matching none of these is dropped.
        if (exp.getDataType() == 2) {
            // Keyed by node id, so a repeated id replaces the earlier field in that map.
            this.generalFieldMap.put(exp.getNodeId(), advancedSearchField);
        }
        else if ((exp.getDataType() == 3) || (exp.getDataType() == 4)) {
            this.dateFieldMap.put(exp.getNodeId(), advancedSearchField);
        }
        else if (exp.getDataType() == 1) {
            this.numberFieldMap.put(exp.getNodeId(), advancedSearchField);
        }
    }

    /**
     * Reverses storeExpressionInfo: the node id, the field id as left operand, and the operator
     * and type are rebuilt from the AdvancedSearchField.
     */
    private Expression createExpressionForField(String id, AdvancedSearchField field) {
        // Build the expression for the field
        Expression exp = new Expression(field.getOperator(), field.getType());
        exp.setNodeId(id);
        exp.setLeftOperand(new Operand(field.getFieldId()));

        // Add right operands if expression type is Between
        if ((field.getOperator() == 19)
                || (field.getOperator() == 20)) {
            LinkedList<Operand> operands = new LinkedList<Operand>();
            operands.add(new Operand(Operand.STATIC, field.getFromValue()));
            operands.add(new Operand(Operand.STATIC, field.getToValue()));
            exp.setRightOperands(operands);
        }
        // a hack to get anything between the two values in the equals operator
        else if ((field.getOperator() == 11)
                && (field.getType() == 3)
                && StringUtils.isNotBlank(field.getValue())) {
            // Example: a field of type 3 with operator 11 and value v becomes operator 19 with
            // operands v and v. A blank value skips this branch and falls through to a single
            // operand.
            exp.setType(19);
            LinkedList<Operand> operands = new LinkedList<Operand>();
            // add a segment for left hand side which is the chosen date
            operands.add(new Operand(Operand.STATIC, field.getValue()));
            // the right hand side reuses the chosen date; the computed following date is not used
            String to = field.getValue();
            DateTime.parseToDateTime(field.getValue(), DATE_FORMAT_JAVA).plusDays(1);
            operands.add(new Operand(Operand.STATIC, to));
            exp.setRightOperands(operands);
        }
        else {
            // Other operators, including 28 and 29 whose stored value is null, get one static
            // operand holding the field value.
            exp.setRightOperand(new Operand(Operand.STATIC, field.getValue()));
        }

        // Set on every expression, whatever its data type.
        exp.setDataFormat(DATE_FORMAT_DATE4J);

        return exp;
    }

    public int getAdvSearchMatchType() {
        return this.advSearchMatchType;
    }

    /**
     * The value is not checked; toNode ignores values other than 1 and 2.
     */
    public void setAdvSearchMatchType(int advSearchMatchType) {
        this.advSearchMatchType = advSearchMatchType;
    }

    /**
     * Returns the live map, so edits made through it change what toNode emits.
     */
    public Map<String, AdvancedSearchField> getGeneralFieldMap() {
        return this.generalFieldMap;
    }

    /**
     * @param generalFieldMap map containing AdvancedSearchField by key
     */
    public void setGeneralFieldMap(LinkedHashMap<String, AdvancedSearchField> generalFieldMap) {
        // Only a LinkedHashMap is accepted, which keeps the order in which toNode emits these
        // fields.
        this.generalFieldMap = generalFieldMap;
    }

    public AdvancedSearchField getGeneralField(String fieldId) {
        return this.generalFieldMap.get(fieldId);
    }

    public void putGeneralField(String fieldId, AdvancedSearchField field) {
        this.generalFieldMap.put(fieldId, field);
    }

    public Map<String, AdvancedSearchField> getDateFieldMap() {
        return this.dateFieldMap;
    }

    /**
     * @param dateFieldMap map containing AdvancedSearchField by key
     */
    public void setDateFieldMap(LinkedHashMap<String, AdvancedSearchField> dateFieldMap) {
        this.dateFieldMap = dateFieldMap;
    }

    public AdvancedSearchField getDateField(String fieldId) {
        return this.dateFieldMap.get(fieldId);
    }

    public void putDateField(String fieldId, AdvancedSearchField field) {
        this.dateFieldMap.put(fieldId, field);
    }

    public Map<String, AdvancedSearchField> getNumberFieldMap() {
        return this.numberFieldMap;
    }

    /**
     * @param numberFieldMap map containing AdvancedSearchField by key
     */
    public void setNumberFieldMap(LinkedHashMap<String, AdvancedSearchField> numberFieldMap) {
        this.numberFieldMap = numberFieldMap;
    }

    public AdvancedSearchField getNumberField(String fieldId) {
        return this.numberFieldMap.get(fieldId);
    }

    public void putNumberField(String fieldId, AdvancedSearchField field) {
        this.numberFieldMap.put(fieldId, field);
    }

    public String getDateRange() {
        return this.dateRange;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public String getSimpleSearchField() {
        return this.simpleSearchField;
    }

    public void setSimpleSearchField(String simpleSearchField) {
        // Trims surrounding whitespace. A null argument stays null, which toNode treats the same
        // as empty.
        this.simpleSearchField = StringUtils.trim(simpleSearchField);
    }

    public boolean isShowUnreadOnly() {
        return this.showUnreadOnly;
    }

    public void setShowUnreadOnly(boolean showUnreadOnly) {
        this.showUnreadOnly = showUnreadOnly;
    }

    public boolean isAdvancedSearch() {
        return this.isAdvancedSearch;
    }

    public void setAdvancedSearch(boolean isAdvancedSearch) {
        this.isAdvancedSearch = isAdvancedSearch;
    }

    public Map<String, Expression> getOtherCriteriaMap() {
        // Null unless set; the constructor never fills it.
        return this.otherCriteriaMap;
    }

    public void setOtherCriteriaMap(Map<String, Expression> otherCriteriaMap) {
        this.otherCriteriaMap = otherCriteriaMap;
    }

}
