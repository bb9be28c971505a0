/*
 * Zero-argument function object that returns the reflected KType for the Expo Promise.
 */
package com.dravevo.expo.modules.port.sip

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncPromiseType30 : () -> KType {
  override fun invoke() = typeOf<Promise>()
}
