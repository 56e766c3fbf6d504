/*
 * Holds the learning-service base URI and an enabled flag, and checks the URI when the record is
 * built. load builds the record from system properties, a classpath properties file and built-in
 * defaults, in that order of precedence. route and speechEndpoint derive full addresses from the
 * base, and requireEnabled gates every client request.
 */
package cn.norlator.student;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

record CommercialServiceConfig(URI endpoint,boolean enabled) {
    CommercialServiceConfig{
        // Plain HTTP is accepted only for the literal IPv4 loopback address,
        // and only when explicitly enabled by a system property.
        boolean development=Boolean.getBoolean("academic.commercial.allowLoopback")
                &&"http".equals(endpoint.getScheme())&&"127.0.0.1".equals(endpoint.getHost());
        // Besides the scheme, a host is required, and user info, a query or a fragment are all
        // rejected, so routes are built by appending a path only.
        if(!(("https".equals(endpoint.getScheme())||development)&&endpoint.getHost()!=null
                &&endpoint.getUserInfo()==null&&endpoint.getQuery()==null&&endpoint.getFragment()==null))
            throw new IllegalArgumentException("学习服务地址无效，请联系支持。");
    }

    /**
     * A missing properties resource is not an error; its keys fall back to the defaults, and the
     * service stays disabled unless enabled is set to true.
     */
    static CommercialServiceConfig load(){
        Properties values=new Properties();
        try(InputStream stream=CommercialServiceConfig.class.getResourceAsStream(
                "/commercial-service.properties")){
            if(stream!=null)values.load(stream);
        }catch(IOException failure){throw new IllegalStateException(
                "无法读取学习服务配置", failure);}
        return new CommercialServiceConfig(URI.create(System.getProperty(
                "academic.commercial.url", values.getProperty("service.url",
                "https://api.learning-service.example/academic-api/v1"))),
                Boolean.parseBoolean(System.getProperty("academic.commercial.enabled",
                        values.getProperty("service.enabled", "false"))));
    }

    /**
     * Any value other than "personal" (ignoring case), including no value at all, counts as the
     * commercial edition.
     */
    static boolean commercialEdition(){
        return !"personal".equalsIgnoreCase(System.getProperty("academic.edition","commercial"));
    }

    URI route(String path){
        // Trailing slashes are stripped so the joined path has no doubled separator.
        String base=endpoint.toString().replaceAll("/+$", "");
        return URI.create(base+path);
    }
    URI speechEndpoint(){
        URI http=route("/speech");
        return URI.create((("https".equals(http.getScheme())?"wss":"ws"))
                +http.toString().substring(http.getScheme().length()));
    }

    void requireEnabled(){
        if(!enabled)throw new IllegalStateException(
                "学习服务尚未开通；你可以整理本地资料、查看已有内容或保存反馈草稿。");
    }
}
