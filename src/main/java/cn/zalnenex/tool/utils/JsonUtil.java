package cn.zalnenex.tool.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * 转换为带缩进的JSON，null 转换为 "null"
     */
    public static String toPrettyJson(Object object) {
        return PRETTY_GSON.toJson(object);
    }
}
