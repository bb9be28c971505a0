/*
 * Zero-argument function object that returns the reflected KType for a non-null Int.
 */
package com.dravevo.expo.modules.port.sip

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncIntType29 : () -> KType {
  override fun invoke() = typeOf<Int>()
}
