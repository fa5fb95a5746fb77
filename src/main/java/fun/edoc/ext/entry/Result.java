/*
 * Builds error responses from a result code. fail copies the code and its default message, and
 * setMessage replaces the message and returns the same instance so calls can be chained.
 */
package fun.edoc.ext.entry;

/**
 * 接口返回，写出为 {"code":…,"message":…}
 */
public class Result<T> {
    private int code;
    private String message;

    public static <T> Result<T> fail(final ResultCodeEnum resultCode) {
        final Result<T> result = new Result<>();
        result.code = resultCode.getCode();
        result.message = resultCode.getMessage();
        return result;
    }

    public Result<T> setMessage(final String message) {
        this.message = message;
        return this;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
