// Stand-in for the maker's GeneralIOEntity: only the members this project calls.
package org.gardavan.sengee.io;

import java.io.Serializable;

import org.gardavan.datax.sd.ColumnSetMetadata;

public class GeneralIOEntity implements IOEntity, Serializable {
    private static final long serialVersionUID = 1L;

    protected MediaType mediaType;
    protected String entityType;
    protected String location;
    protected ColumnSetMetadata columnSetMetadata;

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ColumnSetMetadata getColumnSetMetadata() {
        return columnSetMetadata;
    }

    public void setColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        this.columnSetMetadata = columnSetMetadata;
    }
}
