/*
 * Zero-argument function object that returns the reflected KType for a non-null String.
 */
package com.dravevo.expo.modules.port.sip

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncStringType21 : () -> KType {
  override fun invoke() = typeOf<String>()
}
