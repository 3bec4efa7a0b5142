package com.core.cbx.data.revision.mapper;

import com.core.cbx.data.serializer.entity.SerializedEntity;

import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * This class is used to manage serialized entity's versions: saving, loading,
 * updating and deleting them.
 */
public interface DocRevisionMapper {
    
    /**
     * Inserts one serialized revision row.
     */
    public void saveDocRevision(SerializedEntity serializedEntity);
    
    /**
     * Returns the serialized revision matching all three keys.
     */
    public SerializedEntity loadDocRevision(
            @Param("targetEntity") String targetEntity, 
            @Param("targetId") String targetId, 
            @Param("targetRevision") int targetRevision);
    
    public void updateDocRevision(SerializedEntity serializedEntity);
    
    /**
     * Removes the serialized revision for the given entity, ID and revision; targetRevision is a
     * long while the load takes an int.
     */
    public void deleteDocRevision(
            @Param("targetEntity") String targetEntity, 
            @Param("targetId") String targetId, 
            @Param("targetRevision") long targetRevision);
}
