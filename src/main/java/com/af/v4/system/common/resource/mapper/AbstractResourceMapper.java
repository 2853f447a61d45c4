/*
 * Loads resource definitions from XML files at the classpath root and in every module registered
 * by ModuleMapper, and stores them by key in an insertion-ordered map. loadMap runs once after
 * construction. It reads the root file first, then each module in ModuleMapper's order, and turns
 * every matching element into a resource through the subclass's buildResourceImpl. A repeated key
 * fails with a 506 error. getResource tries each candidate alias in turn: first a tenant-suffixed
 * key, then the LiuLi config service, then the local map. CommonResource.getSource reads text back
 * through the owning mapper, which in production keeps an LRU cache per resource type that is
 * shared across instances.
 */
package com.af.v4.system.common.resource.mapper;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * 任何资源映射器的基础
 */
@Component
public abstract class AbstractResourceMapper<T extends AbstractResourceMapper.CommonResource> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractResourceMapper.class);


    /**
     * Module path that ModuleMapper gives to tenant folders; resources loaded under this parent
     * get "@" plus the module name appended to their key.
     */
    public static final String TENANT_MODULE_NAME = "tenants";


    /**
     * Path value that marks a resource built from LiuLi config: such a resource's text is its JSON
     * "source" field, and it skips the duplicate-key check.
     */
    public static final String DEFAULT_CLOUD_DATA_PATH_VALUE = "cloudData";


    /**
     * 资源检查标记，设置后不再从联立配置中查找资源
     */
    public static ThreadLocal<Boolean> RESOURCE_CHECK_FLAG = new ThreadLocal<>();

    /**
     * 是否为单元测试
     */
    private static final boolean IS_JUNIT_TEST = isJUnitTest();

    /**
     * 通用资源缓存
     */
    private static final Map<ResourceType, Cache<String, String>> RES_CACHE = new HashMap<>();


    /**
     * 联立配置
     */
    protected final LiuLiConfigService liuLiConfigService;


    /**
     * 系统通用工具类
     */
    protected final ApplicationUtils applicationUtils;


    /**
     * 模块映射，用于加载模块
     */
    private final ModuleMapper moduleMapper;


    /**
     * 存储当前类型的资源
     * key：别名，如：login
     * value：资源对象
     */
    protected Map<String, T> map;


    /**
     * 基础构造
     */
    protected AbstractResourceMapper(ModuleMapper moduleMapper,
                                     ApplicationUtils applicationUtils,
                                     LiuLiConfigService liuLiConfigService) {
        // Dependencies are injected once; moduleMapper is only read by loadMap.
        this.moduleMapper = moduleMapper;
        this.applicationUtils = applicationUtils;
        this.liuLiConfigService = liuLiConfigService;
    }


    /**
     * 是否为单元测试
     */
    private static boolean isJUnitTest() {
        // Runs once, during class initialization, so it sees only the stack of the thread that
        // first loads this class; any frame from a JUnit class makes it true.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }


    /**
     * 获取资源类型
     */
    public abstract ResourceType getResType();


    /**
     * 获取当前类型的模块配置文件名称
     */
    public abstract String getFileName();


    /**
     * 获取资源目录名称
     */
    public abstract String getFolderName();


    /**
     * 初始化资源映射和资源缓存
     */
    @PostConstruct
    protected void loadMap() {
        // The null check makes repeat calls no-ops, so the map and this type's cache are built
        // only on the first call.
        if (map == null) {
            map = new LinkedHashMap<>(36);
            // Root resources are registered before module ones, so a module alias that repeats a
            // root alias fails the duplicate check, not the other way round.
            putMapByRoot();
            moduleMapper.getMap()
                    .forEach((k, v) -> {
                        String path = v.get("path");
                        try {
                            // The module's path entry is passed as the parent: a project module's
                            // "path" attribute (possibly null) or "tenants" for tenant folders.
                            putMapByModule(k, path);
                        } catch (Exception e) {
                            // Any failure aborts loading and propagates out of this post-construct
                            // method, wrapped in a RuntimeException.
                            throw new RuntimeException(e);
                        }
                    });
            // One 100-entry LRU cache per resource type, in a static map; a second mapper of the
            // same type replaces the first one's cache.
            RES_CACHE.put(getResType(), CacheUtil.newLRUCache(100));
        }
    }


    /**
     * 默认从根目录加载
     */
    private void putMapByRoot() {
        putMapByModule(null, null);
    }


    /**
     * 从当前模块构建现有资源
     */
    private void putMapByModule(String name, String parent) {
        String fileName = getFileName();
        ResourceType resType = getResType();
        String resourcePath;
        // Examples with file "res.xml": root gives "res.xml", module "sys" with no parent gives
        // "sys/res.xml", tenant "t1" gives "tenants/t1/res.xml".
        if (parent == null) {
            if (name == null) {
                resourcePath = fileName;
            } else {
                resourcePath = name + "/" + fileName;
            }
        } else {
            resourcePath = parent + "/" + name + "/" + fileName;
        }
        IOTools.getStream(
                resourcePath,
                item -> {
                    SAXReader reader = new SAXReader();
                    Document document;
                    try {
                        // Disabling external entities keeps the parser from pulling in content the
                        // XML references from outside.
                        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        document = reader.read(item);
                    } catch (DocumentException | SAXException e) {
                        throw new RuntimeException(e);
                    }
                    Element root = document.getRootElement();
                    // Only direct children of the root whose element name equals this type's value
                    // become resources.
                    Iterator<Element> res = root.elementIterator(resType.getValue());
                    while (res.hasNext()) {
                        addRes(res.next(), name, parent);
                    }
                }
        );
    }


    /**
     * 获取资源map
     */
    public final Map<String, T> getAllMap() {
        // Returns the field itself, not a copy, so callers see and can change the registered
        // resources.
        return map;
    }


    /**
     * 按照别名获取资源路径对象，优先获取租户资源，再获取云端联立对象，最后获取本地文件资源
     *
     * @param key                           需要查询的资源别名
     * @param isThrowExceptionOnResourceNotFound 是否资源未查到时抛出异常
     *                                      false：查询不到时返回null，不抛出异常，默认true
     * @return 返回的key对应的值
     */
    public final T getResource(String key, Boolean isThrowExceptionOnResourceNotFound) {
        String[] candidateAlias = getCandidateAliasList(key);
        String tenantName = applicationUtils.getTenantName();
        // Tenant names "standard" and "standard_test" count as no tenant, so no "@" lookup is made
        // for them.
        boolean isTenant = !(tenantName.equals("standard") || tenantName.equals("standard_test"));
        for (String alias : candidateAlias) {
            if (isTenant) {
                // For alias "login" and tenant "t1" this looks for "login@t1", the key given to
                // resources from tenants/t1.
                String aliasItem = alias + "@" + tenantName;
                if (map.containsKey(aliasItem)) {
                    return map.get(aliasItem);
                }
            }
            // 查看联立配置
            T res = buildResourceByLiuli(alias);
            // A LiuLi hit wins over a local file with the same alias, but not over a tenant entry.
            if (res != null) {
                return res;
            }
            // 查看本地文件
            if (map.containsKey(alias)) {
                return map.get(alias);
            }
        }
        // Reached only after every candidate alias failed at all three levels; the error carries
        // code 400.
        if (isThrowExceptionOnResourceNotFound) {
            throw new ServiceException(getResType() + "资源[" + key + "]未找到", 400);
        }
        return null;
    }


    /**
     * 通过别名在联立中查找资源构建对象
     */
    private T buildResourceByLiuli(String alias) {
        // Any value set in the thread-local, even false, turns off LiuLi lookup for the current
        // thread.
        if (RESOURCE_CHECK_FLAG.get() != null) {
            return null;
        }
        JSONObject liuliContent = this.liuLiConfigService.get(alias);
        if (liuliContent != null) {
            // The config must contain a "$globalProp" object; its optional "module" value becomes
            // the resource's module name, null when absent.
            JSONObject globalProp = liuliContent.getJSONObject("$globalProp");
            // The result is built anew on each lookup and is not stored in the map.
            return buildResource(
                    globalProp.optString("module", null),
                    alias,
                    DEFAULT_CLOUD_DATA_PATH_VALUE,
                    liuliContent,
                    liuliContent.toMap()
            );
        }
        return null;
    }


    /**
     * 按照别名获取资源路径对象，优先获取租户资源，再获取云端联立对象，最后获取本地文件资源
     *
     * @param key 需要查询的资源别名
     * @return 返回的key对应的值
     */
    public final T getResource(String key) {
        return getResource(key, true);
    }


    /**
     * 按照别名判断资源是否存在
     *
     * @param key 需要查询的资源别名
     * @return 资源是否存在
     */
    public final boolean hasResource(String key) {
        // Uses the non-throwing lookup, so tenant and LiuLi entries also count as existing.
        return Optional.ofNullable(getResource(key, false)).isPresent();
    }


    /**
     * 获取可能的别名
     */
    protected String[] getCandidateAliasList(String key) {
        // Default is the key alone; subclasses may return more aliases, which getResource tries in
        // array order.
        return new String[]{key};
    }


    /**
     * 获取实际使用的资源key
     */
    private String getResRealKey(Element element, String moduleName, String parentModuleName) {
        // A root resource has no module; an empty name lets the prefix check below run without a
        // null.
        if (moduleName == null) {
            moduleName = "";
        }
        // Each resource element must carry an "alias" attribute.
        String key = element.attribute("alias").getValue();
        // In JUnit runs, aliases from modules named "test_..." get a "test_" prefix, e.g. "login"
        // in "test_sys" becomes "test_login".
        if (IS_JUNIT_TEST) {
            if (moduleName.startsWith("test_")) {
                key = "test_" + key;
            }
        }
        // Tenant resources are keyed per tenant, e.g. "login" in tenant folder "t1" becomes
        // "login@t1".
        if (Objects.equals(parentModuleName, TENANT_MODULE_NAME)) {
            key = key + "@" + moduleName;
        }
        return key;

    }

    /**
     * 添加资源到项目中
     */
    private void addRes(Element element, String moduleName, String parentModuleName) {
        String key = getResRealKey(element, moduleName, parentModuleName);
        // A subclass's getResPath may return null to skip the element entirely.
        Object path = getResPath(element, moduleName, parentModuleName);
        if (path == null) {
            return;
        }
        // Collects every attribute of the element as name to value, passed to the subclass for its
        // own fields.
        Map<String, Object> attrMap = element.attributes()
                .stream()
                .collect(
                        Collectors.toMap(
                                Node::getName,
                                Attribute::getValue
                        )
                );
        // buildResource rejects the key if it is already present, so nothing is overwritten.
        map.put(key, buildResource(moduleName, key, path, null, attrMap));
    }

    /**
     * 获取原始的资源文件文本内容
     *
     * @param resource 需要查询的别名对应的模块内容对象，通过 {@link #getResource(String)} 获得
     * @return 返回的文件内容文本
     */
    private String getValueByResource(CommonResource resource) {
        // Binary types have no text form, so reading, caching and rewriting all reject them.
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持获取资源内容");
        }
        String source = null;
        String filePath = resource.getPath().toString();
        // LiuLi resources carry their text in the config, so no file is read and no cache is used.
        if (filePath.equals(DEFAULT_CLOUD_DATA_PATH_VALUE)) {
            return resource.getLiuLiValue()
                    .getString("source");
        }
        // Only production uses the cache; elsewhere every call rereads the file, so edits show up
        // at once.
        boolean isProd = this.applicationUtils.getEnvType() == EnvType.PROD;
        // 非生产环境，直接跳过缓存
        if (isProd) {
            // The cache is keyed by alias within this resource type; null means a miss.
            source = getCache((T) resource);
        }
        if (source == null) {
            // On a miss the text is read, CRLF is normalized to LF, then rewriteSource runs, so
            // the cache holds the rewritten text.
            source = IOTools.readText(filePath);
            //替换回车符为换行符
            source = source.replace("\r\n", "\n");
            source = rewriteSource(source);
            if (isProd) {
                putCache((T) resource, source);
            }
        }
        return source;
    }


    /**
     * 默认从配置文件获取路径
     */
    protected Object getResPath(Element element, String moduleName, String parentModuleName) {
        // Each resource element must carry a "path" attribute, relative to the type's folder.
        String path = element.attribute("path").getValue();
        String folderName = this.getFolderName();
        // A root resource has a null module and lives in the root's own folder, e.g. "sql/a.sql".
        if (moduleName == null) {
            return folderName + "/" + path;
        }
        // With folder "sql" and path "a.sql": module "sys" gives "sys/sql/a.sql", tenant "t1"
        // gives "tenants/t1/sql/a.sql".
        return parentModuleName == null ?
                moduleName + "/" + folderName + "/" + path :
                parentModuleName + "/" + moduleName + "/" + folderName + "/" + path;
    }


    /**
     * 构建资源
     */
    private T buildResource(String moduleName, String key, Object path, JSONObject liuliValue, Map<String, Object> attrMap) {
        // The resource is built before the duplicate check so the error can report both modules
        // and paths.
        T resource = buildResourceImpl(moduleName, key, path, liuliValue, attrMap);
        // 联立配置的资源不需要校验重复
        if (!path.equals(DEFAULT_CLOUD_DATA_PATH_VALUE)) {
            // A key seen twice among local files fails with code 506, naming the existing and the
            // new resource.
            if (this.map.containsKey(key)) {
                T existing = this.map.get(key);
                throw new ServiceException(
                        getResType() + "资源[" + key + "]重复注册：已存在资源：模块[" + existing.getModuleName() + "],路径[" + existing.getPath() + "];" +
                                "待注册资源：模块[" + resource.getModuleName() + "],路径[" + resource.getPath() + "];",
                        506
                );
            }
        }
        return resource;
    }


    /**
     * 创建模块资源，子类可按照情况返回不同类型的资源实现类
     */
    protected abstract T buildResourceImpl(String moduleName, String key, Object path, JSONObject liuliValue, Map<String, Object> attrMap);


    /**
     * 重写源码内容，读取资源文件内容时执行
     */
    protected String rewriteSource(String source) {
        // Hook run on every file read; the default returns the text unchanged, and subclasses may
        // transform it.
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持重写源");
        }
        return source;
    }


    /**
     * 清空缓存
     */
    public void clearCache() {
        // Clears every cached text of this type; the cache is only filled in production.
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持清空缓存");
        }
        RES_CACHE.get(getResType())
                .clear();
    }


    /**
     * 判断当前类型资源是否支持编译
     */
    public boolean isSupportCompile() {
        // Default true; subclasses override it to opt out.
        return true;
    }


    /**
     * 资源写缓存
     */
    private void putCache(T resource, String source) {
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持更新缓存");
        }
        // Stored under the alias only, so two resources of one type with the same alias would
        // share an entry.
        RES_CACHE.get(getResType())
                .put(resource.getAlias(), source);
    }


    /**
     * 获取资源缓存
     */
    private String getCache(T resource) {
        if (this.isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持获取缓存");
        }
        // Returns null when absent, which makes getValueByResource read the file.
        return RES_CACHE.get(getResType())
                .get(resource.getAlias());
    }


    /**
     * 是否为二进制资源类型，该资源类型不支持缓存、获取等操作
     */
    protected boolean isBinaryResource() {
        // Default false; subclasses return true to turn off text reading, caching and rewriting.
        return false;
    }


    /**
     * 通用资源
     */
    public static class CommonResource {

        /**
         * Back-reference to the owning mapper, used for the resource type and for reading the
         * text.
         */
        private final AbstractResourceMapper<?> mapper;

        private final String moduleName;

        private final String alias;

        /**
         * Either a file path built by getResPath or the cloud-data marker value.
         */
        private final Object path;

        /**
         * Null for resources loaded from local files.
         */
        private final JSONObject liuLiValue;

        CommonResource(AbstractResourceMapper<? extends CommonResource> mapper,
                       String moduleName, String alias, Object path, JSONObject liuLiValue) {
            this.mapper = mapper;
            this.moduleName = moduleName;
            this.alias = alias;
            this.path = path;
            this.liuLiValue = liuLiValue;
        }

        /**
         * 获取别名
         */
        public String getAlias() {
            return alias;
        }


        /**
         * 获取路径
         */
        public Object getPath() {
            return path;
        }


        /**
         * 获取模块名称
         */
        public String getModuleName() {
            return moduleName;
        }


        /**
         * 获取联立获得的值，如果是直接从本地加载的联立值为null
         */
        public JSONObject getLiuLiValue() {
            return liuLiValue;
        }

        /**
         * 获取参数列表
         */
        public JSONObject getJsonParams() {
            // The resource type comes from the owning mapper; the other fields are this resource's
            // own.
            return new JSONObject()
                    .put(
                            "alias", this.getAlias()
                    )
                    .put(
                            "path", this.getPath()
                    )
                    .put(
                            "moduleName", this.getModuleName()
                    )
                    .put(
                            "resType", this.mapper.getResType().getValue()
                    );
        }


        /**
         * 获取资源值
         */
        public String getSource() {
            // Delegates to the owning mapper, so its caching, rewriting and binary rules apply.
            return this.mapper.getValueByResource(this);
        }

    }


    /**
     * 需要适配移动端指示接口
     */
    public interface MobileResourceSupport {
        /**
         * 是否为移动端
         */
        boolean isMobile();
    }

    /**
     * 需要指定数据源的资源接口
     */
    public interface DataSourceResourceSupport {

        /**
         * 获取数据源名称
         */
        String getDataSource();
    }

}
