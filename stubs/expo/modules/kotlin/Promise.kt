// Stand-in for Expo's module runtime, which loads this module in the app: a promise that the host
// hands to an AsyncFunction and that settles the JavaScript call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
