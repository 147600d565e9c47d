/*
 * Lazily creates and hands out named Ehcache caches from one process-wide manager, and removes
 * them by instance or by name. The static initializer starts the manager with disk persistence in
 * a fresh random directory under /cache, so each class load begins with empty storage. A side map
 * from instance to name, filled by getCache, lets removeCache(Cache) find a cache's name.
 */
package com.brabelor.tools.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.ResourcePools;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.internal.resilience.ThrowingResilienceStrategy;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.impl.serialization.PlainJavaSerializer;

public class CacheUtil {
    public static CacheManager cacheManager;

    /**
     * Holds only caches created by getCache, so a cache obtained from cacheManager directly is
     * never found by removeCache(Cache).
     */
    private static final Map<Cache<?, ?>, String> cacheNameMap = new ConcurrentHashMap<>();

    static {
        // 初始化缓存管理器, 注意持久化路径的修改
        cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .with(CacheManagerBuilder.persistence("/cache/" + UUID.randomUUID().toString()))
                .build(true);
    }

    /**
     * 获取缓存
     * @param cacheName 缓存名称
     * @return 缓存实例
     */
    public static synchronized Cache<String, Map<String, Object>> getCache(String cacheName){
        // 创建ehcache的缓存实例
        Cache<String, Map<String, Object>> cache = (Cache) cacheManager.getCache(cacheName, String.class, Map.class);
        // Null means no cache of this name exists yet. Synchronization keeps two callers from both
        // reaching createCache for the same name.
        if(cache==null){
            // 设置堆内存和磁盘存储的配置
            ResourcePools cachePool = ResourcePoolsBuilder.newResourcePoolsBuilder()
                    .heap(1, MemoryUnit.MB) // 设置堆内存大小
                    .disk(50, MemoryUnit.GB) // 设置磁盘存储大小
                    .build();

            // 设置缓存过期策略
            ExpiryPolicy expiryPolicy = ExpiryPolicyBuilder.noExpiration(); // 永不过期
            // Values live on a 1 MB heap tier backed by a 50 GB disk tier with no expiry. They are
            // Java-serialized, and the throwing resilience strategy makes store failures surface
            // to callers.
            CacheConfiguration config = CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Map.class,  cachePool)
                    .withExpiry(expiryPolicy)
                    .withValueSerializer(new PlainJavaSerializer<>(CacheUtil.class.getClassLoader()))
                    .withResilienceStrategy(new ThrowingResilienceStrategy<>())
                    .build();
            cache = cacheManager.createCache(cacheName, config);
            cacheNameMap.put(cache, cacheName);
        }
        return cache;
    }

    /**
     * 删除缓存
     * @param cache 缓存实例
     * @return 被删除的缓存名称
     */
    public static String removeCache(Cache<?, ?> cache) {
        if(cache!=null){
            // Lookup and unregistering happen in one step, so null input, an unregistered cache or
            // a second call returns null and leaves the manager untouched.
            String cacheName = cacheNameMap.remove(cache);
            if(cacheName!=null){
                cacheManager.removeCache(cacheName);
                return cacheName;
            }
        }
        return null;
    }

    /**
     * 删除缓存
     * @param cacheName 缓存名称
     */
    public static void removeCache(String cacheName){
        // Clears every map entry carrying this name, and removal from the manager follows even
        // when none matched.
        cacheNameMap.values().removeIf(cacheName::equals);
        cacheManager.removeCache(cacheName);
    }
}
