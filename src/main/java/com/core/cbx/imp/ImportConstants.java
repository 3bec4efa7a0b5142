/*
 * Gathers the shared names used by import: reserved field keys kept on entities during import,
 * integer row action codes, attribute keys, and the list of system field names. All members are
 * static, and the private constructor keeps the class from being instantiated.
 */
package com.core.cbx.imp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ImportConstants {

    public static final String FIELD_KEY = "_Key";
    public static final String FIELD_DB_KEY = "_DbKey";
    public static final String FIELD_REF_KEY = "_RefKey";
    public static final String FIELD_REF_ROW = "_RefRow";
    public static final String FIELD_HCL_SUFFIX = "_hcl";
    public static final String FIELD_RAW_ROW = "_RawRow";

    /**
     * Prefix for the bookkeeping fields below, e.g. FIELD_PARENT is "_$import.parent".
     */
    public static final String FIELD_IMPORT_PREFIX = "_$import.";
    // - Entity Object Parent
    public static final String FIELD_PARENT = FIELD_IMPORT_PREFIX + "parent";
    // -- RowAction: 0 - Unknown, 1 - Add, 2 - Add with lookup, 3 - Update, 4 - Delete
    public static final String FIELD_ROW_ACTION = FIELD_IMPORT_PREFIX + "rowAction";
    public static final String FIELD_IS_PROXY_CHILD_ENTITY = FIELD_IMPORT_PREFIX + "isProxyChildEntity";
    /** No need to save this entity. */
    public static final String FIELD_NO_MODIFY_ENTITY = FIELD_IMPORT_PREFIX + "noModifyEntity";
    /**
     * Holds five of the underscore keys; FIELD_HCL_SUFFIX and the prefixed fields are not in it.
     */
    public static final String[] IMPORT_USED_FIELDS = new String[] { FIELD_KEY, FIELD_DB_KEY, FIELD_REF_KEY, FIELD_REF_ROW, FIELD_RAW_ROW };

    /**
     * These codes match the meanings listed at FIELD_ROW_ACTION.
     */
    public static final Integer ROW_ACTION_UNKNOWN = 0;
    public static final Integer ROW_ACTION_ADD = 1;
    public static final Integer ROW_ACTION_ADD_WITH_LOOKUP = 2;
    public static final Integer ROW_ACTION_UPDATE = 3;
    public static final Integer ROW_ACTION_DELETE = 4;

    // Import Service Constants

    public static final String ATTR_REACTIVATE_CANCELED_DOC = "import.reactivateCanceledDoc";
    /**
     * Format pattern: String.format with the argument "item" gives
     * "import.item.reactivateCanceledDoc".
     */
    public static final String ATTR_REACTIVATE_CANCELED_DOC_BY_MODULE = "import.%1$s.reactivateCanceledDoc";

    /** Allow import with system fields */
    public static final String DOMAIN_ATTRIBUTE_OVERRIDE_SYSTEM_FIELDS = "import.overrideSystemFields";

    /**
     * Twenty-three field names, held in an ArrayList copy, so the list itself accepts add and
     * remove.
     */
    public static final List<String> SYS_FIELDS = new ArrayList<String>(Arrays.asList("id", "docStatus", "version", "revision", "refNo", "internalSeqNo", "createdOn",
            "createUser", "updatedOn", "updateUser", "status", "editingStatus", "integrationStatus", "integrationNote", "integrationSource", "isLatest",
            "isForReference", "hubDomainId", "domainId", "isCpmInitialized", "internalStatus", "lockingStatus", "entityVersion"));

    public static final String PLACE_HOLDER_UNCHANGED = "[<<unchanged>>]";

    private ImportConstants() {
        // Do nothing
    }

}
