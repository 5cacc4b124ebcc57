/*
 * Builds a JsonMapper for a mapping model by loading the implementation class through one shared
 * MappingClassLoader, which is created on the first call and kept in a static field. Each call
 * points the calling thread's context class loader at that loader, loads the class, calls its
 * constructor that takes a MappingModel, prints diagnostics and returns the new instance.
 */
package ca.minotra.mapper;

import ca.minotra.mapper.loader.MappingClassLoader;
import ca.minotra.mapper.model.JsonMapper;
import ca.minotra.mapper.model.MappingModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class MapperFactory {
    /**
     * Created once and reused, so JsonMapperImpl is defined once and later calls only build new
     * instances of it.
     */
    private static MappingClassLoader customLoader;

    /**
     * Synchronized so that two concurrent first calls cannot each create their own loader.
     */
    public synchronized static JsonMapper getJsonMapper(MappingModel mappingModel) {
        try {
            if (customLoader == null) {
                customLoader = new MappingClassLoader(
                        MapperFactory.class.getClassLoader(),
                        "ca.minotra.parser.mapper"  // Package of JsonMapperImpl
                );
            }
            // The context loader is not restored after the call, so later lookups on this thread
            // also go through the custom loader.
            Thread.currentThread().setContextClassLoader(customLoader);
            printContextLoader();
            Class<?> newClass = customLoader.loadClass("ca.minotra.parser.mapper.JsonMapperImpl");
            Constructor<?> constructor = newClass.getConstructor(MappingModel.class);
            // The cast works because JsonMapper lies outside the loader's target package, so it
            // comes from the parent and is the same type this class sees.
            JsonMapper jsonMapper = (JsonMapper) constructor.newInstance(mappingModel);
            System.out.println("newClass=" + newClass);
            System.out.println("hello=" + jsonMapper.hello());
            System.out.println("hello.loader=" + jsonMapper.getClass().getClassLoader().getClass());

            return jsonMapper;
        } catch (ClassNotFoundException e) {
            // Each reflective failure is rethrown unchecked, including an exception thrown by the
            // constructor itself, which arrives wrapped in InvocationTargetException.
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    private static void printContextLoader() {
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        System.out.println("Current active loader: " + currentLoader);
    }
}
