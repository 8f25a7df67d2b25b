// Stand-in for expo-modules-core's Promise (an npm package that no Maven registry serves): how an
// async function settles its result for JavaScript.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
