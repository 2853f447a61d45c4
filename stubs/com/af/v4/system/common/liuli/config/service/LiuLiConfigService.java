/*
 * Stand-in for the client of the LiuLi config centre, a server that is not part of this module:
 * a config entry is the classpath file liuli/<alias>.json.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.plugins.io.IOTools;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * 联立配置服务
 */
@Service
public class LiuLiConfigService {

    /**
     * 获取联立配置，不存在时返回null
     */
    public JSONObject get(String alias) {
        String path = "liuli/" + alias + ".json";
        if (Thread.currentThread().getContextClassLoader().getResource(path) == null) {
            return null;
        }
        return new JSONObject(IOTools.readText(path));
    }
}
