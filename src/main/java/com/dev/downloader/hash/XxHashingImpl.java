/*
 * Shared base that keeps the xxHash factory for its subclasses. The seed argument is not kept
 * here; subclasses pass it to the factory themselves.
 */
package com.dev.downloader.hash;

import net.jpountz.xxhash.XXHashFactory;

public abstract class XxHashingImpl implements XxHashingInterface {

    protected final XXHashFactory factory;

    public XxHashingImpl(XXHashFactory factory)
    {
        this(factory, 0);
    }

    public XxHashingImpl(XXHashFactory factory, int seed)
    {
        this.factory = factory;
    }
}
