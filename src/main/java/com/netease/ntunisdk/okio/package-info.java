/**
 * Marks every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.netease.ntunisdk.okio;

import javax.annotation.ParametersAreNonnullByDefault;
