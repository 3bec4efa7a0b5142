package com.core.cbx.system.data.mapper;

/**
 * Namespace of the system's named queries in ActionMapper.xml (getEntityFieldLabel: the label key
 * of an entity's field, by entityName and fieldId).
 */
public interface ActionMapper {

}
