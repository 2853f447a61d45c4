/*
 * Stand-in for the framework's LiuLi module, which is not part of this module: the tenant name and
 * environment type, read from Spring's environment.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.stereotype.Component;

/**
 * 系统通用工具类
 */
@Component
public class ApplicationUtils {

    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    /**
     * 获取租户名称，属性tenant.name，未设置时为standard
     */
    public String getTenantName() {
        return environment.getProperty("tenant.name", "standard");
    }

    /**
     * 获取环境类型，激活prod配置时为生产环境
     */
    public EnvType getEnvType() {
        return environment.acceptsProfiles(Profiles.of("prod")) ? EnvType.PROD : EnvType.DEV;
    }
}
