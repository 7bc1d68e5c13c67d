/*
 * A marker type with no methods that makes every implementing location Serializable.
 */
package com.jalrono.cabslib.common.location;

import java.io.Serializable;

public interface Location extends Serializable {

}
