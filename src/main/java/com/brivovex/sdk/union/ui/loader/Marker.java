/*
 * Empty interface with no methods; implementing it only tags types.
 */
package com.brivovex.sdk.union.ui.loader;

public interface Marker {

}
