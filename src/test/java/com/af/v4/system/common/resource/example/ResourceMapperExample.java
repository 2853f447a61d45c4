/*
 * Starts a Spring context over the whole com.af.v4.system.common package and takes the SQL mapper
 * from it. It treats each command-line argument as an alias and prints that resource's JSON
 * parameters and then its source text.
 */
package com.af.v4.system.common.resource.example;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;
import com.af.v4.system.common.resource.mapper.SqlMapper;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：启动Spring上下文，按别名打印SQL资源的参数和内容
 */
public class ResourceMapperExample {

    public static void main(String[] args) {
        // Try-with-resources closes the context, and with it its beans, once every alias has been
        // handled.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common")) {
            SqlMapper sqlMapper = context.getBean(SqlMapper.class);
            for (String alias : args) {
                try {
                    AbstractResourceMapper.CommonResource resource = sqlMapper.getResource(alias);
                    System.out.println(resource.getJsonParams());
                    System.out.println(resource.getSource());
                } catch (ServiceException e) {
                    // A failed lookup, such as an unknown alias with code 400, only prints its
                    // message, so the remaining aliases are still tried.
                    System.out.println(e.getMessage());
                }
            }
        }
    }
}
