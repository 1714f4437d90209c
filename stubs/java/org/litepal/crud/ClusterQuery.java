// A small replacement for LitePal written for this project.
package org.litepal.crud;

import java.util.List;

/** A query built by DataSupport.where: conditions, then an optional order. */
public class ClusterQuery {

    private final String[] conditions;
    private String orderBy;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public ClusterQuery order(String column) {
        orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.find(modelClass, conditions, orderBy);
    }
}
