/*
 * A FileProvider subclass adding no behaviour of its own.
 */
package com.zalrevio.core.base;

import android.support.v4.content.FileProvider;

public class CoreFileProvider extends FileProvider {

}
