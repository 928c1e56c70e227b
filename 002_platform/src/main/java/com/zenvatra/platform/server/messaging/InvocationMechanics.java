package com.zenvatra.platform.server.messaging;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

/**
 * This is the set of common rules that must be followed by a consumer and service provider pair
 * when dealing with message exchange and executing actual requests.
 */
public abstract class InvocationMechanics {

    /**
     * Property names shared by requester and provider; both sides must use the same strings.
     */
    public static final String METHOD_NAME_PROPERTY = "$method";
    public static final String ARGUMENT_COUNT_PROPERTY = "$count";
    public static final String CONTEXT_PROPERTY = "$context";
    public static final String ARGUMENT_PROPERTY_PREFIX = "$a";
    public static final String RESULT_PROPERTY = "$result";
    /**
     * Responses go to the context id plus this suffix, the same topic name that
     * InvocationContext.getResponseId builds.
     */
    public static final String RESPONSE_SUFFIX = "_response";
    public static final String ERROR_PROPERTY = "$error";
    public static final String TARGET_PROPERTY = "$target";
    public static final String INVOCATION_PROPERTY = "$invocation";
    public static final String RESPONSE_PROPERTY = "$response";

    /**
     * Execute a message as a remote call message.
     * 
     * @param msg the msg to be executed
     * @param target the target subsystem object
     * @return the object returned as a result from the invocation.
     * @throws InvocationException
     */
    public static Object executeMessage(Message msg, Object target) throws InvocationException {
        String methodName;
        Object[] args;
        try {
            methodName = getMethodName(msg);
            args = getMethodArguments(msg);
        } catch (JMSException e) {
            throw new InvocationException(e);
        }
        // The method name comes from a string property and the arguments from the object payload.
        // Only the argument count selects the method.
        return MessagingReflector.invoke(target, methodName, args);
    }

    /**
     * Gets the context id.
     * 
     * @param msg the msg
     * @return the context id
     * @throws JMSException
     */
    public static String getContextId(Message msg) throws JMSException {
        return msg.getStringProperty(CONTEXT_PROPERTY);
    }

    /**
     * Gets the method arguments.
     * 
     * @param msg the msg
     * @return the method arguments
     * @throws JMSException
     */
    public static Object[] getMethodArguments(Message msg) throws JMSException {
        if (msg instanceof ObjectMessage) {
            ObjectMessage oMsg = (ObjectMessage) msg;
            // The payload must be an Object[], or a ClassCastException is thrown.
            return (Object[]) oMsg.getObject();

        }
        throw new JMSException("Message was expected to be ObjectMessage...");
    }

    /**
     * Gets the method name.
     * 
     * @param msg the msg
     * @return the method name
     * @throws JMSException
     */
    public static String getMethodName(Message msg) throws JMSException {
        return msg.getStringProperty(METHOD_NAME_PROPERTY);

    }

    /**
     * Creates the response message.
     * 
     * @param result the result
     * @return the message
     * @throws JMSException
     */
    public static Message createResponseMessage(Object result) throws JMSException {
        ObjectMessage resp = Messaging.createObjectMessage();
        // The result must be Serializable or the cast throws ClassCastException; null passes the
        // cast.
        resp.setObject((Serializable) result);
        return resp;
    }

    /**
     * Post response.
     * 
     * @param result the result
     * @param contextId the context id
     * @throws JMSException
     */
    public static void postResponse(Object result, String contextId) throws JMSException {
        Message resp = InvocationMechanics.createResponseMessage(result);
        // No error property is set, so a requester reading it with getBooleanProperty gets false.
        Messaging.post(resp, contextId + RESPONSE_SUFFIX);
    }

}
