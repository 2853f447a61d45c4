/*
 * Stand-in for the client of the LiuLi config centre, a server that is not part of this module:
 * a config entry is the classpath file liuli/<alias>.json.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.plugins.io.IOTools;

import org.json.JSONObject;
import org.json.JSONTokener;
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
        JSONObject[] entry = new JSONObject[1];
        IOTools.getStream("liuli/" + alias + ".json", stream -> entry[0] = new JSONObject(new JSONTokener(stream)));
        return entry[0];
    }
}
