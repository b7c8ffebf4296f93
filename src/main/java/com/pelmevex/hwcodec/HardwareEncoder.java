/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelmevex.hwcodec;

public class HardwareEncoder {
}
