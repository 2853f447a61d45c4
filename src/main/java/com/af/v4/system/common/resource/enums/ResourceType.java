/*
 * Lists the kinds of resource the mappers serve; each constant carries the tag name its nodes use
 * in resource files.
 */
package com.af.v4.system.common.resource.enums;

/**
 * 资源类型
 */
public enum ResourceType {

    /**
     * SQL资源
     */
    SQL("sql");


    /**
     * 资源文件中资源节点的标签名
     */
    private final String value;


    ResourceType(String value) {
        this.value = value;
    }


    /**
     * 获取资源节点的标签名
     */
    public String getValue() {
        return value;
    }

}
