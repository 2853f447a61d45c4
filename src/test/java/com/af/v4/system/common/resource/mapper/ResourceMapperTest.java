/*
 * Checks the resource module end to end by starting real Spring contexts over
 * com.af.v4.system.common. It covers module load order, alias registration and clashes, tenant and
 * LiuLi lookup, text reading and caching, binary resources and JSON parameters. Every context goes
 * through start, which records it, so close can shut them all and clear the thread-local check
 * flag after each test. Some tests swap in a class loader that finds nothing, which shows whether
 * a value came from a cache or from a fresh read of the classpath.
 */
package com.af.v4.system.common.resource.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper.CommonResource;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * The module as Spring joins it, on the example's tree in src/test/resources.
 */
class ResourceMapperTest {

    /**
     * Holds every context a test starts, so close can shut each one even when an assertion fails
     * partway through.
     */
    private final List<AnnotationConfigApplicationContext> contexts = new ArrayList<>();

    private AnnotationConfigApplicationContext start(Map<String, Object> settings, String... profiles) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles(profiles);
        // Adding the settings first lets them override any other property source, and
        // MapPropertySource reads the map live, so a test can change a setting after startup.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", settings));
        context.scan("com.af.v4.system.common");
        // Profiles and settings must be in place before refresh, because the beans are created
        // during it.
        context.refresh();
        contexts.add(context);
        return context;
    }

    private SqlMapper startMapper(Map<String, Object> settings, String... profiles) {
        return start(settings, profiles).getBean(SqlMapper.class);
    }

    /**
     * Builds a mapper outside Spring from the context's beans, with isBinaryResource fixed to the
     * given flag; because Spring does not manage this mapper, the tests call loadMap on it
     * themselves.
     */
    private static SqlMapper newMapper(AnnotationConfigApplicationContext context, boolean binary) {
        return new SqlMapper(context.getBean(ModuleMapper.class), context.getBean(ApplicationUtils.class),
                context.getBean(LiuLiConfigService.class)) {
            @Override
            protected boolean isBinaryResource() {
                return binary;
            }
        };
    }

    /**
     * Runs body with loader as the thread's context class loader and restores the previous loader
     * even if body throws; IOTools reads through that loader, so an empty one hides every
     * classpath file.
     */
    private static void withClassLoader(ClassLoader loader, Executable body) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            body.execute();
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    @AfterEach
    void close() {
        contexts.forEach(AnnotationConfigApplicationContext::close);
        // The flag is thread-local and one test sets it, so it has to be removed or a later test
        // on the same thread would still see it.
        AbstractResourceMapper.RESOURCE_CHECK_FLAG.remove();
    }

    @Test
    void loadsImportedThenTenantThenOwnModules() {
        Map<String, Map<String, String>> modules = start(Map.of()).getBean(ModuleMapper.class).getMap();
        // Expected order is imported modules, then tenant modules, then the module's own, then
        // test modules.
        assertEquals(List.of("crm", "acme", "sys", "test_sys"), new ArrayList<>(modules.keySet()));
        assertEquals("shared", modules.get("crm").get("path"));
        assertEquals("tenants", modules.get("acme").get("path"));
        assertNull(modules.get("sys").get("path"));
        assertEquals("upload/sys", modules.get("sys").get("upload"));
    }

    @Test
    void missingModuleFileIs506NamingThePathTried() throws Throwable {
        URL broken = getClass().getResource("/broken/");
        // Two cases: a loader with no URLs, and one rooted at /broken/ that must report
        // nowhere/module.xml; a null parent keeps the test classpath out, and each message must
        // end with the full-width colon and the path tried.
        for (Map.Entry<String, URL[]> tried : Map.of("：module.xml", new URL[0], "：nowhere/module.xml", new URL[]{broken}).entrySet()) {
            withClassLoader(new URLClassLoader(tried.getValue(), null), () -> {
                // Passing ModuleMapper::new means the module file is read, and the error thrown,
                // during construction.
                ServiceException e = assertThrows(ServiceException.class, ModuleMapper::new);
                assertEquals(506, e.getCode());
                assertTrue(e.getMessage().endsWith(tried.getKey()), e.getMessage());
            });
        }
    }

    @Test
    void registersRootThenEachModuleWithTenantAndTestKeys() {
        SqlMapper mapper = startMapper(Map.of());
        // Keys keep registration order: the root entry first, then each module's aliases in module
        // load order, with acme's entry keyed orderQuery@acme.
        assertEquals(List.of("rootQuery", "customerQuery", "orderQuery@acme", "userQuery", "orderQuery", "test_auditQuery"),
                new ArrayList<>(mapper.getAllMap().keySet()));
    }

    @Test
    void duplicateAliasIs506NamingBothModules() {
        AnnotationConfigApplicationContext context = start(Map.of());
        // An extra module with no path is added after loading, just as sys has none, and the clash
        // reported must name both modules.
        context.getBean(ModuleMapper.class).getMap().put("dup", new HashMap<>());
        // The ServiceException arrives wrapped in another RuntimeException, so its code and
        // message are read from the cause.
        RuntimeException e = assertThrows(RuntimeException.class, newMapper(context, false)::loadMap);
        ServiceException cause = (ServiceException) e.getCause();
        assertEquals(506, cause.getCode());
        assertTrue(cause.getMessage().contains("模块[sys]") && cause.getMessage().contains("模块[dup]"), cause.getMessage());
    }

    @Test
    void looksUpTenantEntryThenLiuLiThenLocalEntry() {
        // A mutable map, since the loop below changes tenant.name on the running context.
        Map<String, Object> settings = new HashMap<>(Map.of("tenant.name", "acme"));
        SqlMapper mapper = startMapper(settings);
        // With tenant acme, its own orderQuery@acme entry wins over both the LiuLi and the local
        // entry.
        assertEquals("tenants/acme/sql/orderQuery.sql", mapper.getResource("orderQuery").getPath());
        // "standard" and "standard_test" are no tenants, even where an entry is keyed by them
        for (String tenant : List.of("standard", "standard_test")) {
            settings.put("tenant.name", tenant);
            // Planting an entry under the reserved name proves it is skipped: lookup falls through
            // to the LiuLi entry, whose path is cloudData.
            mapper.getAllMap().put("orderQuery@" + tenant, mapper.getResource("userQuery"));
            assertEquals("cloudData", mapper.getResource("orderQuery").getPath());
        }
        AbstractResourceMapper.RESOURCE_CHECK_FLAG.set(true);
        // With the check flag set, the LiuLi step is bypassed and the local sys entry is returned.
        assertEquals("sys/sql/orderQuery.sql", mapper.getResource("orderQuery").getPath());
    }

    @Test
    void unknownAliasIs400OrNull() {
        SqlMapper mapper = startMapper(Map.of());
        ServiceException e = assertThrows(ServiceException.class, () -> mapper.getResource("nothing"));
        assertEquals(400, e.getCode());
        // Passing false makes an unknown alias give null instead of throwing.
        assertNull(mapper.getResource("nothing", false));
        assertFalse(mapper.hasResource("nothing"));
        assertTrue(mapper.hasResource("userQuery"));
    }

    @Test
    void readsTextWithLfAndCachesItOnlyInProd() throws Throwable {
        ClassLoader empty = new URLClassLoader(new URL[0], null);
        CommonResource dev = startMapper(Map.of()).getResource("userQuery");
        assertEquals("SELECT id, name\nFROM sys_user\nWHERE id = {id}\n", dev.getSource());
        // In dev nothing is cached, so each getSource reads the file again and fails once the
        // classpath is hidden.
        withClassLoader(empty, () -> assertThrows(ServiceException.class, dev::getSource));

        SqlMapper mapper = startMapper(Map.of(), "prod");
        CommonResource root = mapper.getResource("rootQuery");
        assertEquals("SELECT 1\n", root.getSource());
        // In prod the first read is cached, so the text still comes back with the classpath hidden
        // until clearCache empties the cache.
        withClassLoader(empty, () -> {
            assertEquals("SELECT 1\n", root.getSource());
            mapper.clearCache();
            assertThrows(ServiceException.class, root::getSource);
        });
    }

    @Test
    void liuLiResourceGivesItsInlineSource() {
        CommonResource resource = startMapper(Map.of()).getResource("orderQuery");
        // A LiuLi-backed entry gives its inline SQL rather than file text, yet still reports the
        // module sys.
        assertEquals("SELECT id, amount FROM cloud_order", resource.getSource());
        assertEquals("sys", resource.getModuleName());
    }

    @Test
    void binaryResourceRefusesSourceAndCache() {
        SqlMapper binary = newMapper(start(Map.of()), true);
        binary.loadMap();
        CommonResource resource = binary.getResource("userQuery");
        // A binary resource has no text, so getSource throws, and clearCache on such a mapper
        // throws as well.
        assertThrows(ServiceException.class, resource::getSource);
        assertThrows(ServiceException.class, binary::clearCache);
    }

    @Test
    void jsonParamsNameAliasPathModuleAndType() {
        JSONObject params = startMapper(Map.of()).getResource("customerQuery").getJsonParams();
        // Exactly four keys: alias, path, module name, and resType taken from ResourceType's tag
        // value.
        assertEquals(Map.of("alias", "customerQuery", "path", "shared/crm/sql/customerQuery.sql", "moduleName", "crm", "resType", "sql"),
                params.toMap());
    }
}
