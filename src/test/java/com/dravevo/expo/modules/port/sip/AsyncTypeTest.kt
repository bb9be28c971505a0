/*
 * Calls each listed provider with no arguments and checks that it returns the KType for the Int,
 * String or Promise its name gives.
 */
package com.dravevo.expo.modules.port.sip

import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.reflect.typeOf

class AsyncTypeTest {
  @Test
  fun eachProviderGivesTheTypeItNames() {
    val ints = listOf(AsyncIntType13, AsyncIntType16, AsyncIntType19, AsyncIntType22, AsyncIntType25,
      AsyncIntType26, AsyncIntType28, AsyncIntType29, AsyncIntType32, AsyncIntType34)
    val strings = listOf(AsyncStringType1, AsyncStringType2, AsyncStringType3, AsyncStringType12, AsyncStringType14,
      AsyncStringType15, AsyncStringType18, AsyncStringType20, AsyncStringType21)
    val promises = listOf(AsyncPromiseType10, AsyncPromiseType23, AsyncPromiseType30)
    // KType equality includes nullability, so a provider returning Int? instead of Int would fail
    // here.
    ints.forEach { assertEquals(typeOf<Int>(), it()) }
    strings.forEach { assertEquals(typeOf<String>(), it()) }
    promises.forEach { assertEquals(typeOf<Promise>(), it()) }
  }
}
