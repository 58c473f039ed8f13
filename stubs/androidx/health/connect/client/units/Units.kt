/*
 * Stand-in for androidx.health.connect:connect-client, which is not served: only the members the
 * app calls, over an in-memory record store.
 */
package androidx.health.connect.client.units

class Energy private constructor(val inKilocalories: Double) {
  companion object {
    fun kilocalories(value: Double) = Energy(value)
  }
}

class Mass private constructor(val inKilograms: Double) {
  companion object {
    fun kilograms(value: Double) = Mass(value)
  }
}

class Percentage(val value: Double)
