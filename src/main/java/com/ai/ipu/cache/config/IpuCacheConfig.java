/*
 * Parses ipu-cache.xml from the classpath on the first lookup into a map from each cache element's
 * name to its attributes, plus a "servers" list holding the attributes of its server elements.
 * Every getter goes through the synchronized getCaches, so concurrent first calls parse only once.
 * The stored maps are returned uncopied, so a caller's edit is seen by every later lookup.
 */
package com.ai.ipu.cache.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * 缓存配置，从classpath读取ipu-cache.xml，只读一次<br>
 * 每个cache元素为一个缓存名称，其属性为配置项，server子元素为其服务地址
 */
public class IpuCacheConfig {
    /**
     * 配置文件名
     */
    private static final String CONFIG_FILE = "ipu-cache.xml";
    /**
     * 缓存名称对应的配置，服务列表存于"servers"
     */
    private static Map<String, Map<String, Object>> caches;

    private IpuCacheConfig() {

    }

    /**
     * caches is assigned only after the whole file has parsed. A failed parse leaves it null, and
     * the next call retries; this includes the IllegalArgumentException that parse throws when the
     * file is missing from the classpath.
     */
    private static synchronized Map<String, Map<String, Object>> getCaches() throws Exception {
        if (caches == null) {
            Map<String, Map<String, Object>> config = new HashMap<String, Map<String, Object>>();
            try (InputStream in = IpuCacheConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
                NodeList cacheNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("cache");
                for (int i = 0; i < cacheNodes.getLength(); i++) {
                    Element cache = (Element) cacheNodes.item(i);
                    // Copied into an Object-valued map so the "servers" list can sit beside the
                    // String attributes.
                    Map<String, Object> entity = new HashMap<String, Object>(getAttrs(cache));
                    List<Map<String, String>> servers = new ArrayList<Map<String, String>>();
                    NodeList serverNodes = cache.getElementsByTagName("server");
                    for (int j = 0; j < serverNodes.getLength(); j++) {
                        servers.add(getAttrs((Element) serverNodes.item(j)));
                    }
                    entity.put("servers", servers);
                    // A repeated name replaces the earlier entry, and the name attribute itself
                    // also stays among the attributes.
                    config.put(cache.getAttribute("name"), entity);
                }
            }
            caches = config;
        }
        return caches;
    }

    private static Map<String, String> getAttrs(Element element) {
        Map<String, String> attrs = new HashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            attrs.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
        }
        return attrs;
    }

    /**
     * @return 缓存名称的配置，未配置时为null
     */
    public static Map<String, Object> getCacheEntity(String cacheName) throws Exception {
        return getCaches().get(cacheName);
    }

    /**
     * @return 缓存类型，未配置时为null
     */
    public static String getCacheType(String cacheName) throws Exception {
        return getCacheAttr(cacheName, "type");
    }

    /**
     * @return 配置项，未配置时为null
     */
    public static String getCacheAttr(String cacheName, String attr) throws Exception {
        Map<String, Object> entity = getCacheEntity(cacheName);
        // attr must name an XML attribute: the "servers" entry is a List and would fail the String
        // cast.
        return entity == null ? null : (String) entity.get(attr);
    }

    public static String getCacheDefaultAttr(String cacheName, String attr, String defaultValue) throws Exception {
        String value = getCacheAttr(cacheName, attr);
        return value == null ? defaultValue : value;
    }

    /**
     * @return 服务列表，每项含"ip"和"port"，未配置时为null
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getCacheServers(String cacheName) throws Exception {
        Map<String, Object> entity = getCacheEntity(cacheName);
        // A cache element with no server children gives an empty list, not null.
        return entity == null ? null : (List<Map<String, String>>) entity.get("servers");
    }
}
