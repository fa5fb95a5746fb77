/*
 * Looks up a field's comment text from a class full name and a field name.
 */
package fun.edoc.starter.service;

public interface FieldCommentQueryService {
    /**
     * 根据类名及字段名称获取注释
     */
    String query(String classFullName, String fieldName);
}
