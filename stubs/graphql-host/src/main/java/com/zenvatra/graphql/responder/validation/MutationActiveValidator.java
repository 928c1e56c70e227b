/*
 * Stand-in for the GraphQL mutation host of the validators, which no registry serves: a plain
 * replacement with only the members the validators and their example call.
 */
package com.zenvatra.graphql.responder.validation;

import com.zenvatra.graphql.responder.functions.StoreInvoker;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.rdf.Triple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A validator of mutations, run by the host in the phase it names.
 */
public interface MutationActiveValidator {
    enum Phase {
        PRE_TX
    }

    Phase getPhase();

    /**
     * What the validators of one request share: the schema, the store, and the objects tracked
     * across them.
     */
    class ActiveValidationContext {
        final SomlSchema soml;
        final StoreInvoker store;
        final Map<String, ObjectData> trackedObjects = new HashMap<>();

        public ActiveValidationContext(SomlSchema soml, List<Triple> store) {
            this.soml = soml;
            this.store = new StoreInvoker(store);
        }

        public static class ObjectData {
            String shapeId;

            public static ObjectData create(String id) {
                return new ObjectData();
            }

            public String getShapeId() {
                return shapeId;
            }

            public void setShapeId(String shapeId) {
                this.shapeId = shapeId;
            }
        }

        public SomlSchema getSoml() {
            return soml;
        }

        public Map<String, ObjectData> getTrackedObjects() {
            return trackedObjects;
        }

        public StoreInvoker getStoreInvoker() {
            return store;
        }

        public StoreInvoker getSparqlInvoker() {
            return store;
        }

        public String getEndpoint() {
            return "memory";
        }
    }
}
