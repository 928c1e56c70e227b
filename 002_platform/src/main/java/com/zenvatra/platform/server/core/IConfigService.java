package com.zenvatra.platform.server.core;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * An interface to a single core subsystem - the configuration service.
 */
public interface IConfigService {

    /**
     * Get the configuration value with the given key.
     * 
     * @param key the value key
     * @param _default the default value to be returned if the key cannot be found
     * @return the value registered.
     */
    public Value get(URI key, Value _default);

    /**
     * Set new configuration value.
     * 
     * @param key the key
     * @param val the value
     * @return the old, now overwritten value under the given key, or null.
     */
    public Value set(URI key, Value val);
}
