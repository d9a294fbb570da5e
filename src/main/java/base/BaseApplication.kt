/*
 * Open Application subclass with no behaviour of its own, made for extending.
 */
package base

import android.app.Application

open class BaseApplication : Application()
