/*
 * Describes one node of a recursive type tree: a type tag, a request-body flag, and three possible
 * child links (named fields, an array element, a map value) that are nodes themselves. Nothing
 * here ties the tag to which link is set, and values are stored and returned without checks, so
 * code walking the tree must handle null links.
 */
package fun.edoc.ext.entry;

import java.util.Map;

/**
 * A node of the meta-file: a parameter, a result, or a part of one.
 */
public class MetaObject {
    private MetaTypeEnum type;
    /**
     * 是否为请求体参数
     */
    private boolean requestBody;
    /**
     * 对象的字段
     */
    private Map<String, MetaObject> fields;
    /**
     * 数组的元素
     */
    private MetaObject element;
    /**
     * Map的值
     */
    private MetaObject value;

    public void setType(final MetaTypeEnum type) {
        this.type = type;
    }

    public void setRequestBody(final boolean requestBody) {
        this.requestBody = requestBody;
    }

    public void setFields(final Map<String, MetaObject> fields) {
        this.fields = fields;
    }

    public void setElement(final MetaObject element) {
        this.element = element;
    }

    public void setValue(final MetaObject value) {
        this.value = value;
    }

    public MetaTypeEnum getType() {
        return type;
    }

    public boolean isRequestBody() {
        return requestBody;
    }

    public Map<String, MetaObject> getFields() {
        return fields;
    }

    public MetaObject getElement() {
        return element;
    }

    public MetaObject getValue() {
        return value;
    }
}
