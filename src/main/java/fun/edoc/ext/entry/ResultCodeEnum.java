/*
 * Fixed pairs of numeric code and default message. 1001 to 1004 cover four request-side failure
 * kinds and 9999 is the catch-all; the tests expect these exact values in responses.
 */
package fun.edoc.ext.entry;

/**
 * 返回码
 */
public enum ResultCodeEnum {
    MISSING_PARAM(1001, "缺少请求参数"),
    HTTP_MSG_NOT_READABLE(1002, "请求体格式不正确"),
    METHOD_OUTER_PARAM_VALIDATE_FAIL(1003, "方法参数校验失败"),
    METHOD_INNER_PARAM_VALIDATE_FAIL(1004, "请求体参数校验失败"),
    OTHER_EXCEPTION(9999, "系统异常");

    private final int code;
    private final String message;

    ResultCodeEnum(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
