/*
 * Plugs SQL into the shared resource mapper. It gives the base class the resource type SQL, the
 * file name sql.xml and the folder name sql. It builds each registered entry as a CommonResource
 * from its module name, alias, path and LiuLi value.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * SQL资源映射
 */
@Component
public class SqlMapper extends AbstractResourceMapper<AbstractResourceMapper.CommonResource> {


    /**
     * Spring injects the three collaborators here; the tests also call this constructor directly
     * to override isBinaryResource.
     */
    public SqlMapper(ModuleMapper moduleMapper,
                     ApplicationUtils applicationUtils,
                     LiuLiConfigService liuLiConfigService) {
        super(moduleMapper, applicationUtils, liuLiConfigService);
    }


    @Override
    public ResourceType getResType() {
        return ResourceType.SQL;
    }


    @Override
    public String getFileName() {
        return "sql.xml";
    }


    @Override
    public String getFolderName() {
        return "sql";
    }


    @Override
    protected CommonResource buildResourceImpl(String moduleName, String key, Object path, JSONObject liuliValue, Map<String, Object> attrMap) {
        return new CommonResource(this, moduleName, key, path, liuliValue);
    }

}
