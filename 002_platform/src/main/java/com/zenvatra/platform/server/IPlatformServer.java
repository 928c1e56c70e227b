/*
 * Contract for a platform server: start and stop it, then reach components and subsystems.
 */
package com.zenvatra.platform.server;

public interface IPlatformServer {

    public abstract void start();

    public abstract void stop();

    public abstract IComponentContainer getComponents();

    public abstract Object getSubsystem(Class<?> service);

}
