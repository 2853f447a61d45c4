/*
 * Stand-in for the framework's core module, which is not part of this module: the exception that
 * the resource mapper throws, with the code it passes.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {

    private final Integer code;

    public ServiceException(String message) {
        this(message, null);
    }

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    /**
     * 获取错误码
     */
    public Integer getCode() {
        return code;
    }
}
