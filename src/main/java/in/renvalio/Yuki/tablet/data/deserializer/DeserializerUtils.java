/*
 * Builds one shared Jackson ObjectMapper when the class loads. It ignores JSON properties that
 * have no matching field instead of failing, so saved task files with extra keys still read.
 */
package in.renvalio.Yuki.tablet.data.deserializer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Jackson Json解析工具集
 */
public class DeserializerUtils {
    public static final ObjectMapper DEFAULT_OBJECT_MAPPER;
    static {
        SimpleModule module = new SimpleModule("PolymorphicAnimalDeserializerModule");
        DEFAULT_OBJECT_MAPPER = new ObjectMapper();
        DEFAULT_OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DEFAULT_OBJECT_MAPPER.registerModule(module);
    }
}
