// Stand-in for the maker's DataSourceConnectionSettings: only the members this project calls.
package org.gardavan.brackets.ds;

import org.gardavan.configx.parameter.GroupParameter;

/**
 * What a data source factory builds a source from: its name, type, category and settings.
 */
public class DataSourceConnectionSettings {
    protected String name;
    protected String type;
    protected DataSourceCategory dataSourceCategory;
    protected GroupParameter groupParameter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public DataSourceCategory getDataSourceCategory() {
        return dataSourceCategory;
    }

    public void setDataSourceCategory(DataSourceCategory dataSourceCategory) {
        this.dataSourceCategory = dataSourceCategory;
    }

    public GroupParameter getGroupParameter() {
        return groupParameter;
    }

    public void setGroupParameter(GroupParameter groupParameter) {
        this.groupParameter = groupParameter;
    }
}
