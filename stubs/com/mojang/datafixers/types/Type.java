// Stand-in for DataFixerUpper's Type (host), written from qmodeling's calls.
package com.mojang.datafixers.types;

/** Only named as the data fixer argument of BlockEntityType.Builder.build; nothing is fixed. */
public abstract class Type<A> {
}
