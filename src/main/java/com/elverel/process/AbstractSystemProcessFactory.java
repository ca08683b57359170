package com.elverel.process;

/**
 * The base of the platform-specific {@link ISystemProcessFactory} implementations.
 */
public abstract class AbstractSystemProcessFactory implements ISystemProcessFactory {
}
