/*
 * Stand-in for the framework's core module, which is not part of this module: the environment types
 * the resource mapper tells apart.
 */
package com.af.v4.system.common.core.enums;

/**
 * 环境类型
 */
public enum EnvType {
    DEV,
    PROD
}
