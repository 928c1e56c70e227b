/*
 * Runs the four validators on a small Person and Company schema and a store of type triples, the
 * way a host would. validate builds one shared context per request and asks every validator for a
 * callback. It invokes all the callbacks before completing any of them, then gathers their
 * messages in validator order. main validates a create, an update and a delete mutation against
 * the same store, and ValidatorsTest reuses the builder helpers.
 */
package com.zenvatra.platform.dynamicvalidator.example;

import com.zenvatra.graphql.responder.UpdateExecution;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidator;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidatorCallback;
import com.zenvatra.graphql.responder.validation.MutationActiveValidator.ActiveValidationContext;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.extensions.QueryValidationMessage;
import com.zenvatra.models.mutation.Change;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.platform.dynamicvalidator.IdExistenceValidator;
import com.zenvatra.platform.dynamicvalidator.ReferencedObjectsTypeValidator;
import com.zenvatra.platform.dynamicvalidator.SoTypeDeleteValidator;
import com.zenvatra.platform.dynamicvalidator.SoTypeUpdateValidator;
import com.zenvatra.soaas.common.rdf.Triple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Does the host's part for the four validators: a small schema and store, and a create, an
 * update and a delete mutation, each validated by the validators in their order.
 */
public class ValidationExample {
    public static final String SO = "http://www.zenvatra.com/semantic-object/";
    public static final String EX = "http://example.org/";

    /**
     * The list is mutable so the static block can sort it.
     */
    public static final List<AsyncMutationActiveValidator> VALIDATORS = new ArrayList<>(Arrays.asList(
            new SoTypeDeleteValidator(), new SoTypeUpdateValidator(), new ReferencedObjectsTypeValidator(), new IdExistenceValidator()));

    static {
        // Sorts ascending by each class's @Order value, so every validator class must carry that
        // annotation. The sort is stable, so validators with equal values keep their listed order.
        VALIDATORS.sort(Comparator.comparingInt(v -> v.getClass().getAnnotation(Order.class).value()));
    }

    /**
     * Registers the property under its name in the shape, replacing any earlier property with the
     * same name.
     */
    static PropertyShape property(Shape shape, String name, String rdfProperty, String range) {
        PropertyShape property = new PropertyShape();
        property.name = name;
        property.rdfProperty = rdfProperty;
        property.range = range;
        shape.properties.put(name, property);
        return property;
    }

    /**
     * Adds an object shape whose type value is its id, held in so:type.
     */
    public static Shape shape(SomlSchema schema, String id) {
        // The type value equals the id, so Shapes.getByType("Person") finds the Person shape.
        Shape shape = new Shape();
        shape.id = id;
        shape.type = id;
        shape.typePropIri = SO + "type";
        shape.containedIn = schema.objects;
        // Every shape gets an so:type property with no range.
        property(shape, "so:type", SO + "type", null);
        // A second shape with the same id replaces the first in the schema.
        schema.objects.put(id, shape);
        return shape;
    }

    /**
     * Person, whose ex:worksFor refers to a Company, and Company.
     */
    public static SomlSchema schema() {
        SomlSchema schema = new SomlSchema();
        schema.prefixes.namespaces.put("so", SO);
        schema.prefixes.namespaces.put("ex", EX);
        // Gives Person an ex:worksFor property whose range is Company.
        property(shape(schema, "Person"), "ex:worksFor", EX + "worksFor", "Company");
        shape(schema, "Company");
        return schema;
    }

    public static Triple type(String id, String type) {
        return new Triple(EX + id, SO + "type", type);
    }

    public static Change change(OperationType type, Shape shape, String id, PropertyChange... changes) {
        Change change = new Change();
        change.type = type;
        change.shape = shape;
        change.id = id == null ? null : EX + id;
        change.sourceLocation = new SourceLocation(1, 1);
        change.changes.addAll(Arrays.asList(changes));
        return change;
    }

    public static Mutation mutation(Mutation mutation, Shape responseType, Change... changes) {
        // Takes the operation type from the first change only when it is still unset. With no
        // changes and no preset type, changes[0] throws.
        if (mutation.operationType == null) {
            mutation.operationType = changes[0].type;
        }
        mutation.responseTypeInstance = responseType;
        mutation.changes.addAll(Arrays.asList(changes));
        return mutation;
    }

    /**
     * Validates one request: every validator makes its callback, all run their queries, then each
     * completes in order.
     */
    public static List<QueryValidationMessage> validate(UpdateExecution request, List<Triple> store) {
        // The context is new for each call, so objects tracked in one request never reach another.
        ActiveValidationContext context = new ActiveValidationContext(request.getSchema(), store);
        List<AsyncMutationActiveValidatorCallback> callbacks = new ArrayList<>();
        for (AsyncMutationActiveValidator validator : VALIDATORS) {
            AsyncMutationActiveValidatorCallback callback = validator.createAsyncValidator(request, context);
            // A null callback means the validator has nothing to check in this request.
            if (callback != null) {
                callbacks.add(callback);
            }
        }
        // All queries start before any result is awaited, matching the host's
        // invokeAsync-then-completeValidation order.
        callbacks.forEach(AsyncMutationActiveValidatorCallback::invokeAsync);
        List<QueryValidationMessage> messages = new ArrayList<>();
        for (AsyncMutationActiveValidatorCallback callback : callbacks) {
            OperationResponse response = callback.completeValidation();
            // A failed response aborts the whole validation, discarding the messages already
            // collected from earlier callbacks.
            if (response.failed) {
                throw new IllegalStateException(callback.getValidator().getClass().getSimpleName() + " failed");
            }
            messages.addAll(response.messages);
        }
        return messages;
    }

    public static void main(String[] args) {
        SomlSchema schema = schema();
        Shape person = schema.objects.get("Person");
        Shape company = schema.objects.get("Company");
        // In this store ann is already stored, bob is a Person and not a Company, and nobody is
        // absent.
        List<Triple> store = Arrays.asList(type("ann", "Person"), type("acme", "Company"), type("bob", "Person"));
        System.out.println("store: ann is a Person, acme a Company, bob a Person");

        Mutation create = mutation(new Mutation(), person,
                change(OperationType.CREATE, person, "ann", new PropertyChange("so:type", "Person")),
                change(OperationType.CREATE, person, "cid", new PropertyChange("so:type", "Person"),
                        new PropertyChange("ex:worksFor", EX + "bob")));
        Mutation update = mutation(new UpdateMutation(), person,
                change(OperationType.UPDATE, person, "bob", new PropertyChange("so:type", "Company")));
        Mutation delete = mutation(new DeleteMutation(), person,
                change(OperationType.DELETE, person, "acme"), change(OperationType.DELETE, person, "nobody"));

        // Names and mutations pair up by index.
        String[] names = { "create ann and cid, who works for bob", "update bob to a Company", "delete acme and nobody as Persons" };
        Mutation[] mutations = { create, update, delete };
        for (int i = 0; i < mutations.length; i++) {
            System.out.println(names[i] + ":");
            // Each mutation is wrapped in a new UpdateExecution and validated against the same
            // unchanged store.
            for (QueryValidationMessage message : validate(new UpdateExecution(mutations[i], schema), store)) {
                System.out.println("  " + message);
            }
        }
    }
}
