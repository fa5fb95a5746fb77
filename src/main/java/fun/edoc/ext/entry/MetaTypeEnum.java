/*
 * Type tags for metadata nodes: three containers and three scalar kinds.
 */
package fun.edoc.ext.entry;

/**
 * 元数据类型
 */
public enum MetaTypeEnum {
    OBJECT, ARRAY, MAP, STRING, NUMBER, BOOLEAN
}
