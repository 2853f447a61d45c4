/*
 * Stand-in for the framework's plugins module, which is not part of this module: reads classpath
 * resources through the current thread's context class loader.
 */
package com.af.v4.system.common.plugins.io;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * IO工具
 */
public final class IOTools {

    private IOTools() {
    }

    /**
     * 获取类路径资源流，资源不存在时不做处理
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        getStream(path, consumer, errorPath -> {
        });
    }

    /**
     * 获取类路径资源流，资源不存在时调用onMissing
     */
    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> onMissing) {
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (stream == null) {
                onMissing.accept(path);
            } else {
                consumer.accept(stream);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 读取类路径资源文本（UTF-8）
     */
    public static String readText(String path) {
        String[] text = new String[1];
        getStream(path, stream -> {
            try {
                text[0] = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, errorPath -> {
            throw new ServiceException("资源文件[" + errorPath + "]未找到");
        });
        return text[0];
    }
}
