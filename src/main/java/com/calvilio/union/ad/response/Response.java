/*
 * Generic envelope for ad server replies. The HttpResponse annotation binds it to JsonParser, so
 * xUtils passes the raw body to parse together with the generic type the callback declared, for
 * example Response<AdInfo>.
 */
package com.calvilio.union.ad.response;

import com.google.gson.Gson;

import org.xutils.http.annotation.HttpResponse;
import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

import java.lang.reflect.Type;

/**
 * 广告服务器的应答: code 为 0 表示成功, data 为结果
 */
@HttpResponse(parser = Response.JsonParser.class)
public class Response<T> {
    public int code;
    public T data;

    /**
     * 用 Gson 按回调声明的类型解析应答 JSON
     */
    public static class JsonParser implements ResponseParser<String> {

        @Override
        public void beforeRequest(UriRequest request) {
        }

        @Override
        public void afterRequest(UriRequest request) {
        }

        @Override
        public Object parse(Type resultType, Class<?> resultClass, String result) {
            // Passing resultType rather than resultClass keeps the type argument, so data becomes
            // the declared type instead of a generic map.
            return new Gson().fromJson(result, resultType);
        }
    }
}
