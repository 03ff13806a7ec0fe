/*
 * Declares a one-method callback that passes an int start value to its implementer.
 */
package com.zendanor.denonclub.music;

public interface PositionListener {
    public void tryToScrollInAndroid_1point5(final int start);
    }
