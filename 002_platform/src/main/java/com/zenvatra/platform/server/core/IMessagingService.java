package com.zenvatra.platform.server.core;

/**
 * The Interface IMessagingService.
 */
public interface IMessagingService {

}
