/*
 * Holds the metadata of one controller method: parameter type names in declaration order, a
 * name-to-node map of parameters, and the result node. Setters store what they get and getters
 * return it unchecked, so any of the three may be null.
 */
package fun.edoc.ext.entry;

import java.util.Map;

/**
 * One controller method in the meta-file.
 */
public class MetaApi {
    /**
     * 参数类型全名，与方法参数顺序一致
     */
    private String [] paramTypes;
    /**
     * 参数名称 -> 参数元数据
     */
    private Map<String, MetaObject> params;
    /**
     * 返回值元数据
     */
    private MetaObject result;

    public void setParamTypes(final String [] paramTypes) {
        this.paramTypes = paramTypes;
    }

    public void setParams(final Map<String, MetaObject> params) {
        this.params = params;
    }

    public void setResult(final MetaObject result) {
        this.result = result;
    }

    public String [] getParamTypes() {
        return paramTypes;
    }

    public Map<String, MetaObject> getParams() {
        return params;
    }

    public MetaObject getResult() {
        return result;
    }
}
