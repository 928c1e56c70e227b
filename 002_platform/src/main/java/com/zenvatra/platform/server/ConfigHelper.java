package com.zenvatra.platform.server;

import com.zenvatra.ordi.iterator.CloseableIterator;
import com.zenvatra.ordi.tripleset.TStatement;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.rdf.RdfQueryException;
import com.zenvatra.platform.rdf.RdfStoreBase;
import com.zenvatra.platform.rdf.RdfStoreException;
import com.zenvatra.platform.server.core.IConfigService;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;

/**
 * A helper class abstracting the setting of configuration variables.
 */
public class ConfigHelper implements IConfigService {

    /**
     * All configuration statements live in this named graph. get searches only this graph, and set
     * removes from and adds to it.
     */
    public static final URI CONTEXT_GRAPH = new URIImpl("http://com.ontototext/kim/3.0/config");

    /**
     * Null when the query-only constructor is used; set then fails in assertStore.
     */
    RdfStoreBase store;
    RdfQuery query;

    /**
     * Instantiates a new config helper (for querying only).
     * 
     * @param query the query
     */
    public ConfigHelper(RdfQuery query) {
        if (query == null)
            throw new IllegalArgumentException("query");
        this.query = query;

    }

    /**
     * Instantiates a new config helper that allows also updates.
     * 
     * @param query the query
     * @param store the store object
     */
    public ConfigHelper(RdfQuery query, RdfStoreBase store) {
        this(query);
        this.store = store;
        this.query = query;
    }

    private void assertStore() {
        if (store == null)
            throw new IllegalStateException("Store was not initialized.");
    }

    /**
     * Gets the string value from config graph with the given key property or returns _default.
     * 
     * @param key the key
     * @param _default the default value
     * @return the single string value of key or the default value.
     */
    public String getString(URI ns, URI key, String _default) {
        // The default is wrapped as a literal, so the result always goes through stringValue.
        return get(ns, key, new LiteralImpl(_default)).stringValue();
    }

    /**
     * Gets the string.
     * 
     * @param key the key
     * @param _default the _default
     * @return the string
     */
    public String getString(URI key, String _default) {
        return get(key, new LiteralImpl(_default)).stringValue();
    }

    /**
     * Gets the value from config graph with the given key property or returns _default.
     * 
     * @param key the key property
     * @param _default the default value
     * @return the single value of key or the default value.
     */
    public Value get(URI key, Value _default) {
        // A null namespace leaves the subject unconstrained, so a statement with any subject and
        // this key matches.
        return get(null, key, _default);
    }

    /**
     * Get the value with given namespace.
     * 
     * @param ns the namespace
     * @param key the key
     * @param _default the _default
     * @return the value
     */
    public Value get(URI ns, URI key, Value _default) {
        if (key == null)
            throw new IllegalArgumentException("key");

        CloseableIterator<? extends TStatement> result;
        try {
            // Matches subject ns (any subject when null), predicate key and any object within
            // CONTEXT_GRAPH.
            result = query.search(ns, key, null, CONTEXT_GRAPH, null, true);
            Value ret = _default;
            // When several statements match, the last one iterated wins. With no match, the
            // default is returned unchanged.
            while (result.hasNext()) {
                TStatement st = result.next();
                ret = st.getObject();
            }
            result.close();
            return ret;
        } catch (RdfQueryException e) {
            // Query failures are rethrown unchecked, so callers of the IConfigService contract
            // need not declare them.
            throw new RuntimeException(e);
        }

    }

    /**
     * Gets the integer value from config graph with the given key property or returns the default
     * value.
     * 
     * @param key the key property
     * @param _default the default value
     * @return if set the INT value of key, otherwise default
     */
    public Integer getInt(URI key, Integer _default) {
        return getInt(null, key, _default);
    }

    /**
     * Integer.
     * 
     * @param ns optional namespace to use.
     * @param key the key
     * @param _default the _default
     * @return the integer
     */
    public Integer getInt(URI ns, URI key, Integer _default) {
        // A null default stays null, so an absent key yields null. A stored literal that is not
        // numeric makes Integer.valueOf throw NumberFormatException.
        Value ret = get(ns, key, _default != null ? new LiteralImpl(_default.toString()) : null);
        if (ret != null) {
            return Integer.valueOf(ret.stringValue());
        }
        return null;
    }

    /**
     * Set new value to the configuration graph. It replaces the old value.
     * 
     * @param key the key
     * @param val the value
     * @return the old value/s or null
     */
    public Value set(URI key, Value val) {
        assertStore();
        // Read before removal so it can be returned. Like get, it reports only the last matching
        // value.
        Value old = get(key, null);
        try {
            // Removes every value of the key in the graph, whatever its subject. A null val
            // therefore just deletes the setting.
            store.remove(null, key, null, CONTEXT_GRAPH);

            if (val != null) {
                // The graph URI itself is the subject, which get with a null namespace still
                // finds.
                store.add(CONTEXT_GRAPH, key, val, CONTEXT_GRAPH);
            }
            return old;
        } catch (RdfStoreException e) {
            throw new RuntimeException(e);
        }
    }
}
