/*
 * Tests the four validators through ValidationExample.validate against a store where ann is a
 * Person, acme a Company and tiny a Startup. keys turns each message into its key plus first
 * argument, so expected results compare as plain strings. Some cases drive a single validator
 * directly to see how a shared context behaves across requests and when createAsyncValidator
 * returns null.
 */
package com.zenvatra.platform.dynamicvalidator;

import static com.zenvatra.platform.dynamicvalidator.example.ValidationExample.EX;
import static com.zenvatra.platform.dynamicvalidator.example.ValidationExample.change;
import static com.zenvatra.platform.dynamicvalidator.example.ValidationExample.mutation;
import static com.zenvatra.platform.dynamicvalidator.example.ValidationExample.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvatra.graphql.responder.UpdateExecution;
import com.zenvatra.graphql.responder.validation.AsyncMutationActiveValidatorCallback;
import com.zenvatra.graphql.responder.validation.MutationActiveValidator.ActiveValidationContext;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.QueryValidationMessage;
import com.zenvatra.models.mutation.DeleteMutation;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.mutation.PropertyChange;
import com.zenvatra.models.mutation.UpdateMutation;
import com.zenvatra.platform.dynamicvalidator.example.ValidationExample;
import com.zenvatra.soaas.common.rdf.Triple;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ValidatorsTest {
    /**
     * These fields are rebuilt for each test method, so the Startup shape added in one test never
     * reaches another.
     */
    final SomlSchema schema = ValidationExample.schema();
    final Shape person = schema.getObjects().get("Person");
    final Shape company = schema.getObjects().get("Company");
    /**
     * Startup is not a schema shape until referencesMustPointAtObjectsOfTheRange adds it.
     */
    final List<Triple> store = Arrays.asList(type("ann", "Person"), type("acme", "Company"), type("tiny", "Startup"));

    List<String> keys(Mutation mutation) {
        // Each message must carry at least one argument, since args[0] is read.
        return ValidationExample.validate(new UpdateExecution(mutation, schema), store).stream()
                .map(m -> m.key + " " + m.args[0]).collect(Collectors.toList());
    }

    PropertyChange worksFor(String id) {
        return new PropertyChange("ex:worksFor", EX + id);
    }

    @Test
    public void idExistenceReportsIdsTakenInTheStoreOrTheRequest() {
        // Creating ann repeats a stored id, while new is not reported.
        assertEquals(List.of("mutation.id.create.duplicate " + EX + "ann"), keys(mutation(new Mutation(), person,
                change(OperationType.CREATE, person, "ann"), change(OperationType.CREATE, person, "new"))));
        // An update that sets its id property to a stored id is reported as a duplicate too.
        assertEquals(List.of("mutation.id.create.duplicate " + EX + "ann"), keys(mutation(new UpdateMutation(), person,
                change(OperationType.UPDATE, person, "bob", new PropertyChange("id", EX + "ann")))));

        // One validator and one context across two requests: the first yields 0 messages and the
        // second yields 1. The id twice, created in the first request, counts as taken in the
        // second.
        IdExistenceValidator validator = new IdExistenceValidator();
        ActiveValidationContext context = new ActiveValidationContext(schema, store);
        for (int i = 0; i < 2; i++) {
            AsyncMutationActiveValidatorCallback callback = validator.createAsyncValidator(new UpdateExecution(
                    mutation(new Mutation(), person, change(OperationType.CREATE, person, "twice")), schema), context);
            callback.invokeAsync();
            assertEquals(i, callback.completeValidation().messages.size());
        }
        // A delete gives this validator nothing to check, so it returns no callback.
        assertNull(validator.createAsyncValidator(new UpdateExecution(mutation(new DeleteMutation(), person,
                change(OperationType.DELETE, person, "ann")), schema), context));
    }

    @Test
    public void referencesMustPointAtObjectsOfTheRange() {
        Shape startup = ValidationExample.shape(schema, "Startup");
        // Making Startup a concrete subtype of Company lets tiny satisfy the Company range of
        // ex:worksFor.
        company.concreteSubTypes.add(startup);
        assertEquals(List.of(), keys(mutation(new Mutation(), person,
                change(OperationType.CREATE, person, "p1", worksFor("acme")), change(OperationType.CREATE, person, "p2", worksFor("tiny")))));
        List<String> wrong = keys(mutation(new Mutation(), person,
                change(OperationType.CREATE, person, "p1", worksFor("ann")), change(OperationType.CREATE, person, "p2", worksFor("gone"))));
        assertEquals(List.of("mutation.invalid.property.reference [" + EX + "ann]", "mutation.invalid.property.reference [" + EX + "gone]"), wrong);

        // Objects created in the same mutation are checked against their change's shape.
        assertEquals(List.of(), keys(mutation(new Mutation(), person,
                change(OperationType.CREATE, company, "newco"), change(OperationType.CREATE, person, "p3", worksFor("newco")))));
        // p4 is created in the same mutation, but as a Person, so it does not satisfy the Company
        // range.
        assertEquals(List.of("mutation.invalid.property.reference [" + EX + "p4]"), keys(mutation(new Mutation(), person,
                change(OperationType.CREATE, person, "p4"), change(OperationType.CREATE, person, "p5", worksFor("p4")))));
    }

    @Test
    public void deletesMustTargetStoredObjectsOfTheirType() {
        assertEquals(List.of(), keys(mutation(new DeleteMutation(), person, change(OperationType.DELETE, person, "ann"))));
        // acme is stored but as a Company, which gives a mismatch, while the absent gone gives an
        // invalid key instead.
        assertEquals(List.of("mutation.filter.type.mismatch " + EX + "acme"),
                keys(mutation(new DeleteMutation(), person, change(OperationType.DELETE, person, "acme"))));
        assertEquals(List.of("mutation.filter.type.invalid " + EX + "gone"),
                keys(mutation(new DeleteMutation(), person, change(OperationType.DELETE, person, "gone"))));
    }

    @Test
    public void updatesMustKeepTheTypeOfTheirShape() {
        // Replacing ann's so:type with Company alone yields exactly one message.
        List<QueryValidationMessage> messages = ValidationExample.validate(new UpdateExecution(mutation(new UpdateMutation(), person,
                change(OperationType.UPDATE, person, "ann", new PropertyChange("so:type", "Company"))), schema), store);
        assertEquals(1, messages.size());
        assertEquals("mutation.type.descriptor.missing", messages.get(0).key);
        // Keeping Person alongside Company in the new value passes.
        assertEquals(List.of(), keys(mutation(new UpdateMutation(), person,
                change(OperationType.UPDATE, person, "ann", new PropertyChange("so:type", List.of("Person", "Company"))))));
        // An update that leaves so:type untouched gives SoTypeUpdateValidator nothing to check, so
        // it returns null.
        assertNull(new SoTypeUpdateValidator().createAsyncValidator(new UpdateExecution(mutation(new UpdateMutation(), person,
                change(OperationType.UPDATE, person, "ann", worksFor("acme"))), schema), new ActiveValidationContext(schema, store)));
    }
}
