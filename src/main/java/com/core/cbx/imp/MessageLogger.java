/*
 * Collects an import report as text in one buffer and remembers whether any error was written to
 * it. The error overloads format a line naming the entity and, when given, the field by their
 * display labels, resolved through the latest entity definition or a label query in the current
 * user's locale; log adds lines without setting the error flag. Nothing clears the buffer or the
 * flag, so callers read hasError and getMessage once an import run has fed all its lines to one
 * instance.
 */
package com.core.cbx.imp;

import com.core.cbx.common.logging.CNTLogger;
import com.core.cbx.common.logging.LogFactory;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.def.EntityDefManager;
import com.core.cbx.data.def.entity.EntityDefinition;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.data.exception.DataException;
import com.core.cbx.resource.service.LabelManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.system.data.mapper.ActionMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.util.CellReference;

public class MessageLogger {

    private static final String ACTION_MAPPER = ActionMapper.class.getName();
    private static final String QUERY_FIELD_LABEL = ACTION_MAPPER + ".getEntityFieldLabel";

    private static final String MSG_01 = "INFO: Cell %1$s%2$s: %3$s";
    private static final String ERR_01 = "ERR:  [%1$s, %2$s]: %3$s";
    private static final String ERR_02 = "ERR:  [%1$s]: %2$s";
    private static final String ERR_03 = "ERR:  Line %1$s [%2$s, %3$s]: %4$s";
    private static final String ERR_04 = "ERR:  Line %1$s [%2$s]: %3$s";
    private static final String ERR_05 = "ERR:  Raw Line %1$s [%2$s, %3$s]: %4$s";
    private static final String ERR_06 = "ERR:  Raw Line %1$s [%2$s]: %3$s";

    private static final String LABEL_PREFIX = "lbl.";
    private static final String LINE_BREAK = "\n";

    /**
     * Set by every error overload and never reset; the log methods leave it alone.
     */
    private boolean error = false;
    private final CNTLogger logger = LogFactory.getLogger(this.getClass());
    /**
     * Each call appends one formatted entry ended by a line break; getMessage returns everything
     * written so far.
     */
    private final StringBuilder message = new StringBuilder();

    public void error(DynamicEntity entity, String fieldId, String msg) {
        setError();
        String lineNo = entity.getString(ImportConstants.FIELD_REF_ROW);
        String entityName = entity.getEntityName();
        if (StringUtils.isBlank(lineNo)) {
            lineNo = entity.getString(ImportConstants.FIELD_RAW_ROW);
            if (StringUtils.isBlank(lineNo)) {
                if (StringUtils.isBlank(fieldId)) {
                    message.append(String.format(ERR_02, getEntityLabel(entityName), msg));
                } else {
                    message.append(String.format(ERR_01, getEntityLabel(entityName), getFieldLabel(entityName, fieldId), msg));
                }
            } else {
                if (StringUtils.isBlank(fieldId)) {
                    message.append(String.format(ERR_06, lineNo, getEntityLabel(entityName), msg));
                } else {
                    message.append(String.format(ERR_05, lineNo, getEntityLabel(entityName), getFieldLabel(entityName, fieldId), msg));
                }
            }
            message.append(LINE_BREAK);
        } else {
            if (StringUtils.isBlank(fieldId)) {
                message.append(String.format(ERR_04, lineNo, getEntityLabel(entityName), msg));
            } else {
                message.append(String.format(ERR_03, lineNo, getEntityLabel(entityName), getFieldLabel(entityName, fieldId), msg));
            }
            message.append(LINE_BREAK);
        }
    }

    public void error(DynamicEntity entity, String fieldId, Exception e) {
        // A null exception message is printed as "null" by String.format.
        this.error(entity, fieldId, e.getMessage());
    }

    public void error(String entityName, String fieldId, String msg) {
        setError();
        // isEmpty, unlike the blank checks in the entity overload, sends a whitespace-only fieldId
        // to the field-label branch.
        if (StringUtils.isEmpty(fieldId)) {
            message.append(String.format(ERR_02, getEntityLabel(entityName), msg));
        } else {
            message.append(String.format(ERR_01, getEntityLabel(entityName), getFieldLabel(entityName, fieldId), msg));
        }
        message.append(LINE_BREAK);
    }

    public void error(String entityName, String fieldId, Exception e) {
        this.error(entityName, fieldId, e.getMessage());
    }

    public void error(String msg) {
        setError();
        message.append(msg).append(LINE_BREAK);
    }

    public void error(String msg, Throwable e) {
        // Without a throwable, only the plain message is recorded.
        if (e != null) {
            error(msg + ". Exception: " + e.getMessage());
        } else {
            error(msg);
        }
    }

    public void error(Throwable e) {
        error("Error:" + e.getMessage());
    }

    public void log(int rowIdx, int colIdx, String msg) {
        // Indexes are zero-based: rowIdx 4 and colIdx 2 give "INFO: Cell C5: msg".
        message.append(String.format(MSG_01, CellReference.convertNumToColString(colIdx), rowIdx + 1, msg));
        message.append(LINE_BREAK);
    }

    public void log(String msg) {
        message.append(msg).append(LINE_BREAK);
    }

    public boolean hasError() {
        return this.error;
    }

    public String getMessage() {
        return this.message.toString();
    }

    private void setError() {
        this.error = true;
    }

    /**
     * Runs the field-label query with entityName and fieldId and translates the first row's
     * labelKey. With no rows it returns fieldId itself; on a query failure it logs and returns
     * null, which the error patterns then print as "null".
     */
    public String getFieldLabel(String entityName, String fieldId) {
        Map<String, Object> paramsLabel = new HashMap<String, Object>();
        paramsLabel.put("entityName", entityName);
        paramsLabel.put("fieldId", fieldId);
        List<DynamicEntity> fieldPathEntities;
        try {
            fieldPathEntities = DynamicEntityModel.findByQuery(QUERY_FIELD_LABEL, paramsLabel);
        } catch (DataException e) {
            this.logger.error(e.getId(), e.getMessage(), e);
            return null;
        }
        LabelManager lm = LabelManager.getInstance();
        if (CollectionUtils.isNotEmpty(fieldPathEntities)) {
            DynamicEntity fieldPathEntity = fieldPathEntities.get(0);
            return lm.getLabel(fieldPathEntity.getString("labelKey"), AuthenticationUtil.getUser().getCurrentLocale());
        }
        return fieldId;
    }

    /**
     * Translates "lbl." plus the module of the latest definition of entityName; a lookup failure
     * or a missing definition returns entityName unchanged.
     */
    public String getEntityLabel(String entityName) {
        EntityDefinition def = null;
        try {
            def = EntityDefManager.getLatestEntityDefinition(entityName);
        } catch (DataException e) {
            this.logger.error(e.getId(), e.getMessage(), e);
            return entityName;
        }
        LabelManager lm = LabelManager.getInstance();
        if (def != null) {
            return lm.getLabel(LABEL_PREFIX + def.getModule(), AuthenticationUtil.getUser().getCurrentLocale());
        }
        return entityName;
    }
}
