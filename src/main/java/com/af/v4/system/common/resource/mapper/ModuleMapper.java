/*
 * Builds, at construction, a registry mapping module names to their "path" and "upload" settings,
 * read from module.xml files. The root file is handled in a fixed order: first its import
 * elements, each loading that set's module.xml recursively, then, for the root only, every folder
 * under /tenants/, and last its own module elements. The map is static and reset by each
 * constructor call. It is a LinkedHashMap, so AbstractResourceMapper walks modules in registration
 * order. A missing definition file raises a 506 error.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.io.IOTools;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * 模块映射
 */
@Component
public class ModuleMapper {


    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleMapper.class);


    private static final String MODULE_FILE_NAME = "module.xml";


    private static final String MODULE_NAME = "module";


    private static final String IMPORT_NAME = "import";


    /**
     * Classpath location whose subfolders each become a tenant module.
     */
    private static final String BASE_TENANT_PATH = "/tenants/";


    /**
     * 加载的模块目录
     * key：模块名称，如：sys
     * path：模块相对路径
     * upload：上传文件的相对路径
     */
    private static Map<String, Map<String, String>> map;

    /**
     * 构造，加载模块
     */
    public ModuleMapper() {
        // The map is static, so a new instance resets it and all instances share the latest
        // contents.
        map = new LinkedHashMap<>(8);
        this.loadModuleBootstrap(MODULE_FILE_NAME, true);
    }


    /**
     * 获取模块映射
     */
    public Map<String, Map<String, String>> getMap() {
        return map;
    }


    /**
     * 从租户目录下加载预制模块
     */
    private void parseTenantModule() {
        URL url = ModuleMapper.class.getResource(BASE_TENANT_PATH);
        if (url != null) {
            // Listed through the file system, so tenant folders are found only when the classpath
            // entry is an unpacked directory, not inside a jar. The URL escapes spaces and non-ASCII
            // characters, so its path is decoded first.
            File directory = new File(URI.create(url.toString()).getSchemeSpecificPart());
            // listFiles returns null when the path is not a readable directory, in which case no
            // tenant modules are added.
            File[] directoryList = directory.listFiles();
            if (directoryList != null) {
                for (File item : directoryList) {
                    if (item.isDirectory()) {
                        String moduleName = item.getName();
                        Map<String, String> module = new HashMap<>(3);
                        // The path "tenants" is what makes AbstractResourceMapper key these
                        // modules' resources with an "@tenant" suffix.
                        module.put("path", AbstractResourceMapper.TENANT_MODULE_NAME);
                        // A later module of the same name replaces this entry but keeps its
                        // original position in the ordered map.
                        map.put(moduleName, module);
                        LOGGER.info(">>> 模块：[" + moduleName + "]加载完成");
                    }
                }
            }
        }
    }


    /**
     * 导入其他模块引入的模块
     */
    private void parseImportModule(Element root) {
        // Imports are processed before the file's own modules, so imported modules come first in
        // the map's order.
        List<Element> imports = root.elements(IMPORT_NAME);
        if (!imports.isEmpty()) {
            for (Element elm : imports) {
                String name = elm.attribute("name")
                        .getValue();
                LOGGER.info("====从模块集[" + name + "]导入模块====");
                // An imported file is read from "name/module.xml" and is not a root, so it skips
                // the tenant scan but follows its own imports.
                loadModuleBootstrap(name + "/" + MODULE_FILE_NAME, false);
            }
        }
    }

    /**
     * 加载项目自带模块
     */
    private void parseProjectModule(Element root) {
        Iterator<Element> moduleElements = root.elementIterator(MODULE_NAME);
        while (moduleElements.hasNext()) {
            Element elm = moduleElements.next();
            String name = elm.attribute("name")
                    .getValue();
            // attributeValue returns null for a missing attribute, so "upload" and "path" may be
            // null.
            String upload = elm.attributeValue("upload");
            String path = elm.attributeValue("path");
            Map<String, String> module = new HashMap<>(3);
            module.put("upload", upload);
            module.put("path", path);
            // A duplicate name overwrites the earlier settings without error.
            map.put(name, module);
            LOGGER.info(">>> 模块：[" + name + "]加载完成");
        }
    }


    /**
     * 加载指定的模块起始文件
     */
    private void loadModuleBootstrap(String path, boolean isRoot) {
        IOTools.getStream(
                path,
                (item) -> {
                    try {
                        SAXReader reader = new SAXReader();
                        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        Document document = reader.read(item);
                        Element root = document.getRootElement();
                        // Order matters: imports, then tenants (root only), then local modules
                        // decide both the map's order and which duplicate wins.
                        this.parseImportModule(root);
                        if (isRoot) {
                            LOGGER.info("====从租户目录导入模块====");
                            this.parseTenantModule();
                            LOGGER.info("====从本地目录导入模块====");
                        }
                        this.parseProjectModule(root);
                    } catch (DocumentException | SAXException e) {
                        throw new RuntimeException(e);
                    }
                },
                (errorPath) -> {
                    // Called when the file cannot be found; the error reports the path that was
                    // tried.
                    throw new ServiceException("模块定义文件[" + MODULE_FILE_NAME + "]未找到，相关路径：" + errorPath, 506);
                }
        );
    }

}
