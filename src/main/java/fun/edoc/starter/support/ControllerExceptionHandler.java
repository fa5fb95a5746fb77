/*
 * Turns exceptions raised from Spring MVC handlers into `Result` failure bodies sent with HTTP
 * 200. The advice is registered only when the `edoc.enable-controller-exception-handler` property
 * is set. Three handlers return a fixed result code for their exception type. The two validation
 * handlers add a message built from the first reported violation. The bean-validation handler also
 * looks up the field's display name through `FieldCommentQueryService` and reads the field's
 * current value from the bound object. Any other exception falls to the catch-all handler, which
 * logs it.
 */
package fun.edoc.starter.support;

import cn.hutool.core.util.StrUtil;

import fun.edoc.ext.entry.Result;
import fun.edoc.ext.entry.ResultCodeEnum;
import fun.edoc.starter.service.FieldCommentQueryService;
import fun.edoc.starter.util.FreemarkerUtil;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 控制器异常处理
 */
@RestControllerAdvice
@ConditionalOnProperty(prefix = "edoc", name = "enable-controller-exception-handler")
public class ControllerExceptionHandler {
    /**
     * Used only by the catch-all handler, which logs the stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionHandler.class);

    /**
     * map中字段的正则
     */
    private static final Pattern PATTERN_FIELD_IN_MAP = Pattern.compile("[^\\[]+\\[([^\\[\\]]+)\\]");
    /**
     * 方法参数校验失败模板
     */
    private static final String TPL_METHOD_OUTER_PARAM = "%s 当前值为%s";
    /**
     * 方法参数校验失败模板
     */
    private static final String TPL_METHOD_INNER_PARAM = "%s%s，当前值为%s";
    /**
     * freemarker参数获取模板
     */
    private static final String TPL_FREEMARKER_PARAM = "${%s}";
    /**
     * 空
     */
    private static final String BLANK = "空";
    /**
     * 代码注释查询服务
     */
    @Autowired
    private FieldCommentQueryService fieldCommentQueryService;


    /**
     * 缺少请求参数
     */
    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(MissingServletRequestParameterException.class)
    public Result<?> missingServletRequestParameterExceptionHandler(MissingServletRequestParameterException e) {
        // The exception's parameter name and type are discarded, so every missing parameter gives
        // the same `MISSING_PARAM` result.
        return Result.fail(ResultCodeEnum.MISSING_PARAM);
    }

    /**
     * json格式不正确
     */
    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public Result<?> httpMessageNotReadableExceptionHandler(HttpMessageNotReadableException e) {
        // An unreadable or malformed body gives a fixed code, and the cause is not logged.
        return Result.fail(ResultCodeEnum.HTTP_MSG_NOT_READABLE);
    }

    /**
     * 方法参数不合法
     */
    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(ConstraintViolationException.class)
    public Result<?> constraintViolationExceptionHandler(ConstraintViolationException e) {
        //获取校验失败对象
        Set<ConstraintViolation<?>> errors = e.getConstraintViolations();
        //返回信息
        Result<?> result = Result.fail(ResultCodeEnum.METHOD_OUTER_PARAM_VALIDATE_FAIL);

        //后台校验失败
        if (!errors.isEmpty()) {
            //获取第一个提示
            ConstraintViolation<?> constraintViolation = errors.iterator().next();
            // Only one violation is reported, and which one depends on the set's iteration order
            // when there are several.
            String message = constraintViolation.getMessage();
            Object invalidValue = constraintViolation.getInvalidValue();
            String value = null == invalidValue ? "" : invalidValue.toString();
            // For example, message "size must be between 1 and 10" with invalid value
            // "abcdefghijkl" gives "size must be between 1 and 10 当前值为abcdefghijkl". A null, empty
            // or whitespace-only value prints `BLANK` instead.
            String msg = String.format(TPL_METHOD_OUTER_PARAM, message, StrUtil.isBlank(value) ? BLANK : value);
            return result.setMessage(msg);
        }

        // Reached only when the violation set is empty, so the message of the default code stands.
        return result;
    }

    /**
     * 方法参数不合法
     */
    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public Result<?> methodArgumentNotValidExceptionHandler(MethodArgumentNotValidException e) {
        //获取校验失败对象
        BindingResult bindingResult = e.getBindingResult();
        //返回信息
        Result<?> result = Result.fail(ResultCodeEnum.METHOD_INNER_PARAM_VALIDATE_FAIL);

        if (bindingResult.hasErrors()) {
            List<ObjectError> errors = bindingResult.getAllErrors();
            //后台校验失败
            if (!errors.isEmpty()) {
                //获取第一个提示
                // A class-level constraint gives an error with no field: its message alone.
                if (!(errors.get(0) instanceof FieldError)) {
                    return result.setMessage(errors.get(0).getDefaultMessage());
                }
                FieldError fieldError = (FieldError) errors.get(0);
                // The model entry under its object name is the bound object used for the
                // Freemarker lookup below.
                Object object = bindingResult.getModel().get(fieldError.getObjectName());
                //字段的中文含义
                String fieldCnName = getFieldCnName(fieldError, bindingResult);

                //获取字段对应的属性值
                Matcher matcher = PATTERN_FIELD_IN_MAP.matcher(fieldError.getField());
                Object fieldValue = null;
                // A whole-field match such as "params[age]", which Freemarker can't evaluate,
                // reports the rejected value. Multi-bracket paths like "a[b][c]" don't match.
                if (matcher.matches()) {
                    fieldValue = fieldError.getRejectedValue();
                } else {
                    // The field path becomes a Freemarker expression, e.g. "address.city" becomes
                    // "${address.city}". It is evaluated against the bound object, so nested
                    // properties are read through their getters rather than taken from the
                    // rejected value.
                    fieldValue = FreemarkerUtil.instance.process(String.format(TPL_FREEMARKER_PARAM, fieldError.getField()), object);
                }

                // The template has no separator between name and message. For example, name "Age",
                // message "must be at least 18" and value 5 give "Agemust be at least 18，当前值为5". A
                // null or blank value prints `BLANK`.
                String msg = String.format(TPL_METHOD_INNER_PARAM, fieldCnName, fieldError.getDefaultMessage(), null == fieldValue || StrUtil.isBlank(String.valueOf(fieldValue)) ? BLANK : fieldValue);
                return result.setMessage(msg);
            }
        }

        // Reached when the binding result reports no errors, leaving the default code's message.
        return result;
    }

    /**
     * 其他异常
     */
    @ResponseStatus(HttpStatus.OK)
    @ExceptionHandler(Exception.class)
    public Result<?> otherExceptionHandler(Exception e) {
        // Spring picks the closest matching handler type, so this one receives only exceptions
        // that no handler above matches.
        log.error(ResultCodeEnum.OTHER_EXCEPTION.getMessage(), e);
        return Result.fail(ResultCodeEnum.OTHER_EXCEPTION);
    }

    /**
     * 获取代码中注释
     */
    private String getFieldCnName(FieldError fieldError, BindingResult bindingResult) {
        //类的完整路径（去掉 "class " 前缀）
        String fullClassName = bindingResult.getTarget().getClass().toString().substring(6);
        //字段名称
        String fieldName = fieldError.getField();
        // The class name comes from the target's runtime class, and the field is the full error
        // path such as "address.city". Both are passed unchanged as the lookup key.
        return fieldCommentQueryService.query(fullClassName, fieldName);
    }

}
