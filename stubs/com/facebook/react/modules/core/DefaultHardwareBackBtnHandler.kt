// Stand-in for React Native's DefaultHardwareBackBtnHandler (react-android needs Android's native
// libraries, which this JVM can't load): what an activity does with a back press that JavaScript
// did not handle.
package com.facebook.react.modules.core

interface DefaultHardwareBackBtnHandler {
  fun invokeDefaultOnBackPressed()
}
