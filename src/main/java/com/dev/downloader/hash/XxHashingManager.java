/*
 * Hands out 32- or 64-bit xxHash instances built from one factory created lazily on first use.
 * Both methods are synchronized on the class, so concurrent first calls create the factory only
 * once.
 */
package com.dev.downloader.hash;

import net.jpountz.xxhash.XXHashFactory;

public class XxHashingManager {

    private static XXHashFactory factory;
    public static synchronized XxHashingInterface createInstance(int type)
    {
        return createInstance(type, 0);
    }

    public static synchronized XxHashingInterface createInstance(int type, int seed)
    {
        if(null == factory){
            factory = XXHashFactory.fastestInstance();
        }

        // Type 1 or 64 selects the 64-bit hash; any other value, such as 32, gives the 32-bit one.
        if(type == 1 || type == 64){
            return new XxHash64(factory, seed);
        }

        return new XxHash32(factory, seed);
    }
}
