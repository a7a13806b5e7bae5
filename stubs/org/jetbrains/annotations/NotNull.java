/*
 * Stand-in for the maker's annotation of this name: it only documents that null is not expected.
 */
package org.jetbrains.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface NotNull {
}
