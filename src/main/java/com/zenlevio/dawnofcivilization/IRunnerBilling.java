package com.zenlevio.dawnofcivilization;

/**
 * Empty abstract base class with no members, usable only through subclasses.
 */
public abstract class IRunnerBilling  {
}
